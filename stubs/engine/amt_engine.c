/*
 * Stand-in for the game's native engine library (libamt.so), which is not part of this project.
 * It implements com.evriren.AMTRoot's natives plainly: init keeps what it is given, storage space
 * comes from statvfs, and the seconds the engine asks to run in the background come from a
 * stand-in setting (default 0). It reports every call it gets on standard error, so a run shows
 * what the engine was told, and keeps those reports for stubs.EngineStandIn.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/statvfs.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *reports;
static size_t reports_len, reports_cap;
static int background_seconds;
static char device_id[128], files_path[512];

static void report(const char *format, ...)
{
	char line[4096];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	fprintf(stderr, "[engine] %s\n", line);
	pthread_mutex_lock(&lock);
	size_t n = strlen(line);
	if (reports_len + n + 2 > reports_cap) {
		reports_cap = (reports_len + n + 2) * 2;
		reports = realloc(reports, reports_cap);
	}
	memcpy(reports + reports_len, line, n);
	reports_len += n;
	reports[reports_len++] = '\n';
	reports[reports_len] = 0;
	pthread_mutex_unlock(&lock);
}

/* Copies a Java string into out ("null" for none). */
static const char *str(JNIEnv *env, jstring s, char *out, size_t size)
{
	if (!s) {
		snprintf(out, size, "null");
		return out;
	}
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(out, size, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return out;
}

/* Joins a Java string array with commas. */
static const char *join(JNIEnv *env, jobjectArray array, char *out, size_t size)
{
	out[0] = 0;
	jsize count = array ? (*env)->GetArrayLength(env, array) : 0;
	for (jsize i = 0; i < count; i++) {
		char item[256];
		jstring s = (jstring)(*env)->GetObjectArrayElement(env, array, i);
		str(env, s, item, sizeof item);
		snprintf(out + strlen(out), size - strlen(out), "%s%s", i ? "," : "", item);
	}
	return out;
}

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_evriren_AMTRoot_##name

NATIVE(jboolean, init)(JNIEnv *env, jclass c, jobject assets, jstring files, jstring cache,
	jstring storage, jstring deviceId, jstring advertisingId, jstring androidId, jstring extra,
	jfloat density, jint width, jint height)
{
	char cache_path[512], storage_path[512], ad_id[128], android_id[128];
	str(env, files, files_path, sizeof files_path);
	str(env, deviceId, device_id, sizeof device_id);
	report("init files=%s cache=%s storage=%s deviceId=%s advertisingId=%s androidId=%s "
		"density=%.2f size=%dx%d", files_path, str(env, cache, cache_path, sizeof cache_path),
		str(env, storage, storage_path, sizeof storage_path), device_id,
		str(env, advertisingId, ad_id, sizeof ad_id), str(env, androidId, android_id, sizeof android_id),
		density, width, height);
	return JNI_TRUE;
}

NATIVE(void, process)(JNIEnv *env, jclass c) { report("process"); }
NATIVE(void, shutdown)(JNIEnv *env, jclass c) { report("shutdown"); }
NATIVE(void, release)(JNIEnv *env, jclass c) { report("release"); }
NATIVE(void, onActivate)(JNIEnv *env, jclass c) { report("onActivate"); }
NATIVE(void, onDeactivate)(JNIEnv *env, jclass c) { report("onDeactivate"); }
NATIVE(void, onEnterBackground)(JNIEnv *env, jclass c) { report("onEnterBackground"); }
NATIVE(void, onResumeForeground)(JNIEnv *env, jclass c) { report("onResumeForeground"); }
NATIVE(void, onBackBtnPressed)(JNIEnv *env, jclass c) { report("onBackBtnPressed"); }

NATIVE(jint, multiplayerNeedRunInBg)(JNIEnv *env, jclass c)
{
	report("multiplayerNeedRunInBg -> %d", background_seconds);
	return background_seconds;
}

NATIVE(jlong, getAvailableStorageSpace)(JNIEnv *env, jclass c, jstring path)
{
	char p[512];
	struct statvfs fs;
	jlong space = statvfs(str(env, path, p, sizeof p), &fs) == 0 ? (jlong)fs.f_bavail * fs.f_frsize : 0;
	report("getAvailableStorageSpace %s -> %lld", p, (long long)space);
	return space;
}

NATIVE(void, initFonts)(JNIEnv *env, jclass c, jobject assets) { report("initFonts"); }

NATIVE(void, analyticsLogEvent)(JNIEnv *env, jclass c, jint backend, jstring name, jstring params)
{
	char n[256], p[512];
	report("analyticsLogEvent %d %s %s", backend, str(env, name, n, sizeof n), str(env, params, p, sizeof p));
}

NATIVE(void, analyticsSetCustomParam)(JNIEnv *env, jclass c, jint backend, jstring name, jstring value)
{
	char n[256], v[512];
	report("analyticsSetCustomParam %d %s=%s", backend, str(env, name, n, sizeof n), str(env, value, v, sizeof v));
}

NATIVE(void, onTouch)(JNIEnv *env, jclass c, jint action, jfloat x, jfloat y)
{
	report("onTouch action=%d x=%.0f y=%.0f", action, x, y);
}

NATIVE(void, onLocalNotification)(JNIEnv *env, jclass c, jint tag)
{
	report("onLocalNotification tag=%d", tag);
}

NATIVE(void, onProductInfoResult)(JNIEnv *env, jclass c, jobjectArray ids, jobjectArray titles,
	jobjectArray prices, jbooleanArray available, jlong address)
{
	char i[1024], t[1024], p[1024];
	report("onProductInfoResult address=%lld ids=%s titles=%s prices=%s", (long long)address,
		join(env, ids, i, sizeof i), join(env, titles, t, sizeof t), join(env, prices, p, sizeof p));
}

NATIVE(void, onPurchasesResult)(JNIEnv *env, jclass c, jobjectArray ids, jintArray states,
	jobjectArray itemIds, jobjectArray receipts, jobjectArray messages, jlong address)
{
	char i[1024], it[1024], s[256] = "", r[1024] = "";
	jsize count = (*env)->GetArrayLength(env, states);
	jint *state = (*env)->GetIntArrayElements(env, states, NULL);
	for (jsize k = 0; k < count; k++) {
		static const char *names[] = {"PURCHASED", "CANCELED"};
		snprintf(s + strlen(s), sizeof s - strlen(s), "%s%s", k ? "," : "", names[state[k] & 1]);
		jbyteArray receipt = (jbyteArray)(*env)->GetObjectArrayElement(env, receipts, k);
		jsize len = (*env)->GetArrayLength(env, receipt);
		size_t at = strlen(r);
		if (k)
			r[at++] = ',';
		if (at + len + 1 < sizeof r) {
			(*env)->GetByteArrayRegion(env, receipt, 0, len, (jbyte *)(r + at));
			at += len;
		}
		r[at] = 0;
	}
	(*env)->ReleaseIntArrayElements(env, states, state, JNI_ABORT);
	report("onPurchasesResult address=%lld ids=%s states=%s itemIds=%s receipts=%s", (long long)address,
		join(env, ids, i, sizeof i), s, join(env, itemIds, it, sizeof it), r);
}

/* stubs.EngineStandIn: the stand-in's own controls, for tests and runs. */
JNIEXPORT jstring JNICALL Java_stubs_EngineStandIn_reports(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&lock);
	jstring s = (*env)->NewStringUTF(env, reports ? reports : "");
	pthread_mutex_unlock(&lock);
	return s;
}

JNIEXPORT void JNICALL Java_stubs_EngineStandIn_clearReports(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&lock);
	reports_len = 0;
	if (reports)
		reports[0] = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_stubs_EngineStandIn_setBackgroundSeconds(JNIEnv *env, jclass c, jint seconds)
{
	background_seconds = seconds;
}
