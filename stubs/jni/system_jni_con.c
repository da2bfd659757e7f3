/*
 * Stand-in for the outside sound-tone pairing library (libsystem_jni_con), which can't be had.
 * ToneBegin writes a 16 kHz mono 16-bit PCM WAV file: a 100 ms start tone (4 kHz), then each byte of
 * "ssid\0password\0ip\0" as two 40 ms tones, high nibble first, at 1000 + 150 * nibble Hz, then a
 * 100 ms end tone (4.5 kHz). A camera listening for it decodes the nibbles by frequency.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

#define RATE 16000
#define TONE_SAMPLES (RATE / 25)
#define MARK_SAMPLES (RATE / 10)

static volatile int feeding;

static void put32(unsigned char *p, uint32_t v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }

static void tone(FILE *f, double hz, int samples)
{
	for (int i = 0; i < samples; i++) {
		int16_t s = (int16_t)(12000 * sin(2 * M_PI * hz * i / RATE));
		unsigned char b[2] = { s & 0xff, (s >> 8) & 0xff };
		fwrite(b, 1, 2, f);
	}
}

JNIEXPORT jint JNICALL Java_io_vec_demo_mediacodec_DecodeActivity_ToneBegin(JNIEnv *env, jclass cls,
		jstring jssid, jstring jpassword, jstring jpath, jstring jip)
{
	if (!jssid || !jpassword || !jpath || !jip)
		return -1;
	const char *ssid = (*env)->GetStringUTFChars(env, jssid, NULL);
	const char *password = (*env)->GetStringUTFChars(env, jpassword, NULL);
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	const char *ip = (*env)->GetStringUTFChars(env, jip, NULL);
	int ret = -2;
	FILE *f = fopen(path, "wb");
	if (f) {
		size_t n = strlen(ssid) + strlen(password) + strlen(ip) + 3;
		uint32_t data = (uint32_t)(2 * MARK_SAMPLES + 2 * n * TONE_SAMPLES) * 2;
		unsigned char h[44] = "RIFF....WAVEfmt ....\1\0\1\0........\2\0\20\0data....";
		put32(h + 4, 36 + data);
		put32(h + 16, 16);
		put32(h + 24, RATE);
		put32(h + 28, RATE * 2);
		put32(h + 40, data);
		fwrite(h, 1, 44, f);
		tone(f, 4000, MARK_SAMPLES);
		const char *parts[3] = { ssid, password, ip };
		for (int p = 0; p < 3; p++)
			for (const unsigned char *c = (const unsigned char *)parts[p];; c++) {
				tone(f, 1000 + 150 * (*c >> 4), TONE_SAMPLES);
				tone(f, 1000 + 150 * (*c & 15), TONE_SAMPLES);
				if (!*c)
					break;
			}
		tone(f, 4500, MARK_SAMPLES);
		ret = fclose(f) == 0 ? 0 : -2;
		feeding = ret == 0;
	}
	(*env)->ReleaseStringUTFChars(env, jssid, ssid);
	(*env)->ReleaseStringUTFChars(env, jpassword, password);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	(*env)->ReleaseStringUTFChars(env, jip, ip);
	return ret;
}

JNIEXPORT jint JNICALL Java_io_vec_demo_mediacodec_DecodeActivity_FeedExit(JNIEnv *env, jclass cls)
{
	feeding = 0;
	return 0;
}
