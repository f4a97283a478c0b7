/*
 * Shows one alert's ECG recording as stacked lead traces on a millimetre grid. It also offers
 * panning, time and voltage calipers, lead selection, a vitals panel and a manual escalation bar.
 * onCreate runs a fixed chain: find the views, read settings and the alert, create the drawing
 * view and an empty sample stream, and start a polling thread. It then either hands the stream and
 * a local file name to a DownloadStreamService thread, or first downloads the file in an
 * AsyncTask. The polling thread redraws the loading text every 100 ms until that service reports
 * isStop(), then turns on trace drawing and ends itself, which unlocks horizontal panning. Drawing
 * and touch handling share many fields and statics, so the touch hit boxes must match where onDraw
 * places the buttons.
 */
package com.torvevik.alert.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.entity.EcgInfo;
import com.torvevik.alert.entity.LeadSampleStream;
import com.torvevik.alert.entity.VitalInfo;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.services.DownloadStreamService;
import com.torvevik.alert.services.TorvevikPushClientService;
import com.torvevik.alert.util.DataManager;
import com.torvevik.alert.util.MessageHandler;
import com.torvevik.alert.util.TorvevikAlertUtils;
import com.torvevik.alert.util.TorvevikConstants;

import java.io.File;
import java.text.NumberFormat;
import java.util.Timer;

/**
 * Displays ECG waveform for the alert
 * This screen is rendered using Graphics.
 */
public class EcgWaveformActivity extends MainActivity implements OnGestureListener
{
	/**
	 * Polls the load state on its own thread, redrawing the view each REFRESH_TIME ms meanwhile;
	 * once the stream is loaded it switches the view from the loading text to the traces and then
	 * stops itself.
	 */
	private class RefreshThread extends Thread
	{
		/**
		 * volatile so that a stopThread call from the UI thread is seen by the loop without any
		 * locking.
		 */
		private volatile boolean isStop = false;

		public RefreshThread()
		{
			this.isStop = false;
		}

		
		/**
		 * Only asks the loop to end: the pass in progress still finishes its redraw and sleep, so
		 * the thread can run for up to one more interval after this returns.
		 */
		public void stopThread()
		{
			this.isStop = true;
		}

		
		public void run() 
		{
			try 
			{
				
				while (!this.isStop) 
				{
					// Display starts only after a download service has been assigned and its
					// isStop() reports true; startRefreshThread clears that reference, so a
					// restarted thread waits for the next service instead of seeing the old,
					// already stopped one.
					if (!isStartDisplay && downloadStreamService != null && downloadStreamService.isStop()) 
					{
						isWaveformRefreshed = false;
						if (stream.leadsToDisplay == null)
						{
							Log.d("leads", "run() 1 leadsToDisplay=" + stream.leadsToDisplay);
							stream.leadsToDisplay = ":All:";
							for (int i = 0; stream.leadNames != null && stream.leadNames.length > 0 && i < stream.leadNames.length; i++) 
								stream.leadsToDisplay += stream.leadNames[i] + ":"; 
						}
						Log.d("leads", "run() 2 leadsToDisplay=" + stream.leadsToDisplay);
						isStartDisplay = true;
					}
					// On the pass after display starts, the thread ends itself and clears the
					// shared reference. moveLead pans horizontally only while refreshThread is
					// null, so horizontal panning stays locked until this point.
					if (isStartDisplay && refreshThread != null) 
					{
						refreshThread.stopThread();
						refreshThread = null;
					}
					// refreshCount wraps after six ticks, about 600 ms, and each wrap steps
					// loadingCount through 0 to 3, so onDraw shows "Loading." followed by zero to
					// three extra dots.
					refreshCount++;
					if (refreshCount > 5) 
					{
						refreshCount = 0;
						loadingCount++;
						if (loadingCount > 3)
							loadingCount = 0;
					}
					// postInvalidate rather than invalidate, because this runs off the UI thread.
					ecgView.postInvalidate();
					try 
					{
						Thread.sleep(REFRESH_TIME);
					} 
					catch (InterruptedException e) 
					{
						TorvevikAlertApplication.torvevikLogger.writeErrorLog("Interrupted Exception when thread sleeps","RefreshThread", "run()",e);
					}
				}
			} 
			catch (Exception e) 
			{
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in Refresh Thread","RefreshThread", "run()",e);
			}
		} 
	} 
	
	private final int REFRESH_TIME = 100;// time(ms) to wait between screen refreshes.
	/**
	 * Capacity of the sample ring buffer given to LeadSampleStream; drawPoint and
	 * checkPointAccurate subtract the same 3500 to map an index past the end back to the buffer
	 * start.
	 */
	private final int BUFFER_SIZE = 3500;
	/**
	 * ECG Layout
	 */
	public class EcgLayout extends View 
	{
		
		Paint	paint=null; // paint object for custom drawing
		Paint	scale=null; // grid scale
		Paint	paintEscalate=null;

		/**
		 * Creates the paints once so every frame reuses them. It also fills the activity-level
		 * caliperPaint and caliperText, which onDraw draws with whenever the caliper is on, so
		 * this view must exist before a caliper frame.
		 */
		public EcgLayout() 
		{
			super(EcgWaveformActivity.this);
			try 
			{
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				scale = new Paint();				
				scale.setColor(Color.WHITE);
				scale.setTextSize(12);
				
				caliperPaint=new Paint();
				caliperPaint.setColor(Color.WHITE);
				caliperPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				
				caliperText = new Paint();
				caliperText.setColor(Color.WHITE);
				caliperText.setTextSize(18);
				
				paintEscalate = new Paint();
				Typeface typeface = Typeface.createFromAsset(getAssets(), "helvetica.ttf");
				paintEscalate.setTypeface(typeface);
				paintEscalate.setColor(Color.WHITE );
				paintEscalate.setLinearText(true);
				paintEscalate.setTextSize(28);
				paintEscalate.setStrokeWidth(1);
				paintEscalate.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			catch (Exception e) 
			{
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in initiating EcgLayout ","DownloadEcgTask", "doInBackground()");
			}
		}


		/**
		 * Redraws the whole screen each call, in order: grid and scale label; then either every
		 * selected lead stacked top to bottom or the loading text; then the caliper lines and
		 * handles; and last the bitmap buttons. An exception is logged and ends that frame's
		 * drawing, so a failure part-way leaves a partly drawn frame.
		 */
		@Override
		public void onDraw(Canvas canvas) 
		{									
			try
			{
				 // The drawing area comes from the view's current size on every frame.
				 // TITLE_HEIGHT and VITAL_HEIGHT are reset here to the top and bottom of the view,
				 // so the value onDown computes for VITAL_HEIGHT lasts only until the next draw.
				 viewWidth = getWidth();
				 viewHeight = getHeight();
				 Log.d("Escalate"," viewHeight="+viewHeight+" viewWidth="+viewWidth);
				TITLE_HEIGHT = 0;
				VITAL_HEIGHT = viewHeight;
				
				paint.setStyle(Paint.Style.FILL);//set the style to draw graphics
				paint.setColor(Color.DKGRAY);
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(2);
				if(showGrid)
				{
					// The label gives the size of one 5 mm block, since yScale is millimetres per
					// unit and xScale millimetres per second. With yScale 20 and xScale 25 it
					// reads 0.25 mV and 0.2 Sec.
					drawGrid(canvas,TITLE_HEIGHT,VITAL_HEIGHT );
					canvas.drawText("Scale 1 Block = "+ nf.format(1.0/yScale*5) + "mV/"+ nf.format(1.0/xScale*5) + "Sec", viewWidth-170, TITLE_HEIGHT + 20,scale);
				}
				
				double fontSize = 0.01;
				// When refreshScreen is set, the unselected acknowledge bitmap is reloaded,
				// ackShown is cleared and one more frame is requested; onDown sizes its
				// acknowledge hit box from that bitmap.
				if (refreshScreen)
				{
					acknowledgeBack = BitmapFactory.decodeResource(getResources(), R.drawable.btn_back);
					refreshScreen = false;
					ackShown = false;
					ecgView.invalidate();
				}
				// Text is 3% of the view height in portrait and 4% in landscape, so an 800 px tall
				// portrait view gets 24 px text.
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					fontSize = 0.02;
				}
				paint.setTextSize((int)(viewHeight*(0.02+fontSize)));
				paint.setStrokeWidth(0);
				paint.setTextAlign(Align.LEFT);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setColor(Color.WHITE);
				
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
								
				paint.setTextAlign(Align.RIGHT);
				
				if (stream == null) 
					if (TorvevikAlertApplication.torvevikLogger != null)
						TorvevikAlertApplication.torvevikLogger.writeErrorLog("Stream is null", "EcgLayout", "onDraw()");
				// Converts the scales to pixels. m_fXScale is pixels per sample: mm per second
				// times pixels per mm, divided by samples per second, so 25 × 6.299 / 250 ≈ 0.63
				// at a 250 Hz rate. verticalFactor is pixels per unit of sample value: 20 × 6.299
				// ≈ 126.
				m_fXScale = xScale * m_fMMScale/ stream.samplingRate;
				verticalFactor = yScale*m_fMMScale;				
				// screenRef is the vertical pan offset set by moveLead. Capping it at TITLE_HEIGHT
				// (0) lets the traces be pushed up past the top but never pulled below their
				// starting position.
				screenRef = screenRef > TITLE_HEIGHT? TITLE_HEIGHT:screenRef;
				int yRef = screenRef; // reference point for the first lead
				int i = 0;

				if (isStartDisplay) 
				{
					// arrayYref keeps each drawn lead's baseline so that getNearestPoint and
					// drawPoint can map sample values back to screen y. It is rebuilt every frame
					// and leaves 0 for leads not shown, which getNearestPoint treats as not drawn.
					arrayYref = new int[stream.leadType]; //length of the array is equal to the number of leads.
					// isLeadSelected only records whether any lead name appears in leadsToDisplay;
					// the caliper button will not turn on while it is false. Testing the stream
					// slot at the start index defers all lead drawing until that slot holds a
					// sample.
					if (stream.getStream()[stream.getStartIndex() > 0 ? stream.getStartIndex():0] != null) 
					{						
						for ( i = 0; i < stream.leadType; i++) 
						{			
							if(stream.leadsToDisplay.indexOf(":"+stream.leadNames[i] + ":") >= 0)
							{
								isLeadSelected = true;
								break;
							}
							else
								isLeadSelected = false;
						}
					}
					// Each selected lead sits below the previous one. Its baseline is its highest
					// excursion plus 25 px below the previous lead's end, and drawWaveform returns
					// a start about 25 px below this lead's lowest point. With high 1.0, low -1.0
					// and factor 126, a lead starting at 0 gets baseline 150 and returns 300, so
					// the next baseline is 450.
					if (stream.getStream()[stream.getStartIndex() > 0 ? stream.getStartIndex():0] != null) 
					{						
						for ( i = 0; i < stream.leadType; i++) 
						{			
							if(stream.leadsToDisplay.indexOf(":"+stream.leadNames[i] + ":") >= 0)
							{
								float nextSample;
								float currentSample;
								nextSample = stream.higherPoint[i]*verticalFactor;//highest point
								currentSample = stream.lowerPoint[i]*verticalFactor;//lowest point	
								yRef = (int)(yRef + (nextSample+25));
								if(!isWaveformUnusual)
								{
									// When the lead's top would rise above the drawing area, an
									// up-pointing triangle is drawn at the top right. The baseline
									// is then pushed down by the overshoot plus a margin that
									// grows with screen height, from 7 to 17 px.
									if (yRef-nextSample < TITLE_HEIGHT)
									{
										Path path = new Path();
										path.moveTo(viewWidth-15, TITLE_HEIGHT+5);
										path.lineTo(viewWidth-20, TITLE_HEIGHT+15);
										path.lineTo(viewWidth-10, TITLE_HEIGHT+15);
										path.lineTo(viewWidth-15, TITLE_HEIGHT+5);
										
										paint.setStyle(Paint.Style.FILL);
										canvas.drawPath(path, paint);
										if(globalHeight > 1500)
											yRef = (int)(yRef + ((TITLE_HEIGHT-(yRef-nextSample))+17));
										else if(globalHeight > 1200)
											yRef = (int)(yRef + ((TITLE_HEIGHT-(yRef-nextSample))+14));
										else if(globalHeight > 1000)
											yRef = (int)(yRef + ((TITLE_HEIGHT-(yRef-nextSample))+12));
										else if(globalHeight > 800)
											yRef = (int)(yRef + ((TITLE_HEIGHT-(yRef-nextSample))+10));
										else
											yRef = (int)(yRef + ((TITLE_HEIGHT-(yRef-nextSample))+7));
										
									}				
															
									// When the lead's bottom passes the lower edge, a
									// down-pointing triangle is drawn. With auto-resize on, yScale
									// is replaced by a tier chosen from the screen area: 800 × 480
									// = 384000 gives 17, and 1280 × 720 gives 20.
									// isWaveformUnusual then stays set, which skips both edge
									// adjustments on later frames.
									if (yRef-currentSample > VITAL_HEIGHT) 
									{
										if(TorvevikAlertApplication.settings.isWaveformAutoResize)
										{
											isWaveformUnusual = true;
											if(globalHeight*globalWidth >= 576000)
												yScale = 20;
											else if(globalHeight*globalWidth >= 324000)
												yScale = 17;
											else if(globalHeight*globalWidth >= 250000)
												yScale = 15;
											else if(globalHeight*globalWidth < 250000)
												yScale = 10;
										}
										else
											isWaveformUnusual = false;
										Path path = new Path();
										path.moveTo(viewWidth-15, VITAL_HEIGHT-5);
										path.lineTo(viewWidth-20, VITAL_HEIGHT-15);
										path.lineTo(viewWidth-10, VITAL_HEIGHT-15);
										path.lineTo(viewWidth-15, VITAL_HEIGHT-5);
										
										
										paint.setStyle(Paint.Style.FILL);
										canvas.drawPath(path, paint);
									}
								}
								// The baseline must be stored before drawWaveform, which draws the
								// trace at yRef and returns the start position for the next lead.
								arrayYref[i] = yRef;
								yRef = drawWaveform(canvas,i, 0, yRef);
							}
						}
					}
					// With auto-resize on, another frame is requested at once so a changed yScale
					// shows immediately; while the setting is enabled this keeps the view
					// redrawing continuously.
					if(TorvevikAlertApplication.settings.isWaveformAutoResize)
						ecgView.invalidate();
				} 
				else
				{
					if (downloadStreamService != null) 
					{
						String loading = "Loading.";
						for (int loadinPointCounter = 0; loadinPointCounter < loadingCount; loadinPointCounter++)
							loading += ".";
					    paint.setTextSize((int)(viewHeight*0.08));
						paint.setStyle(Paint.Style.FILL_AND_STROKE);
						paint.setStrokeWidth(2);
						paint.setTextAlign(Align.LEFT);
						paint.setColor(Color.GREEN);
						
						// Centred on the width of "Loading." alone, so the text start stays put
						// while dots are appended.
						canvas.drawText(loading, viewWidth/2-(int) paint.measureText("Loading.")/2, VITAL_HEIGHT/2, paint);		
					}
				}
					
				// i reaches leadType only when the per-lead loop ran to its end. Upward panning is
				// therefore allowed while no leads were drawn, or at any time once auto-resize has
				// marked the waveform unusual.
				if (i == stream.leadType )
				{
					isUpPanning = false;				
				}
				else
					isUpPanning = true;
				
				if(isWaveformUnusual)
					isUpPanning =  true;
				// The arrow cursor exists only in caliper mode (see setMode). drawPoint first
				// draws the picked sample and its dx/dy box, then the arrow is drawn with its tip
				// centred on xpos.
				if(arrow != null) 
				{
					drawPoint(canvas);
					canvas.drawBitmap(arrow, xpos - (arrow.getWidth() / 2), ypos,
						paint);
				}
				if(isCaliperOn) 
				{
					// Caliper geometry uses the container's size rather than the view's, and
					// onTouch clamps handle drags against these same values.
					ht = rlEcgWaveform.getHeight();
					wt = rlEcgWaveform.getWidth();
					Log.d("Escalate"," Waveform ht="+ht+" wt="+wt);
					if(measureX) 
					{
						// Both points null means the time caliper is being shown fresh, after
						// resetCaliper or a switch from voltage mode. The voltage points are
						// cleared and the pair is centred 300 px apart on containers over one
						// million pixels, such as 1280 × 800, and 200 px apart otherwise.
						if((xOne == null) && (xTwo == null)) 
						{
							yTwo = null;
							yOne = null;
							if (ht * wt > 1000000)					
							{
								xOne = new Point((wt / 2) - 150, ht/2);
								xTwo = new Point((wt / 2) + 150, ht/2);	
								Log.d("bmap", "xOne xTwo High Resolution");
							}
							else 
							{
								xOne = new Point((wt / 2) - 100, ht/2);
								xTwo = new Point((wt / 2) + 100, ht/2);
							}
						}
						Log.d("cali", "onDraw() xOne=" + xOne.x + ","
								+ xOne.y);
						Log.d("cali", "onDraw() xTwo=" + xTwo.x + ","
								+ xTwo.y);
						canvas.drawLine(xOne.x, 0, xOne.x, ht, caliperPaint);
						canvas.drawLine(xTwo.x, 0, xTwo.x, ht, caliperPaint);
						// checkMeasure ends up true exactly when one of the two handles is
						// selected; onTouch reads it to choose between dragging a handle and
						// panning the waveform.
						checkMeasure = true;
						if(xOneSel) 
						{
							bMap = BitmapFactory.decodeResource(getResources(), R.drawable.point_over);
						}
						else 
						{
							checkMeasure = false;
							bMap = BitmapFactory.decodeResource(getResources(), R.drawable.point);
						}
						canvas.drawBitmap(bMap, xOne.x-(bMap.getWidth()/2), xOne.y-bMap.getHeight()/2 , caliperPaint);
						if(xTwoSel) 
						{
							checkMeasure = true;
							bMap = BitmapFactory.decodeResource(getResources(), R.drawable.point_over);
						}
						else
							bMap = BitmapFactory.decodeResource(getResources(), R.drawable.point);
						canvas.drawBitmap(bMap, xTwo.x-(bMap.getWidth()/2), xTwo.y-bMap.getHeight()/2, caliperPaint);
						Log.d("cali", "BitMap height=" + bMap.getHeight()+" width="+bMap.getWidth());
						// The connecting line runs between the inner edges of the two handles, so
						// which end gets plus half a handle and which gets minus depends on which
						// handle is on the left.
						if(!(xTwo.x > xOne.x)) 
						{
							canvas.drawLine(xOne.x-bMap.getHeight()/2, xOne.y, xTwo.x+bMap.getHeight()/2, xTwo.y, caliperPaint);
						}
						else 
						{
							canvas.drawLine(xOne.x+bMap.getHeight()/2, xOne.y, xTwo.x-bMap.getHeight()/2, xTwo.y, caliperPaint);
						}
						// Converts the pixel gap to milliseconds as pixels / pixels per mm / mm
						// per second × 1000. A 200 px gap gives 200 / 6.299 / 25 × 1000 ≈ 1270,
						// and cutting the string at the decimal point keeps only the whole
						// milliseconds.
						seconds = ""+ Math.abs((xOne.x-xTwo.x)/m_fMMScale/xScale*1000);
						seconds = seconds.substring(0, seconds.indexOf('.'))+" mS";
						canvas.drawText(seconds, (xOne.x+xTwo.x)/2, xOne.y-bMap.getHeight(), caliperText);
						
					}
					else 
					{
						// The voltage caliper mirrors the time caliper: two horizontal lines
						// centred 300 or 200 px apart, both handles drawn at yOne.x, and the time
						// points cleared.
						if((yOne == null) &&(yTwo == null)) 
						{
							xTwo = null;
							xOne = null;
							
							if (ht * wt > 1000000)					
							{
								yOne = new Point((wt / 2), (ht/2) - 150);
								yTwo = new Point((wt / 2), (ht/2) + 150);
								Log.d("bmap", "yOne yTwo High Resolution");
							}
							else 
							{
								yOne = new Point((wt / 2), (ht/2) - 100);
								yTwo = new Point((wt / 2), (ht/2) + 100);
							}
						}
						canvas.drawLine(0,yOne.y,wt,yOne.y, caliperPaint);
						canvas.drawLine(0,yTwo.y,wt,yTwo.y, caliperPaint);
						if(yOneSel) 
						{
							checkMeasure = true;
							bMap = BitmapFactory.decodeResource(getResources(), R.drawable.point_over);
						}
						else 
						{
							checkMeasure = false;
							bMap = BitmapFactory.decodeResource(getResources(), R.drawable.point);
						}
						canvas.drawBitmap(bMap, yOne.x-(bMap.getWidth()/2), yOne.y-bMap.getHeight()/2, caliperPaint);
						if(yTwoSel) 
						{
							checkMeasure = true;
							bMap = BitmapFactory.decodeResource(getResources(), R.drawable.point_over);
						}
						else 
							bMap = BitmapFactory.decodeResource(getResources(), R.drawable.point);
						canvas.drawBitmap(bMap, yOne.x-(bMap.getWidth()/2), yTwo.y-bMap.getHeight()/2, caliperPaint);
						// Voltage is pixels / pixels per mm / mm per unit. A 200 px gap gives 200
						// / 6.299 / 20 ≈ 1.5875, and keeping one character after the point shows
						// "1.5 mV", truncated rather than rounded.
						voltage = ""+ Math.abs((yOne.y-yTwo.y)/m_fMMScale*(1/yScale));
						
						if(yOne.y < yTwo.y) 
						{
							canvas.drawLine(yOne.x, yOne.y+bMap.getHeight()/2, yOne.x, yTwo.y-bMap.getHeight()/2, caliperPaint);
						}
						else 
						{
							canvas.drawLine(yOne.x, yOne.y-bMap.getHeight()/2, yOne.x, yTwo.y+bMap.getHeight()/2, caliperPaint);
						}
						voltage = voltage.substring(0, voltage.indexOf('.')+2)+" mV";
						canvas.drawText(voltage, yOne.x+bMap.getHeight()/2+1, (yOne.y+yTwo.y)/2, caliperText);
					}
					
					// The buttons sit at fixed offsets from the bottom corners: the escalation bar
					// bottom left, the time and voltage selectors stacked above it, and refresh
					// bottom right. onTouch and isRefreshClicked test the same rectangles, so
					// moving a bitmap here means changing those hit tests too.
					if(TorvevikAlertApplication.settings.IsUnAckManualEscalationEnabled && displayEscalation)
					{
						canvas.drawBitmap(escalate, 5, rlEcgWaveform.getHeight()-escalate.getHeight()-5, paint);
						canvas.drawBitmap(horizontal, 5, rlEcgWaveform.getHeight()-escalate.getHeight()-5-horizontal.getHeight(), paint);
						canvas.drawBitmap(vertical, horizontal.getWidth()+10, rlEcgWaveform.getHeight()-escalate.getHeight()-5-horizontal.getHeight(), paint);
						canvas.drawBitmap(refresh, rlEcgWaveform.getWidth()-refresh.getWidth()-5, rlEcgWaveform.getHeight()-refresh.getHeight()-5, paint);
					}
					else
					{
						// Without the escalation bar, the two selectors move down to the bottom
						// edge of the view.
						canvas.drawBitmap(horizontal, 5, viewHeight-horizontal.getHeight(), paint);
						canvas.drawBitmap(vertical, horizontal.getWidth()+10, viewHeight-horizontal.getHeight(), paint);
						canvas.drawBitmap(refresh, rlEcgWaveform.getWidth()-refresh.getWidth()-5, rlEcgWaveform.getHeight()-refresh.getHeight()-5, paint);
					}
				}
				else
				{
					// With the caliper off, only the escalation bar and the refresh button are
					// drawn.
					if(TorvevikAlertApplication.settings.IsUnAckManualEscalationEnabled && displayEscalation)
						canvas.drawBitmap(escalate, 5, rlEcgWaveform.getHeight()-escalate.getHeight()-5, paint);
					canvas.drawBitmap(refresh, rlEcgWaveform.getWidth()-refresh.getWidth()-5, rlEcgWaveform.getHeight()-refresh.getHeight()-5, paint);
				}
				// The live-stream button sits in the top-right corner; onDown starts the stream from it.
				if (alert.isLiveStream)
				{
					liveStreamBtnPoint = new Point(rlEcgWaveform.getWidth()-liveStream.getWidth()-5, TITLE_HEIGHT+25);
					canvas.drawBitmap(liveStream, liveStreamBtnPoint.x, liveStreamBtnPoint.y, paint);
				}
			}
			catch (Exception e) 
			{ 
				if (TorvevikAlertApplication.torvevikLogger != null)
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in drawing Ecg waveform", "EcgLayout", "onDraw()",e);
			}
			super.onDraw(canvas);			
		}
		
