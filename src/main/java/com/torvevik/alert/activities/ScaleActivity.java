/*
 * Lets the user pick the ECG waveform's horizontal scale (10, 25, 50, 75 or 100) and vertical
 * scale (10, 20 or 25), and hands the choice back through EcgWaveformActivity's static xScale and
 * yScale. onCreate reads those statics as both the starting values and the fallback values, wires
 * one tap handler per row, and highlights the current pair. Every tap first greys out its whole
 * axis and then lights one row. finish() writes the chosen pair back, so the selection is saved
 * whenever the screen closes through finish(). Outside demo mode, a receiver swaps the status dot
 * between green and red on the app's Wi-Fi broadcasts.
 */
package com.torvevik.alert.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.util.MessageHandler;
import com.torvevik.alert.util.TorvevikConstants;

public class ScaleActivity extends Activity {

	/**
	 * Current selections. They start at 25 and 10 and are replaced in onCreate when
	 * EcgWaveformActivity has a stream.
	 */
	private float xScale = 25f;
	/**
	 * Values the screen opened with. Tapping the row that is already selected falls back to these,
	 * not to the 25/10 literals.
	 */
	private float defaultXScale = 25f;
	private float yScale = 10f;
	private float defaultYScale = 10f;

	/**
	 * Each scale row has a label, a marker image and a clickable layout. A row's label is grey and
	 * its marker gone unless that row is selected.
	 */
	private TextView x10 = null;
	private TextView x25 = null;
	private TextView x50 = null;
	private TextView x75 = null;
	private TextView x100 = null;
	private TextView y10 = null;
	private TextView y20 = null;
	private TextView y25 = null;
	private ImageView iv10 = null;
	private ImageView iv25 = null;
	private ImageView iv50 = null;
	private ImageView iv75 = null;
	private ImageView iv100 = null;
	private ImageView ivY10 = null;
	private ImageView ivY20 = null;
	private ImageView ivY25 = null;

	private LinearLayout ll10 = null;
	private LinearLayout ll25 = null;
	private LinearLayout ll50 = null;
	private LinearLayout ll75 = null;
	private LinearLayout ll100 = null;
	private LinearLayout llY10 = null;
	private LinearLayout llY20 = null;
	private LinearLayout llY25 = null;
	
