/*
 * Static helpers shared across the SDK: they build the device and app parameters for a request,
 * read network state and location, and keep the server address and partner values in BelletoSdk
 * static fields. They also persist the resolved server IP in SharedPreferences and pass audio and
 * string conversions through to the DClientSessionWrapper natives. Values set here, such as the
 * partner or server URL, only affect BelletoTagRecognizer instances built afterward, since its
 * constructor reads them once.
 */
package com.belleto.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belleto.sdk.BelletoConfig;
import com.brirebex.musicclient.nativemethod.DClientSessionWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 工具类
 * @ClassName:     BelletoUtils
 */
public class BelletoUtils {

	/**
	 * 生成请求参数
	 * 
	 * @param belletoConfig
	 * @return
	 */
	public static Map<String, String> GetOptions(BelletoConfig belletoConfig) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("signature", getSign(belletoConfig.context));
		params.put("deviceId", getUserid(belletoConfig.context));
		params.put("device_model", getModel());
		params.put("device_os", getOS());
		params.put("pre_recorder", "0");
		params.put("app_version", getVersion(belletoConfig.context));
		// coordinate is sent only when BelletoSdk.IsLocation is on; it has the form "(lat,lon)",
		// or "(-1,-1)" when no location is available.
		if (BelletoSdk.IsLocation) {
			params.put("coordinate", getAddress(belletoConfig.context));
		}
		return params;
	}

	public static String getRecordHttp(String ip, String function) {
		return "https://" + ip + function;
	}

	protected static String getSign(Context context) {
		String packagename = context.getPackageName();
		return MD5.getSign(context, packagename);
	}

	/**
	 * 检测网络是否可用
	 * 
	 * @return
	 */
	public static boolean isNetworkEnable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		return (nInfo != null && nInfo.isAvailable() && nInfo.isConnected());
	}

	/**
	 * 设置mp3识别的渠道
	 * 
	 * @param partner
	 */
	public static void setFileTagPartner(String partner) {
		// Read by the BelletoTagRecognizer constructor, so set this before creating a recognizer.
		BelletoSdk.TAG_PARTNER = partner;
	}

	/**
	 * 设置录音识别的渠道
	 * 
	 * @param partner
	 */
	public static void setRecordTagPartner(String partner) {
		BelletoSdk.SEARCH_PARTNER = partner;
	}

	/**
	 * 网络类型：0 wifi或未知，1 2G，2 其他移动网络
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		if (nInfo != null) {
			if (nInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return 0;
			} else {
				if (nInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS
						|| nInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA
						|| nInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE) {
					return 1;
				} else {
					return 2;
				}
			}
		} else {
			// No active network gives 0, the same code as wifi.
			return 0;
		}
	}

	public static String getVersion(Context context) {
		return "BelletoSdk_3.0.0";
	}

	public static String getUserid(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	public static String getModel() {
		return Build.MODEL.replaceAll(" ", "_");
	}

	public static String getOS() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Uses one little-endian 16-bit sample every 8 bytes, takes its absolute value, and returns
	 * log10(variance + 1) capped at 8 and scaled to the range 0 to 1. For example, absolute values
	 * alternating 0 and 200 give a mean square of 20000 and a mean of 100, so variance 10000,
	 * about 4.0, and a result of about 0.5. A len below 8 makes size zero, and the float division
	 * yields NaN.
	 */
	public static double computeDb(byte[] bytes, int len) {
		int nStartPos = 0;
		int nEndPos = len;

		short retVal = 0;
		float fDB = 0;
		float mu = 0;
		int tmp = 0;
		int size = (nEndPos - nStartPos) >> 3;
		for (int i = 0; i < size; ++i) {
			retVal = (short) (bytes[(i << 3) + 1] << 8);
			retVal |= bytes[i << 3] & 0xFF;
			// Branch-free absolute value: retVal >> 15 is -1 for negative samples and 0 otherwise.
			tmp = (retVal ^ (retVal >> 15)) - (retVal >> 15);
			fDB = fDB + (tmp * tmp);
			mu = mu + tmp;
		}
		fDB = fDB / size;
		mu = mu / size;
		double db = Math.log10(fDB - mu * mu + 1);
		db = Math.min(db, 8);
		return db / 8.0;
	}

	public static String getAddress(Context mcontext) {
		String address = "";
		String bestProvider = "";
		LocationManager locationManager = (LocationManager) mcontext
				.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// Only enabled providers are considered; null means no enabled provider matches.
		bestProvider = locationManager.getBestProvider(criteria, true);
		if (bestProvider == null) {
			address = "(-1,-1)";
		} else {
			Location location = locationManager
					.getLastKnownLocation(bestProvider);
			if (location != null) {
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();
				address = "(" + latitude + "," + longitude + ")";
			} else {
				address = "(-1,-1)";
			}
		}
		return address;
	}

	/**
	 * A negative n returns d unchanged. For example, d 3.14159 with n 2 gives one = 100,
	 * round(314.159) = 314, and so 3.14. The int multiplier only holds 10^n for n up to 9.
	 */
	protected static double roundChange(double d, int n) {
		if (n < 0) {
			return d;
		}
		int one = 1;
		for (int i = 0; i < n; i++) {
			one = one * 10;
		}
		return Math.round(d * one) / (double) one;
	}

	public static String getCountry(Context context) {
		return context.getResources().getConfiguration().locale
				.getLanguage();
	}

	public static String getIp(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("ip",
				Context.MODE_PRIVATE);
		// Falls back to the in-memory IP_DEFAULT when nothing has been saved.
		return preferences.getString("default", BelletoSdk.IP_DEFAULT);
	}

	public static boolean saveIp(Context context, String ip) {
		// An empty ip changes nothing, so a failed lookup in GetIpAddress leaves the stored
		// address as it was.
		if (TextUtils.isEmpty(ip)) {
			return false;
		} else {
			SharedPreferences preferences = context.getSharedPreferences("ip",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("default", ip);
			// The static fields update at once, even before commit, whose synchronous result is
			// returned.
			BelletoSdk.IsHasIp = true;
			BelletoSdk.IP_DEFAULT = ip;
			Logger.e("save ip default", ip);
			return editor.commit();
		}
	}

	public static byte[] resample(byte[] in, int inLen, int sampsRate,
			int nchannels, boolean bLittleEndian) {
		return DClientSessionWrapper.resample(in, inLen, sampsRate, nchannels,
				bLittleEndian);
	}

	public static byte[] genNiceMatrix(byte[] pcm, int pcmLen) {
		return DClientSessionWrapper.genNiceMatrix(pcm, pcmLen);
	}

	public static byte[] genNiceMatrix(byte[] pcm, int pcmLen, int[] config) {
		return DClientSessionWrapper.genNiceMatrix(pcm, pcmLen, config);
	}

	public static String genSig(String params) {
		return DClientSessionWrapper.genSig(params);
	}

	public static String niceEnc(String input, String key) {
		// Uses the platform default charset both ways; a null native result becomes "".
		byte[] send = DClientSessionWrapper.niceEnc(input.getBytes(),
				input.getBytes().length, key.getBytes(), key.getBytes().length);
		String senddata = "";
		if (send != null)
			senddata = new String(send);
		return senddata;
	}

	public static String niceDec(String input, String key) {
		if (input.equals(""))
			return "";
		byte[] decoded = DClientSessionWrapper.niceDec(input.getBytes(), input
				.getBytes().length, key.getBytes(), key.getBytes().length);
		String str = "";
		if (decoded != null)
			str = new String(decoded);
		Logger.e("niceDec", "niceDec:" + str);
		return str;
	}

	public static void savefile(byte[] buffer, String path) {
		// Creates missing parent directories first; write errors are only printed, and the stream
		// is closed in finally.
		if (!new File(path).getParentFile().exists()) {
			new File(path).getParentFile().mkdirs();
		}

		FileOutputStream fout = null;
		try {

			fout = new FileOutputStream(new File(path));
			fout.write(buffer);

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				if (fout != null) {
					fout.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * 设置server地址
	 * @param url 如"http://203.0.113.10:9002/"
	 */
	public static void setServer(String url) {
		// Read once in the BelletoTagRecognizer constructor, where an empty value selects the
		// default IP URL instead.
		BelletoSdk.SERVERS_NAME_TAG = url;
	}
}