		/**
		 * Draws the sample picked by onSingleTapUp and a box with its dx and dy to the arrow.
		 * caliperFirstPt holds a sample index in x and a lead index in y, not pixels. An index
		 * above 3500 wraps to the buffer start, and the pixel position comes from arrayYref and
		 * the current start index. The box sits 30 px right of and below the arrow, pulled back
		 * inside when it would cross the right or bottom edge.
		 */
		private void drawPoint(Canvas canvas) 
		{
			float xStartPoint = 0;
			if(caliperFirstPt != null) 
			{
				int xPosRect = xpos + 30, yPosRect = ypos + 30;
				float currentSample, xPoint;
				if (caliperFirstPt.x > 3500) 
				{
					int index = caliperFirstPt.x - 3500;
					currentSample = stream.getStream()[index].lead[caliperFirstPt.y] * verticalFactor;
				}
				else 
				{
					currentSample = stream.getStream()[caliperFirstPt.x].lead[caliperFirstPt.y] * verticalFactor;
				}
				int firstPointY = (int) (arrayYref[caliperFirstPt.y] - currentSample);
				xPoint = (int)xStartPoint + (caliperFirstPt.x - stream.startIndex) * m_fXScale;

				int firstPointX = (int) xPoint;
				Paint paint = new Paint();
				paint.setColor(Color.WHITE);
				canvas.drawCircle(firstPointX, firstPointY, 2, paint);
				if (caliperSecondPt != null)
					canvas.drawLine(firstPointX, firstPointY,caliperSecondPt.x, caliperSecondPt.y, paint);
				
				int viewWidth = getWidth();
				int viewHeight = getHeight();
				if((xpos + 110) > viewWidth)
					xPosRect = viewWidth - 80;
				if((ypos + 60) > viewHeight)
					yPosRect = viewHeight - 30;

				String[] xyPos = drawXYCaliperValues(firstPointX, firstPointY, xpos, ypos);
				paint.setStyle(Paint.Style.STROKE);
				paint.setTextSize(12);
				canvas.drawText("dx : " + xyPos[0], xPosRect + 5,
						(float) (yPosRect + paint.getTextSize()), paint);
				canvas.drawText("dy : " + xyPos[1], xPosRect + 5,
						(float) (yPosRect + (paint.getTextSize() * 2)), paint);
				canvas.drawRect(xPosRect, yPosRect, xPosRect + 79, yPosRect + 29,paint);
			}
		}

		/**
		 * Formats the pixel offsets between two points with the same time and voltage conversions
		 * as the caliper labels. If a step fails, any label not yet set stays null.
		 */
		public String[] drawXYCaliperValues(int xFirstPoint ,int yFirstPoint ,int xSecondPoint ,int ySecondPoint)
		{
			String[] labels = new String[2];
			float xDiff = xFirstPoint - xSecondPoint  ;
			try
			{
				float seconds = Math.abs((xDiff)/m_fMMScale/xScale*1000);
				float voltage = Math.abs((yFirstPoint-ySecondPoint)/m_fMMScale*(1/yScale));
				labels[0] =""+ seconds;
				labels[0] = labels[0].substring(0, labels[0].indexOf('.'))+" mS";
				labels[1] =""+ voltage;
				labels[1] = labels[1].substring(0, labels[1].indexOf('.')+2)+" mV";
			} 
			catch (Exception ex) 
			{
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in drawing XY caliper values", "EcgLayout", "drawXYCaliperValues()",ex);
			}
			return labels;
		}

		/**
		 * Computes a start index that puts the middle of the loaded data at mid-screen: half the
		 * last loaded index minus half a screen of samples. With 2500 loaded and an 800 px display
		 * at 0.63 px per sample, that is about 1250 - 635 = 615, handed to stream.shiftStartIndex.
		 * The flag is cleared only on success, so a failed attempt is retried on the next lead or
		 * frame.
		 */
		private void showWaveformFromCenter()
		{
			try 
			{
				int centerIndex = stream.getLastModifiedIndex() / 2 - (int) (getWindowManager().getDefaultDisplay().getWidth() / 2 / m_fXScale);				
				stream.shiftStartIndex(centerIndex);
				showWaveformFromCenter = false;
			} 
			catch (Exception e) 
			{
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in drawing waveform in the center", "EcgLayout", "showWaveformFromCenter()", e);
			}
		}

