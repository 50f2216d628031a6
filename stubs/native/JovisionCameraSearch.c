/*
 * Stand-in for the Jovision camera search library (libJovisionCameraSearch.so). The native method of
 * com.torvotro.android.babymonitor.oem.LibIpCam forwards through JNI to
 * standin.CameraSearch.search("Jovision", duration), which probes the camera addresses of a setting
 * over UDP. The class is taken from the calling object's class loader (Robolectric's sandbox
 * loader), not from FindClass.
 */
#include <jni.h>

JNIEXPORT jobjectArray JNICALL
Java_com_torvotro_android_babymonitor_oem_LibIpCam_getJovisionCameraIp(JNIEnv *env, jobject thiz, jint param)
{
	jclass classClass = (*env)->FindClass(env, "java/lang/Class");
	jmethodID getClassLoader = (*env)->GetMethodID(env, classClass, "getClassLoader", "()Ljava/lang/ClassLoader;");
	jobject loader = (*env)->CallObjectMethod(env, (*env)->GetObjectClass(env, thiz), getClassLoader);
	jclass loaderClass = (*env)->FindClass(env, "java/lang/ClassLoader");
	jmethodID loadClass = (*env)->GetMethodID(env, loaderClass, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
	jclass search = (jclass) (*env)->CallObjectMethod(env, loader, loadClass, (*env)->NewStringUTF(env, "standin.CameraSearch"));
	if ((*env)->ExceptionCheck(env)) {
		return NULL;
	}
	jmethodID searchMethod = (*env)->GetStaticMethodID(env, search, "search", "(Ljava/lang/String;I)[Ljava/lang/String;");
	if (searchMethod == NULL) {
		return NULL;
	}
	return (jobjectArray) (*env)->CallStaticObjectMethod(env, search, searchMethod, (*env)->NewStringUTF(env, "Jovision"), param);
}
