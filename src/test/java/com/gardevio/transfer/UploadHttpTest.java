/*
 * Runs the example servlet in embedded Jetty on a free port, adds ConfiguredServlet under five
 * more paths, and posts hand-built multipart bodies to them. Those paths build GardevioTransfer
 * with other settings or run GardevioUpload with a callback. Each test walks the client's
 * protocol: getFileInfo creates or resumes the target, attachFile writes byte ranges, and
 * attachFileCompleted checks and finishes it. Result codes are read out of the XML answer. The
 * server's folder is shared by all tests, so each one writes under its own _subdir.
 */
package com.gardevio.transfer;

import static com.gardevio.integrity.IntegrityTest.crc32;
import static com.gardevio.integrity.IntegrityTest.md5;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardevio.compress.CompressTest;
import com.gardevio.cryptography.AES;
import com.gardevio.example.ExampleServlet;
import com.gardevio.multipartrequest.MergeFileTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/** Posts multipart requests to the example servlet, and to servlets that configure it otherwise. */
public class UploadHttpTest {
    /**
     * Both are 16 ASCII bytes, giving AES-128 with a one-block IV. The /encrypted servlet and
     * encryptValues must use the same pair.
     */
    static final String KEY = "0123456789abcdef";
    static final String IV = "fedcba9876543210";

    /**
     * One folder serves the whole class as the server's root, and nothing is removed between
     * tests.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static Server server;
    static File root;
    /**
     * Only the /callback servlet appends here, and uploadInfoCallbackSeesEachStep compares the
     * whole list, so no other test may post to /callback.
     */
    static List<String> callbacks = new ArrayList<String>();

