/*
 * Handles the getFileInfo step of an upload. It reads the client's description of a file from
 * request parameters, decides where and under what name the file is stored, and answers with an
 * XML fragment that carries a result code. Control runs through a product check, directory
 * creation and naming (empty folder, PU thumbnail, resumed or new file). When a body is attached,
 * it then writes the file, checks its size and optional CRC32/MD5, and may decrypt it
 * automatically. An isError flag carries failure between these stages. State is shared with the
 * uploader: this code may change uploader.directory, and it sets the server file path, the
 * upload-done flag and the upload info that later requests use.
 */
package com.gardevio.transfer;

import com.gardevio.integrity.Integrity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class GetFileInfo extends ActionBase {

    /**
     * Package-private. The action keeps this uploader as its only source of request parameters and
     * shared state.
     */
    GetFileInfo(GardevioUpload uploader) {
        this.uploader = uploader;
    }

    /**
     * Returns an ActionResult whose code and XML describe the outcome; on success only the XML
     * carries code 0000, and setCode is not called. Error codes are 1002 bad product, 1001
     * directory creation, 0001 folder or file creation or write failure, 0002 size mismatch, 0003
     * integrity failure, 0004 wrong size after decryption and 0006 I/O error during decryption.
     */
    public ActionResult run() throws Exception {

        ActionResult result = new ActionResult();

        boolean isError = false;

        // Parameters common to every product are read first. _filesize is parsed right away, so a
        // missing or non-numeric value makes run throw NumberFormatException before the product
        // check.
        String orgFileName = this.uploader.getParameter("_orig_filename");
        /* 원래의 파일 이름 */
        String clientPath = this.uploader.getParameter("_clientpath");/* Client에서의
                                                                 * 파일 Path */
        long fileSize = Long
                .parseLong(this.uploader.getParameter("_filesize"));/* 파일
                                                                     * 크기 */

        String isCompressed = this.uploader.getParameter("_compressed");/* 압축 여부 */
        String groupID = this.uploader.getParameter("_group_id");/* 그룹 아이디 */
        String fileID = this.uploader.getParameter("_file_id");/* 파일 아이디 */
        String product = this.uploader.getParameter("_product");/* 디자인 */
        String userIP = this.uploader.getParameter("_user_ip");/* User의 IP */
        String userMAC = this.uploader.getParameter("_user_mac");/* User
                                                                  * MAC */
        String userOS = this.uploader.getParameter("_user_os");/* User의 OS */
        String userBrowser = this.uploader.getParameter("_user_browser");/* 사용자의
                                                                        * Browser */
        String userTime = this.uploader.getParameter("_user_time");/* 사용자의 시간 */
        String userProduct = this.uploader.getParameter("_user_product");/* 사용자의
                                                                        * Product */
        String fileNumber = this.uploader.getParameter("_file_number");/* File
                                                                      * Number */
        String componentname = this.uploader.getParameter("_componentname");/* Component
                                                                           * Name */

        if (this.uploader.bConsoleLog) {

            System.out.println("_orig_filename : " + orgFileName);/* 원래의 파일 이름 */

            System.out.println("_clientpath    : " + clientPath);/* Client에서의 파일 Path */

            System.out.println("_filesize      : " + fileSize);/* 파일 크기 */

            System.out.println("_compressed    : " + isCompressed);/* 압축 여부 */

            System.out.println("_group_id      : " + groupID);/* 그룹 아이디 */

            System.out.println("_file_id       : " + fileID);/* 파일 아이디 */

            System.out.println("_product       : " + product);/* 디자인 */

            System.out.println("_user_ip       : " + userIP);/* User의 IP */

            System.out.println("_user_mac      : " + userMAC);/* User MAC */

            System.out.println("_user_os       : " + userOS);/* User의 OS */

            System.out.println("_user_browser  : " + userBrowser);/* 사용자의
                                                                 * Browser */
            System.out.println("_user_time     : " + userTime);/* 사용자의 시간 */

            System.out.println("_user_product  : " + userProduct);/* 사용자의
                                                                 * Product */

            System.out.println("_file_number   : " + fileNumber);/* File Number */

            System.out.println("_componentname : " + componentname);/*
                                                                  * Component
                                                                  * Name */

        }

        // check product parameter
        if (!"AP".equals(product) && !"DS".equals(product)
                && !"MS".equals(product) && !"PU".equals(product)) {
            if (this.uploader.bConsoleLog) {
                System.out
                        .println("\"product\" is not vaild. Set product <\"AP\", \"DS\", \"MS\", \"PU\">");
            }

            // Any product other than AP, DS, MS or PU, including a missing one, ends here with
            // 1002, and the rejected value becomes the escaped detail. The three-argument set also
            // forces confirm to true.
            result.setCode("1002");
            this.uploader.customError.set(result.getCode(), "product 에러",
                    product);
            result.setXml(this.uploader.customError.runAction());
        } else {
            String index = this.uploader.getParameter("_index");/* index */
            String newFileName = this.uploader.getParameter("_newname");/*
                                                                 * 새로운 파일
                                                                 * 이름 */
            String subDir = this.uploader.getParameter("_subdir");/* 하위 디렉토리 */
            String folder = this.uploader.getParameter("_folder");
            String rootPath = this.uploader.getParameter("_rootPath");

            // Each flag below is true only when its parameter is exactly "1"; a missing parameter
            // or any other value, such as "true", leaves it false.
            boolean isEmptyFolder = false;
            String isEmptyFolderString = this.uploader
                    .getParameter("_empty_folder");
            if (isEmptyFolderString != null && isEmptyFolderString.equals("1")) {
                isEmptyFolder = true;
            }

            boolean isSliceTransfer = false;
            String isSliceTransferString = this.uploader
                    .getParameter("_slice_transfer");
            /* 조각 파일 여부 */
            if (isSliceTransferString != null
                    && isSliceTransferString.equals("1")) {
                isSliceTransfer = true;
            }

            boolean isEncrypt = false;
            String isEncryptString = this.uploader.getParameter("_encrypt");
            /* 암호화 여부 */
            if (isEncryptString != null && isEncryptString.equals("1")) {
                isEncrypt = true;
            }

            // _isAttachFile says whether this request also carries the file body that is written
            // further down.
            boolean isAttachFile = false;
            String isAttachFileString = this.uploader
                    .getParameter("_isAttachFile");
            /* 첨부 여부 */
            if (isAttachFileString != null && isAttachFileString.equals("1")) {
                isAttachFile = true;
            }

            /* 아래 조건의 경우 파일 업로드에 대한 실제 유무를 결정한다. */
            boolean isDisableIO = false;
            String isDisableIOString = this.uploader
                    .getParameter("_disableIO");
            // With _disableIO set, renameFile is told not to create the file, and the attached
            // body is not written.
            if (isDisableIOString != null && isDisableIOString.equals("1")) {
                isDisableIO = true;
            }

            if (this.uploader.bConsoleLog) {

                System.out.println("_index         : " + index);/* index */

                System.out.println("_newname       : " + newFileName);/*
                                                                 * 새로운 파일 이름
                                                                 */

                System.out.println("_subdir        : " + subDir);/* 하위 디렉토리 */

                System.out.println("_folder        : " + folder);/* folder */
            }

            // The defaults describe a fresh upload: offset 0 and needNewUpload true. Only the
            // resume branch that finds an existing file changes them.
            String saveFileName = "";/* 업로드 시 서버에 저장 되는 파일 명 */
            String fullPath = "";/* 업로드 시 서버에 저장 되는 파일 전체 경로 */
            long fileOffset = 0;/* 파일의 Offset */
            boolean needNewUpload = true;/* 서버에 파일 업로드 여부 판단 */

            // A null subDir becomes empty. folder is also emptied when the uploader does not save
            // folder trees, so the client's folder structure is dropped in that mode.
            if (subDir == null) {
                subDir = "";
            }
            if (folder == null || !this.uploader.isSaveFolderTree()) {
                folder = "";
            }
            /* Main UI 에서 받아온 값이 있다면 디렉토리를 rootPath 로 설정한다. */
            if (rootPath != null && rootPath.length() != 0) {
                // A non-empty rootPath, passed through checkInsideFolder against the current
                // directory, replaces uploader.directory itself, so every later use of that field
                // on the uploader sees the new root.
                this.uploader.directory = GardevioUpload.checkInsideFolder(this.uploader.directory, rootPath);
            }

            // The joined path ends in "/" before delimiterReplace, and later code appends file
            // names straight onto fullDir.
            String fullDir = GardevioUpload.checkInsideFolder(this.uploader.directory, GardevioUpload
                    .delimiterReplace(this.uploader.directory + "/" + subDir
                            + "/" + folder + "/"));/* 업로드 디렉토리 */

            if (!isError) {
                // Create upload dirctory.
                if (this.uploader.bConsoleLog) {
                    System.out.println("Create upload dirctory.");
                }

                // If the directory cannot be created, the code is 1001 with the directory as
                // detail, and naming and the success reply are skipped.
                if (!GardevioUpload.createFolder(fullDir)) {
                    result.setCode("1001");

                    this.uploader.customError.set(result.getCode(),
                            "디렉토리 생성 예외 발생", fullDir);
                    result.setXml(this.uploader.customError.runAction());

                    isError = true;
                }
            } // Create upload dirctory.

            if (!isError) {
                // An empty-folder entry creates a directory named after the original file instead
                // of a file; failure gives 0001.
                if (isEmptyFolder) {
                    /* fullPath is upload file's full path */
                    fullPath = GardevioUpload.checkInsideFolder(fullDir, fullDir + orgFileName);
                    saveFileName = orgFileName;

                    /* make folder */
                    if (!GardevioUpload.createFolder(fullPath)) {
                        result.setCode("0001");
                        result.setXml("<file_code>0001</file_code>\n");

                        isError = true;
                    }
                }/* if(isEmptyFolder) */
                else {

                    /* PU mode check. */
                    String isPUImageMode = this.uploader
                            .getParameter("_pu_imagemode");
                    boolean isMakeFile = !isEmptyFolder;

                    /* 파일 생성 여부는 isDisableIO로 결정한다. */
                    isMakeFile = !isDisableIO;

                    // In PU image mode the name comes from uploader.fileName unless that is empty.
                    // It is then passed through getPUThumbFileName and renameFile, and the name
                    // renameFile returns is the one stored and reported.
                    if (isPUImageMode != null && isPUImageMode.equals("1")) {
                        if (this.uploader.bConsoleLog) {
                            System.out.println("in PU mode.");
                        }

                        if ("".equals(this.uploader.fileName)) {
                            saveFileName = orgFileName;
                        } else {
                            saveFileName = this.uploader.fileName;
                        }

                        saveFileName = renameFile(fullDir,
                                getPUThumbFileName(fullDir, saveFileName),
                                fileSize, isCompressed, isMakeFile);

                        fullPath = fullDir + saveFileName;
                    }
                    else {
                        if (this.uploader.bConsoleLog) {
                            System.out.println("in " + product + " mode.");
                        }

                        // A non-null _newname means the client is resuming. If that file exists,
                        // its current length becomes the offset to continue from and needNewUpload
                        // turns false, so a 4096-byte partial file gives file_offset 4096.
                        // Otherwise makeFile creates it with fileSize and the offset stays 0.
                        if (newFileName != null) {
                            /*
                             * newFileName is not null then Resume file
                             * uploading.
                             */
                            if (this.uploader.bConsoleLog) {
                                System.out.println("Resume file uploading.");
                            }

                            saveFileName = newFileName;
                            fullPath = GardevioUpload.checkInsideFolder(fullDir, fullDir + saveFileName);

                            /* 파일이 있는지 검사 */
                            if (new java.io.File(fullPath).isFile()) {
                                /* fileOffset is uploaded file's length */
                                fileOffset = new java.io.File(fullPath)
                                        .length();
                                needNewUpload = false;
                            } else {
                                fileOffset = 0;
                                /* if not exist, create file. */
                                makeFile(fullPath, fileSize);
                            }// 파일이 있는지 검사
                        } else {
                            /* Upload new file. */
                            if (this.uploader.bConsoleLog) {
                                System.out.println("Upload new file.");
                            }

                            // A non-empty uploader.fileName overrides the client's original name.
                            if (!"".equals(this.uploader.fileName)) {
                                saveFileName = this.uploader.fileName;
                            } else {
                                saveFileName = orgFileName;
                            }

                            /* Rename file. */
                            /* 조각 전송인 경우 미리 만드는 파일 크기를 0으로 한다. */
                            long makeFileSize = fileSize;

                            // A slice transfer pre-creates the target with size 0, because the
                            // body is written to a separate ".0" slice file below.
                            if (isSliceTransfer)
                                makeFileSize = 0;

                            // The name renameFile returns, not the requested one, is what fullPath
                            // and the reply use.
                            saveFileName = renameFile(fullDir, saveFileName,
                                    makeFileSize, isCompressed, isMakeFile);

                            fullPath = fullDir + saveFileName;
                            fileOffset = 0;
                        }
                    }

                }/* if(isEmptyFolder) else */
            }

            // The body is written only when the request carries it and IO is enabled. It goes to
            // fullPath, or for a slice transfer to fullPath plus ".0", which is created empty if
            // absent.
            if (isAttachFile && !isDisableIO) {
                String serverFilePath = fullPath;

                /* 조각 전송인 경우 조각 파일명(.0)을 사용한다. */
                if (isSliceTransfer) {
                    serverFilePath += ".0";

                    if (!new File(serverFilePath).exists()) {
                        makeFile(serverFilePath, 0);
                    }
                }

                // A target that still does not exist at this point gives 0001.
                if (!new File(serverFilePath).exists()) {
                    result.setCode("0001");
                    result.setXml("<file_code>0001</file_code>\n");

                    isError = true;
                } else {
                    InputStream fileInput = this.uploader.getFileStream();
                    RandomAccessFile fileOut = null;

                    // A null body stream skips writing and the size and integrity checks but
                    // leaves isError unchanged.
                    if (fileInput != null) {
                        try {
                            int nCnt = 0;

                            // Opening is retried while RandomAccessFile throws
                            // FileNotFoundException. After the 101st failure the loop breaks with
                            // fileOut still null, the write below then throws into the catch, and
                            // the result is 0001.
                            do {
                                try {
                                    fileOut = new RandomAccessFile(
                                            serverFilePath, "rw");
                                } catch (FileNotFoundException e) {
                                    System.out.println(e);

                                    if (++nCnt > 100)
                                        break;
                                }
                            } while (fileOut == null);

                            // Copies the whole body in 8192-byte chunks until read returns -1.
                            byte[] buf = new byte[8192];
                            int read;

                            while ((read = fileInput.read(buf)) != -1) {
                                fileOut.write(buf, 0, read);
                            }
                        } catch (Exception e) {
                            result.setCode("0001");
                            result.setXml("<file_code>0001</file_code>\n");

                            isError = true;
                        } finally {
                            // Both streams are closed whatever happened, and close failures are
                            // ignored.
                            if (fileInput != null) {
                                try {
                                    fileInput.close();
                                } catch (IOException e) {
                                }
                            }
                            if (fileOut != null) {
                                try {
                                    fileOut.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                        java.io.File origFile = new java.io.File(serverFilePath);

                        // The expected length is _compressedFileSize when _compressed is "1", else
                        // _encryptFileSize when encrypted, else the plain fileSize. Compression
                        // takes precedence, so a file that is both compressed and encrypted is
                        // compared against the compressed size.
                        long checkFileSize = fileSize;

                        if (isCompressed.equals("1")) {
                            String compressedFileSize = this.uploader
                                    .getParameter("_compressedFileSize");

                            checkFileSize = Long.parseLong(compressedFileSize);
                        } else if (isEncrypt) {
                            String encryptFileSizeString = this.uploader
                                    .getParameter("_encryptFileSize");

                            checkFileSize = Long.parseLong(encryptFileSizeString);
                        }

                        /* File size check */
                        if (checkFileSize != origFile.length()) {
                            // A mismatch gives 0002 and reports the path, the length on disk and
                            // the expected length, e.g. 1000 against 1024.
                            result.setCode("0002");
                            result.setXml("<file_code>0002</file_code>\n");
                            result.setXml(result.getXml() + "<file_Path>"
                                    + GardevioUpload.escapeXml(serverFilePath) + "</file_Path>\n");
                            result.setXml(result.getXml() + "<file_size>"
                                    + Long.toString(origFile.length())
                                    + "</file_size>\n");
                            result.setXml(result.getXml()
                                    + "<check_file_size>"
                                    + Long.toString(checkFileSize)
                                    + "</check_file_size>\n");

                            isError = true;
                        }

                        /* Integrity check */
                        if (!isError) {
                            // The stored bytes are checked only when at least one of CRC32 or MD5
                            // is supplied; either one may be null when passed to Integrity.
                            String crc32 = this.uploader.getParameter("_crc32"); /*
                                                                                * 파일의
                                                                                * CRC32
                                                                                * 값
                                                                                */
                            String md5 = this.uploader.getParameter("_md5");/* 파일의 MD5 값 */

                            if (crc32 != null || md5 != null) {
                                Integrity integrity = new Integrity();

                                if (!integrity.CheckFile(serverFilePath, crc32,
                                        md5)) {
                                    result.setCode("0003");
                                    result.setXml("<file_code>0003</file_code>\n");

                                    isError = true;
                                }
                            }
                        }
                    }/* if(fileInput != null) {} */

                    /* 조각 전송이 아닌 암호화 파일을 자동 복호화한다. */
                    if (this.uploader.bAutoDecryption && isEncrypt && !isEmptyFolder
                            && !isSliceTransfer && !isError) {
                        // Automatic decryption needs the uploader option, an encrypted file, no
                        // empty folder, no slice and no error so far. The stored file is moved
                        // into tempDir under the client's _unique_filename and decrypted back to
                        // fullPath. If decryption fails, any partial output is deleted and the
                        // encrypted file is moved back.
                        try {
                            GardevioUpload.createFolder(this.uploader.tempDir);

                            /* 복호화 파일용 name 생성 */
                            String uniqueFilePath = this.uploader.tempDir + "/"
                                    + this.uploader
                                            .getParameter("_unique_filename");
                            uniqueFilePath = GardevioUpload.checkInsideFolder(this.uploader.tempDir, GardevioUpload
                                    .delimiterReplace(uniqueFilePath));

                            /* 원본 파일을 tempDir로 이동 */
                            moveFile(fullPath, uniqueFilePath);

                            /* 원본 파일을 복호화하여 저장 */
                            if (!decryptFile(uniqueFilePath, fullPath)) {
                                if ((new File(fullPath)).exists()) {
                                    (new File(fullPath)).delete();
                                }

                                /* 복호화에 실패했을 경우 원본 파일을 다시 이동 */
                                moveFile(uniqueFilePath, fullPath);
                            }

                            /* tempDir 내의 복호화용으로 사용된 임시 파일 삭제 */
                            java.io.File file = new java.io.File(
                                    uniqueFilePath);
                            // The temp copy is deleted whether decryption succeeded or not.
                            file.delete();

                            // With a non-negative fileSize, the decrypted file must exist with
                            // exactly the plain size. Otherwise 0004 reports either exist_file
                            // false or both sizes.
                            if (-1 < fileSize) {
                                java.io.File origFile = new java.io.File(
                                        fullPath);

                                /* File exist checking. */
                                if (false == origFile.exists()
                                        || fileSize != origFile.length()) {
                                    result.setCode("0004");
                                    result.setXml("<file_code>0004</file_code>\n");
                                    result.setXml(result.getXml()
                                            + "<file_Path>" + GardevioUpload.escapeXml(fullPath)
                                            + "</file_Path>\n");

                                    if (false == origFile.exists()) {
                                        result.setXml(result.getXml()
                                                + "<exist_file>false</exist_file>\n");
                                    } else {
                                        result.setXml(result.getXml()
                                                + "<file_size>"
                                                + Long.toString(origFile
                                                        .length())
                                                + "</file_size>\n");
                                        result.setXml(result.getXml()
                                                + "<check_file_size>"
                                                + Long.toString(fileSize)
                                                + "</check_file_size>\n");
                                    }

                                    isError = true;
                                }
                            }
                        }/* try */
                        catch (IOException e) {
                            // An IOException anywhere in the move and decrypt sequence gives 0006.
                            result.setCode("0006");
                            result.setXml("<file_code>0006</file_code>\n");

                            isError = true;
                        }

                        /* Integrity Check */
                        if (!isError) {
                            // Decrypted content is checked against the separate _integrity_crc32
                            // and _integrity_md5 parameters, not the _crc32 and _md5 used for the
                            // stored bytes.
                            String crc32 = this.uploader.getParameter("_integrity_crc32");
                            String md5 = this.uploader.getParameter("_integrity_md5");

                            if (crc32 != null || md5 != null) {
                                Integrity integrity = new Integrity();

                                if (!integrity.CheckFile(fullPath, crc32, md5)) {
                                    result.setCode("0003");
                                    result.setXml("<file_code>0003</file_code>\n");

                                    isError = true;
                                }
                            }
                        }
                    }
                }
            }

            // The path is recorded on the uploader even after an error; it is still empty if
            // naming never ran.
            this.uploader.SetServerFilePath(fullPath);

            /* 첨부 파일이 있거나 파일 크기가 0이면 업로드가 완료되었음을 설정한다. */
            if ((!isError)
                    && (isAttachFile || 0 == fileSize)) {
                // The upload counts as finished when a body was attached or the file is empty, so
                // a 0-byte file completes with this single request.
                this.uploader.bUploadDone = true;
            }

            /* GetFileInfo 응답을 만든다. */
            if (!isError) {

                if (this.uploader.bConsoleLog) {
                    System.out
                            .println("==============================");
                    System.out.println("Send getFileInfo to component.");
                    System.out
                            .println("==============================");
                }

                String needNewUploadStr;

                String resumeUploadInfo = new String();
                // A new upload records fresh upload info for the path and size; a resumed one
                // loads the stored info, which is returned in file_resumeinfo.
                if (needNewUpload) {
                    needNewUploadStr = "1";

                    /* 업로드 관련 정보를 생성한다. */
                    this.uploader.createUploadInfo(fullPath, fileSize);
                } else {
                    needNewUploadStr = "0";
                    resumeUploadInfo = this.uploader.loadUploadInfo(fullPath,
                            fileSize);
                }

                // Path hiding affects only the reply, since the uploader already holds the real
                // path. Hidden info gives an empty savepath, and hide-root gives a path relative
                // to the upload root built from subDir, folder and the saved name.
                if (this.uploader.isHideServerPathInfo()) {
                    fullPath = "";
                } else {
                    /* 보존폴더 내의 디렉토리 구조를 반환할 경우 */
                    if (this.uploader.isHideRootPath()) {
                        fullDir = GardevioUpload.delimiterReplace("/" + subDir
                                + "/" + folder + "/");
                        fullPath = fullDir + saveFileName;
                    }
                }

                // XML로 사용할 결과 값 저장
                result.setXml("<file_index>" + GardevioUpload.escapeXml(index) + "</file_index>\n"
                        + "<file_code>0000</file_code>\n"
                        + "<file_origfilename>" + GardevioUpload.escapeXml(orgFileName)
                        + "</file_origfilename>\n" + "<file_savefilename>"
                        + GardevioUpload.escapeXml(saveFileName) + "</file_savefilename>\n"
                        + "<file_offset>" + fileOffset + "</file_offset>\n"
                        + "<file_filesize>" + fileSize + "</file_filesize>\n"
                        + "<file_clientpath>" + GardevioUpload.escapeXml(clientPath)
                        + "</file_clientpath>\n" + "<file_savepath>" + GardevioUpload.escapeXml(fullPath)
                        + "</file_savepath>\n" + "<file_componentname>"
                        + GardevioUpload.escapeXml(componentname) + "</file_componentname>\n"
                        + "<file_neednewupload>" + needNewUploadStr
                        + "</file_neednewupload>\n" + "<file_resumeinfo>"
                        + resumeUploadInfo + "</file_resumeinfo>\n"
                        + "<file_savefoldertree>"
                        + this.uploader.isSaveFolderTree()
                        + "</file_savefoldertree>\n"
                        + this.uploader.getCustomValueToString());
            }

        }

        if (this.uploader.bConsoleLog) {
            System.out.println(result.getXml());
        }

        return result;
    }
}
