/*
 * Finishes an upload once all bytes have arrived. It reads the transfer parameters from the
 * uploader, resolves and stores the final server path, then runs post-processing on that file: a
 * size check, unmerge, compressed-header correction, optional decryption, an integrity check and
 * decompression. Every failure writes a result code and XML detail into one ActionResult and sets
 * a shared error flag. The size check gates the middle steps, and decompression runs only if
 * nothing failed before it. On success the uploader is marked done; on any failure the file at the
 * resolved path is deleted.
 */
package com.gardevio.transfer;

import com.gardevio.compress.Compress;
import com.gardevio.integrity.Integrity;
import com.gardevio.multipartrequest.MergeFile;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class AttachFileCompleted extends ActionBase
{
	/**
	 * Lock around the check-then-create of a fresh decompression directory; it belongs to this
	 * instance, so it only serializes calls made on the same object.
	 */
	private final Object syncCheckDecompressPath = new Object();

	AttachFileCompleted(GardevioUpload uploader)
	{
		this.uploader = uploader;
	}
	
	public ActionResult run() throws Exception
	{
		ActionResult result = new ActionResult();
		boolean isError = false;
		
		String filePath = uploader.getParameter("_filepath");
		String isEncrypt = uploader.getParameter("_encrypt");
		String isCompressed = uploader.getParameter("_compressed");
		String isIntegrity = uploader.getParameter("_check_integrity");
		// These three parameters must be present and numeric, otherwise Long.parseLong throws
		// NumberFormatException out of run.
		long compressCRC32 = Long.parseLong(uploader.getParameter("_compress_crc32"));
		long compressedSize = Long.parseLong(uploader.getParameter("_compressed_size"));
		long uncompressedSize = Long.parseLong(uploader.getParameter("_uncompressed_size"));
		// Defaults to 3 when absent; only 1 and 3 trigger decompression below, and only 1 passes
		// true as extractFile's delete flag.
		long compressUploadType = 3;
		String compressUploadTypeString = uploader.getParameter("_compress_upload_type");
		if(compressUploadTypeString != null) 
			compressUploadType = Long.parseLong(compressUploadTypeString);
		String integrityCRC32 = uploader.getParameter("_integrity_crc32");
		String integrityMD5 = uploader.getParameter("_integrity_md5");
		String saveFileName = uploader.getParameter("_new_filename");
		String isMerging = uploader.getParameter("_merging");
		String serverPath = uploader.getParameter("_serverpath");
		String subDir = uploader.getParameter("_subdir");
		String folder = uploader.getParameter("_folder");
		String rootPath = uploader.getParameter("_rootPath");
		// -1 means no expected size was sent, which skips every size comparison below.
		long fileSize = -1;
		String fileSizeString = uploader.getParameter("_filesize");
		if( fileSizeString != null)
		{
			fileSize = Long.parseLong(fileSizeString);
		}
		boolean isEmptyFolder = false;
		String isEmptyFolderString = uploader.getParameter("_empty_folder");
		if(isEmptyFolderString != null && isEmptyFolderString.equals("1")) 
			isEmptyFolder = true;
		boolean isSliceTransfer = false;
		String isSliceTransferString = uploader.getParameter("_slice_transfer");
		if(isSliceTransferString != null && isSliceTransferString.equals("1")) 
			isSliceTransfer = true;
		boolean isDisableIO = false;
		String isDisableIOString = uploader.getParameter("_disableIO");
		if(isDisableIOString != null && isDisableIOString.equals("1")) 
			isDisableIO = true;

		if(subDir == null) subDir = "";
		if( folder == null || !uploader.isSaveFolderTree()) folder = "";
		// With merging, _serverpath replaces _filepath; isMerging.equals requires _merging to be
		// sent. An empty path is built from directory, subDir, folder and _new_filename, e.g.
		// "/up", "a", "" and "x.bin" give "/up/a//x.bin" before delimiterReplace.
		String fullPath = filePath;
		if(isMerging.equals("1"))
			fullPath = serverPath;
		if(fullPath.length() == 0)
		{
			if(rootPath != null && rootPath.length() != 0)
			{
				// rootPath changes uploader.directory itself, so later checkInsideFolder calls in
				// this run use the narrowed directory.
				uploader.directory = GardevioUpload.checkInsideFolder(uploader.directory, rootPath);
			}
			String fullDir = GardevioUpload.delimiterReplace(uploader.directory +"/" + subDir +  "/" + folder + "/");
			fullPath = fullDir+ saveFileName; 
		}
		else if(uploader.isHideRootPath())
		{
			// With the root path hidden, the client sends a path relative to uploader.directory,
			// so the directory is prefixed here.
			fullPath = GardevioUpload.delimiterReplace(uploader.directory+fullPath);
		}

		// Every resolved path goes through checkInsideFolder against uploader.directory and
		// changeServerFilePath before it is used or stored on the uploader.
		fullPath = uploader.changeServerFilePath(GardevioUpload.checkInsideFolder(uploader.directory, fullPath));
		uploader.SetServerFilePath(fullPath);
		// The size compared is that of the transferred form: _compressedFileSize if compressed,
		// else _encryptFileSize if encrypted, else _filesize. E.g. _filesize 1000 with
		// _compressedFileSize 400 expects 400 bytes on disk.
		if(-1 < fileSize && !isEmptyFolder && !isSliceTransfer && !isDisableIO)
		{
            File origFile = new File(fullPath);
            long checkFileSize = fileSize;
            if(isCompressed.equals("1"))
            {
            	String compressedFileSize = uploader.getParameter("_compressedFileSize");
            	checkFileSize = Long.parseLong(compressedFileSize);
            }
            else if(isEncrypt.equals("1"))
            {
            	String encryptFileSizeString = uploader.getParameter("_encryptFileSize");
            	checkFileSize = Long.parseLong(encryptFileSizeString);
            }
        	// On mismatch the XML reports either exist_file false or both the actual and the
        	// expected length.
        	if(!origFile.exists() || checkFileSize != origFile.length())
        	{
				result.setCode("0002");
    			String xml = "<file_code>0002</file_code>\n";
    			xml += "<file_Path>" + GardevioUpload.escapeXml(fullPath)+"</file_Path>\n";
        		if(!origFile.exists())
        		{
	    			xml += "<exist_file>false</exist_file>\n";
        		}
        		else
        		{
	    			xml += "<file_size>"+Long.toString(origFile.length())+"</file_size>\n";
	    			xml += "<check_file_size>"+Long.toString(checkFileSize)+"</check_file_size>\n";
        		} 
    			result.setXml(xml);
				isError = true;
        	}
		}
		
		if(!isError)
		{
			// Unmerge, header correction, decryption and integrity each run regardless of one
			// another's failure, so a later failure overwrites the code and XML of an earlier one.
			if(isMerging.equals("1"))
			{
				try
				{
					MergeFile mergeFile = new MergeFile(fullPath);
					// The merged file is deleted only after unmerge returns true; false is turned
					// into an IOException so it reaches the same 1002 handler.
					if(mergeFile.unmerge()) new File(fullPath).delete();
					else throw new IOException("unmerge failed: " + fullPath);
				}
				catch (IOException e)
				{
					result.setCode("1002");
	    			uploader.customError.set(result.getCode(),"병합 해제 에러", saveFileName);
	    			result.setXml(uploader.customError.runAction());
					isError = true;
				}
			}
			if(isCompressed.equals("1"))
			{
				Compress compress = new Compress();
				try
				{
					// Writes the client-supplied CRC32 and the compressed and uncompressed sizes
					// into the file's header.
					compress.CorrectHeader(fullPath,compressCRC32,compressedSize,uncompressedSize);
				}
				catch (IOException e)
				{
					result.setCode("1002");
	    			uploader.customError.set(result.getCode(),"암호화 헤더 에러", saveFileName);
	    			result.setXml(uploader.customError.runAction());
					isError = true;
				}
			}
			if(uploader.bAutoDecryption && isEncrypt.equals("1") && !isEmptyFolder && !isSliceTransfer && !isDisableIO)
			{
				try
				{
					GardevioUpload.createFolder(uploader.tempDir);
					// The file is moved into tempDir under _unique_filename and decrypted back to
					// fullPath. If decryptFile returns false, any partial output is removed and
					// the original moved back, leaving the encrypted file in place. The temp copy
					// is deleted in both cases.
					String uniqueFilePath = uploader.tempDir + "/" + uploader.getParameter("_unique_filename");
					uniqueFilePath =GardevioUpload.checkInsideFolder(uploader.tempDir, GardevioUpload.delimiterReplace(uniqueFilePath));
					moveFile(fullPath, uniqueFilePath);
					if(!decryptFile(uniqueFilePath, fullPath))
					{
						if(new File(fullPath).exists())
							new File(fullPath).delete();
						moveFile(uniqueFilePath, fullPath);
					}
					File file = new File(uniqueFilePath);
					file.delete();
					
					// After decryption the file must match the plain _filesize, not the encrypted
					// size checked earlier.
					if(-1 < fileSize)
			        {
		                File origFile = new File(fullPath);
		                if(!origFile.exists() || fileSize != origFile.length())
		                {
			            	result.setCode("0004");
			    			String xml = "<file_code>0004</file_code>\n";
			    			xml += "<file_Path>" + GardevioUpload.escapeXml(fullPath)+"</file_Path>\n";
			        		if(!origFile.exists())
			        		{
			    				xml += "<exist_file>false</exist_file>\n";
			        		}
			        		else
			        		{
				    			xml += "<file_size>"+Long.toString(origFile.length())+"</file_size>\n";
				    			xml += "<check_file_size>"+Long.toString(fileSize)+"</check_file_size>\n";
			        		} 
			    			result.setXml(xml);
			    			isError = true;
		                }
			        }
				}
				catch (IOException e)
				{
					result.setCode("1002");
	    			uploader.customError.set(result.getCode(),"복호화 실패", saveFileName);
	    			result.setXml(uploader.customError.runAction());
					isError = true;
				}
			}
			// Only unencrypted, non-slice transfers are checked, against both the CRC32 and the
			// MD5 strings; isEncrypt must be sent here.
			if(isIntegrity.equals("1") && isEncrypt.equals("0") && !isSliceTransfer)
			{
				Integrity integrity = new Integrity();
	    		if(!integrity.CheckFile(fullPath, integrityCRC32, integrityMD5))
				{
					result.setCode("0003");
	    			result.setXml("<file_code>0003</file_code>\n");
					isError = true;
				}
			}
		}

		if(!isError && isCompressed.equals("1") && !isEmptyFolder && !isSliceTransfer && !isDisableIO)
		{
			if(1 == compressUploadType || 3 == compressUploadType) 
			{
				try
				{
					boolean isDelete = false;
					if(1 == compressUploadType){
						isDelete = true;
					}
					String decompressPath = uploader.tempDir + "/" + UUID.randomUUID().toString();
					decompressPath = GardevioUpload.delimiterReplace(decompressPath);
					// pick a temp directory name that is not in use yet and create it
					synchronized(syncCheckDecompressPath) {
						// Retries random UUID names until one does not exist, then creates it
						// while holding the lock, so two calls on this instance cannot pick the
						// same directory.
						while(true){
							if( new File(decompressPath).exists()){
								decompressPath = uploader.tempDir + "/" + UUID.randomUUID().toString();
								decompressPath = GardevioUpload.delimiterReplace(decompressPath);
								continue;
							}else{
								GardevioTransferBase.createFolder(decompressPath);
								break;
							}
						}
					}
					// A false return records 1002, but the size check below still runs and may
					// replace it with 0005.
					if(!GardevioUpload.extractFile(fullPath, decompressPath, isDelete))
					{
						result.setCode("1002");
		    			uploader.customError.set(result.getCode(),"압축해제 실패", saveFileName);
		    			result.setXml(uploader.customError.runAction());
						isError = true;
					}
					if(-1 < fileSize)
					{
		                // The expected output is the uploaded path without its last extension,
		                // e.g. "/up/data.txt.zip" gives "/up/data.txt", which must match
		                // _filesize.
		                File origFile = new File(fullPath.substring(0, fullPath.lastIndexOf(".")));
		                if(!origFile.exists() || fileSize != origFile.length())
		                {
		                	result.setCode("0005");
							String xml = "<file_code>0005</file_code>\n";
							xml += "<file_Path>" + GardevioUpload.escapeXml(fullPath)+"</file_Path>\n";
			        		if(!origFile.exists())
			        		{
								xml += "<exist_file>false</exist_file>\n";
			        		}
			        		else
			        		{
				    			xml += "<file_size>"+Long.toString(origFile.length())+"</file_size>\n";
				    			xml += "<check_file_size>"+Long.toString(fileSize)+"</check_file_size>\n";
			        		} 
			    			result.setXml(xml);
			    			isError = true;
		                }
					}
				}
				catch (IOException e)
				{
					result.setCode("1002");
	    			uploader.customError.set(result.getCode(),"압축해제 실패", saveFileName);
	    			result.setXml(uploader.customError.runAction());
					isError = true;
				}
			}
		}
		
		if(!isError)
		{
			// Success clears the upload info kept for fullPath and appends the uploader's custom
			// values to the 0000 XML.
			uploader.bUploadDone = true;
			uploader.removeUploadInfo(fullPath);
			result.setXml("<file_code>0000</file_code>\n" + uploader.getCustomValueToString());
		}
		else
		{
			// On any failure the file at fullPath is deleted, whichever step failed.
			new File(fullPath).delete();
		}
		return result;
	}
}
