/*
 * Stand-in for the maker's native signature library "gd", which can't be had here.
 * It always refuses: the expected signatures match no SHA-1 fingerprint, the final check
 * answers false and there is no secure key.
 */
#include <jni.h>

static jstring none(JNIEnv *env) { return (*env)->NewStringUTF(env, ""); }

JNIEXPORT jstring JNICALL Java_dev_dev7_appgd_GDController_getReleaseSign(JNIEnv *env, jclass c) { return none(env); }
JNIEXPORT jstring JNICALL Java_dev_dev7_appgd_GDController_getDebugSign(JNIEnv *env, jclass c) { return none(env); }
JNIEXPORT jstring JNICALL Java_dev_dev7_appgd_GDController_getGoogleSign(JNIEnv *env, jclass c) { return none(env); }
JNIEXPORT jstring JNICALL Java_dev_dev7_appgd_GDController_getSecureKey(JNIEnv *env, jclass c) { return none(env); }
JNIEXPORT jboolean JNICALL Java_dev_dev7_appgd_GDController_signChecked(JNIEnv *env, jclass c) { return JNI_FALSE; }
