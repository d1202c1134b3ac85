/*
 * Stand-in for NotificationsMonitor of the hybrid cloud client library (not served by any
 * registry): a watch on an area of interest, with its state. With no server to say which bundles
 * its area needs, it lists none.
 */
package com.cm.cmt.notifications;

import java.util.ArrayList;
import java.util.List;

public class NotificationsMonitor {
	public enum State {
		ACTIVE,
		DEACTIVATED
	}

	private final String mAOI;
	private State mState = State.ACTIVE;

	NotificationsMonitor(String aoi) {
		mAOI = aoi;
	}

	void deactivate() {
		mState = State.DEACTIVATED;
	}

	public String getAOI() {
		return mAOI;
	}

	public State getState() {
		return mState;
	}

	public List<String> getCurrentBundles() {
		return new ArrayList<String>();
	}
}
