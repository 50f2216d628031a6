/*
 * Stand-in for the Jovision camera search library (libJovisionCameraSearch.so). The native method of
 * com.torvotro.android.babymonitor.oem.LibIpCam forwards through JNI to
 * standin.CameraSearch.search("Jovision", duration), which probes the camera addresses of a setting
 * over UDP.
 */
#include "standin-jni.h"

JNIEXPORT jobjectArray JNICALL
Java_com_torvotro_android_babymonitor_oem_LibIpCam_getJovisionCameraIp(JNIEnv *env, jobject thiz, jint param)
{
	return camera_search(env, thiz, "Jovision", param);
}
