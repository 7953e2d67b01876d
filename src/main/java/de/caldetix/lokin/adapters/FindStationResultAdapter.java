/*
 * Lists station search results for the text typed into an EditText, greying the first characters
 * of each name up to the length of that input. Row ids are the station ids.
 */
package de.caldetix.lokin.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.model.json.hacon.StopLocation;

import java.util.ArrayList;

public class FindStationResultAdapter extends BaseAdapter {

    protected Context mContext;
    protected ArrayList<StopLocation> mItems;
    /**
     * Read on every getView, so each row reflects the input text at the moment it is drawn.
     */
    protected EditText input;

    public FindStationResultAdapter(Context context, ArrayList<StopLocation> items, EditText editText) {
        mContext = context;
        mItems = items;
        input = editText;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public StopLocation getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the station id rather than the position, so a row keeps its id when the result list
        // changes order.
        return mItems.get(position).getStationId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StopLocation stationItem = mItems.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.part_boarding_stationlist_element, parent, false);
        }

        // Example: input "Ber" (3 chars) with "Berlin Hbf" gives grey "Ber" followed by "lin Hbf".
        // A name shorter than the typed text is shown entirely in grey.
        int greyLength = Math.min(input.getText().toString().length(), stationItem.getStationName().length());
        // The greyed part is just the first characters by count, whether or not they match the
        // typed text; Html.fromHtml turns the font tag into coloured styled text.
        String stationStr =
                "<font color=\"#b0b0b0\">"
                        + stationItem.getStationName().substring(0, greyLength) + "</font>"
                        + stationItem.getStationName().substring(greyLength,
                        stationItem.getStationName().length());

        ((TextView) convertView.findViewById(R.id.part_boarding_station_name)).setText(Html.fromHtml(stationStr));

        return convertView;
    }
}
