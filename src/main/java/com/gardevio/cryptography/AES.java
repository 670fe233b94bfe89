/*
 * Holds a key and IV set beforehand and builds a fresh Cipher for each call, so every text or file
 * operation starts from that IV and no cipher state carries over between calls. Text goes through
 * a single doFinal. Files stream through update in 8 KB reads and end with doFinal, which adds the
 * padding when encrypting or strips it when decrypting.
 */
package com.gardevio.cryptography;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding of text and files with the key and IV bytes given.
 * Text is UTF-8 and its ciphertext Base64 text.
 */
public class AES
{
	/**
	 * Both stay null until their setters run, and getCipher throws while either is null. The key
	 * must be 16, 24 or 32 bytes and the IV 16 bytes.
	 */
	private byte[] keyBytes = null;
	private byte[] ivBytes = null;

	public AES()
	{
	}

	public void setEncryptKey(byte[] keyBytes)
	{
		this.keyBytes = keyBytes;
	}

	public void setEncryptIV(byte[] ivBytes)
	{
		this.ivBytes = ivBytes;
	}

	private Cipher getCipher(int mode) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
		return cipher;
	}

	public String encrypt(String plainText) throws Exception
	{
		byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE).doFinal(plainText.getBytes("UTF-8"));
		return java.util.Base64.getEncoder().encodeToString(encrypted);
	}

	public String decrypt(String encryptedText) throws Exception
	{
		// The MIME decoder skips line breaks and other non-Base64 characters, so wrapped input
		// still decodes. encrypt itself emits one unbroken line.
		byte[] encrypted = java.util.Base64.getMimeDecoder().decode(encryptedText);
		return new String(getCipher(Cipher.DECRYPT_MODE).doFinal(encrypted), "UTF-8");
	}

	public void encrypt(String srcPath, String destPath) throws Exception
	{
		crypt(Cipher.ENCRYPT_MODE, srcPath, destPath);
	}

	public void decrypt(String srcPath, String destPath) throws Exception
	{
		crypt(Cipher.DECRYPT_MODE, srcPath, destPath);
	}

	private void crypt(int mode, String srcPath, String destPath) throws Exception
	{
		Cipher cipher = getCipher(mode);
		InputStream in = new FileInputStream(srcPath);
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(destPath);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				// update returns null while too few bytes are buffered to complete a block. The
				// last partial block and the padding come only from doFinal.
				byte[] block = cipher.update(buffer, 0, read);
				if (block != null) out.write(block);
			}
			out.write(cipher.doFinal());
		}
		finally
		{
			in.close();
			if (out != null) out.close();
		}
	}
}
