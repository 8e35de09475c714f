package com.google.android.kakaolink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replacement for the messenger's link library: it builds the messenger's app-link intent and
 * hands it to whichever installed app takes it.
 */
public class KakaoLink
{
	private static final String LINK = "kakaolink://sendurl";

	private Context context;

	private KakaoLink(Context context)
	{
		this.context = context;
	}

	public static KakaoLink getLink(Context context)
	{
		return new KakaoLink(context);
	}

	public boolean isAvailableIntent()
	{
		Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse(LINK));
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public void openKakaoAppLink(Activity activity, String url, String message, String appId, String appVer,
			String appName, String encoding, ArrayList<Map<String, String>> metaInfoArray) throws UnsupportedEncodingException
	{
		JSONArray metaInfo = new JSONArray();
		for (Map<String, String> meta : metaInfoArray)
		{
			metaInfo.put(new JSONObject(meta));
		}
		String link = LINK + "?msg=" + URLEncoder.encode(message, encoding)
				+ "&url=" + URLEncoder.encode(url, encoding)
				+ "&appid=" + URLEncoder.encode(appId, encoding)
				+ "&appver=" + URLEncoder.encode(appVer, encoding)
				+ "&appname=" + URLEncoder.encode(appName, encoding)
				+ "&type=app&apiver=2.0"
				+ "&metainfo=" + URLEncoder.encode(metaInfo.toString(), encoding);
		activity.startActivity(new Intent(Intent.ACTION_SEND, Uri.parse(link)));
	}
}
