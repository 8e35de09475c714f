package org.YD.AD.ydadview;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad SDK's banners that answer for a result (an ad service): one button a
 * result code, each finishing the page with its code; the back key gives the last one.
 */
abstract class ResultBanner extends Activity
{
	private final String[] labels;
	private final int[] codes;

	ResultBanner(String[] labels, int[] codes)
	{
		this.labels = labels;
		this.codes = codes;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		for (int i = 0; i < codes.length; i++)
		{
			final int code = codes[i];
			Button button = new Button(this);
			button.setText(labels[i]);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					setResult(code);
					finish();
				}
			});
			layout.addView(button);
		}
		setContentView(layout);
	}

	@Override
	public void onBackPressed()
	{
		setResult(codes[codes.length - 1]);
		finish();
	}
}
