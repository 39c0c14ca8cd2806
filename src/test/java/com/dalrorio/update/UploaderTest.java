/*
 * Runs Uploader against an in-process HTTP server on loopback. The server copies each request body
 * into received and answers with the status field. Uploader reads its inputs from static fields of
 * UploadParams, which upload() sets before each call, so values stay in place between calls within
 * one test. The tests check the layout of the multipart body, the submit-url field, and FAILURE on
 * a non-2xx reply or a null stream.
 */
package com.dalrorio.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploaderTest {
    private HttpServer server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int status = 200;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path. It drains the whole body before replying, and -1 means
        // the reply has no body. status is read per request, so a test can change it before
        // uploading.
        server.createContext("/", exchange -> {
            exchange.getRequestBody().transferTo(received);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Fills the static UploadParams fields and runs one upload. The port is read here because the
     * system chose it when the server bound.
     */
    private Boolean upload(String submitUrl) {
        Uploader.UploadParams.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Uploader.UploadParams.fileName = "FW96650A.bin";
        Uploader.UploadParams.submitUrl = submitUrl;
        Uploader.UploadParams.stream = new ByteArrayInputStream("firmware bytes".getBytes());
        return Uploader.upload(new Uploader.UploadParams());
    }

    @Test
    public void uploadsTheStreamAsOneMultipartBody() {
        assertEquals(Uploader.SUCCESS, upload(""));
        String body = received.toString();
        assertTrue(body, body.contains("FW96650A.bin\r\nContent-Type: application/octet-stream\r\n\r\nfirmware bytes"));
        // A multipart body opens with its delimiter line. That line is reused here to check the
        // closing delimiter, which is the same text followed by two dashes.
        String boundary = body.substring(0, body.indexOf("\r\n"));
        assertTrue(body, body.endsWith("firmware bytes\r\n" + boundary + "--\r\n"));
    }

    @Test
    public void submitUrlFieldClosesTheBody() {
        assertEquals(Uploader.SUCCESS, upload("/index.html"));
        assertTrue(received.toString().contains("name=\"submit-url\"\r\n\r\n/index.html\r\n--"));
    }

    @Test
    public void aNon2xxReplyOrNoStreamFails() {
        status = 500;
        assertEquals(Uploader.FAILURE, upload(""));
        // Only the stream is cleared. The other static fields keep the values from the upload
        // above, so the missing stream alone must cause the failure.
        Uploader.UploadParams.stream = null;
        assertEquals(Uploader.FAILURE, Uploader.upload(new Uploader.UploadParams()));
    }
}
