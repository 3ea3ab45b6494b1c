/*
 * Stand-in for the USB key's native library safekey (libsafekey.so), not the real device driver:
 * a thin JNI bridge that hands each native method of com.ralvalor.SafeKey.JNIAPI that UsbKeyUtil
 * calls to the static method of the same name in the Java class standin.SafeKeyStandIn, which
 * does the work. Built by the README's command into target/native.
 */
#include <jni.h>
#include <stdarg.h>

#define XKR_MALLOC_FALID (-95)
#define XKR_UNKNOWN (-100)

static jint forward(JNIEnv *env, const char *name, const char *signature, ...)
{
    jclass cls = (*env)->FindClass(env, "standin/SafeKeyStandIn");
    if (cls == NULL) {
        return XKR_MALLOC_FALID;
    }
    jmethodID method = (*env)->GetStaticMethodID(env, cls, name, signature);
    if (method == NULL) {
        return XKR_MALLOC_FALID;
    }
    va_list args;
    va_start(args, signature);
    jint ret = (*env)->CallStaticIntMethodV(env, cls, method, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return XKR_UNKNOWN;
    }
    return ret;
}

#define PUBKEY "Lcom/ralvalor/SafeKey/XDJA_SM2_PUBKEY;"

JNIEXPORT jint JNICALL Java_com_ralvalor_SafeKey_JNIAPI_EnumDev(JNIEnv *env, jobject self, jint type, jintArray count)
{
    return forward(env, "EnumDev", "(I[I)I", type, count);
}

JNIEXPORT jint JNICALL Java_com_ralvalor_SafeKey_JNIAPI_OpenDev(JNIEnv *env, jobject self, jint index, jlongArray dev)
{
    return forward(env, "OpenDev", "(I[J)I", index, dev);
}

JNIEXPORT jint JNICALL Java_com_ralvalor_SafeKey_JNIAPI_GenRandom(JNIEnv *env, jobject self, jlong dev, jint len, jbyteArray out)
{
    return forward(env, "GenRandom", "(JI[B)I", dev, len, out);
}

JNIEXPORT jint JNICALL Java_com_ralvalor_SafeKey_JNIAPI_VerifyPIN(JNIEnv *env, jobject self, jlong dev, jint role,
        jbyteArray pin, jint pinLen)
{
    return forward(env, "VerifyPIN", "(JI[BI)I", dev, role, pin, pinLen);
}

JNIEXPORT jint JNICALL Java_com_ralvalor_SafeKey_JNIAPI_GetDevInfo(JNIEnv *env, jobject self, jlong dev, jobject info)
{
    return forward(env, "GetDevInfo", "(JLcom/ralvalor/SafeKey/XDJA_DEVINFO;)I", dev, info);
}

JNIEXPORT jint JNICALL Java_com_ralvalor_SafeKey_JNIAPI_CreateFile(JNIEnv *env, jobject self, jlong dev, jobject file)
{
    return forward(env, "CreateFile", "(JLcom/ralvalor/SafeKey/XDJA_FILE;)I", dev, file);
}

JNIEXPORT jint JNICALL Java_com_ralvalor_SafeKey_JNIAPI_WriteFile(JNIEnv *env, jobject self, jlong dev, jbyteArray id,
        jint offset, jint len, jbyteArray in)
{
    return forward(env, "WriteFile", "(J[BII[B)I", dev, id, offset, len, in);
}

JNIEXPORT jint JNICALL Java_com_ralvalor_SafeKey_JNIAPI_ReadFile(JNIEnv *env, jobject self, jlong dev, jbyteArray id,
        jint offset, jint len, jbyteArray out)
{
    return forward(env, "ReadFile", "(J[BII[B)I", dev, id, offset, len, out);
}

JNIEXPORT jint JNICALL Java_com_ralvalor_SafeKey_JNIAPI_SM2Encrypt(JNIEnv *env, jobject self, jlong dev, jbyteArray keyId,
        jobject pubKey, jbyteArray in, jint inLen, jbyteArray out, jintArray outLen)
{
    return forward(env, "SM2Encrypt", "(J[B" PUBKEY "[BI[B[I)I", dev, keyId, pubKey, in, inLen, out, outLen);
}

JNIEXPORT jint JNICALL Java_com_ralvalor_SafeKey_JNIAPI_SM2Decrypt(JNIEnv *env, jobject self, jlong dev, jbyteArray keyId,
        jbyteArray in, jint inLen, jbyteArray out, jintArray outLen)
{
    return forward(env, "SM2Decrypt", "(J[B[BI[B[I)I", dev, keyId, in, inLen, out, outLen);
}

JNIEXPORT jint JNICALL Java_com_ralvalor_SafeKey_JNIAPI_SM2Sign(JNIEnv *env, jobject self, jlong dev, jbyteArray pubKeyId,
        jbyteArray priKeyId, jint hashType, jbyteArray in, jint inLen, jbyteArray out, jintArray outLen)
{
    return forward(env, "SM2Sign", "(J[B[BI[BI[B[I)I", dev, pubKeyId, priKeyId, hashType, in, inLen, out, outLen);
}

JNIEXPORT jint JNICALL Java_com_ralvalor_SafeKey_JNIAPI_SM2SignVerify(JNIEnv *env, jobject self, jlong dev, jbyteArray keyId,
        jint hashType, jobject pubKey, jbyteArray in, jint inLen, jbyteArray sign)
{
    return forward(env, "SM2SignVerify", "(J[BI" PUBKEY "[BI[B)I", dev, keyId, hashType, pubKey, in, inLen, sign);
}

JNIEXPORT jint JNICALL Java_com_ralvalor_SafeKey_JNIAPI_ReadSm2PubKey(JNIEnv *env, jobject self, jlong dev, jbyteArray keyId,
        jobject pubKey)
{
    return forward(env, "ReadSm2PubKey", "(J[B" PUBKEY ")I", dev, keyId, pubKey);
}
