package com.eldador.tracker.network;

import android.content.SharedPreferences;
import android.util.SparseArray;

import com.eldador.tracker.location.TrackPoint;
import com.eldador.tracker.services.TrackerService;
import com.eldador.tracker.util.CommonUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/*
 * Sends the queued points to the tracking server in one HTTP request, a line a point; the server
 * answers the indexes it took.
 */
public class HttpBasedProtocol extends AbstractProtocol {

    public void send(String loginName, String deviceName, SparseArray<TrackPoint> sendPointArray,
                     boolean imageSend, boolean backgroundSending, TrackerService service) {
        this.service = service;
        CommonUtil.logDebug("HttpBasedProtocol", "Sending " + sendPointArray.size() + " points"
                + (backgroundSending ? " in the background" : ""));
        syncIfDue(this, service, loginName, deviceName);
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < sendPointArray.size(); i++) {
            body.append(pointLine(this, sendPointArray.valueAt(i), imageSend, loginName, deviceName)).append("\n");
        }
        String taken = null;
        try {
            String url = "http://gps-server.example:8080/gprmc/Data?acct=" + URLEncoder.encode(loginName, "UTF-8")
                    + "&dev=" + URLEncoder.encode(deviceName, "UTF-8");
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            HttpConnectionParams.setConnectionTimeout(httpPost.getParams(), 5000);
            HttpConnectionParams.setSoTimeout(httpPost.getParams(), 30000);
            httpPost.setEntity(new StringEntity(body.toString(), "UTF-8"));
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == 200) {
                taken = EntityUtils.toString(response.getEntity());
            } else {
                CommonUtil.logDebug("HttpBasedProtocol", "Server answered " + response.getStatusLine());
            }
        } catch (Exception e) {
            CommonUtil.logDebug("HttpBasedProtocol", "Points could not be sent: " + e.getMessage());
        }
        dropTaken(service, sendPointArray, taken, loginName, deviceName);
    }

    /** Runs the account's settings sync once MIN_HOURS_BW_SERVER_LOCATION_SYNC hours have passed. */
    static void syncIfDue(AbstractProtocol protocol, TrackerService service, String loginName, String deviceName) {
        if (service.isServerSyncDue(service.getSharePref())) {
            protocol.syncWithServer(loginName, deviceName);
        }
    }

    /**
     * The point as sent: its address resolved first, its TrackPoint.toString() form followed by its
     * photo (uploaded, or base64 when the upload failed) when images are sent.
     */
    static String pointLine(AbstractProtocol protocol, TrackPoint point, boolean imageSend,
                            String loginName, String deviceName) {
        protocol.resolveAddress(point);
        String photo = null;
        if (imageSend) {
            photo = CommonUtil.encodeLocationPhoto(point, protocol.service, loginName, deviceName,
                    point.getAddress().startsWith("completed:timer_photo"));
        }
        return point.toString() + (photo == null ? "" : photo);
    }

    /**
     * Sends the task files of the queued points, then drops from the queue the points that the
     * server took (taken: their indexes, comma separated) and whose task file has gone up.
     */
    static void dropTaken(TrackerService service, SparseArray<TrackPoint> sent, String taken,
                          String loginName, String deviceName) {
        CommonUtil.sendPendingKmlFiles(service, loginName, deviceName);
        if (taken == null || "".equals(taken.trim())) {
            return;
        }
        String photoDir = CommonUtil.getPhotoDirectory(service, false);
        List<Integer> drop = new ArrayList<Integer>();
        for (String index : taken.trim().split(",")) {
            try {
                TrackPoint point = sent.get(Integer.parseInt(index.trim()));
                if (point != null && ("".equals(photoDir)
                        || !new File(photoDir, point.getTime() + ".kml").exists())) {
                    drop.add(point.getIndex());
                }
            } catch (NumberFormatException e) {
                CommonUtil.logDebug("HttpBasedProtocol", "Not an index: " + index);
            }
        }
        SharedPreferences prefs = service.getSharePref();
        TrackerService.removePendingLocations(prefs, drop);
        CommonUtil.logDebug("HttpBasedProtocol", "Server took " + drop);
    }
}
