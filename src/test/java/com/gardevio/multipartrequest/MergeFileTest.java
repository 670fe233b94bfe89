/*
 * Builds a merged upload in memory and checks that MergeFile.unmerge splits it back into files.
 * Each file is placed under its folder relative to the merged file's directory; an empty folder
 * puts it beside the merged file.
 */
package com.gardevio.multipartrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergeFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A merged upload: little-endian header (long header size, int file count, then per file
     * int-length UTF-8 name, long size, int-length folder), the files' data from header size on.
     * names, folders and contents go in threes.
     */
    public static byte[] merged(String... filesNameFolderContent) throws Exception {
        // The header must fit in 4096 bytes, since a longer one overflows the buffer.
        ByteBuffer header = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The header size is written as 0 first and patched once the header's length is known.
        header.putLong(0).putInt(filesNameFolderContent.length / 3);
        for (int i = 0; i < filesNameFolderContent.length; i += 3) {
            byte[] name = filesNameFolderContent[i].getBytes("UTF-8");
            byte[] folder = filesNameFolderContent[i + 1].getBytes("UTF-8");
            byte[] content = filesNameFolderContent[i + 2].getBytes("UTF-8");
            // Lengths are counts of UTF-8 bytes, so "보고서.txt" takes 13 bytes, not 7 characters.
            header.putInt(name.length).put(name).putLong(content.length).putInt(folder.length).put(folder);
            data.write(content);
        }
        // The header size includes itself. One file named "a" with an empty folder gives 8 + 4 + 4
        // + 1 + 8 + 4 = 29, so its data starts at byte 29.
        header.putLong(0, header.position());
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(header.array(), 0, header.position());
        all.write(data.toByteArray());
        return all.toByteArray();
    }

    @Test
    public void unmergesFilesIntoFolders() throws Exception {
        File mergedFile = tmp.newFile("upload.merge");
        Files.write(mergedFile.toPath(), merged("보고서.txt", "docs/2026/12", "first file", "b.txt", "", "second"));
        assertTrue(new MergeFile(mergedFile.getPath()).unmerge());
        assertEquals("first file", new String(Files.readAllBytes(new File(tmp.getRoot(), "docs/2026/12/보고서.txt").toPath()), "UTF-8"));
        assertEquals("second", new String(Files.readAllBytes(new File(tmp.getRoot(), "b.txt").toPath()), "UTF-8"));
    }
}
