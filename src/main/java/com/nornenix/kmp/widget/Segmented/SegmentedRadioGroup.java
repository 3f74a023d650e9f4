/*
 * Behaves exactly as a RadioGroup; it only defines the constructor used when inflating from XML.
 */
package com.nornenix.kmp.widget.Segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * Radio group drawn as one row of segments (the player's stream toggler).
 */
public class SegmentedRadioGroup extends RadioGroup {
	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
