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

import stubserver.StubServers;

/**
 * Plays Unity's part: launches ETM_Activity as Android does, with the stand-in servers running, and
 * reads what the app printed (UnitySendMessage lines and the stand-ins' calls).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness
{
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream console;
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
		etm = Robolectric.buildActivity(ETM_Activity.class).create().start().resume().get();
	}

	@After
	public void restore()
	{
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