	/**
	 * Registered only outside demo mode, so it stays null in demo mode. closeActivity and
	 * onDestroy both check it before unregistering, and whichever runs first clears it so the
	 * other does not unregister again.
	 */
	private IncomingReceiver wifiReceiver = null;
	private IntentFilter filter = null;
	public ImageView imgStatus = null;
	public ImageButton back=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_scale);
		TorvevikAlertApplication.torvevikLogger.writeDebugLog("Showing Scale selection ", "ScaleActivity", "onCreate()");
		
		((TextView)findViewById(R.id.lblUserName)).setText(""+TorvevikAlertApplication.loginUser.getUserFullName());
		back=(ImageButton)findViewById(R.id.ibMenu);
		
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				closeActivity();
			}
		});
		
		imgStatus=(ImageView)findViewById(R.id.imgStatus);
		// Starts green. Only the receiver below switches it, so in demo mode it stays green.
		imgStatus.setImageResource(R.drawable.green_dot);
		
		if (!TorvevikAlertApplication.settings.isDemo) {
			filter = new IntentFilter();
			filter.addAction("com.torvevik.alert.WiFiON");
			filter.addAction("com.torvevik.alert.WiFiOFF");
			
			wifiReceiver = new IncomingReceiver();
			// Requiring the app's own permission means only senders holding it can deliver these
			// actions to the receiver.
			registerReceiver(wifiReceiver, filter, TorvevikConstants.OWN_BROADCAST_PERMISSION, null);
		}
		
		// Get last set xScale and yScale from Waveform
		if (EcgWaveformActivity.stream != null) {
			// A non-null stream is taken as the sign that the waveform screen has set its scales.
			// Otherwise the 25/10 field defaults stay.
			xScale = EcgWaveformActivity.xScale;
			yScale = EcgWaveformActivity.yScale;
		} else {
			if (!TorvevikAlertApplication.settings.isDemo)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Stream is null, showing waveform with default xScale=25, yScale=10", "ScaleActivity",
						"onCreate()");
		}

		// setting default x&y scale values, will be used later to refer default
		// values
		defaultXScale = xScale;
		defaultYScale = yScale;

		x10 = (TextView) findViewById(R.id.txtXscale01);
		x25 = (TextView) findViewById(R.id.txtXscale02);
		x50 = (TextView) findViewById(R.id.txtXscale03);
		x75 = (TextView) findViewById(R.id.txtXscale04);
		x100 = (TextView) findViewById(R.id.txtXscale05);

		y10 = (TextView) findViewById(R.id.txtYscale01);
		y20 = (TextView) findViewById(R.id.txtYscale02);
		y25 = (TextView) findViewById(R.id.txtYscale03);

		iv10 = (ImageView) findViewById(R.id.ivXscale01);
		iv25 = (ImageView) findViewById(R.id.ivXscale02);
		iv50 = (ImageView) findViewById(R.id.ivXscale03);
		iv75 = (ImageView) findViewById(R.id.ivXscale04);
		iv100 = (ImageView) findViewById(R.id.ivXscale05);

		ivY10 = (ImageView) findViewById(R.id.ivYscale01);
		ivY20 = (ImageView) findViewById(R.id.ivYscale02);
		ivY25 = (ImageView) findViewById(R.id.ivYscale03);

		
		ll10 = (LinearLayout) findViewById(R.id.llX01);
		ll10.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each row toggles. Tapping a different row selects it, and tapping the selected
				// row reverts to the opening value. For example, if the screen opened at 25:
				// tapping 10 gives 10, and tapping 10 again gives 25. If it opened at 10, tapping
				// 10 leaves 10 selected.
				setDefaultXValues();
				if (xScale == 10f) {
					xScale = defaultXScale;
					setXValues(defaultXScale);
				} else {
					xScale = 10f;
					setXValues(xScale);
				}
			}
		});
		

		ll25 = (LinearLayout) findViewById(R.id.llX02);
		ll25.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setDefaultXValues();
				if (xScale == 25f) {
					xScale = defaultXScale;
					setXValues(defaultXScale);
				} else {
					xScale = 25f;
					setXValues(xScale);
				}
			}
		});

		ll50 = (LinearLayout) findViewById(R.id.llX03);
		ll50.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setDefaultXValues();
				if (xScale == 50f) {
					xScale = defaultXScale;
					setXValues(defaultXScale);
				} else {
					xScale = 50f;
					setXValues(xScale);
				}
			}
		});

		ll75 = (LinearLayout) findViewById(R.id.llX04);
		ll75.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setDefaultXValues();
				if (xScale == 75f) {
					xScale = defaultXScale;
					setXValues(defaultXScale);
				} else {
					xScale = 75f;
					setXValues(xScale);
				}
			}
		});

		ll100 = (LinearLayout) findViewById(R.id.llX05);
		ll100.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setDefaultXValues();
				if (xScale == 100f) {
					xScale = defaultXScale;
					setXValues(defaultXScale);
				} else {
					xScale = 100f;
					setXValues(xScale);
				}
			}
		});

		llY10 = (LinearLayout) findViewById(R.id.llY01);
		llY10.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same toggle as the X rows but for the vertical scale, with defaultYScale as the
				// fallback.
				setDefaultYValues();
				if (yScale == 10f) {
					yScale = defaultYScale;
					setYValues(defaultYScale);
				} else {
					yScale = 10f;
					setYValues(yScale);
				}
			}
		});

		llY20 = (LinearLayout) findViewById(R.id.llY02);
		llY20.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setDefaultYValues();
				if (yScale == 20f) {
					yScale = defaultYScale;
					setYValues(defaultYScale);
				} else {
					yScale = 20f;
					setYValues(yScale);
				}
			}
		});

		llY25 = (LinearLayout) findViewById(R.id.llY03);
		llY25.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setDefaultYValues();
				if (yScale == 25f) {
					yScale = defaultYScale;
					setYValues(defaultYScale);
				} else {
					yScale = 25f;
					setYValues(yScale);
				}
			}
		});
		// highlight the X&Y scale values if set before
		setDefaultXValues();
		setDefaultYValues();
		// setXValues and setYValues only ever turn a row on, so each axis is greyed out first and
		// then its current value is lit.
		setXValues(xScale);
		setYValues(yScale);
	}

	/**
	 * Resets every X row to unselected. Callers run it before setXValues so that at most one row
	 * ends up lit.
	 */
	public void setDefaultXValues() {
		x10.setTextColor(Color.GRAY);
		x25.setTextColor(Color.GRAY);
		x50.setTextColor(Color.GRAY);
		x75.setTextColor(Color.GRAY);
		x100.setTextColor(Color.GRAY);
		iv10.setVisibility(View.GONE);
		iv25.setVisibility(View.GONE);
		iv50.setVisibility(View.GONE);
		iv75.setVisibility(View.GONE);
		iv100.setVisibility(View.GONE);
	}

	public void setDefaultYValues() {
		y10.setTextColor(Color.GRAY);
		y20.setTextColor(Color.GRAY);
		y25.setTextColor(Color.GRAY);
		ivY10.setVisibility(View.GONE);
		ivY20.setVisibility(View.GONE);
		ivY25.setVisibility(View.GONE);
	}

	/**
	 * Lights the row whose value equals the scale cast to int. A value with no matching case, such
	 * as 30, leaves every X row grey.
	 */
	public void setXValues(float xscale) {
		switch ((int) xscale) {
		case 10:
			x10.setTextColor(Color.WHITE);
			iv10.setVisibility(View.VISIBLE);
			break;
		case 25:
			x25.setTextColor(Color.WHITE);
			iv25.setVisibility(View.VISIBLE);
			break;
		case 50:
			x50.setTextColor(Color.WHITE);
			iv50.setVisibility(View.VISIBLE);
			break;
		case 75:
			x75.setTextColor(Color.WHITE);
			iv75.setVisibility(View.VISIBLE);
			break;
		case 100:
			x100.setTextColor(Color.WHITE);
			iv100.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Same as setXValues for the three vertical rows; for example, 15 matches no case and nothing
	 * is lit.
	 */
	public void setYValues(float yscale) {
		switch ((int) yscale) {
		case 10:
			y10.setTextColor(Color.WHITE);
			ivY10.setVisibility(View.VISIBLE);
			break;
		case 20:
			y20.setTextColor(Color.WHITE);
			ivY20.setVisibility(View.VISIBLE);
			break;
		case 25:
			y25.setTextColor(Color.WHITE);
			ivY25.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Back-button path. It unregisters the receiver, dismisses the shared MessageHandler dialog if
	 * it is still showing, and then goes through finish() so the selection is saved.
	 */
	public void closeActivity() {

		// Null in demo mode, where no receiver was registered, or once it has been unregistered.
		if (wifiReceiver != null) {
			unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
		}
		if (MessageHandler.dlg != null && MessageHandler.dlg.isShowing()) {
			MessageHandler.dlg.dismiss();
		}
		finish();

	}
	// Saving the selected xScale and yScale
	@Override
	public void finish() {
		// Copying here rather than in closeActivity means every finish() call publishes the
		// current pair to the waveform screen's statics.
		EcgWaveformActivity.xScale = xScale;
		EcgWaveformActivity.yScale = yScale;
		if (MessageHandler.dlg != null && MessageHandler.dlg.isShowing()) {
			MessageHandler.dlg.dismiss();
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		if (wifiReceiver != null) {
			unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing the menu before the superclass runs leaves this screen with no options items.
		menu.clear();
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * A non-static inner class, so it can reach the enclosing activity's imgStatus. Actions other
	 * than the two registered ones change nothing.
	 */
	public class IncomingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("WiFi status changed", "AlertDetailActivity",
					"onReceive()");
			if (intent.getAction().equals("com.torvevik.alert.WiFiON")) {
				ScaleActivity.this.imgStatus.setImageResource(R.drawable.green_dot);
			} else if (intent.getAction().equals("com.torvevik.alert.WiFiOFF")) {
				ScaleActivity.this.imgStatus.setImageResource(R.drawable.red_dot);
			}
		}
	}
}