		/**
		 * Draws one lead from the stream's start index rightward until the canvas width is filled
		 * or the loaded data ends, and labels it at the left. yRef is the baseline, and a sample s
		 * is plotted at yRef - s × verticalFactor. The return value is where the next lead's
		 * layout starts; when that point would be at or above the top, 50 is used, so the result
		 * is never below 100.
		 */
		private int drawWaveform(Canvas canvas, int leadIndex, float xStartPoint, int yRef)
		{
			int retVal = 0;
			try 
			{				
				float nextSample;
				float currentSample;				
				int leadDrawLimit = canvas.getWidth();				
				nextSample = stream.higherPoint[leadIndex] * verticalFactor;
				currentSample = stream.lowerPoint[leadIndex] * verticalFactor;						
				if (showWaveformFromCenter)
					showWaveformFromCenter();
				retVal = yRef - (int) (25+currentSample);
				if (retVal <= 0)
					retVal = 50;
				paint.setColor(Color.WHITE);				
				paint.setStrokeWidth(0);
				paint.setTextAlign(Align.LEFT);
				paint.setTextSize((int)(canvas.getHeight()*0.03));
				// The lead name is placed 25 px above the middle of the lead's range. When that
				// spot is at or above the top, or exactly at the baseline, it falls back to y =
				// 25.
				if ((yRef != (int) (25 + ((nextSample + currentSample) / 2)))&& (yRef - (int) (25 + ((nextSample + currentSample) / 2))) >= 0) 
				{
					canvas.drawText("" + stream.leadNames[leadIndex], 0,
							(yRef - (int) (25 + ((nextSample + currentSample) / 2))), paint);					
				} 
				else
					canvas.drawText("" + stream.leadNames[leadIndex], 0, 25,paint);
				
				if (yRef - (int) ((nextSample + currentSample) / 2) <= 0)
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Waveform crossing its limits", "EcgLayout", "drawWaveform()");				
				
				// Lead colours are matched by name, ignoring case; any other name is drawn green.
				if(stream.leadNames[leadIndex].equalsIgnoreCase("RESP"))
					paint.setColor(Color.GRAY);
				else if(stream.leadNames[leadIndex].equalsIgnoreCase("AR1"))
					paint.setColor(Color.MAGENTA);
				else if(stream.leadNames[leadIndex].equalsIgnoreCase("PA2"))
					paint.setColor(Color.parseColor("#ffa500"));//ORANGE
				else if(stream.leadNames[leadIndex].equalsIgnoreCase("PAP"))
					paint.setColor(Color.YELLOW);
				else if(stream.leadNames[leadIndex].equalsIgnoreCase("CVP"))
					paint.setColor(Color.parseColor("#fff8dc"));
				else if(stream.leadNames[leadIndex].equalsIgnoreCase("ART"))
					paint.setColor(Color.parseColor("#9932cc"));
				else
					paint.setColor(Color.GREEN);
				paint.setStrokeWidth(1);
				// The loop walks the ring buffer from this start, wrapping to 0 at the end of the
				// array, and advances x one sample width per drawn segment until the canvas width
				// is used up.
				int startIndex = stream.getStartIndex();
				// a skipped sample still advances the index but not the x position
				for (int i = startIndex; xStartPoint < leadDrawLimit; i = (i+1 < stream.getStream().length) ? i+1 : 0) 
				{
					// The walk stops at the first index at or past getLastModifiedIndex, either
					// before wrapping or, when the start already lies at or past that index, after
					// wrapping, and records the index in lastModifiedIndexOnScreen. If the width
					// runs out first, that field is left at -1.
					if(startIndex < stream.getLastModifiedIndex() && i >= stream.getLastModifiedIndex())
					{
						lastModifiedIndexOnScreen = i;
						break;				    	
					}
					else if(i < startIndex && i >= stream.getLastModifiedIndex())
					{
						lastModifiedIndexOnScreen = i;
						break;
					}
					lastModifiedIndexOnScreen = -1;
					try 
					{
						// Each segment joins sample i-1 to sample i; at index 0 the previous
						// sample is the last buffer slot, so a wrapped trace stays continuous.
						if (i == 0) 
						{
							try
							{
								if(stream.getStream().length <= 0)
									continue;
								currentSample = stream.getStream()[stream.getStream().length-1].lead[leadIndex] * verticalFactor; 							
								nextSample = stream.getStream()[i].lead[leadIndex] * verticalFactor;
							}
							catch(ArrayIndexOutOfBoundsException aobe)
							{
								TorvevikAlertApplication.torvevikLogger.writeErrorLog("Arrayout of bound exceptino while drawing waveform..1", "EcgLayout", "drawWaveform()",aobe);
							}
						} 
						else if(i > 0)
						{
							try
							{
								currentSample = stream.getStream()[i-1].lead[leadIndex] * verticalFactor; 							
								nextSample = stream.getStream()[i].lead[leadIndex] * verticalFactor;
							}
							catch(ArrayIndexOutOfBoundsException aobe)
							{
								TorvevikAlertApplication.torvevikLogger.writeErrorLog("Arrayout of bound exceptino while drawing waveform..2", "EcgLayout", "drawWaveform()",aobe);
							}
						}
						else 
							continue;
						
							
						// Segments are clipped to the drawing area. A segment wholly above the top
						// or wholly below the bottom is skipped, and one that crosses an edge has
						// that end pinned 5 px inside it.
						if (((int) (yRef - currentSample) < TITLE_HEIGHT) && ((int) (yRef - nextSample) < TITLE_HEIGHT))// if lines goes beyond the screen, don't draw it...
							continue;
						else if (((int) (yRef - currentSample) < TITLE_HEIGHT) && ((int) (yRef - nextSample) >= TITLE_HEIGHT))
							canvas.drawLine((int)xStartPoint,TITLE_HEIGHT + 5, (int)(m_fXScale + xStartPoint), (int)(yRef - nextSample),paint);
						else if (((int) (yRef - currentSample) >= TITLE_HEIGHT)&& ((int) (yRef - nextSample) < TITLE_HEIGHT))
							canvas.drawLine((int)xStartPoint,(int) (yRef - currentSample), (int)(m_fXScale + xStartPoint),TITLE_HEIGHT + 5, paint); 
						else if (((int) (yRef - currentSample) > VITAL_HEIGHT)&& ((int) (yRef - nextSample) > VITAL_HEIGHT))// if lines goes beyond the screen, don't draw it...
							continue;
						else if (((int) (yRef - currentSample) > VITAL_HEIGHT)&& ((int) (yRef - nextSample) <= VITAL_HEIGHT))
							canvas.drawLine((int)xStartPoint, VITAL_HEIGHT - 5 ,(int) (m_fXScale + xStartPoint),(int)(yRef - nextSample), paint);
						else if (((int) (yRef - currentSample) <= VITAL_HEIGHT)&& ((int) (yRef - nextSample) > VITAL_HEIGHT))
							canvas.drawLine((int)xStartPoint,(int) (yRef - currentSample), (int)(m_fXScale + xStartPoint),VITAL_HEIGHT - 5 , paint);
						else
							canvas.drawLine((int)xStartPoint,(int) (yRef - currentSample), (int)(m_fXScale + xStartPoint),(int)(yRef - nextSample), paint);
												
					}
					catch (ArrayIndexOutOfBoundsException e) 
					{
						TorvevikAlertApplication.torvevikLogger.writeErrorLog("Array Out of Bound exception while drawing waveform", "EcgLayout", "drawWaveform()",e);
					} 
					
					// Each drawn segment moves x by one sample width, so a full screen shows width
					// / m_fXScale samples, about 1270 on an 800 px canvas at 0.63.
					xStartPoint += m_fXScale;

				}// end for-loop
			}				
			catch (Exception e) 
			{
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in drawing waveform", "EcgLayout", "drawWaveform()",e);				
			}			
			return retVal+50;
		}

		/**
		 * Function to draw the grid
		 * @param canvas
		 * @param titalHeight
		 * @param vitalHeight
		 */
		public void drawGrid(Canvas canvas,int titalHeight,int vitalHeight) 
		{
			try 
			{				
				float 	y;//for horizontal line
				float 	x;//for vertical line
				Paint 	paint = new Paint();
				int 	wt = canvas.getWidth();
				int 	iInterval = 0;
				
				// Horizontal lines are spaced one millimetre (m_fMMScale px) apart from
				// titalHeight down to vitalHeight, counted from the top. Every fifth line uses the
				// lighter grey to mark the 5 mm blocks and the rest use the darker shade; lines at
				// negative y are skipped but still counted.
				for (y = titalHeight; y < vitalHeight; y += m_fMMScale, iInterval++) 
				{
					if (y < 0)continue;
					if (iInterval % 5 == 0) // mark of 5 mm					
					{
						paint.setColor(Color.rgb(105,105,105));
						canvas.drawLine(0, (int)y, wt, (int)y, paint);
					} 
					else if (iInterval % 1 == 0)
					{
						paint.setColor(Color.rgb(49,79,79));						
						canvas.drawLine(0, (int)y, wt, (int)y, paint);
					}					
				}
				iInterval = 0;
				// Vertical lines use the same spacing, counted from x = 0 across the full width,
				// so the 5 mm marks match the block size in the scale label.
				for (x = 0; x <= wt; x+=m_fMMScale, iInterval++) 
				{
					if (iInterval % 5 == 0) // mark of 5 mm
					{
						paint.setColor(Color.rgb(105,105,105));
						canvas.drawLine((int)x, titalHeight, (int)x, vitalHeight, paint);
					} 
					else if (iInterval % 1 == 0)
					{
						paint.setColor(Color.rgb(49,79,79));
						canvas.drawLine((int)x, titalHeight, (int)x, vitalHeight, paint);
					}
				}
			} 
			catch (Exception ex) 
			{
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in drawing grid", "EcgLayout", "drawGrid()",ex);				
			}
		}
	}// end of class
	
	/**
	 * Last measured size of the drawing view, written by onDraw on each frame; onTouch uses
	 * viewHeight to locate the caliper selector buttons.
	 */
	public int									viewWidth			= 0;
	public int									viewHeight			= 0;
	private AlertInfo							alert				= null;
	public RelativeLayout						rlEcgWaveform       = null;
	private RefreshThread 						refreshThread 		= null;
	/**
	 * Set by RefreshThread once loading ends and cleared by refreshWaveform; onDraw draws traces
	 * only while it is true, and the loading text otherwise.
	 */
	private boolean 							isStartDisplay 		= false;
	/**
	 * Computed by onDraw and read by moveLead: upward vertical pans are applied only while it is
	 * true.
	 */
	private boolean 							isUpPanning 		= false;
	/**
	 * The caliper can only be turned on while the grid is shown, and hiding the grid turns the
	 * caliper off.
	 */
	private boolean 							showGrid 			= true;
	private int 								loadingCount 		= 0;
	private int 								refreshCount 		= 0;
	
	/**
	 * Loader thread for the current recording; null until a load starts. RefreshThread waits until
	 * it is non-null and reports isStop().
	 */
	private DownloadStreamService				downloadStreamService = null;
	/**
	 * Turns the raw touches that onTouch forwards into this activity's onDown, onScroll and
	 * onSingleTapUp callbacks.
	 */
	private GestureDetector gestureDetector = new GestureDetector(this);
	
	/**
	 * setMode handles MODE_DEFAULT and MODE_CALIPER; in caliper mode a tap picks the sample
	 * nearest the arrow.
	 */
	private static final int MODE_DEFAULT 	= 1;
	private static final int MODE_GO_BACK 	= 2;
	private static final int MODE_CALIPER 	= 3;
	
	/**
	 * Cursor bitmap used to pick samples; non-null only in caliper mode and positioned by xpos and
	 * ypos.
	 */
	private Bitmap arrow = null;
	private int xpos = 0;
	private int ypos = 0;
	/**
	 * Working copy of stream.startIndex during a caliper-mode drag; onTouch clamps it before
	 * writing it back.
	 */
	private int startIndex;
	private int currentMode = MODE_DEFAULT;
	private boolean arrowPanning = false;
	private boolean 							showWaveformFromCenter	= true;
	private boolean 							isWaveformUnusual		= false;
	//Specify the index value at which current lead playing on the waveform screen is equal to the last lead available. 
	//So now we can say that waveform data is loaded till this index and once the waveform hit this index we need to stop panning.
    
	private int 								lastModifiedIndexOnScreen	= -1;

	
	/**
	 * Holds a sample index in x and a lead index in y, as returned by getNearestPoint, rather than
	 * screen coordinates.
	 */
	private Point 								caliperFirstPt		= null;
	private Point 								caliperSecondPt		= null;
	/**
	 * Pixel distance of the best match found so far during getNearestPoint.
	 */
	private float 								nearestDistance;	
	private float 								m_fMMScale;
	private float 								m_fXScale;
	private float 								verticalFactor;
	private int[] 								arrayYref;

	private Point 								ackBtnPoint;
	private Bitmap 								acknowledgeBack;
	private Bitmap 								liveStream;
	private Point 								liveStreamBtnPoint;

	public ImageButton 							back 				= null;
	
	public Button 								scale 				= null;
	public Button 								caliper 			= null;
	public Button 								grid 				= null;
	public Button 								leads 				= null;
	private TextView 							live    			= null;

	/**
	 * Non-null only while registered; finish and onDestroy both unregister it and null it, so
	 * whichever runs second skips it.
	 */
	private IncomingReceiver 					wifiReceiver 		= null;

	/**
	 * Touch position at ACTION_DOWN in caliper mode; later move events measure dx and dy from it.
	 */
	private int 								startX;

	private int 								startY;


	private int 								endX;


	private int 								endY;

	public RelativeLayout 						rlInfoLayout        = null;
	public ImageView 							imgStatus 			= null;
	/**
	 * Bottom of the drawing area in pixels: onDraw sets it to the view height, and onDown sets it
	 * to 88% of the container height for its hit tests.
	 */
	public int 									VITAL_HEIGHT 		= 0;
	private int 								index 				= 0;
	/**
	 * Height of the information panel, read in initParams; onDown shifts the arrow's hit box down
	 * by it.
	 */
	public int 									caliperHeightDiff 	= 0;
	private boolean 							ackShown 			= false;

	/**
	 * Which caliper handle is being dragged: at most one is set on ACTION_DOWN, and all are
	 * cleared on ACTION_UP or when a move misses the handle.
	 */
	public boolean 								xOneSel 			= false;
	public boolean 								xTwoSel 			= false;
	public boolean 								yOneSel 			= false;
	public boolean 								yTwoSel 			= false;

	/**
	 * Handle bitmap last drawn by onDraw; onTouch uses its size as the handle hit box.
	 */
	public Bitmap 								bMap 				= null;
	public Paint 								caliperPaint 		= null;
	public Paint 								caliperText 		= null;

	
	/**
	 * Container size captured by onDraw while the caliper is on; onTouch clamps handle drags to
	 * it.
	 */
	private int 								ht 					= 0;
	private int 								wt 					= 0;
	public String 								seconds 			= "";
	public String 								voltage 			= "";
	public Bitmap 								horizontal 			= null;
	public Bitmap 								vertical 			= null;
	
	public Dialog 								waveformDialog 		= null;

	public Bitmap 								escalate 			= null;
	/**
	 * Whether the manual escalation bar is shown and can be tapped. initParams and refreshWaveform
	 * compute it from the alert's state, and any recognised escalation reply clears it.
	 */
	public boolean 								displayEscalation 	= false;
	public boolean 								isLeadSelected 		= false;
	private Bitmap 								refresh 			= null;
	private String 								refreshedTime 		= "";
	final Handler 								myHandler 			= new Handler(); 
	private Timer 								myTimer 			= null; 
	/**
	 * Space-separated parts of the last refresh time; the second and third appear in the live
	 * label.
	 */
	private String 								refreshTime[]		= null;
	private String 								ecgFileName			= "";
	private File								ecgFile				= null;
	private TextView 							leftVitalTitle;
	private TextView 							leftVitalDetails;
	private TextView							patientName;
	private TextView							time;
	private TextView							bedNumber;
	private RelativeLayout 						rlVitals;
	private LinearLayout						llVital;
	private LinearLayout 						vitalLayout;
	// tracks the ecg entity for the file name when file type is ECG_SERVER
	private EcgInfo 				ecgInfo 		= null;
	/**
	 * These statics outlive any one instance and can be reached without a reference to the
	 * activity; freeMemory clears the view, the stream and the caliper points.
	 */
	public static EcgLayout ecgView;
	public static LeadSampleStream stream;
	/**
	 * xScale is millimetres per second and yScale millimetres per unit of sample value; onDraw's
	 * auto-resize may lower yScale.
	 */
	public static float xScale = 25.0f;
	public static float yScale = 20.0f;
	/**
	 * Vertical pan offset of the first lead in pixels, changed by moveLead and
	 * onConfigurationChanged and capped at TITLE_HEIGHT by onDraw.
	 */
	public static int screenRef = 100;
	public static int TITLE_HEIGHT = 0;
	public static boolean refreshScreen = false;
	/**
	 * Screen size from getDisplayMetrics, replaced by the container size in initEcgView once the
	 * container is laid out. It sets the escalation bar width, the auto-resize yScale tier and the
	 * top overflow margins.
	 */
	public static int globalHeight = 0;
	public static int globalWidth = 0;
	public static boolean isCaliperOn = false;
	/**
	 * Caliper handle positions in container pixels; null means not placed, and onDraw then
	 * recreates them centred.
	 */
	public static Point xOne = null;
	public static Point xTwo = null;
	public static Point yOne = null;
	public static Point yTwo = null;
	public static boolean checkMeasure = false;
	/**
	 * true draws the time caliper (two vertical lines) and false the voltage caliper (two
	 * horizontal lines).
	 */
	public static boolean measureX = true;
	/**
	 * Cleared on each caliper ACTION_DOWN and set by the first move event, so that first move does
	 * nothing else.
	 */
	public static boolean isMovePressed = false;
	/**
	 * Set when the refresh button starts a new load, and cleared when RefreshThread starts the
	 * display or DownloadEcgTask succeeds. While it is set, further refresh taps are ignored and
	 * the file names take their refreshed form.
	 */
	public static boolean isWaveformRefreshed = false;

