package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising id (a device service): one id for this run of
 * the app, ad tracking not limited.
 */
public class AdvertisingIdClient
{
	private static final String id = UUID.randomUUID().toString();

	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
	{
		return new Info();
	}

	public static final class Info
	{
		public String getId()
		{
			return id;
		}

		public boolean isLimitAdTrackingEnabled()
		{
			return false;
		}
	}
}
