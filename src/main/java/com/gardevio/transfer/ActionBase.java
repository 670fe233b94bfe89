package com.gardevio.transfer;

import com.gardevio.cryptography.AES;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;

/**
 * 모든 action들이 활용할 수 있는 클래스이다.
 * 이 클래스를 상속받으면 편리하게 클라이언트의 요청을 파싱해서 처리할 수 있다.
 */
public class ActionBase
{
  GardevioUpload uploader;

  /**
   * 클라이언트로 보내질 처리 결과를 저장한다.
   * 클라이언트는 전달받은 코드 값이 '0000'일 때는 정상적으로 처리되었음을 의미하고, 그 외의 값일 경우는 에러를 의미한다.
   */
  public class ActionResult
  {
    /** 액션 처리 결과 코드. 
     * 코드가 '0000'일 때는 정상적으로 처리되었음을 의미하고, 그 외의 값일 경우는 에러를 의미한다. */
    private String code = "0000";
    
    /** 액션 처리 결과값을 XML 형태로 저장함. */
    private String xml = "<file_code>0000</file_code>\n";
    
    /** 전달받은 액션 처리 결과 코드 값을 반환한다.
     * @return 액션 처리 결과 코드 값.
     */
    public String getCode()
    {
      return code;
    }
    /** 액션 처리 결과 코드 값을 지정한다.
     * 코드가 '0000'일 때는 정상적으로 처리되었음을 의미하고, 그 외의 값일 경우는 에러를 의미한다.
     */
    public void setCode(String code)
    {
      this.code = code;
    }
    /** XML 형태로 만들어진 액션 결과값을 반환한다.
     * @return XML 형태의 액션 결과값.
     */
    public String getXml()
    {
      return xml;
    }
    /** 액션 결과값을 XML 형태로 저장한다.
     * @param xml XML 형태의 액션 결과값
     */
    public void setXml(String xml)
    {
      this.xml = xml;
    }
    
  }

  ActionBase()
  {
  };
  ActionBase(GardevioUpload uploader)
  {
    this.uploader = uploader;
  }

  /** 액션을 처리하고 결과를 반환한다. 각 액션이 재정의한다. */
  public ActionResult run() throws Exception
  {
    return new ActionResult();
  }
  
  // MultipartRequest 로부터 파라미터 값을 반환하는 멤버 함수들.
  /** MultipartRequest 객체로부터 클라이언트가 보내준 파라미터 명만 반환한다. */
  public Enumeration getParameterNames() { return uploader.multi.getParameterNames(); }
  public String getParameter(String name) throws Exception { return uploader.multi.getParameter(name); }
  public String[] getParameterValues(String name) throws Exception { return uploader.multi.getParameterValues(name); }
  
  /**
   * AES 암호화된 파일을 업로더의 키와 초기 벡터를 이용해서 암호화 해제 한다.
   * @param srcFilePath 파일 원본 위치
   * @param destFilePath 파일을 암호화 해제 후 보관될 위치
   * @return 암호화 해제 성공 여부
   * @throws IOException
   */
  protected boolean decryptFile(String srcFilePath, String destFilePath) throws IOException
  {
  	AES aes = new AES();
  	aes.setEncryptIV(uploader.ivBytes);
  	aes.setEncryptKey(uploader.keyBytes);
  	try
  	{
  		aes.decrypt(srcFilePath, destFilePath);
  	}
  	catch(Exception e)
  	{
  		return false;
  	}
  	return true;
  }
   
  /**
   * 파일을 원본 위치에서 새로운 위치로 이동한다.
   * @param srcFilePath 원본 파일 경로
   * @param destFilePath 이동할 파일 경로
   * @return 이동 성공 여부
   */
  boolean moveFile(String srcFilePath, String destFilePath)
  {
    File srcFile = new File( srcFilePath );
    File destFile = new File( destFilePath );
  
    return srcFile.renameTo(destFile);
  }
  
