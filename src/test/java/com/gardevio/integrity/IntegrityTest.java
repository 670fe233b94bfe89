/*
 * Builds expected CRC32 and MD5 strings in the formats Integrity compares against, then checks
 * whole files and inclusive byte ranges. The tests expect an empty expectation to skip that check,
 * but both empty to fail.
 */
package com.gardevio.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IntegrityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static String crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // The unsigned value in decimal, 0 to 4294967295, not hex.
        return Long.toString(crc.getValue());
    }

    public static String md5(byte[] data) throws Exception {
        // Signum 1 keeps the digest positive, and %032x restores the leading zeros BigInteger
        // drops, so a digest starting with byte 0x0a prints as 0a.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private String fileOf(byte[] data) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), data);
        return file.getPath();
    }

    @Test
    public void checksWholeFile() throws Exception {
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        String path = fileOf(data);
        Integrity integrity = new Integrity();
        assertTrue(integrity.CheckFile(path, crc32(data), ""));
        assertTrue(integrity.CheckFile(path, "", md5(data)));
        // A wrong CRC fails even beside a right MD5, and with both empty nothing passes.
        assertFalse(integrity.CheckFile(path, "12345", md5(data)));
        assertFalse(integrity.CheckFile(path, "", md5(new byte[1])));
        assertFalse(integrity.CheckFile(path, "", ""));
    }

    @Test
    public void checksInclusiveRange() throws Exception {
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 13);
        String path = fileOf(data);
        // bytes 100..40099: 40000 bytes, more than one read buffer
        byte[] slice = Arrays.copyOfRange(data, 100, 40100);
        Integrity integrity = new Integrity();
        assertEquals(crc32(slice), Long.toString(integrity.getCRC32FromFileSlice(path, 100, 40099)));
        assertEquals(md5(slice), integrity.getMD5FromFileSlice(path, 100, 40099));
        assertTrue(integrity.CheckFileSlice(path, 100, 40099, crc32(slice), ""));
        assertTrue(integrity.CheckFileSlice(path, 100, 40099, "", md5(slice)));
        // End 40100 takes one byte too many and start 101 one too few, so each must fail.
        assertFalse(integrity.CheckFileSlice(path, 100, 40100, crc32(slice), ""));
        assertFalse(integrity.CheckFileSlice(path, 101, 40099, "", md5(slice)));
    }
}
