package com.elnera.ec.en.androidgp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

/**
 * The README's start: Android's part, played by Robolectric. It launches ETM_Activity through
 * create, start and resume with the stand-in servers running; the app prints what it sends to Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void launch() throws Exception
	{
		StubServers.start();
		Robolectric.buildActivity(ETM_Activity.class).create().start().resume();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
