/*
 * Posts one stream as a multipart/form-data body over HttpURLConnection and reports SUCCESS only
 * for a 2xx response. upload(File, params) opens the file into params.stream and hands off to
 * upload(params), which writes the file part, an optional submit-url field and the closing
 * boundary, then reads the response code. An IOException or a missing stream gives FAILURE.
 */
package com.dalrorio.update;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class Uploader {
    public final static Boolean SUCCESS = true;
    public final static Boolean FAILURE = false;

    /**
     * Every field is static, so all UploadParams objects and all callers share one set of values;
     * upload(File, params) overwrites the shared stream.
     */
    public static class UploadParams {
        public static String fileName;
        public static String submitUrl;
        public static InputStream stream;
        public static String url;
    }


    public static Boolean upload(UploadParams params) {
        // A random UUID is the boundary that separates the multipart parts.
        String boundary = UUID.randomUUID().toString();
        try {
            URL url = new URL(params.url);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // Both timeouts are 100,000,000 ms, about 27.8 hours.
            con.setReadTimeout(100000000);
            con.setConnectTimeout(100000000);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Accept", "application/x-ms-application, image/jpeg, application/xaml+xml, image/gif, image/pjpeg, application/x-ms-xbap, */*");
            con.setRequestProperty("Accept-Encoding", "gzip, deflate");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);
            // Checked before getOutputStream, so a missing stream returns without sending
            // anything.
            if (params.stream == null) {
                return FAILURE;
            }
            OutputStream os = con.getOutputStream();
            DataOutputStream ds = new DataOutputStream(os);
            // First part header: the boundary line, the fileName line, the content type and a
            // blank line; the raw file bytes follow directly.
            ds.write(new StringBuffer()
                    .append("--")
                    .append(boundary)
                    .append("\r\n")
                    .append(params.fileName + "\r\n")
                    .append("Content-Type: application/octet-stream")
                    .append("\r\n")
                    .append("\r\n")
                    .toString().getBytes());
            byte[] data = new byte[1024];
            int length;
            // Copies in 1024-byte chunks until read returns -1; the stream is closed here only
            // when copying ends without an exception.
            while ((length = params.stream.read(data)) != -1) {
                ds.write(data, 0, length);
            }
            params.stream.close();

            // With an empty submitUrl, this field is left out and the closing boundary line
            // follows the file.
            if (!params.submitUrl.isEmpty()) {
                ds.write("\r\n".getBytes());
                ds.write(("--" + boundary + "\r\n").getBytes());
                ds.write(("Content-Disposition: form-data; name=\"submit-url\"" + "\r\n").getBytes());
                ds.write("\r\n".getBytes());
                ds.write(params.submitUrl.getBytes());
            }
            ds.write("\r\n".getBytes());
            ds.write(("--" + boundary + "--\r\n").getBytes());
            ds.flush();
            // Reading the response code completes the request and waits for the server's reply.
            int res = con.getResponseCode();
            Log.e("uploadFile", "response code:" + res);
            ds.close();

            // Integer division keeps the hundreds digit: 201 gives 2 and passes, 302 gives 3 and
            // fails.
            if ((res / 100) == 2) {
                return SUCCESS;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return FAILURE;
    }

    /**
     * A null file, or one that cannot be opened, returns FAILURE without opening a connection.
     */
    public static Boolean upload(File file, UploadParams params) {
        if (file != null) {
            try {
                params.stream = new FileInputStream(file);
                return upload(params);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return FAILURE;
    }

}
