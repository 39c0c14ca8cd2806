/*
 * Sends URL query commands to a camera over HTTP and hands the parsed replies back through Android
 * Messengers. Most command methods build a query string and post it to one background thread that
 * runs its own Looper, with a reply Messenger and an arg1 number that picks the parser. That
 * thread makes the blocking HTTP call, turns the text into a typed object in handleResponse, and
 * sends it back with arg2 set to 100 or 101. The constructor starts the thread, and the first post
 * waits until the thread has created its Handler. The file list goes through an AsyncTask instead,
 * and deleteFile(String) runs on the caller's thread.
 */
package com.dalrorio.camera;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.Time;
import android.util.Log;

import com.dalrorio.camera.parser.ListParser;
import com.dalrorio.camera.parser.ResponseParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Concrete CameraClient whose own state, beyond the inherited URL and timeout fields, is the
 * worker thread and the lock used to wait for that thread's Handler.
 */
class HttpCameraClient extends CameraClient {

    /**
     * Created and started in the constructor; posted commands are queued on its Handler and
     * processed one at a time in arrival order.
     */
    private WorkerThread worker;

    /**
     * Relative, so it goes to baseUrl as the other commands do.
     */
    private String fileListUrl = "?custom=1&cmd=3015";

    /**
     * Monitor for the start-up handshake: run() calls notifyAll on it once the Handler exists, and
     * postToWorker waits on it while the Handler is still null.
     */
    private Object lock = new Object();

    /**
     * Starting the thread here lets commands be posted at once; the first post simply waits for
     * the worker's Looper to be ready.
     */
    protected HttpCameraClient() {
        worker = new WorkerThread();
        worker.start();
    }

    /**
     * Writes the outcome text into the caller's holder; a null holder is ignored, so a caller that
     * only wants the return value may pass null.
     */
    private void setStatus(HttpResponse status, String ret) {
        if (status != null) {
            status.result = ret;
        }
    }

    /**
     * Packs a command into a Message for the worker: obj holds the query, arg1 the command number
     * that later chooses a parser, arg2 the sub-command, and what the request type (301, 302 or
     * 303) that chooses how the HTTP call is made.
     */
    private void postToWorker(String cmd, Messenger replyTo, int mainCmd, int subCmd, int requestType) {
        if (worker.handler == null) {
            Log.i("Novatek", "Worker Thread Handler is null!!");
            // wait until the worker thread has created its handler
            synchronized (lock) {
                if (worker.handler == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        // obtainMessage takes a Message from the global pool that is already targeted at the
        // worker's Handler.
        Message msg = worker.handler.obtainMessage();
        msg.obj = cmd;
        msg.arg1 = mainCmd;
        msg.arg2 = subCmd;
        // Without a Messenger the worker still performs the request, but notifyReplyTo only logs
        // that there is no one to tell.
        if (replyTo != null)
            msg.replyTo = replyTo;
        msg.what = requestType;
        worker.handler.sendMessage(msg);
    }

    /**
     * Builds the string-argument query shared by both deleteFile variants. Uri.encode
     * percent-encodes the path, so characters such as backslashes and spaces survive inside the
     * URL.
     */
    private String buildStrQuery(String str) {
        return "?" +
                "custom=" +
                "1" +
                "&" +
                "cmd=" +
                "4003" + "&" +
                "str=" + Uri.encode(str);
    }

    /**
     * Hook called from handleResponse before any parsing. Here it returns null and leaves the
     * status untouched. A subclass that sets status.result to "special_response_handled" makes
     * handleResponse return this method's result as the reply, skipping the built-in parsers.
     */
    protected Object processResult(Message msg, Object raw, HttpResponse status) {
        return null;
    }

    /**
     * Uses the inherited default timeouts; see requestWithTimeouts.
     */
    public String request(String cmd, boolean download, HttpResponse status) {
        return requestWithTimeouts(cmd, download, status, connectTimeout, readTimeout);
    }

    /**
     * Blocking GET that reports its outcome in two places: the return value and status.result.
     * status.result is "HTTPCODE OK" only for a 200 reply; other outcomes store the server's
     * reason phrase, or a "HTTPCODE ..." text for a bad URL, a timeout or another I/O error. With
     * download true the return value is the body; otherwise it is "HTTPCODE OK" on success.
     */
    public String requestWithTimeouts(String cmd, boolean download, HttpResponse status, int connectTimeout, int readTimeout) {

        String url = cmd;
        // A command that already starts with baseUrl is used as given; a relative query such as
        // "?custom=1&cmd=2016" is appended to baseUrl.
        if (!cmd.startsWith(baseUrl)) {
            url = baseUrl + url;
        }

        URL mURL;
        String ret = "";
        try {
            // A malformed URL is reported before any connection is opened, as "HTTPCODE Bad
            // Request".
            mURL = new URL(url);
        } catch (MalformedURLException e) {
            Log.e("Novatek", "MalformedURLException :" + e.getMessage());
            ret = "HTTPCODE Bad Request";
            setStatus(status, ret);
            return ret;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) mURL.openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);

            // getResponseCode sends the request itself, so both the connect and read timeouts
            // apply here. A timeout is caught below as SocketTimeoutException, ahead of the
            // broader IOException.
            if (connection.getResponseCode() == 200) {
                if (download) {
                    InputStream respInput = connection.getInputStream();
                    // Lines are joined with no separator, so a body with the lines "<a>" and "<b>"
                    // becomes "<a><b>", and the parsers receive it as one string. The reader
                    // decodes with the default charset.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(respInput));
                    StringBuilder strBuilder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        strBuilder.append(line);
                    }
                    reader.close();
                    respInput.close();
                    ret = strBuilder.toString();
                } else {
                    ret = "HTTPCODE OK";
                }
                setStatus(status, "HTTPCODE OK");
            } else {
                // For a non-200 reply the reason phrase (for example "Not Found") is both returned
                // and stored. status.result then differs from "HTTPCODE OK", so every parser
                // branch treats the reply as a failure.
                ret = connection.getResponseMessage();
                setStatus(status, ret);
            }

        } catch (SocketTimeoutException e) {
            Log.e("Novatek", "SocketTimeoutException :" + e.getMessage());
            ret = "HTTPCODE Response Timeout";
            setStatus(status, ret);
        } catch (IOException e) {
            Log.e("Novatek", "IOException :" + e.getMessage());
            ret = "HTTPCODE IOException";
            setStatus(status, ret);
        } finally {
            // Runs on every path, including after exceptions, so the connection is released on
            // success and on failure alike.
            if (connection != null) connection.disconnect();
        }

        return ret;
    }