	/**
	 * Method to initialize UI components.
	 */		
	public void initUI() 
	{
		try 
		{							
			// The layout without option buttons is used only when all four menu options are
			// disabled.
			if(!TorvevikAlertApplication.settings.menuSettings.showGrid && !TorvevikAlertApplication.settings.menuSettings.showCaliper && !TorvevikAlertApplication.settings.menuSettings.showXYScale && !TorvevikAlertApplication.settings.menuSettings.showLeadSeletion)
			{
					setContentView(R.layout.screen_ecg_waveform_no_options);
			}
			else
			{
					setContentView(R.layout.screen_ecg_waveform);
			}
			
			imgStatus = (ImageView)findViewById(R.id.imgStatus);
			imgStatus.setImageResource(R.drawable.green_dot);
			rlEcgWaveform = (RelativeLayout) findViewById(R.id.rlEcgWaveform);
			rlInfoLayout = (RelativeLayout) findViewById(R.id.rlInformation);
			scale = (Button)findViewById(R.id.btnScale);
			grid = (Button)findViewById(R.id.btnGrid);
			caliper = (Button)findViewById(R.id.btnCaliper);
			leads = (Button)findViewById(R.id.btnLeads);
			TextView lblUserName = (TextView)findViewById(R.id.lblUserName);
			lblUserName.setText(TorvevikAlertApplication.loginUser.getUserFullName());
			live = (TextView)findViewById(R.id.txtLive);
						
			back = (ImageButton)findViewById(R.id.ibMenu);
			// In demo mode the visibility settings and grid default are not applied, so showGrid
			// keeps its initial true and all buttons stay as the layout defines them.
			if(!TorvevikAlertApplication.settings.isDemo)
			{
				showGrid = TorvevikAlertApplication.settings.showGridDefault;
				if(!TorvevikAlertApplication.settings.menuSettings.showCaliper)
				{
					caliper.setVisibility(View.GONE);
				}
				// A hidden grid button forces the grid off; otherwise showGridDefault decides. The
				// label "Show\nGrid" marks the grid as off, which the grid click handler relies
				// on.
				if(!TorvevikAlertApplication.settings.menuSettings.showGrid)
				{
					grid.setVisibility(View.GONE);
					grid.setText("Show\nGrid");
					showGrid = false;
				}	
				else if(!TorvevikAlertApplication.settings.showGridDefault)
				{
					grid.setVisibility(View.VISIBLE);
					grid.setText("Show\nGrid");
					showGrid = false;
				}
				if(!TorvevikAlertApplication.settings.menuSettings.showXYScale)
				{
					scale.setVisibility(View.GONE);
				}
				if(!TorvevikAlertApplication.settings.menuSettings.showLeadSeletion)
				{
					leads.setVisibility(View.GONE);
				}
			}
			
			patientName = (TextView)findViewById(R.id.txtPatientName);
			time = (TextView)findViewById(R.id.txtTime);
			bedNumber = (TextView)findViewById(R.id.txtBedNumber);
			rlVitals = (RelativeLayout)findViewById(R.id.rlVitalOnWaveform);
			llVital = (LinearLayout) findViewById(R.id.llVitalOnWaveform);
			vitalLayout = (LinearLayout) findViewById(R.id.llVitalSigns);
			// Same all-options-off test as the layout choice above, written as a negated OR; in
			// that layout the vitals panel's margins are set to zero.
			if(!(TorvevikAlertApplication.settings.menuSettings.showGrid || TorvevikAlertApplication.settings.menuSettings.showCaliper || TorvevikAlertApplication.settings.menuSettings.showXYScale || TorvevikAlertApplication.settings.menuSettings.showLeadSeletion))
			{
				RelativeLayout.LayoutParams param =(android.widget.RelativeLayout.LayoutParams)rlVitals.getLayoutParams();
				param.setMargins(0,0, 0, 0);
				rlVitals.setLayoutParams(param);
			}
		} 
		catch (Exception exception) 
		{ 
			if (TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while displaying waveform", "EcgWaveformActivity", "initUI()", exception);
		}		
	}

	/**
	 * Function to check push service, if not running, start it.
	 */
	public void checkPushService()
	{
		try
		{
			// Outside demo mode, marks the push client online and, when its receiver thread is not
			// running, starts and binds the push service.
			if(!TorvevikAlertApplication.settings.isDemo)
			{
				if(TorvevikAlertApplication.iTorvevikPushClientService != null)
					TorvevikAlertApplication.iTorvevikPushClientService.setStatus(TorvevikConstants.PushService.STATUS_ONLINE);
				if(!TorvevikAlertUtils.isReceiverThreadStarted())
				{
					Intent pushServiceIntent = new Intent(getApplicationContext(), TorvevikPushClientService.class);
					ComponentName componentName = startService(pushServiceIntent);
					// startService returns null when the service cannot be found, so one more
					// attempt is made before binding.
					if (componentName == null)
						componentName = startService(pushServiceIntent);
					try
					{
						if(TorvevikAlertApplication.iTorvevikPushClientService != null)
							TorvevikAlertApplication.iTorvevikPushClientService.setStatus(TorvevikConstants.PushService.STATUS_ONLINE);
					}
					catch (Exception e) {}
					// Binding through the application context ties the connection to the
					// application rather than to this screen; BIND_AUTO_CREATE creates the service
					// if it is not running.
					getApplicationContext().bindService(pushServiceIntent,TorvevikAlertApplication.pushClientServiceConnection, Context.BIND_AUTO_CREATE);
				}			
				TorvevikAlertApplication.torvevikLogger.writeInfoLog("Push Receiver has started to receive notifications", "EcgWaveformActivity", "checkPushService()");
			}
		} 
		catch(RemoteException remoteException)
		{
			if (TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Remote exception checking push service", "EcgWaveformActivity", "checkPushService()",remoteException);
		}
		catch (Exception exception) 
		{
			Log.d("Notification", "Error while checking Push Service EcgWaveformActivity:checkPushService()");
			if (TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured in checking push service", "EcgWaveformActivity", "checkPushService()", exception);
		}
	}

	/**
	 * Function to initialize parameters
	 */
	public void initParams() 
	{
		try 
		{		
			checkMeasure = false;
			measureX = true;
			isMovePressed = false;
			isCaliperOn = false;
			// Reads the info panel's height now; before layout this is 0, which then becomes the
			// arrow hit box offset used by onDown.
			caliperHeightDiff = rlInfoLayout.getHeight();
			escalate = BitmapFactory.decodeResource(getResources(), R.drawable.ic_escalate);
			refresh = BitmapFactory.decodeResource(getResources(), R.drawable.ic_refresh);
			liveStream = BitmapFactory.decodeResource(getResources(), R.drawable.btnlivestream);
			
			// The escalation bar is stretched to 80% of globalWidth less 10 px, so 630 px on an
			// 800 px screen. onDraw and onTouch use this width to draw it and hit-test it, which
			// is why getDisplayMetrics must run first.
			escalate = Bitmap.createScaledBitmap(escalate, (int)(globalWidth*0.8)-10, escalate.getHeight(), true);
			live.setTextColor(Color.GRAY);
			isLeadSelected = false;
			isWaveformRefreshed = false;
			
			// The alert comes from AlertDetailActivity's static field; its attachment name is
			// cleared so that downloadEcgFile builds a fresh one.
			alert = AlertDetailActivity.alert;
			alert.attachmentFileName="";
		    if(TorvevikAlertApplication.settings.isDemo)
		    	TorvevikAlertApplication.settings.IsUnAckManualEscalationEnabled = true;
		    // Escalation is offered only when it is enabled, the alert can still be escalated, and
		    // the alert is not already escalated, silenced or cancelled. refreshWaveform repeats
		    // the same rule, so the two must change together.
		    if(TorvevikAlertApplication.settings.IsUnAckManualEscalationEnabled && !alert.isAlertEscalatedBySystem && !alert.alertStatus.equalsIgnoreCase("ALERT ESCALATED") && alert.isEscalationPossible && !alert.isEscalatedAlert && !alert.alertStatus.equalsIgnoreCase("MONITOR SILENCED") && !alert.alertStatus.equalsIgnoreCase("MONITOR CANCELLED"))
		    	 displayEscalation = true;
		     else
		    	 displayEscalation = false;
			 ecgFileName			= "";
			 refreshScreen 			= false;
			 horizontal = BitmapFactory.decodeResource(getResources(), R.drawable.button_horizontal_caliper);
			 vertical = BitmapFactory.decodeResource(getResources(), R.drawable.button_vertical_caliper);
		}
		catch (Exception exception) 
		{ 
			if (TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while setting parameters on waveform screen", "EcgWaveformActivity", "initParams()",exception);
		}		
	}
	
	public void getDisplayMetrics()
	{
		try
		{
			final DisplayMetrics  dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			// Must run before initParams, which sizes the escalation bar from globalWidth.
			globalHeight = dm.heightPixels;
			globalWidth = dm.widthPixels;
		}
		catch(Exception e)
		{}
	}
	/**
	 * Register receiver to get Wifi updates
	 */
	public void registerWifiBroadcastReceiver() 
	{
		try 
		{
			if(!TorvevikAlertApplication.settings.isDemo)
			{
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("com.torvevik.alert.WiFiON");
				intentFilter.addAction("com.torvevik.alert.WiFiOFF");
		
				wifiReceiver = new IncomingReceiver();
				// Registered with a broadcast permission, so only senders holding it can deliver
				// these two actions; IncomingReceiver updates the status dot.
				registerReceiver(wifiReceiver, intentFilter, TorvevikConstants.OWN_BROADCAST_PERMISSION, null);
			}
		} 
		catch (Exception e) 
		{
		}
		
	}

	/**
	 * Method initializes the ECG view to display waveform.
	 */
	public void initEcgView() 
	{
		try 
		{
				// Builds a fresh view and an empty stream on every call, removing any older view
				// first. Both are static, so any code that reads ecgView or stream sees the new
				// ones from here on.
				ecgView = new EcgLayout();	
				ecgView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));				
				if((rlEcgWaveform != null) && (rlEcgWaveform.getChildCount() > 0))
					rlEcgWaveform.removeAllViews();
				rlEcgWaveform.addView(ecgView);
		
				// Replaces the display-metric sizes from getDisplayMetrics with the container's
				// current size once the container has been laid out.
				if (rlEcgWaveform.getHeight() > 0 && rlEcgWaveform.getWidth() > 0)
				{
					globalHeight = rlEcgWaveform.getHeight();
					globalWidth = rlEcgWaveform.getWidth();
				}
			
				stream = new LeadSampleStream(BUFFER_SIZE);// create new object for every new alert
				// 160 dpi divided by 25.4 mm per inch gives 6.2992125; the value is fixed and not
				// read from the device's density.
				m_fMMScale = 6.2992125f; // pixels per mm at 160 dpi
		} 
		catch (Exception exception) 
		{
			if (TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while displaying waveform view", "EcgWaveformActivity", "initEcgView()", exception);
		}
	}

	/**
	 * Starts a timer to check the refresh waveform data download status.
	 */
	public void startRefreshThread()
	{
		try
		{
			// Clearing the service makes the new thread wait for the service that downloadEcgFile
			// or DownloadEcgTask creates next, instead of seeing the old one already stopped.
			downloadStreamService = null;			
				if (refreshThread == null) 
				{
					TorvevikAlertApplication.torvevikLogger.writeDebugLog("Refresh Thread started", "EcgWaveformActivity","onCreate()");			
					refreshThread = new RefreshThread();
					refreshThread.start();
				} 
				else 
				{
					// An existing thread is asked to stop and is replaced at once; the old one may
					// still complete one more pass.
					refreshThread.stopThread();
					refreshThread = null;
					refreshThread = new RefreshThread();
					refreshThread.start();
				}
		}
		catch(Exception e)
		{
			if(e != null)
				Log.e("Error","Error in EcgWaveformActivity:startRefreshThread()");
		}
	}
	
	/**
	 * Method to initialize patient information.
	 */
	public void initPatientValues()
	{
		String[] alamAlertTime = null;
		try
		{
			patientName.setText(""+ alert.patient.patientName);
			// The forwarded alert's generation time takes priority over the alert's own time; if
			// both are empty, the time label is left unset.
			if(alert.forwardInfo != null && !alert.forwardInfo.alertGenerationDate.equalsIgnoreCase(""))
			{
				time.setText(""+TorvevikAlertUtils.newDateFormat(alert.forwardInfo.alertGenerationDate));
				alamAlertTime = TorvevikAlertUtils.newDateFormat(alert.forwardInfo.alertGenerationDate).split(" ");
			}
			else if(!alert.time.equalsIgnoreCase(""))
			{
				time.setText(""+ TorvevikAlertUtils.newDateFormat(alert.time));
				alamAlertTime = TorvevikAlertUtils.newDateFormat(alert.time).split(" ");
			}
			bedNumber.setText(""+ alert.patient.bedName);		
			// Shows the second and third space-separated parts of the formatted time in the live
			// label, only when the time has more than two parts.
			if(alamAlertTime != null && alamAlertTime.length > 2)
			{ 
				live.setText(alamAlertTime[1]+" "+alamAlertTime[2]);
				live.setTextColor(Color.WHITE);
			}
		}
		catch(Exception e)
		{
			if(e != null)
				Log.e("Error","Error in EcgWaveformActivity:initPatientValues()");
		}
	}

	/**
	 * Download waveform data
	 */
	public void downloadEcgFile()
	{
		try
		{
			// replaceAll("\\D", "") keeps only the digits, so a device id such as "MON-042" gives
			// the file name "ECG_042".
			if (getIntent().hasExtra("device"))	// a tap in the patient's device list (no action): that device's recording, "ECG_<device number>"
				ecgFileName = "ECG_" + ((com.torvevik.alert.entity.DeviceInfo) getIntent().getSerializableExtra("device")).deviceId.replaceAll("\\D", "");
			else if (getIntent().getAction().equals("com.torvevik.alert.ECG_SERVER"))	
			{
				// ecgInfo file to get the file name
				int ecgIndex		= getIntent().getIntExtra("ecgIndex", 0);
				// ecgIndex defaults to 0 when the intent has none. A missing saved name is built
				// per alert and index as "ECG_<alertId>_<index>" and stored on the EcgInfo, so
				// later loads use the same name.
				ecgInfo 			= alert.ecgList.get(ecgIndex);
				if (ecgInfo.savedFileName.equals(""))
	    			ecgInfo.savedFileName = "ECG_"+alert.alertId+"_"+ecgIndex;
				ecgFileName			= ecgInfo.savedFileName;
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("ECG_SERVER FileName="+ecgFileName, "EcgWaveformActivity","onCreate()");
			}
			else if (getIntent().getAction().equals("com.torvevik.alert.ECG_ATTACHED"))
			{
				// A refresh uses "ECG_<alertId>_<alertId>", so the refreshed download gets a
				// different file name from the first attachment, "ECG_<alertId>".
				if(isWaveformRefreshed)
				{
					alert.attachmentFileName = "ECG_" + alert.alertId + "_" + alert.alertId;
					ecgFileName			= alert.attachmentFileName;
				}
				else
				{
	    			if (alert.attachmentFileName.equals(""))
	    				alert.attachmentFileName = "ECG_" + alert.alertId;
					ecgFileName			= alert.attachmentFileName;
				}
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("ECG_ATTACHED FileName="+ecgFileName, "EcgWaveformActivity","onCreate()");
			}
			
			DataManager 			dataManager	= new DataManager(EcgWaveformActivity.this);
			// Below, the local-file test requires isWaveformRefreshed to be false, so a refresh
			// always downloads again, except in a demo session or for a device recording.
			ecgFile 				= dataManager.getDataFile(ecgFileName);
			
			// if the file has already been downloaded, use it for loading the waveform.
			// if the file is unavailable, download file from server; and then use it to load the waveform.			
			// A device's recording has no download: it is only ever read from its local file.
			if ((!isWaveformRefreshed && ecgFile != null && ecgFile.exists()) || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo") || getIntent().hasExtra("device"))
			{
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("Ecg File exists", "EcgWaveformActivity","onCreate()");
				downloadStreamService = new DownloadStreamService(EcgWaveformActivity.this,stream, ecgFileName,false,alert == null ? null : alert.patient);
				downloadStreamService.start(); // call the thread start method separately. Do not call run() -- wrong.
			}
			else
			{
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("Ecg File does NOT exist, downloading...", "EcgWaveformActivity","onCreate()");
				// initiate downloading of Ecg file from server.
				new DownloadEcgTask().execute(null,null);
			}		
		}
		catch(Exception e)
		{
			if(e != null)
				Log.e("Error","Error in EcgWaveformActivity:downloadEcgFile()");
		}
	}
	
	/**
	 * Sets up the screen and loads the waveform, downloading the Ecg file from the server when it is not stored locally.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try 
		{
			// requestWindowFeature must come before initUI calls setContentView, because the
			// platform rejects it once content is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The setup calls depend on this order. initUI finds the views; getDisplayMetrics sets
			// the screen size that initParams uses; initParams loads the alert that
			// initPatientValues and downloadEcgFile read. initEcgView creates the view and stream
			// before the refresh thread and the loader use them.
			initUI();
			checkPushService();
			getDisplayMetrics();
			initParams();
			registerWifiBroadcastReceiver();
			initEcgView();	
			startRefreshThread();
			initPatientValues();
			downloadEcgFile();
			scale.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Intent launchScale = new Intent(EcgWaveformActivity.this,ScaleActivity.class);
					// Request code 2425; onActivityResult switches only on the result code.
					startActivityForResult(launchScale,2425);
				}
			});
			grid.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// Hiding the grid also turns the caliper off and clears its points, because
					// the caliper may only be shown over the grid.
					if (showGrid)
					{
						if(isCaliperOn) 
						{
							isCaliperOn = false;
							caliper.setText("Show\nCaliper");
							setMode(MODE_DEFAULT);
							resetCaliper();
						}
						
						grid.setText("Show\nGrid");
						showGrid = false;
					}
					else
					{
						showGrid = true;
						grid.setText("Hide\nGrid");
					}
					ecgView.invalidate();
				}
			});
			caliper.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0) 
				{
					// The button label doubles as the caliper state, so any change to its text
					// must keep "Show\nCaliper" exactly as tested here.
					if(caliper.getText().toString().equalsIgnoreCase("Show\nCaliper")) 
					{
						// Turning the caliper on needs both the grid and at least one selected
						// lead. Otherwise a message asks for the grid when a lead is selected, and
						// for a lead in every other case.
						if(showGrid && isLeadSelected) 
						{
							caliper.setText("Hide\nCaliper");
							isCaliperOn = true;
							ecgView.invalidate();
						}
						else 
						{
							if(isLeadSelected && !showGrid)
								showDialog("Please display grid");
							else
								showDialog("Please select lead to display");
						}
					}
					else 
					{
						caliper.setText("Show\nCaliper");
						setMode(MODE_DEFAULT);
						isCaliperOn = false;
						ecgView.invalidate();
					}
				}
			});		
			leads.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Intent launchLeadSelection = new Intent(EcgWaveformActivity.this,LeadSelectionActivity.class);
					// Passes all lead names and the current colon-delimited selection; the
					// returned selection replaces stream.leadsToDisplay in onActivityResult.
					launchLeadSelection.putExtra("leadNames", stream.leadNames);
					launchLeadSelection.putExtra("leadsToDisplay", stream.leadsToDisplay);		
					startActivityForResult(launchLeadSelection,0);
				}
			});
			back.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// Hands the possibly updated alert back to AlertDetailActivity before closing.
					AlertDetailActivity.alert = alert; 
					closeActivity();
				}
			});
			rlEcgWaveform.setOnTouchListener(new OnTouchListener() 
			{
				// Tests the refresh bitmap's rectangle at the bottom-right corner, as onDraw
				// places it. A hit starts a refresh only when none is running: it reloads the
				// waveform and, outside demo mode, the latest vitals.
				public boolean isRefreshClicked(MotionEvent e)
				{
					try 
					{
						int x = (int) e.getX();
						int y = (int) e.getY();
						
						if(x > (rlEcgWaveform.getWidth()-refresh.getWidth())-5 && x < ((rlEcgWaveform.getWidth()-refresh.getWidth())-5)+refresh.getWidth() && y >= (rlEcgWaveform.getHeight()-refresh.getHeight())-5 && y <= (rlEcgWaveform.getHeight()-5))
						{
							if(!isWaveformRefreshed)
							{
								Log.d("Refreshed", "Refresh Cilcked");
								isWaveformRefreshed = true;
								refreshWaveform();
								if(!TorvevikAlertApplication.settings.isDemo)
									new DownloadGetLatestVitalsTask().execute(null, null);
								ecgView.invalidate();
								return true;
							}
							return false;
						}
						return false;
					}
					catch(Exception ex)
					{
						return false;
					}
				}
				
				
				public boolean onTouch(View v, MotionEvent event)
				{
					 Log.d("Caliper", "EcgWaveformActivity:onTouchEvent()");
					 // The result is not used, so a tap on refresh still goes on to the caliper or
					 // gesture handling below.
					 isRefreshClicked(event);
					if(isCaliperOn) 
					{
						switch(event.getAction()) 
						{
						// The selector buttons are tested first, matching onDraw's layout with or
						// without the escalation bar. A hit switches between the time and voltage
						// calipers and consumes the event; with the bar shown, a tap on the bar
						// escalates.
						case MotionEvent.ACTION_DOWN:
							if(isCaliperOn) 
							{
								isMovePressed = false;
								startX = (int) event.getX();
								startY = (int) event.getY();
								if(TorvevikAlertApplication.settings.IsUnAckManualEscalationEnabled && displayEscalation)
								{
									if(startX >= 5 && startX <= horizontal.getWidth()+5 && startY >= viewHeight-escalate.getHeight()-horizontal.getHeight() && startY <= viewHeight-escalate.getHeight()) 
									{
										measureX = true;
										ecgView.invalidate();
										return true;
									}
									else if(startX >= horizontal.getWidth()+10 && startX <= horizontal.getWidth()+10+horizontal.getWidth() && startY >= viewHeight-escalate.getHeight()-horizontal.getHeight() && startY <= viewHeight-escalate.getHeight()) 
									{
										measureX = false;
										ecgView.invalidate();
										return true;
									}
									else if(startX >= 5 && startX <= escalate.getWidth()+5 && startY >= rlEcgWaveform.getHeight()-escalate.getHeight()-5 && startY <= rlEcgWaveform.getHeight()-5) 
									{
										doManualEscalation();
										return true;
									}
								}
								else
								{
									if(startX >= 5 && startX <= horizontal.getWidth()+5 && startY >= viewHeight-horizontal.getHeight() && startY <= viewHeight) 
									{
										measureX = true;
										ecgView.invalidate();
										return true;
									}
									else if(startX >= horizontal.getWidth()+10 && startX <= horizontal.getWidth()+10+horizontal.getWidth() && startY >= viewHeight-horizontal.getHeight() && startY <= viewHeight) 
									{
										measureX = false;
										ecgView.invalidate();
										return true;
									}
								}
								// A touch on a handle selects it for dragging. checkMeasure is
								// recomputed only in onDraw, so here it still reflects the
								// previous frame; when it is false, the touch goes to the gesture
								// detector for panning.
								if(isCaliperOn) 
								{
									if(measureX) 
									{
										if((startX>=xOne.x-bMap.getWidth()/2) && (startX <= xOne.x+bMap.getWidth()/2) && (startY>=xOne.y-bMap.getHeight()/2) && (startY <= xOne.y+bMap.getHeight()/2)) 
										{
											xOneSel = true;
											xTwoSel = false;
											yTwoSel = false;
											yOneSel = false;
											Log.d("cali", "xOne Touched");
											ecgView.invalidate();
										}
										else if((startX>=xTwo.x-bMap.getWidth()/2) && (startX <= xTwo.x+bMap.getWidth()/2) && (startY>=xTwo.y-bMap.getHeight()/2) && (startY <= xTwo.y+bMap.getHeight()/2)) 
										{
											xOneSel = false;
											xTwoSel = true;
											yTwoSel = false;
											yOneSel = false;
											Log.d("cali", "xTwo Touched");
											ecgView.invalidate();
										}
										if(!checkMeasure) // if non of these is true,  perform onScroll operation
											return gestureDetector.onTouchEvent(event);
									}
									else 
									{
										if((startY >= yOne.y-bMap.getHeight()/2) && (startY <= yOne.y+bMap.getHeight()/2) && (startX >= yOne.x-bMap.getWidth()/2) && (startX <= yOne.x+bMap.getWidth()/2)) 
										{
											xOneSel = false;
											xTwoSel = false;
											yTwoSel = false;
											yOneSel = true;
											Log.d("cali", "yOne Touched");
											ecgView.invalidate();
										}
										else if((startY >= yTwo.y-bMap.getHeight()/2) && (startY <= yTwo.y+bMap.getHeight()/2) && (startX >= yTwo.x-bMap.getWidth()/2) && (startX <= yTwo.x+bMap.getWidth()/2)) 
										{
											xOneSel = false;
											xTwoSel = false;
											yTwoSel = true;
											yOneSel = false;
											Log.d("cali", "yTwo Touched");
											ecgView.invalidate();
										}
									}
									Log.d("cali", " No caliper is touched");
									if(!checkMeasure) // if non of these is true,  perform onScroll operation
										return gestureDetector.onTouchEvent(event);
								}
							}
							else 
							{
								Log.d("cali", "Action Down: Caliper is NOT ON isMOvePressed = false");
								isMovePressed = false;
								return gestureDetector.onTouchEvent(event); // do a regular scroll
							}
							break;
						case MotionEvent.ACTION_MOVE:
							// With no handle selected, the waveform is panned: moveLead uses the
							// dx and dy left by the last caliper drag, and the gesture detector
							// adds its own scroll. Otherwise the first move after a down only sets
							// isMovePressed, and later moves drag a handle.
							if(!checkMeasure) 
							{
								moveLead(dx, dy);
								return gestureDetector.onTouchEvent(event);
							}
							else if(isMovePressed)
							{
								startIndex = stream.startIndex;//pan horizontal caliper with screen
								endX = (int) event.getX();
								endY = (int) event.getY();
								dx = startX-endX;
								dy = startY-endY;
								Log.d("cali", "Action Move: endX="+endX+" endY="+endY+" startX="+startX+" startY="+startY);
								if(isCaliperOn) 
								{
									// The two drag branches below differ only in their bottom
									// limit: with the escalation bar shown, the lowest allowed
									// handle position is also raised by the bar's height.
									if(!displayEscalation)
									{
										if(measureX) 
										{
											// A handle follows the finger while it stays within
											// about 50 px of it. x is kept between 15 and wt - 50.
											// The shared y of both handles follows only moves over
											// 10 px and stays between 50 and 90% of the height,
											// for example 540 on a 600 px container.
											if(xOneSel && (endY > xOne.y-bMap.getHeight()/2-50) && (endY < xOne.y+bMap.getHeight()/2+50) &&(endX > xOne.x-bMap.getHeight()/2-50)&&(endX < xOne.x+bMap.getHeight()/2+50)) 
											{
												Log.d("cali", "Action Move: xOneSel moving by dx="+dx+" xOne.y="+xOne.y);
												dx = dx > 10? 10:dx;
												dx = dx < -10? -10:dx;
												xOne.x = endX;
												if(xOne.x < 15)
													xOne.x = 15;
												else if(xOne.x > wt-50)
													xOne.x = wt-50;
												if(xOneSel || xTwoSel)
												{
													if(Math.abs(endY - xOne.y) > 10 )
													{
														xOne.y = endY;//match with left point
														xTwo.y = endY;
													}
													if (xOne.y >= 50 && xTwo.y >= 50)
													{
														if(xOne.y > ht-(int)(ht*0.1) || xTwo.y > ht-(int)(ht*0.1))
														{
															xOne.y = ht-(int)(ht*0.1);//match with left point
															xTwo.y = ht-(int)(ht*0.1);
														}
													}
													else
													{
														xOne.y = 50;
														xTwo.y = 50;
													}
												}
												ecgView.invalidate();
												return gestureDetector.onTouchEvent(event);
											}
											else if(xTwoSel && (endY > xTwo.y-bMap.getHeight()/2-50) && (endY < xTwo.y+bMap.getHeight()/2+50) &&(endX > xTwo.x-bMap.getHeight()/2-50)&&(endX < xTwo.x+bMap.getHeight()/2+50)) 
											{
												Log.d("cali", "Action Move: xTwoSel moving by dx="+dx+" xTwo.y="+xTwo.y);
												dx = dx > 10 ? 10 : dx;
												dx = dx < -10 ? -10 : dx;
												xTwo.x = endX;
												if(xTwo.x < 15)
													xTwo.x = 15;
												else if(xTwo.x > wt-50)
													xTwo.x = wt-50;
												
												if(xOneSel || xTwoSel)
												{
													if(Math.abs(endY - xTwo.y) > 10 )
													{
														xOne.y = endY;//match with left point
														xTwo.y = endY;
													}
													
													if (xOne.y >= 50 && xTwo.y >= 50)
													{
														if(xOne.y > ht-(int)(ht*0.1) || xTwo.y > ht-(int)(ht*0.1))
														{
															xOne.y = ht-(int)(ht*0.1);//match with left point
															xTwo.y = ht-(int)(ht*0.1);
														}
													}
													else
													{
														xOne.y = 50;
														xTwo.y = 50;
													}
												}
												ecgView.invalidate();
												return gestureDetector.onTouchEvent(event);
											}
											else 
											{
												Log.d("cali", "Neither Horizontal Cailper moved");
											}
										}
										else 
										{
											// Voltage handles move in y, kept between 15 and 90%
											// of the height, while both share the finger's x, kept
											// between 50 and wt - 50.
											if(yOneSel && (endX > yOne.x-bMap.getWidth()/2-50) && (endX < yOne.x+bMap.getWidth()/2+50) &&(endY > yOne.y-bMap.getWidth()/2-50)&&(endY < yOne.y+bMap.getWidth()/2+50)) 
											{
												dy = dy > 10 ? 10 : dy;
												dy = dy < -10 ? -10 : dy;
												yOne.y = endY;
												if(yOne.y < 15)
													yOne.y = 15;
												else if(yOne.y > ht-(int)(ht*0.1))
													yOne.y= ht-(int)(ht*0.1);
												if(yOneSel || yTwoSel) 
												{													
													yOne.x = endX;//match with left point
													yTwo.x = endX;
													if (yOne.x >= 50 && yTwo.x >= 50)
													{
														if(yOne.x > wt-50 || yTwo.x > wt-50)
														{
															yOne.x = wt-50;
															yTwo.x = wt-50;
														}
													}
													else
													{
														yOne.x = 50;
														yTwo.x = 50;
													}
												}
												ecgView.invalidate();
												return gestureDetector.onTouchEvent(event);
											}
											else if(yTwoSel &&  (endX > yTwo.x-bMap.getWidth()/2-50) && (endX < yTwo.x+bMap.getWidth()/2+50) &&(endY > yTwo.y-bMap.getWidth()/2-50)&&(endY < yTwo.y+bMap.getWidth()/2+50)) 
											{
												dy = dy > 10 ? 10 : dy;
												dy = dy < -10 ? -10 : dy;
												yTwo.y = endY;
												if(yTwo.y < 15)
													yTwo.y = 15;
												else if(yTwo.y > ht-(int)(ht*0.1))
													yTwo.y = ht-(int)(ht*0.1);
												if(yOneSel || yTwoSel) 
												{													
													yOne.x = endX;//match with left point
													yTwo.x = endX;
													if (yOne.x >= 50 && yTwo.x >= 50)
													{
														if(yOne.x > wt-50 || yTwo.x > wt-50)
														{
															yOne.x = wt-50;
															yTwo.x = wt-50;
														}
													}
													else
													{
														yOne.x = 50;
														yTwo.x = 50;
													}
												}
												ecgView.invalidate();
												return gestureDetector.onTouchEvent(event);
											}
										}
									}
									else
									{
										if(measureX) 
										{
											if(xOneSel && (endY > xOne.y-bMap.getHeight()/2-50) && (endY < xOne.y+bMap.getHeight()/2+escalate.getHeight()+50) &&(endX > xOne.x-bMap.getHeight()/2-50)&&(endX < xOne.x+bMap.getHeight()/2+50)) 
											{
												Log.d("cali", "Action Move: xOneSel moving by dx="+dx+" xOne.y="+xOne.y);
												dx = dx > 10 ? 10 : dx;
												dx = dx < -10 ? -10 : dx;
												xOne.x = endX;
												if(xOne.x < 15)
													xOne.x = 15;
												else if(xOne.x > wt-50)
													xOne.x = wt-50;
												if(xOneSel || xTwoSel)
												{
													if(Math.abs(endY - xOne.y) > 10 )
													{
														xOne.y = endY;//match with left point
														xTwo.y = endY;
													}
													if (xOne.y >= 50 && xTwo.y >= 50)
													{
														// With the bar shown, the bottom limit is the height
														// less 10% and less the bar height, for example 600
														// - (60 + 60) = 480 for a 60 px bar.
														if(xOne.y > ht-(0.1*ht+escalate.getHeight()) || xTwo.y > ht-(0.1*ht+escalate.getHeight()))
														{
															xOne.y = ht-(int)(0.1*ht+escalate.getHeight());//match with left point
															xTwo.y = ht-(int)(0.1*ht+escalate.getHeight());
														}
													}
													else
													{
														xOne.y = 50;
														xTwo.y = 50;
													}
												}
												ecgView.invalidate();
												return gestureDetector.onTouchEvent(event);
											}
											else if(xTwoSel && (endY > xTwo.y-bMap.getHeight()/2-50) && (endY < xTwo.y+bMap.getHeight()/2+escalate.getHeight()+50) &&(endX > xTwo.x-bMap.getHeight()/2-50)&&(endX < xTwo.x+bMap.getHeight()/2+50)) 
											{
												Log.d("cali", "Action Move: xTwoSel moving by dx="+dx+" xTwo.y="+xTwo.y);
												dx = dx > 10 ? 10 : dx;
												dx = dx < -10 ? -10 : dx;
												xTwo.x = endX;
												if(xTwo.x < 15)
													xTwo.x = 15;
												else if(xTwo.x > wt-50)
													xTwo.x = wt-50;
												
												if(xOneSel || xTwoSel)
												{
													if(Math.abs(endY - xTwo.y) > 10 )
													{
														xOne.y = endY;//match with left point
														xTwo.y = endY;
													}
													
													if (xOne.y >= 50 && xTwo.y >= 50)
													{
														if(xOne.y > ht-(0.1*ht+escalate.getHeight()) || xTwo.y > ht-(0.1*ht+escalate.getHeight()))
														{
															xOne.y = ht-(int)(0.1*ht+escalate.getHeight());//match with left point
															xTwo.y = ht-(int)(0.1*ht+escalate.getHeight());
														}
													}
													else
													{
														xOne.y = 50;
														xTwo.y = 50;
													}
												}
												ecgView.invalidate();
												return gestureDetector.onTouchEvent(event);
											}
											else 
											{
												Log.d("cali", "Neither Horizontal Cailper moved");
											}
										}
										else 
										{
											if(yOneSel && (endX > yOne.x-bMap.getWidth()/2-50) && (endX < yOne.x+bMap.getWidth()/2+50) &&(endY > yOne.y-bMap.getWidth()/2-50)&&(endY < yOne.y+bMap.getWidth()/2+escalate.getHeight()+50)) 
											{
												dy = dy > 10 ? 10 : dy;
												dy = dy < -10 ? -10 : dy;
												yOne.y = endY;
												if(yOne.y < 15)
													yOne.y = 15;
												else if(yOne.y > ht-(ht*0.1+escalate.getHeight()))
													yOne.y = ht-(int)(ht*0.1+escalate.getHeight());
												if(yOneSel || yTwoSel) 
												{													
													yOne.x = endX;//match with left point
													yTwo.x = endX;
													if (yOne.x >= 50 && yTwo.x >= 50)
													{
														if(yOne.x > wt-50 || yTwo.x > wt-50)
														{
															yOne.x = wt-50;
															yTwo.x = wt-50;
														}
													}
													else
													{
														yOne.x = 50;
														yTwo.x = 50;
													}
												}
												ecgView.invalidate();
												return gestureDetector.onTouchEvent(event);
											}
											else if(yTwoSel &&  (endX > yTwo.x-bMap.getWidth()/2-50) && (endX < yTwo.x+bMap.getWidth()/2+50) &&(endY > yTwo.y-bMap.getWidth()/2-50)&&(endY < yTwo.y+bMap.getWidth()/2+escalate.getHeight()+50)) 
											{
												dy = dy > 10 ? 10 : dy;
												dy = dy < -10 ? -10 : dy;
												yTwo.y = endY;
												if(yTwo.y < 15)
													yTwo.y = 15;
												else if(yTwo.y > ht-(int)((ht*0.1)+(escalate.getHeight())))
													yTwo.y = ht-(int)(ht*0.1+escalate.getHeight());
												if(yOneSel || yTwoSel) 
												{													
													yOne.x = endX;//match with left point
													yTwo.x = endX;
													if (yOne.x >= 50 && yTwo.x >= 50)
													{
														if(yOne.x > wt-50 || yTwo.x > wt-50)
														{
															yOne.x = wt-50;
															yTwo.x = wt-50;
														}
													}
													else
													{
														yOne.x = 50;
														yTwo.x = 50;
													}
												}
												ecgView.invalidate();
												return gestureDetector.onTouchEvent(event);
											}
										}
									}
								}
								// Reaching this point means no handle was dragged, so the
								// selection is dropped and the move pans the waveform horizontally
								// instead.
								xOneSel = false;
								xTwoSel = false;
								yTwoSel = false;
								yOneSel = false;
								Log.d("cali", "resetting calipers");
								// With the 6.299 px/mm that initEcgView sets, the ±25 sample step
								// limit is the one applied.
								if(m_fMMScale > 6) 
								{
									dx = dx > 25 ? 25 : dx;
									dx = dx < -25 ? -25 : dx;
								}
								else 
								{
									dx = dx > 50 ? 50 : dx;
									dx = dx < -50 ? -50 : dx;
								}
								// The start index is kept between 1 and a limit of 2500 less one
								// screen of samples, plus 25. With an 800 px container at 0.63 px
								// per sample, that limit is about 2500 - 1270 + 25 = 1255.
								if( (startIndex + dx) <= 0)
								{
									startIndex = 1;
								}
								else if( (startIndex + dx) >= 2500 - (int)(wt/ m_fXScale))
								{
									startIndex = 2500 - (int)(wt/ m_fXScale) ;
									startIndex = startIndex+25;
								}
								else
									startIndex += dx;
								moveLead(dx, dy);
								// This runs after moveLead, so the clamped value replaces any
								// horizontal change moveLead made; here moveLead matters only for
								// the vertical pan.
								stream.startIndex = startIndex;
								ecgView.invalidate();
							}
							else
								isMovePressed = true;
							break;
						// Releasing the finger drops any handle selection, then falls through to
						// default.
						case MotionEvent.ACTION_UP:
							xOneSel = false;
							xTwoSel = false;
							yTwoSel = false;
							yOneSel = false;
							ecgView.invalidate();
						default:
							break;
						} // switch
						return gestureDetector.onTouchEvent(event);
					}
					else 
					{
						// With the caliper off, only the escalation bar is hit-tested, and only on
						// ACTION_DOWN; every other event goes to the gesture detector.
						if(TorvevikAlertApplication.settings.IsUnAckManualEscalationEnabled && displayEscalation)
						{
							int x = (int) event.getX();
							int y = (int) event.getY();
							if(event.getAction() ==  MotionEvent.ACTION_DOWN && x >= 5 && x <= escalate.getWidth()+5 && y >= rlEcgWaveform.getHeight()-escalate.getHeight()-5 && y <= rlEcgWaveform.getHeight()-5)
							{
								doManualEscalation();
								return true;
							}
						}
						return gestureDetector.onTouchEvent(event); // do a regular scroll
					}
				}// onTouch
			});
			// Fills the vitals panel from the alert that AlertDetailActivity left.
			if(AlertDetailActivity.alert != null)
				addVitalSigns(AlertDetailActivity.alert);
		} 
		catch (Exception exception) 
		{
			if (TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while displaying ecg waveform screen", "EcgWaveformActivity", "onCreate()",exception);
		}			
	}
	
	/**
	 * Restarts loading from scratch. The display and loading animation are reset, a new view and
	 * empty stream replace the old ones, and the polling thread restarts. Escalation visibility is
	 * recomputed, the live label shows the refresh time, and downloadEcgFile loads again.
	 * isWaveformRefreshed is expected to be true, as isRefreshClicked sets it, so the refreshed
	 * file name and a new download are used.
	 */
	public void refreshWaveform()
	{
		try
		{
				
				isStartDisplay = false;
				refreshCount = 0;
				loadingCount = 0;
				downloadStreamService = null;
				refreshedTime = "";
				initEcgView();		
				startRefreshThread();
			    if(TorvevikAlertApplication.settings.isDemo)
			    	TorvevikAlertApplication.settings.IsUnAckManualEscalationEnabled = true;
			    if(TorvevikAlertApplication.settings.IsUnAckManualEscalationEnabled && !alert.isAlertEscalatedBySystem && !alert.alertStatus.equalsIgnoreCase("ALERT ESCALATED") && alert.isEscalationPossible && !alert.isEscalatedAlert && !alert.alertStatus.equalsIgnoreCase("MONITOR SILENCED") && !alert.alertStatus.equalsIgnoreCase("MONITOR CANCELLED"))
			    	 displayEscalation = true;
			     else
			    	 displayEscalation = false;
				 ecgFileName			= "";
				 refreshScreen 			= false;
				 try
				 {
					 // Any failure while formatting or splitting the time is ignored and leaves
					 // the label as it was; the label needs at least three space-separated parts.
					 refreshedTime = ""+ TorvevikAlertUtils.parseDateForWaveform();
					 
					 
					 if(!refreshedTime.equalsIgnoreCase(""))
						 refreshTime = refreshedTime.split(" ");
					
					 live.setText("Updated "+ refreshTime[1].toString()+ " " + refreshTime[2].toString());
					 live.setTextColor(Color.GREEN);
				 }
				 catch(Exception e)
				 {}
				 
				 downloadEcgFile();
		}
		catch(Exception e)
		{
			if(e != null)
				Log.e("Error","Error in EcgWaveformActivity:refreshWaveform()");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		try 
		{
			// Sets the pan offset to 10% of the display height, 128 on a 1280 px display. onDraw
			// caps any positive offset at TITLE_HEIGHT, so the traces return to the top after a
			// configuration change.
			screenRef = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.1);
			ecgView.invalidate();
		} catch (Exception e) 
		{
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while changing configuration", "EcgWaveformActivity", "onConfigurationChanged()",e);						
		}
	}

	/**
	 * The gesture detector calls this for every down event. Returning true lets the detector keep
	 * delivering the scroll and tap events that follow.
	 */
	@Override
	public boolean onDown(MotionEvent e) 
	{
		
	    try
	    {
			WindowManager w = getWindowManager();
			w.getDefaultDisplay();
			int height = rlEcgWaveform.getHeight();
	
			// Bottom of the drawing area for the hit tests here: 88% of the container height, so
			// 528 for a 600 px container.
			VITAL_HEIGHT = height - (int) (height * 0.12);
			int x = (int) e.getX();
			int y = (int) e.getY();
			
			
			// arrowPanning is set when the touch lands in a box 50 px wide and 75 px tall below
			// the arrow, shifted down by the info panel height.
			if (x > xpos-25 && x < xpos + 25 && y > ypos + caliperHeightDiff && y < ypos + caliperHeightDiff + 75)
				arrowPanning = true;
			else
				arrowPanning = false;
			Log.d("Caliper", "onDown() x=" + x + " y=" + y + " xpos=" + xpos	+ " ypos=" + ypos + " ArrowPanning=" + arrowPanning);
			Log.d("Caliper", "onDown() VitalHeight=" + VITAL_HEIGHT+ " ackShown="+ackShown);
	
			// The acknowledge area runs from VITAL_HEIGHT down by the bitmap's height plus 15 px.
			// A press shows the selected bitmap; while ackShown is set, a press instead sends the
			// acknowledgement on a background thread and marks the alert acknowledged locally
			// without waiting for the reply.
			if (y > VITAL_HEIGHT	&& y < VITAL_HEIGHT + acknowledgeBack.getHeight() + 15&& x > ackBtnPoint.x&& x < ackBtnPoint.x + acknowledgeBack.getWidth()) 
			{
				Log.d("alert","Acknowledge button is selected");
				if (ackShown) 
				{
					acknowledgeBack = BitmapFactory.decodeResource(getResources(), R.drawable.btn_back);
					BitmapFactory.decodeResource(getResources(),R.drawable.btn_back);
	
					ecgView.invalidate();
					Thread serverStatus = new Thread() 
					{
						public void run() 
						{
							alert.isStatusUpdatedToServer = false;
							alert.isStatusUpdatedToServer = new WSClient(EcgWaveformActivity.this).doUpdateAlertStatus("ALERT ACKNOWLEDGED",alert.alertId);
						}
					};
					serverStatus.start();
					alert.alertStatus = "ALERT ACKNOWLEDGED";
					alert.isAlertAcknowledgedBySomeOne = true;
					ackShown = false;
				} 
				else 
				{
					acknowledgeBack = BitmapFactory.decodeResource(getResources(), R.drawable.btn_backsel);
				}
	
			}
			// The live stream button's bounds come from liveStreamBtnPoint, which onDraw sets. A
			// tap inside opens the live stream screen, passing index, and shows the selected
			// bitmap; any other tap restores the normal bitmap.
			if (alert.isLiveStream)
			{
			if (y > liveStreamBtnPoint.y && y < liveStreamBtnPoint.y + liveStream.getHeight())	
				{
				if(x > liveStreamBtnPoint.x && x < liveStreamBtnPoint.x + liveStream.getWidth())
					{
					liveStream = BitmapFactory.decodeResource(getResources(), R.drawable.btn_livestreamsel);
					Intent ecgLiveStream = new Intent(this,EcgLiveStreamActivity.class);
					ecgLiveStream.putExtra("index", index);
					startActivity(ecgLiveStream);
					}
					else
					{
						liveStream = BitmapFactory.decodeResource(getResources(), R.drawable.btnlivestream);
					}
				}
				else
				{
					liveStream = BitmapFactory.decodeResource(getResources(), R.drawable.btnlivestream);
				}
			}
	    }
	catch(Exception ex)
	{
		TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception ", "EcgWaveformActivity", "onDown()", ex);
		}
			Log.d("Caliper", "EcgWavefomrActivity:onDown() called");
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) 
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) 
	{
	}

	private int dx = 0, dy = 0;

	/**
	 * distanceX and distanceY are the previous position minus the current one. Dragging left
	 * therefore advances the start index, and dragging up moves the traces up through moveLead.
	 * While a caliper handle is selected, only a redraw happens.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) 
	{
		Log.d("Caliper", "EcgWaveformActivity:onScroll() checkMeasure="+checkMeasure+" distanceX="+distanceX+" distanceY="+distanceY);
		if(!checkMeasure)
			moveLead((int)distanceX,(int)distanceY);
		ecgView.invalidate();
		return true;
	}

	@Override
	protected void onResume()
	{
		// The same acknowledge-button reset that onDraw performs for refreshScreen, done here when
		// the screen becomes active again.
		if (refreshScreen)
		{
			acknowledgeBack = BitmapFactory.decodeResource(getResources(), R.drawable.btn_back);
			refreshScreen = false;
			ackShown = false;
			ecgView.invalidate();
		}
		// On a pending logout, the flags are cleared, this screen finishes, the login screen is
		// started and the process exits with System.exit(0).
		if(AlertHistoryActivity.isLogout)
		{
			TorvevikAlertApplication.torvevikLogger.writeInfoLog("User session expired, logging out","EcgWaveformActivity", "onResume()");
			AlertHistoryActivity.isLogout = false;						
			AlertHistoryActivity.isSessionExpired = false;
			AlertHistoryActivity.closeNotoficationManager();
			finish();
			Intent loginActivity = new Intent(EcgWaveformActivity.this,LoginActivity.class);
			loginActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			loginActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			loginActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginActivity);
			System.exit(0);
			
		}
		super.onResume();
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	/**
	 * In caliper mode, taps alternate: the first picks the sample nearest the arrow into
	 * caliperFirstPt, and the next clears both points. Returning false leaves the tap unconsumed.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{
		if(currentMode == MODE_CALIPER) 
		{
			if (caliperFirstPt == null) 
			{
				caliperFirstPt = getNearestPoint();
				if (caliperFirstPt != null)
					Log.d("Caliper", "onSingleTapUp() caliperFirstPt="+ caliperFirstPt.x + "," + caliperFirstPt.y);
			} 
			else
			{
				caliperFirstPt = null;
				caliperSecondPt = null;
			}		
		} 
		ecgView.invalidate();
		return false;
	}

	/**
	 * Tests one sample of one lead against the arrow and updates nearestPoint when it is closer.
	 * Indices at or past the buffer end are wrapped by subtracting BUFFER_SIZE, and samples not
	 * yet loaded are skipped. A sample farther than 13 px is ignored: with the arrow at (400,
	 * 300), a sample at (405, 312) is exactly 13 px away and still counts.
	 */
	private void checkPointAccurate(Point nearestPoint, int currentLeadPoint, int leadIndex) 
	{
		float xStartPoint = 0;
		float yPoint;
		float nextSample;
		if (currentLeadPoint <= stream.lastModifiedIndex) 
		{
			nextSample = stream.getStream()[currentLeadPoint].lead[leadIndex] * verticalFactor;
		} 
		else 
		{
			if (currentLeadPoint >= BUFFER_SIZE)
			{
				int index = currentLeadPoint - BUFFER_SIZE;
				if (index <= stream.lastModifiedIndex) 
				{
					nextSample = stream.getStream()[index].lead[leadIndex]* verticalFactor;
				} 
				else
					return;
			} 
			else
				if ((currentLeadPoint > lastModifiedIndexOnScreen && lastModifiedIndexOnScreen != -1)|| currentLeadPoint >= stream.lastModifiedIndex)
					return;
			else
				nextSample = stream.getStream()[currentLeadPoint].lead[leadIndex] * verticalFactor;
		}

		yPoint = arrayYref[leadIndex] - nextSample;
		float xPoint = (int)xStartPoint + (currentLeadPoint - stream.startIndex) * m_fXScale;
		float X = ((xpos - xPoint) * (xpos - xPoint));
		float Y = ((ypos - yPoint) * (ypos - yPoint));
		float distance = (float) Math.sqrt(Math.abs(X) + Math.abs(Y));
		Log.d("Caliper", "X=" + X + " Y=" + Y + " xPoint=" + xPoint+ " yPoint=" + yPoint);
		if (distance > 13) // if point is far away from arrow point
			return;
		// The first hit is accepted on the (-1, -1) sentinel alone, because nearestDistance may
		// still hold a value from an earlier search.
		if ((nearestPoint.x == -1 && nearestPoint.y == -1)|| distance < nearestDistance) 
		{
			Log.d("Caliper", "onSingleTapPoint() nearestPoint="+ nearestPoint.x + "," + nearestPoint.y + " dist="+ distance + " nearestDist=" + nearestDistance);
			nearestPoint.x = currentLeadPoint;
			nearestPoint.y = leadIndex;
			nearestDistance = distance;
		}
	}

	/**
	 * Finds the sample under the arrow. xpos becomes a sample index: start 600 plus 400 px / 0.63
	 * ≈ 635 gives about 1235. That index and 15 on each side are tested in each lead whose drawn
	 * band contains ypos. The first lead with any hit wins; null means no sample was close enough.
	 */
	private Point getNearestPoint()
	{
		float 		xStartPoint				= 0;		
		int 		leadPoint 				= stream.startIndex+ (int) ((xpos - xStartPoint) / m_fXScale);
		Point 		nearestPoint 			= new Point(-1, -1);

		for (int leadIndex = 0; leadIndex < arrayYref.length;leadIndex++) 
		{
			// The band runs from 10 px above the lead's highest point to 5 px below its lowest; an
			// arrayYref of 0 marks a lead not drawn on this frame.
			if ((arrayYref[leadIndex] != 0) && ((arrayYref[leadIndex]- (stream.higherPoint[leadIndex] * verticalFactor))- 10 < ypos) && (ypos < arrayYref[leadIndex]- (stream.lowerPoint[leadIndex] * verticalFactor)+ 5)) 
			{
				if (leadPoint >= 0)
				{
					checkPointAccurate(nearestPoint, leadPoint, leadIndex);
				}
				for (int i = 1; i < 16; i++) 
				{
					int currentLeadPoint = leadPoint - i;
					if (currentLeadPoint >= 0)
						checkPointAccurate(nearestPoint, currentLeadPoint,
								leadIndex);

					currentLeadPoint = leadPoint + i;
					if (currentLeadPoint >= 0)
						checkPointAccurate(nearestPoint, currentLeadPoint,
								leadIndex);
				}// end for

				if (nearestPoint.x != -1 && nearestPoint.y != -1) 
				{
					return nearestPoint;
				}
				// Reset before the next lead, so that lead's distances are not compared with this
				// one's.
				nearestDistance = 0;
			}
		}
		return null;
	}

	/**
	 * Move lead on the waveform screen.
	 * 
	 * @param dx
	 *            x coordinate to move
	 * @param dy
	 *            y coordinate to move
	 */
	private void moveLead(int dx, int dy) 
	{
		Log.d("Caliper", "EcgWaveformActivity: moving lead"); 
		try 
		{
			// Vertical panning: a positive dy lowers screenRef and lifts the traces only while
			// isUpPanning is set; a negative dy always moves them down, and onDraw caps the result
			// at the top.
			if (dy > 0 && isUpPanning ==  true )
			{
				screenRef -= dy;
			}
			else if (dy < 0)
			{
				screenRef -= dy;
			}
			// Horizontal panning waits until the refresh thread has ended. A forward step is taken
			// only while the screen stays within loaded data. Otherwise, when the start is not
			// already past it, the start snaps to the last full screen, lastModified + 1 - width /
			// m_fXScale: 2500 - 1270 = 1230 with 2499 loaded on 800 px. A backward step stops at
			// 1.
			if (refreshThread == null && stream != null) 
			{			
				if (dx > 0	&& (stream.getLastModifiedIndex() + 1 - (int) (getWindowManager().getDefaultDisplay().getWidth() / m_fXScale)) >= stream.startIndex + dx)
					stream.startIndex += dx;
				else if (dx > 0	&& (stream.getLastModifiedIndex() + 1 - (int) (getWindowManager().getDefaultDisplay().getWidth() / m_fXScale)) + dx >= stream.startIndex + dx)
					stream.startIndex = stream.getLastModifiedIndex() + 1 - (int) (getWindowManager().getDefaultDisplay().getWidth() / m_fXScale);
				else if (dx < 0 && stream.startIndex + dx >= 1)
					stream.startIndex += dx;
				else if (dx < 0 && -dx >= stream.startIndex + dx)
					stream.startIndex = 1;
			}
		} 
		catch (Exception e) 
		{
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in moving lead", "EcgWaveformActivity", "moveLead()",e);		
		}
	}

	/**
	 * Maps the D-pad onto the touch handlers: the centre key acts as a tap, and the arrow keys
	 * call onScroll with synthetic events. In caliper mode the step is cursorVelocity, with the
	 * opposite sign to the scrollFactor used otherwise, and arrowPanning records the mode.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		switch (keyCode) 
		{
		case KeyEvent.KEYCODE_DPAD_CENTER:
			onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,0.0f, 0.0f, 0));
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			arrowPanning = (currentMode == MODE_CALIPER);
			onScroll(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0.0f,0.0f, 0), MotionEvent.obtain(0, 0,MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0),							
					0.0f,(currentMode == MODE_CALIPER) ? -TorvevikAlertApplication.settings.cursorVelocity : TorvevikAlertApplication.settings.scrollFactor);
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			arrowPanning = (currentMode == MODE_CALIPER);
			onScroll(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0.0f,0.0f, 0), MotionEvent.obtain(0, 0,MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0),
							0.0f,(currentMode == MODE_CALIPER) ? TorvevikAlertApplication.settings.cursorVelocity : -TorvevikAlertApplication.settings.scrollFactor);
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			Log.d("file", "KEYCODE_DPAD_LEFT");
			arrowPanning = (currentMode == MODE_CALIPER);
			onScroll(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0.0f,0.0f, 0), MotionEvent.obtain(0, 0,MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0),							
					(currentMode == MODE_CALIPER) ? TorvevikAlertApplication.settings.cursorVelocity : -TorvevikAlertApplication.settings.scrollFactor,0.0f);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			arrowPanning = (currentMode == MODE_CALIPER);
			onScroll(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0.0f,0.0f, 0), MotionEvent.obtain(0, 0,MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0),
					(currentMode == MODE_CALIPER) ? -TorvevikAlertApplication.settings.cursorVelocity : TorvevikAlertApplication.settings.scrollFactor,0.0f);
			break;
		default:
			break;
		}
		ecgView.invalidate();
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Clearing first removes items left from an earlier menu before the superclass prepares
		// the menu.
		menu.clear();		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		return super.onOptionsItemSelected(item);
	}

	/**
	 * This call back function will be executed when the activity launched from this class terminates itself.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		// Only the result code is checked, not the request code. result.leadSelection carries a new lead selection,
		// and 1002 closes this screen and passes 1001 back.
		switch (resultCode) 
		{
		case TorvevikConstants.result.leadSelection:
			{
				if(data != null)
				{
					if(data.getStringExtra("leadsToDisplay") != null)
					{
						// The returned string replaces the whole selection, and the next frame
						// draws from it.
						String leadsToDisplay	= data.getStringExtra("leadsToDisplay");	
						stream.leadsToDisplay = leadsToDisplay;
						Log.d("leads", "LeadToShow on Waveformscreen="+ stream.leadsToDisplay+" leadToDisplay="+leadsToDisplay);
					}
				}
			}
			break;
		case 1002:
			setResult(1001);
			finish();
			break;
		}
				
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Function to free memory.
	 */
	public void freeMemory()
	{
		// Nulls the statics so the view, stream and caliper points can be collected. onDraw and
		// the touch handlers dereference them, so call this only when this screen will no longer
		// draw or take input.
		stream 		= null;
		ecgView		= null;
		xOne 		= null;
		xTwo 		= null;
		yOne 		= null;
		yTwo		= null;		
	}
	
	@Override
	protected void onDestroy()
	{
		// Unregisters only if finish has not already done so.
		if(wifiReceiver != null)
		{
			unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Function to finish and close the current activity and go back to the previous activity.
	 */
	public void finish()
	{
		try
		{
			// Dialogs are dismissed before the activity goes away, so no dialog window stays
			// attached to it.
			if((waveformDialog != null) && waveformDialog.isShowing())
			{
				waveformDialog.dismiss();
			}
			if((progressDialog != null) && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			if(MessageHandler.dlg != null && MessageHandler.dlg.isShowing())
			{
				MessageHandler.dlg.dismiss();
			}
			// Hands the alert back, stops the polling thread, interrupts the loader, unregisters
			// the receiver and cancels the timer, so no background work keeps touching this
			// screen's state.
			AlertDetailActivity.alert = alert; 
			if (refreshThread != null)
			{
				refreshThread.stopThread();
				refreshThread 	= null;
			}
			if(downloadStreamService != null)
			{
				downloadStreamService.interrupt();
				downloadStreamService = null;
			}
			if(wifiReceiver != null)
			{
				unregisterReceiver(wifiReceiver);
				wifiReceiver = null;
			}
			
			if(myTimer != null)
			{
				myTimer.cancel();
				myTimer.purge();
			}
		}
		catch(Exception e)
		{
			Log.e("Error","Exception while finishing EcgWaveform Screen");
		}
		super.finish();
	}

	/**
	 * MODE_DEFAULT removes the arrow and any picked points. MODE_CALIPER creates the arrow once,
	 * at the middle of the display width and container height, and keeps its position on later
	 * calls.
	 */
	private void setMode(int mode) 
	{
		currentMode = mode;
		switch (currentMode) 
		{
		case MODE_DEFAULT:
			arrow = null;
			caliperFirstPt = null;
			caliperSecondPt = null;
			ecgView.invalidate();
			break;

		case MODE_CALIPER:
			if (arrow == null) 
			{
				xpos = getWindowManager().getDefaultDisplay().getWidth() / 2;
				ypos = rlEcgWaveform.getHeight() / 2;
				arrow = BitmapFactory.decodeResource(this.getResources(),R.drawable.arrow);
			}
			Log.d("Caliper", "setMode() Caliper mode active xpos="+ xpos + " ypos=" + ypos);
			ecgView.invalidate();
			break;
		}		
	}

	/**
	 * Clearing the points makes onDraw place fresh centred handles the next time the caliper is
	 * shown, and measureX returns to the time caliper.
	 */
	public void resetCaliper() 
	{
		xOneSel = false;
		xTwoSel = false;
		yOneSel = false;
		yTwoSel = false;
		yOne = null;
		yTwo = null;
		xOne = null;
		xTwo = null;
		measureX = true;
	}

	/**
	 * Shows a one-button message dialog, replacing any one already showing. This String overload
	 * is separate from the platform's showDialog(int), which the tasks use for the progress
	 * dialog. Nothing is shown while the activity is finishing.
	 */
	public void showDialog(String message) 
	{

		if(waveformDialog != null && waveformDialog.isShowing())
		{
			waveformDialog.dismiss();
			waveformDialog = null;
		}
		waveformDialog = new Dialog(this);
		waveformDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waveformDialog.setContentView(R.layout.dialog_waveform_message);
		TextView messageView = (TextView)waveformDialog.findViewById(R.id.txtMessage);
		messageView.setText(""+ message);
		Button messageOk = (Button)waveformDialog.findViewById(R.id.messageOk);
		messageOk.setOnClickListener(new OnClickListener() 
		{
				
				@Override
				public void onClick(View v) 
				{
					waveformDialog.dismiss();
				}
			});
		if(!isFinishing())
			waveformDialog.show();
	}
	
	/**
	 * Downloads the recording file while a progress dialog is shown, then starts a
	 * DownloadStreamService on it. An attached ECG uses the attachment download and any other
	 * source uses the document download with the EcgInfo's URL; a refresh also sends
	 * refreshParams, which ask for the latest waveform.
	 */
	private class DownloadEcgTask extends AsyncTask<Void, Void, String> 
	{
		String refreshParams ="";
		protected void onPreExecute() 
		{
			super.onPreExecute();
			showDialog(TorvevikConstants.dialog.progressDialog);
			progressDialog.setMessage("Downloading waveform...");
		}

		@Override
		public String doInBackground(Void... values)
		{
			String downloadResult ="";
			if(alert != null && isWaveformRefreshed)
			{
				// Pipe-separated key=value pairs that identify the patient, unit and bed, and give
				// the alarm level.
				refreshParams = "GetLatestWaveform=True|UnitName="+alert.patient.unitName+"|Bed="+alert.patient.bedName+"|PatientId="+alert.patient.patientId+"|PatientFirstName="+alert.patient.patientFirstName+"|PatientLastName="+alert.patient.patientLastName+"|AlarmLevel="+alert.alertLevel;
				if (getIntent().getAction().equals("com.torvevik.alert.ECG_ATTACHED"))
				{
					
					TorvevikAlertApplication.torvevikLogger.writeInfoLog("Calling DownloadAlertAttachment service to download the attachment FileName="+alert.attachmentFileName+" alertId="+alert.alertId, "DownloadEcgTask", "doInBackground()"); 
					downloadResult = new WSClient(EcgWaveformActivity.this).doDownloadAlertAttachment(progressDialog, messageHandler,  "ECG", alert.attachmentFileName, alert.alertId,refreshParams);
				}
				
				else
				{
					
					TorvevikAlertApplication.torvevikLogger.writeInfoLog("Calling DownloadAlertAttachment service to download the pdf " , "DownloadEcgTask", "doInBackground()");
					downloadResult = new WSClient(EcgWaveformActivity.this).doDownloadPdf(progressDialog, messageHandler, ecgInfo.savedFileName, ecgInfo.downloadUrl);	
					
				}				
			}
			else if (getIntent().getAction().equals("com.torvevik.alert.ECG_ATTACHED"))
			{
				
				TorvevikAlertApplication.torvevikLogger.writeInfoLog("Calling DownloadAlertAttachment service to download the attachment FileName="+alert.attachmentFileName+" alertId="+alert.alertId, "DownloadEcgTask", "doInBackground()"); 
				downloadResult = new WSClient(EcgWaveformActivity.this).doDownloadAlertAttachment(progressDialog, messageHandler,  "ECG", alert.attachmentFileName, alert.alertId,refreshParams);
			}
			else
			{
				
				TorvevikAlertApplication.torvevikLogger.writeInfoLog("Calling DownloadAlertAttachment service to download the pdf " , "DownloadEcgTask", "doInBackground()");
				downloadResult = new WSClient(EcgWaveformActivity.this).doDownloadPdf(progressDialog, messageHandler, ecgInfo.savedFileName, ecgInfo.downloadUrl);	
				
			}	
			return downloadResult;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			boolean cancelStatus = false;
			if(progressDialog != null)
				cancelStatus = progressDialog.isCancel;		
			if((progressDialog != null) && progressDialog.isShowing())
			{
				dismissDialog(TorvevikConstants.dialog.progressDialog);
			}
			super.onPostExecute(result);
			// A non-empty result counts as success. The refresh flag is cleared and the stream is
			// loaded under the same file name the download used; an empty result is only logged.
			if (!result.equals("")) 
			{
				isWaveformRefreshed = false;
				if (getIntent().getAction().equals("com.torvevik.alert.ECG_ATTACHED"))
				{
					Log.d("EcgLiveStreamActivity", "DownloadEcgTask....3");
					downloadStreamService = new DownloadStreamService(EcgWaveformActivity.this,stream, alert.attachmentFileName,false,alert.patient);
					downloadStreamService.start(); // call the thread start method separately. Do not call run() -- wrong.
				}
				else
				{
					downloadStreamService = new DownloadStreamService(EcgWaveformActivity.this,stream, ecgInfo.savedFileName,false,alert.patient);
					downloadStreamService.start(); // call the thread start method separately. Do not call run() -- wrong.
				}
				ecgView.invalidate();
			}
			
			if (result.equalsIgnoreCase("")) 
			{
				TorvevikAlertApplication.torvevikLogger
						.writeErrorLog("Pdf is null", "DownloadEcgTask",
								"onPostExecute()");
			}
		}
	}


	/**
	 * Sends a manual escalation for the alert on a background task behind a progress dialog, then
	 * updates the alert from the server's reply. SUCCESS marks the alert escalated, and the other
	 * three recognised replies mark escalation as no longer possible. Each of these four hides the
	 * escalation bar and shows a message; any other reply only causes a redraw.
	 */
	public void doManualEscalation()
	{
		try
		{	
			AsyncTask task = new AsyncTask()
			{
				@Override
				protected void onPreExecute()
				{
					super.onPreExecute();
					try
					{
						showDialog(TorvevikConstants.dialog.progressDialog);
						progressDialog.setMessage("Escalating alarm...");
					}
					catch (Exception e) 
					{
						Log.e("EcgWaveformActivity", "EcgWaveformActivity"+e);
					}
				}
				
				@Override
				protected Object doInBackground(Object... arg0)
				{					
					String response 						= "";		
					alert.isStatusUpdatedToServer 			= false;
						response 							= new WSClient(EcgWaveformActivity.this).doUpdateAlertStatusForEscalation( progressDialog, messageHandler, alert.alertId,"ACK CANCELED ESCALATED");
						TorvevikAlertApplication.torvevikLogger.writeDebugLog("Alert ID"+alert.alertId+" is manually escalated", "EcgWaveformActivity", "doManualEscalation()");
						// Set once the call returns, whatever the reply.
						alert.isStatusUpdatedToServer 		= true;
					
					return response;
				}
				
				@Override
				protected void onPostExecute(Object result)
				{
					if((progressDialog != null) && progressDialog.isShowing())
					{
						dismissDialog(TorvevikConstants.dialog.progressDialog);
					}
					super.onPostExecute(result);
					if(!result.toString().trim().equals(""))
					{
						Log.d("Escalate", "EcgWaveformActivity: doManualEscalation response="+result.toString()+" status=");
						String response = result.toString();
						if (response.equalsIgnoreCase("SUCCESS"))
						{
							alert.isEscalatedAlert 			= true;
							alert.alertStatus 				= "ALERT ESCALATED";
							alert.isAlertAcknowledgedBySomeOne 	= false;
							displayEscalation = false;
							showDialog(""+getString(R.string.screen_alert_detail_03));
						}
						else if (response.equalsIgnoreCase("NO ESCALATION REMAINING"))
						{
							alert.isEscalationPossible 		= false;
							displayEscalation = false;
							showDialog("No escalation remaining");
						}
						else if (response.equalsIgnoreCase("ALERT ALREADY ESCALATED"))
						{
							alert.alertStatus 				= "ALERT ESCALATED";
							alert.isEscalatedAlert 			= true;
							alert.isEscalationPossible 		= false;
							displayEscalation = false;
							showDialog("Alarm already escalated by server");
						}
						else if (response.equalsIgnoreCase("ALERT ALREADY ACKNOWLEDGED"))
						{
							alert.isEscalationPossible 		= false;
							displayEscalation = false;
							showDialog("Alarm already acknowledged");
						}

						ecgView.invalidate();
					}
				}
			};
			task.execute(null,null);
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Rebuilds the vitals list from the first VitalInfo only, one row per "name=value" entry,
	 * split at the first "=". "HR=72" gives the title "HR" and the value " 72", while a value
	 * containing "-" gets no leading space. Alerts with level 6 are skipped, and displayAllVitals
	 * runs afterwards in every case.
	 */
	public void addVitalSigns(AlertInfo alert) 
	{

		try 
		{
			if(alert != null && alert.alertLevel != 6)
			{
				if (alert != null && alert.vitalList != null&& alert.vitalList.size() > 0)
				{
					for (int i = 0; i < alert.vitalList.size() && i <= 0; i++)
					{
						VitalInfo vitalInfo				= alert.vitalList	.get(i);
						try
						{
							// Cleared once before the rows are added, so a later call replaces the
							// rows rather than appending to them.
							if((vitalLayout != null) && (vitalLayout.getChildCount()>0))
								vitalLayout.removeAllViews();
						}
						catch(Exception e)
						{}
						for (int j = 0; vitalInfo.allVitals != null	&& j < vitalInfo.allVitals.length; j++)
						{
							View row1		=	LayoutInflater.from(EcgWaveformActivity.this).inflate(R.layout.vital_sign_row_for_waveform, null);
							leftVitalTitle	= (TextView) row1.findViewById(R.id.tvVitalName);
							leftVitalDetails	= (TextView) row1.findViewById(R.id.tvVitalValue);	
							
							try
							{
								leftVitalTitle.setText("" + vitalInfo.allVitals[j].substring(0, vitalInfo.allVitals[j].indexOf("=")));
								if(vitalInfo.allVitals[j].substring(vitalInfo.allVitals[j].indexOf("=") + 1).contains("-"))
									leftVitalDetails.setText("" + vitalInfo.allVitals[j].substring(vitalInfo.allVitals[j].indexOf("=") + 1));								
								else									
									leftVitalDetails.setText(" "+ vitalInfo.allVitals[j].substring(vitalInfo.allVitals[j].indexOf("=") + 1));
								
								vitalLayout.addView(row1);							
							}
							catch (Exception e)
							{
								Log.e("Error","EcgWaveformActivity:addVitalSigns() Exception while displaying vitals ");
								if (TorvevikAlertApplication.torvevikLogger != null) 
									TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while displaying vitals", "EcgWaveformActivity", "addVitalSigns()", e);
							}
						}
					}
				}
			}
		}
		catch (Exception exception) 
		{
			if (TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error while dislaying vital signs", "EcgWaveformActivity", "addVitalSigns()",exception);
		}
		displayAllVitals(alert);
	}

	/**
	 * Fills the four fixed vital rows from the patient's blood pressure, heart rate and two SpO2
	 * entries; in demo mode the times come from string resources. Any failure stops the filling
	 * silently and leaves the later rows unchanged.
	 */
	public void displayAllVitals(AlertInfo alertinfo)
	{
		try
		{
			((TextView)findViewById(R.id.tvBPlbl)).setText(""+ alertinfo.patient.bloodPressureInfo.name);
			((TextView)findViewById(R.id.tvBPVal)).setText(""+ alertinfo.patient.bloodPressureInfo.value);
			((TextView)findViewById(R.id.tvHRlbl)).setText(""+ alertinfo.patient.heartRateInfo.name);
			((TextView)findViewById(R.id.tvHRVal)).setText(""+ alertinfo.patient.heartRateInfo.value);
			((TextView)findViewById(R.id.tvSPOlbl)).setText(""+ alertinfo.patient.spo2rInfo.name);
			((TextView)findViewById(R.id.tvSPOVal)).setText(""+ alertinfo.patient.spo2rInfo.value);
			((TextView)findViewById(R.id.tvSPOPerlbl)).setText(""+ alertinfo.patient.spo2Info.name);
			((TextView)findViewById(R.id.tvSPOPerVal)).setText(""+ alertinfo.patient.spo2Info.value);
			if (TorvevikAlertApplication.settings.isDemo)
			{
				((TextView)findViewById(R.id.tvBPtimeStamp)).setText(""+ getResources().getString(R.string.demo_bloodpressure_time));
				((TextView)findViewById(R.id.tvHRTimeStamp)).setText(""+ getResources().getString(R.string.demo_heartbeat_time));
				((TextView)findViewById(R.id.tvSPOTimeStamp)).setText(""+ getResources().getString(R.string.demo_spo2r_time));
				((TextView)findViewById(R.id.tvSPOPerTimeStamp)).setText(""+ getResources().getString(R.string.demo_spo2_time));
			}
			else
			{
				((TextView)findViewById(R.id.tvBPtimeStamp)).setText(""+ alertinfo.patient.bloodPressureInfo.time);
				((TextView)findViewById(R.id.tvHRTimeStamp)).setText(""+ alertinfo.patient.heartRateInfo.time);
				((TextView)findViewById(R.id.tvSPOTimeStamp)).setText(""+ alertinfo.patient.spo2rInfo.time);
				((TextView)findViewById(R.id.tvSPOPerTimeStamp)).setText(""+ alertinfo.patient.spo2Info.time);
			}
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Fetches the latest vitals for the patient of AlertDetailActivity.alert in the background
	 * and, when a result arrives, rebuilds the vitals panel from it; any failure yields null,
	 * which is only logged.
	 */
	private class DownloadGetLatestVitalsTask extends AsyncTask<Void, Void, AlertInfo>
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
		}
		@Override
		public AlertInfo doInBackground(Void... values) 
		{
			AlertInfo alamInfo = null;
			try
			{
				alamInfo = new WSClient(EcgWaveformActivity.this).doGetLatestVitals(null, messageHandler, AlertDetailActivity.alert.patient.patientId, AlertDetailActivity.alert.patient.patientFirstName, AlertDetailActivity.alert.patient.patientLastName, AlertDetailActivity.alert.patient.bedName);
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("Calling doGetLatestVitals", "DownloadGetLatestVitalsTask", "doInBackground()");
			}
			catch(Exception e)
			{}
			return alamInfo;	
		}

		@Override
		protected void onPostExecute(AlertInfo alamInfo)
		{
			try
			{
				if(alamInfo != null)
				{
					addVitalSigns(alamInfo);
					Log.d("Remi", "DownloadUnAck:onPostExecute() alamInfo is NOT NULL");
					TorvevikAlertApplication.torvevikLogger.writeDebugLog("alamInfo is NOT NULL", "DownloadGetLatestVitalsTask", "onPostExecute()");
				}
				else
				{
					Log.d("Remi", "DownloadGetLatestVitalsTask:onPostExecute() alamInfo is null");
					TorvevikAlertApplication.torvevikLogger.writeDebugLog("alamInfo is null", "DownloadGetLatestVitalsTask", "onPostExecute()");
				}
			}
			catch(Exception e)
			{}
		}
	}
	/**
	 * Shows connectivity broadcasts in the status dot: green for the on action and red for the off
	 * action; other actions change nothing.
	 */
	public class IncomingReceiver extends BroadcastReceiver 
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("WiFi status changed", "AlertDetailActivity","onReceive()");
			if (intent.getAction().equals("com.torvevik.alert.WiFiON"))
			{
				imgStatus.setImageResource(R.drawable.green_dot);
			} 
			else if (intent.getAction().equals("com.torvevik.alert.WiFiOFF"))
			{
				imgStatus.setImageResource(R.drawable.red_dot);
			}
		}
	}
}
