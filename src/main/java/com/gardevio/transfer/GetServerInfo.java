/*
 * Reports the uploader's maximum post size in file_max_post_size with code 0000, followed by any
 * custom values as a file_customvalue block.
 */
package com.gardevio.transfer;

public class GetServerInfo extends ActionBase {

    GetServerInfo(GardevioUpload uploader) {
        this.uploader = uploader;
    }

    public ActionResult run() {

        ActionResult result = new ActionResult();

        boolean isError = false;

        if (!isError) {
            result.setXml("<file_code>0000</file_code>\n"
                    + "<file_max_post_size>" + this.uploader.maxPostSize
                    + "</file_max_post_size>\n"
                    + this.uploader.getCustomValueToString());
        } else {
            result.setXml(this.uploader.customError.runAction());
        }

        return result;
    }

}
