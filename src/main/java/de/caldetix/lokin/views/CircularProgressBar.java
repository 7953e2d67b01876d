/*
 * Circular progress view made from a layout holding a ProgressBar and a centred ImageView. The XML
 * constructor applies a progress drawable, a centre image and a tint from styled attributes.
 * setMaxValue and setProgress both scale by 100, so a float progress keeps two decimals.
 * setValueAnimated drives setProgress from zero to a target over one second and informs the
 * optional listener at each step.
 */
package de.caldetix.lokin.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import de.caldetix.lokin.R;

public class CircularProgressBar extends FrameLayout
{
	private ProgressBar mProgressBar;
	private ImageView mCenterImage;
	
	private OnValueChangedListener valueChaged;

	public CircularProgressBar(Context context) {
		super(context);
		init(context);
	}

	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

		// Attributes are read after init, so the inflated views already exist; recycle in finally
		// releases the TypedArray even when a lookup throws.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircularProgressBar, 0, 0);

		try {
			// styleable indices: 2 = progress drawable, 0 = center image, 1 = center image tint
			mProgressBar.setProgressDrawable(a.getDrawable(2));
			mCenterImage.setImageDrawable(a.getDrawable(0));

			mCenterImage.setColorFilter(a.getColor(1, 0));



		} finally {
			a.recycle();
		}	
	}

	public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.circular_progress_bar, this);
		mProgressBar = (ProgressBar) findViewById(R.id.circular_progress_bar_progress_bar);
		mCenterImage = (ImageView) findViewById(R.id.circular_progress_bar_center_image);
	}

	public void setMaxValue(int maxValue) {
		// Example: a max of 5 becomes 500, so setProgress(2.5f) fills 250 of 500, half the circle.
		mProgressBar.setMax(maxValue * 100);
	}

	public void setValue(int value) {
		// Passes the value unscaled, so it is measured in the same hundredths as the scaled max.
		mProgressBar.setProgress(value);
	}

	public void setProgress(float progress) {
		mProgressBar.setProgress((int) (progress * 100));

		if (valueChaged != null) {
			// The listener gets the progress truncated to a whole number, e.g. 2.7 reports 2.
			valueChaged.valueChanged((int) progress);
		}
	}

	private Runnable mAnimator;

	public void setValueAnimated(final int value) {
		mAnimator = new Runnable() {
			float currentProgress = 0;
			long start = System.currentTimeMillis();

			public void run() {
				// Seconds elapsed since the animation started, used as the fraction of the
				// one-second run.
				currentProgress = (float) (System.currentTimeMillis() - start) / 1000;

				DecelerateInterpolator interpolator = new DecelerateInterpolator();

				if (currentProgress < 1) {
					// Each step re-posts the runnable to the view's queue, so it runs again on the
					// UI thread until a full second has passed. The final call sets the exact
					// target, because the interpolated value can fall short of it.
					setProgress(value * interpolator.getInterpolation(currentProgress));
					post(mAnimator);
				} else {
					setProgress(value);
				}
			}
		};
		// The first step runs at once on the calling thread.
		mAnimator.run();
	}

	public interface OnValueChangedListener {
		public void valueChanged(int value);
	}

	public void setOnValueChangedListener(OnValueChangedListener valueChaged) {
		this.valueChaged = valueChaged;
	}
}
