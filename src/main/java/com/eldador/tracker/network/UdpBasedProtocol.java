package com.eldador.tracker.network;

import android.util.SparseArray;

import com.eldador.tracker.location.TrackPoint;
import com.eldador.tracker.services.TrackerService;
import com.eldador.tracker.util.CommonUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;

/*
 * Sends the queued points to the tracking server over UDP, a datagram a point, and registers
 * devices; each datagram is answered (the index taken, or "registered").
 */
public class UdpBasedProtocol extends AbstractProtocol {
    private static final String HOST = "gps-server.example";
    private static final int PORT = 8080;

    public void send(String loginName, String deviceName, SparseArray<TrackPoint> sendPointArray,
                     boolean imageSend, boolean backgroundSending, TrackerService service) {
        this.service = service;
        CommonUtil.logDebug("UdpBasedProtocol", "Sending " + sendPointArray.size() + " points"
                + (backgroundSending ? " in the background" : ""));
        syncIfDue(loginName, deviceName);
        StringBuilder taken = new StringBuilder();
        try {
            String header = header(loginName, deviceName);
            for (int i = 0; i < sendPointArray.size(); i++) {
                String line = pointLine(sendPointArray.valueAt(i), imageSend, loginName, deviceName);
                String answer = exchange(header + "\n" + line);
                if (!"".equals(answer.trim())) {
                    taken.append(taken.length() == 0 ? "" : ",").append(answer.trim());
                }
            }
        } catch (IOException e) {
            CommonUtil.logDebug("UdpBasedProtocol", "Points could not be sent: " + e.getMessage());
        }
        dropTaken(sendPointArray, taken.toString(), loginName, deviceName);
    }

    /** Registers the device to the account on the tracking server. */
    public void sendRegistration(String accountId, String deviceId) {
        if (accountId == null || deviceId == null) {
            return;
        }
        try {
            String answer = exchange(header(accountId, deviceId) + "&requesttype=register");
            CommonUtil.logDebug("UdpBasedProtocol", "Registration of " + deviceId + ": " + answer);
        } catch (IOException e) {
            CommonUtil.logDebug("UdpBasedProtocol", "Registration could not be sent: " + e.getMessage());
        }
    }

    private static String header(String loginName, String deviceName) throws IOException {
        return "acct=" + URLEncoder.encode(loginName, "UTF-8") + "&dev=" + URLEncoder.encode(deviceName, "UTF-8");
    }

    /** Sends one datagram and returns the server's answer. */
    private static String exchange(String message) throws IOException {
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(3000);
            byte[] out = message.getBytes("UTF-8");
            socket.send(new DatagramPacket(out, out.length, InetAddress.getByName(HOST), PORT));
            byte[] in = new byte[1024];
            DatagramPacket answer = new DatagramPacket(in, in.length);
            socket.receive(answer);
            return new String(answer.getData(), 0, answer.getLength(), "UTF-8");
        } finally {
            socket.close();
        }
    }
}
