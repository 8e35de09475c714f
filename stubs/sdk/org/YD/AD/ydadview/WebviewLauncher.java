package org.YD.AD.ydadview;

import android.app.Activity;

/**
 * Stand-in for the ad SDK's banner page (an ad service): an empty page.
 */
public class WebviewLauncher extends Activity
{
}
