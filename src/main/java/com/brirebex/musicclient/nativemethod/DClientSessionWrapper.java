package com.brirebex.musicclient.nativemethod;

import com.belleto.sdk.utils.Logger;

/**
 * Wraps one native session handle. Only release frees it, and once released the instance methods
 * return null, 0 or false or do nothing.
 */
public class DClientSessionWrapper {
	
	//Should sync to jni
	public static class SessionType {
		public static final int ALL = 0x00;
		public static final int EXT = 0x01;
		public static final int HUM = 0x02;
	}
	/**
	 * This array is shared by every genNiceMatrix call. The three-argument form overwrites its
	 * leading entries, and those values stay for later calls, including the two-argument form.
	 */
	private static  int[] ALL_CONFIG = { 40, 15, 6, 6, 6, 6, 0, 1 };
	private int[] mConfig = { 40, 15, 6, 6, 6, 6, 0, 0 };
	private int mType;
	private long mNativeSessionId = 0x00; //Only used to keep c point
	
	static {
		try {
			System.loadLibrary("DClient");
		} catch (Exception e) {
			System.err.println("DClient loadLibrary error!");
		}
	}
	
	public DClientSessionWrapper() {
		super();
		mNativeSessionId = native_dclient_init();
		// Native logging follows Logger.print as it is at construction; later changes to that flag
		// are not passed on.
		native_dclient_set_log_status(Logger.print ? 1 : 0);
	}
	
	/**
	 * 
	 * @param config
	 * <p>
	 * 指定配置参数,包括各层矩阵数据的大小,以及层数的多少,config的元素个数不能超过ALL_CONFIG的长度,
	 * 否则不做任何配置.
	 */
	public void setSessionConfig(int[] config) {
		// An array longer than ALL_CONFIG is ignored as a whole, not truncated. An empty array
		// still reaches the native call.
		if (config == null || config.length > ALL_CONFIG.length) return;
		for (int i = 0; i < config.length; i++) {
			mConfig[i] = config[i];
		}
		// The native side receives the caller's array, not mConfig. Entries of mConfig past
		// config.length keep their earlier values.
		native_dclient_set_config(mNativeSessionId, config);
	}
	
	public void setSessionType(int type) {
		this.mType = type;
		native_dclient_set_type(mNativeSessionId, mType);
	}
	
	public int getSessionType() {
		return mType;
	}
	
	public void release() {
		// Zero marks a released session, so a second release does not free the native handle
		// again.
		if (mNativeSessionId == 0x00) return;
		native_dclient_finalizer(mNativeSessionId);
		mNativeSessionId = 0x00;
	}
	
	public byte[] getAllWavData() {
		if (mNativeSessionId == 0x00) return null;
		return native_dclient_get_all_wav_data(mNativeSessionId);
	}
	
	public int getAllWavDataLen() {
		if (mNativeSessionId == 0x00) return 0;
		return native_dclient_get_all_wav_data_len(mNativeSessionId);
	}
	
	/**
	 * 
	 * @param spcmStream 重采样后的pcm输入流
	 * @param pcmLen 输入pcm流的流长度
	 */
	public boolean resume(byte []spcmStream, int pcmLen) {
		if(mNativeSessionId==0x00) return false;
		if(spcmStream==null) return false;
		// Only zero is rejected here; a negative length goes on to the native call.
		if(pcmLen==0) return false;
		// A native result of 0 means success; any other code becomes false.
		return native_dclient_resume(mNativeSessionId, spcmStream, pcmLen) == 0;
	}
	
	public void stop() {
		// EXT sessions never reach the native stop. The default type 0 (ALL) allows stop and both
		// encode calls until setSessionType changes it.
		if (mNativeSessionId == 0x00 || mType == SessionType.EXT) return;
		native_dclient_stop(mNativeSessionId);
	}
	
	public byte[] getExtNiceData(int time) {
		if (mNativeSessionId == 0x00 || mType == SessionType.HUM) return null;
		// A negative duration is clamped, e.g. -3 becomes 0.
		time = time < 0 ? 0 : time;
		// Mode 0 asks for the EXT matrix and mode 1 for the HUM matrix.
		return native_dclient_encode(mNativeSessionId, 0, time);
	}
	

	public byte[] getHumNiceData() {
		if (mNativeSessionId == 0x00 || mType == SessionType.EXT) return null;
		return native_dclient_encode(mNativeSessionId, 1, 0);
	}
	
	/**
	 * 重采样
	 * @param in
	 * @param inLen
	 * @param sampsRate
	 * @param nchannels
	 * @param bLittleEndian
	 */
	public static byte[] resample(byte[] in, int inLen, int sampsRate, int nchannels, boolean bLittleEndian) {
		// A non-positive length, rate or channel count returns null before any native work.
		if (in == null || inLen <= 0 || sampsRate <= 0 || nchannels <= 0) return null;
		return native_resample(in, inLen, sampsRate, nchannels, bLittleEndian);
	}
	
	/**
	 * 请求签名字
	 * @param params
	 */
	public static String genSig(String params) {
		// Null and empty input both give "" without calling native code.
		if (params == null || "".equals(params)) return "";
		return native_gen_sig(params);
	}
	
