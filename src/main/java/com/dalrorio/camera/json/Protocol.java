package com.dalrorio.camera.json;

/**
 * The MR100 camera's JSON protocol: a request's "CMD" and a reply's "CMD" are CmdType ordinals, a
 * report's "REPORT" a MsgType ordinal.
 */
public class Protocol {
    public enum CmdType {
        CMD_REQ_VID_ENC_CAPTURE,
        CMD_REQ_VID_ENC_START,
        CMD_REQ_VID_ENC_STOP,
        CMD_REQ_SYS_PARAM_GET,
        CMD_REQ_DATE_TIME_SET,
        CMD_REQ_DISK_THUMBNAIL_LIST_GET,
        CMD_REQ_DISK_FILE_DEL,
        CMD_REQ_FIRMWARE_UPDATE,
        CMD_REQ_FORMAT,
        CMD_REQ_WIFI_RSSI_START,
        CMD_REQ_WIFI_RSSI_STOP,
        CMD_REQ_MAX
    }

    public enum MsgType {
        MSG_SDCARE,
        MSG_RSSI,
        MSG_MAX
    }
}
