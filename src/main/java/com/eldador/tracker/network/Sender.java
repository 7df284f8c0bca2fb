/*
 * Contract of a transport that sends a batch of track points; Transport names the two kinds.
 */
package com.eldador.tracker.network;

import android.util.SparseArray;

import com.eldador.tracker.location.TrackPoint;
import com.eldador.tracker.services.TrackerService;

public interface Sender {

	static enum Transport {
		HTTP, UDP
	}

	public void send(String loginName, String deviceName,
					 SparseArray<TrackPoint> sendPointArray, boolean imageSend,
					 boolean backgroundSending, TrackerService service);
}
