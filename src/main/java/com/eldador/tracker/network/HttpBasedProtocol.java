package com.eldador.tracker.network;

import android.util.SparseArray;

import com.eldador.tracker.location.TrackPoint;
import com.eldador.tracker.services.TrackerService;
import com.eldador.tracker.util.CommonUtil;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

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
        syncIfDue(loginName, deviceName);
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < sendPointArray.size(); i++) {
            body.append(pointLine(sendPointArray.valueAt(i), imageSend, loginName, deviceName)).append("\n");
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
            if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                taken = EntityUtils.toString(response.getEntity());
            } else {
                CommonUtil.logDebug("HttpBasedProtocol", "Server answered " + response.getStatusLine());
            }
        } catch (Exception e) {
            CommonUtil.logDebug("HttpBasedProtocol", "Points could not be sent: " + e.getMessage());
        }
        dropTaken(sendPointArray, taken, loginName, deviceName);
    }
}
