/*
 * Runs a local HTTP endpoint that records each report body, URL-decoded, and answers with whatever
 * answer holds. The tests then check what the reporting thread posts: per-interval transfer sizes,
 * each completed file listed once, silence after the server answers transferCancel, survival while
 * files are added, and no reporting without a URL or id.
 */
package com.gardevio.mrt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

public class MrtTransferThreadManagerTest {
    /**
     * The server's handler thread adds reports while the test thread iterates them, hence a
     * copy-on-write list. answer is volatile for the same two threads.
     */
    final List<String> reports = new CopyOnWriteArrayList<String>();
    volatile String answer = "";
    HttpServer server;

    String startServer() throws Exception {
        // Port 0 picks a free port, which is read back for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mrt", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1;) body.write(b);
            reports.add(URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
            byte[] reply = answer.getBytes();
            // -1 tells HttpServer that no body follows when the answer is empty.
            exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mrt";
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    String waitFor(String text) throws InterruptedException {
        // Polls up to 50 × 100 ms, about five seconds.
        for (int i = 0; i < 50; i++) {
            for (String report : reports) {
                if (report.contains(text)) return report;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no report with " + text + " in " + reports);
    }

    @Test
    public void reportsDeltasCompletedFilesAndCancel() throws Exception {
        String url = startServer();
        // The manager is a single shared instance, so each test uses its own transfer id.
        MrtTransferThreadManager manager = MrtTransferThreadManager.getInstance();
        manager.setTransferInfo(url, "t1", "f1", "movie.mp4", 7000, 3000);
        String report = waitFor("\"transferSize\":3000");
        assertTrue(report.contains("_action=DownloadStatus"));
        assertTrue(report.contains("\"transferId\":\"t1\""));
        assertTrue(report.contains("_fileList=[]"));

        // 3000 + 4000 reaches the 7000-byte size. The total reads 7000, while the next report
        // carries only 4000 and lists f1 as complete.
        manager.setTransferInfo(url, "t1", "f1", "movie.mp4", 7000, 4000);
        assertEquals("{\"transferId\" : \"t1\", \"transferSize\" : 7000}", manager.getTransferInfo("t1"));
        report = waitFor("\"transferSize\":4000");
        assertTrue(report.contains("\"FileId\":\"f1\", \"DownloadFileName\":\"movie.mp4\", \"FileSize\":7000"));
        int sent = reports.size();
        // Once reported, the finished file must not appear again. Later idle reports carry 0 and
        // an empty list.
        waitFor("\"transferSize\":0");
        for (String later : reports.subList(sent, reports.size())) {
            assertTrue(later, later.contains("_fileList=[]"));
        }

        assertFalse(manager.isTransferCancel("t1"));
        answer = "transferCancel";
        for (int i = 0; i < 30 && !manager.isTransferCancel("t1"); i++) Thread.sleep(100);
        assertTrue(manager.isTransferCancel("t1"));
        int afterCancel = reports.size();
        // After the cancel is seen, 1.3 s must pass with no further report.
        Thread.sleep(1300);
        assertEquals(afterCancel, reports.size());
    }

    @Test
    public void reportThreadSurvivesFilesAddedWhileItSends() throws Exception {
        MrtTransferThread thread = new MrtTransferThread(startServer());
        // 200000 files are registered before the thread starts, and 100 more each millisecond
        // while it sends. The thread must still be alive afterwards.
        int files = 0;
        while (files < 200000) thread.setTransferInfo("t3", "f" + files++, "a.txt", 10, 1);
        thread.start();
        for (long end = System.currentTimeMillis() + 1200; System.currentTimeMillis() < end; Thread.sleep(1)) {
            for (int i = 0; i < 100; i++) thread.setTransferInfo("t3", "f" + files++, "a.txt", 10, 1);
        }
        assertTrue(thread.isAlive());
        // Stops the thread so it does not outlive the test.
        thread.setTransferCancel(true);
    }

    @Test
    public void callWithoutIdOrUrlStartsNothing() throws Exception {
        String url = startServer();
        MrtTransferThreadManager manager = MrtTransferThreadManager.getInstance();
        // A null URL and an empty id each leave t2's total at 0, start no reporting and post
        // nothing within 300 ms.
        manager.setTransferInfo(null, "t2", "f1", "a.txt", 10, 5);
        manager.setTransferInfo(url, "", "f1", "a.txt", 10, 5);
        assertEquals("{\"transferId\" : \"t2\", \"transferSize\" : 0}", manager.getTransferInfo("t2"));
        assertFalse(manager.isTransferCancel("t2"));
        Thread.sleep(300);
        assertTrue(reports.isEmpty());
    }
}
