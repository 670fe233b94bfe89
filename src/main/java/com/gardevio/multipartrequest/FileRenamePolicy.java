package com.gardevio.multipartrequest;

import java.io.File;
import java.io.IOException;

/**
 * An interface used to override or add to MultipartFilter/MultipartRequest's
 * default renaming behavior.
 */
public interface FileRenamePolicy
{
  /**
   * Returns a modified File.  To ensure that the new file name creates no 
   * overwrite conflicts, the returned File name should be guaranteed to not 
   * already exist at time of the call.
   * The File returned should have an absolute path.  It will have come (or be 
   * relative to) the directory specified in the current MultipartRequest call.
   * Implementations of this method will usually call File.getName(), modify 
   * the result somehow so that it is unique, then call the File constructor 
   * which takes 2 strings (path and filename).
   * @param f
   *        the original file to be renamed
   * @return
   *        the renamed file
   */
  public File rename(File f) throws IOException;

}