    @Override
    public void setUrls() {
        // Fills the inherited address fields; photoUrl and movieUrl hang off baseUrl. This must
        // run before any request, because requestWithTimeouts and fetchWithTimeouts test and
        // prefix baseUrl.
        baseUrl = "http://" + droneAddress("192.168.1.254") + "/";
        rtspUrl = "rtsp://" + droneHost("192.168.1.254") + "/xxxx.mov";
        ipAddress = droneHost("192.168.1.254");
        photoUrl = baseUrl + "DCIM/PHOTO/";
        movieUrl = baseUrl + "DCIM/MOVIE/";
        // photoPath and moviePath use backslash separators, unlike the slash-separated HTTP Url
        // fields above.
        photoPath = "A:\\DCIM\\PHOTO\\";
        moviePath = "A:\\DCIM\\MOVIE\\";
        movieExt = ".MOV";
        photoExt = ".JPG";
    }

    @Override
    public void startRecord(Messenger replyTo) {
        // The only difference from stopRecord's query is par=1 here versus par=0 there. arg1 3
        // routes the reply to the code-only parser in handleResponse.
        String cmd = "?" +
                "custom=" +
                "1" +
                "&" +
                "cmd=" +
                "2001" +
                "&" +
                "par=" +
                "1";
        // Request type 301, used by every command method here, makes the worker call request with
        // download true, so the body is kept for parsing.
        postRequest(cmd, replyTo, 3, 301);
    }

    @Override
    public void takePhoto(Messenger replyTo, int multipleShot) {
        Log.d("Novatek", "entrance snap shot!");
        // multipleShot is sent unchanged as the par value; for example, 3 gives
        // "...cmd=1001&par=3".
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "1001" + "&" + "par=" + multipleShot;
        postRequest(cmd, replyTo, 1, 301);
    }

    @Override
    public void requestStringOption(Messenger replyTo, String param) {
        String paramQuery = "&str=" + param;
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "6010"
                + paramQuery;
        // arg1 24 reduces the reply to the camera's code string.
        postRequest(cmd, replyTo, 24, 301);
    }

    @Override
    public void requestFileList(FileListCallback callback) {
        // Runs on an AsyncTask rather than the worker, so the list request does not queue behind
        // posted commands. The callback arrives in onPostExecute.
        new RequestTask(callback).execute(fileListUrl);
    }

    @Override
    public void sendCalibration(String msg, Messenger replyTo) {
        // msg goes through Uri.encode, as in buildStrQuery.
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "6015"
                + "&" + "str=" + Uri.encode(msg);
        postRequest(cmd, replyTo, 28, 301);
    }

    @Override
    public void sendCommand(String cmd, Messenger replyTo, int mainCmd, int requestType) {
        // Passes the caller's query and requestType straight through, so 302 (body discarded) or
        // 303 (fetch) can be chosen here; mainCmd still selects the parser.
        postRequest(cmd, replyTo, mainCmd, requestType);
    }

