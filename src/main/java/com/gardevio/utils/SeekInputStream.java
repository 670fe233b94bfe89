/*
 * Adds mark and reset to seekable input streams: mark records the position the subclass reports,
 * reset seeks back there, and the read limit is ignored.
 */
package com.gardevio.utils;

import java.io.IOException;
import java.io.InputStream;

public abstract class SeekInputStream extends InputStream{
	
	private long mark = -1;

    public abstract void position(long l) throws IOException;
    public abstract long position() throws IOException;

    /**
     * @inheritDoc
     */
    public void mark(int l)  {
        try {
            mark = position();
        } catch (IOException e) {
            // A failed lookup clears any earlier mark, so reset throws rather than seeking to a
            // stale position.
            mark = -1;
        }
    }
    
    /**
     * @inheritDoc
     */
    public void reset() throws IOException {
        if (mark < 0) throw new IOException("No mark.");
        position(mark);
    }
    
    /**
     * @inheritDoc
     */
    public boolean markSupported() {
        return true;
    }
}
