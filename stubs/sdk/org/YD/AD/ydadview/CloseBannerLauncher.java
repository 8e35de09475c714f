package org.YD.AD.ydadview;

/**
 * Stand-in for the ad SDK's exit banner: Exit gives 1004, Cancel 1005.
 */
public class CloseBannerLauncher extends ResultBanner
{
	public CloseBannerLauncher()
	{
		super(new String[] { "Exit", "Cancel" }, new int[] { 1004, 1005 });
	}
}
