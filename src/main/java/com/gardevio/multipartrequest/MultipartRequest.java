/*
 * Parses the request once, in the constructor, with Commons FileUpload, spilling large parts to
 * disk under directory/temp. It then fills three tables that the getters read: field values, file
 * items and stored copies. Form fields are decoded in the given encoding, decrypted first when
 * encryptData is set, and appended, so a repeated name keeps every value in order. Each file part
 * is copied to its own temp file, whose deletion is tied to this object being garbage collected,
 * so callers must finish with those files while they still hold the request.
 */
package com.gardevio.multipartrequest;

import com.gardevio.transfer.GardevioTransferBase;
import com.gardevio.transfer.UploadInfoCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileCleaningTracker;

/**
 * Parses a multipart/form-data request. Field values are kept as name -> Vector of values;
 * each file part is stored under a unique name in directory/temp, removed by the file-cleaning
 * tracker once this request is no longer used.
 */
public class MultipartRequest
{
  /**
   * Shared by every request. Its background thread deletes each tracked file after that file's
   * marker object has been collected.
   */
  private static final FileCleaningTracker fileCleaningTracker = new FileCleaningTracker();

  private Hashtable parameters = new Hashtable();
  private Hashtable files = new Hashtable();
  /**
   * files and storedFiles are keyed by field name, so a second file part with the same name
   * replaces the first in both, while firstFile keeps the earliest.
   */
  private Hashtable storedFiles = new Hashtable();
  private File firstFile = null;

  public MultipartRequest(HttpServletRequest request, String directory, int maxPostSize, String encode,
      boolean encryptData, String key, String iv, UploadInfoCallBack uploadInfoCallback) throws Exception
  {
    if (encode == null)
      encode = "UTF-8";

    File tempDir = new File(GardevioTransferBase.delimiterReplace(directory + "/temp"));
    GardevioTransferBase.createFolder(tempDir.getPath());

    ServletFileUpload upload = new ServletFileUpload(
        new DiskFileItemFactory(DiskFileItemFactory.DEFAULT_SIZE_THRESHOLD, tempDir));
    // A body over maxPostSize makes parseRequest throw before any part is handled. FileUpload
    // treats a negative limit as no limit.
    upload.setSizeMax(maxPostSize);
    upload.setHeaderEncoding(encode);

    List items = upload.parseRequest(request);
    for (Iterator iter = items.iterator(); iter.hasNext();)
    {
      FileItem item = (FileItem)iter.next();
      if (item.isFormField())
      {
        String value = item.getString(encode);
        if (encryptData)
          value = GardevioTransferBase.decrypt(value, key, iv);

        Vector values = (Vector)parameters.get(item.getFieldName());
        if (values == null)
        {
          values = new Vector();
          parameters.put(item.getFieldName(), values);
        }
        values.add(value);
      }
      else
      {
        // createTempFile gives every part a unique name, so equal client file names don't
        // overwrite one another in tempDir.
        File storedFile = File.createTempFile("upload_", ".tmp", tempDir);
        item.write(storedFile);
        fileCleaningTracker.track(storedFile, this);
        files.put(item.getFieldName(), item);
        storedFiles.put(item.getFieldName(), storedFile);
        if (firstFile == null)
          firstFile = storedFile;
      }
    }

    // The callback gets the field table itself once every part is parsed. File parts are not in
    // it.
    if (uploadInfoCallback != null)
      uploadInfoCallback.setParameters(parameters);
  }

  public Enumeration getParameterNames()
  {
    return parameters.keys();
  }

  public String getParameter(String name)
  {
    String[] values = getParameterValues(name);
    if (values == null)
      return null;
    // The last value sent wins: fields a=1 then a=2 give "2".
    return values[values.length - 1];
  }

  public String[] getParameterValues(String name)
  {
    Vector values = (Vector)parameters.get(name);
    if (values == null)
      return null;
    return (String[])values.toArray(new String[values.size()]);
  }

  public Enumeration getFileNames()
  {
    return files.keys();
  }

  public File getFile(String name)
  {
    return (File)storedFiles.get(name);
  }

  public String getFilesystemName(String name)
  {
    File file = getFile(name);
    if (file == null)
      return null;
    // This is the generated temp name, upload_ plus a unique part plus .tmp, not the client's
    // name, which getOriginalFileName gives.
    return file.getName();
  }

  public String getOriginalFileName(String name)
  {
    FileItem item = (FileItem)files.get(name);
    if (item == null)
      return null;
    return item.getName();
  }

  public String getContentType(String name)
  {
    FileItem item = (FileItem)files.get(name);
    if (item == null)
      return null;
    return item.getContentType();
  }

  public InputStream getFileStream()
  {
    // Returns a new stream on the first stored file, which the caller must close. It returns null
    // when no file part came or the file can't be opened.
    if (firstFile == null)
      return null;
    try
    {
      return new FileInputStream(firstFile);
    }
    catch (IOException e)
    {
      return null;
    }
  }
}
