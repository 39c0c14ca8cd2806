/* libremotecontrol: the native part of com.dalrorio.rc (the control frame's encoding). */
#include <jni.h>

/*
 * The control frame, 16 bytes: 0xA5; roll, pitch, yaw and throttle in thousandths, signed 16-bit
 * little-endian; mode, flight state, trim roll and trim pitch, a byte each; the flags (bit 0 follow
 * mode, bits 1 and 2 the two options); the XOR of bytes 1 to 13; 0x5A.
 */
static void put_stick(jbyte *frame, int at, jfloat value) {
    int n = (int) (value * 1000.0f + (value < 0 ? -0.5f : 0.5f));
    if (n > 32767) n = 32767;
    if (n < -32767) n = -32767;
    frame[at] = (jbyte) (n & 0xff);
    frame[at + 1] = (jbyte) ((n >> 8) & 0xff);
}

JNIEXPORT jbyteArray JNICALL Java_com_dalrorio_rc_SendControlData_encode(JNIEnv *env, jclass cls,
        jfloat roll, jfloat pitch, jfloat yaw, jfloat throttle, jint mode, jint flightState,
        jint trimRoll, jint trimPitch, jboolean followMode, jboolean option1, jboolean option2) {
    jbyte frame[16];
    jbyte check = 0;
    int i;
    frame[0] = (jbyte) 0xA5;
    put_stick(frame, 1, roll);
    put_stick(frame, 3, pitch);
    put_stick(frame, 5, yaw);
    put_stick(frame, 7, throttle);
    frame[9] = (jbyte) mode;
    frame[10] = (jbyte) flightState;
    frame[11] = (jbyte) trimRoll;
    frame[12] = (jbyte) trimPitch;
    frame[13] = (jbyte) ((followMode ? 1 : 0) | (option1 ? 2 : 0) | (option2 ? 4 : 0));
    for (i = 1; i < 14; i++) check ^= frame[i];
    frame[14] = check;
    frame[15] = (jbyte) 0x5A;
    jbyteArray result = (*env)->NewByteArray(env, 16);
    (*env)->SetByteArrayRegion(env, result, 0, 16, frame);
    return result;
}
