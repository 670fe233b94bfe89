/*
 * Handles one upload request. A constructor hands the request to MultipartRequest, which parses
 * the multipart body into the target directory, and from then on parameters and files are read
 * from that parser. runWitchAction picks an action class by the _action parameter and passes this
 * object to it. run and runForSpring append server information to the action's XML and write it to
 * the response, URL-encoded for HTML5 clients or AES-encrypted when encryption is on. An optional
 * UploadInfoCallBack is told of file creation, written ranges and removal, and may rename the
 * server file path.
 */
package com.gardevio.transfer;

import com.gardevio.cryptography.AES;
import com.gardevio.multipartrequest.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GardevioUpload extends GardevioTransferBase
{
	protected MultipartRequest multi;
	/**
	 * Defaults to directory plus /temp; it is stored here, while MultipartRequest receives only
	 * directory.
	 */
	protected String tempDir;
	protected int maxPostSize;

	protected GardevioServerInfo serverInfo;
	protected GardevioCustomError customError;

	protected boolean bUploadDone = false;
	protected boolean bConsoleLog = false;
	protected boolean bOverwrite  = false;
	protected boolean bHideServerPathInfo = false;
	/**
	 * Set only from a request header html5 equal to "true"; it makes answers URL-encoded instead
	 * of encrypted.
	 */
	protected boolean isHtml5 = false;
	protected boolean isSaveFolderTree = true;
	protected boolean isHideRootPath = false;
	
	/**
	 * AES key and IV bytes for response encryption and the instance file helpers; null until a
	 * constructor or setter fills them.
	 */
	protected byte[] keyBytes  = null;
	protected byte[] ivBytes   = null;
	protected String serverFilePath;
	
	protected GardevioCustomValue customValue = new GardevioCustomValue();
	
	/**
	 * Null unless a constructor receives one; each hook wrapper below then does nothing.
	 */
	private UploadInfoCallBack uploadInfoCallback = null;
	
	// UploadInfoCallback Methods
	public void createUploadInfo(String filePath, long fileSize) {
		// These wrappers let the parser and the action classes call the hooks without checking for
		// a callback first.
		if(uploadInfoCallback != null)
			uploadInfoCallback.onCreateUploadInfo(filePath, fileSize);
	}
	
	public void insertUploadInfo(String filePath, long origStartOffset, long startOffset, long endOffset, long writeSize) {
		if(uploadInfoCallback != null)
			uploadInfoCallback.onInsertUploadInfo(filePath, origStartOffset, startOffset, endOffset, writeSize);
	}
	
	/**
	 * Returns an empty string when no callback is set; otherwise whatever the callback returns,
	 * which by default is null.
	 */
	public String loadUploadInfo(String filePath, long fileSize) {
		String result = new String();
		if(uploadInfoCallback != null)
			result = uploadInfoCallback.onLoadUploadInfo(filePath, fileSize);
		return result;
	}
	
	public void removeUploadInfo(String filePath) {
		if(uploadInfoCallback != null)
			uploadInfoCallback.onRemoveUploadInfo(filePath);
	}
	
	/**
	 * The parameter shadows the field, so the field is not changed and the caller must use the
	 * returned path. A null or empty answer from the callback keeps the given path; a new path has
	 * its separators normalized.
	 */
	public String changeServerFilePath(String serverFilePath) {
		if(uploadInfoCallback != null) {
			String newServerFilePath = uploadInfoCallback.onChangeServerFilePath(serverFilePath);
			if(newServerFilePath != null && newServerFilePath.length() > 0)
				serverFilePath = delimiterReplace(newServerFilePath);
		}
		return serverFilePath;
	}
	
    public boolean isUploadDone() {
		return bUploadDone;
	}
	public boolean isConsoleLog() {
		return bConsoleLog;
	}
	public void setConsoleLog(boolean bConsoleLog) {
		this.bConsoleLog = bConsoleLog;
	}
	public boolean isOverwrite() {
		return bOverwrite;
	}
	public void setOverwrite(boolean bOverwrite) {
		this.bOverwrite = bOverwrite;
	}
	public boolean isHideServerPathInfo() {
		return bHideServerPathInfo;
	}
	public void setHideServerPathInfo(boolean bHideServerPathInfo) {
		this.bHideServerPathInfo = bHideServerPathInfo;
	}
	
	public boolean isHideRootPath() {
		return isHideRootPath;
	}
	public void setHideRootPath(boolean isHideRootPath) {
		this.isHideRootPath = isHideRootPath;
	}
	public boolean isHtml5() {
		return isHtml5;
	}
	public boolean isSaveFolderTree() {
		return isSaveFolderTree;
	}
	public void setSaveFolderTree(boolean isSaveFolderTree) {
		this.isSaveFolderTree = isSaveFolderTree;
	}
	
	public void SetServerFilePath(String serverFilePath) {
		this.serverFilePath = serverFilePath;
	}
	
	public String GetServerFilePath() {
		return this.serverFilePath;
	}
	
	public InputStream getFileStream() {
		return multi.getFileStream();
	}
	
	/**
	 * Runs the action, writes its XML plus the server info to the response and returns the
	 * action's result code. HTML5 takes precedence: such answers are URL-encoded and never
	 * encrypted. An IOException while writing yields null.
	 */
	public String run() throws Exception {
    	// action
    	ActionBase.ActionResult result = runWitchAction();
    	try {
        	String xml = result.getXml();
        	xml += serverInfo.runAction();
  			if (isHtml5) {
  	  			// URLEncoder writes spaces as '+', which is turned into %20 so the client can
  	  			// decode it like a URI component.
  	  			xml = URLEncoder.encode( xml, "UTF-8" ).replaceAll( "\\+", "%20" );
  			} else 
    		if (isEncryptData()) {
    			// encrypt returns null when AES fails.
    			xml = encrypt(xml, keyBytes, ivBytes);
    		}
    		PrintWriter out = response.getWriter();
			out.println(xml);
			// caller - result code.
			return result.getCode();
   		} catch (IOException e) {
	   		if (bConsoleLog) {
	   			System.out.println("response print error!!!");
	   		}
   		}
		return null;
	}
	
	/**
	 * Same steps as run, but the final encoded or encrypted XML is stored back into the result and
	 * the whole result object is returned.
	 */
	public ActionBase.ActionResult runForSpring() throws Exception {
    	// action
    	ActionBase.ActionResult result = runWitchAction();
    	try {
        	String xml = result.getXml();
        	xml += serverInfo.runAction();
  			if (isHtml5) {
  	  			xml = URLEncoder.encode( xml, "UTF-8" ).replaceAll( "\\+", "%20" );
  			} else 
    		if (isEncryptData()) {
    			xml = encrypt(xml, keyBytes, ivBytes);
    		}
    		result.setXml(xml);
    		PrintWriter out = response.getWriter();
			out.println(xml);
			// caller - result.
			return result;
   		} catch (IOException e) {
	   		if (bConsoleLog) {
	   			System.out.println("response print error!!!");
	   		}
   		}
		return null;
	}

    public ActionBase.ActionResult runAction() throws Exception {
		return runWitchAction();
	}


	/**
	 * The action name is read through getParameter, which in this class comes from the parsed
	 * multipart body rather than the plain request. A missing name becomes empty and, like any
	 * unknown name, falls to the default branch. Each action receives this object and reads its
	 * parameters, keys and settings through it.
	 */
	public ActionBase.ActionResult runWitchAction() throws Exception {
		ActionBase.ActionResult result = null;
		// Parse request
		String action = getParameter("_action");
		if (action == null) action = "";
		if (action.equals("getServerInfo")) { 			// getServerInfo

			result = new GetServerInfo(this).run();
		} else
        if (action.equals("getFileInfo")) { 			// getFileInfo

        	result = new GetFileInfo(this).run();
        } else
        if (action.equals("attachFile")) { 			// attachFile

        	result = new AttachFile(this).run();
        } else
        if (action.equals("attachFileCompleted")) { 	// attachFileCompleted

            result = new AttachFileCompleted(this).run();
        } else
        if (action.equals("getFileSliceCompleted")) { 	// getFileSliceCompleted

        	result = new GetFileSliceCompleted(this).run();
        } else
        if (action.equals("getFileCompleted")) { 		// getFileCompleted

        	result = new GetFileCompleted(this).run();
        } else
        if (action.equals("speedCheck")) { 				// speedCheck

        	result = new SpeedCheck(this).run();
        } else {
        	// default.
    		System.out.println("action is not available");
    		// ActionResult is an inner class, so an ActionBase instance is built only to create
    		// it; code 1002 with a custom error XML answers an unknown action.
    		result = new ActionBase(this).new ActionResult();
    		result.setCode("1002");
    		customError.set(result.getCode(), "action is not available", action);
    		result.setXml(customError.runAction());
        }
		return result;
    }

    /**
     * String key and IV become bytes in the platform default charset.
     */
    public void setEncryptIV(String iv) {
    	ivBytes = iv.getBytes();
    }

    public void setEncryptKey(String key) {
    	keyBytes = key.getBytes();
    }

    public void setEncryptIV(byte[] iv) {
    	ivBytes = iv;
    }

    public void setEncryptKey(byte[] key) {
    	keyBytes = key;
    }

    /**
     * Uses the key and IV held by this object; any AES failure gives false.
     */
    public boolean decryptFile(String srcFilePath, String destFilePath) throws IOException {
        AES aes = new AES();
        aes.setEncryptIV(ivBytes);
        aes.setEncryptKey(keyBytes);
        try {
            aes.decrypt(srcFilePath, destFilePath);
            return true;
        } catch ( Exception e ) {
            return false;
        }
    }

    public boolean encryptFile( String srcFilePath, String destFilePath ) throws IOException {
        AES aes = new AES();
        aes.setEncryptIV(ivBytes);
        aes.setEncryptKey(keyBytes);
        try {
            aes.encrypt(srcFilePath, destFilePath);
            return true;
        } catch ( Exception e ) {
            return false;
        }
    }

	/**
	 * Writes a bare file_code element, encrypted when encryption is on; unlike run, it is not
	 * URL-encoded for HTML5 clients.
	 */
	public void showFileCodeError( String code ) throws IOException {
        String xml = new StringBuffer("<file_code>").append(code).append("</file_code>\n").toString();

    	if (isEncryptData()) {
    		xml = encrypt(xml, keyBytes, ivBytes);
    	}
   		PrintWriter out = response.getWriter();
		out.println(xml);
	}

	/**
	 * Fills the custom error, renders it and appends the code as file_customerrorcode before the
	 * optional encryption.
	 */
	public void showCustomError( String code, String message, String detail, boolean confirm ) throws IOException {
		setCustomError(code, message, detail, confirm);
		String xml = customError.runAction();
		xml += "<file_customerrorcode>" + code + "</file_customerrorcode>\n";

    	if (isEncryptData()) {
    		xml = encrypt(xml, keyBytes, ivBytes);
    	}
    	PrintWriter out = response.getWriter();
		out.println(xml);
	}

	public void setCustomError( String code, String message, String detail, boolean confirm ) {
		customError.set(code, message, detail, confirm);
	}
	
	public void setCustomValue(String key, String value) {
		customValue.setCustomValue(key, value);
	}
	
	public GardevioCustomValue getCustomValue() {
		return customValue;
	}
	
	public String getCustomValueToString() {
		return customValue.getCustomValueToString();
	}
	
	/**
	 * Writes the collected custom values to the response through GardevioCustomValue.
	 */
	public void sendCustomValue() throws IOException {
		customValue.run(this.response);
	}

	public void setServerInfo(	String serverHost, String serverId, String serverGroupId, String serverLatitude, String serverLongitude ) {
		serverInfo.set(serverHost, serverId, serverGroupId, serverLatitude, serverLongitude);
	}

// ------------- Multipart Request -----------
	public String getParameter( String name ) throws Exception {
		// Overrides the base version: once parsed, the parameters of a multipart request come from
		// the parser, not from the servlet request.
		return multi.getParameter(name);
	}

	public Enumeration getParameterNames() {
		return multi.getParameterNames();
	}

	public Enumeration getFileNames() {
		return multi.getFileNames();
	}

	public String getFilesystemName( String name ) throws Exception {
		return multi.getFilesystemName(name);
	}

	public String getContentType( String name ) throws Exception {
		return multi.getContentType(name);
	}

	public File getFile( String name ) throws Exception {
		return multi.getFile(name);
	}

	public String getOriginalFileName( String name ) throws Exception {
		return multi.getOriginalFileName(name);
	}

	/**
	 * Leaves the parser and the error and server-info holders unset; only init creates them.
	 */
	public GardevioUpload() {
	}
	
	public GardevioUpload( HttpServletRequest request, HttpServletResponse response, String directory ) throws Exception {
		// maxPostSize defaults to 1024*1024 = 1048576 and goes unchanged to MultipartRequest.
		this( request, response, 1024*1024, directory);
	}
	
	public GardevioUpload( HttpServletRequest request, HttpServletResponse response, String directory, UploadInfoCallBack uploadInfoCallback ) throws Exception {
		this( request, response, 1024*1024, directory, uploadInfoCallback);
	}

	public GardevioUpload( HttpServletRequest request, HttpServletResponse response, int maxPostSize, String directory ) throws Exception {
		// Each shorter constructor ends in init with tempDir null, encryption off and no key or
		// IV.
		this( request, response, maxPostSize, null, directory, null, false, null, null, null);
	}
	
	public GardevioUpload( HttpServletRequest request, HttpServletResponse response, int maxPostSize, String directory, UploadInfoCallBack uploadInfoCallback ) throws Exception {
		this( request, response, maxPostSize, null, directory, null, false, null, null, uploadInfoCallback);
	}
	
	public GardevioUpload( HttpServletRequest request, HttpServletResponse response, int maxPostSize, String encoding, String directory ) throws Exception {
		this( request, response, maxPostSize, encoding, directory, null, false, null, null, null);
	}
	
	public GardevioUpload( HttpServletRequest request, HttpServletResponse response, int maxPostSize, String encoding, String directory, UploadInfoCallBack uploadInfoCallback ) throws Exception {
		this( request, response, maxPostSize, encoding, directory, null, false, null, null, uploadInfoCallback);
	}
	
	public GardevioUpload( HttpServletRequest request, HttpServletResponse response, String directory, String encoding) throws Exception {
		this( request, response, 1024*1024, encoding, directory, null, false, null, null, null);
	}
	
	public GardevioUpload( HttpServletRequest request, HttpServletResponse response, String directory, String encoding, UploadInfoCallBack uploadInfoCallback) throws Exception {
		this( request, response, 1024*1024, encoding, directory, null, false, null, null, uploadInfoCallback);
	}

	public GardevioUpload(HttpServletRequest request, HttpServletResponse response, int maxPostSize, String encode,
			String directory, String tempDir, boolean encryptData, String key, String iv) throws Exception {
		init( request, response, maxPostSize, encode, directory, tempDir, encryptData, key, iv, null );
  	}
	
	public GardevioUpload( HttpServletRequest request, HttpServletResponse response, int maxPostSize, String encode, String directory, String tempDir, boolean encryptData, String key, String iv, UploadInfoCallBack uploadInfoCallback) throws Exception {
		init( request, response, maxPostSize, encode, directory, tempDir, encryptData, key, iv, uploadInfoCallback );
	}

	public GardevioUpload(HttpServletRequest request, HttpServletResponse response, int maxPostSize, String encode,
			String directory, boolean encryptData, String key, String iv) throws Exception {
		String tempDir = delimiterReplace(new StringBuffer(String.valueOf(directory)).append("/temp").toString());
		init( request, response, maxPostSize, encode, directory, tempDir, encryptData, key, iv, null );
  	}

	public GardevioUpload( HttpServletRequest request, HttpServletResponse response, int maxPostSize, String encode, String directory, boolean encryptData, String key, String iv, UploadInfoCallBack uploadInfoCallback ) throws Exception {
		String tempDir = delimiterReplace(new StringBuffer(String.valueOf(directory)).append("/temp").toString());
		init( request, response, maxPostSize, encode, directory, tempDir, encryptData, key, iv, uploadInfoCallback );
  	}
	
	/**
	 * Order matters: request, response and keys are stored before MultipartRequest parses the
	 * body, and the error and server-info holders are created only after parsing succeeds, so a
	 * parse exception leaves them null. The encode argument goes only to the parser; the encode
	 * field keeps its own value.
	 */
	private void init(HttpServletRequest request, HttpServletResponse response, int maxPostSize, String encode, String directory, String tempDir, boolean encryptData, String key, String iv, UploadInfoCallBack uploadInfoCallback) throws Exception {
		if (null == encode) {
			encode = "UTF-8";
		}
		if (null == tempDir) {
			tempDir = delimiterReplace(new StringBuffer(String.valueOf(directory)).append("/temp").toString());
		}
		this.request = request;
		this.response = response;
		this.directory = directory;
		this.tempDir = tempDir;
		this.maxPostSize = maxPostSize;
		this.encryptData = encryptData;
		// Key and IV are also handed as strings to MultipartRequest below.
		if ( key != null ) setEncryptKey(key);
		if ( iv != null ) setEncryptIV(iv);
        // Only the exact header value true switches HTML5 mode on.
        String html5 = request.getHeader("html5");
	    if (null != html5) {
	    	if (html5.equals("true") ) {
	    		isHtml5 = true;
	    	}
	    }
		this.uploadInfoCallback = uploadInfoCallback;
 		multi = new MultipartRequest( request, directory, maxPostSize, encode, encryptData, key, iv, uploadInfoCallback );
 		customError = new GardevioCustomError();
 		serverInfo	= new GardevioServerInfo();
	}
}
