/*
 * Offers a simpler entry point over GardevioUpload: each constructor maps a common set of
 * arguments onto a superclass constructor, and Save runs the request handling through run. The
 * encrypting variants pass a key and IV through unchanged. The variant without tempDir derives it
 * as directory plus "/temp", passed through delimiterReplace.
 */
package com.gardevio.transfer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GardevioTransfer extends GardevioUpload {

    public GardevioTransfer() {
    }

    /**
     * Uses a 1 MB post limit and a directory computed from the request by getServletAbsolutePath;
     * no encoding is passed.
     */
    public GardevioTransfer(HttpServletRequest request, HttpServletResponse response) throws Exception {
        //최대 전송 크기: 1M
        //1M = 1024x1024 = 1048576
        super(request, response, 1048576, getServletAbsolutePath(request));
    }

    public GardevioTransfer(HttpServletRequest request, HttpServletResponse response, int maxPostSize, String encode,
            String directory) throws Exception {
        super(request, response, maxPostSize, encode, directory);
    }

    public GardevioTransfer(HttpServletRequest request, HttpServletResponse response, int maxPostSize, String encode,
            String directory, String tempDir) throws Exception {
        // Encryption is off, and the key, IV and last argument are null.
        super(request, response, maxPostSize, encode, directory, tempDir, false, null, null, null);
    }

    public GardevioTransfer(HttpServletRequest request, HttpServletResponse response, int maxPostSize, String encode,
            String directory, String tempDir, boolean encryptData, String key, String iv) throws Exception {
        super(request, response, maxPostSize, encode, directory, tempDir, encryptData, key, iv, null);
    }

    public GardevioTransfer(HttpServletRequest request, HttpServletResponse response, int maxPostSize, String encode,
            String directory, boolean encryptData, String key, String iv) throws Exception {
        super(request, response, maxPostSize, encode, directory,
                GardevioUpload.delimiterReplace(directory + "/temp"), encryptData, key, iv, null);
    }

    public String Save() throws Exception {
        return this.run();
    }

    /**
     * The given name is applied only when _action is getFileInfo, the step that picks the stored
     * name. For any other action the argument is ignored and run proceeds unchanged.
     */
    public String Save(String fileName) throws Exception {
        String action = this.getParameter("_action");

        if ("getFileInfo".equals(action)) {
            this.setFileName(fileName);
        }

        return this.run();
    }
}
