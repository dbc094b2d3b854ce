/*
 * Stand-in for the game's native engine libcsgame, which cannot be had here. It implements every
 * native that org.cs.lib.CrazySpriteLib declares: each one but nativeRender prints one line with its
 * name and the arguments it got to standard output (through System.out), and answers the plainest
 * value. It renders nothing and runs no game.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void say(JNIEnv *env, const char *line)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jfieldID outId = (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, sys, outId);
	jclass ps = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, ps, "println", "(Ljava/lang/String;)V");
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, out, println, text);
}

/* Appends a Java string (or "null") to buf. */
static void put(JNIEnv *env, char *buf, size_t size, jstring s)
{
	const char *chars;
	if (s == NULL) {
		strncat(buf, "null", size - strlen(buf) - 1);
		return;
	}
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	strncat(buf, chars, size - strlen(buf) - 1);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_org_cs_lib_CrazySpriteLib_##name
#define ARGS JNIEnv *env, jclass cls
#define LINE(fmt, ...) do { char l[512]; snprintf(l, sizeof l, fmt, __VA_ARGS__); say(env, l); } while (0)

FN(jint, nativeGetPackFileAmount)(ARGS) { say(env, "nativeGetPackFileAmount()"); return 0; }
FN(jboolean, nativeInit)(ARGS, jint w, jint h) { LINE("nativeInit(%d, %d)", w, h); return JNI_TRUE; }
FN(void, nativeResize)(ARGS, jint w, jint h) { LINE("nativeResize(%d, %d)", w, h); }
FN(void, nativeRender)(ARGS) { }
FN(jboolean, nativeCheckExitNoticeAvailable)(ARGS) { say(env, "nativeCheckExitNoticeAvailable()"); return JNI_FALSE; }
FN(void, nativePointerPressed)(ARGS, jint x, jint y, jint id) { LINE("nativePointerPressed(%d, %d, %d)", x, y, id); }
FN(void, nativePointerDragged)(ARGS, jint x, jint y, jint id) { LINE("nativePointerDragged(%d, %d, %d)", x, y, id); }
FN(void, nativePointerReleased)(ARGS, jint x, jint y, jint id) { LINE("nativePointerReleased(%d, %d, %d)", x, y, id); }
FN(void, nativeOnBackKeyDown)(ARGS) { say(env, "nativeOnBackKeyDown()"); }
FN(void, nativePause)(ARGS) { say(env, "nativePause()"); }
FN(void, nativeResume)(ARGS) { say(env, "nativeResume()"); }
FN(jboolean, nativeCheckSafeFinish)(ARGS) { say(env, "nativeCheckSafeFinish()"); return JNI_TRUE; }
FN(void, nativeDone)(ARGS) { say(env, "nativeDone()"); }
FN(void, nativeCancelUpdateApk)(ARGS) { say(env, "nativeCancelUpdateApk()"); }
FN(void, nativeGuiControlCancelFocus)(ARGS) { say(env, "nativeGuiControlCancelFocus()"); }
FN(void, nativeNotifyRepairComplete)(ARGS) { say(env, "nativeNotifyRepairComplete()"); }
FN(void, nativeSetUnzipPackProgress)(ARGS, jfloat p) { LINE("nativeSetUnzipPackProgress(%g)", (double) p); }

FN(jstring, nativeGetMessage)(ARGS) { say(env, "nativeGetMessage()"); return (*env)->NewStringUTF(env, ""); }
FN(jstring, nativeGetRoleInfoMessage)(ARGS) { say(env, "nativeGetRoleInfoMessage()"); return (*env)->NewStringUTF(env, ""); }

/* One or two string arguments: "name(a)" or "name(a, b)". */
static void strings(JNIEnv *env, const char *name, jstring a, jstring b, int two)
{
	char l[2048];
	snprintf(l, sizeof l, "%s(", name);
	put(env, l, sizeof l, a);
	if (two) {
		strncat(l, ", ", sizeof l - strlen(l) - 1);
		put(env, l, sizeof l, b);
	}
	strncat(l, ")", sizeof l - strlen(l) - 1);
	say(env, l);
}

FN(void, nativeOnLoginComplete)(ARGS, jstring info) { strings(env, "nativeOnLoginComplete", info, NULL, 0); }
FN(void, nativeNotifyPaySuccess)(ARGS, jstring code, jstring wml) { strings(env, "nativeNotifyPaySuccess", code, wml, 1); }
FN(void, nativeSetDefaultPath)(ARGS, jstring packet, jstring persistence, jobject assets)
{
	strings(env, "nativeSetDefaultPath", packet, persistence, 1);
}
FN(void, nativeSetPaths)(ARGS, jstring sd) { strings(env, "nativeSetPaths", sd, NULL, 0); }
FN(void, nativeSetPersistencePath)(ARGS, jstring path) { strings(env, "nativeSetPersistencePath", path, NULL, 0); }
FN(void, nativeSendGameEvent)(ARGS, jstring event, jstring data) { strings(env, "nativeSendGameEvent", event, data, 1); }
FN(void, nativeSendResult)(ARGS, jstring result) { strings(env, "nativeSendResult", result, NULL, 0); }

/* The edit box text arrives as UTF-8 bytes; decoded as UTF-8 for the line. */
FN(void, nativeSetEditboxText)(ARGS, jbyteArray bytes)
{
	jclass str = (*env)->FindClass(env, "java/lang/String");
	jmethodID ctor = (*env)->GetMethodID(env, str, "<init>", "([BLjava/lang/String;)V");
	jstring text = (jstring) (*env)->NewObject(env, str, ctor, bytes, (*env)->NewStringUTF(env, "UTF-8"));
	strings(env, "nativeSetEditboxText", text, NULL, 0);
}
