/*
 * Scroll view that leaves the touch stream with its children. Unless intercept is set,
 * onInterceptTouchEvent scrolls by passing each event to its own onTouchEvent (skipped when Y is
 * blocked) and returns false, so children still receive every event. Once a gesture moves more
 * than 50 pixels vertically, X is pinned to the down point and mClick is cleared, which separates
 * a tap from a drag.
 */
package de.caldetix.lokin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class NoInterceptScrollView extends ScrollView {

    private float					mDownX;
    private float					mDownY;
    private boolean					mBlockX;
    private boolean					mBlockY	= false;
    private boolean					intercept = false;
    
    /**
     * Static, so it is shared by all instances and reflects the latest gesture.
     */
    public static boolean			mClick;
    
    public NoInterceptScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            intercept = false;
            mDownX = ev.getX();
            mDownY = ev.getY();
            mBlockX = false;
            mClick = true;
            break;
        default:
            if (!mBlockX) {
                if(Math.abs(ev.getY() - mDownY) > 50) {
                    mBlockX = true;
                    mClick = false;
                }
            }
            if (mBlockX) { // Pin to the same X coordinate
                ev.setLocation(mDownX, ev.getY());
            }
            break;
        }

        // With intercept on, the normal ScrollView interception decides instead.
        if (intercept) {
            return super.onInterceptTouchEvent(ev);
        }

        if(!mBlockY) {
           onTouchEvent(ev);
        }

        return false;
    }
    
    public void setBlockY(boolean blockY) {
    	 mBlockY = blockY;
    }

    public void setIntercept(boolean intercept) {
        this.intercept = intercept;
    }
}
