package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google's push-service base class (a device service): it hands each push intent
 * the service receives to its callback and keeps the registration id for GCMRegistrar.
 */
public abstract class GCMBaseIntentService extends IntentService
{
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * Sender ids are dropped; the real service keeps them to retry registration.
	 */
	protected GCMBaseIntentService(String... senderIds)
	{
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();
		if (ACTION_MESSAGE.equals(intent.getAction()))
		{
			onMessage(context, intent);
		}
		else if (ACTION_REGISTRATION.equals(intent.getAction()))
		{
			String registrationId = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			if (registrationId != null)
			{
				setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			}
			else if (unregistered != null)
			{
				String oldId = GCMRegistrar.getRegistrationId(context);
				setRegistrationId(context, "");
				onUnregistered(context, oldId);
			}
			else
			{
				// Every error goes straight to onError; the real service first offers
				// SERVICE_NOT_AVAILABLE to onRecoverableError and retries.
				onError(context, intent.getStringExtra("error"));
			}
		}
	}

	private static void setRegistrationId(Context context, String registrationId)
	{
		context.getSharedPreferences(GCMRegistrar.PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(GCMRegistrar.PROPERTY_REG_ID, registrationId).commit();
	}
}
