/*
 * Shared by the native stand-ins in this folder: each forwards through JNI to a class of package
 * standin, taken from the class loader of the calling object's class (Robolectric's sandbox
 * loader), not from FindClass.
 */
#include <jni.h>

/* The class named name (e.g. "standin.SatSdk") as loaded by the class loader of the class cls, or NULL with an exception pending. */
static inline jclass standin_class(JNIEnv *env, jclass cls, const char *name)
{
	jclass classClass = (*env)->FindClass(env, "java/lang/Class");
	jmethodID getClassLoader = (*env)->GetMethodID(env, classClass, "getClassLoader", "()Ljava/lang/ClassLoader;");
	jobject loader = (*env)->CallObjectMethod(env, cls, getClassLoader);
	jclass loaderClass = (*env)->FindClass(env, "java/lang/ClassLoader");
	jmethodID loadClass = (*env)->GetMethodID(env, loaderClass, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
	jclass found = (jclass) (*env)->CallObjectMethod(env, loader, loadClass, (*env)->NewStringUTF(env, name));
	if ((*env)->ExceptionCheck(env)) {
		return NULL;
	}
	return found;
}

/* standin.CameraSearch.search(maker, duration) for the object thiz: the camera search libraries' one call. */
static inline jobjectArray camera_search(JNIEnv *env, jobject thiz, const char *maker, jint duration)
{
	jclass search = standin_class(env, (*env)->GetObjectClass(env, thiz), "standin.CameraSearch");
	if (search == NULL) {
		return NULL;
	}
	jmethodID searchMethod = (*env)->GetStaticMethodID(env, search, "search", "(Ljava/lang/String;I)[Ljava/lang/String;");
	if (searchMethod == NULL) {
		return NULL;
	}
	return (jobjectArray) (*env)->CallStaticObjectMethod(env, search, searchMethod, (*env)->NewStringUTF(env, maker), duration);
}
