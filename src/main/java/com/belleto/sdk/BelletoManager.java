/*
 * Runs the SDK's public entry point for music recognition. A streaming session is a
 * BelletoSearchRecognizer submitted to a single-thread executor; the caller feeds it audio with
 * doRecognize and ends it with stopRecognize or cancel. One-shot tag recognition of an mp3 path or
 * a pcm buffer goes through BelletoTagRecognizer instead. Both recognizers report back to this
 * object as their BelletoListener from worker threads. Each callback is packed into a Message and
 * re-delivered through the Handler to the listener in the config. The constructor resolves the
 * default IP and, if none is known yet, starts an IP lookup.
 */
package com.belleto.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belleto.sdk.utils.BelletoMusicTrack;
import com.belleto.sdk.utils.BelletoSdk;
import com.belleto.sdk.utils.BelletoUtils;
import com.belleto.sdk.utils.GetIpAddress;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BelletoManager implements BelletoListener {

	private static final String TAG = "MRadarSdkManager";
	private BelletoSearchRecognizer mBelletoSearchRecognizer;
	private BelletoTagRecognizer mBelletoTagRecognizer;
	private BelletoConfig mBelletoConfig;
	private ExecutorService mPool;
	private Future<?> mFuture;

	public BelletoManager(BelletoConfig config) {
		// Tasks on a single-thread executor run one after another, so a newly submitted session
		// waits until the previous session's run() has returned.
		mPool = Executors.newSingleThreadExecutor();
		// IP_DEFAULT is static, so every manager instance shares the value set here.
		BelletoSdk.IP_DEFAULT = BelletoUtils.getIp(config.context);
		if (!BelletoSdk.IsHasIp) {
			//初始化获取ip地址
			GetIpAddress mAddress = new GetIpAddress(config.context);
			mAddress.execute();
		}
		this.mBelletoConfig = config;
	}

	public boolean startRecognize() {
		// With no network or an empty appSecret, no recognizer is created and the caller gets
		// false.
		if (!BelletoUtils.isNetworkEnable(mBelletoConfig.context) || mBelletoConfig.appSecret == null || TextUtils.isEmpty(mBelletoConfig.appSecret)) {
			return false;
		}else {
			// An older session is only flagged: its loop sees cancel at the next check and exits.
			// cancel(false) does not interrupt a running task; it only keeps a still-queued task
			// from starting.
			if (mBelletoSearchRecognizer != null) {
				mBelletoSearchRecognizer.reqCancel();
				mBelletoSearchRecognizer = null;
				mFuture.cancel(false);
			}
			mBelletoSearchRecognizer = new BelletoSearchRecognizer(mBelletoConfig, this);
			// BelletoSearchRecognizer extends Thread but is handed to the pool as a Runnable, so
			// its run() executes on the pool's thread and the Thread is never started itself.
			mFuture = mPool.submit(mBelletoSearchRecognizer);
			//判断是否获取到ip地址，未获取到重新初始化获取ip地址
			if (!BelletoSdk.IsHasIp) {
				GetIpAddress mAddress = new GetIpAddress(mBelletoConfig.context);
				mAddress.execute();
			}
			return true;
		}
	}

	/**
	 * Returns false when no session exists or once the session already has a result; in the second
	 * case the buffer has still been queued.
	 */
	public boolean doRecognize(byte[] buffer) {
		if (mBelletoSearchRecognizer != null) {
			return mBelletoSearchRecognizer.addBuffer(buffer);
		}
		return false;
	}

	/**
	 * This only sets a flag; the worker later drains the queued audio and posts the stop request.
	 */
	public void stopRecognize() {
		if (mBelletoSearchRecognizer != null) {
			mBelletoSearchRecognizer.reqStop();
		}
	}

	/**
	 * The search recognizer is flagged but keeps its reference, while the tag recognizer is
	 * cancelled and dropped.
	 */
	public void cancel() {
		if (mBelletoSearchRecognizer != null) {
			mBelletoSearchRecognizer.reqCancel();
		}
		if (mBelletoTagRecognizer != null) {
			mBelletoTagRecognizer.reqCancel();
			mBelletoTagRecognizer = null;
		}
		if (mBelletoTagRecognizer != null) {
			mBelletoTagRecognizer.reqCancel();
			mBelletoTagRecognizer = null;
		}
	}

	public void recognize_mp3(String mp3Path) {
		if (mBelletoTagRecognizer != null) {
			mBelletoTagRecognizer.reqCancel();
			mBelletoTagRecognizer = null;
		}
		// Any tag recognition already running is cancelled first, so only the latest request can
		// report.
		mBelletoTagRecognizer = new BelletoTagRecognizer(mBelletoConfig, this);
		mBelletoTagRecognizer.recognize(mp3Path);
	}

	public void recognize_pcm(byte[] buffer, int len, boolean isFeature) {
		if (mBelletoTagRecognizer != null) {
			mBelletoTagRecognizer.reqCancel();
			mBelletoTagRecognizer = null;
		}
		mBelletoTagRecognizer = new BelletoTagRecognizer(mBelletoConfig, this);
		mBelletoTagRecognizer.recognize(buffer, len, isFeature);
	}

	@Override
	public void onRecognizeSuccess(BelletoMusicTrack[] results, String reply) {
		// Runs on a recognizer thread; sending through the Handler moves delivery to the Looper
		// thread the Handler was created on.
		Message msg = new Message();
		msg.obj = results;
		Bundle bundle = new Bundle();
		bundle.putString("result", reply);
		msg.setData(bundle);
		msg.what = RECORD_FINISH;
		handler.sendMessage(msg);
	}

	@Override
	public void onRecognizeFail(int exception_code, String errorMsg) {
		Message msg = new Message();
		msg.obj = errorMsg;
		msg.arg1 = exception_code;
		msg.what = RECORD_ERROR;
		handler.sendMessage(msg);
	}

	@Override
	public void onRecognizeEnd() {
		handler.sendEmptyMessage(RECORD_END);
	}

	private final int RECORD_FINISH = 1001;
	private final int RECORD_END = 1002;
	private final int RECORD_ERROR = 1003;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this manager. Messages
	 * are dropped when the config has no listener.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (mBelletoConfig.listener == null) {
				return;
			}
			switch (msg.what) {
			case RECORD_FINISH:
				// The results travel in msg.obj and the raw reply in the bundle under "result",
				// matching onRecognizeSuccess above.
				BelletoMusicTrack[] results = (BelletoMusicTrack[]) msg.obj;
				Bundle bundle = msg.getData();
				String reply = bundle.getString("result");
				mBelletoConfig.listener.onRecognizeSuccess(results,
						reply);
				break;
			case RECORD_END:
				mBelletoConfig.listener.onRecognizeEnd();
				break;
			case RECORD_ERROR:
				int code = msg.arg1;
				String error = msg.obj.toString();
				mBelletoConfig.listener.onRecognizeFail(code, error);
				break;
			default:
				break;
			}
		}
	};
}
