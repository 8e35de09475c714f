/*
 * Unlike the real tracker, no session or event leaves the device.
 */
package com.igaworks.adbrixtracersdk.interfaces;

import android.content.Context;

/**
 * Stand-in for the ADBrix tracker (an ad tracking service): it prints each call.
 */
public class ADBrixManager
{
	public static void startSession(Context context)
	{
		System.out.println("ADBrixManager.startSession");
	}

	public static void endSession()
	{
		System.out.println("ADBrixManager.endSession");
	}

	public static void firstTimeExperience(String event)
	{
		System.out.println("ADBrixManager.firstTimeExperience(" + event + ")");
	}

	public static void retention(String event)
	{
		System.out.println("ADBrixManager.retention(" + event + ")");
	}

	public static void buy(String event)
	{
		System.out.println("ADBrixManager.buy(" + event + ")");
	}
}
