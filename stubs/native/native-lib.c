/*
 * Stand-in for native-lib, the JNI library of com.ralrirex.lib.NativeHelper: the methods that the
 * app calls. The bike's cipher is not known here: the stand-in keeps the block size and padding
 * that the callers rely on (output in whole 16-byte blocks, PKCS#7 padding) and leaves the bytes
 * readable.
 */
#include <jni.h>
#include <string.h>

#define BLOCK 16

static jbyteArray copy_out(JNIEnv *env, const jbyte *data, jint len) {
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL && len > 0) {
        (*env)->SetByteArrayRegion(env, out, 0, len, data);
    }
    return out;
}

JNIEXPORT void JNICALL
Java_com_ralrirex_lib_NativeHelper_setDynamicKey(JNIEnv *env, jobject self, jbyteArray key) {
    /* the key only matters to a real cipher */
}

/* Pads to whole blocks: n bytes of value n, 1 to 16 of them. */
JNIEXPORT jbyteArray JNICALL
Java_com_ralrirex_lib_NativeHelper_calvadexEncry(JNIEnv *env, jobject self, jbyteArray bytes, jint len, jint keyType) {
    jint pad = BLOCK - len % BLOCK;
    jbyte buf[len + pad];
    (*env)->GetByteArrayRegion(env, bytes, 0, len, buf);
    memset(buf + len, pad, pad);
    return copy_out(env, buf, len + pad);
}

/* Takes the padding off again; data without valid padding comes back whole. */
JNIEXPORT jbyteArray JNICALL
Java_com_ralrirex_lib_NativeHelper_calvadexDecry(JNIEnv *env, jobject self, jbyteArray bytes, jint len, jint keyType) {
    if (len <= 0) {
        return NULL;
    }
    jbyte buf[len];
    (*env)->GetByteArrayRegion(env, bytes, 0, len, buf);
    jint pad = (unsigned char) buf[len - 1];
    if (len % BLOCK == 0 && pad >= 1 && pad <= BLOCK) {
        jint i;
        for (i = len - pad; i < len && buf[i] == pad; i++) {
        }
        if (i == len) {
            return copy_out(env, buf, len - pad);
        }
    }
    return copy_out(env, buf, len);
}

JNIEXPORT jbyteArray JNICALL
Java_com_ralrirex_lib_NativeHelper_calvadexDecryNoPadding(JNIEnv *env, jobject self, jbyteArray bytes, jint len, jint keyType) {
    jbyte buf[len > 0 ? len : 1];
    (*env)->GetByteArrayRegion(env, bytes, 0, len, buf);
    return copy_out(env, buf, len);
}
