/*
 * Stand-in for the host's native braille engine libCFBraille.so, which no registry serves. It
 * gives BrailleEngine's native methods their JNI entry points and translates nothing: it has no
 * braille tables and speaks no display protocol. A message's text goes to the display unchanged
 * (UTF-8) through the engine's writeData, each byte the display sends comes back as a typed
 * character through simulateChar, and connecting accepts any protocol, so the engine's Java side
 * reports the connection and the disconnection through its callbacks.
 */
#include <jni.h>

#define ENGINE(name) Java_es_cylatro_android_lib_accessibility_braille_BrailleEngine_##name

JNIEXPORT jboolean JNICALL ENGINE(initialize)(JNIEnv *env, jobject engine)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL ENGINE(uninitialize)(JNIEnv *env, jobject engine)
{
    return JNI_TRUE;
}

/* No tables and no translation grades, so there are no settings to load. */
JNIEXPORT void JNICALL ENGINE(loadBrailleSettings)(JNIEnv *env, jobject engine)
{
}

JNIEXPORT jboolean JNICALL ENGINE(loadProtocol)(JNIEnv *env, jobject engine, jstring protocol, jstring device)
{
    return protocol != NULL ? JNI_TRUE : JNI_FALSE;
}

/* Writes the message's text to the display as it is; messages without text write nothing. */
JNIEXPORT void JNICALL ENGINE(addMessage)(JNIEnv *env, jobject engine, jobject message)
{
    jclass type = (*env)->GetObjectClass(env, message);
    jstring text = (jstring) (*env)->GetObjectField(env, message,
            (*env)->GetFieldID(env, type, "mText", "Ljava/lang/String;"));
    if (text == NULL)
        return;
    jmethodID getBytes = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, text), "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray data = (jbyteArray) (*env)->CallObjectMethod(env, text, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    if (data == NULL)
        return;
    jmethodID writeData = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, engine), "writeData", "([B)Z");
    (*env)->CallBooleanMethod(env, engine, writeData, data);
}

JNIEXPORT jboolean JNICALL ENGINE(onConnected)(JNIEnv *env, jobject engine)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL ENGINE(onDisconnected)(JNIEnv *env, jobject engine)
{
    return JNI_TRUE;
}

/* Starts no timers, so none fire. */
JNIEXPORT void JNICALL ENGINE(onTimer)(JNIEnv *env, jobject engine, jint timer)
{
}

/* Each byte from the display is the character typed on it (ISO-8859-1). */
JNIEXPORT void JNICALL ENGINE(onDataReceived)(JNIEnv *env, jobject engine, jbyte data)
{
    jmethodID simulateChar = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, engine), "simulateChar", "(C)V");
    (*env)->CallVoidMethod(env, engine, simulateChar, (jchar) (unsigned char) data);
}
