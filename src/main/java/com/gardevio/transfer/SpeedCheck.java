/*
 * An action that stores the given upload as its uploader and returns a new ActionResult unchanged.
 */
package com.gardevio.transfer;

public class SpeedCheck extends ActionBase {
	SpeedCheck(GardevioUpload gardevioUpload) {
		uploader = gardevioUpload;
	}
	
	@Override
	public ActionResult run() {
		ActionResult actionResult = new ActionResult();
		
		return actionResult;
	}

}
