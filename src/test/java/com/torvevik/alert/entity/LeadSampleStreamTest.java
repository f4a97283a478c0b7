/*
 * Feeds LeadSampleStream hand-written ECG text through readData and checks the parsed header
 * fields, the scaled sample rows and the handling of an error line. read wraps the text in a
 * DownloadStreamService with an empty address and a blank PatientInfo, and records in ended
 * whether reading stopped with an EOFException at the end of the bytes.
 */
package com.torvevik.alert.entity;

import com.torvevik.alert.activities.EcgWaveformActivity;
import com.torvevik.alert.services.DownloadStreamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The ECG text format as LeadSampleStream reads it: "H: " headers, "L: " samples, "E: " errors. */
@RunWith(RobolectricTestRunner.class)
public class LeadSampleStreamTest
{
	/**
	 * Each test gets a fresh instance, so this starts false; an error line returns without
	 * EOFException and leaves it false.
	 */
	private boolean ended;

	private LeadSampleStream read(String text) throws Exception
	{
		LeadSampleStream stream = new LeadSampleStream(10);
		DownloadStreamService reader = new DownloadStreamService(RuntimeEnvironment.getApplication(), stream, "", false, new PatientInfo());
		try
		{
			stream.readData(reader, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		}
		catch (EOFException endOfRecording)
		{
			ended = true;
		}
		return stream;
	}

	@Test
	public void headerGivesLeadsRangesVitalsAndScales() throws Exception
	{
		// The second header updates leadType, rate, vitals and scales but not the names, ranges or
		// value factor: its row "1,1" is still scaled by the first header's 0.5 into 0.5, 0.5.
		LeadSampleStream stream = read("L: 9,9,9\n"
				+ "H: 3[I(-1/1):II(-2/2):V(-1/x)],250,0.5,72,98,120/80,0,20,50\n"
				+ "L: 0.2,-4,0.6\n"
				+ "L: 0.2,oops\n"
				+ "H: 2[A(-9/9):B(-9/9)],500,3,75,97,118/76,0,10,25\n"
				+ "L: 1,1\n");
		assertTrue(ended);
		assertEquals(2, stream.leadType); // the latest header's count
		assertArrayEquals(new String[] { "I", "II", "V" }, stream.leadNames); // the first header's names and ranges
		assertEquals(-1f, stream.lowerPoint[1], 0); // -2 x 0.5, the factor applied once
		assertEquals(0.5f, stream.higherPoint[2], 0); // "x" keeps the default 1, halved
		assertEquals(500, stream.samplingRate);
		assertEquals("75", stream.hr);
		assertEquals(97, stream.spo2);
		assertEquals("118/76", stream.nbp);
		assertEquals(10f, EcgWaveformActivity.yScale, 0);
		assertEquals(25f, EcgWaveformActivity.xScale, 0);

		// the row before any header is skipped; values are scaled by the first factor; a bad value stays 0
		assertEquals(2, stream.getLastModifiedIndex());
		// Row 0 is "0.2,-4,0.6" times 0.5; row 1 "0.2,oops" gives 0.1, then 0 for the bad value
		// and 0 for the missing third lead.
		assertArrayEquals(new float[] { 0.1f, -2f, 0.3f }, stream.getStream()[0].lead, 1e-6f);
		assertArrayEquals(new float[] { 0.1f, 0f, 0f }, stream.getStream()[1].lead, 1e-6f);
		assertArrayEquals(new float[] { 0.5f, 0.5f }, stream.getStream()[2].lead, 1e-6f);
	}

	@Test
	public void errorLineStopsTheReadingWithItsMessage() throws Exception
	{
		// Reading stops at the "E: " line, so the later "L: 0.2" row is never stored and row 1
		// stays null; the message keeps the space after the colon.
		LeadSampleStream stream = read("H: 1[II(-1/1)],250,1,72,98,120/80,0,10,25\nL: 0.1\nE: No ECG recording for this alarm\nL: 0.2\n");
		assertFalse(ended);
		assertTrue(stream.isErrorOccured);
		assertEquals(" No ECG recording for this alarm", stream.errorMessage);
		assertEquals(0, stream.getLastModifiedIndex());
		assertNull(stream.getStream()[1]);
	}
}
