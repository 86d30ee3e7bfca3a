/*
 * Stand-in for the SDK's native decoders libdecodemp3 and libdecodeaac, written for this project:
 * native_decode of BelletoMP3DecoderImpl or BelletoAACDecoderImpl (DECODER names the class at
 * build time). It hands the file on to FFmpeg's libraries and returns the first `seconds` of its
 * audio (all of it for 0) as interleaved 16-bit little-endian PCM, writing the stream's sample
 * rate and channel count into the two Integer objects; null when the file can't be decoded.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswresample/swresample.h>

#define NAME2(cls) Java_com_brirebex_musicclient_nativemethod_##cls##_native_1decode
#define NAME(cls) NAME2(cls)

typedef struct {
	uint8_t *data;
	size_t len, cap, max;
} pcm_buf;

/* Converts one decoded frame to interleaved S16 and appends it, up to buf->max bytes. */
static void append(SwrContext *swr, AVFrame *frame, int channels, pcm_buf *buf)
{
	size_t need = (size_t)frame->nb_samples * channels * 2;
	if (buf->len + need > buf->cap) {
		buf->cap = (buf->len + need) * 2;
		buf->data = realloc(buf->data, buf->cap);
	}
	uint8_t *out = buf->data + buf->len;
	int n = swr_convert(swr, &out, frame->nb_samples, (const uint8_t **)frame->extended_data, frame->nb_samples);
	if (n > 0) buf->len += (size_t)n * channels * 2;
	if (buf->max && buf->len > buf->max) buf->len = buf->max;
}

static void drain(AVCodecContext *codec, AVFrame *frame, SwrContext *swr, int channels, pcm_buf *buf)
{
	while (avcodec_receive_frame(codec, frame) == 0) {
		append(swr, frame, channels, buf);
		av_frame_unref(frame);
	}
}

JNIEXPORT jbyteArray JNICALL NAME(DECODER)(JNIEnv *env, jclass cls, jstring path, jint seconds,
		jobject rate, jobject channel, jboolean withMedia)
{
	av_log_set_level(AV_LOG_ERROR);
	const char *file = (*env)->GetStringUTFChars(env, path, NULL);
	AVFormatContext *fmt = NULL;
	int ok = avformat_open_input(&fmt, file, NULL, NULL) == 0;
	(*env)->ReleaseStringUTFChars(env, path, file);
	if (!ok) return NULL;
	const AVCodec *dec = NULL;
	int stream = avformat_find_stream_info(fmt, NULL) < 0 ? -1 : av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &dec, 0);
	AVCodecContext *codec = stream < 0 ? NULL : avcodec_alloc_context3(dec);
	if (!codec || avcodec_parameters_to_context(codec, fmt->streams[stream]->codecpar) < 0 || avcodec_open2(codec, dec, NULL) < 0) {
		avcodec_free_context(&codec);
		avformat_close_input(&fmt);
		return NULL;
	}
	int channels = codec->ch_layout.nb_channels, sample_rate = codec->sample_rate;
	SwrContext *swr = NULL;
	swr_alloc_set_opts2(&swr, &codec->ch_layout, AV_SAMPLE_FMT_S16, sample_rate,
			&codec->ch_layout, codec->sample_fmt, sample_rate, 0, NULL);
	pcm_buf buf = {NULL, 0, 0, seconds > 0 ? (size_t)seconds * sample_rate * channels * 2 : 0};
	AVPacket *packet = av_packet_alloc();
	AVFrame *frame = av_frame_alloc();
	if (swr && swr_init(swr) == 0) {
		while ((!buf.max || buf.len < buf.max) && av_read_frame(fmt, packet) >= 0) {
			if (packet->stream_index == stream && avcodec_send_packet(codec, packet) == 0)
				drain(codec, frame, swr, channels, &buf);
			av_packet_unref(packet);
		}
		avcodec_send_packet(codec, NULL);
		drain(codec, frame, swr, channels, &buf);
	}
	jbyteArray out = NULL;
	if (buf.len > 0) {
		out = (*env)->NewByteArray(env, (jsize)buf.len);
		(*env)->SetByteArrayRegion(env, out, 0, (jsize)buf.len, (const jbyte *)buf.data);
		jfieldID value = (*env)->GetFieldID(env, (*env)->FindClass(env, "java/lang/Integer"), "value", "I");
		(*env)->SetIntField(env, rate, value, sample_rate);
		(*env)->SetIntField(env, channel, value, channels);
	}
	free(buf.data);
	av_frame_free(&frame);
	av_packet_free(&packet);
	swr_free(&swr);
	avcodec_free_context(&codec);
	avformat_close_input(&fmt);
	return out;
}