    @Override
    public boolean deleteFile(String uri) {
        // Synchronous variant that runs on the calling thread. It returns true only when the HTTP
        // status is OK and the parsed camera code is "0"; a transport failure, a parse exception
        // or any other code gives false.
        HttpResponse status = new HttpResponse();
        String response = request(buildStrQuery(uri), true, status);
        if ("HTTPCODE OK".equals(status.result)) {
            ResponseParser parser = new ResponseParser();
            // getBytes uses the default charset, the same one the response was decoded with.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(response.getBytes());
            try {
                final ResponseParser.ParsedResponse parsedResponse = parser.parse(inputStream);
                if ("0".equals(parsedResponse.getCode())) {
                    return true;
                }

            } catch (Exception e) {
                Log.e("Novatek", "parse error :" + e.getMessage());
            }

        }
        return false;
    }

    /**
     * Fetches and parses the file list off the main thread; its single string argument is the list
     * query, relative to baseUrl.
     */
    private class RequestTask extends AsyncTask<String, Void, String[]> {

        private FileListCallback listener;

        public RequestTask(FileListCallback l) {
            listener = l;
        }

        /**
         * Adds each entry's name to results in parser order. A null response adds nothing, and an
         * exception from the parser is printed and leaves results empty, so the caller sees an
         * empty list rather than an error.
         */
        private void parseListInto(String response, ArrayList<String> results) {
            List<ListParser.Entry> files = new ArrayList<ListParser.Entry>();
            if (response != null) {
                ListParser parser = new ListParser();
                ByteArrayInputStream inputStream = new ByteArrayInputStream(response.getBytes());
                try {
                    files = parser.parse(inputStream);
                    for (int i = 0; i < files.size(); i++) {
                        ListParser.Entry entry = files.get(i);
                        results.add(entry.getName());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns null when the HTTP step fails and an array otherwise, possibly empty, so the
         * callback can tell a failed request from an empty or unparsable list.
         */
        private String[] fetchList(String cmd) {
            HttpResponse status = new HttpResponse();
            String response = request(cmd, true, status);
            if ("HTTPCODE OK".equals(status.result)) {
                return parseList(response);
            } else {
                return null;
            }

        }

        private String[] parseList(String response) {
            ArrayList<String> results = new ArrayList<String>();
            parseListInto(response, results);
            // Sizing the array to results.size() lets toArray fill it in place instead of
            // allocating another.
            String[] ret = new String[results.size()];
            results.toArray(ret);
            return ret;
        }

        @Override
        protected String[] doInBackground(String[] cmds) {
            // Waits 100 ms before requesting; an interrupt only cuts the wait short.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            return fetchList(cmds[0]);
        }

        @Override
        protected void onPostExecute(String[] rets) {
            super.onPostExecute(rets);
            // Receives either null or the name array, so the listener must handle null.
            listener.onFileList(rets);
        }

    }


    /**
     * Same default timeouts as request, but goes through fetchWithTimeouts, which the worker uses
     * for request type 303.
     */
    public String fetch(String cmd, boolean download, HttpResponse status) {
        return fetchWithTimeouts(cmd, download, status, connectTimeout, readTimeout);
    }

    /**
     * Unlike requestWithTimeouts, this never checks the response code. With download true,
     * getInputStream throws an IOException for an error status, reported as "HTTPCODE
     * IOException". There is no separate timeout branch, so a SocketTimeoutException, being an
     * IOException, is reported the same way.
     */
    public String fetchWithTimeouts(String cmd, boolean download, HttpResponse status, int connectTimeout, int readTimeout) {
        String url = cmd;
        if (!cmd.startsWith(baseUrl)) {
            url = baseUrl + cmd;
        }

        StringBuffer buffer = null;
        HttpURLConnection connection = null;
        String ret = "";
        try {
            URL mURL = new URL(url);

            connection = (HttpURLConnection) mURL.openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // Body lines are concatenated without separators, as in requestWithTimeouts.
            if (download) {
                InputStream respInput = connection.getInputStream();
                InputStreamReader inputReader = new InputStreamReader(respInput);
                BufferedReader bfReader = new BufferedReader(inputReader);
                buffer = new StringBuffer();
                String line;
                while ((line = bfReader.readLine()) != null) {
                    buffer.append(line);
                }
                bfReader.close();
                inputReader.close();
                respInput.close();
                ret = buffer.toString();
            } else {
                ret = "HTTPCODE OK";
            }
            setStatus(status, "HTTPCODE OK");
        } catch (MalformedURLException e) {
            Log.e("Novatek", "MalformedURLException :" + e.getMessage());
            ret = "HTTPCODE Bad Request";
            setStatus(status, ret);
        } catch (IOException e) {
            Log.e("Novatek", "IOException :" + e.getMessage());
            ret = "HTTPCODE IOException";
            setStatus(status, ret);
        } finally {
            if (connection != null) connection.disconnect();
        }

        return ret;
    }


    @Override
    public void stopWorker() {
        // Stops the worker's Looper, which drops messages still queued, and sets the quit flag so
        // no further replies are sent.
        worker.quitLooper();
    }

    @Override
    public void stopRecord(Messenger replyTo) {
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "2001" + "&" + "par=" + "0";
        // arg1 4 shares the code-only parser with startRecord's 3.
        postRequest(cmd, replyTo, 4, 301);
    }

    @Override
    public void setCameraMode(Messenger replyTo, int mode) {
        // mode is sent as its decimal text, so 2 gives par=2. The reply goes through
        // parseSimpleString under arg1 6.
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "3001" + "&" + "par=" + String.valueOf(mode);
        postRequest(cmd, replyTo, 6, 301);
    }

    @Override
    public void setStringParam(Messenger replyTo, String value) {
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "6013" + "&" + "str=" + value;
        postRequest(cmd, replyTo, 21, 301);
    }

    /**
     * Every command method shown funnels here with sub-command 0. handleResponse overwrites arg2
     * with 100 or 101 before replying, so the sub-command never reaches the receiver.
     */
    protected void postRequest(String cmd, Messenger replyTo, int mainCmd, int requestType) {
        postToWorker(cmd, replyTo, mainCmd, 0, requestType);
    }

    @Override
    public void requestRecordTime(Messenger replyTo) {
        // arg1 5 makes the reply a normalised integer string; for example, a value of "0042" comes
        // back as "42".
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "2016";
        postRequest(cmd, replyTo, 5, 301);
    }

    @Override
    public void setStepCalibration(Messenger replyTo, int value) {
        // value goes out as par text; arg1 18 takes the code-only path shared with 6.
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "6012" + "&" + "par=" + value;
        postRequest(cmd, replyTo, 18, 301);
    }

    @Override
    public void deleteFile(Messenger replyTo, String path) {
        // Asynchronous counterpart of deleteFile(String). It sends the same encoded query, but the
        // reply arrives through replyTo with arg1 12 and carries the camera code.
        postRequest(buildStrQuery(path), replyTo, 12, 301);
    }

    @Override
    public void requestRecordingState(Messenger replyTo) {
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "2017";
        // arg1 33 has no case in handleResponse, so the receiver gets the raw response text, with
        // arg2 set only from the HTTP status.
        postRequest(cmd, replyTo, 33, 301);
    }

    @Override
    public void recoverFile(Messenger replyTo, String value) {
        // value is percent-encoded; arg1 15 makes the reply the camera's code string.
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "4005" + "&" + "str=" + Uri.encode(value);
        postRequest(cmd, replyTo, 15, 301);
    }

    @Override
    public void requestHealth(Messenger replyTo) {
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "3037";
        // arg1 34 maps the camera's value to an Integer: "0" to "2" give 1, "3" gives 2, "4" gives
        // 0 and anything else gives -1.
        postRequest(cmd, replyTo, 34, 301);
    }

    @Override
    public void setDate(Messenger replyTo) {
        Time now = new Time();
        // setToNow reads the current time in the device's default zone. format follows strftime,
        // giving a zero-padded year-month-day string.
        now.setToNow();
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "3005" + "&" + "str=" + now.format("%Y-%m-%d");
        postRequest(cmd, replyTo, 22, 301);
    }

    @Override
    public void setTime(Messenger replyTo) {
        Time now = new Time();
        now.setToNow();
        // %H is a 24-hour clock, so five past nine in the morning with seven seconds gives
        // "09:05:07".
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "3006" + "&" + "str=" + now.format("%H:%M:%S");
        postRequest(cmd, replyTo, 23, 301);
    }

    @Override
    public void requestVersions(Messenger replyTo) {
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "3012";
        // arg1 8 turns the comma list in the reply into an ElanVersion.
        postRequest(cmd, replyTo, 8, 301);
    }

    @Override
    public void startCameraUpdate(Messenger replyTo) {
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "3013";
        // arg1 29, like 30 below, takes the code-only path: the reply only tells whether the code
        // was "0".
        postRequest(cmd, replyTo, 29, 301);
    }

    @Override
    public void startFcOpUpdate(Messenger replyTo) {
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "6017";
        postRequest(cmd, replyTo, 30, 301);
    }

    @Override
    public void powerOff(Messenger replyTo) {
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "3007" + "&" + "par=" + "1";
        postRequest(cmd, replyTo, 31, 301);
    }

    @Override
    public void requestFreeSpace(Messenger replyTo) {
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "3017";
        // arg1 9 converts the byte count in the reply to whole mebibytes.
        postRequest(cmd, replyTo, 9, 301);
    }

    @Override
    public void requestBatteryState(Messenger replyTo) {
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "3024";
        // arg1 19 yields a Boolean that is false only when the value is 1.
        postRequest(cmd, replyTo, 19, 301);
    }

    @Override
    public void requestBatteryLevel(Messenger replyTo) {
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "3030";
        // arg1 10 returns the value text without parsing it.
        postRequest(cmd, replyTo, 10, 301);
    }

    @Override
    public void requestFlightStatus(Messenger replyTo) {
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "3029";
        // arg1 14 expects six or seven comma-separated numbers and builds a FlightStatus from
        // them.
        postRequest(cmd, replyTo, 14, 301);
    }

    @Override
    public void sendControlCommand(Messenger replyTo) {
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "6001";
        postRequest(cmd, replyTo, 16, 301);
    }

    @Override
    public void requestSerialNumber(Messenger replyTo) {
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "6011";
        // arg1 17 returns the list text from the response.
        postRequest(cmd, replyTo, 17, 301);
    }

    @Override
    public void requestTrim(Messenger replyTo) {
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "6014";
        // arg1 20 parses the first two comma fields of the value into a relative TrimOffset.
        postRequest(cmd, replyTo, 20, 301);
    }

    @Override
    public void formatSdCard(Messenger replyTo) {
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "4004";
        // arg1 13 gives a code-only reply.
        postRequest(cmd, replyTo, 13, 301);
    }

    @Override
    public void resetPosition(Messenger replyTo) {
        // Same cmd as sendCalibration, sent with the fixed argument "0,0". It uses arg1 25 so the
        // reply is parsed as an AbsoluteTrimOffset.
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "6015" + "&" + "str=" + "0,0";
        postRequest(cmd, replyTo, 25, 301);
    }

    @Override
    public void requestPosition(Messenger replyTo) {
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "6016";
        // arg1 26 uses the same absolute-offset parser as resetPosition and sendCalibration.
        postRequest(cmd, replyTo, 26, 301);
    }

    @Override
    public void sendAction(Messenger replyTo) {
        String cmd = "?" + "custom=" + "1" + "&" + "cmd=" + "6005";
        // arg1 32 is in the same code-only group as 1, 3 and 4.
        postRequest(cmd, replyTo, 32, 301);
    }

    /**
     * Thread that owns a Looper and handles one HTTP command at a time. handler and looper are set
     * only inside run(), so they stay null until the thread has started and prepared.
     */
    private class WorkerThread extends Thread {

        private Handler handler;

        private Looper looper;

        /**
         * Set once quitLooper has stopped a running Looper; after that, notifyReplyTo sends
         * nothing.
         */
        private boolean quit = false;

        /**
         * Dispatches on msg.what: 301 is a request that keeps the body, 302 one that discards it,
         * and 303 goes through fetch. Unknown types are logged and get no reply at all, while the
         * three known ones always reach notifyReplyTo. Returning true marks the message as
         * consumed.
         */
        private Handler.Callback callback = new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                HttpResponse status = new HttpResponse();
                String ret = "";
                switch (msg.what) {
                    case 301: {
                        // The cast relies on obj being the query String placed there by
                        // postToWorker.
                        ret = request((String) msg.obj, true, status);
                        break;
                    }
                    case 302: {
                        ret = request((String) msg.obj, false, status);
                        break;
                    }
                    case 303:
                        ret = fetch((String) msg.obj, true, status);
                        break;
                    default: {
                        Log.i("Novatek", "Unknown Message:" + msg.what);
                        return true;
                    }
                }
                // Parsing also runs on this worker thread, so a slow parse delays every queued
                // command.
                Object result = handleResponse(msg, ret, status);
                notifyReplyTo(msg, result);
                return true;
            }
        };

        /**
         * Turns a raw response into the reply object and sets msg.arg2 to 100 for success or 101
         * for failure. Parsing can still change 100 to 101, for example when the camera returns a
         * nonzero code. The object's type depends on arg1: a code String, a value String, Boolean,
         * Integer, ElanVersion, PlugInInfo, FlightStatus, a TrimOffset subclass, or the raw text on
         * failure.
         */
        private Object handleResponse(Message msg, Object ret, HttpResponse status) {
            // arg2 starts from the HTTP outcome. The branches below only ever set 101, never 100,
            // so a transport failure reaches the receiver as 101.
            if ("HTTPCODE OK".equals(status.result)) {
                msg.arg2 = 100;
            } else {
                msg.arg2 = 101;
            }

            Object customedResult = processResult(msg, ret, status);
            if ("special_response_handled".equals(status.result)) {
                return customedResult;
            }

            ResponseParser parser = new ResponseParser();
            // The callback always passes a String, so this branch is only a guard that returns a
            // non-String unparsed.
            if (!(ret instanceof String)) {
                Log.e("Novatek", "not String instance return!");
                return ret;
            }
            String strRet = (String) ret;
            ByteArrayInputStream inputStream = new ByteArrayInputStream(strRet.getBytes());
            // arg1 is the mainCmd given by the command method and picks the reply type. Numbers
            // without a case fall to the default and return the raw text.
            switch (msg.arg1) {
                case 1:
                case 3:
                case 4:
                case 13:
                case 22:
                case 23:
                case 24:
                case 29:
                case 30:
                case 31:
                case 12:
                case 16:
                case 32:
                    // These commands only report success: the reply is the camera's code string,
                    // and any code other than "0" turns arg2 into 101.
                    if ("HTTPCODE OK".equals(status.result)) {
                        return parseSimpleString(msg, inputStream, strRet, parser);
                    } else {
                        msg.arg2 = 101;
                        Log.i("Novatek", "HTTP CODE:" + status.result);
                        return "Unknown";
                    }
                case 5: {
                    if ("HTTPCODE OK".equals(status.result)) {
                        try {
                            ResponseParser.ParsedResponse parsedResponse = parser.parse(inputStream);
                            try {
                                // The round trip through Integer normalises the value: "007"
                                // becomes "7", while " 7", a non-numeric value or null throws and
                                // returns the raw text with arg2 101.
                                return String.valueOf(Integer.parseInt(parsedResponse.getValue()));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                msg.arg2 = 101;
                                return strRet;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            msg.arg2 = 101;
                            return strRet;
                        }
                    } else {
                        msg.arg2 = 101;
                        Log.i("Novatek", "HTTP CODE:" + status.result);
                        return "Unknown";
                    }
                }
                case 6:
                case 18: {
                    if ("HTTPCODE OK".equals(status.result)) {
                        return parseSimpleString(msg, inputStream, strRet, parser);
                    } else {
                        Log.i("Novatek", "HTTP CODE:" + status.result);
                        msg.arg2 = 101;
                        return "Unknown";
                    }
                }
                case 8: {
                    if ("HTTPCODE OK".equals(status.result)) {
                        try {
                            String info = parser.parse(inputStream).getList();
                            if (info != null) {
                                String[] parts = info.split(",");
                                // The list is split on ','. "a,b" gives an ElanVersion with a null
                                // third field, "a,b,c,d" uses only the first three parts, and a
                                // single part returns null while arg2 stays 100.
                                if (parts.length == 2) {
                                    return new ElanVersion(parts[0], parts[1], null);
                                }
                                if (parts.length > 2) {
                                    return new ElanVersion(parts[0], parts[1], parts[2]);
                                }
                            }
                            // Also reached when getList returns null, which likewise keeps arg2 at
                            // 100.
                            return null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            msg.arg2 = 101;
                            return strRet;
                        }
                    } else {
                        msg.arg2 = 101;
                        Log.i("Novatek", "HTTP CODE:" + status.result);
                        return "Unknown";
                    }
                }
                case 9: {
                    if ("HTTPCODE OK".equals(status.result)) {
                        try {
                            ResponseParser.ParsedResponse parsedResponse = parser.parse(inputStream);
                            try {
                                String free = parsedResponse.getValue();
                                // remain is a fixed 999. freeSpace is the byte value divided twice
                                // by 1024 with truncation; for example, 5767168 bytes gives 5.
                                long remain = 999;
                                long freeSize = Long.parseLong(free);
                                long freeSpace = freeSize / 1024 / 1024;
                                return new PlugInInfo(remain, freeSpace);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                msg.arg2 = 101;
                                return strRet;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            msg.arg2 = 101;
                            return strRet;
                        }
                    } else {
                        msg.arg2 = 101;
                        Log.i("Novatek", "HTTP CODE:" + status.result);
                        return "Unknown";
                    }
                }
                case 10: {
                    if ("HTTPCODE OK".equals(status.result)) {
                        try {
                            ResponseParser.ParsedResponse parsedResponse = parser.parse(inputStream);
                            return parsedResponse.getValue();
                        } catch (Exception e) {
                            e.printStackTrace();
                            msg.arg2 = 101;
                            return strRet;
                        }
                    } else {
                        msg.arg2 = 101;
                        Log.i("Novatek", "HTTP CODE:" + status.result);
                        return "Unknown";
                    }
                }
                case 14: {
                    if ("HTTPCODE OK".equals(status.result)) {
                        try {

                            ResponseParser.ParsedResponse parsedResponse = parser.parse(inputStream);
                            FlightStatus flightStatus = null;
                            try {
                                final String result = parsedResponse.getValue();
                                // A missing value returns the raw text and leaves arg2 at 100. The
                                // wrong-field-count branch below instead sets 101 and returns
                                // "Unknown".
                                if (result == null) {
                                    return strRet;
                                }
                                String[] fields = result.split(",");
                                // The six-field form builds a FlightStatus without the seventh
                                // int, which only the seven-field form reads. Fields 0 to 2 parse
                                // as long and the rest as int, so a value beyond the int range in
                                // fields 3 and up throws NumberFormatException.
                                if (fields.length == 6) {
                                    long statusFlags = Long.parseLong(fields[0]);
                                    long state = Long.parseLong(fields[1]);
                                    long mode = Long.parseLong(fields[2]);
                                    int landing = Integer.parseInt(fields[3]);
                                    int batterV = Integer.parseInt(fields[4]);
                                    int batteryA = Integer.parseInt(fields[5]);
                                    flightStatus = new FlightStatus(statusFlags, state, mode, landing, batterV, batteryA);
                                    return flightStatus;
                                } else if (fields.length == 7) {
                                    long statusFlags = Long.parseLong(fields[0]);
                                    long state = Long.parseLong(fields[1]);
                                    long mode = Long.parseLong(fields[2]);
                                    int landing = Integer.parseInt(fields[3]);
                                    int batterV = Integer.parseInt(fields[4]);
                                    int batteryA = Integer.parseInt(fields[5]);
                                    int compass = Integer.parseInt(fields[6]);
                                    flightStatus = new FlightStatus(statusFlags, state, mode, landing, batterV, batteryA, compass);
                                    return flightStatus;
                                } else {
                                    msg.arg2 = 101;
                                }

                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                msg.arg2 = 101;
                                return strRet;
                            }

                            Log.e("Novatek", "REQUEST_GET_FLIGHT_STATUS error:" + "Unknown");
                            return "Unknown";

                        } catch (Exception e) {
                            e.printStackTrace();
                            msg.arg2 = 101;
                            return strRet;
                        }
                    } else {
                        Log.i("Novatek", "HTTP CODE:" + status.result);
                        msg.arg2 = 101;
                        return "Unknown";
                    }
                }
                case 15:
                case 21: {
                    if ("HTTPCODE OK".equals(status.result)) {
                        try {
                            ResponseParser.ParsedResponse parsedResponse = parser.parse(inputStream);
                            // Only the code is returned; the response's value is ignored.
                            return parsedResponse.getCode();
                        } catch (Exception e) {
                            e.printStackTrace();
                            msg.arg2 = 101;
                            return strRet;
                        }
                    } else {
                        msg.arg2 = 101;
                        Log.i("Novatek", "HTTP CODE:" + status.result);
                        return "Unknown";
                    }
                }
                case 17:
                case 36:
                case 37:
                case 38:
                case 39: {
                    if ("HTTPCODE OK".equals(status.result)) {
                        try {
                            ResponseParser.ParsedResponse parsedResponse = parser.parse(inputStream);
                            // Returns the list text as the parser gives it, possibly null, with
                            // arg2 left at 100.
                            return parsedResponse.getList();
                        } catch (Exception e) {
                            e.printStackTrace();
                            msg.arg2 = 101;
                            return strRet;
                        }
                    } else {
                        msg.arg2 = 101;
                        Log.i("Novatek", "HTTP CODE:" + status.result);
                        return "Unknown";
                    }
                }
                case 19: {
                    if ("HTTPCODE OK".equals(status.result)) {
                        try {
                            ResponseParser.ParsedResponse parsedResponse = parser.parse(inputStream);
                            String batteryStatus = parsedResponse.getValue();
                            // parseInt on a null or non-numeric value throws
                            // NumberFormatException, which the first catch handles with arg2 101.
                            int level = Integer.parseInt(batteryStatus);
                            // Autoboxed to Boolean: 1 gives false, and every other integer, such
                            // as 0 or 2, gives true.
                            return level != 1;
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            msg.arg2 = 101;
                            return strRet;
                        } catch (Exception e) {
                            e.printStackTrace();
                            msg.arg2 = 101;
                            return strRet;
                        }
                    } else {
                        msg.arg2 = 101;
                        Log.i("Novatek", "HTTP CODE:" + status.result);
                        return "Unknown";
                    }
                }
                case 20: {
                    if ("HTTPCODE OK".equals(status.result)) {
                        try {
                            // A value with fewer than two comma fields makes parseTrim return null
                            // with arg2 still 100; non-numeric fields also return null, but with
                            // arg2 101.
                            return parseTrim(parser.parse(inputStream), msg, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                            msg.arg2 = 101;
                            return strRet;
                        }
                    } else {
                        Log.i("Novatek", "HTTP CODE:" + status.result);
                        msg.arg2 = 101;
                        return "Unknown";
                    }
                }
                case 25:
                case 26:
                case 28: {
                    if ("HTTPCODE OK".equals(status.result)) {
                        try {

                            ResponseParser.ParsedResponse parsedResponse = parser.parse(inputStream);
                            // If parseTrim returns null, setting success below throws
                            // NullPointerException, which the catch turns into the raw text with
                            // arg2 101.
                            AbsoluteTrimOffset absoluteTrimOffset = (AbsoluteTrimOffset) parseTrim(parsedResponse, msg, true);
                            // A nonzero camera code still returns the parsed offset, marked
                            // unsuccessful. arg2 stays 100 in that case.
                            absoluteTrimOffset.success = "0".equals(parsedResponse.getCode());
                            return absoluteTrimOffset;

                        } catch (Exception e) {
                            e.printStackTrace();
                            msg.arg2 = 101;
                            return strRet;
                        }
                    } else {
                        msg.arg2 = 101;
                        Log.i("Novatek", "HTTP CODE:" + status.result);
                        return "Unknown";
                    }
                }
                case 34: {
                    if ("HTTPCODE OK".equals(status.result)) {
                        // parseStringField sets arg2 to 101 for a nonzero camera code but still
                        // returns the value, so a mapped Integer may arrive with arg2 101. A parse
                        // exception returns the raw text, which maps to -1 unless the text is
                        // itself one of the listed digits.
                        final String result = parseStringField(msg, inputStream, strRet, parser);
                        if ("0".equals(result)) {
                            return 1;
                        } else if ("1".equals(result)) {
                            return 1;
                        } else if ("2".equals(result)) {
                            return 1;
                        } else if ("3".equals(result)) {
                            return 2;
                        } else if ("4".equals(result)) {
                            return 0;
                        } else {
                            return -1;
                        }
                    } else {
                        Log.i("Novatek", "HTTP CODE:" + status.result);
                        msg.arg2 = 101;
                        return "Unknown";
                    }
                }

                default:
                    break;
            }
            // Default case: the raw text is returned, and arg2 reflects only the HTTP status.
            return ret;
        }


        /**
         * Unlike parseSimpleString, this returns the response value rather than the code; the code
         * only decides whether arg2 becomes 101.
         */
        private String parseStringField(Message msg, InputStream inputStream, String strRet, ResponseParser parser) {
            String str = "";
            try {
                final ResponseParser.ParsedResponse parsedResponse = parser.parse(inputStream);
                final String code = parsedResponse.getCode();
                final String value = parsedResponse.getValue();
                str = value;
                if (!"0".equals(code)) {
                    msg.arg2 = 101;
                }
                return str;
            } catch (Exception e) {
                e.printStackTrace();
                msg.arg2 = 101;
                return strRet;
            }
        }

        /**
         * Reads the first two comma fields of the value as x and y and ignores any extra fields,
         * so "3,-2,9" gives (3, -2). absolute picks AbsoluteTrimOffset instead of TrimOffset. Null
         * is returned for a missing value, fewer than two fields or non-numeric fields, and only
         * the last of these marks arg2 as 101.
         */
        private CameraClient.TrimOffset parseTrim(ResponseParser.ParsedResponse parsedResponse, Message msg, boolean absolute) {

            String position = parsedResponse.getValue();
            if (position == null) {
                return null;
            }
            String[] results = position.split(",");
            if (results.length < 2) {
                return null;
            }
            try {
                int x = Integer.parseInt(results[0]);
                int y = Integer.parseInt(results[1]);
                TrimOffset trimOffset = null;
                if (absolute) {
                    trimOffset = new AbsoluteTrimOffset(x, y);
                } else {
                    trimOffset = new TrimOffset(x, y);
                }
                return trimOffset;

            } catch (NumberFormatException e) {
                Log.e("Novatek", "REQUEST_GET_TRIM error. " + e.getMessage());
                msg.arg2 = 101;
            }
            return null;
        }


        /**
         * Returns the camera code string, or the raw text if parsing throws. Any code other than
         * "0", including null, sets arg2 to 101.
         */
        private String parseSimpleString(Message msg, InputStream inputStream, String strRet, ResponseParser parser) {
            String str = "";
            try {
                final ResponseParser.ParsedResponse parsedResponse = parser.parse(inputStream);
                try {
                    str = parsedResponse.getCode();
                    if (!"0".equals(str)) {
                        msg.arg2 = 101;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    msg.arg2 = 101;
                    str = strRet;
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.arg2 = 101;
                    str = strRet;
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg.arg2 = 101;
                str = strRet;
            }
            return str;
        }

        /**
         * Builds a fresh Message rather than reusing msg, which the Looper recycles after
         * dispatch. what is always 1, while arg1 and arg2 carry the command number and the 100/101
         * outcome.
         */
        private void notifyReplyTo(Message msg, Object ret) {
            if (quit) {
                Log.i("Novatek", "I'm quit,no more notify sender");
                return;
            }

            if (msg.replyTo != null) {
                final Message reply = Message.obtain();
                reply.obj = ret;
                reply.arg1 = msg.arg1;
                reply.arg2 = msg.arg2;
                reply.what = 1;
                try {
                    msg.replyTo.send(reply);
                } catch (RemoteException e) {
                    Log.e("Novatek", "RemoteException messenger was killed");
                    quitLooper();
                }
            } else {
                Log.i("Novatek", "No Messenager was Found,notify abort");
            }
        }


        /**
         * Called before run() has prepared the Looper, this does nothing and leaves quit false, so
         * the thread still enters its loop afterwards.
         */
        public void quitLooper() {
            if (looper == null) {
                Log.i("Novatek", "Looper not running,namely,thread is not running");
                return;
            }
            looper.quit();
            quit = true;
        }

        @Override
        public void run() {
            setName("HttpRequest");
            Log.d("Novatek", "Http worker is about to run");
            // prepare must come before new Handler(callback), which binds to the current thread's
            // Looper. The Handler is assigned before notifyAll, so a woken poster finds it set.
            Looper.prepare();
            Log.d("Novatek", "Http worker prepared");
            looper = Looper.myLooper();
            handler = new Handler(callback);

            Log.d("Novatek", "Http worker syncing with UI thread");
            synchronized (lock) {
                lock.notifyAll();
            }
            Log.d("Novatek", "Http worker ready,start working");
            // Blocks here, dispatching messages, until quitLooper calls looper.quit().
            Looper.loop();
        }

    }


}
