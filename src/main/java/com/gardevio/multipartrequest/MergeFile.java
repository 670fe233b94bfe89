/*
 * Splits a merge file into the files packed inside it, writing each beside the merge file or in a
 * subfolder under it. unmerge first calls readHeader to fill fileList and headerSize, then reopens
 * the file, skips the header and copies each file's bytes in header order. The header holds an
 * 8-byte header length, a 4-byte file count, then a name, an 8-byte size and a folder per file,
 * with numbers little-endian and strings as a 4-byte byte count plus UTF-8 bytes.
 */
package com.gardevio.multipartrequest;

import com.gardevio.transfer.GardevioTransferBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MergeFile
{
  private String mergeFileName;
  private ArrayList fileList = new ArrayList();
  /**
   * Header length counted from byte 0, because unmerge skips exactly this many bytes before the
   * first file's data.
   */
  private long headerSize = 0;

  static final int BUFFER_SIZE = 50*1024;

  private class FileInfo
  {
    public String fileName;
    public long fileSize;
    public String folder;

    FileInfo(int index, String fileName, long fileSize, String folder)
    {
      this.fileName = fileName;
      this.fileSize = fileSize;
      this.folder = folder;
    }
  }

  public MergeFile(String mergeFileName)
  {
    this.mergeFileName = mergeFileName;
  }

  /**
   * Reverses the 8 bytes so DataInputStream's big-endian readLong decodes them; an IOException
   * yields 0.
   */
  private long readLong(BufferedInputStream inStream) throws java.io.IOException
  {
    try
    {
      byte[] bytes = new byte[8];
      inStream.read(bytes, 0, 8);

      byte	temp;

      // swap (little endian -> big endian)
      temp = bytes[7]; bytes[7] = bytes[0]; bytes[0] = temp;
      temp = bytes[6]; bytes[6] = bytes[1]; bytes[1] = temp;
      temp = bytes[5]; bytes[5] = bytes[2]; bytes[2] = temp;
      temp = bytes[4]; bytes[4] = bytes[3]; bytes[3] = temp;

      ByteArrayInputStream	byteInStream = new ByteArrayInputStream( bytes );
      DataInputStream dataInStream = new DataInputStream( byteInStream );

      return dataInStream.readLong();

    } catch( IOException e )
    {
      return 0;
    }
  }

  /**
   * As readLong for 4 bytes, e.g. stored bytes 05 00 00 00 become 00 00 00 05 and decode to 5.
   */
  private int readInt(BufferedInputStream inStream) throws java.io.IOException
  {
    try
    {
      byte[] bytes = new byte[4];
      inStream.read(bytes, 0, 4);

      byte	temp;

      // swap (little endian -> big endian)
      temp = bytes[3]; bytes[3] = bytes[0]; bytes[0] = temp;
      temp = bytes[2]; bytes[2] = bytes[1]; bytes[1] = temp;

      ByteArrayInputStream	byteInStream = new ByteArrayInputStream( bytes );
      DataInputStream dataInStream = new DataInputStream( byteInStream );

      return dataInStream.readInt();

    } catch( IOException e )
    {
      return 0;
    }
  }


  private String readString(BufferedInputStream inStream) throws java.io.IOException
  {
    // A negative length makes the allocation throw; readHeader's catch turns that into false.
    int strLen = readInt(inStream);

    try
    {
      byte[] bytes = new byte[strLen];
      inStream.read(bytes, 0, strLen);
      return new String(bytes, "UTF8");
    }
    catch(IOException e)
    {
      return "";
    }
  }

  /**
   * 머지 파일의 헤더를 읽어서 이 클래스의 멤버변수로 저장한다. 
   * @return 성공(true), 실패(false)
   */
  private boolean readHeader() throws java.io.IOException
  {
    BufferedInputStream inStream = null;

    try
    {
      FileInputStream inFileStream= new FileInputStream(new File(mergeFileName));
      inStream = new BufferedInputStream(inFileStream);
    } catch(Exception e)
    {
      return false;
    }

    try
    {
      headerSize = readLong(inStream);

      int fileCount = readInt(inStream);

      fileList.clear();
      for(int i = 1; i <= fileCount; ++i)
      {
        String fileName = readString(inStream);

        long fileSize = readLong(inStream);

        String folder = readString(inStream);

        // Any exception from these checks or from the reads makes readHeader return false, so
        // unmerge writes nothing.
        String mergeDir = getPath(mergeFileName);
        GardevioTransferBase.checkInsideFolder(mergeDir, mergeDir + "/" + folder);
        GardevioTransferBase.checkInsideFolder(mergeDir, mergeDir + "/" + folder + "/" + fileName);

        FileInfo fileInfo = new FileInfo(i, fileName, fileSize, folder);

        fileList.add(fileInfo);
      }

    } catch(Exception e)
    {
      inStream.close();
      return false;
    }

    inStream.close();

    return true;
  }

  /**
   * Returns the text before the last '/', e.g. "/data/up/a.mrg" gives "/data/up"; the path must
   * contain a '/'.
   */
  private String getPath(String s)
  {
    char fileSeparator = '/';

    int index = s.lastIndexOf(fileSeparator);

    return s.substring(0, index);
  }

  private boolean makeDirectory(String s)
  {
    File folder = new File(s);

    if( !folder.exists() )
    {
      if( !folder.mkdirs() )
      {
        return false;
      }
    }

    return true;
  }

  /**
   * 머지 파일을 파싱해서 개별 파일로 저장한다.
   * @return 성공(true), 실패(false)
   */
  public boolean unmerge() throws java.io.IOException
  {
    if( !readHeader() )
    {
      return false;
    }

    BufferedInputStream inStream = null;

    try
    {
      FileInputStream inFileStream = new FileInputStream(new File(mergeFileName));
      inStream = new BufferedInputStream(inFileStream, BUFFER_SIZE);
    } catch(Exception e)
    {
      if( inStream != null )
      {
        inStream.close();
      }
      return false;
    }
    // The second stream starts at byte 0, so the header is skipped here to reach the first file's
    // data.
    inStream.skip(headerSize);

    byte[] bytes = new byte[BUFFER_SIZE];

    for(int fileIndex = 0; fileIndex < fileList.size(); ++fileIndex)
    {
      FileInfo fileInfo = (FileInfo)fileList.get(fileIndex);

      String filePath = getPath(mergeFileName);

      // With an empty folder the file goes beside the merge file; otherwise the folder is created
      // first. An existing file at that path is overwritten.
      if( fileInfo.folder.length() == 0 )
      {
        filePath = new StringBuffer(filePath).append('/').append(fileInfo.fileName).toString();
      }
      else
      {
        filePath = new StringBuffer(filePath).append('/').append(fileInfo.folder).toString();

        if( !makeDirectory(filePath) )
        {
          if( inStream != null )
          {
            inStream.close();
          }
          return false;
        }

        filePath = new StringBuffer(filePath).append('/').append(fileInfo.fileName).toString();
      }

      BufferedOutputStream outStream = null;

      try
      {
        FileOutputStream outFileStream = new FileOutputStream(filePath);
        outStream = new BufferedOutputStream(outFileStream);
      } catch(Exception e)
      {
        inStream.close();
        return false;
      }

      int readSize = 0, bytesRead = 0;
      long remainSize = fileInfo.fileSize;

      // A do-while, so a zero-size entry still runs once, reads 0 bytes and leaves an empty file.
      do
      {
        // Each pass asks for at most the remaining size, e.g. 120000 bytes are read as 51200,
        // 51200 and 17600, so no bytes of the next file are consumed.
        if( BUFFER_SIZE > remainSize )
        {
          readSize = (int)remainSize;
        } else
        {
          readSize = BUFFER_SIZE;
        }

        try
        {
          bytesRead = inStream.read(bytes, 0, readSize);
          
          // The stream ending before remainSize reaches 0 is caught below, and unmerge returns
          // false, keeping the partial output.
          if (bytesRead == -1)
        	  throw new IOException("merge file ends before its files do");

          outStream.write(bytes, 0, bytesRead);

          remainSize = remainSize - bytesRead;
        } catch(Exception e)
        {
          if( outStream != null )
          {
            outStream.close();
          }
          inStream.close();
          return false;
        }
      } while(remainSize > 0);

      outStream.close();
    }

    inStream.close();

    return true;
  }
}