    /** The host servlets a caller might write beside the example. */
    public static class ConfiguredServlet extends HttpServlet {
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
            try {
                String dir = GardevioTransferBase.getServletAbsolutePath(req);
                if (req.getServletPath().equals("/encrypted")) {
                    // Sets a 1 MiB post limit and UTF-8 fields, with KEY and IV for the encrypted
                    // fields and the encrypted answer.
                    new GardevioTransfer(req, resp, 1048576, "UTF-8", dir, true, KEY, IV).Save();
                } else if (req.getServletPath().equals("/euckr")) {
                    // Fields are read as EUC-KR, but the answer stays UTF-8 so request can decode
                    // it.
                    resp.setCharacterEncoding("UTF-8");
                    new GardevioTransfer(req, resp, 1048576, "EUC-KR", dir).Save();
                } else if (req.getServletPath().equals("/hidden")) {
                    GardevioTransfer transfer = new GardevioTransfer(req, resp);
                    // With the root hidden, file_savepath comes back relative, like
                    // /merge/upload.merge, instead of as the full path.
                    transfer.setHideRootPath(true);
                    transfer.Save();
                } else if (req.getServletPath().equals("/custom")) {
                    GardevioTransfer transfer = new GardevioTransfer(req, resp);
                    // A field read before Save decides between a custom error and a normal run
                    // with an extra value.
                    if ("1".equals(transfer.getParameter("_refuse"))) {
                        transfer.showCustomError("7001", "quota exceeded", "detail", false);
                    } else {
                        transfer.setCustomValue("userId", "kim");
                        transfer.Save();
                    }
                } else {
                    // A one-slot array lets the anonymous callback reach itself, because a local
                    // variable can't be named in its own initializer.
                    final UploadInfoCallBack[] self = new UploadInfoCallBack[1];
                    self[0] = new UploadInfoCallBack() {
                        public void onCreateUploadInfo(String filePath, long fileSize) {
                            // The test expects the parameter to read getFileInfo, the action that
                            // created the file.
                            callbacks.add("create " + new File(filePath).getName() + " " + fileSize + " " + self[0].getParameter("_action"));
                        }
                        public void onInsertUploadInfo(String filePath, long orig, long start, long end, long written) {
                            callbacks.add("insert " + new File(filePath).getName() + " " + start + "-" + end + " " + written);
                        }
                        public String onLoadUploadInfo(String filePath, long fileSize) {
                            // Whatever this returns comes back to the client as file_resumeinfo.
                            return "resume-of-" + new File(filePath).getName();
                        }
                        public void onRemoveUploadInfo(String filePath) {
                            callbacks.add("remove " + new File(filePath).getName());
                        }
                    };
                    new GardevioUpload(req, resp, dir, self[0]).run();
                }
            } catch (Exception e) {
                // Any failure becomes a server error, which request sees as an IOException.
                throw new RuntimeException(e);
            }
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        root = tmp.getRoot();
        // Port 0 lets Jetty choose a free port, and request reads it back from the connector.
        server = ExampleServlet.start(0, root.getPath());
        ServletContextHandler context = (ServletContextHandler) server.getHandler();
        // These are added to the example's context, so all paths share its resource base, root.
        context.addServlet(ConfiguredServlet.class, "/encrypted");
        context.addServlet(ConfiguredServlet.class, "/custom");
        context.addServlet(ConfiguredServlet.class, "/callback");
        context.addServlet(ConfiguredServlet.class, "/euckr");
        context.addServlet(ConfiguredServlet.class, "/hidden");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    static String request(String path, String html5, byte[] file, String... fields) throws IOException {
        int port = ((NetworkConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // A fresh boundary for each request, unlikely to occur in the body.
        String boundary = "----gardevio" + System.nanoTime();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Sent only when given; html5HeaderGetsUrlEncodedAnswer uses it.
        if (html5 != null) con.setRequestProperty("html5", html5);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            // /euckr fields are encoded as EUC-KR to match the encode its servlet passes.
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                    + fields[i + 1] + "\r\n").getBytes(path.equals("/euckr") ? "EUC-KR" : "UTF-8"));
        }
        if (file != null) {
            // A request carries at most one file part, always named file with filename blob. The
            // tests name the target through _orig_filename and _new_filename instead.
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"blob\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            body.write(file);
            body.write("\r\n".getBytes());
        }
        body.write(("--" + boundary + "--\r\n").getBytes());
        // Sends the body with a Content-Length instead of in chunks.
        con.setFixedLengthStreamingMode(body.size());
        OutputStream out = con.getOutputStream();
        body.writeTo(out);
        out.close();
        // For an error status this throws IOException, which bodyOverMaxPostSizeIsRefused expects.
        InputStream in = con.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;) answer.write(buf, 0, n);
        in.close();
        return answer.toString("UTF-8");
    }

    static String post(String path, byte[] file, String... fields) throws IOException {
        return request(path, null, file, fields);
    }

    static String tag(String xml, String name) {
        // Returns the raw text between the first open tag and the first close tag, with entities
        // left as sent. It returns null when the tag is missing and "" when the element is empty.
        int start = xml.indexOf("<" + name + ">");
        if (start < 0) return null;
        return xml.substring(start + name.length() + 2, xml.indexOf("</" + name + ">"));
    }

    /** The text of the first element name, read as the client's XML parser reads the answer. */
    static String parsed(String xml, String name) throws Exception {
        // The wrapper gives the answer's several top-level elements a single root. A raw & in a
        // value makes parsing fail.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                "<answer>" + xml + "</answer>"))).getElementsByTagName(name).item(0).getTextContent();
    }

    static String[] with(String[] defaults, String... overrides) {
        // Overrides follow the defaults, so a repeated name is sent twice. The tests expect the
        // later value to count, for example _product PU over AP.
        String[] all = Arrays.copyOf(defaults, defaults.length + overrides.length);
        System.arraycopy(overrides, 0, all, defaults.length, overrides.length);
        return all;
    }

    static String[] fileInfo(String name, long size, String... overrides) {
        return with(new String[] {"_action", "getFileInfo", "_product", "AP", "_orig_filename", name,
                "_filesize", "" + size, "_compressed", "0", "_index", "3"}, overrides);
    }

    /**
     * start and end are inclusive, so a chunk of n bytes at offset s spans s to s + n - 1.
     */
    static String[] attach(String name, long size, long start, long end, String... overrides) {
        return with(new String[] {"_action", "attachFile", "_index", "3", "_orig_filename", name,
                "_new_filename", name, "_clientpath", "C:/docs", "_serverpath", "", "_filesize", "" + size,
                "_start_offset", "" + start, "_end_offset", "" + end}, overrides);
    }

    /**
     * The defaults switch off encryption, compression, integrity checking and merging.
     */
    static String[] completed(String name, long size, String... overrides) {
        return with(new String[] {"_action", "attachFileCompleted", "_filepath", "", "_encrypt", "0",
                "_compressed", "0", "_check_integrity", "0", "_compress_crc32", "0", "_compressed_size", "0",
                "_uncompressed_size", "0", "_new_filename", name, "_merging", "0", "_serverpath", "",
                "_filesize", "" + size}, overrides);
    }

    static byte[] read(String path) throws IOException {
        return Files.readAllBytes(new File(root, path).toPath());
    }

    @Test
    public void getServerInfoAnswersMaxPostSizeAndServerTags() throws Exception {
        String xml = post("/upload", null, "_action", "getServerInfo");
        // The example servlet's limit is 1 MiB, 1048576 bytes. The server_ tags are present but
        // empty.
        assertEquals("0000", tag(xml, "file_code"));
        assertEquals("1048576", tag(xml, "file_max_post_size"));
        assertEquals("", tag(xml, "server_host"));
        assertEquals("", tag(xml, "server_longitude"));
    }

    @Test
    public void getFileInfoCreatesRenamesAndResumes() throws Exception {
        // A new name is created at its _filesize, 500 bytes, under subdir/folder, and needs a full
        // upload.
        String xml = post("/upload", null, fileInfo("보고서.txt", 500, "_subdir", "info", "_folder", "a"));
        assertEquals("0000", tag(xml, "file_code"));
        assertEquals("보고서.txt", tag(xml, "file_savefilename"));
        assertEquals("1", tag(xml, "file_neednewupload"));
        assertEquals(500, new File(root, "info/a/보고서.txt").length());

        // The same name again gets (1) before the extension rather than reusing the file.
        xml = post("/upload", null, fileInfo("보고서.txt", 500, "_subdir", "info", "_folder", "a"));
        assertEquals("보고서(1).txt", tag(xml, "file_savefilename"));

        // With _newname naming the 120-byte file, the server resumes: no new upload is needed and
        // the offset is 120, the file's current length.
        Files.write(new File(root, "info/a/보고서.txt").toPath(), new byte[120]);
        xml = post("/upload", null, fileInfo("보고서.txt", 500, "_subdir", "info", "_folder", "a", "_newname", "보고서.txt"));
        assertEquals("0", tag(xml, "file_neednewupload"));
        assertEquals("120", tag(xml, "file_offset"));

        // _empty_folder makes a directory named after the file instead.
        post("/upload", null, fileInfo("empty", 0, "_subdir", "info", "_empty_folder", "1"));
        assertTrue(new File(root, "info/empty").isDirectory());
        // PU in image mode drops _thumb from the save name.
        xml = post("/upload", null, fileInfo("photo_thumb.jpg", 10, "_product", "PU", "_subdir", "info", "_pu_imagemode", "1"));
        assertEquals("photo.jpg", tag(xml, "file_savefilename"));
        // Compressed uploads are saved under the name plus .zip, and that file is created at once.
        xml = post("/upload", null, fileInfo("big.log", 10, "_subdir", "info", "_compressed", "1"));
        assertEquals("big.log.zip", tag(xml, "file_savefilename"));
        assertTrue(new File(root, "info/big.log.zip").isFile());
    }

    @Test
    public void getFileInfoWritesAnAttachedFileAndChecksIt() throws Exception {
        byte[] data = "small attached file".getBytes();
        // _isAttachFile sends the data along with getFileInfo. It is checked against the given
        // CRC32, with the MD5 left empty.
        String xml = post("/upload", data, fileInfo("small.txt", data.length, "_subdir", "attached",
                "_isAttachFile", "1", "_crc32", crc32(data), "_md5", ""));
        assertEquals("0000", tag(xml, "file_code"));
        assertArrayEquals(data, read("attached/small.txt"));

        // An empty CRC and a wrong MD5 answer 0003.
        xml = post("/upload", data, fileInfo("small.txt", data.length, "_subdir", "attached",
                "_isAttachFile", "1", "_crc32", "", "_md5", md5("other".getBytes())));
        assertEquals("0003", tag(xml, "file_code"));
    }

    @Test
    public void getFileInfoRefusesUnknownProduct() throws Exception {
        // An unknown product answers 1002 in both code tags, with the product echoed as the
        // detail.
        String xml = post("/upload", null, fileInfo("x.txt", 1, "_product", "XX"));
        assertEquals("1002", tag(xml, "file_code"));
        assertEquals("1002", tag(xml, "file_customerrorcode"));
        assertEquals("product 에러", tag(xml, "file_custommsg"));
        assertEquals("XX", tag(xml, "file_customdetail"));
    }

    @Test
    public void attachFileWritesChunksAtTheirOffsets() throws Exception {
        byte[] first = "first chunk, ".getBytes();
        byte[] second = "second chunk".getBytes();
        int size = first.length + second.length;
        post("/upload", null, fileInfo("chunks.txt", size, "_subdir", "chunks"));
        // Chunks may arrive out of order. Here 12 bytes at 13..24 come first, checked by MD5, then
        // 13 bytes at 0..12, checked by CRC32.
        String xml = post("/upload", second, attach("chunks.txt", size, first.length, size - 1,
                "_subdir", "chunks", "_crc32", "", "_md5", md5(second)));
        assertEquals("0000", tag(xml, "file_code"));
        assertEquals("chunks.txt", tag(xml, "file_savefilename"));
        xml = post("/upload", first, attach("chunks.txt", size, 0, first.length - 1,
                "_subdir", "chunks", "_crc32", crc32(first)));
        assertEquals("0000", tag(xml, "file_code"));
        assertEquals("first chunk, second chunk", new String(read("chunks/chunks.txt")));

        // Resending the first chunk with the second chunk's CRC fails with 0003.
        xml = post("/upload", first, attach("chunks.txt", size, 0, first.length - 1,
                "_subdir", "chunks", "_crc32", crc32(second)));
        assertEquals("0003", tag(xml, "file_code"));
    }

    @Test
    public void attachFileCompletedChecksSizeAndIntegrity() throws Exception {
        byte[] data = "complete upload".getBytes();
        post("/upload", null, fileInfo("done.txt", data.length, "_subdir", "done"));
        post("/upload", data, attach("done.txt", data.length, 0, data.length - 1, "_subdir", "done"));
        String xml = post("/upload", null, completed("done.txt", data.length, "_subdir", "done",
                "_check_integrity", "1", "_integrity_crc32", crc32(data)));
        assertEquals("0000", tag(xml, "file_code"));
        // A declared size one byte over the 15 written answers 0002, reports 15 and deletes the
        // file, so the file is uploaded again below.
        xml = post("/upload", null, completed("done.txt", data.length + 1, "_subdir", "done"));
        assertEquals("0002", tag(xml, "file_code"));
        assertEquals(Long.toString(data.length), tag(xml, "file_size"));
        assertFalse(new File(root, "done/done.txt").exists());

        post("/upload", data, attach("done.txt", data.length, 0, data.length - 1, "_subdir", "done"));
        // The MD5 of three zero bytes doesn't match, so integrity fails with 0003.
        xml = post("/upload", null, completed("done.txt", data.length, "_subdir", "done",
                "_check_integrity", "1", "_integrity_crc32", "", "_integrity_md5", md5(new byte[3])));
        assertEquals("0003", tag(xml, "file_code"));
    }

    @Test
    public void attachFileCompletedUnmergesMergedUpload() throws Exception {
        byte[] merged = MergeFileTest.merged("m1.txt", "inner", "merged one", "m2.txt", "", "merged two");
        // The relative path from /hidden is passed back as _serverpath for the later steps.
        String path = tag(post("/hidden", null, fileInfo("upload.merge", merged.length, "_subdir", "merge")), "file_savepath");
        assertEquals("/merge/upload.merge", path);
        post("/hidden", merged, attach("upload.merge", merged.length, 0, merged.length - 1, "_serverpath", path));
        // _merging makes completion split the file into its entries and remove the merged file.
        String xml = post("/hidden", null, completed("upload.merge", merged.length, "_merging", "1", "_serverpath", path));
        assertEquals("0000", tag(xml, "file_code"));
        assertEquals("merged one", new String(read("merge/inner/m1.txt")));
        assertEquals("merged two", new String(read("merge/m2.txt")));
        assertFalse(new File(root, "merge/upload.merge").exists());
    }

    @Test
    public void attachFileCompletedExtractsCompressedUpload() throws Exception {
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) ('a' + i % 7);
        ZipEntry entry = new ZipEntry("x");
        // A zip whose local header lacks the CRC and sizes; entry keeps the real values, which are
        // sent with completion.
        byte[] zip = CompressTest.streamedZip("report.csv", data, entry);
        // Types 1 and 3 both extract, but only type 3 keeps the zip afterwards.
        for (String type : new String[] {"1", "3"}) {
            String dir = "zip" + type;
            String xml = post("/upload", null, fileInfo("report.csv", zip.length, "_subdir", dir, "_compressed", "1"));
            assertEquals("report.csv.zip", tag(xml, "file_savefilename"));
            // _filesize here is the uncompressed length, while the range covers the zip's bytes.
            post("/upload", zip, attach("report.csv.zip", data.length, 0, zip.length - 1, "_subdir", dir));
            xml = post("/upload", null, completed("report.csv.zip", data.length, "_subdir", dir,
                    "_compressed", "1", "_compressedFileSize", "" + zip.length, "_compress_upload_type", type,
                    "_compress_crc32", "" + entry.getCrc(), "_compressed_size", "" + entry.getCompressedSize(),
                    "_uncompressed_size", "" + entry.getSize()));
            assertEquals("0000", tag(xml, "file_code"));
            assertArrayEquals(data, read(dir + "/report.csv"));
            assertEquals(type.equals("3"), new File(root, dir + "/report.csv.zip").exists());
        }
    }

    @Test
    public void encryptedServletDecryptsFieldsUploadAndEncryptsAnswer() throws Exception {
        byte[] data = "secret content of the upload".getBytes();
        File plain = tmp.newFile("plain");
        File encrypted = tmp.newFile("encrypted");
        Files.write(plain.toPath(), data);
        AES aes = new AES();
        aes.setEncryptKey(KEY.getBytes());
        aes.setEncryptIV(IV.getBytes());
        // 28 plaintext bytes become 32 after padding, and those 32 bytes are what the client
        // uploads.
        aes.encrypt(plain.getPath(), encrypted.getPath());
        byte[] cipher = Files.readAllBytes(encrypted.toPath());

        // The answer to this step is not checked; the post only creates the target.
        post("/encrypted", null, encryptValues(fileInfo("secret.txt", data.length, "_subdir", "enc", "_encrypt", "1")));
        String[] fields = attach("secret.txt", data.length, 0, cipher.length - 1, "_subdir", "enc");
        String answer = post("/encrypted", cipher, encryptValues(fields));
        // The answer is encrypted Base64 text, trimmed before it is decrypted.
        assertEquals("0000", tag(GardevioTransferBase.decrypt(answer.trim(), KEY, IV), "file_code"));

        fields = completed("secret.txt", data.length, "_subdir", "enc", "_encrypt", "1",
                "_encryptFileSize", "" + cipher.length, "_unique_filename", "u1");
        answer = post("/encrypted", null, encryptValues(fields));
        // No plaintext tag may appear in an encrypted answer.
        assertFalse(answer.contains("file_code"));
        assertEquals("0000", tag(GardevioTransferBase.decrypt(answer.trim(), KEY, IV), "file_code"));
        // After completion the stored file holds the decrypted 28 bytes.
        assertArrayEquals(data, read("enc/secret.txt"));
    }

    static String[] encryptValues(String[] fields) throws IOException {
        // Only values are encrypted and names stay plain. The array is changed in place and
        // returned.
        for (int i = 1; i < fields.length; i += 2) fields[i] = GardevioTransferBase.encrypt(fields[i], KEY, IV);
        return fields;
    }

    @Test
    public void sliceFileAndSpeedActionsAnswerWithServerInfo() throws Exception {
        // Each of these actions answers 0000 with the server info tags, with server_id empty.
        for (String action : new String[] {"getFileSliceCompleted", "getFileCompleted", "speedCheck"}) {
            String xml = post("/upload", null, "_action", action, "_componentname", "up1");
            assertEquals("0000", tag(xml, "file_code"));
            assertEquals("", tag(xml, "server_id"));
        }
        // _componentname is echoed back as file_componentname.
        assertEquals("up1", tag(post("/upload", null, "_action", "getFileSliceCompleted", "_componentname", "up1"),
                "file_componentname"));
    }

    @Test
    public void answersEscapeMarkupInClientValues() throws Exception {
        // Values containing & must come back escaped, because parsed only succeeds on well-formed
        // XML and unescapes them.
        String xml = post("/upload", null, fileInfo("R&D.txt", 3, "_subdir", "esc", "_componentname", "up&1"));
        assertEquals("R&D.txt", parsed(xml, "file_origfilename"));
        // The root is not hidden here, so file_savepath is the full path under root.
        assertEquals(new File(root, "esc/R&D.txt").getPath(), parsed(xml, "file_savepath"));
        xml = post("/upload", "R&D".getBytes(), attach("R&D.txt", 3, 0, 2, "_subdir", "esc", "_clientpath", "C:/R&D"));
        assertEquals("C:/R&D", parsed(xml, "file_clientpath"));
        assertEquals("up&1", parsed(post("/upload", null, "_action", "getFileSliceCompleted", "_componentname", "up&1"),
                "file_componentname"));
        // The unknown product's detail is escaped too.
        assertEquals("A&P", parsed(post("/upload", null, fileInfo("x.txt", 1, "_product", "A&P")), "file_customdetail"));
    }

    @Test
    public void encodeGivenToTheTransferReadsTheFields() throws Exception {
        // EUC-KR fields, decoded with the servlet's encode and answered in UTF-8, give back the
        // same text.
        String xml = post("/euckr", null, "_action", "getFileSliceCompleted", "_componentname", "업로드");
        assertEquals("업로드", tag(xml, "file_componentname"));
    }

    @Test
    public void html5HeaderGetsUrlEncodedAnswer() throws Exception {
        // With the html5 header the answer is URL-encoded, so no raw < appears until it is
        // decoded.
        String answer = request("/upload", "true", null, "_action", "getServerInfo").trim();
        assertFalse(answer.contains("<"));
        assertEquals("1048576", tag(URLDecoder.decode(answer, "UTF-8"), "file_max_post_size"));
    }

    @Test
    public void customValueAndCustomError() throws Exception {
        String xml = post("/custom", null, "_action", "getServerInfo");
        // setCustomValue pairs arrive as a JSON object in file_customvalue.
        assertEquals("{\"userId\":\"kim\"}", tag(xml, "file_customvalue"));
        xml = post("/custom", null, "_action", "getServerInfo", "_refuse", "1");
        // The refused request gets the custom code and message, and the false flag comes back as
        // file_confirm.
        assertEquals("7001", tag(xml, "file_code"));
        assertEquals("quota exceeded", tag(xml, "file_custommsg"));
        assertEquals("false", tag(xml, "file_confirm"));
    }

    @Test
    public void uploadInfoCallbackSeesEachStep() throws Exception {
        byte[] data = "resumable".getBytes();
        post("/callback", null, fileInfo("cb.txt", data.length, "_subdir", "cb"));
        post("/callback", data, attach("cb.txt", data.length, 0, data.length - 1, "_subdir", "cb"));
        // The second getFileInfo resumes the 9-byte file, asks onLoadUploadInfo and adds no create
        // entry.
        String xml = post("/callback", null, fileInfo("cb.txt", data.length, "_subdir", "cb", "_newname", "cb.txt"));
        assertEquals("resume-of-cb.txt", tag(xml, "file_resumeinfo"));
        post("/callback", null, completed("cb.txt", data.length, "_subdir", "cb"));
        // Expects a create for the 9-byte file, an insert of bytes 0..8 with 9 written, a remove
        // on completion, and nothing else.
        assertEquals(Arrays.asList("create cb.txt 9 getFileInfo", "insert cb.txt 0-8 9", "remove cb.txt"), callbacks);
    }

    @Test(expected = IOException.class)
    public void bodyOverMaxPostSizeIsRefused() throws Exception {
        // The file's 1048577 bytes alone exceed the 1048576 limit, so the servlet fails and
        // request throws.
        post("/upload", new byte[1048577], attach("huge.bin", 1048577, 0, 1048576));
    }
}
