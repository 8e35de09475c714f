package com.nextapps.nasrun;

import android.content.Context;

/**
 * Stand-in for the NAS reward tracker (an ad service): it prints each call.
 */
public class NASRun
{
	public static void run(Context context, String appKey)
	{
		System.out.println("NASRun.run(" + appKey + ")");
	}
}
