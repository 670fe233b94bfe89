/*
 * Checks that Compress can unzip a streamed upload only after CorrectHeader writes the missing CRC
 * and sizes, that it refuses a non-zip, and that extractFile reports failure when the output name
 * is taken. streamedZip also serves other tests that upload compressed files.
 */
package com.gardevio.compress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.gardevio.transfer.GardevioTransferBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompressTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A zip as the client streams it: the entry's local header holds no CRC and no sizes. The
     * entry (CRC, sizes) is filled in for the caller.
     */
    public static byte[] streamedZip(String name, byte[] data, ZipEntry entry) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        ZipEntry written = new ZipEntry(name);
        zip.putNextEntry(written);
        zip.write(data);
        zip.closeEntry();
        zip.close();
        // closeEntry fills the written entry's CRC and sizes. They are copied out because the
        // local header in the bytes keeps zeros.
        entry.setCrc(written.getCrc());
        entry.setCompressedSize(written.getCompressedSize());
        entry.setSize(written.getSize());
        byte[] zipped = bytes.toByteArray();
        // ZipOutputStream sets that flag because the sizes were unknown when it wrote the header.
        zipped[6] &= ~8; // no data descriptor: the sizes are read from the local header alone
        return zipped;
    }

    @Test
    public void unzipsAfterHeaderIsCorrected() throws Exception {
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) ('a' + i % 26);
        ZipEntry entry = new ZipEntry("x");
        File zip = tmp.newFile("a.txt.zip");
        Files.write(zip.toPath(), streamedZip("a.txt", data, entry));
        File dest = tmp.newFolder("out");
        try {
            // With zero sizes in the header and no descriptor, ZipInputStream finds the inflated
            // length disagreeing with the header and throws.
            new Compress().unzip(zip, dest);
            throw new AssertionError("unzipped a header without sizes");
        } catch (IOException expected) {
        }

        Compress compress = new Compress();
        // The values streamedZip captured make the header agree with the data, so the same file
        // now unzips.
        compress.CorrectHeader(zip.getPath(), entry.getCrc(), entry.getCompressedSize(), entry.getSize());
        compress.unzip(zip, dest);
        assertEquals("a.txt", compress.getFileName(0));
        assertArrayEquals(data, Files.readAllBytes(new File(dest, "a.txt").toPath()));
    }

    @Test
    public void extractFileFailsWhenTheUnzippedFileCannotTakeItsName() throws Exception {
        File zip = tmp.newFile("report.csv.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("report.csv"));
        out.write("a,b".getBytes());
        out.close();
        // A directory with the output's name stands in the way, and extractFile must return false
        // rather than throw.
        tmp.newFolder("report.csv");
        assertFalse(GardevioTransferBase.extractFile(zip.getPath(), tmp.getRoot() + "/unzip", false));
    }

    @Test(expected = IOException.class)
    public void correctHeaderRefusesAFileThatIsNoZip() throws Exception {
        File notZip = tmp.newFile("plain.zip");
        // The text is 40 bytes, past the 30-byte minimum, so the signature check, not the length
        // check, refuses it.
        Files.write(notZip.toPath(), "this is no zip archive at all, just text".getBytes());
        new Compress().CorrectHeader(notZip.getPath(), 1, 2, 3);
    }
}
