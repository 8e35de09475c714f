package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception: Play services need the user's repair.
 */
public class GooglePlayServicesRepairableException extends Exception
{
}