  // 확장자 앞의 마지막 '_' 이후 부분을 제거한 파일명을 반환한다.
  public String getPUThumbFileName(String fullDir, String filename)
  {
    int pos = filename.lastIndexOf(".");
    
    String fn = filename.substring(0, pos);
    String tmpExt = filename.substring(pos);

    pos = fn.lastIndexOf("_");
    
    String baseName = fn.substring(0, pos);

    return new StringBuffer(baseName).append(tmpExt).toString();
  }
  
  /**
   * 파일명 중복시 파일명 뒤에 자동으로 (번호)를 붙여 저장할 파일명을 만든다.
   * @param fullDir 저장할 디렉토리 경로
   * @param orgFileName 파일명
   * @return 변경될 파일명
   * @throws IOException
   */
  public String renameFile(String fullDir, String orgFileName) throws IOException
  {
    return renameFile(uploader, fullDir, orgFileName, 0, "0", false);
  }

  /**
   * 파일명 중복시 파일명 뒤에 자동으로 (번호)를 붙여 저장할 파일명을 만든다.
   * @param fullDir 저장할 디렉토리 경로
   * @param orgFileName 파일명
   * @param filesize 파일사이즈
   * @param isCompressed 파일의 압축여부("1":압축파일/그 외:압축하지 않은 파일)
   * @param isMakeFile 파일생성 여부
   * @return 변경될 파일명
   * @throws IOException
   */
  public String renameFile(String fullDir, String orgFileName, long filesize, String isCompressed, boolean isMakeFile) throws IOException
  {
    return renameFile(uploader, fullDir, orgFileName, filesize, isCompressed, isMakeFile);
  }
  
  synchronized public static String renameFile(GardevioUpload up, String fullDir, String orgFileName, long filesize, String isCompressed, boolean isMakeFile) throws IOException
  {
  	if (isCompressed.equals("1") && orgFileName.endsWith(".zip"))
  		orgFileName = orgFileName.substring(0, orgFileName.length() - 4);
  	
    File destFile = new File(GardevioUpload.checkInsideFolder(fullDir, new StringBuffer(fullDir).append(orgFileName).toString()));

    if (!up.bOverwrite && destFile.exists())
    {
      int pos = orgFileName.lastIndexOf(".");
      String baseName, extension;
      if(pos >= 0)
      {
        baseName = orgFileName.substring(0, pos);
        extension = orgFileName.substring(pos);
      }
      else
      {
        //파일명에 확장자가 없을때
        baseName = orgFileName;
        extension = "";
      }

      int i = 1;
      
      while (true)
      {
        String tmpFileName = new StringBuffer(baseName).append("(").append(i).append(")").append(extension).toString();
        String tmpFilePath = new StringBuffer(fullDir).append(tmpFileName).toString();
        
        if (!new File(tmpFilePath).exists())
        {
        	if (isCompressed.equals("1"))
        		tmpFileName = tmpFileName.concat(".zip");
        	
        	if (isMakeFile)
        	{
        		tmpFilePath = new StringBuffer(fullDir).append(tmpFileName).toString();
        		makeFile(tmpFilePath, filesize);
        	}
        	
          return tmpFileName;
        }
        ++i;
      }
    }
    else
    {
      if (up.bOverwrite)
      {
        destFile.delete();
      }
      
    	if (isCompressed.equals("1"))
    		orgFileName = orgFileName.concat(".zip");
    	
    	if (isMakeFile)
    	{
	    	String tmpFilePath = new StringBuffer(fullDir).append(orgFileName).toString();
	      makeFile(tmpFilePath, filesize);
    	}
    	
      return orgFileName;
    }
  }
  
  /**
   * 지정한 경로에 주어진 크기의 파일을 생성한다.
   * @param fileFullPath : 생성할 파일의 전체 경로
   * @param filesize : 파일의 크기
   * @return 생성 성공 여부
   * @throws IOException
   */
  static boolean makeFile(String fileFullPath, long filesize) throws IOException
  {
    try {
      RandomAccessFile fos = new RandomAccessFile(fileFullPath, "rw");
      try {
        fos.setLength(filesize);
      } finally {
        fos.close();
      }

      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }




}
