/*
 * Turns a line-based ECG text feed into multi-lead samples held in a ring buffer for a waveform
 * view. readData reads until the input ends, an error line arrives or a live stream is stopped: an
 * E line records an error and stops the service, an H line goes to parseHeaderInfo for lead count,
 * names, ranges, scale factor, vitals and display scale, and an L line, once a header has set a
 * nonzero lead count, goes through split into addSample. The writer moves lastModifiedIndex and
 * lastModidified, the reader calls shiftStartIndex to move startIndex and start, and addSample
 * holds the writer back using the gap between the two counters.
 */
package com.torvevik.alert.entity;

import android.util.Log;

import com.torvevik.alert.activities.EcgWaveformActivity;
import com.torvevik.alert.services.DownloadStreamService;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LeadSampleStream {

	/**
	 * Allocated only when the constructor gets a positive size; every method that reads
	 * stream.length needs it allocated.
	 */
	private LeadSampleInfo stream[];
	public int startIndex;
	/**
	 * Slot of the newest sample; -1 before any write, so the first sample lands in slot 0.
	 */
	public int lastModifiedIndex;
	private float multiplicationFactor;
	private boolean isPointsSet;
	/**
	 * Per-lead value ranges for up to 13 leads, default -1 to 1; a header may replace them, after
	 * which the scale factor multiplies both.
	 */
	public float[] lowerPoint;
	public float[] higherPoint;
	public String leadNames[];
	public int noOfSamples, leadType;
	public float duration;
	public int samplingRate;
	public String hr;
	public int spo2;
	public String nbp;
	public String leadsToDisplay;
	public boolean initialize;

	public float xScale, yScale;
	/**
	 * Counters that grow without wrapping: lastModidified is writes plus one, start is the
	 * reader's total shift plus one, and their difference is how far the writer is ahead.
	 */
	public long lastModidified, start, readline;
	public boolean isErrorOccured;
	public String errorMessage;

	public LeadSampleStream(int arraysize) {
		startIndex = 1;
		lastModifiedIndex = -1;
		multiplicationFactor = 1;
		isPointsSet = false;
		lowerPoint = new float[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1 };
		higherPoint = new float[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

		noOfSamples = 100;
		leadType = 0;
		duration = 1;
		samplingRate = 100;
		hr = "0";
		spo2 = 0;
		nbp = "";
		leadsToDisplay = null;
		initialize = false;
		xScale = 24;
		yScale = 10;

		lastModidified = 1;
		start = 1;
		readline = 1;
		isErrorOccured = false;
		errorMessage = "";
		if (arraysize > 0)
			stream = new LeadSampleInfo[arraysize];
	}

	/**
	 * Once the buffer has wrapped and the writer is more than 2300 samples ahead, this sleeps in
	 * 100 ms steps on the reading thread until the reader catches up, or until that thread is
	 * interrupted (the stream was stopped).
	 */
	private void addSample(LeadSampleInfo info) {
		if (info != null) {
			// Wait while the writer is too far ahead of the reader
			boolean flag = true;
			while (flag) {
				if (lastModidified > stream.length
						&& (lastModidified - start) > 2300) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						flag = false;
					}
				} else {
					flag = false;
				}
			}
			// Advances to the next slot and wraps to 0 past the end, overwriting the oldest
			// sample; with 1000 slots, index 999 goes to 0.
			lastModifiedIndex = (lastModifiedIndex + 1 < stream.length) ? lastModifiedIndex + 1
					: 0;
			stream[lastModifiedIndex] = info;
			lastModidified++;

		}
	}

	public LeadSampleInfo[] getStream() {
		return stream;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getLastModifiedIndex() {
		return lastModifiedIndex;
	}

	/**
	 * Past the buffer end the read position resets to 1; while behind the newest sample it
	 * advances only if it stays below lastModifiedIndex, else it holds. Example with 1000 slots
	 * and newest at 50: 10 plus 30 gives 40, 10 plus 45 stays 10, 990 plus 20 resets to 1.
	 */
	public void shiftStartIndex(int value) {
		if (startIndex + value < stream.length) {
			if (startIndex < lastModifiedIndex) {
				startIndex = (startIndex + value < lastModifiedIndex) ? startIndex
						+ value : startIndex;
			} else {
				startIndex = (startIndex + value < stream.length) ? startIndex
						+ value : value
						- ((stream.length - startIndex) + 1);
			}
		} else {
			startIndex = 1;
		}
		// start grows by value in every branch, even when startIndex held still or was reset, and
		// this is what shrinks the gap addSample measures.
		start += value;

	}

	/**
	 * Splits comma-separated values, scales each and stores them in order; a value that does not
	 * parse stays 0. With leadType 3 and factor 2, "1.5,x,4" gives 3, 0, 8. More values than
	 * leadType throws past the array end, which readData records as an error.
	 */
	private void split(String data) {

		String leads[] = data.split(",");
		LeadSampleInfo info = new LeadSampleInfo(leadType);
		for (int i = 0; i < leads.length; i++) {
			try {
				info.lead[i] = Float.parseFloat(leads[i])
						* multiplicationFactor;
			} catch (NumberFormatException e) {

			}

		}
		addSample(info);
	}

	public void readData(DownloadStreamService service, InputStream is)
			throws EOFException, IOException, Exception {

		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		try {
			String sReadLine = "";

			while ((sReadLine = br.readLine()) != null) {
				readline++;
				if (service.isLiveStreaming() && service.isStop()) {
					break;
				}
				// Text after "E:" becomes the error message; H and L content starts two characters
				// after the first colon, so "L: 1,2" yields "1,2".
				if (sReadLine.startsWith("E")) {
					isErrorOccured = true;
					errorMessage = sReadLine.substring(
							sReadLine.indexOf("E:") + 2, sReadLine.length());
					service.setIsStop();
					break;
				} else if (sReadLine.startsWith("H")) {
					parseHeaderInfo(sReadLine.substring(sReadLine.indexOf(':') + 2));
				} else if (leadType != 0) {
					if (sReadLine.startsWith("L")) {
						split(sReadLine.substring(sReadLine.indexOf(':') + 2));
					}
				}
			}
			// A null here means the input ran out instead of a break, and that end is signalled
			// with EOFException. Other exceptions are reported through isErrorOccured and errorMessage.
			if (sReadLine == null) {
				throw new EOFException();
			}

		} catch (EOFException ex) {
			// Rethrown here so the general catch below does not turn the end of input into an
			// error.
			throw ex;
		} catch (Exception e) {
			// A stop closes the stream under the reader; that is not an error.
			if (!service.isStop()) {
				isErrorOccured = true;
				errorMessage = e.toString();
				service.setIsStop();
			}
		}
	}

	/**
	 * Header fields are read by position after a comma split: 0 lead count with names and ranges,
	 * 1 sampling rate, 2 scale factor, 3 heart rate text, 4 SpO2, 5 NBP text, 7 y scale, 8 x
	 * scale; field 6 and later fields are ignored. initialize becomes true even when some fields
	 * fail.
	 */
	private void parseHeaderInfo(String headerInfo) {
		String[] tokenizer = headerInfo.split(",");
		for (int i = 0; i < tokenizer.length; i++) {
			switch (i) {
			case 0:
				// A non-numeric count is not caught here and reaches readData's catch. Names and
				// ranges come only from the first header: "3[I(-2/2):II(-1/1):V(0/5)]" gives leads
				// I, II and V with ranges -2 to 2, -1 to 1 and 0 to 5.
				leadType = Integer.parseInt(tokenizer[i].substring(0,
						tokenizer[i].indexOf('[')));
				if (leadNames == null) {
					tokenizer[i] = tokenizer[i].substring(
							tokenizer[i].indexOf('[') + 1,
							tokenizer[i].lastIndexOf(']'));
					String[] leadNamesWithPoints = null;
					if (tokenizer[i].indexOf(':') > -1) {
						leadNamesWithPoints = tokenizer[i].split(":");
					} else {
						leadNamesWithPoints = new String[] { tokenizer[i] };
					}
					leadNames = new String[leadNamesWithPoints.length];
					for (int k = 0; k < leadNamesWithPoints.length; k++) {
						leadNames[k] = leadNamesWithPoints[k]
								.substring(
										0,
										leadNamesWithPoints[k]
												.indexOf('('));

						leadNamesWithPoints[k] = leadNamesWithPoints[k]
								.substring(
										leadNamesWithPoints[k].indexOf('(') + 1,
										leadNamesWithPoints[k]
												.lastIndexOf(')'));
						String points[] = leadNamesWithPoints[k].split("/");
						// A range without exactly two slash-separated parts keeps the default; an
						// unparsable bound is logged and keeps its old value.
						if (points.length == 2) {
							try {
								lowerPoint[k] = Float.parseFloat(points[0]);
							} catch (NumberFormatException e) {
								Log.d("LeadSampleStream",
										"Number format exception in lower point "
												+ points[0]);
							}
							try {
								higherPoint[k] = Float.parseFloat(points[1]);
							} catch (NumberFormatException e) {
								Log.d("LeadSampleStream",
										"Number format exception in higher point "
												+ points[1]);
							}
						}
					}
				}
				break;
			case 1:
				try {
					samplingRate = Integer.parseInt(tokenizer[i]);

				} catch (NumberFormatException e) {
					Log.d("Error", "Sampling rate " + e.toString());
				}
				break;
			case 2:
				try {
					if (!isPointsSet) {
						// Set before parsing, so only the first header's factor counts and a bad
						// one leaves 1 for good; the loop needs leadNames, filled earlier by field
						// 0. A range of -2 to 2 with factor 0.5 becomes -1 to 1.
						isPointsSet = true;
						multiplicationFactor = Float
								.parseFloat(tokenizer[i]);

						for (int k = 0; k < leadNames.length; k++) {
							higherPoint[k] *= multiplicationFactor;
							lowerPoint[k] *= multiplicationFactor;
						}
					}

				} catch (NumberFormatException e) {
					Log.d("Error", "Multiplication factor rate " + e.toString());
				}
				break;
			case 3:
				try {

					hr = tokenizer[i];

				} catch (NumberFormatException e) {
					Log.d("Error", "HR " + e.toString());
				}
				break;
			case 4:
				try {
					spo2 = Integer.parseInt(tokenizer[i]);

				} catch (NumberFormatException e) {
					Log.d("Error", "SpO2  " + e.toString());
				}
				break;
			case 5:
				try {

					nbp = tokenizer[i];

				} catch (NumberFormatException e) {
					Log.d("Error", "NBP  " + e.toString());
				}
				break;
			case 7:
				try {

					// Also copied into the static scale fields on EcgWaveformActivity; only the x
					// value is trimmed before parsing.
					yScale = Integer.parseInt(tokenizer[i]);
					EcgWaveformActivity.yScale = yScale;
				} catch (Exception e) {
					Log.d("Error", "yScale  " + e.toString());
				}
				break;

			case 8:
				try {

					xScale = Integer.parseInt(tokenizer[i].trim());
					EcgWaveformActivity.xScale = xScale;
				} catch (Exception e) {
					Log.d("Error", "xScale  " + e.toString());
				}
				break;
			}

		}
		initialize = true;
	}

}
