package org.YD.AD.ydadview;

/**
 * Stand-in for the ad SDK's update banner: Update gives 1007 (to the store), Exit 1006.
 */
public class UpdateBanner extends ResultBanner
{
	public UpdateBanner()
	{
		super(new String[] { "Update", "Exit" }, new int[] { 1007, 1006 });
	}
}
