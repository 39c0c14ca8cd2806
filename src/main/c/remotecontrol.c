/* libremotecontrol: the native part of com.dalrorio.rc (the control frame's encoding). */
#include <jni.h>
