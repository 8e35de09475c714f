package com.elnera.ec.en.androidgp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServers;

/**
 * Plays Unity's part: launches ETM_Activity as Android does, with the stand-in servers running, and
 * reads what the app printed and logged (UnitySendMessage lines, the stand-ins' calls, logs).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness
{
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream console;
	protected ActivityController<ETM_Activity> controller;
	protected ETM_Activity etm;

	@Before
	public void launch() throws Exception
	{
		StubServers.start();
		console = System.out;
		System.setOut(new PrintStream(new OutputStream()
		{
			public void write(int b)
			{
				console.write(b);
				synchronized (printed)
				{
					printed.write(b);
				}
			}
		}, true));
		ShadowLog.stream = System.out;
		controller = Robolectric.buildActivity(ETM_Activity.class).create().start().resume();
		etm = controller.get();
	}

	/**
	 * Lets the steps that background work still posts to the main looper run before the next test.
	 */
	@After
	public void restore() throws InterruptedException
	{
		for (int i = 0; i < 20; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		ShadowLog.stream = null;
		System.setOut(console);
	}

	protected String printed()
	{
		synchronized (printed)
		{
			return printed.toString();
		}
	}

	/**
	 * Runs the main looper until the app has printed text, for at most ten seconds.
	 */
	protected void waitFor(String text) throws InterruptedException
	{
		for (int i = 0; i < 1000; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (printed().contains(text))
				return;
			Thread.sleep(10);
		}
		fail("never printed: " + text + "\n" + printed());
	}
}
