/*
 * Shared groundwork for the transfer handlers: holds the servlet request and response, the target
 * directory and file name, and the encryption flags that subclasses fill in. Static helpers
 * normalize path separators, map web paths to real server paths and keep resolved paths inside a
 * folder. Others escape XML text and wrap AES string and file encryption so that failures become
 * null or false. The last ones build nested folders step by step and unpack a single-file zip back
 * to its original name. delimiterReplace and createFolder are the building blocks the other
 * helpers reuse.
 */
package com.gardevio.transfer;

import com.gardevio.compress.Compress;
import com.gardevio.cryptography.AES;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GardevioTransferBase
{

	/**
	 * Request and response of the current call; this class never assigns them, so a subclass must
	 * set both before getParameter runs or anything is written to the response.
	 */
	protected HttpServletRequest request;
	protected HttpServletResponse response;

    protected String encode        = "UTF-8";
	protected String directory		= "";
	protected String fileName		= "";
	/**
	 * When true, subclasses encrypt their answers; there is no setter here, so only a subclass
	 * decides it.
	 */
	protected boolean encryptData	= false;
	/**
	 * Kept only through its accessors; nothing in this class acts on it.
	 */
	protected boolean bAutoDecryption = true;

	public GardevioTransferBase()
	{

	}

	public boolean isAutoDecryption() {
		return bAutoDecryption;
	}
	public void setAutoDecryption(boolean bAutoDecryption) {
		this.bAutoDecryption = bAutoDecryption;
	}
	public boolean isEncryptData() {
		return encryptData;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getDirectory() {
		return directory;
	}
	public void setDirectory(String directory) {
		this.directory = directory;
	}
	
	/**
	 * Reads a plain form or query parameter from the servlet request; a subclass that parses
	 * multipart bodies overrides this to read from its parser instead.
	 */
	public String getParameter( String name ) throws Exception {
		return request.getParameter(name);
	}

// ---------------- static util -----------------------

	public static String getServletAbsolutePath( HttpServletRequest req)
	{
		// real path - absulite path 의 경로를 가져온다.
        // servletPath는 /xxxxPath 와 같이 URL을 통해 호출한 페이지의 컨텍스트 루트부터의 경로를 String형태로 가져온다.
        // servletPath에 해당하는 절대 경로를 구하고 해당 서블릿의 경로를 제외한 부분만 추출하도록한다.
        // servletPath가 최상위 디렉터리가 아닌 하부 디렉터리에 존재하는 경우를 가정한다.
		String servletPath = delimiterReplace(req.getSession().getServletContext().getRealPath(req.getServletPath()));
		// Keeps everything up to and including the last '/', so a real path such as
		// /srv/app/web/upload.jsp yields the folder /srv/app/web/ with its trailing slash.
		servletPath = servletPath.substring(0, servletPath.lastIndexOf("/") + 1);
		return servletPath;
	}

	/**
	 * Maps a path relative to the web application root to its real file-system path through the
	 * servlet container's getRealPath, then normalizes its separators.
	 */
	public static String getAbsolutePath( HttpServletRequest req, String path)
	{
		// relative path - absulite path
		String absolutePath = delimiterReplace(req.getSession().getServletContext().getRealPath(path));
		return absolutePath;
	}

	public static String delimiterReplace(String fullDir)
	{
   		// A leading pair of backslashes marks a UNC path, which keeps backslashes: each run of '/'
   		// becomes one '\'. Any other path gets forward slashes: each run of '\' and then each run
   		// of '/' collapses to a single '/', so C:\dir\\sub//f becomes C:/dir/sub/f.
   		if (0 == fullDir.indexOf("\\\\")) {
   			// unc : \, 2, // -> \\
       		fullDir = fullDir.replaceAll("\\/+", "\\\\");
   		} else { // 	/ -> /
       		fullDir = fullDir.replaceAll("\\\\+", "/").replaceAll("\\/+", "/");
   		}
		return fullDir; 
	}

	/** Returns path when it lies inside folder once resolved, else throws: no name of a request may lead out of it. */
	public static String checkInsideFolder(String folder, String path) throws IOException {
		// Both sides are made absolute and normalized first, so '.' and '..' steps are resolved
		// before the test. Path.startsWith compares whole name elements, so /data/up2/x does not
		// count as inside /data/up. The path is returned as given, not in its normalized form.
		if (!new File(path).getAbsoluteFile().toPath().normalize().startsWith(new File(folder).getAbsoluteFile().toPath().normalize()))
			throw new IOException("path leaves its folder: " + path);
		return path;
	}

	/** Escapes the characters that may not stand as they are in the text of an XML answer. */
	public static String escapeXml(String text) {
		// The ampersand is replaced first so that the entities made by the later replacements are
		// not escaped a second time; null passes through as null.
		return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * A null key or IV leaves the AES object's own setting in place, and string keys become bytes
	 * in the platform default charset. Any failure inside AES yields null instead of an exception,
	 * so callers must check for null.
	 */
	public static String decrypt(String encryptedText, String key, String iv) throws IOException
    {
        AES aes = new AES();
        if ( null != key ) aes.setEncryptKey(key.getBytes());
        if ( null != iv  ) aes.setEncryptIV(iv.getBytes());
        try {
            return aes.decrypt(encryptedText);
        } catch ( Exception e ) {
        	return null;
        }
    }

	public static String decrypt(String encryptedText, byte[] key, byte[] iv) throws IOException
    {
        AES aes = new AES();
        if ( null != key ) aes.setEncryptKey(key);
        if ( null != iv  ) aes.setEncryptIV(iv);
        try {
            return aes.decrypt(encryptedText);
        } catch ( Exception e ) {
            return null;
        }
    }

	/**
	 * Same rules as decrypt: a null key or IV leaves the AES setting untouched, and any failure
	 * returns null.
	 */
	public static String encrypt(String plainText, byte[] key, byte[] iv) throws IOException
    {
        AES aes = new AES();
        if ( null != key ) aes.setEncryptKey(key);
        if ( null != iv  ) aes.setEncryptIV(iv);
        try {
        	return aes.encrypt(plainText);
        } catch ( Exception e ) {
        	return null;
        }
    }

	public static String encrypt(String plainText, String key, String iv) throws IOException
    {
        AES aes = new AES();
        if ( null != key ) aes.setEncryptKey(key.getBytes());
        if ( null != iv  ) aes.setEncryptIV(iv.getBytes());
        try {
        	return aes.encrypt(plainText);
        } catch ( Exception e ) {
        	return null;
        }
    }

	/**
	 * Decrypts a whole file from srcFilePath into destFilePath and reports any AES failure as
	 * false; unlike the string helpers, key and IV are passed to AES even when null.
	 */
	public static boolean decryptFile(String srcFilePath, String destFilePath, byte[] key, byte[] iv) throws IOException
	{
		AES aes = new AES();
        aes.setEncryptIV(iv);
        aes.setEncryptKey(key);
        try {
            aes.decrypt(srcFilePath, destFilePath);
            return true;
        } catch ( Exception e ) {
            return false;
        }
	}

	/**
	 * Key and IV must not be null here, because their bytes are taken before the try block.
	 */
	public static boolean decryptFile(String srcFilePath, String destFilePath, String key, String iv) throws IOException {
		AES aes = new AES();
        aes.setEncryptIV(iv.getBytes());
        aes.setEncryptKey(key.getBytes());
        try {
            aes.decrypt(srcFilePath, destFilePath);
            return true;
        } catch ( Exception e ) {
            return false;
        }
	}

	public static boolean encryptFile( String srcFilePath, String destFilePath, String key, String iv) throws IOException {
		AES aes = new AES();
        aes.setEncryptIV(iv.getBytes());
        aes.setEncryptKey(key.getBytes());
        try {
            aes.encrypt(srcFilePath, destFilePath);
            return true;
        } catch ( Exception e ) {
            return false;
        }
	}

	/**
	 * Synchronized on the class, so concurrent uploads do not race while creating the same chain
	 * of folders. An existing path returns true at once. Otherwise each path element is appended
	 * in turn and created if missing: /data/up/a tries /data/, /data/up/, then /data/up/a/. The
	 * first failed mkdir returns false.
	 */
	public static synchronized boolean createFolder(String fullPath) {
		File path = new File(fullPath);
		if (!path.exists()) {
			String dir = "";
			StringTokenizer st = new StringTokenizer(fullPath, "/");
			// For a UNC path the first token is the host, so the walk starts from \\host plus the
			// separator and creates only the share and deeper folders.
			if (0 == fullPath.indexOf("\\\\")) {
				st = new StringTokenizer(fullPath, "\\");
				StringBuffer tempDir = new StringBuffer("\\\\");
				tempDir.append(st.nextToken()).append(File.separator);
				dir = tempDir.toString();
			} else {
				st = new StringTokenizer(fullPath, "/");
				// A leading '/' is kept as the root, because the tokenizer drops the empty first
				// element.
				if (0 == fullPath.indexOf("/")) {
					dir = "/";
				} else {
					dir = "";
				}
			}
			StringBuffer tempDir = null;
			while (st.hasMoreElements()) {
				tempDir = new StringBuffer(dir);
				tempDir.append(st.nextToken()).append(File.separator);
				dir = tempDir.toString();
				File tmp = new File(dir);
				if (!tmp.exists()) {
					boolean result = tmp.mkdir();
					if (!result) {
						return false;
					}
				}
			}
		}
		return true;
	}


	/**
	 * Creates destDir, unzips filePath into it and renames the first zip entry to the zip's own
	 * path minus its last extension, so /up/report.pdf.zip yields /up/report.pdf. The zip's file
	 * name must contain a '.'. Returns false when the unzip or the rename fails, and the zip is
	 * then left in place.
	 */
	public static boolean extractFile(String filePath, String destDir, boolean isDelete) throws IOException {
		createFolder(destDir);
        // Falls back to a backslash when the path has no '/'; with neither, folderPos is -1 and
        // uploadPath becomes empty.
        int folderPos = filePath.lastIndexOf("/");
        if (-1 == folderPos) {
        	folderPos = filePath.lastIndexOf("\\");
        }

        String uploadPath = filePath.substring(0, folderPos+1);
        String fileNameWithoutPath = filePath.substring(folderPos+1, filePath.length());
        String extractedFileName = "";

        Compress compress = new Compress();
        try {
            compress.unzip(new File(filePath), new File(destDir));
            StringBuffer filePathBuffer = new StringBuffer(String.valueOf(destDir));
            filePathBuffer.append("/").append(compress.getFileName(0));
            extractedFileName = filePathBuffer.toString();
            extractedFileName = delimiterReplace(extractedFileName);
        } catch (Exception e) {
        	System.out.println(new StringBuffer("unzip: Exception raised. ").append(filePath).toString());
        	return false;
        }

        File extractedFile = new File(extractedFileName);

        StringBuffer originFileNameBuffer = new StringBuffer(String.valueOf(uploadPath));
        originFileNameBuffer.append(fileNameWithoutPath.substring(0, fileNameWithoutPath.lastIndexOf(".")));
        String orgFileName = originFileNameBuffer.toString();
        try {
            if (!new File(extractedFile.getAbsolutePath()).renameTo(new File(orgFileName)))
            	throw new IOException("rename failed: " + orgFileName);
        } catch (Exception e) {
            System.out.println("moveFile: Exception raised");
            return false;
        }
		// The zip is removed only after the extracted file has been moved into place.
		if ( isDelete ) {
			File file = new File(filePath);
					file.delete();
		}
        File destFolder = new File(destDir);
        File[] contents = destFolder.listFiles();
        // destDir is removed once the move leaves nothing else in it.
        if ( contents.length <= 0 ) {
        	destFolder.delete();
        }
        return true;
	}
}
