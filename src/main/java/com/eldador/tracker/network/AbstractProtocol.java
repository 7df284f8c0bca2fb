/*
 * Shared base for the HTTP and UDP senders. Each sender is an AsyncTask whose doInBackground
 * unpacks its arguments and calls the subclass's send, and getTask hands out at most one such task
 * at a time through the static currentTask. Subclasses build each outgoing line with pointLine,
 * which resolves the address through the throttled resolveAddress and appends a photo, then pass
 * the server's reply to dropTaken so accepted points leave the pending queue. syncIfDue and
 * syncWithServer pull account settings into preferences and then hand them to the service's
 * postSyncup.
 */
package com.eldador.tracker.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.eldador.tracker.location.TrackPoint;
import com.eldador.tracker.services.TrackerService;
import com.eldador.tracker.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public abstract class AbstractProtocol extends
		AsyncTask<Object, Void, String> implements Sender {
	protected TrackerService service = null;
	protected boolean running = false;
	protected boolean stopped = false;
	/**
	 * One slot shared by both transports, so an HTTP and a UDP task never run side by side.
	 */
	static AsyncTask<Object, Void, String> currentTask = null;

	// getTask's caller executes the task with (login, device, points, imageSend, background, service).
	@Override
	@SuppressWarnings("unchecked")
	protected String doInBackground(Object... params) {
		running = true;
		try {
			send((String) params[0], (String) params[1], (SparseArray<TrackPoint>) params[2],
					(Boolean) params[3], (Boolean) params[4], (TrackerService) params[5]);
		} finally {
			// Runs even when send throws, so the flags never stay stuck at running.
			running = false;
			stopped = true;
		}
		return "";
	}

	public static AsyncTask<Object, Void, String> getTask(String protocol) {
		AsyncTask<Object, Void, String> retTask = null;
		String photoFolderOnDevice = CommonUtil.getPhotoDirectory(
				TrackerService.instance, false);
		// No task is given out when the protocol is "http" and the photo directory is empty.
		if (!"".equals(photoFolderOnDevice)||!"http".equals(protocol)) {
			// A running task blocks a new one unless it has been cancelled, in which case it is
			// replaced. A null return means the caller should try later.
			if (currentTask != null
					&& currentTask.getStatus() == AsyncTask.Status.RUNNING) {
				if (currentTask.isCancelled()) {
					CommonUtil
							.logDebug("AbstractProtocol",
									"A task is cancelled and giving new instance of task.");
					if ("http".equals(protocol)) {
						currentTask = new HttpBasedProtocol();
					} else {
						currentTask = new UdpBasedProtocol();
					}
					return currentTask;
				} else {
					CommonUtil.logDebug("AbstractProtocol",
							"A task is already running, try later.");
					return retTask;
				}
			}
			// A null slot or a finished task is replaced by a fresh instance of the requested
			// transport. A pending task falls through and the method returns null.
			if (currentTask == null
					|| currentTask.getStatus() == AsyncTask.Status.FINISHED) {
				if (currentTask == null) {
					CommonUtil.logDebug("AbstractProtocol",
							"Task is null and giving new instance of task.");
					if ("http".equals(protocol)) {
						currentTask = new HttpBasedProtocol();
					} else {
						currentTask = new UdpBasedProtocol();
					}
				} else if (currentTask.getStatus() == AsyncTask.Status.FINISHED) {
					CommonUtil
							.logDebug("AbstractProtocol",
									"Task is finished and giving new instance of task.");
					if ("http".equals(protocol)) {
						currentTask = new HttpBasedProtocol();
					} else {
						currentTask = new UdpBasedProtocol();
					}
				}
				retTask = currentTask;
			} else if (currentTask.getStatus() == AsyncTask.Status.PENDING) {
				CommonUtil
						.logDebug("AbstractProtocol",
								"A task is in pending state, try later.");
			}
		}
		return retTask;
	}

	/**
	 * Synchronized and followed by a 1.1 s sleep, so address lookups from this object are spaced
	 * at least that far apart; points that already carry an address return at once.
	 */
	public synchronized void resolveAddress(TrackPoint trackPoint) {
		if ("0".equals(trackPoint.getAddress())
				|| "".equals(trackPoint.getAddress())) {
			String addressStr = "address:"
					+ CommonUtil.getAddress(service, trackPoint.getLatitude(),
							trackPoint.getLongitude());
			trackPoint.setAddress(addressStr);
			try {
				Thread.sleep(1100);
			} catch (InterruptedException e) {

			}
		}
	}

	public void syncWithServer(String loginName, String deviceName) {
		// The service is taken from TrackerService.instance only on the first call, and internet
		// is checked only then; on that failure the method returns without calling postSyncup.
		if (service == null) {
			service = TrackerService.instance;
			if (service == null || !CommonUtil.isInternetAvailable(service)) {
				CommonUtil
						.logInfo("AbstractProtocol",
								"Service could not instanticated or internet is not available");
				return;
			}
		}
		SharedPreferences prefs = service.getSharedPreferences(
				"com.eldador.tracker", Context.MODE_PRIVATE);
		try {
			// Encoding keeps spaces or "&" in the names from breaking the query string.
			String encoded_loginName = URLEncoder.encode(loginName, "UTF-8");
			String encoded_deviceName = URLEncoder.encode(deviceName, "UTF-8");
			StringBuffer urlBuffer = new StringBuffer(
					"http://tracker-server.example:80/Track/gts.php?username=")
					.append(encoded_loginName)
					.append("&device_name=")
					.append(encoded_deviceName)
					.append("&description=yes");
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urlBuffer.toString());
			HttpConnectionParams.setConnectionTimeout(httpPost.getParams(),
					5000);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				HttpEntity entity = httpResponse.getEntity();
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				entity.writeTo(content);
				content.close();
				String responseBody = content.toString();
				System.out.println(responseBody);
				// The reply is colon-separated: field 0 is "1" on success, field 1 a phone number,
				// field 2 a description, fields 3 to 6 yes/no flags. For example
				// "1:555:Van:yes:no" stores masterMobileNumber "555", trackWhenGPSOn "false",
				// showServiceStopOption "true" (field absent) and takeImageAllowed "false".
				String[] data = responseBody.split(":");
				if (data.length > 2 && data[0].equals("1")) {// success
					SharedPreferences.Editor editor = prefs.edit();
					if (data.length > 3 && "yes".equals(data[3])) {
						editor.putString("masterMobileNumber", data[1]
								.trim());
					} else {
						editor.putString("masterMobileNumber", "");
					}
					if (data.length > 4 && "yes".equals(data[4])) {
						editor.putString("trackWhenGPSOn", "true");
					} else {
						editor.putString("trackWhenGPSOn", "false");
					}
					// When the reply lacks the field, showServiceStopOption defaults to "true" but
					// takeImageAllowed defaults to "false".
					if (data.length > 5 && "yes".equals(data[5])) {
						editor.putString("showServiceStopOption", "true");
					} else if (data.length > 5) {
						editor.putString("showServiceStopOption", "false");
					} else {
						editor.putString("showServiceStopOption", "true");
					}
					if (data.length > 6 && "yes".equals(data[6])) {
						editor.putString("takeImageAllowed", "true");
					} else if (data.length > 6) {
						editor.putString("takeImageAllowed", "false");
					} else {
						editor.putString("takeImageAllowed", "false");
					}
					// The SOS number is always field 1, while the master number is stored only
					// when field 3 is "yes".
					editor.putString("sosMobileNumber", data[1].trim());
					editor.putString("DEVICE_DESC", data[2].trim());

					editor.commit();
				}
			}
		} catch (UnknownHostException e) {

		} catch (Exception e) {

		}
		// Reached after any request outcome, including errors and non-success replies, so
		// postSyncup always sees the current preferences.
		service.postSyncup(loginName, deviceName, prefs);
	}

	/** Runs the account's settings sync once MIN_HOURS_BW_SERVER_LOCATION_SYNC hours have passed. */
	protected void syncIfDue(String loginName, String deviceName) {
		// Uses service directly, so it must already be set, for example by an earlier
		// syncWithServer.
		if (service.isServerSyncDue(service.getSharePref())) {
			syncWithServer(loginName, deviceName);
		}
	}

	/**
	 * The point as sent: its address resolved first, its TrackPoint.toString() form followed by its
	 * photo (uploaded, or base64 when the upload failed) when images are sent.
	 */
	protected String pointLine(TrackPoint point, boolean imageSend, String loginName, String deviceName) {
		resolveAddress(point);
		String photo = null;
		if (imageSend) {
			// The point counts as a timer photo when its address starts with
			// "completed:timer_photo".
			photo = CommonUtil.encodeLocationPhoto(point, service, loginName, deviceName,
					point.getAddress().startsWith("completed:timer_photo"));
		}
		// Without a photo the line is just the point's toString form.
		return point.toString() + (photo == null ? "" : photo);
	}

	/**
	 * Sends the task files of the queued points, then drops from the queue the points that the
	 * server took (taken: their indexes, comma separated) and whose task file has gone up.
	 */
	protected void dropTaken(SparseArray<TrackPoint> sent, String taken, String loginName, String deviceName) {
		// Task files are sent before the reply is examined, so a file uploaded here lets its point
		// be dropped in this same pass.
		CommonUtil.sendPendingKmlFiles(service, loginName, deviceName);
		// A null or blank reply removes nothing.
		if (taken == null || "".equals(taken.trim())) {
			return;
		}
		String photoDir = CommonUtil.getPhotoDirectory(service, false);
		List<Integer> drop = new ArrayList<Integer>();
		// For example "3, 5,x" looks up keys 3 and 5; "x" is logged and skipped.
		for (String index : taken.trim().split(",")) {
			try {
				TrackPoint point = sent.get(Integer.parseInt(index.trim()));
				// A point stays queued while its time-named .kml file still exists in the photo
				// directory; with no photo directory every listed point is dropped.
				if (point != null && ("".equals(photoDir)
						|| !new File(photoDir, point.getTime() + ".kml").exists())) {
					// The point's own index goes to the removal list, not the key it was found
					// under.
					drop.add(point.getIndex());
				}
			} catch (NumberFormatException e) {
				CommonUtil.logDebug("AbstractProtocol", "Not an index: " + index);
			}
		}
		TrackerService.removePendingLocations(service.getSharePref(), drop);
		CommonUtil.logDebug("AbstractProtocol", "Server took " + drop);
	}
}
