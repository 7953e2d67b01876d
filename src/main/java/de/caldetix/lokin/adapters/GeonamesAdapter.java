/*
 * Shows geoname entries as title and summary rows; tapping a row opens the entry's URL through an
 * ACTION_VIEW intent.
 */
package de.caldetix.lokin.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.models.geonames.Geoname;

import java.util.ArrayList;

public class GeonamesAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Geoname> mGeonames;

    public GeonamesAdapter(Context context, ArrayList<Geoname> geonames) {
        mContext = context;
        mGeonames = geonames;
    }

    @Override
    public int getCount() {
        return mGeonames.size();
    }

    @Override
    public Geoname getItem(int position) {
        return mGeonames.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Geoname item = getItem(position);

        if (convertView == null) {
            // Only new rows are inflated; on a recycled row both texts and the click listener are
            // replaced on every bind.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.radar_item, parent, false);
        }

        ((TextView) convertView.findViewById(R.id.radar_item_title)).setText(item.getTitle());
        ((TextView) convertView.findViewById(R.id.radar_item_summary)).setText(item.getSummary());

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = item.getUrl();
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mContext.startActivity(browserIntent);
            }
        });
        return convertView;
    }
}
