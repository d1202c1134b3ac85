/*
 * Stand-in for NotificationsChannel of the hybrid cloud client library (not served by any registry): an offline notifications channel. start() establishes the
 * connection at once and tells the listeners; monitors are activated and deactivated on request and,
 * with no server to send news, never fire. stop() closes the channel without calling back.
 */
package com.cm.cmt.notifications;

import com.cm.cmt.DeviceInstance;

import java.util.ArrayList;
import java.util.List;

public class NotificationsChannel {
	private final List<INotificationsChannelListener> mListeners;
	private final List<NotificationsMonitor> mMonitors = new ArrayList<NotificationsMonitor>();
	private boolean mStarted = false;

	public NotificationsChannel(DeviceInstance device, String serverType, List<INotificationsChannelListener> listeners) {
		mListeners = new ArrayList<INotificationsChannelListener>(listeners);
	}

	public void start() throws NotificationsChannelException {
		synchronized (this) {
			if (mStarted) {
				throw new NotificationsChannelException("Channel already started", 1);
			}
			mStarted = true;
		}
		for (INotificationsChannelListener listener : mListeners) {
			listener.onConnectionEstablished(this);
		}
	}

	public synchronized void stop() {
		mStarted = false;
		for (NotificationsMonitor monitor : mMonitors) {
			monitor.deactivate();
		}
		mMonitors.clear();
	}

	public synchronized NotificationsMonitor activateMonitor(String aoi) {
		NotificationsMonitor monitor = new NotificationsMonitor(aoi);
		mMonitors.add(monitor);
		return monitor;
	}

	public synchronized void deactivateMonitor(NotificationsMonitor monitor) {
		if (mMonitors.remove(monitor)) {
			monitor.deactivate();
		}
	}
}
