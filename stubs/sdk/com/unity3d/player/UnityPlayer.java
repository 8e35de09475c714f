package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player: the game is not here, so every message the app sends to
 * a game object is printed instead.
 */
public class UnityPlayer
{
	public static Activity currentActivity = null;

	public static void UnitySendMessage(String object, String method, String argument)
	{
		System.out.println("UnitySendMessage " + object + "." + method + "(" + argument + ")");
	}
}
