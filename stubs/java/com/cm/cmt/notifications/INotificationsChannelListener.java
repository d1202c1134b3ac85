/*
 * Stand-in for INotificationsChannelListener of the hybrid cloud client library (not served by any registry): the callbacks of a notifications channel and its
 * monitors.
 */
package com.cm.cmt.notifications;

public interface INotificationsChannelListener {
	void onMonitorActivating(NotificationsChannel channel, NotificationsMonitor monitor);

	void onMonitorActive(NotificationsChannel channel, NotificationsMonitor monitor);

	void onMonitorDeactivating(NotificationsChannel channel, NotificationsMonitor monitor);

	void onMonitorDeactivated(NotificationsChannel channel, NotificationsMonitor monitor);

	void onMonitorFired(NotificationsChannel channel, NotificationsMonitor monitor);

	void onMonitorFailed(NotificationsChannel channel, NotificationsMonitor monitor);

	void onConnectionEstablished(NotificationsChannel channel);

	void onConnectionFailed(NotificationsChannel channel);

	void onConnectionBroken(NotificationsChannel channel);

	void onConnectionClosed(NotificationsChannel channel);
}
