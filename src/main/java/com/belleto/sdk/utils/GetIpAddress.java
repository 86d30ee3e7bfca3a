/*
 * Resolves the BelletoSdk.SERVERS_DEFAULT host on a background thread and then saves the address
 * with BelletoUtils.saveIp. Any lookup failure leaves ip empty, and saveIp rejects an empty value,
 * so the cached IP stays unchanged.
 */
package com.belleto.sdk.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class GetIpAddress extends AsyncTask<Void, Void, Void>{
	
	private final static String TAG = GetIpAddress.class.getSimpleName();
	
	private String ip = "";
	private Context context = null;
	
	public GetIpAddress(Context context){
		this.context = context;
		
	}

	@Override
	protected Void doInBackground(Void... params) {
		InetAddress address;
		try{
			address = InetAddress.getByName(BelletoSdk.SERVERS_DEFAULT);
			ip = address.getHostAddress();
		}catch (UnknownHostException e) {
			e.printStackTrace();
			ip = "";
		}catch(Exception ex){
			ip = "";
		}
		return null;
	}
	 
	@Override
	protected void onPostExecute(Void result) {
		// onPostExecute runs after doInBackground finishes, so ip already holds the result or "".
		super.onPostExecute(result);
		BelletoUtils.saveIp(context, ip);
	}

}
