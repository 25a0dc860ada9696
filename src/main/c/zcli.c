/*
 * libzcli: the native part of zero.cics.entrypoints.NativeUtils.
 */
#include <jni.h>
#include <sys/types.h>
#include <sys/stat.h>

/* Sets the process umask and returns the previous one. */
JNIEXPORT jint JNICALL Java_zero_cics_entrypoints_NativeUtils_setUmask(JNIEnv *env, jobject self, jint mask)
{
	return (jint) umask((mode_t) mask);
}
