/*
 * Row view that inflates the destination-selection item layout into itself in every constructor.
 * It holds a Stop that callers attach and read back; this class only stores the Stop and does not
 * display it.
 */
package de.caldetix.lokin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import de.caldetix.lokin.R;
import de.caldetix.lokin.models.hacon2.Stop;

public class StopView extends LinearLayout {

    Stop mStop;

    public StopView(Context context) {
        super(context);

        inflate(context, R.layout.item_select_destination, this);
    }

    public StopView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.item_select_destination, this);
    }

    public StopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.item_select_destination, this);
    }

    public Stop getStop() {
        return mStop;
    }

    public void setStop(Stop stop) {
        this.mStop = stop;
    }
}
