/*
 * Asks a server which address this device should report to and stores the answer in the tracker
 * preferences. Call start with the IMEI and service, which sets the service before executing,
 * because the background request needs it for the connectivity check and onPostExecute needs it to
 * write the preferences. The reply is accepted only when it is empty or starts with "http";
 * otherwise null comes back and nothing is stored.
 */
package com.eldador.tracker.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.eldador.tracker.services.TrackerService;
import com.eldador.tracker.util.CommonUtil;

public class ServerAddressTask extends AsyncTask {
	private TrackerService service=null;
	public String requestServerAddress(String imeiNo) {
		// Stays null when there is no connection, the request fails or the reply is rejected.
		String serverAddress=null;
		if (CommonUtil.isInternetAvailable(service)) {
			StringBuffer urlString = new StringBuffer(
					"http://gps-server.example:8080/gprmc/Data?acct=");
			urlString.append(imeiNo);
			urlString.append("&requesttype=server_address");
			try {
				String addressString = CommonUtil.httpPostBody(
						urlString.toString(), false);

				// accept only an empty reply or one that looks like a URL
				if (addressString != null
						&& ("".equals(addressString.trim()) || addressString
								.startsWith("http"))) {
					CommonUtil.logDebug("GetServerAddress",
							"The result string from server is:"
									+ addressString);
					// An accepted empty reply is stored as "", so it replaces any earlier stored
					// address.
					serverAddress = addressString.trim();
				} else {
					CommonUtil.logDebug("GetServerAddress",
							"The result string from server is null");
				}
			} catch (Exception e) {
				CommonUtil.logDebug("GetServerAddress",
						"The server address request failed: " + e.getMessage());
			}
		}
		return serverAddress;
	}

	protected String fetchServerAddress(Object... params) {
		return requestServerAddress((String) params[0]);
	}

	protected void storeServerAddress(String address) {
		// Null means nothing usable came back; the stored address is left unchanged and only a log
		// line is written.
		if (address != null) {
			SharedPreferences.Editor editor = service.getSharedPreferences("com.eldador.tracker",
					Context.MODE_PRIVATE).edit();
			editor.putString("address_server", address);
			editor.commit();
		} else {
			CommonUtil
					.logDebug("GetServerAddress",
							"There is an issue in communication so that sync is suspended for later stage");
		}
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		return fetchServerAddress(params);
	}

	@Override
	protected void onPostExecute(Object result) {
		storeServerAddress((String) result);
	}

	public void start(String IMEINo,TrackerService service) {
		// Must be set before execute, since doInBackground and onPostExecute both read it.
		this.service=service;
		execute(IMEINo);
	}

}
