package com.gardevio.compress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips uploaded zip files. The client streams the zip while compressing, so the CRC and sizes
 * reach the server only at the end and are written into the entry's local header by CorrectHeader.
 */
public class Compress
{
	private static final int LOCAL_HEADER_SIGNATURE = 0x04034b50;

	private ArrayList fileNames = new ArrayList();

	/**
	 * Writes the CRC32, compressed and uncompressed sizes into the first entry's local header
	 * (offsets 14, 18 and 22, little-endian).
	 */
	public void CorrectHeader(String zipPath, long crc32, long compressedSize, long uncompressedSize) throws IOException
	{
		RandomAccessFile zipFile = new RandomAccessFile(zipPath, "rw");
		try
		{
			if (zipFile.length() < 30 || readInt(zipFile, 0) != LOCAL_HEADER_SIGNATURE)
				throw new IOException("not a zip file: " + zipPath);
			writeInt(zipFile, 14, crc32);
			writeInt(zipFile, 18, compressedSize);
			writeInt(zipFile, 22, uncompressedSize);
		}
		finally
		{
			zipFile.close();
		}
	}

	private static int readInt(RandomAccessFile file, long offset) throws IOException
	{
		file.seek(offset);
		return Integer.reverseBytes(file.readInt());
	}

	private static void writeInt(RandomAccessFile file, long offset, long value) throws IOException
	{
		file.seek(offset);
		file.writeInt(Integer.reverseBytes((int)value));
	}

	/**
	 * Extracts every entry of zipFile into destDir, reading the entries' local headers.
	 */
	public void unzip(File zipFile, File destDir) throws IOException
	{
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
		try
		{
			ZipEntry entry = in.getNextEntry();
			if (entry == null)
				throw new IOException("not a zip file: " + zipFile);
			byte[] buffer = new byte[8192];
			for (; entry != null; entry = in.getNextEntry())
			{
				File destFile = new File(destDir, entry.getName());
				fileNames.add(entry.getName());
				if (entry.isDirectory())
				{
					destFile.mkdirs();
					continue;
				}
				destFile.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(destFile);
				try
				{
					int read;
					while ((read = in.read(buffer)) != -1)
						out.write(buffer, 0, read);
				}
				finally
				{
					out.close();
				}
			}
		}
		finally
		{
			in.close();
		}
	}

	/** Returns the name of the index-th entry that unzip extracted. */
	public String getFileName(int index)
	{
		return (String)fileNames.get(index);
	}
}
