package de.caldetix.lokin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll changes, and the end of a scroll (finger lifted and no
 * more movement), to an {@link OnScrollListener}.
 */
public class ObservableScrollView extends ScrollView {

    /**
     * Time in ms without scroll change after which a scroll counts as ended.
     */
    private static final int END_SCROLL_DELAY = 100;

    public interface OnScrollListener {
        void onScrollChanged(ObservableScrollView who, int l, int t, int oldl, int oldt);

        void onEndScroll(ObservableScrollView who);
    }

    private OnScrollListener mOnScrollListener;
    private boolean mTouching;
    private boolean mScrolling;

    private final Runnable mEndScrollCheck = new Runnable() {
        @Override
        public void run() {
            if (!mTouching && mScrolling) {
                mScrolling = false;
                if (mOnScrollListener != null) {
                    mOnScrollListener.onEndScroll(ObservableScrollView.this);
                }
            }
        }
    };

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                mTouching = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouching = false;
                // a lifted finger without fling ends the scroll here
                removeCallbacks(mEndScrollCheck);
                postDelayed(mEndScrollCheck, END_SCROLL_DELAY);
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        mScrolling = true;
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
        // moved again: the end is checked anew once the movement stops
        removeCallbacks(mEndScrollCheck);
        postDelayed(mEndScrollCheck, END_SCROLL_DELAY);
    }
}
