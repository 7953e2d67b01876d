/*
 * Lists train departures to choose from. Each row shows the time, direction and a formatted chat
 * name, plus either a cancellation label or a positive delay. Rows are recycled, so the label and
 * delay views are reset on every bind before the item's state is applied. The cancellation wording
 * is read once from the first inflated row, because that same view is later overwritten with a
 * special-train label.
 */
package de.caldetix.lokin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.models.boarding.TrainSelectorData;
import de.caldetix.lokin.models.hacon2.Departure;

import java.util.ArrayList;

public class TrainFinderAdapter extends BaseAdapter {

    private ArrayList<TrainSelectorData> mItems;
    private Context mContext;
    private CharSequence mCanceledText;

    public TrainFinderAdapter(Context context, ArrayList<TrainSelectorData> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public TrainSelectorData getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply the position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final TrainSelectorData item = mItems.get(i);
        final Departure d = item.getDeparture();

        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_trainfinder, viewGroup, false);
            // The layout's default label text is captured before any bind changes it, and later
            // restored for cancelled trains.
            if (mCanceledText == null) {
                mCanceledText = ((TextView) view.findViewById(R.id.item_trainfinder_canceled)).getText();
            }
        }

        ((TextView) view.findViewById(R.id.item_trianfinder_time)).setText(d.getTime());
        ((TextView) view.findViewById(R.id.item_trainfinder_dest)).setText(d.getDirection());
        // If formatting throws IllegalStateException, the chat name view keeps whatever text it
        // had before.
        try {
            ((TextView) view.findViewById(R.id.item_trainfinder_chatname)).setText(String.format(mContext.getResources().getString(R.string.chat_name), d.getTrainName()));
        }catch (IllegalStateException e){

        }

        // Reset step: hide the label and clear the delay, so a recycled row does not keep the
        // previous train's state.
        view.findViewById(R.id.item_trainfinder_canceled).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.item_trianfinder_time_diff)).setText("");
        if (item.isCanceled()) {
            view.findViewById(R.id.item_trainfinder_canceled).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.item_trainfinder_canceled)).setText(mCanceledText);
        } else {
            // Delay is shown only when it is positive. For example, 5 becomes "+5 min", while zero
            // or a negative value stays blank.
            if (item.getDifTime() > 0) {
                ((TextView) view.findViewById(R.id.item_trianfinder_time_diff)).setText("+"
                        + item.getDifTime() + " min");
            }
        }

        // This check runs after the cancellation branch, so a special train shows this label even
        // if it is also cancelled.
        if(item.isSpacel()){
            view.findViewById(R.id.item_trainfinder_canceled).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.item_trainfinder_canceled)).setText("Sonderzug");

        }

        view.setBackgroundResource(R.drawable.tab_selector);
        return view;
    }
}
