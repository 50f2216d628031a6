/*
 * Stand-in for the SAT SDK (libsat-sdk-jni.so). Each native method of com.syvavio.sat.SatManagerJni
 * that the app calls forwards through JNI to the static method of the same name of standin.SatSdk,
 * which does the work; the ones nothing calls (setDebug, removeTunnelSession, the Google Drive
 * calls) are left out.
 */
#include "standin-jni.h"

#define STR "Ljava/lang/String;"
#define HANDLER "Lcom/syvavio/sat/SatManagerJni$OnP2pServiceMonitorHandler;"

/* The static method name/signature of standin.SatSdk for the object thiz, or NULL with an exception pending. */
static jmethodID method(JNIEnv *env, jobject thiz, jclass *found, const char *name, const char *signature)
{
	*found = standin_class(env, (*env)->GetObjectClass(env, thiz), "standin.SatSdk");
	if (*found == NULL) {
		return NULL;
	}
	return (*env)->GetStaticMethodID(env, *found, name, signature);
}

JNIEXPORT jstring JNICALL
Java_com_syvavio_sat_SatManagerJni_getOemId(JNIEnv *env, jobject thiz)
{
	jclass c;
	jmethodID m = method(env, thiz, &c, "getOemId", "()" STR);
	return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, c, m);
}

JNIEXPORT void JNICALL
Java_com_syvavio_sat_SatManagerJni_init(JNIEnv *env, jobject thiz, jstring oemId, jstring privateKey)
{
	jclass c;
	jmethodID m = method(env, thiz, &c, "init", "(" STR STR ")V");
	if (m != NULL) {
		(*env)->CallStaticVoidMethod(env, c, m, oemId, privateKey);
	}
}

JNIEXPORT jstring JNICALL
Java_com_syvavio_sat_SatManagerJni_getSatServer(JNIEnv *env, jobject thiz)
{
	jclass c;
	jmethodID m = method(env, thiz, &c, "getSatServer", "()" STR);
	return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, c, m);
}

JNIEXPORT void JNICALL
Java_com_syvavio_sat_SatManagerJni_initSatService(JNIEnv *env, jobject thiz, jstring username, jstring password)
{
	jclass c;
	jmethodID m = method(env, thiz, &c, "initSatService", "(" STR STR ")V");
	if (m != NULL) {
		(*env)->CallStaticVoidMethod(env, c, m, username, password);
	}
}

JNIEXPORT jstring JNICALL
Java_com_syvavio_sat_SatManagerJni_getDeviceEntryList(JNIEnv *env, jobject thiz, jstring datasetIds)
{
	jclass c;
	jmethodID m = method(env, thiz, &c, "getDeviceEntryList", "(" STR ")" STR);
	return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, c, m, datasetIds);
}

JNIEXPORT jstring JNICALL
Java_com_syvavio_sat_SatManagerJni_startP2pService(JNIEnv *env, jobject thiz, jobject handler, jstring configCacheFilePath)
{
	jclass c;
	jmethodID m = method(env, thiz, &c, "startP2pService", "(" HANDLER STR ")" STR);
	return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, c, m, handler, configCacheFilePath);
}

JNIEXPORT void JNICALL
Java_com_syvavio_sat_SatManagerJni_stopP2pService(JNIEnv *env, jobject thiz)
{
	jclass c;
	jmethodID m = method(env, thiz, &c, "stopP2pService", "()V");
	if (m != NULL) {
		(*env)->CallStaticVoidMethod(env, c, m);
	}
}

JNIEXPORT jstring JNICALL
Java_com_syvavio_sat_SatManagerJni_addTunnelSession(JNIEnv *env, jobject thiz, jstring deviceUid, jint devicePort)
{
	jclass c;
	jmethodID m = method(env, thiz, &c, "addTunnelSession", "(" STR "I)" STR);
	return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, c, m, deviceUid, devicePort);
}

JNIEXPORT jstring JNICALL
Java_com_syvavio_sat_SatManagerJni_addTunnelLink(JNIEnv *env, jobject thiz, jstring deviceUid)
{
	jclass c;
	jmethodID m = method(env, thiz, &c, "addTunnelLink", "(" STR ")" STR);
	return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, c, m, deviceUid);
}

JNIEXPORT jstring JNICALL
Java_com_syvavio_sat_SatManagerJni_removeTunnelLink(JNIEnv *env, jobject thiz, jstring deviceUid)
{
	jclass c;
	jmethodID m = method(env, thiz, &c, "removeTunnelLink", "(" STR ")" STR);
	return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, c, m, deviceUid);
}

JNIEXPORT void JNICALL
Java_com_syvavio_sat_SatManagerJni_destroySatService(JNIEnv *env, jobject thiz)
{
	jclass c;
	jmethodID m = method(env, thiz, &c, "destroySatService", "()V");
	if (m != NULL) {
		(*env)->CallStaticVoidMethod(env, c, m);
	}
}
