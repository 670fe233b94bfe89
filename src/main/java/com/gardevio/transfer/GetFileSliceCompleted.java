/*
 * Replies with success code 0000 and echoes the escaped _componentname. No file, slice or uploader
 * state is touched here.
 */
package com.gardevio.transfer;

// 클라이언트에서 분할 파일의 업로드가 완료되었음을 서버에 알려주는 액션
public class GetFileSliceCompleted extends ActionBase {

    GetFileSliceCompleted(GardevioUpload uploader) {
        this.uploader = uploader;
    }

    public ActionResult run() throws Exception {
        String componentname = this.uploader.getParameter("_componentname");/*
                                                               * Component Name
                                                               */

        ActionResult result = new ActionResult();

        result.setXml("<file_code>0000</file_code>\n"
                + "<file_componentname>"+GardevioUpload.escapeXml(componentname)+"</file_componentname>\n");

        return result;
    }

}
