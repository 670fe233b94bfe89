/*
 * Verifies a local file, whole or as an inclusive byte range, against an expected checksum given
 * as text: a decimal CRC32 value or a lowercase hex MD5 digest. The two Check methods pick one
 * algorithm, compute the value through the matching get method, and compare the strings exactly.
 * The CRC32 readers feed a checksum from a 32 KB buffer. The MD5 readers pull bytes through a
 * DigestInputStream, so the digest is complete only once the read loop has finished.
 */
package com.gardevio.integrity;

import com.gardevio.utils.RandomAccessInputStream;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class Integrity {
	/**
	 * 무결성 체크를 진행한다.
	 *
	 * @param filePath 로컬 파일의 경로 (예시 : /tmp/file)
	 * @param crc32 서버에서 구한 crc32(파일 일부) (예시 : 4000900072)
	 * @param md5 서버에서 구한 md5(파일 일부) (예시 : 6fd5ede8500ae5a0bb6b94d9859d831f)
	 * @return 무결성 체크 성공 값을 반환한다. (TRUE or FALSE)
	 */
	public boolean CheckFileSlice(String filePath, long startOffset, long endOffset, String crc32, String md5) throws IOException {
		// crc32 is read first and wins when non-empty, so md5 is then ignored and a null crc32
		// throws NullPointerException. When both are empty, no check runs and the result is false.
		boolean checkIntegritySucceed = false;
		if (crc32.length() != 0) {
			long _crc32_value = getCRC32FromFileSlice(filePath, startOffset, endOffset);
			// The expected value must be the unsigned decimal text of getValue(), e.g. 4000900072,
			// with no padding or hex form.
			String _crc32 = Long.toString(_crc32_value);
			if (crc32.equals(_crc32)) {
				checkIntegritySucceed = true;
			}
		} else if (md5.length() != 0) {
			String _md5;
			try {
				_md5 = getMD5FromFileSlice(filePath, startOffset, endOffset);
			}
			catch (Exception e) {
				// Any failure while hashing, including a file that cannot be opened, counts as a
				// mismatch instead of being thrown.
				return false;
			}
			if (md5.equals(_md5)) {
				checkIntegritySucceed = true;
			}
		}

		return checkIntegritySucceed;
	}

	/**
	 * 무결성 체크를 진행한다.
	 *
	 * @param filePath 로컬 파일의 경로 (예시 : /tmp/file)
	 * @param crc32 서버에서 구한 crc32 (예시 : 4000900072)
	 * @param md5 서버에서 구한 md5 (예시 : 6fd5ede8500ae5a0bb6b94d9859d831f)
	 * @return 무결성 체크 성공 값을 반환한다. (TRUE or FALSE)
	 */
	public boolean CheckFile(String filePath, String crc32, String md5) throws IOException {
		boolean checkIntegritySucceed = false;
		if (crc32.length() != 0) {
			long _crc32_value = getCRC32FromFile(filePath);
			String _crc32  = Long.toString(_crc32_value);
			if (crc32.equals(_crc32)) {
				checkIntegritySucceed = true;
			}
		} else if (md5.length() != 0) {
			String _md5;
			try {
				_md5 = getMD5FromFile(filePath);
			}
			catch (Exception e) {
				// As in the slice check, an MD5 failure becomes false, but an IOException from the
				// CRC32 branch reaches the caller here.
				return false;
			}
			if (md5.equals(_md5)) {
				checkIntegritySucceed = true;
			}
		}

		return checkIntegritySucceed;
	}

	public long getCRC32FromFileSlice(String fileName, long startOffset, long endOffset) throws IOException {
	    Checksum crc = new CRC32();

	    // An IOException, such as a missing file, is caught below and the CRC of the bytes read so
	    // far is returned, which is 0 when nothing was read. A startOffset beyond the end of the
	    // file reads nothing and also yields 0.
	    try {
	    	RandomAccessFile inFile = new RandomAccessFile(fileName, "r");

	        try {
	            inFile.seek(startOffset);
	            // Both offsets are inclusive: startOffset 0 and endOffset 99 give 100 bytes.
	            long size = endOffset - startOffset + 1;
	            byte[] buffer = new byte[32768];
	            int length = 0;

	            while ((length = inFile.read(buffer)) >= 0)
	            {
	            	// The last chunk is trimmed to the bytes still owed. For example, size 40000
	            	// takes 32768 bytes, then trims the next read to 7232 and stops. If the file
	            	// ends first, the checksum covers only what was read.
	            	if (length > size) {
	            		length = (int)size;
	            		crc.update(buffer, 0, length);
	            		break;
	            	} else {
	            		crc.update(buffer, 0, length);
	            		size -= length;
	            	}
	            }
	        } finally {
	        	inFile.close();
	        }
	    } catch (IOException ioe) {
	    }

	    return crc.getValue();
	}

	public String getMD5FromFileSlice(String fileName, long startOffset, long endOffset) throws NoSuchAlgorithmException, FileNotFoundException, IOException {
	    String md5_digest = "";
	    MessageDigest md5 = MessageDigest.getInstance("MD5");
	    RandomAccessFile	inFile = null;
	    DigestInputStream	inputStream = null;
	    RandomAccessInputStream randomStream = null;

	    try {
	        inFile = new RandomAccessFile(fileName, "r");

	        randomStream = new RandomAccessInputStream(inFile);
	        inputStream = new DigestInputStream(randomStream, md5);
	        randomStream.position(startOffset);

	        // The range is inclusive as in the CRC32 slice; each request is capped at the bytes
	        // still owed, so the digest never covers bytes after endOffset.
	        long size = endOffset - startOffset + 1;
	        int bufferSize = 32768;
	        byte[] buffer = new byte[bufferSize];
	        int length = 0;
	        int read = 0;

	        if (bufferSize > size) {
	        	read = (int)size;
	        } else {
	        	read = bufferSize;
	        }

	        // Each read passes its bytes into md5; the loop ends when the range is used up or the
	        // stream reports end of data.
	        while ((length = inputStream.read(buffer, 0, read)) >= 0)
	        {
	        	size -= length;

	        	if (size > 0) {

		        	if (bufferSize > size) {
		        		read = (int)size;
		        	} else {
		        		read = bufferSize;
		        	}

	        	} else {
	        		break;
	        	}
	        }
	    } finally {
    		if (inFile != null)
        		inFile.close();
    		if (randomStream != null)
    			randomStream.close();
    		if (inputStream != null)
    			inputStream.close();
    	}

        // The bytes were fed to md5 during the reads, so finalizing after the streams are closed
        // still gives the full digest.
        byte[] digest = md5.digest();

	    for (int i = 0; i < digest.length; ++i) {
	        // Masking with 0xFF turns the signed byte into 0–255, and single digits are padded,
	        // e.g. byte 10 gives "a" and then "0a". The 16-byte digest therefore yields 32
	        // lowercase hex characters.
	        String value = Integer.toHexString(digest[i] & 0xFF);
	        if (value.length() == 1) {
	            value = new StringBuffer("0").append(value).toString();
	        }
	        md5_digest = new StringBuffer(md5_digest).append(value).toString();
	    }

	    return md5_digest;
	}
	

	/**
	 * Unlike the slice variant, IOExceptions propagate here, and the whole file is checksummed up
	 * to end of data.
	 */
	public long getCRC32FromFile(String fileName) throws IOException {
	    Checksum crc = new CRC32();
	    FileInputStream inFile = null;
	    BufferedInputStream inBuffered = null;

	    try {
	        inFile = new FileInputStream(fileName);
	        inBuffered = new BufferedInputStream(inFile);
	        byte[] buffer = new byte[32768];
	        int length = 0;

	        while ((length = inBuffered.read(buffer)) >= 0)
	        {
	            crc.update(buffer, 0, length);
	        }
	    } finally {
    		if (inFile != null)
        		inFile.close();
    		if (inBuffered != null)
    			inBuffered.close();
    	}
	    return crc.getValue();
	}

	public String getMD5FromFile(String fileName) throws NoSuchAlgorithmException, FileNotFoundException, IOException {
	    String md5_digest = "";
	    MessageDigest md5 = MessageDigest.getInstance("MD5");
	    FileInputStream   		inFile = null;
		InputStream        		inBuffered = null;
	    InputStream		inputStream = null;

	    try {
	        inFile = new FileInputStream(fileName);
	        inBuffered = new BufferedInputStream(inFile);
	        inputStream = new DigestInputStream(inBuffered, md5);

	        byte[] buffer = new byte[32768];

	        // Reading through the digest stream feeds the MD5 digest
	        while (inputStream.read(buffer) >= 0);

	    } finally {
    		if (inFile != null)
        		inFile.close();
    		if (inBuffered != null)
    			inBuffered.close();
    		if (inputStream != null)
    			inputStream.close();
    	}

	    byte[] digest = md5.digest();

	    for (int i = 0; i < digest.length; ++i) {
	        String value = Integer.toHexString(digest[i] & 0xFF);
	        if (value.length() == 1) {
	            value = new StringBuffer("0").append(value).toString();
	        }
	        md5_digest = new StringBuffer(md5_digest).append(value).toString();
	    }

	    return md5_digest;
	}

}
