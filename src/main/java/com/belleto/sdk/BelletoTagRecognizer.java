/*
 * Runs one recognition request for an audio file or an in-memory buffer and reports the outcome to
 * a BelletoListener. Both recognize methods follow the same order: check the input, call start()
 * on the BelletoRecognizer, read its StartParam, turn the audio into matrix bytes, and send them
 * with resume. A failed resume releases the session with release(true) and loops to try again; a
 * success or RESULT_NORESUME hands the outcome to processResult. The cancel flag and mListener are
 * shared with reqCancel, which can stop the loop from another thread.
 */
package com.belleto.sdk;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.belleto.sdk.utils.BelletoSdk;
import com.belleto.sdk.utils.BelletoUtils;
import com.belleto.sdk.utils.Logger;
import com.brirebex.musicclient.nativemethod.DClientSessionWrapper;
import com.brirebex.musicclient.nativemethod.BelletoDecodeFactory;
import com.brirebex.musicclient.nativemethod.IBelletoDecoder;

import java.io.File;
import java.util.Map;

/**
 * 文件及pcm识别类 
 * @ClassName:     BelletoTagRecognizer
 */
public class BelletoTagRecognizer {

	private final String TAG = "BelletoTagRecognizer";
	
	private BelletoRecognizer mBelletoRecognizer;
	
	/** 可处理的缓冲区最大长度 */
	private final int MAX_LEN = 245760;
		
	/**
	 * Target sample rate and channel count: getByteFromMp3 resamples any decoded audio whose rate
	 * or channel count differs from these.
	 */
	final int SAMPLE = 8000;
	final int CHANNEL = 1;
	/**
	 * Volatile so that a reqCancel call from another thread is seen by the while loops at their
	 * next check.
	 */
	private volatile boolean cancel;
	private BelletoListener mListener;
	private StartParam mParam;

	/**
	 * The URL query always carries appkey and TAG_PARTNER; the base is the configured tag server
	 * when setServer was called before construction, otherwise https plus IP_DEFAULT plus
	 * IP_FUNCTION1.
	 */
	public BelletoTagRecognizer(BelletoConfig config,BelletoListener listener) {
		this.mBelletoRecognizer = new BelletoRecognizer(config);
		mListener = listener;
		
		if(TextUtils.isEmpty(BelletoSdk.SERVERS_NAME_TAG)){
			mBelletoRecognizer.setUrl(BelletoUtils.getRecordHttp(BelletoSdk.IP_DEFAULT,BelletoSdk.IP_FUNCTION1)+"?appkey="+config.appkey+"&partner="+BelletoSdk.TAG_PARTNER);		
		}else{
			mBelletoRecognizer.setUrl(BelletoSdk.SERVERS_NAME_TAG+"?appkey="+config.appkey+"&partner="+BelletoSdk.TAG_PARTNER);
		}
	}
	
	/**
	 * 停止识别
	 */
	public void reqCancel(){
		cancel = true;
		// Dropping the listener silences every later callback, which is why each callback below
		// first checks mListener for null.
		mListener = null;
	}	
	
	/**
	 * 发送一段特征数据并返回识别状态
	 * @param buffer
	 * @param len
	 */
	public int resume(byte[] buffer,int len){
		Logger.e(TAG, "len:"+len+"//buffer.len:"+buffer.length);
		Map<String, Object> params = mBelletoRecognizer.getResumeParams_Tag(buffer, len);
		int state = mBelletoRecognizer.resume(params);
		return state;
	}
	
