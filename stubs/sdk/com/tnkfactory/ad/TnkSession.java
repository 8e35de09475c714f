package com.tnkfactory.ad;

import android.content.Context;

/**
 * Stand-in for the Tnk ad tracker (an ad service): it prints each call.
 */
public class TnkSession
{
	public static void applicationStarted(Context context)
	{
		System.out.println("TnkSession.applicationStarted");
	}

	public static void actionCompleted(Context context, String action)
	{
		System.out.println("TnkSession.actionCompleted(" + action + ")");
	}
}