	public static byte[] genNiceMatrix(byte[] pcm, int pcmLen, int[] config) {
		if (pcm == null) return null;
		// A config longer than ALL_CONFIG is skipped, and the current shared values are used.
		if (config != null && config.length <= ALL_CONFIG.length) {
			for (int i = 0; i < config.length; i++) {
				ALL_CONFIG[i] = config[i];
			}
		}
		return native_gen_nice_matrix(pcm, pcmLen, ALL_CONFIG);
	}
	
	public static byte[] genNiceMatrix(byte[] pcm, int pcmLen) {
		if (pcm == null) return null;
		return native_gen_nice_matrix(pcm, pcmLen, ALL_CONFIG);
	}
	
	/**
	 * 矩阵加密
	 * @param iv 原始矩阵
	 * @param ik 密钥
	 */
	public static byte[] niceEnc(byte[] iv, int ivLen, byte[] ik, int ikLen) {
		if (iv == null || ik == null)
			return null;
		return native_nice_enc(iv, ivLen, ik, ikLen);
	}
	
	/**
	 * 矩阵解密
	 * @param iv 加密矩阵
	 * @param ik 密钥
	 */
	public static byte[] niceDec(byte[] iv, int ivLen, byte[] ik, int ikLen) {
		if (iv == null || ik == null)
			return null;
		return native_nice_dec(iv, ivLen, ik, ikLen);
	}
	
	/**
	 * 获取前time所长的纯人声的矩阵
	 * @param buffer
	 * @param time
	 */
	public static byte[] split_fd(byte[] buffer, int time) {
		if (buffer == null) return null;
		return native_split_fd(buffer, time);
	}

	/**
	 * 创建NDclient
	 */
	private native long native_dclient_init();

	/**
	 * 释放NDclient指针
	 */
	private native void native_dclient_finalizer(long sessionId);
	
	/**
	 * DLOG模块对DClient的日志影响
	 * @param sign : 0 不显示日志
	 *               1 显示日志
	 */
	private native void native_dclient_set_log_status(int sign);
	
	/**
	 * 设置矩阵配置参数
	 * 
	 * @param mNativeData
	 * @param config
	 *            指定配置参数,包括各层矩阵数据的大小,以及层数的多少
	 */
	private native void native_dclient_set_config(long mNativeData, int[] config);
	
	/**
	 * 客户端获取的数据类型ALL(0x00) EXT(0x01) HUM(0x02)
	 * 
	 * @param type
	 */
	private native void native_dclient_set_type(long mNativeData, int type);
	
	/**
	 * 客户端传递的pcm流信息,也就是省略了对pcm数据的捕获功能
	 * 
	 * @param mNativeData
	 * @param buffer
	 *            分段的录音buffer
	 * @param size
	 *            buffer的数据长度
	 */
	private native int native_dclient_resume(long mNativeData, byte[] buffer, int size);
	
	/**
	 * 客户端数据录入结束与DLNative库中停止录入
	 * 
	 * @param mNativeData
	 */
	private native void native_dclient_stop(long mNativeData);
	
	/**
	 * 无伴奏数据获取接口，在数据都采集完后，可调用此处接口
	 */
	private native byte[] native_dclient_get_all_wav_data(long mNativeData);
	
	/**
	 * 可获取上述无伴奏数据长度
	 * 
	 * @param m_native_Data
	 */
	private native int native_dclient_get_all_wav_data_len(long m_native_Data);
	
	/**
	 * 立即返回Matrix<br>
	 * 
	 * @param mNativeData
	 * @param scoreStart
	 *            0 获取EXT矩阵, 1 获取HUM矩阵
	 * @param est_time
	 *            截取纯人声时长
	 */
	private native byte[] native_dclient_encode(long mNativeData, int scoreStart, int est_time);
	
	/**
	 * 服务端,客户端重采样
	 * 
	 * @param IN
	 *            输入的待采样的语音数据
	 * @param in_len
	 *            输入的语音数据的长度
	 * @param samplerate
	 *            输入语音数据的采样率
	 * @param nchannel
	 *            输入语音数据的通道数
	 * @param little_end
	 *            输入语音数据的大小端
	 */
	private static native byte[] native_resample(byte[] IN, int in_len,int samplerate, int nchannel, boolean little_end);
	
	/**
	 * 服务端,客户端配置签名字网络安全验证部分
	 * 
	 * @param pchTmp
	 *            传入待计算的字符串
	 */
	private static native String native_gen_sig(String pchTmp);
	
	/**
	 * 由pcm数据生成矩阵
	 * 
	 * @param buffer
	 * @param len
	 * @param config
	 */
	private static native byte[] native_gen_nice_matrix(byte[] buffer, int len, int[] config);
	
	/**
	 * 对WAV矩阵加密
	 * 
	 * @param iv
	 *            待加密的WAV矩阵
	 * @param ik
	 *            密钥
	 */
	private static native byte[] native_nice_enc(byte[] iv, int ivLen, byte[] ik, int ikLen);
	
	/**
	 * 对WAV矩阵解密
	 * 
	 * @param iv
	 *            待解密的WAV矩阵
	 * @param ik
	 *            密钥
	 */
	private static native byte[] native_nice_dec(byte[] iv, int ivLen, byte[] ik, int ikLen);
	
	/**
	 * @param buffer
	 * @param time
	 */
	private static native byte[] native_split_fd(byte[] buffer, int time);
}
