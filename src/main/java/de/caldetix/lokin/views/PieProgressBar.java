/*
 * FrameLayout wrapper that inflates a layout holding one ProgressBar and forwards max and progress
 * to it without scaling. For example, setMaxValue(4) with setValue(3) fills three quarters.
 */
package de.caldetix.lokin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import de.caldetix.lokin.R;

public class PieProgressBar extends FrameLayout
{
	private ProgressBar mProgressBar;
	
	public PieProgressBar(Context context) {
		super(context);
		init(context);
	}

	public PieProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PieProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.pie_progress_bar, this);
		mProgressBar = (ProgressBar) findViewById(R.id.pie_progress_bar);
	}
	
	public void setMaxValue(int maxValue) {
		mProgressBar.setMax(maxValue);
	}

	public void setValue(int value) {
		mProgressBar.setProgress(value);
	}
}
