/*
 * Runs one streaming recognition session on a worker thread. After start() succeeds, the loop
 * moves one queued audio buffer into the client per pass and posts resume once the buffered audio
 * goes past the server's retry point. When a stop is requested, it drains the queue, posts stop
 * and reports. The caller's thread fills the queue through addBuffer and sets the volatile cancel
 * and stop flags; isHasResult ends the loop once a result has been reported. Every run finishes
 * with onRecognizeEnd and then releases the client.
 */
package com.belleto.sdk;

import com.belleto.sdk.utils.BelletoSdk;
import com.belleto.sdk.utils.BelletoUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BelletoSearchRecognizer extends Thread {
	
	private final String TAG = "BelletoSearchRecognizer";
	
	private BelletoRecognizer mBelletoRecognizer;
	/**
	 * The queue is unbounded: the caller's thread fills it and run() drains it.
	 */
	private BlockingQueue<byte[]> cmdQueue = new LinkedBlockingQueue<byte[]>();
	private BelletoListener listener;
	private volatile boolean cancel;
	private volatile boolean stop;
	final int ONESEC = 16;
	/**
	 * Set to false when the server answers that no resume should follow. From then on each pass
	 * does nothing until stop or cancel is requested.
	 */
	private boolean resume = true;
	//是否有结果了
	private volatile boolean isHasResult;

	public BelletoSearchRecognizer(BelletoConfig config, BelletoListener listener) {
		this.listener = listener;
		mBelletoRecognizer = new BelletoRecognizer(config);
		mBelletoRecognizer.setUrl(BelletoUtils.getRecordHttp(
				BelletoSdk.IP_DEFAULT, BelletoSdk.IP_FUNCTION2)
				+ config.appkey + "&partner=" + BelletoSdk.SEARCH_PARTNER);
	}

	public void reqCancel() {
		this.cancel = true;
	}

	public void reqStop() {
		this.stop = true;
	}

	public boolean addBuffer(byte[] buffer) {
		// add on an unbounded LinkedBlockingQueue returns true, so the result depends only on
		// whether a result has already been reported.
		return cmdQueue.add(buffer)&&!isHasResult;
	}

	/**
	 * All remaining audio is fed before the stop request. The outcome is reported whatever stop()
	 * returned, and isHasResult then ends the run loop.
	 */
	public void stop_recognize() {
		byte[] data;
		while ((data = cmdQueue.poll()) != null) {
			mBelletoRecognizer.getmDClient().resume(data, data.length);
		}
		mBelletoRecognizer.stop();
		mBelletoRecognizer.processResult(listener, cancel);
		isHasResult = true;
	}

	private void resume_recognize() {
		if (!resume) {
			return;
		}
		if (cmdQueue.size() > 0) {
			byte[] data = cmdQueue.poll();
			mBelletoRecognizer.getmDClient().resume(data, data.length);
		}
		int length = mBelletoRecognizer.getmDClient().getAllWavDataLen();
		// Example: with retry 3 and ONESEC 16 the threshold is 48, so a length of 60 gives time 12
		// and a resume is posted. A length of 40 instead sleeps 50 ms.
		int time = length - mBelletoRecognizer.getParam().retry * ONESEC;
		if (time > 0) {
			// RESULT_CONTINUE, RESULT_ERROR and RESULT_CANCEL fall through the switch, so the loop
			// simply runs again.
			switch (mBelletoRecognizer.resume(null)) {
			case BelletoRecognizer.RESULT_SUCCESS:
				mBelletoRecognizer.processResult(listener, cancel);
				isHasResult = true;
				break;
			case BelletoRecognizer.RESULT_NORESUME:
				resume = false;
				break;
			}
		} else {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		super.run();
		if (mBelletoRecognizer.start()) {
			mBelletoRecognizer.getmDClient().setSessionConfig(
					mBelletoRecognizer.getParam().config);// 配置参数
			while (!cancel && !isHasResult) {
				if (stop) {
					stop_recognize();
				} else {
					resume_recognize();
				}
			}
		} else {
			// If start fails, the error text left in httpres is reported through the same listener
			// mapping.
			mBelletoRecognizer.processResult(listener, cancel);
		}
		if (listener != null) {
			listener.onRecognizeEnd();
		}
		mBelletoRecognizer.release(false);
	}

}
