package com.dalrorio.json;

import org.json.JSONObject;

/**
 * The MR100 camera's system parameters, from the reply to CMD_REQ_SYS_PARAM_GET:
 * PARAM {online, freeSpace, usedSpace, totalSpace (MiB), recording (0/1), recordTime (s)}.
 */
public class RecordStatus {
    public enum SdStatus {
        STS_SD_PLUG_OUT,
        STS_SD_PLUG_IN
    }

    private int sdOnline;
    private int sdFreeSpace;
    private int sdUsedSpace;
    private int sdTotalSpace;
    private boolean recording;
    private long startTime;

    public static RecordStatus fromJson(JSONObject json) {
        RecordStatus status = new RecordStatus();
        JSONObject param = json.optJSONObject("PARAM");
        if (param != null) {
            status.sdOnline = param.optInt("online");
            status.sdFreeSpace = param.optInt("freeSpace", -1);
            status.sdUsedSpace = param.optInt("usedSpace", -1);
            status.sdTotalSpace = param.optInt("totalSpace", -1);
            status.recording = param.optInt("recording") == 1;
            status.startTime = System.currentTimeMillis() - param.optLong("recordTime") * 1000L;
        }
        return status;
    }

    public void setSdOnline(int sdOnline) {
        this.sdOnline = sdOnline;
    }

    public void setSdFreeSpace(int sdFreeSpace) {
        this.sdFreeSpace = sdFreeSpace;
    }

    public void setSdUsedSpace(int sdUsedSpace) {
        this.sdUsedSpace = sdUsedSpace;
    }

    public void setSdTotalSpace(int sdTotalSpace) {
        this.sdTotalSpace = sdTotalSpace;
    }

    /**
     * The SD card's state, a SdStatus ordinal.
     */
    public int getSdStatus() {
        return sdOnline;
    }

    /**
     * The SD card's total space in MiB.
     */
    public long getTotalSpace() {
        return sdTotalSpace;
    }

    /**
     * The SD card's free space in MiB.
     */
    public long getFreeSpace() {
        return sdFreeSpace;
    }

    public boolean isRecording() {
        return recording;
    }

    public long getStartTime() {
        return startTime;
    }
}
