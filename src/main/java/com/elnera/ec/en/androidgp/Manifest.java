/*
 * Holds the app-specific C2D_MESSAGE permission name as a constant.
 */
package com.elnera.ec.en.androidgp;

public final class Manifest 
{
    public static final class permission 
	{
		public static final String C2D_MESSAGE = "com.elnera.ec.en.androidgp.permission.C2D_MESSAGE";
    }
}
