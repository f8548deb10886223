package com.DaltaNo.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;

/**
 * Puts a service into the foreground with its notification, and takes it out again.
 */
public class ApiPlatformAdapter {

	public void startForeground(Service service, NotificationManager nm, int id, Notification notification) {
		service.startForeground(id, notification);
	}

	public void stopForeground(Service service, NotificationManager nm, int id) {
		service.stopForeground(true);
	}
}
