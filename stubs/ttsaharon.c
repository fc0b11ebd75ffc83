/*
 * Stand-in for the native speech library "ttsaharon", which can't be had
 * here. It implements ZalleVoEngine's native methods with a toy synthesiser:
 * 16 kHz 16-bit mono PCM, one short square-wave tone per character of the
 * text (its pitch taken from the character), handed back one word at a time
 * through ZalleVoEngine.endChunkSynthesisCallback, then endSynthesisCallback.
 * The voice "opens" only when the working folder holds tts_ini.txt.
 * Built by the Maven build with gcc into target/native/libttsaharon.so.
 */
#include <ctype.h>
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define SAMPLE_RATE 16000
#define TONE_SAMPLES (SAMPLE_RATE / 25) /* 40 ms a character */
#define FIRST_PAUSE_US 100000
#define CHUNK_PAUSE_US 30000

static JavaVM *jvm;
static char workingDirectory[4096];
static int opened;
/* A synthesis runs while this still holds the number it started with. */
static volatile int generation;

struct synthesis {
	jobject engine;
	char *text;
	int number;
};

jint JNI_OnLoad(JavaVM *vm, void *reserved) {
	jvm = vm;
	return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_il_co_zallevo_android_ZalleVoEngine_setWorkingDirectoryNative(
		JNIEnv *env, jobject engine, jstring dirPath) {
	const char *path = (*env)->GetStringUTFChars(env, dirPath, NULL);
	snprintf(workingDirectory, sizeof workingDirectory, "%s", path);
	(*env)->ReleaseStringUTFChars(env, dirPath, path);
}

JNIEXPORT jboolean JNICALL Java_il_co_zallevo_android_ZalleVoEngine_openTtsNative(
		JNIEnv *env, jobject engine, jstring modelPathName) {
	char ini[sizeof workingDirectory + 16];
	snprintf(ini, sizeof ini, "%s/tts_ini.txt", workingDirectory);
	opened = access(ini, R_OK) == 0;
	return opened ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_il_co_zallevo_android_ZalleVoEngine_releaseTtsNative(
		JNIEnv *env, jobject engine) {
	opened = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_il_co_zallevo_android_ZalleVoEngine_getSpeedStringNative(
		JNIEnv *env, jobject engine, jfloat speed, jobject speedPrefix) {
	char mark[32];
	snprintf(mark, sizeof mark, "<speed=%d/>", (int) speed);
	jmethodID append = (*env)->GetMethodID(env,
			(*env)->GetObjectClass(env, speedPrefix), "append",
			"(Ljava/lang/String;)Ljava/lang/StringBuffer;");
	(*env)->CallObjectMethod(env, speedPrefix, append,
			(*env)->NewStringUTF(env, mark));
	return 0;
}

/* Renders one word (marks in <...> are silent) into samples; returns their count. */
static int renderWord(const unsigned char *word, int length, short *samples) {
	int count = 0, inMark = 0;
	for (int i = 0; i < length; i++) {
		unsigned char c = word[i];
		if (c == '<')
			inMark = 1;
		if (inMark || (c & 0xC0) == 0x80) { /* skip marks and UTF-8 continuation bytes */
			if (c == '>')
				inMark = 0;
			continue;
		}
		unsigned code = c;
		if (c >= 0xC0 && i + 1 < length)
			code = code << 6 | (word[i + 1] & 0x3F);
		int period = SAMPLE_RATE / (200 + code % 40 * 15);
		for (int s = 0; s < TONE_SAMPLES; s++)
			samples[count++] = (s % period) < period / 2 ? 8000 : -8000;
	}
	return count;
}

static void *synthesise(void *arg) {
	struct synthesis *job = arg;
	JNIEnv *env;
	(*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
	jclass engineClass = (*env)->GetObjectClass(env, job->engine);
	jmethodID chunkCallback = (*env)->GetMethodID(env, engineClass,
			"endChunkSynthesisCallback", "([BI)V");
	jmethodID endCallback = (*env)->GetMethodID(env, engineClass,
			"endSynthesisCallback", "()V");

	size_t textLength = strlen(job->text);
	short *samples = malloc((textLength + 1) * TONE_SAMPLES * sizeof(short));
	usleep(FIRST_PAUSE_US);
	const char *p = job->text;
	while (*p && generation == job->number) {
		while (isspace((unsigned char) *p))
			p++;
		const char *end = p;
		while (*end && !isspace((unsigned char) *end))
			end++;
		int count = renderWord((const unsigned char *) p, end - p, samples);
		p = end;
		if (count == 0)
			continue;
		jint bytes = count * sizeof(short);
		jbyteArray chunk = (*env)->NewByteArray(env, bytes);
		(*env)->SetByteArrayRegion(env, chunk, 0, bytes, (const jbyte *) samples);
		(*env)->CallVoidMethod(env, job->engine, chunkCallback, chunk, bytes);
		(*env)->DeleteLocalRef(env, chunk);
		usleep(CHUNK_PAUSE_US);
	}
	(*env)->CallVoidMethod(env, job->engine, endCallback);

	free(samples);
	free(job->text);
	(*env)->DeleteGlobalRef(env, job->engine);
	free(job);
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

JNIEXPORT jint JNICALL Java_il_co_zallevo_android_ZalleVoEngine_sendToTtsNative(
		JNIEnv *env, jobject engine, jstring speech, jstring speaker, jint flags) {
	struct synthesis *job = malloc(sizeof *job);
	const char *text = (*env)->GetStringUTFChars(env, speech, NULL);
	job->text = strdup(text);
	(*env)->ReleaseStringUTFChars(env, speech, text);
	job->engine = (*env)->NewGlobalRef(env, engine);
	job->number = ++generation;

	pthread_t thread;
	pthread_create(&thread, NULL, synthesise, job);
	pthread_detach(thread);
	return 0;
}

JNIEXPORT jint JNICALL Java_il_co_zallevo_android_ZalleVoEngine_stopSpeechNative(
		JNIEnv *env, jobject engine) {
	generation++;
	return 0;
}
