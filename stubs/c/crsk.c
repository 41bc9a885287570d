/* Stand-in for the key that the original libalrira keeps hidden: Constants.crsk() returns the COMPAT_KEY
 * environment variable, or "" when it is unset */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL Java_com_MelmeTra_Fummy_utilities_Constants_crsk(JNIEnv *env, jobject thiz) {
    const char *key = getenv("COMPAT_KEY");
    return (*env)->NewStringUTF(env, key ? key : "");
}
