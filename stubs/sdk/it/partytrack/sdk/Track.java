package it.partytrack.sdk;

import android.content.Context;

/**
 * Stand-in for the PartyTrack tracker (an ad tracking service): it prints each call.
 */
public class Track
{
	public static void start(Context context, int appId, String appKey)
	{
		System.out.println("Track.start(" + appId + ", " + appKey + ")");
	}

	public static void event(int eventId)
	{
		System.out.println("Track.event(" + eventId + ")");
	}

	public static void payment(String itemName, float price, String currency, int count)
	{
		System.out.println("Track.payment(" + itemName + ", " + price + ", " + currency + ", " + count + ")");
	}
}
