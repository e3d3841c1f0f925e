/*
 * Defines a class with one public method, doSomething, whose body is empty.
 */
package com.king.kup.notification.plugin.fcm;

public class NotificationPluginFcm {
	public void doSomething() {
		
	}
}
