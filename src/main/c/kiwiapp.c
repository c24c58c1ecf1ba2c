/*
 * kiwiapp: the native side of jp.draviria.android.sdk.KiwiBase. Each getter answers from a
 * setting, an environment variable of the same role; an unset one answers "".
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name)
{
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value ? value : "");
}

#define GETTER(method, name) \
    JNIEXPORT jstring JNICALL Java_jp_draviria_android_sdk_KiwiBase_##method(JNIEnv *env, jclass cls) \
    { return setting(env, name); }

GETTER(getAppId, "KIWI_APP_ID")
GETTER(getAppDir, "KIWI_APP_DIR")
GETTER(getConsumerKey, "KIWI_CONSUMER_KEY")
GETTER(getConsumerSecret, "KIWI_CONSUMER_SECRET")
GETTER(getFlagOfForceAuthDomainForSSL, "KIWI_FORCE_AUTH_DOMAIN_FOR_SSL")
GETTER(getReleaseEnv, "KIWI_RELEASE_ENV")
