/*
 * Tests whether a fixed server address accepts a connection within a time limit, running the
 * attempt on this thread while probe waits for it.
 */
package com.eldador.tracker.util;

import java.net.HttpURLConnection;
import java.net.URL;

public class ServerPingThread extends Thread {

    private int responseCode = Integer.MIN_VALUE;

    /**
     * Returns 200 if connect succeeded before msTimeout ran out, and Integer.MIN_VALUE otherwise;
     * each instance allows one probe, since a thread starts only once.
     */
    public int probe(final int msTimeout){
        this.start();

        try {
            this.join(msTimeout);
        } catch (InterruptedException e) {
            interrupt();
        }
        return responseCode;
    }

    public void run(){
        try {
            URL url = new URL("http://gps.server.example:8080/");
            HttpURLConnection uc = (HttpURLConnection)url.openConnection();
            uc.setRequestProperty("User-Agent", "test");
            uc.setRequestProperty("Connection", "close");
            uc.setConnectTimeout(1500);
            uc.connect();
            responseCode = 200;
            uc.disconnect();
        } catch (Exception e) {
            // ignore.
        }
    }
}
