/*
 * Defines a class with one public method, doSomething, whose body is empty.
 */
package com.king.kup.notification;

public class NotificationModule {
	public void doSomething() {
		
	}
}
