/*
 * Displays a live, scrolling multi-lead waveform with vital signs. A download thread fills a
 * circular buffer of 4500 samples, and a refresh thread moves the buffer's start index every 100
 * ms and posts a redraw. The custom view draws a title band, the selected leads stacked one under
 * another, and a bottom band with HR, NBP and SpO2, cutting each trace at the newest written
 * sample. Gestures and D-pad keys either pan the leads or move a caliper pointer that snaps to a
 * nearby sample and shows time and voltage differences. Stream errors and stalls are detected
 * while drawing and raised as dialogs.
 */
package com.torvevik.alert.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.entity.LeadSampleStream;
import com.torvevik.alert.entity.PatientInfo;
import com.torvevik.alert.services.DownloadStreamService;
import com.torvevik.alert.util.TorvevikAlertUtils;
import com.torvevik.alert.util.TorvevikConstants;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Provide real time ecg monitoring. This class is extends MainActivity provides
 * live stream ecg waveform support. This activity open when select the alert
 * from Alerts listing.
 * 
 */

public class EcgLiveStreamActivity extends MainActivity implements
		GestureDetector.OnGestureListener {

	/**
	 * Call back reference object for android canvas
	 * */
	private EcgLayout ecgView;

	/**
	 * Instance of DownloadStreamService class
	 * */
	private DownloadStreamService downloadStreamService;

	/**
	 * Instance of RefreshThread class
	 * */
	private RefreshThread refreshThread;

	/**
	 * Instance of LeadSampleStream class, passed to DownloadStreamService
	 * instance for lead information.
	 * */
	private LeadSampleStream stream;

	/**
	 * to contain the reference of Bitmap object
	 * */
	private Bitmap arrow;

	/**
	 * Reference of value REFRESH_TIME
	 * */
	private final int REFRESH_TIME = 100;

	/**
	 * Reference of value BUFFER_SIZE
	 * */
	private final int BUFFER_SIZE = 4500;

	/**
	 * Constant value for space between two successive leads.
	 * */
	private int LEAD_SPACE = 100;

	/**
	 * Plain display mode; switching to it clears the caliper pointer bitmap and both caliper
	 * points.
	 */
	private final int MODE_DEFAULT = 1;

	/**
	 * Mode that stops the refresh and download threads, so the buffer freezes and moveLead can pan
	 * it horizontally.
	 */
	private final int MODE_GO_BACK = 2;

	/**
	 * Mode in which gestures and D-pad keys move the arrow pointer instead of the leads.
	 */
	private final int MODE_CALIPER = 3;

	/**
	 * Instance of PatientInfo class, for patient's information.
	 * */
	private PatientInfo patient = null;

	/**
	 * Instance of of AlertInfo class, for the selected alert's information.
	 * */
	@SuppressWarnings("unused")
	private AlertInfo alert = null;

	/**
	 * Number of samples the start index is shifted on each refresh.
	 * Determine the overall smooth speed of the waveform.
	 * */
	private int leadShiftFactor;

	/**
	 * this flag is true if not all leads could be drawn on the screen, else
	 * false. Use to identify whether lead panning UP is allowed.
	 * */
	private boolean isUpPanning;

	/**
	 * this flag is true if grid display, else false based on default setting.
	 * */
	private boolean showGrid;

	/**
	 * Becomes true once the refresh thread sees enough buffered samples; until then onDraw shows
	 * the animated loading text instead of waveforms.
	 */
	private boolean isStartDisplay = false;

	/**
	 * True while both stream threads were started by onCreate; cleared when streaming is stopped
	 * by an error or by go-back mode.
	 */
	private boolean startStopStream = false;

	/**
	 * Horizontal scale for ECG screen in real time mode, in millimetres per
	 * second.
	 * */
	private int xScale = 25;

	/**
	 * Vertical scale for ECG screen in real time mode, in millimetres per
	 * millivolt.
	 * */
	private int yScale = 10;

	/**
	 * To contain screen reference point, define the initial point of drawing on
	 * the screen.
	 * */
	private int screenRef = 100;

	/**
	 * Number of extra dots after "Loading." (0 to 3), cycled by the refresh thread.
	 */
	private int loadingCount = 0;

	/**
	 * Counts refresh cycles between steps of loadingCount, so the dots change about every 600 ms.
	 */
	private int refreahCount = 0;

	/**
	 * Reference of scaling factor on X - Axis, in pixels per sample
	 * */
	private float m_fXScale;

	/**
	 * Number of pixels per millimetre
	 * */
	private float m_fMMScale;

	/**
	 * Buffer start index recorded when the refresh thread stops; moveLead limits horizontal
	 * panning to about 2000 samples before this index.
	 */
	private int stopIndex = -1;

	/**
	 * Contain the value of vertical reference, pixels per millivolt from
	 * yScale and m_fMMScale.
	 * */
	private float verticalFactor;

	/**
	 * Reference of GestureDetector class for touch screen detection
	 * */
	private GestureDetector gestureDetector = new GestureDetector(this);

	/**
	 * Pointer tip x in view pixels; the arrow bitmap is centred on it horizontally.
	 */
	private int xpos = 0;

	/**
	 * Pointer tip y in view pixels; the arrow bitmap is drawn with its top edge here.
	 */
	private int ypos = 0;

	/**
	 * One of the MODE_ constants; it decides whether a scroll moves the leads or only the pointer.
	 */
	private int currentMode = MODE_DEFAULT;

	/**
	 * Set by onDown when the touch lands on the arrow bitmap, so that the following scroll drags
	 * the pointer.
	 */
	private boolean arrowPanning = false;

	/**
	 * Buffer position where drawWaveform last cut a trace at the newest sample, or -1 when the
	 * trace filled the width; checkPointAccurate skips samples past it.
	 */
	private int lastModifiedIndexOnScreen = -1;

	/**
	 * Which way the start index last wrapped around the end of the buffer while a caliper point
	 * was shown; drawPoint uses this to keep the point's x on screen.
	 */
	private boolean lrIndexFull = false, rlIndexFull = false;

	/**
	 * Net count of buffer wraps since the caliper point was picked: +1 per forward wrap, -1 per
	 * backward wrap.
	 */
	private int indexChangeCount = 0;

	/**
	 * Start index seen on the previous drawPoint call, used to detect a jump across the buffer
	 * end.
	 */
	private int previousStartIndex = 0;

	/**
	 * First point holds a sample index in x and a lead index in y; second point holds pointer
	 * pixel coordinates.
	 */
	private Point caliperFirstPt, caliperSecondPt;

	/**
	 * Contain reference to vertical reference of the leads.
	 * */
	private int[] arrayYref;

	/**
	 * Chooses the patient source, sets the custom view as content and starts the stream threads
	 * only when a network (or a demo session) and both stream URLs are present; any other case
	 * shows an error dialog that closes the activity.
	 */
	protected void onCreate(Bundle savedInstanceState) {

		// The theme has to be applied before super.onCreate and before setContentView, or it would
		// not affect the window.
		setTheme(android.R.style.Theme_Black_NoTitleBar);

		super.onCreate(savedInstanceState);

		TorvevikAlertApplication.torvevikLogger.writeDebugLog(
				"EcgLiveStreamActivity started", "ECGLiveStreamActivity",
				"onCreate()");

		// A non-negative index means the activity was opened from the alert list, so the patient
		// comes from the alert selected there.
		int alertSendedDataIndex = getIntent().getIntExtra("index", 0);
		if (alertSendedDataIndex >= 0) {
			patient = AlertHistoryActivity.selectedAlert.patient;
			alert = AlertHistoryActivity.selectedAlert;
		} else {
			// For a negative index, a PatientInfo is built from intent extras instead.
			patient = new PatientInfo();
			patient.bedName = getIntent().getStringExtra("bedName");
			patient.streamStartUrl = getIntent()
					.getStringExtra("streamStartUrl");
			patient.streamStopUrl = getIntent().getStringExtra("streamStopUrl");
			patient.patientName = getIntent().getStringExtra("patientName");
			patient.unitName = getIntent().getStringExtra("unitName");
			patient.bedNo = getIntent().getIntExtra("bedNo", 0);
			patient.showDemoLiveStream = getIntent()
					.getStringExtra("isDemoData").equalsIgnoreCase("true");
		}

		ecgView = new EcgLayout();
		ecgView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(ecgView);

		// The buffer has to exist before the download thread is created, because that thread fills
		// this same object.
		stream = new LeadSampleStream(BUFFER_SIZE);

		// Pixels per millimetre; every scale below (grid spacing, pixels per sample, pixels per
		// millivolt) is derived from it.
		m_fMMScale = 5.11811f;

		boolean checkNetwork = TorvevikAlertUtils
				.checkNetworkConnection(EcgLiveStreamActivity.this);

		// Missing network is accepted only for a session whose id is "demo"; otherwise error 1 is
		// shown.
		if (!(checkNetwork)
				&& !(TorvevikAlertApplication.loginUser.sessionId
						.equalsIgnoreCase("demo"))) {
			showErrorDialog(1);
		} else {
			if (patient == null
					|| patient.streamStartUrl.equalsIgnoreCase("")
					|| patient.streamStopUrl.equalsIgnoreCase("")) {
				showErrorDialog(3);
			} else {
				// The download thread fills the buffer and the refresh thread advances its start
				// index; both share the stream object and are stopped together in finish.
				downloadStreamService = new DownloadStreamService(
						EcgLiveStreamActivity.this, stream, "", true, patient);
				downloadStreamService.start();
				refreshThread = new RefreshThread();
				refreshThread.start();
				startStopStream = true;
			}
		}

		// Read after the threads start; onDraw checks it on each frame.
		showGrid = TorvevikAlertApplication.settings.showGridDefault;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Sets the top of the first lead to 10% of the display height. onDraw then caps it at the
		// title band height (8%), so for a height of 800 it becomes 80 and is drawn as 64.
		screenRef = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.1);
	}

	public boolean onTouchEvent(MotionEvent event) {

		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if ((x <= 100) && (x >= 200) && (y <= 0) && (y >= 200) && (x != 0)
					&& (y != 0)) {
				break;
			}
			return false;
		}

		// Events reach the gesture detector here, which calls onDown, onScroll and onSingleTapUp
		// below.
		return gestureDetector.onTouchEvent(event);

	}

	/**
	 * Tests whether the touch falls in the arrow bitmap area (25 px either side of xpos, 75 px
	 * below ypos). Returns false so the gesture detector still goes on to report scrolls.
	 */
	public boolean onDown(MotionEvent e) {

		int x = (int) e.getX();
		int y = (int) e.getY();

		if (x > xpos - 25 && x < xpos + 25 && y > ypos && y < ypos + 75) {
			arrowPanning = true;
		} else {
			arrowPanning = false;
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Scrolls that end in the top strip (y < 40, x > 200) are ignored. Otherwise a scroll drags
	 * the pointer if it started on the arrow, or pans the leads outside caliper mode, and the view
	 * is redrawn.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		int x = (int) e2.getX();
		int y = (int) e2.getY();

		if (y < 40 && x > 200) {

		} else {

			if (arrowPanning) {
				// The scroll distance is the previous position minus the new one, so subtracting
				// it makes the pointer follow the finger.
				xpos -= distanceX;
				ypos -= distanceY;
				// Once a first caliper point is fixed, the second point follows the pointer so a
				// measuring line is drawn.
				if (caliperFirstPt != null) {
					caliperSecondPt = new Point(xpos, ypos);
				}
			} else if (currentMode != MODE_CALIPER) {

				TorvevikAlertApplication.torvevikLogger.writeDebugLog(
						"Moving Lead", "EcgLiveStreamActivity", "onScroll()");

				// Distances are truncated to int, so moves below one pixel are dropped.
				moveLead((int) distanceX, (int) distanceY);
			}

			ecgView.invalidate();
			return true;
		}

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	/**
	 * In caliper mode one tap snaps the first point to the nearest sample (it stays null if none
	 * is within range) and the next tap clears both points.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int x = (int) e.getX();
		int y = (int) e.getY();
		if (currentMode == MODE_CALIPER) {
			if (caliperFirstPt == null) {
				caliperFirstPt = getNearestPoint();
			} else {
				caliperFirstPt = null;
				caliperSecondPt = null;
			}
		}

		ecgView.invalidate();
		return false;
	}

	/**
	 * Smallest pointer-to-sample distance found so far by checkPointAccurate during one
	 * getNearestPoint search.
	 */
	private float nearestDistance;

	/**
	 * Projects one buffer sample of one lead to screen pixels and, if it lies within 13 px of the
	 * pointer and nearer than the best so far, stores its sample index and lead index in
	 * nearestPoint.
	 */
	private void checkPointAccurate(Point nearestPoint, int currentLeadPoint,
			int leadIndex) {
		float xStartPoint = 0;
		float nextSample = 0f;
		if (currentLeadPoint <= stream.lastModifiedIndex) {
			nextSample = stream.getStream()[currentLeadPoint].lead[leadIndex]
					* verticalFactor;
		} else if (currentLeadPoint >= BUFFER_SIZE) {
			int index = currentLeadPoint - BUFFER_SIZE;
			if (index > stream.lastModifiedIndex) {
				return;
			}
			nextSample = stream.getStream()[index].lead[leadIndex]
					* verticalFactor;
		} else if (currentLeadPoint > lastModifiedIndexOnScreen
				&& lastModifiedIndexOnScreen != -1) {
			return;
		} else if (currentLeadPoint >= stream.lastModifiedIndex) {
			return;
		} else {
			nextSample = stream.getStream()[currentLeadPoint].lead[leadIndex]
					* verticalFactor;
		}

		// Screen y grows downward, so the sample value is subtracted from the lead's baseline.
		float yPoint = arrayYref[leadIndex] - nextSample;
		float xPoint = (xStartPoint)
				+ (currentLeadPoint - stream.startIndex) * m_fXScale;

		float dX = (xpos - xPoint) * (xpos - xPoint);
		float dY = (ypos - yPoint) * (ypos - yPoint);

		// Example: pointer at (100, 200) and sample at (95, 212) gives sqrt(25 + 144) = 13, which
		// is still accepted; anything farther is skipped.
		float distance = (float) Math.sqrt(Math.abs(dX) + Math.abs(dY));

		if (distance > 13) {
			return;
		}

		// The (-1, -1) marker means nothing has matched yet, so the first sample within range is
		// taken whatever the stale nearestDistance is.
		if ((nearestPoint.x == -1 && nearestPoint.y == -1)
				|| distance < nearestDistance) {
			nearestPoint.x = currentLeadPoint;
			nearestPoint.y = leadIndex;
			nearestDistance = distance;
		}
	}

	/**
	 * Converts the pointer x into a buffer index, then for each drawn lead whose vertical band
	 * contains the pointer it tests that index and the 15 indices on each side. The first lead
	 * that yields a match wins; if no lead does, null is returned.
	 */
	private Point getNearestPoint() {
		float xStartPoint = 0;
		// With 0.512 px per sample and the pointer at x = 256, the search centres on startIndex +
		// 500.
		int leadPoint = (stream.startIndex + (int) ((xpos - xStartPoint) / m_fXScale));

		Point nearestPoint = new Point(-1, -1);

		for (int leadIndex = 0; leadIndex < arrayYref.length; leadIndex++) {

			// A zero baseline means the lead was not drawn on the last frame.
			if (arrayYref[leadIndex] == 0) {
				continue;
			}

			// The band runs from 10 px above the lead's highest point to 5 px below its lowest
			// point; a pointer outside it cannot be on this lead.
			if ((arrayYref[leadIndex] - stream.higherPoint[leadIndex]
					* verticalFactor - 10) >= ypos
					|| ypos >= (arrayYref[leadIndex] - stream.lowerPoint[leadIndex]
							* verticalFactor + 5)) {
				continue;
			}

			if (leadPoint >= 0) {
				checkPointAccurate(nearestPoint, leadPoint, leadIndex);
			}

			// Examines up to 31 samples centred on the pointer; negative indices are skipped, and
			// indices past the buffer end are wrapped by checkPointAccurate.
			for (int i = 1; i < 16; i++) {
				int currentLeadPoint = leadPoint - i;
				if (currentLeadPoint >= 0) {
					checkPointAccurate(nearestPoint, currentLeadPoint,
							leadIndex);
				}

				currentLeadPoint = leadPoint + i;
				if (currentLeadPoint >= 0) {
					checkPointAccurate(nearestPoint, currentLeadPoint,
							leadIndex);
				}
			}

			// No match on this lead, so the search state is reset before the next lead is tried.
			if (nearestPoint.x == -1 || nearestPoint.y == -1) {
				nearestDistance = 0;
				indexChangeCount = 0;
				lrIndexFull = false;
				rlIndexFull = false;
			} else {
				return nearestPoint;
			}
		}

		return null;
	}

	/**
	 * Vertical panning moves every lead by changing screenRef. Horizontal panning moves the buffer
	 * start index and applies only after the refresh thread is gone, i.e. once the stream is
	 * frozen.
	 */
	private void moveLead(int dx, int dy) {
		// Moving leads up (positive dy) is allowed only when some leads did not fit on the last
		// frame; moving down is always allowed, and onDraw caps it at the title band.
		if (dy > 0 && isUpPanning) {
			screenRef -= dy;
		} else if (dy < 0) {
			screenRef -= dy;
		}

		if (refreshThread == null && stream != null) {
			// Adds dx and wraps it into the buffer range, e.g. start 10 with dx -20 gives 4490,
			// and start 4490 with dx 20 gives 10.
			if ((stream.getStartIndex() + dx) < stream.getStream().length) {
				stream.startIndex = stream.startIndex + dx < 0 ? stream
						.getStream().length
						+ stream.startIndex
						+ dx : stream.startIndex + dx;

			} else {
				stream.startIndex = stream.getStartIndex() + dx
						- stream.getStream().length;
			}

			// With stopIndex 3000, the start index is clamped to 1000..3000, so at most 2000
			// samples before the freeze point can be viewed.
			if (stopIndex >= 2000) {
				stream.startIndex = (stopIndex - 2000) >= stream.startIndex ? (stopIndex - 2000)
						: stream.startIndex;
				stream.startIndex = stopIndex < stream.startIndex ? stopIndex
						: stream.startIndex;
			} else if (stream.getStream()[stream.getStream().length - 1] != null) {
				// The buffer has wrapped at least once (its last slot is filled). The 2000-sample
				// window then continues from the buffer end; e.g. stopIndex 500 allows starts from
				// 3000 to 4499 and from 0 to 500.
				if (dx < 0) {
					stream.startIndex = stream.getStream().length
							- (2000 - stopIndex) >= stream.startIndex
							&& stream.startIndex > stopIndex ? stream
							.getStream().length - (2000 - stopIndex)
							: stream.startIndex;
				} else {
					stream.startIndex = stopIndex < stream.startIndex
							&& stream.startIndex < stream.getStream().length
									- (2000 - stopIndex) ? stopIndex
							: stream.startIndex;
				}
			} else {
				// The buffer never wrapped, so there is no older data at its end. Panning back
				// past the freeze point resets the start to 1, and panning forward stops at
				// stopIndex.
				if (dx < 0) {
					stream.startIndex = stream.startIndex > stopIndex ? 1
							: stream.startIndex;
				} else {
					stream.startIndex = stopIndex < stream.startIndex ? stopIndex
							: stream.startIndex;
				}
			}
		}
	}

	/**
	 * Maps D-pad keys to synthetic scrolls at (0, 0), which avoids the ignored top strip. In
	 * caliper mode they move the pointer by cursorVelocity; otherwise they pan the leads by
	 * scrollFactor. The centre key acts as a tap.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:

			arrowPanning = (currentMode == MODE_CALIPER) ? true : false;
			// In caliper mode, UP passes +cursorVelocity as distanceY, so ypos decreases and the
			// pointer rises; otherwise -scrollFactor lowers screenRef's subtraction, moving the
			// leads down.
			onScroll(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0,
					0), MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0,
					0), 0,
					(currentMode == MODE_CALIPER) ? TorvevikAlertApplication.settings.cursorVelocity
							: -TorvevikAlertApplication.settings.scrollFactor);

			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:

			arrowPanning = (currentMode == MODE_CALIPER) ? true : false;
			onScroll(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0,
					0), MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0,
					0), 0,
					(currentMode == MODE_CALIPER) ? -TorvevikAlertApplication.settings.cursorVelocity
							: TorvevikAlertApplication.settings.scrollFactor);
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:

			arrowPanning = (currentMode == MODE_CALIPER) ? true : false;
			onScroll(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0,
					0), MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0,
					0), (currentMode == MODE_CALIPER) ? TorvevikAlertApplication.settings.cursorVelocity
					: -TorvevikAlertApplication.settings.scrollFactor, 0);

			break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			arrowPanning = (currentMode == MODE_CALIPER) ? true : false;
			onScroll(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0,
					0), MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0,
					0), (currentMode == MODE_CALIPER) ? -TorvevikAlertApplication.settings.cursorVelocity
					: TorvevikAlertApplication.settings.scrollFactor, 0);
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0,
					0, 0));
			break;

		}
		ecgView.invalidate();
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Clearing the menu each time it opens means no inherited options are shown on this screen.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the leads to display returned when the lead settings are
	 * changed
	 * */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		switch (resultCode) {
		// Code result.leadSelection carries a new colon-delimited leadsToDisplay list.
		case TorvevikConstants.result.leadSelection:
			if (data != null) {
				if (data.getStringExtra("leadsToDisplay") != null) {
					String leadsToDisplay = data
							.getStringExtra("leadsToDisplay");

					// onDraw matches each lead as ":name:" inside this string, so the new
					// selection applies from the next frame.
					stream.leadsToDisplay = leadsToDisplay;
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * finish stops both stream threads, so they do not keep running after the activity is
	 * destroyed.
	 */
	protected void onDestroy() {
		finish();
		super.onDestroy();

	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * Stops the refresh thread and the download thread and drops their references before the
	 * activity closes; the interrupts wake threads that are sleeping.
	 */
	public void finish() {
		Log.d("EcgLiveStreamActivity",
				"LiveStream " + "Finish Called...");

		if (refreshThread != null) {
			refreshThread.stopThread();
			refreshThread.interrupt();
			refreshThread = null;
		}

		if (downloadStreamService != null) {
			Log.d("EcgLiveStreamActivity", "finish stop called");
			downloadStreamService.stopDownload();
			downloadStreamService.interrupt();
			downloadStreamService = null;
		}

		super.finish();

	}

	public void onResume() {
		// this is required to dicide whether the activity
		// is to be killed or not
		// and if killed then it's the root of the app is
		// started
		if (AlertHistoryActivity.isLogout) {
			AlertHistoryActivity.isLogout = false;
			finish();
			Intent i = new Intent(this, LoginActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			// After bringing up the login screen the whole process exits, ending every thread it
			// started.
			System.exit(0);
		}
		super.onResume();
	}

	/**
	 * this method is to be called to set the mode of the display may be either
	 * go back mode or caliper mode
	 * */
	private void setMode(int mode) {
		currentMode = mode;
		switch (currentMode) {
		case MODE_DEFAULT:
			arrow = null;
			caliperFirstPt = null;
			caliperSecondPt = null;
			break;
		// Clearing refreshThread is what lets moveLead pan horizontally; stopIndex is recorded
		// first so the pan limits are based on the freeze point.
		case MODE_GO_BACK:
			if (refreshThread != null) {
				refreshThread.stopThread();
				refreshThread = null;
			}

			stopIndex = stream.getStartIndex();

			if (downloadStreamService != null) {
				downloadStreamService.stopDownload();
				downloadStreamService.interrupt();
				downloadStreamService = null;
			}

			startStopStream = false;
			break;
		case MODE_CALIPER:
			// The pointer is centred on the display and the bitmap loaded only the first time;
			// later switches keep the previous pointer position.
			if (arrow == null) {
				xpos = getWindowManager().getDefaultDisplay().getWidth() / 2;
				ypos = getWindowManager().getDefaultDisplay().getHeight() / 2;
				arrow = BitmapFactory.decodeResource(getResources(),
						R.drawable.arrow);

			}
			ecgView.invalidate();
			break;
		}
	}

	/**
	 * Shown when no data arrives in time. Continue starts a fresh refresh thread, with a new start
	 * time for the 15 s check, only if the old one has stopped; Cancel closes the activity.
	 */
	protected void liveStreamErrorDiaglog(int id) {
		AlertDialog.Builder alertDiaglog = new AlertDialog.Builder(this);
		String message = "";
		switch (id) {
		case 1:
			message = "" + getString(R.string.screen_live_stream_01);
			alertDiaglog.setMessage(message);
			alertDiaglog.setPositiveButton("Continue",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
							if (refreshThread != null
									&& refreshThread.isStop) {
								refreshThread = null;
								refreshThread = new RefreshThread();
								refreshThread.start();

							}
						}
					});
			alertDiaglog.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
							closeActivity();
						}
					});
			AlertDialog alert = alertDiaglog.create();
			alert.show();
			break;
		}
	}

	/**
	 * Shows error 1 (no network), 2 (the stream's own message) or 3 (missing stream URLs). Both OK
	 * and dismissal lead to onCancel, which closes the activity.
	 */
	private void showErrorDialog(int messageID) {
		String msg = "";

		switch (messageID) {
		case 1:
			msg = getString(R.string.app_error_005);
			break;

		case 2:
			msg = stream.errorMessage;
			break;
		case 3:
			msg = getString(R.string.app_error_003);
			break;
		}
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			// dialog.cancel() from the OK button also triggers this listener, so every way out of
			// the dialog closes the activity.
			public void onCancel(DialogInterface dialog) {
				closeActivity();
			}
		}).create().show();
	}

	/**
	 * Extra text size as a fraction of view height: 0.02 in landscape and 0.01 in portrait, added
	 * to the base size of each label.
	 */
	private double fontSize = 0.01;

	/**
	 * Custom view that draws the whole screen on each invalidate, reading the shared stream buffer
	 * and the activity's scale and pointer fields.
	 */
	private class EcgLayout extends View {

		/**
		 * Shared paint; colour, style, size and alignment are set again before each drawing step,
		 * so the order of setters matters.
		 */
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public EcgLayout() {
			super(EcgLiveStreamActivity.this);
		}

		/**
		 * Computes shift speed and scales from the sampling rate, draws the bands, the grid and
		 * either the error handling, the loading text or the stacked leads. It also records
		 * whether all leads fit, for moveLead.
		 */
		public void onDraw(Canvas canvas) {

			int m_iWidth = getWidth();
			int m_iHeight = getHeight();
			// The top 8% of the height is the title band, and the waveform area ends 12% above the
			// bottom, where the vital signs are drawn.
			int TITAL_HEIGHT = (int) (m_iHeight * .08);
			int VITAL_HEIGHT = m_iHeight - (int) (m_iHeight * .12);

			// Samples to advance per 100 ms refresh; at 250 samples/s this is 25, so ten refreshes
			// a second scroll exactly in real time.
			leadShiftFactor = stream.samplingRate * REFRESH_TIME / 1000;

			paint.setStyle(Paint.Style.FILL);

			paint.setColor(Color.DKGRAY);
			canvas.drawRect(new Rect(0, 0, m_iWidth, TITAL_HEIGHT), paint);
			canvas.drawRect(new Rect(0, VITAL_HEIGHT, m_iWidth, m_iHeight),
					paint);

			if (showGrid) {
				drawGrid(canvas, TITAL_HEIGHT, VITAL_HEIGHT);
			}

			// A download error with the refresh thread running stops both threads, resets the mode
			// and shows the stream's error message.
			if (refreshThread != null && stream.isErrorOccured
					&& refreshThread.isStop == false) {
				refreshThread.stopThread();
				setMode(MODE_DEFAULT);

				if (downloadStreamService != null) {
					Log.d("EcgLiveStreamActivity", "onDraw stop called");
					downloadStreamService.stopDownload();
					downloadStreamService.interrupt();
					downloadStreamService = null;
				}

				isStartDisplay = false;
				startStopStream = false;
				showErrorDialog(2);
			} else if (refreshThread != null
					&& System.currentTimeMillis() > refreshThread.getStartTime() + 15000
					&& stream.lastModidified < 100) {

				// 15 s after the refresh thread started with fewer than 100 samples received,
				// refreshing stops and the user chooses to keep waiting or close.
				refreshThread.stopThread();
				liveStreamErrorDiaglog(1);
			} else {
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setColor(Color.WHITE);

				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					fontSize = 0.02;
				} else {
					fontSize = 0.01;
				}
				// With a 480 px portrait height this gives 480 × 0.03 = 14 px text.
				paint.setTextSize((int) (m_iHeight * (0.02 + fontSize)));
				paint.setStrokeWidth(0);
				paint.setTextAlign(Paint.Align.LEFT);

				// get the scren width and height.
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);

				// In portrait the patient name is cut to 17 characters to keep it clear of the
				// centred bed label.
				String patientNameTitle = patient.patientName.length() > 17
						&& getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? patient.patientName
						.substring(0, 17) : patient.patientName;
				canvas.drawText(patientNameTitle, 0,
						(int) (m_iHeight * .05), paint);

				paint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText("Bed No :" + patient.bedName, m_iWidth / 2,
						(int) (m_iHeight * .05), paint);

				SimpleDateFormat df = new SimpleDateFormat();
				df.applyPattern("HH:mm:ss");

				paint.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(df.format(new Date()), m_iWidth,
						(int) (m_iHeight * .05), paint);

				// Draw HR
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setColor(Color.GREEN);
				paint.setTextSize((int) (m_iHeight * (0.03 + fontSize)));
				paint.setStrokeWidth(2);

				canvas.drawText(
						new StringBuilder(String.valueOf(stream.hr)).toString(),
						m_iWidth - 10, m_iHeight - (int) (m_iHeight * .01),
						paint);

				int w2 = (int) paint.measureText(new StringBuilder(String
						.valueOf(stream.hr)).append(" ").toString());

				paint.setTextSize((int) (m_iHeight * (0.02 + fontSize)));
				paint.setStrokeWidth(1);

				canvas.drawText("HR", m_iWidth - w2,
						m_iHeight - (int) (m_iHeight * .07), paint);

				paint.setTextAlign(Paint.Align.RIGHT);
				paint.setTextSize((int) (m_iHeight * (0.02 + fontSize)));
				paint.setStrokeWidth(1);
				paint.setColor(Color.rgb(255, 165, 0));
				canvas.drawText("NBP", m_iWidth / 2, m_iHeight
						- (int) (m_iHeight * .07), paint);
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setTextSize((int) (m_iHeight * (0.04 + fontSize)));
				paint.setStrokeWidth(2);
				canvas.drawText(stream.nbp, m_iWidth / 2 - 10, m_iHeight
						- (int) (m_iHeight * .01), paint);

				paint.setTextAlign(Paint.Align.LEFT);
				paint.setColor(Color.GREEN);
				paint.setTextSize((int) (m_iHeight * (0.02 + fontSize)));
				paint.setStrokeWidth(1);
				canvas.drawText("SpO2", 0,
						m_iHeight - (int) (m_iHeight * .07), paint);

				w2 = (int) paint.measureText("SpO2" + " ");
				// Only a value from 1 to 100 is shown as a percentage; anything else reads "Not
				// Connected.".
				if (stream.spo2 > 0 && stream.spo2 <= 100) {
					paint.setTextSize((int) (m_iHeight * (0.04 + fontSize)));
					paint.setStrokeWidth(2);
					canvas.drawText(stream.spo2 + " %", w2 - 10, m_iHeight
							- (int) (m_iHeight * .01), paint);
				} else {
					paint.setTextSize((int) (m_iHeight * (0.02 + fontSize)));
					paint.setStrokeWidth(0);
					canvas.drawText("Not Connected.", w2 - 10, m_iHeight
							- (int) (m_iHeight * .01), paint);
				}

				// At 25 mm/s with 5.11811 px/mm and 250 samples/s, one sample is 127.95 / 250 ≈
				// 0.512 px wide; 10 mm/mV gives about 51.2 px per millivolt.
				m_fXScale = (xScale * m_fMMScale) / (stream.samplingRate);
				verticalFactor = yScale * m_fMMScale;

				// Keeps the first lead from starting below the title band, which bounds downward
				// panning.
				screenRef = screenRef > TITAL_HEIGHT ? TITAL_HEIGHT : screenRef;

				int yRef = screenRef;
				int leadIndex = 0;
				if (isStartDisplay == true) {

					// Rebuilt each frame, so any lead not drawn now has a zero baseline and is
					// skipped by the caliper search.
					arrayYref = new int[stream.leadType];

					if (stream.getStream()[stream.getStartIndex()] != null) {

						for (leadIndex = 0; leadIndex < stream.leadType; leadIndex++) {

							// Leads are selected by name with colons on both sides, so a name
							// never matches another name that merely contains it.
							if (stream.leadsToDisplay.indexOf(":" + stream.leadNames[leadIndex] + ":") >= 0){

								float nextSample = stream.higherPoint[leadIndex]
										* verticalFactor;
								float currentSample = stream.lowerPoint[leadIndex]
										* verticalFactor;
								// The baseline goes down by half the lead spacing plus the lead's
								// highest point, so its peak sits below the previous lead.
								yRef = (int) (yRef + ((LEAD_SPACE / 2)
										+ nextSample));

								// A lead whose peak would reach the title band is not drawn; an up
								// triangle at the right edge shows that more leads lie above.
								if(yRef - nextSample < TITAL_HEIGHT){
									Path path = new Path();
									path.moveTo(m_iWidth-15, TITAL_HEIGHT+5);
									path.lineTo(m_iWidth-20, TITAL_HEIGHT+15);
									path.lineTo(m_iWidth-10, TITAL_HEIGHT+15);
									path.lineTo(m_iWidth-15, TITAL_HEIGHT+5);								
									paint.setStyle(Paint.Style.FILL);
									canvas.drawPath(path, paint);								
								}else{	

									// A lead whose lowest point would fall below the waveform area
									// gets a down triangle, and the loop stops, leaving leadIndex
									// below leadType.
									if (yRef -  currentSample > VITAL_HEIGHT) {
										Path path = new Path();
										path.moveTo(m_iWidth-15, VITAL_HEIGHT - 5);
										path.lineTo(m_iWidth-20, VITAL_HEIGHT - 15);
										path.lineTo(m_iWidth-10, VITAL_HEIGHT - 15);
										path.lineTo(m_iWidth-15, VITAL_HEIGHT - 5);
										paint.setStyle(Paint.Style.FILL);
										canvas.drawPath(path, paint);
										break;
									}else{
										// The baseline is stored for caliper hit tests, and
										// drawWaveform returns the next baseline below this lead's
										// lowest point.
										arrayYref[leadIndex] = yRef;
										yRef = drawWaveform(canvas,
												leadIndex, 0, yRef);
									}
								}

							}
						}
					}

				} else {
					// The loading text appears only while a download thread exists; after an error
					// or a freeze the area stays empty.
					if (downloadStreamService != null) {
						String loading = "Loading.";
						for (int i = 0; i < loadingCount; i++) {
							loading = loading + ".";
						}

						paint.setTextSize((int) (m_iHeight * (0.07)));
						paint.setStyle(Paint.Style.FILL_AND_STROKE);
						paint.setStrokeWidth(2);
						paint.setTextAlign(Paint.Align.LEFT);
						w2 = (int) paint.measureText("Loading.");
						canvas.drawText(loading, m_iWidth / 2 - w2 / 2,
								VITAL_HEIGHT / 2, paint);
					}
				}

				// Upward panning is turned off only when the loop ran through every lead without
				// stopping at the bottom edge.
				if (leadIndex == stream.leadType) {
					isUpPanning = false;
				} else {
					isUpPanning = true;
				}

				// The pointer is drawn last so it lies on top of the waveforms and the caliper
				// readout.
				if (arrow != null) {
					drawPoint(canvas);
					canvas.drawBitmap(arrow, xpos - (arrow.getWidth() / 2),
							ypos, paint);
				}

				super.onDraw(canvas);
			}
		}

		/**
		 * Draws the fixed caliper point at its sample's current screen position, a line to the
		 * pointer, and a box with the time and voltage differences. The box moves inward when it
		 * would pass the right or bottom edge.
		 */
		private void drawPoint(Canvas canvas) {
			float xStartPoint = 0;

			if (caliperFirstPt != null) {

				int xPosRect = xpos + 30;
				int yPosRect = ypos + 30;

				float currentSample = 0;
				// Indices at or past BUFFER_SIZE come from a search across the buffer end and are
				// wrapped back to the start.
				if (caliperFirstPt.x >= BUFFER_SIZE) {
					int index = caliperFirstPt.x - BUFFER_SIZE;
					currentSample = stream.getStream()[index].lead[caliperFirstPt.y]
							* verticalFactor;
				} else {
					currentSample = stream.getStream()[caliperFirstPt.x].lead[caliperFirstPt.y]
							* verticalFactor;
				}

				// Uses the lead baseline saved on this frame, so the point moves with vertical
				// panning.
				int firstPointY = (int) (arrayYref[caliperFirstPt.y] - currentSample);

				float xPoint = 0;
				xPoint = ((xStartPoint) + (caliperFirstPt.x - stream.startIndex)
						* m_fXScale);

				// Track the start index wrapping around the circular buffer
				if (stream.startIndex > 4400 && previousStartIndex < 100) {
					// The start index jumped from near 0 to near the end, so it moved backward
					// past the buffer start.
					lrIndexFull = false;
					rlIndexFull = true;
					indexChangeCount--;
				}

				// The start index jumped from near the end to near 0, so it moved forward past the
				// buffer end.
				if (previousStartIndex > 4400 && stream.startIndex < 100) {
					rlIndexFull = false;
					lrIndexFull = true;
					indexChangeCount++;
				}

				// After one forward wrap the point is a buffer length behind; e.g. point 4450 with
				// start 20 gives 4450 - 20 - 4500 = -70 samples, left of the screen rather than
				// far right.
				if (lrIndexFull && indexChangeCount == 1) {
					xPoint = ((xStartPoint)
							+ (caliperFirstPt.x - stream.startIndex - BUFFER_SIZE)
							* m_fXScale);
				}

				if (rlIndexFull && indexChangeCount == -1) {
					xPoint = ((xStartPoint)
							+ (caliperFirstPt.x + BUFFER_SIZE - stream.startIndex )
							* m_fXScale);
				}

				// Saved so the next frame can detect another wrap.
				previousStartIndex = stream.startIndex;

				int firstPointX = (int) xPoint;

				Paint paint = new Paint();
				paint.setColor(Color.WHITE);

				canvas.drawCircle(firstPointX, firstPointY, 2, paint);

				if (caliperSecondPt != null) {
					canvas.drawLine(firstPointX, firstPointY,
							caliperSecondPt.x, caliperSecondPt.y, paint);
				}

				 /* Check for the screen width and height and accordingly make 
				  * adjustment of the caliper view 
				  * */
				
				int screenWidth = getWidth();
				int screenHeight = getHeight();
				// Box width is 80 px, so it is moved left when the pointer is within 110 px of the
				// right edge.
				if ((xpos + 110) > screenWidth) {
					xPosRect = screenWidth - 80;
				}

				if ((ypos + 60) > screenHeight) {
					yPosRect = screenHeight - 30;
				}
				// The pointer tip is the second caliper end, so the readout follows the pointer
				// even before a second point exists.
				String[] ecgCaliperValues = drawXYCaliperValues(firstPointX,
						firstPointY, xpos, ypos);

				paint.setStyle(Paint.Style.STROKE);
				paint.setTextSize(12);
				canvas.drawText("dx : " + ecgCaliperValues[0], xPosRect + 5,
						yPosRect + paint.getTextSize(), paint);
				canvas.drawText("dy : " + ecgCaliperValues[1], xPosRect + 5,
						yPosRect + 2 * paint.getTextSize(), paint);

				canvas.drawRect(xPosRect, yPosRect, xPosRect + 79,
						yPosRect + 29, paint);
			}

		}

		/**
		 * This method is to be called to get values of dx, dy using the ecg
		 * scale
		 * 
		 * @param xFirstPoint
		 *            x value of first pointer
		 * @param yFirstPoint
		 *            y value of first pointer
		 * @param xSecondPoint
		 *            x value of second pointer
		 * @param ySecondPoint
		 *            y value of second pointer
		 * @return string array with values of dx, dy
		 * */
		public String[] drawXYCaliperValues(int xFirstPoint, int yFirstPoint,
				int xSecondPoint, int ySecondPoint) {
			String dataArray[] = new String[2];
			float dx = xFirstPoint - xSecondPoint;

			try {
				// Pixels to milliseconds: 128 px / 5.118 ≈ 25 mm, / 25 mm/s = 1 s, × 1000 = 1000
				// ms.
				float dxInMillis = Math.abs(((dx / m_fMMScale) / xScale) * 1000);
				float dyInmV = Math.abs((yFirstPoint - ySecondPoint)
						/ m_fMMScale * (1.0f / yScale));
				dataArray[0] = Float.valueOf(dxInMillis).toString();
				dataArray[0] = dataArray[0].substring(0,
						dataArray[0].indexOf('.'))
						+ " mS";
				dataArray[1] = Float.valueOf(dyInmV).toString();
				// The text is cut, not rounded, to one decimal: 51 px is about 0.996 mV and shows
				// as "0.9 mV".
				dataArray[1] = dataArray[1].substring(0,
						dataArray[1].indexOf('.') + 2)
						+ " mV";
			} catch (Exception e) {
				// If formatting throws, the exception is logged and any entry not yet set stays
				// null.
				TorvevikAlertApplication.torvevikLogger
						.writeErrorLog(
								"Exception in drawing XY caliper values",
								"EcgLayout", "drawXYCaliperValues()", e);
			}
			return dataArray;
		}

		/**
		 * Draws one lead from x = startY across the canvas width, one line segment per sample from
		 * the previous sample to the current one, starting at the buffer start index and wrapping
		 * at its end. The trace stops at the newest written sample. Returns the baseline for the
		 * next lead.
		 */
		private int drawWaveform(Canvas canvas, int leadNo, float startY,
				int yRef) {

			float currentSample;
			float nextSample = stream.higherPoint[leadNo] * verticalFactor;
			float lowerPoint = stream.lowerPoint[leadNo] * verticalFactor;
			int leadRange, leadPositionY;

			int limit = canvas.getWidth();

			// The next lead's reference lies half a lead spacing below this lead's lowest point.
			leadRange = yRef - (int) (lowerPoint) + (LEAD_SPACE / 2);

			// The lead name is placed midway between the lead's highest and lowest points.
			leadPositionY = yRef - (int) ((nextSample + lowerPoint) / 2);

			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(0);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize((int) (canvas.getHeight() * (0.02 + fontSize)));

			canvas.drawText(stream.leadNames[leadNo], 0, leadPositionY,
					paint);
			// Non-ECG channels get their own colours by name; every other lead is drawn in green.
			if (stream.leadNames[leadNo].equalsIgnoreCase("RESP")) {
				paint.setColor(Color.GRAY);
			} else if (stream.leadNames[leadNo].equalsIgnoreCase("AR1")) {
				paint.setColor(Color.MAGENTA);
			} else if (stream.leadNames[leadNo].equalsIgnoreCase("PA2")) {
				paint.setColor(Color.parseColor("#ffa500"));
			} else if (stream.leadNames[leadNo].equalsIgnoreCase("PAP")) {
				paint.setColor(Color.YELLOW);
			} else if (stream.leadNames[leadNo].equalsIgnoreCase("CVP")) {
				paint.setColor(Color.parseColor("#fff8dc"));
			} else if (stream.leadNames[leadNo].equalsIgnoreCase("ART")) {
				paint.setColor(Color.parseColor("#9932cc"));
			} else {
				paint.setColor(Color.GREEN);
			}

			paint.setStrokeWidth(1);

			int startIndex = stream.getStartIndex();
			int possition = startIndex;

			while (startY < limit) {

				try {
					// Stops at the newest sample, both when the buffer has not wrapped between
					// start and newest and when the position has wrapped past zero; the stop
					// position is recorded for the caliper search.
					if (startIndex < stream.getLastModifiedIndex()
							&& possition >= stream.getLastModifiedIndex()) {
						lastModifiedIndexOnScreen = possition;
						return leadRange;
					} else if (possition < startIndex
							&& possition >= stream.getLastModifiedIndex()) {
						// The position has wrapped to the buffer start and reached the newest
						// sample.
						lastModifiedIndexOnScreen = possition;
						return leadRange;
					} else {
						lastModifiedIndexOnScreen = -1;
					}

					// At position 0 the previous sample is the last buffer slot, so the line joins
					// across the wrap.
					currentSample = stream.getStream()[possition == 0 ? stream
							.getStream().length - 1 : possition - 1].lead[leadNo]
							* verticalFactor;

					nextSample = stream.getStream()[possition].lead[leadNo]
							* verticalFactor;

					canvas.drawLine((int) (startY), (int) (yRef
							- currentSample), (int) (m_fXScale + startY),
							(int) (yRef - nextSample), paint);

				} catch (Exception ex) {
					TorvevikAlertApplication.torvevikLogger
					.writeErrorLog(
							"Exception in drawing waveform",
							"EcgLayout", "drawWaveform()", ex);
				}

				startY += m_fXScale;

				// Wraps the read position to the buffer start after the last slot.
				if (possition + 1 < stream.getStream().length) {
					possition++;
				} else {
					possition = 0;
				}
			}
			return leadRange;
		}

		/**
		 * Draws a grid with a line every millimetre (m_fMMScale px) between the title band and the
		 * vital band; every fifth line is brighter. At 25 mm/s a 5 mm square spans 0.2 s.
		 */
		public void drawGrid(Canvas canvas, int titalHeight, int vitalHeight) {
			try {
				Paint paint = new Paint();

				float x, y;
				int iInterval = 0;
				int m_iWidth = canvas.getWidth();

				// Rows start at the bottom of the title band; negative positions are skipped.
				for (y = titalHeight; y < vitalHeight; y += m_fMMScale, iInterval++) {

					if (y < 0)
						continue;

					// Every fifth line (each 5 mm) uses the brighter colour; all others the darker
					// one.
					if (iInterval % 5 == 0) {
						paint.setColor(Color.rgb(105, 105, 105)); // dim gray
																	// -
						// thick
						canvas.drawLine(0, (int) y, m_iWidth, (int) y, paint);
					} else if (iInterval % 1 == 0) {
						paint.setColor(Color.rgb(49, 79, 79)); // dark slate
																// gray -
						// thin
						canvas.drawLine(0, (int) y, m_iWidth, (int) y, paint);
					}
				}

				// Columns start at the left edge and cover the full width, between the same two
				// bands.
				for (x = 0, iInterval = 0; x <= m_iWidth; x += m_fMMScale, iInterval++) {
					if (iInterval % 5 == 0) {
						paint.setColor(Color.rgb(105, 105, 105)); // dim gray
																	// -
						// thick
						canvas.drawLine((int) x, titalHeight, (int) x, vitalHeight,
								paint);
					} else if (iInterval % 1 == 0) {
						paint.setColor(Color.rgb(49, 79, 79)); // dark slate
																// gray -
						// thin
						canvas.drawLine((int) x, titalHeight, (int) x, vitalHeight,
								paint);
					}
				}

			} catch (Exception e) {
				TorvevikAlertApplication.torvevikLogger
						.writeErrorLog("Exception in drawing grid", "EcgLayout",
								"drawGrid()", e);
			}
		}
	}

	/**
	 * Background loop that waits for enough data, then advances the shared buffer's start index
	 * each 100 ms cycle and posts a redraw. Before data is ready it animates the loading dots
	 * instead. It shares isStartDisplay, loadingCount and stopIndex with the UI thread.
	 */
	private class RefreshThread extends Thread {

		/**
		 * Volatile so a stop request made on the UI thread is seen by the loop on its next check.
		 */
		private volatile boolean isStop = false;

		/**
		 * Time the loop began; onDraw compares it with the clock for the 15 s no-data check.
		 */
		private long starttime = 0;

		public long getStartTime() {
			return starttime;
		}

		/**
		 * Records the current start index as the freeze point used by moveLead's pan limits.
		 */
		public void stopThread() {
			isStop = true;
			stopIndex = stream.getStartIndex();
		}

		public void run() {

			Log.d("EcgLog", "EcgLiveStream :: RefreshThread");
			starttime = System.currentTimeMillis();
			while (!isStop) {
				if (isStartDisplay == false) {

					// Display begins only after at least 1600 samples have been written, so the
					// first frame has data to draw.
					if (downloadStreamService != null
							&& stream.lastModifiedIndex >= 1600) {

						if (stream.leadsToDisplay == null){							
							stream.leadsToDisplay = ":All:";
							for(int i = 0; i < stream.leadNames.length; i++){
								stream.leadsToDisplay += stream.leadNames[i] + ":";
							}							
							
						}
						isStartDisplay = true;
					}
				}

				if (isStartDisplay) {
					if (stream.initialize) {
						// In this data-range case the loop waits an extra 25 ms before each shift,
						// slowing the scroll slightly.
						if (stream.lastModidified != 1
								&& stream.lastModidified - stream.start < 2100) {
							try {
								Thread.sleep(REFRESH_TIME / 4);
							} catch (InterruptedException e) {

							}
						}
						// leadShiftFactor is computed by onDraw, so it stays 0 until the first
						// frame with the view has been drawn.
						stream.shiftStartIndex(leadShiftFactor);
					}
				} else {
					// Every sixth cycle (about 600 ms) moves the dot count on, wrapping from 3
					// back to 0.
					refreahCount++;
					if (refreahCount > 5) {
						refreahCount = 0;
						loadingCount++;
						if (loadingCount > 3) {
							loadingCount = 0;
						}
					}
				}

				// postInvalidate is used because this code runs off the UI thread; the view
				// redraws on the UI thread.
				ecgView.postInvalidate();

				if (!isStop) {
					try {
						Thread.sleep(REFRESH_TIME);
					} catch (InterruptedException e) {
						Log.d("EcgLog",
								"EcgLiveStream :: RefreshThreadend"
										+ e.getMessage());
					}
				} else {
					// On stop, the final start index is saved before the loop exits.
					stopIndex = stream.getStartIndex();
					break;
				}
			}
		}
	}
}
