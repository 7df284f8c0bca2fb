/*
 * Common stop call shared by the GPS and Play services listeners.
 */
package com.eldador.tracker.location2;

public interface TrackerLocationListener {
    public void unregister();
}
