/*
 * Drives one HTTP recognition session against a single URL. start() posts device and locale data
 * and keeps the sid, request_id, retry and service type from the reply, and decodes the ekey into
 * an int config. resume() and stop() post audio samples taken from the DClientSessionWrapper.
 * Every reply is a JSON array whose first object decides the next state. httpres holds the last
 * reply or error text. processResult(listener, ...) later maps that text to a success or failure
 * callback. Callers are expected to call setUrl, then start, then resume repeatedly, then stop and
 * processResult, and finally release.
 */
package com.belleto.sdk;

import android.text.TextUtils;

import com.belleto.sdk.utils.BelletoCmd;
import com.belleto.sdk.utils.BelletoHttp;
import com.belleto.sdk.utils.BelletoHttpException;
import com.belleto.sdk.utils.BelletoJSON;
import com.belleto.sdk.utils.BelletoUtils;
import com.belleto.sdk.utils.Logger;
import com.brirebex.musicclient.nativemethod.DClientSessionWrapper;

import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BelletoRecognizer {
	
	private static final String TAG = "BelletoRecognizer";
	
	private BelletoConfig mBelletoConfig;
	
	/**
	 * One bound shared by the start and resume retry counters; each counter allows three HTTP
	 * exceptions.
	 */
	private final int MAX_COUNT = 3;
	private int start_count = 0;
	private int resume_count = 0;
	
	private DClientSessionWrapper mDClient;
	private StartParam param;
	private String httpres;
	private String url;
	/**
	 * Sent with every resume and stop request; flush() resets it to "0".
	 */
	private String duration = "0";//录制时长
	
	private boolean isCancel;
	
	/**
	 * Return codes of resume(), stop() and the JSON parsers, read by BelletoSearchRecognizer.
	 */
	protected static final int RESULT_SUCCESS = 100;// 成功
	protected static final int RESULT_CONTINUE = 101;// 需要继续
	protected static final int RESULT_ERROR = 102;// 识别错误
	protected static final int RESULT_NORESULT = 103;// 未识别
	protected static final int RESULT_CANCEL = 105;
	protected static final int RESULT_NORESUME = 104;
	
	public BelletoRecognizer(BelletoConfig config) {
		this.mBelletoConfig = config;
		mDClient = new DClientSessionWrapper();
		param = new StartParam();
	}
	
	public void setUrl(String url) {
		Logger.e(TAG, "url:" + url);
		this.url = url;
	}
	
	public String getResult() {
		return httpres;
	}
	
	public StartParam getParam() {
		return param;
	}
	
	public DClientSessionWrapper getmDClient() {
		return mDClient;
	}
	
	public void cancel() {
		isCancel = true;
	}
	
	public void setDuration(String duration) {
		this.duration = duration;
	}

	/**
	 * flush() clears the previous session first. Only HTTP exceptions are retried; a reply without
	 * a sid makes parseJsonStart return RESULT_ERROR and start() returns false at once. For
	 * example, two exceptions followed by a reply carrying a sid leave start_count at 2 and return
	 * true. A third exception stores the error text in httpres and leaves the loop with no sid, so
	 * the result is false.
	 */
	public boolean start() {
		flush();
		Map<String, Object> params = getStartParams();
		Logger.e(TAG, " start()");
		while (!isCancel && TextUtils.isEmpty(param.sid)) {
			Logger.e(TAG, "param.sid:" + param.sid + "///");
			try {
				httpres = BelletoHttp.doPost(url, params, mBelletoConfig.startTimeout, mBelletoConfig);
				if (processResult("start", httpres) == RESULT_ERROR) {
					return false;
				}
			} catch (BelletoHttpException e) {
				e.printStackTrace();
				start_count++;
				if (start_count >= MAX_COUNT) {
					httpres = e.errorMsg;
					break;
				}
			}
		}
		Logger.e(TAG, "sid:" + param.sid);
		return !TextUtils.isEmpty(param.sid);
	}

	/**
	 * Null params means the request is built from the audio currently held by the client.
	 * resume_count is reset only by flush(), so the three allowed exceptions are counted across
	 * the whole session, not per call. After the third, the error text becomes httpres and
	 * RESULT_SUCCESS is returned, so the caller reports whatever checkResult makes of that text.
	 */
	public int resume(Map<String, Object> params) {
		if (params == null) {
			params = getResumeParams("resume");
		}
		while (!isCancel) {
			try {
				httpres = BelletoHttp.doPost(url, params, mBelletoConfig.resumeTimeout, mBelletoConfig);
				Logger.e(TAG, "httpres:" + httpres);
				return processResult("resume", httpres);
			} catch (BelletoHttpException e) {
				e.printStackTrace();
				resume_count++;
				if (resume_count >= MAX_COUNT) {
					httpres = e.errorMsg;
					return RESULT_SUCCESS;
				}
			}
		}
		return RESULT_CANCEL;
	}

	/**
	 * Makes a single attempt with no retry; an exception gives RESULT_ERROR with the exception
	 * message in httpres.
	 */
	public int stop() {
		Map<String, Object> params = getResumeParams("stop");
		try {
			httpres = BelletoHttp.doPost(url, params, mBelletoConfig.stopTimeout, mBelletoConfig);
			return processResult("stop", httpres);
		} catch (BelletoHttpException e) {
			e.printStackTrace();
			httpres = e.getMessage();
			return RESULT_ERROR;
		}

	}

	/**
	 * Any command other than start, including stop, is parsed with the resume rules.
	 */
	private int processResult(String cmd, String result) {
		if (cmd.equals("start")) {
			return parseJsonStart(result);
		} else if (cmd.equals("resume")) {
			return parseJsonResume(result);
		} else {
			return parseJsonResume(result);
		}
	}
	
	protected Map<String, Object> getStartParams() {
		BelletoCmd cmd = new BelletoCmd("start");
		cmd.setParam("appkey", mBelletoConfig.appkey);
		cmd.setParam("deviceId", BelletoUtils.getUserid(mBelletoConfig.context));
		cmd.setParam("device_model", BelletoUtils.getModel());
		cmd.setParam("device_os", BelletoUtils.getOS());

		cmd.setParam("pre_recorder", "0");
		cmd.setParam("coordinate", BelletoUtils.getAddress(mBelletoConfig.context));
		cmd.setParam("tag_time", System.currentTimeMillis());
		TimeZone tz = TimeZone.getDefault();
		cmd.setParam("tag_zone", tz.getID());
		// Network type codes map 0 to wifi, 1 to 2g and 2 to 3g; any other code is also sent as
		// 3g.
		String net = "";
		switch (BelletoUtils.getNetworkType(mBelletoConfig.context)) {
		case 0:
			net = "wifi";
			break;
		case 1:
			net = "2g";
			break;
		case 2:
			net = "3g";
			break;
		default:
			net = "3g";
			break;
		}
		cmd.setParam("network_type", net);
		cmd.setParam("lang", BelletoUtils.getCountry(mBelletoConfig.context));

		return cmd.getParams();
	}

	/**
	 * These start parameters are gathered again on every call and merged into each resume and stop
	 * request.
	 */
	private Map<String, Object> getResumeParams(String cmd) {
		BelletoCmd sdkcmd = new BelletoCmd(cmd);
		sdkcmd.setParam("sid", param.sid);
		sdkcmd.setParam("request_id", param.request_id);
		sdkcmd.setParam("appkey", mBelletoConfig.appkey);

		byte[] buffer_ext = null;
		// For resume, the ext sample is requested with retry divided by 1000 (retry 3000 gives 3).
		// For stop, the client is stopped first and asked with 0.
		if (cmd.equals("resume")) {
			buffer_ext = mDClient.getExtNiceData(param.retry / 1000);
		} else {
			mDClient.stop();
			buffer_ext = mDClient.getExtNiceData(0);
		}
		byte[] buffer_hum = mDClient.getHumNiceData();
		// A null buffer is reported as 0 bytes, but the sample key is still set, to null.
		if (buffer_hum == null) {
			sdkcmd.setParam("sample_bytes", 0);
		} else {
			sdkcmd.setParam("sample_bytes", buffer_hum.length);
			Logger.e(TAG, "resume:" + buffer_hum.length + "///");
		}
		sdkcmd.setParam("sample", buffer_hum);
		if (buffer_ext == null) {
			sdkcmd.setParam("sample_ext_bytes", 0);
		} else {
			sdkcmd.setParam("sample_ext_bytes", buffer_ext.length);
		}
		sdkcmd.setParam("sample_ext", buffer_ext);
		sdkcmd.setParam("duration", duration);
		sdkcmd.getParams().putAll(getStartParams());
		// cmd is set after the merge, so whatever the merged start parameters hold under that key,
		// the request names this command.
		sdkcmd.setParam("cmd", cmd);
		return sdkcmd.getParams();
	}
	
	/**
	 * Used for tag recognition: the caller's buffer and length go in as the ext sample, no hum
	 * sample is sent, and the command is always resume.
	 */
	public Map<String, Object> getResumeParams_Tag(byte[] buffer, int len) {
		BelletoCmd sdkcmd = new BelletoCmd("resume");
		sdkcmd.setParam("sid", param.sid);
		sdkcmd.setParam("request_id", param.request_id);
		sdkcmd.setParam("appkey", mBelletoConfig.appkey);
		sdkcmd.setParam("sample_ext_bytes",  len);
		sdkcmd.setParam("sample_ext", buffer);
		sdkcmd.setParam("duration", duration);
		sdkcmd.getParams().putAll(getStartParams());
		sdkcmd.setParam("cmd", "resume");
		
		return sdkcmd.getParams();
	}

	private int parseJsonStart(String content) {
		Logger.e(TAG, "parseJsonStart:" + content);
		JSONArray array = null;
		try {
			array = new JSONArray(content);
		} catch (JSONException e) {
			e.printStackTrace();
			// On a parse failure httpres becomes a client error reply with errorcode 21004.
			// Because flush() left sid empty, the method falls through to RESULT_ERROR.
			httpres = "[{\"error\":\"client parse json data error, or the data returned from the server is not json.\", \"errorcode\":\"21004\"}]";
		}
		if (array != null && array.length() > 0) {
			JSONObject obj = array.optJSONObject(0);
			if (obj != null) {
				if (obj.has("sid")) {
					param.sid = obj.optString("sid", "");
					param.retry = obj.optInt("retry", 0);
					param.request_id = obj.optInt("request_id", 0);
					param.service_type = obj.optInt("service_type", 0);
					// The decoded ekey is split on ":" into integers; for example "3:5:8" gives
					// config {3, 5, 8}. A part that is not an integer sets config to null instead.
					String config_ek = obj.optString("ekey", "");
					config_ek = BelletoUtils.niceDec(config_ek, mBelletoConfig.appSecret);
					String[] ekeyParts = config_ek.split(":");
					param.config = new int[ekeyParts.length];
					try {
						for (int i = 0; i < ekeyParts.length; i++) {
							param.config[i] = Integer.parseInt(ekeyParts[i]);
							Logger.e(TAG, "config[i]:" + param.config[i]);
						}
					} catch (Exception e) {
						param.config = null;
					}
					// The service type from the reply also reaches the client, so release(true)
					// can recreate the client with it.
					mDClient.setSessionType(param.service_type);
				}
			}
		}
		if (!TextUtils.isEmpty(param.sid)) {
			return RESULT_SUCCESS;
		}
		return RESULT_ERROR;
	}

	/**
	 * Unparsable content gives RESULT_ERROR. An empty array, or a first element that is not an
	 * object, gives RESULT_CONTINUE.
	 */
	private int parseJsonResume(String content) {
		JSONArray array = null;
		try {
			array = new JSONArray(content);
		} catch (JSONException e) {
			e.printStackTrace();
			httpres = "[{\"error\":\"client parse json data error, or the data returned from the server is not json.\", \"errorcode\":\"21004\"}]";
			return RESULT_ERROR;
		}
		if (array != null && array.length() > 0) {
			JSONObject obj = array.optJSONObject(0);
			if (obj != null) {
				return parseJsonResume(obj);
			}
		}
		return RESULT_CONTINUE;
	}

	private int parseJsonResume(JSONObject obj) {
		// A md5sum key in the reply is taken as a finished recognition.
		if (obj.has("md5sum")) {
			return RESULT_SUCCESS;
		} else {
			return parseJsonResumeNoResult(obj);
		}
	}

	private int parseJsonResumeNoResult(JSONObject obj) {
		// These update retry and request_id for the next resume request. A reply without a
		// "resume" key counts as true and continues.
		param.retry = obj.optInt("retry", 0);
		param.request_id = obj.optInt("request_id", 0);
		if (obj.optBoolean("resume", true)) {
			return RESULT_CONTINUE;
		} else {
			return RESULT_NORESUME;
		}
	}

	/**
	 * With isNew false, mDClient stays null, so getmDClient() returns null after this call.
	 */
	protected void release(boolean isNew) {
		mDClient.release();
		mDClient = null;
		if (isNew) {
			mDClient = new DClientSessionWrapper();
			mDClient.setSessionType(param.service_type);
		}
	}
	
	protected void processResult(BelletoListener mListener, boolean isCancel) {
		
		Logger.e(TAG, "result:" + httpres);
		// Nothing is reported when there is no listener or the session was cancelled.
		if (mListener == null || isCancel) {
			return;
		}
		
		Logger.e(TAG, "result111:" + httpres);
		
		// map the server error code to the listener's error code
		int code = checkResult(httpres);
		switch (code) {
		case 0://识别成功
			//解析返回数据，封装成一个结果类
			mListener.onRecognizeSuccess(BelletoJSON.GetJSONString(httpres), httpres);
			break;
		case 10001:
			mListener.onRecognizeFail(4011, mErrorMsg);
			break;
		case 10002:
			mListener.onRecognizeFail(4012, mErrorMsg);
			break;
		case 10003:
			mListener.onRecognizeFail(4019, mErrorMsg);
			break;
		case 10004:
		case 10005:
		case 10006:
			mListener.onRecognizeFail(4013, mErrorMsg);
			break;
		case 10007:
			mListener.onRecognizeFail(4017, mErrorMsg);
			break;
		case 10008:
			mListener.onRecognizeFail(4018, mErrorMsg);
			break;
		case 20001:
		case 20002:
		case 20003:
			mListener.onRecognizeFail(4002, mErrorMsg);
			break;
		case 21001:
		case 21002:
		case 21003:
			mListener.onRecognizeFail(4002, mErrorMsg);
			break;
		case 30001:
			mListener.onRecognizeFail(4012, mErrorMsg);
			break;
		default:
			mListener.onRecognizeFail(4012, mErrorMsg);
			break;
		}
	}
	
	/**
	 * Written by checkResult and read by processResult. It is left unchanged when checkResult
	 * returns -1.
	 */
	private String mErrorMsg = "";
	
	protected int checkResult(String result) {
		JSONArray array = null;
		try {
			array = new JSONArray(result);
		} catch (JSONException e) {
			return -1;
		}
		JSONObject obj = array.optJSONObject(0);
		if (obj == null) {
			return -1;
		}
		int error = obj.optInt("errorcode", 0);
		mErrorMsg = obj.optString("error", "");
		return error;
	}
	
	/**
	 * Resets per-session state before each start; service_type and config are left as they were.
	 */
	private void flush() {
		isCancel = false;

		param.sid = "";
		param.request_id = 0;
		param.retry = 0;

		start_count = 0;
		resume_count = 0;

		httpres = "";
		
		duration = "0";
	}
}
