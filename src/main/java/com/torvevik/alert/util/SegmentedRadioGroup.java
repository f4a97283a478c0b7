package com.torvevik.alert.util;

import android.content.Context;
import android.widget.RadioGroup;

/**
 * Radio group shown as a row of segments, one of which is checked at a time.
 */
public class SegmentedRadioGroup extends RadioGroup
{
	public SegmentedRadioGroup(Context context)
	{
		super(context);
	}
}
