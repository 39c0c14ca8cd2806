/*
 * Points an HTTP camera client at a device's web endpoints and turns some of its JSON replies into
 * plain strings. setUrls fills the shared URL and path fields. The command methods each build a
 * URL from baseUrl and hand it to postRequest together with a request code and a second number.
 * processResult switches on answer.arg1, whose cases 5 and 9 match the codes sent by
 * requestRecordTime and requestFreeSpace, to reshape the reply body before it is returned.
 */
package com.dalrorio.camera;

import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

class NuvotonCommand extends HttpCameraClient {

    @Override
    public void setUrls() {
        // baseUrl ends in a slash so that later suffixes such as "image.cgi" attach directly; it
        // must be set before photoUrl and movieUrl, which are built from it a few lines below.
        baseUrl = "http://" + droneAddress("192.168.100.1") + "/";
        rtspUrl = "rtsp://" + droneHost("192.168.100.1") + "/cam1/mpeg4";
        ipAddress = droneHost("192.168.100.1");
        photoUrl = baseUrl + "image.cgi";
        movieUrl = baseUrl + "video.cgi";
        // Each doubled backslash in the Java literal yields one backslash, and both paths end in a
        // separator so a file name can be appended.
        photoPath = "A:\\CARDV\\PHOTO\\";
        moviePath = "A:\\CARDV\\MOVIE\\";
        movieExt = ".MOV";
        photoExt = ".JPG";
    }

    @Override
    public void startRecord(Messenger messenger) {
        String url = baseUrl + "SkyEye/server.command?command=start_record_pipe&type=h264&pipe=0";
        // Codes 3 and 4 are the values that UsbCameraProvider routes to handleRecordResult, where
        // 3 marks a start.
        postRequest(url, messenger, 3, 302);
    }

    @Override
    public void takePhoto(Messenger messenger, int multipleShot) {
        String url = baseUrl + "server.command?command=snapshot&pipe=0";
        postRequest(url, messenger, 1, 302);
    }

    @Override
    public void requestFileList(CameraClient.FileListCallback cb) {
    }

    @Override
    public void stopRecord(Messenger messenger) {
        String url = baseUrl + "SkyEye/server.command?command=stop_record&type=h264&pipe=0";
        postRequest(url, messenger, 4, 302);
    }

    @Override
    public void setCameraMode(Messenger messenger, int mode) {

    }

    @Override
    public void requestRecordTime(Messenger messenger) {
        String url = baseUrl + "SkyEye/server.command?command=is_recording";
        postRequest(url, messenger, 5, 301);
    }

    @Override
    public void deleteFile(Messenger messenger, String path) {

    }

    @Override
    public void requestRecordingState(Messenger messenger) {

    }

    @Override
    public void setTime(Messenger messenger) {

    }

    @Override
    public void requestVersions(Messenger messenger) {

    }

    @Override
    public void requestFreeSpace(Messenger messenger) {
        String url = baseUrl + "SkyEye/GetStorageCapacity.ncgi";
        postRequest(url, messenger, 9, 303);
    }

    @Override
    public void requestBatteryLevel(Messenger messenger) {

    }

    @Override
    public void requestFlightStatus(Messenger messenger) {

    }

    @Override
    public void formatSdCard(Messenger messenger) {

    }

    @Override
    protected Object processResult(Message answer, Object raw, CameraClient.HttpResponse response) {
        Log.v("Nuvoton", "Commond : " + raw);
        // Only the codes listed below change the body; any other code keeps raw but still gets the
        // marker set at the end.
        switch (answer.arg1) {
            case 5:
                // A non-OK response is passed through untouched, and only an OK body is parsed as
                // JSON.
                if ("HTTPCODE OK".equals(response.result)) {
                    try {
                        // For example, {"value":1} becomes "true", and any other integer becomes
                        // "false".
                        JSONObject jObj = new JSONObject((String) raw);
                        // 向String对象中写入传过来的参数值
                        raw = String.valueOf(jObj.getInt("value") == 1);
                    } catch (JSONException e) {
                        // A malformed body or a missing key becomes an error string instead of an
                        // exception reaching the caller.
                        raw = "HTTPCODE Internal Error";
                    }
                }
                break;
            case 9:
                DecimalFormat fnum = new DecimalFormat("#.00");
                if ("HTTPCODE OK".equals(response.result)) {
                    try {
                        long available = new JSONObject((String) raw).getLong("available");
                        // The value is divided by 1024 twice and formatted with two decimals; for
                        // example, 5242880 gives "5.00" and 524288 gives ".50", since "#.00" drops
                        // a leading zero.
                        raw = fnum.format((float) ((float) (available / 1024.0) / 1024.0));
                    } catch (JSONException e) {
                        raw = "HTTPCODE Internal Error";
                    }
                }
                break;
            case 14:
                if ("HTTPCODE OK".equals(response.result)) {
                    try {
                        JSONObject jObj = new JSONObject((String) raw);
                        // 向String对象中写入传过来的参数值
                        raw = String.valueOf(jObj.getInt("value"));
                    } catch (JSONException e) {
                        raw = "HTTPCODE Internal Error";
                    }
                }
                break;
            default:
                break;
        }
        // Every path sets this marker, including non-OK responses and parse failures.
        response.result = "special_response_handled";
        return raw;
    }
}
