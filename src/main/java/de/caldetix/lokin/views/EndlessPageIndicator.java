package de.caldetix.lokin.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import de.caldetix.lokin.R;

/**
 * Circle page indicator for an "endless" ViewPager, whose adapter repeats the same items many
 * times: it shows one circle per item (the modulo) and fills the one of the current page's item.
 * Page changes are passed on to two listeners: one gets the item position (page % modulo), the
 * other the pager's own position.
 */
public class EndlessPageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private ViewPager.OnPageChangeListener mListenerNonReal;
    private int mModulo;
    private int mCurrentPage;

    public EndlessPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = getResources().getDimension(R.dimen.page_indicator_radius);
        mPaintPage.setStyle(Paint.Style.FILL);
        mPaintPage.setColor(ContextCompat.getColor(context, R.color.endless_indicator_page));
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(ContextCompat.getColor(context, R.color.endless_indicator_fill));
    }

    /**
     * @param modulo the number of real items, one circle each
     */
    public void setModulo(int modulo) {
        mModulo = modulo;
        requestLayout();
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager == viewPager) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        invalidate();
    }

    /**
     * @param listener gets the positions of the items (page % modulo)
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    /**
     * @param listener gets the positions of the pager's pages
     */
    public void setOnPageChangeListenerNonReal(ViewPager.OnPageChangeListener listener) {
        mListenerNonReal = listener;
    }

    private int realPosition(int position) {
        return mModulo > 0 ? position % mModulo : position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(realPosition(position), positionOffset, positionOffsetPixels);
        }
        if (mListenerNonReal != null) {
            mListenerNonReal.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(realPosition(position));
        }
        if (mListenerNonReal != null) {
            mListenerNonReal.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
        if (mListenerNonReal != null) {
            mListenerNonReal.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // circles are 2 radii wide with one radius between them
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + mModulo * 2 * mRadius + Math.max(0, mModulo - 1) * mRadius);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * mRadius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mModulo == 0) {
            return;
        }

        float step = 3 * mRadius;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float left = getPaddingLeft() + mRadius + (contentWidth - (mModulo * step - mRadius)) / 2;
        float cy = getPaddingTop() + mRadius;

        for (int i = 0; i < mModulo; i++) {
            canvas.drawCircle(left + i * step, cy, mRadius, mPaintPage);
        }
        canvas.drawCircle(left + realPosition(mCurrentPage) * step, cy, mRadius, mPaintFill);
    }
}
