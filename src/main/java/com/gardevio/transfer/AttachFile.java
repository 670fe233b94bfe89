/*
 * Stores one uploaded chunk of a file at its byte offset, can verify a CRC32 or MD5 over a range
 * of the written file, and reports the outcome as XML. run reads the request parameters, resolves
 * the target path under the uploader's directory, writes the stream, records the write with
 * insertUploadInfo, checks integrity, stores the path with SetServerFilePath and fills the
 * ActionResult. A _rootPath value replaces uploader.directory on the shared uploader.
 */
package com.gardevio.transfer;

import com.gardevio.integrity.Integrity;

import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * 하나의 파일 업로드완료에 대한 결과를 넘겨주기 위해 클라이언트가 보내주는 정보들을 이 클래스를 이용해서 처리한다.
 * 처리가 완료되면 서버의 결과 값을 XML 형태로 만들어서 클라이언트로 보내준다.  
 */
public class AttachFile extends ActionBase
{
  AttachFile (GardevioUpload uploader)
  {
    this.uploader = uploader;
  }

  public ActionResult run() throws Exception
  {
    ActionResult result = new ActionResult();

    // 파라미터 값을 불러온다.
    String index = uploader.getParameter("_index");
    String orgFileName = uploader.getParameter("_orig_filename");
    String saveFileName = uploader.getParameter("_new_filename");
    String clientPath = uploader.getParameter("_clientpath");
    String serverFilePath = uploader.getParameter("_serverpath");

    // A missing or non-numeric _filesize, _start_offset or _end_offset throws
    // NumberFormatException out of run.
    long fileSize = Long.parseLong(uploader.getParameter("_filesize"));

    long startOffset = Long.parseLong(uploader.getParameter("_start_offset"));
    long endOffset = Long.parseLong(uploader.getParameter("_end_offset"));

    String crc32 = uploader.getParameter("_crc32");
    String md5 = uploader.getParameter("_md5");

    String integrityStartString = uploader.getParameter("_integrity_start_offset");
    String integrityEndString = uploader.getParameter("_integrity_end_offset");
    
    String componentname = uploader.getParameter("_componentname");

    String subDir = uploader.getParameter("_subdir");
    String folder = uploader.getParameter("_folder");
    String rootPath = uploader.getParameter("_rootPath");
    
    // _disableIO "1" skips both the chunk write and the integrity check.
    boolean isDisableIO = false;
    String isDisableIOString = uploader.getParameter("_disableIO");
    if(isDisableIOString != null && isDisableIOString.equals("1"))
    	isDisableIO = true;

    if (subDir == null)
      subDir = "";

    if(folder == null || uploader.isSaveFolderTree() == false)
      folder = "";




    String fullPath = serverFilePath;
    
    // An empty _serverpath builds the path from directory, subDir, folder and _new_filename;
    // otherwise the client's path is used, or appended to the directory when the root path is
    // hidden.
    if (serverFilePath.length() == 0)
    {
      if(rootPath != null && rootPath.length() != 0)
      {
      	uploader.directory = GardevioUpload.checkInsideFolder(uploader.directory, rootPath);
      }
      
      String fullDir = GardevioUpload.delimiterReplace(new StringBuffer(uploader.directory).append("/").append(subDir).append("/").append(folder).append("/").toString());
      fullPath = new StringBuffer(fullDir).append(saveFileName).toString();
    }
    else
    {
      if(uploader.isHideRootPath())
      	fullPath = GardevioUpload.delimiterReplace(new StringBuffer(uploader.directory).append(serverFilePath).toString());
    }

    // Every branch passes through checkInsideFolder before changeServerFilePath.
    fullPath = uploader.changeServerFilePath(GardevioUpload.checkInsideFolder(uploader.directory, fullPath));

    InputStream fileInput = isDisableIO ? null : uploader.getFileStream();
    if (fileInput != null)
    {
      // Mode "rw" creates the file if absent and keeps existing bytes, so each chunk fills only
      // its own range; writing past the end extends the file.
      RandomAccessFile fileOut = new RandomAccessFile(fullPath, "rw");
      long bytesWritten = 0;
      try
      {
        fileOut.seek(startOffset);
        byte[] buf = new byte[8192];
        int read;
        while ((read = fileInput.read(buf)) != -1)
        {
          fileOut.write(buf, 0, read);
          bytesWritten += read;
        }
      }
      finally
      {
        fileInput.close();
        fileOut.close();
      }
      uploader.insertUploadInfo(fullPath, startOffset, startOffset, endOffset, bytesWritten);
    }

    boolean integrityError = false;

    if(!isDisableIO && (crc32 != null || md5 != null))
    {
	    // The checked range defaults to the chunk's offsets; e.g. _integrity_start_offset "0"
	    // checks from the file's start.
	    long integrityStartOffset = startOffset;
	    long integrityEndOffset = endOffset;
	
	    if ( integrityStartString != null )
	    	integrityStartOffset = Long.parseLong(integrityStartString);
	
	    if ( integrityEndString != null )
	    	integrityEndOffset = Long.parseLong(integrityEndString);
	    
	    Integrity integrity = new Integrity();
	
	    // A mismatch returns code 0003 alone; the written data stays and the path is still stored
	    // below.
	    if ( !integrity.CheckFileSlice(fullPath, integrityStartOffset, integrityEndOffset, crc32, md5) )
	    {
	    	result.setCode("0003");
	    	result.setXml("<file_code>0003</file_code>\n");
	    	integrityError = true;
	    }
    }
    uploader.SetServerFilePath(fullPath);
    
    if(integrityError == false)
    {
	    // Only file_savepath is blanked; the path stored above is unaffected.
	    if(uploader.isHideServerPathInfo())
	    	serverFilePath = "";
	
	    result.setXml(new StringBuffer("<file_code>0000</file_code>\n<file_index>").append(GardevioUpload.escapeXml(index)).append("</file_index>\n").
	    	      append("<file_origfilename>").append(GardevioUpload.escapeXml(orgFileName)).append("</file_origfilename>\n").
	    	      append("<file_savefilename>").append(GardevioUpload.escapeXml(saveFileName)).append("</file_savefilename>\n").
	    	      append("<file_filesize>").append(fileSize).append("</file_filesize>\n").
	    	      append("<file_clientpath>").append(GardevioUpload.escapeXml(clientPath)).append("</file_clientpath>\n").
	    	      append("<file_savepath>").append(GardevioUpload.escapeXml(serverFilePath)).append("</file_savepath>\n").
	    	      append("<file_componentname>").append(GardevioUpload.escapeXml(componentname)).append("</file_componentname>\n").
	    	      append(uploader.getCustomValueToString()).
	    	      toString());
    }
    
    return result;
  }
}
