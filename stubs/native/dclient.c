/*
 * Stand-in for libDClient, the SDK's native fingerprint engine: the JNI methods of
 * com.brirebex.musicclient.nativemethod.DClientSessionWrapper, written for this project.
 *
 * Audio is 8 kHz, 16-bit little-endian mono PCM. A session collects it; a matrix (fingerprint)
 * is a 4-byte header ('N', 'M', frames a second, bands) and then one record a frame. A frame is
 * a Hann-windowed 1024-sample FFT; its spectrum is split into `bands` log-spaced bands from 200 Hz
 * to 3800 Hz. Bit 0 of the record says the frame is loud; bit b (1 <= b < bands) says band b-1
 * holds more energy a hertz than band b, bands under 1/100 of the frame's strongest counting as
 * equal. config[0] sets the frames a second, config[1] the bands.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_brirebex_musicclient_nativemethod_DClientSessionWrapper_##name
#define RATE 8000
#define WIN 1024
#define NCONF 8
#define LOUD 1.0e4 /* mean square of a loud frame: an RMS of 100 */

static int log_on;
#define LOG(...) do { if (log_on) { fprintf(stderr, "DClient: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

typedef struct {
	unsigned char *pcm;
	size_t len, cap;
	int type, stopped;
	int config[NCONF];
} session;

static const int DEFAULT_CONFIG[NCONF] = {40, 15, 6, 6, 6, 6, 0, 0};

