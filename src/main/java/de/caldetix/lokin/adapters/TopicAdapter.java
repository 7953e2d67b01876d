/*
 * Fills a list with Topic rows: getView reuses or inflates an item_topic row and writes the
 * topic's title into it.
 */
package de.caldetix.lokin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.models.config.Topic;

import java.util.ArrayList;

/**
 * List of the topics a posting can be given, one row with the title per topic.
 */
public class TopicAdapter extends ArrayAdapter<Topic> {

    public TopicAdapter(Context context, ArrayList<Topic> topics) {
        // Rows follow the order of the given list.
        super(context, R.layout.item_topic, topics);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows that scroll out are handed back as convertView, so inflating only when it is null
        // keeps one view per visible row.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_topic, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.item_topic_title)).setText(getItem(position).getTitle());
        return convertView;
    }
}
