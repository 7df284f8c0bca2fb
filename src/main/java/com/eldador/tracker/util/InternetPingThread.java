package com.eldador.tracker.util;

/**
 * The internet probe of pingInternet: the server ping under the name that caller uses.
 */
public class InternetPingThread extends ServerPingThread {
}
