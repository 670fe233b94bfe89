/*
 * Action holding an uploader, whose run returns a new, unmodified ActionResult.
 */
package com.gardevio.transfer;

public class GetFileCompleted extends ActionBase
{
	GetFileCompleted(GardevioUpload uploader)
	{
		super();
		this.uploader = uploader;
	}
	
	public ActionResult run( )
	{
    	ActionResult result = new ActionResult();

		// Each call returns a distinct result object rather than a shared one.
		return result;
    }
}
