/*
 * Adapts a RandomAccessFile to SeekInputStream, so reads and seeks share the file's single
 * pointer. position(long) moves that pointer, later reads start there, and close closes the file
 * itself.
 */
package com.gardevio.utils;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * SeekInputStream over a RandomAccessFile: reads from the file at its file pointer.
 */
public class RandomAccessInputStream extends SeekInputStream {

	private RandomAccessFile file;

	public RandomAccessInputStream(RandomAccessFile file) {
		this.file = file;
	}

	public int read() throws IOException {
		return file.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return file.read(b, off, len);
	}

	public void position(long l) throws IOException {
		file.seek(l);
	}

	public long position() throws IOException {
		return file.getFilePointer();
	}

	public void close() throws IOException {
		file.close();
	}
}