	/**
	 * 识别pcm
	 * @param pcm	
	 * @param pcmLen
	 * @param isFeature   是否已是特征数据
	 */
	public void recognize(byte[] pcm,int pcmLen, boolean isFeature) {	
		
		if(pcm == null || pcm.length == 0 || pcm.length > MAX_LEN){
			if (mListener != null) {
				mListener.onRecognizeFail(4021,"The buffer is empty or length is illegal");		
			}		
			return;
		}
		// When start() fails, processResult is left to report the outcome, using the current
		// cancel flag.
		if(!mBelletoRecognizer.start()){
			mBelletoRecognizer.processResult(mListener, cancel);
			return;
		}
		byte[] buffer = null;
		byte[] matrix = null;
		mParam = mBelletoRecognizer.getParam();	
		// Raw PCM is first converted with genNiceMatrix using mParam.config; feature data is used
		// as given.
		if(!isFeature){
			buffer = DClientSessionWrapper.genNiceMatrix(pcm,pcmLen,mParam.config);	
			if(buffer != null ){
				pcmLen = buffer.length;
			}else{
				pcmLen = 0;
			}
		}
		else{
			buffer = pcm;
		}
		while(!cancel){
			Logger.e(TAG, "while");
			// retry is divided by 1000 with integer division, so a retry of 12000 passes 12 and
			// 1500 passes 1.
			matrix = DClientSessionWrapper.split_fd(buffer,mParam.retry/1000);
			if(matrix == null){
				if (mListener != null) {
					mListener.onRecognizeFail(4021,"The buffer is empty or length is illegal");	
				}
				break;
			}
			int result = resume(matrix, matrix.length);
			Logger.e(TAG, result+"resume"+matrix.length);
			// Any other state releases the session with release(true) and loops to split and send
			// again, until success, RESULT_NORESUME, a null split or cancel.
			if(result == BelletoRecognizer.RESULT_SUCCESS || result == BelletoRecognizer.RESULT_NORESUME){
				mBelletoRecognizer.processResult(mListener, cancel);
				break;
			}else{
				mBelletoRecognizer.release(true);
			}
		}	
		Logger.e(TAG, "release");
		// Runs after every loop exit, including cancel and the null-matrix break.
		mBelletoRecognizer.release(false);
	}
	
	/** 
	* 识别音频文件
	* @param mp3Path  
	 */
	public void recognize(String mp3Path) {
		
		File file = new File(mp3Path);
		if (!file.exists()) {
			if (mListener != null) {
				mListener.onRecognizeFail(4006,"Cannot find the file");
				// Only this failure also sends onRecognizeEnd before returning.
				mListener.onRecognizeEnd();
			}
			return;
		}
		
		//request param
		if(!mBelletoRecognizer.start()){
			mBelletoRecognizer.processResult(mListener, cancel);
			return;
		}
		
		// Must be set before the loop, because getByteFromMp3 reads mParam.config.
		mParam = mBelletoRecognizer.getParam();
		
		while(!cancel){
			 Logger.e("path", "while");
			// Each pass decodes the file again, reading retry fresh from getParam().
			byte[] matrix = getByteFromMp3(mp3Path,mBelletoRecognizer.getParam().retry);
			if(matrix == null){
				if (mListener != null) {
					mListener.onRecognizeFail(4021,"The buffer is empty or length is illegal");	
				}
				break;
			}
			int result = resume(matrix, matrix.length);
			Logger.e("path", result+"resume"+matrix.length);
			if(result == BelletoRecognizer.RESULT_SUCCESS || result == BelletoRecognizer.RESULT_NORESUME){
				mBelletoRecognizer.processResult(mListener, cancel);
				break;
			}
			else{
				mBelletoRecognizer.release(true);
			}
		}	
		Logger.e("path", "release");
		mBelletoRecognizer.release(false);
	}
	
	private String getMp3Type(String path){
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try{
			mmr.setDataSource(path);
			String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// Also stores the file duration on the recognizer as a side effect of the type check.
			mBelletoRecognizer.setDuration(duration);
	        String type = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
	        // A null MIME type throws here and is caught below, so it also gives "".
	        if(type.equals("audio/aac")){
	        	return "aac";
	        }else    	
	        if(type.equals("audio/mp4")){
	        	return "m4a";
	        }else
	        if(type.equals("audio/mpeg")){
	        	return "mp3";
	        }else{
	        	return "";
	        }
		}catch(Exception e){
			return "";
		}finally{
			try{
				mmr.release();
			}catch(Exception e){
			}
		}
	}
	
	private byte[] getByteFromMp3(String mp3Path,int time){
		Logger.e("path", mp3Path);
		
		// Converts milliseconds to whole seconds before decoding.
		time = time / 1000;

		String type = getMp3Type(mp3Path);
		// An unsupported or unreadable file returns null, which the caller reports as failure
		// 4021.
		if(TextUtils.isEmpty(type)){
			return null;
		}
		IBelletoDecoder decoder = BelletoDecodeFactory.getBelletoDecoder(type);
		byte[] pcm = decoder.decodeFile(mp3Path, time , true);
		int sample = decoder.getSampleRate();
		int channel = decoder.getChannelsNum();
		Logger.e(TAG, "sample:"+sample+"//channel:"+channel);
		// The decoder's own rate and channel count are passed to resample so that the audio can be
		// converted.
		if(sample != SAMPLE || channel != CHANNEL){
			if(pcm != null)
				pcm = BelletoUtils.resample(pcm, pcm.length, sample, channel, true);
		}
		if(pcm == null){
			Logger.e(TAG, "mp3 is isnull");
			return null;
		}
		return BelletoUtils.genNiceMatrix(pcm, pcm.length, mParam.config);
	}
}
