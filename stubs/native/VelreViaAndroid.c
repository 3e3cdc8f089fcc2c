/*
 * Stand-in for libVelreViaAndroid, the HD camera SDK's native P2P library behind
 * com.velrevia.sdk.VelreViaP2P. It holds only what the app calls: init and deinit of the two
 * P2P libraries (type 0 HIP2P*, type 1 HIXQP2P*). Init needs a server string and returns
 * handle 0 (ERROR_VELREVIA_SUCCESSFUL), or -5 (ERROR_VELREVIA_INVALID_PARAMETER) without one;
 * deinit returns 0, or -1 (ERROR_VELREVIA_NOT_INITIALIZED) when the library was not initialized.
 * No network is opened.
 */
#include <jni.h>

static int initialized[2];

static jint init(JNIEnv *env, int type, jbyteArray server)
{
    if (server == NULL || (*env)->GetArrayLength(env, server) == 0)
        return -5; /* ERROR_VELREVIA_INVALID_PARAMETER */
    initialized[type] = 1;
    return 0;
}

static jint deinit(int type)
{
    if (!initialized[type])
        return -1;
    initialized[type] = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_velrevia_sdk_VelreViaP2P_HIP2PInit(JNIEnv *env, jclass cls, jbyteArray server)
{
    return init(env, 0, server);
}

JNIEXPORT jint JNICALL Java_com_velrevia_sdk_VelreViaP2P_HIXQP2PInit(JNIEnv *env, jclass cls, jbyteArray server)
{
    return init(env, 1, server);
}

JNIEXPORT jint JNICALL Java_com_velrevia_sdk_VelreViaP2P_HIP2PDeInit(JNIEnv *env, jclass cls)
{
    return deinit(0);
}

JNIEXPORT jint JNICALL Java_com_velrevia_sdk_VelreViaP2P_HIXQP2PDeInit(JNIEnv *env, jclass cls)
{
    return deinit(1);
}