static int clamp(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

static jbyteArray to_java(JNIEnv *env, const void *data, size_t len)
{
	jbyteArray out = (*env)->NewByteArray(env, (jsize)len);
	if (out) (*env)->SetByteArrayRegion(env, out, 0, (jsize)len, (const jbyte *)data);
	return out;
}

/* In-place radix-2 FFT of n complex values. */
static void fft(double *re, double *im, int n)
{
	for (int i = 1, j = 0; i < n; i++) {
		int bit = n >> 1;
		for (; j & bit; bit >>= 1) j ^= bit;
		j ^= bit;
		if (i < j) {
			double t = re[i]; re[i] = re[j]; re[j] = t;
			t = im[i]; im[i] = im[j]; im[j] = t;
		}
	}
	for (int len = 2; len <= n; len <<= 1) {
		double a = -2 * M_PI / len;
		for (int i = 0; i < n; i += len)
			for (int k = 0; k < len / 2; k++) {
				double wr = cos(a * k), wi = sin(a * k);
				double *ur = &re[i + k], *ui = &im[i + k], *vr = &re[i + k + len / 2], *vi = &im[i + k + len / 2];
				double xr = *vr * wr - *vi * wi, xi = *vr * wi + *vi * wr;
				*vr = *ur - xr; *vi = *ui - xi;
				*ur += xr; *ui += xi;
			}
	}
}

/* The matrix of len bytes of PCM with the given config; *outlen gets its size. */
static unsigned char *matrix(const unsigned char *pcm, size_t len, const int *config, size_t *outlen)
{
	int fps = clamp(config[0], 1, 100), bands = clamp(config[1], 2, 63);
	int hop = RATE / fps, rec = (bands + 7) / 8;
	size_t n = len / 2, frames = n / hop;
	unsigned char *out = malloc(4 + frames * rec);
	double re[WIN], im[WIN], e[64];
	int edge[65];
	out[0] = 'N'; out[1] = 'M'; out[2] = (unsigned char)fps; out[3] = (unsigned char)bands;
	for (int b = 0; b <= bands; b++) {
		edge[b] = (int)lround(200.0 * pow(19.0, (double)b / bands) * WIN / RATE);
		if (b > 0 && edge[b] <= edge[b - 1]) edge[b] = edge[b - 1] + 1;
	}
	for (size_t f = 0; f < frames; f++) {
		double power = 0, top = 0;
		uint64_t bits = 0;
		for (int i = 0; i < WIN; i++) {
			size_t s = f * hop + i;
			double x = s < n ? (double)(int16_t)(pcm[2 * s] | pcm[2 * s + 1] << 8) : 0;
			power += x * x;
			re[i] = x * (0.5 - 0.5 * cos(2 * M_PI * i / WIN));
			im[i] = 0;
		}
		fft(re, im, WIN);
		for (int b = 0; b < bands; b++) {
			e[b] = 0;
			for (int k = edge[b]; k < edge[b + 1]; k++) e[b] += re[k] * re[k] + im[k] * im[k];
			e[b] /= edge[b + 1] - edge[b];
			if (e[b] > top) top = e[b];
		}
		if (power / WIN > LOUD) bits |= 1;
		for (int b = 0; b < bands; b++) if (e[b] < top / 100) e[b] = top / 100;
		for (int b = 1; b < bands; b++) if (e[b - 1] > e[b]) bits |= (uint64_t)1 << b;
		for (int i = 0; i < rec; i++) out[4 + f * rec + i] = (unsigned char)(bits >> (8 * i));
	}
	*outlen = 4 + frames * rec;
	return out;
}

static jbyteArray matrix_java(JNIEnv *env, const unsigned char *pcm, size_t len, const int *config)
{
	size_t outlen;
	unsigned char *m = matrix(pcm, len, config, &outlen);
	jbyteArray out = to_java(env, m, outlen);
	free(m);
	return out;
}

JNIEXPORT jlong JNICALL FN(native_1dclient_1init)(JNIEnv *env, jobject self)
{
	session *s = calloc(1, sizeof(session));
	memcpy(s->config, DEFAULT_CONFIG, sizeof(DEFAULT_CONFIG));
	LOG("init %p", (void *)s);
	return (jlong)(intptr_t)s;
}

JNIEXPORT void JNICALL FN(native_1dclient_1finalizer)(JNIEnv *env, jobject self, jlong id)
{
	session *s = (session *)(intptr_t)id;
	LOG("finalizer %p", (void *)s);
	if (!s) return;
	free(s->pcm);
	free(s);
}

JNIEXPORT void JNICALL FN(native_1dclient_1set_1log_1status)(JNIEnv *env, jobject self, jint sign)
{
	log_on = sign == 1;
}

JNIEXPORT void JNICALL FN(native_1dclient_1set_1config)(JNIEnv *env, jobject self, jlong id, jintArray config)
{
	session *s = (session *)(intptr_t)id;
	jsize n = config ? (*env)->GetArrayLength(env, config) : 0;
	if (!s || !config || n > NCONF) return;
	(*env)->GetIntArrayRegion(env, config, 0, n, s->config);
	LOG("set_config %d entries", (int)n);
}

JNIEXPORT void JNICALL FN(native_1dclient_1set_1type)(JNIEnv *env, jobject self, jlong id, jint type)
{
	session *s = (session *)(intptr_t)id;
	LOG("set_type %d", (int)type);
	if (s) s->type = type;
}

JNIEXPORT jint JNICALL FN(native_1dclient_1resume)(JNIEnv *env, jobject self, jlong id, jbyteArray buffer, jint size)
{
	session *s = (session *)(intptr_t)id;
	LOG("resume %d bytes", (int)size);
	if (!s) return -1;
	if (s->stopped) return 1;
	if (size <= 0 || size > (*env)->GetArrayLength(env, buffer)) return 2;
	if (s->len + size > s->cap) {
		s->cap = (s->len + size) * 2;
		s->pcm = realloc(s->pcm, s->cap);
	}
	(*env)->GetByteArrayRegion(env, buffer, 0, size, (jbyte *)s->pcm + s->len);
	s->len += size;
	return 0;
}

JNIEXPORT void JNICALL FN(native_1dclient_1stop)(JNIEnv *env, jobject self, jlong id)
{
	session *s = (session *)(intptr_t)id;
	LOG("stop");
	if (s) s->stopped = 1;
}

JNIEXPORT jbyteArray JNICALL FN(native_1dclient_1get_1all_1wav_1data)(JNIEnv *env, jobject self, jlong id)
{
	session *s = (session *)(intptr_t)id;
	return s ? to_java(env, s->pcm, s->len) : NULL;
}

JNIEXPORT jint JNICALL FN(native_1dclient_1get_1all_1wav_1data_1len)(JNIEnv *env, jobject self, jlong id)
{
	session *s = (session *)(intptr_t)id;
	return s ? (jint)s->len : 0;
}

/* The matrix of the first `seconds` of the collected audio, all of it for 0; EXT (mode 0) and
 * HUM (mode 1) share one algorithm. */
JNIEXPORT jbyteArray JNICALL FN(native_1dclient_1encode)(JNIEnv *env, jobject self, jlong id, jint mode, jint seconds)
{
	session *s = (session *)(intptr_t)id;
	LOG("encode mode %d, %d s", (int)mode, (int)seconds);
	if (!s) return NULL;
	size_t len = s->len;
	if (seconds > 0 && (size_t)seconds * RATE * 2 < len) len = (size_t)seconds * RATE * 2;
	return matrix_java(env, s->pcm, len, s->config);
}

/* To 8 kHz mono 16-bit little-endian: channels averaged, linear interpolation. */
JNIEXPORT jbyteArray JNICALL FN(native_1resample)(JNIEnv *env, jclass cls, jbyteArray in, jint inLen, jint rate, jint channels, jboolean little)
{
	LOG("resample %d bytes, %d Hz, %d channels", (int)inLen, (int)rate, (int)channels);
	if (inLen > (*env)->GetArrayLength(env, in)) return NULL;
	jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
	const unsigned char *p = (const unsigned char *)src;
	size_t frames = (size_t)inLen / (2 * channels), outn = (size_t)((double)frames * RATE / rate);
	double *mono = malloc((frames + 1) * sizeof(double));
	unsigned char *out = malloc(outn * 2 + 1);
	for (size_t i = 0; i < frames; i++) {
		double sum = 0;
		for (int c = 0; c < channels; c++) {
			const unsigned char *b = p + 2 * (i * channels + c);
			sum += (int16_t)(little ? b[0] | b[1] << 8 : b[1] | b[0] << 8);
		}
		mono[i] = sum / channels;
	}
	(*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
	for (size_t j = 0; j < outn; j++) {
		double pos = (double)j * rate / RATE;
		size_t i0 = (size_t)pos;
		double frac = pos - i0, next = i0 + 1 < frames ? mono[i0 + 1] : mono[i0];
		long v = lround(mono[i0] * (1 - frac) + next * frac);
		out[2 * j] = (unsigned char)(v & 0xFF);
		out[2 * j + 1] = (unsigned char)((v >> 8) & 0xFF);
	}
	jbyteArray res = to_java(env, out, outn * 2);
	free(mono);
	free(out);
	return res;
}

/* 64-bit FNV-1a of the string, as 16 hex digits. */
JNIEXPORT jstring JNICALL FN(native_1gen_1sig)(JNIEnv *env, jclass cls, jstring str)
{
	const char *text = (*env)->GetStringUTFChars(env, str, NULL);
	uint64_t h = 1469598103934665603ULL;
	char hex[17];
	for (const unsigned char *c = (const unsigned char *)text; *c; c++) h = (h ^ *c) * 1099511628211ULL;
	(*env)->ReleaseStringUTFChars(env, str, text);
	snprintf(hex, sizeof hex, "%016llx", (unsigned long long)h);
	LOG("gen_sig %s", hex);
	return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jbyteArray JNICALL FN(native_1gen_1nice_1matrix)(JNIEnv *env, jclass cls, jbyteArray buffer, jint len, jintArray config)
{
	int conf[NCONF];
	memcpy(conf, DEFAULT_CONFIG, sizeof conf);
	if (config) {
		jsize n = (*env)->GetArrayLength(env, config);
		(*env)->GetIntArrayRegion(env, config, 0, n < NCONF ? n : NCONF, conf);
	}
	LOG("gen_nice_matrix %d bytes", (int)len);
	if (len < 0 || len > (*env)->GetArrayLength(env, buffer)) return NULL;
	jbyte *pcm = (*env)->GetByteArrayElements(env, buffer, NULL);
	jbyteArray out = matrix_java(env, (const unsigned char *)pcm, (size_t)len, conf);
	(*env)->ReleaseByteArrayElements(env, buffer, pcm, JNI_ABORT);
	return out;
}

/* The bytes XOR the key, written as lower-case hex. */
JNIEXPORT jbyteArray JNICALL FN(native_1nice_1enc)(JNIEnv *env, jclass cls, jbyteArray iv, jint ivLen, jbyteArray ik, jint ikLen)
{
	jbyte *data = (*env)->GetByteArrayElements(env, iv, NULL), *key = (*env)->GetByteArrayElements(env, ik, NULL);
	char *out = malloc(2 * (size_t)ivLen + 1);
	for (jint i = 0; i < ivLen; i++)
		sprintf(out + 2 * i, "%02x", (unsigned char)(data[i] ^ (ikLen > 0 ? key[i % ikLen] : 0)));
	(*env)->ReleaseByteArrayElements(env, iv, data, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, ik, key, JNI_ABORT);
	jbyteArray res = to_java(env, out, 2 * (size_t)ivLen);
	free(out);
	LOG("nice_enc %d bytes", (int)ivLen);
	return res;
}

static int hexval(int c)
{
	return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
}

/* Undoes native_nice_enc; null for text that is not hex. */
JNIEXPORT jbyteArray JNICALL FN(native_1nice_1dec)(JNIEnv *env, jclass cls, jbyteArray iv, jint ivLen, jbyteArray ik, jint ikLen)
{
	jbyte *data = (*env)->GetByteArrayElements(env, iv, NULL), *key = (*env)->GetByteArrayElements(env, ik, NULL);
	size_t n = ivLen / 2;
	unsigned char *out = malloc(n + 1);
	int ok = ivLen % 2 == 0;
	for (size_t i = 0; ok && i < n; i++) {
		int hi = hexval(data[2 * i]), lo = hexval(data[2 * i + 1]);
		ok = hi >= 0 && lo >= 0;
		out[i] = (unsigned char)((hi << 4 | lo) ^ (ikLen > 0 ? key[i % ikLen] : 0));
	}
	(*env)->ReleaseByteArrayElements(env, iv, data, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, ik, key, JNI_ABORT);
	jbyteArray res = ok ? to_java(env, out, n) : NULL;
	free(out);
	LOG("nice_dec %d bytes%s", (int)ivLen, ok ? "" : ": not hex");
	return res;
}

/* The header and the frames of the first `time` seconds of a matrix (all of it for 0). */
JNIEXPORT jbyteArray JNICALL FN(native_1split_1fd)(JNIEnv *env, jclass cls, jbyteArray buffer, jint time)
{
	jsize len = (*env)->GetArrayLength(env, buffer);
	unsigned char head[4];
	LOG("split_fd %d bytes, %d s", (int)len, (int)time);
	if (len < 4) return NULL;
	(*env)->GetByteArrayRegion(env, buffer, 0, 4, (jbyte *)head);
	if (head[0] != 'N' || head[1] != 'M' || head[3] < 2) return NULL;
	size_t rec = (head[3] + 7) / 8, frames = (len - 4) / rec;
	if (time > 0 && (size_t)time * head[2] < frames) frames = (size_t)time * head[2];
	jbyteArray out = (*env)->NewByteArray(env, (jsize)(4 + frames * rec));
	jbyte *src = (*env)->GetByteArrayElements(env, buffer, NULL);
	(*env)->SetByteArrayRegion(env, out, 0, (jsize)(4 + frames * rec), src);
	(*env)->ReleaseByteArrayElements(env, buffer, src, JNI_ABORT);
	return out;
}
