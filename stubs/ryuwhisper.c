/*
 * Stand-in for the app's native speech library (libryuwhisper): no speech engine or model can be
 * had on this host, so transcribe hears no words and answers with an empty JSON word list.
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_com_mivivel_clipping_Whisper_transcribe(JNIEnv *env, jclass cls, jstring model, jfloatArray pcm,
                                             jstring lang, jint threads) {
    static const jbyte empty[] = {'[', ']'};
    jbyteArray out = (*env)->NewByteArray(env, 2);
    if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, 2, empty);
    return out;
}
