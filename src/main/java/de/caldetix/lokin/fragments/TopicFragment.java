/*
 * Shows the topics from the cached topics.json file and hands the chosen one back to the
 * InputFragment that opened this list. That caller is kept in a plain field, not in the arguments,
 * so it is null after the system recreates this fragment, and item clicks then do nothing.
 */
package de.caldetix.lokin.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;

import de.caldetix.lokin.R;
import de.caldetix.lokin.adapters.TopicAdapter;
import de.caldetix.lokin.helpers.FileHelper;
import de.caldetix.lokin.managers.TrackingManager;
import de.caldetix.lokin.models.config.Topic;
import de.caldetix.lokin.models.config.Topics;

import java.lang.reflect.Type;

/**
 * Fragment used to show the choice of topics if user wants to write a message to the timeline
 */
public class TopicFragment extends BaseFragment {

    private InputFragment mInputFragment;
    private ListView mList;
    private TopicAdapter mAdapter;

    public static TopicFragment newInstance(InputFragment inputFragment) {
        TopicFragment fragment = new TopicFragment();
        fragment.mInputFragment = inputFragment;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic, container, false);
        TrackingManager.trackScreen(mActivity, "THEMA_WAEHLEN");

        Type listType = new TypeToken<Topics>(){}.getType();
        // The TypeToken gives the cache loader the Topics type to deserialize the cached JSON
        // into.
        Topics topics = (Topics) FileHelper.loadJsonFromCache("topics.json", mActivity, listType);
        // initialize listview
        mAdapter = new TopicAdapter(mActivity, topics.getTopicList());
        mList = (ListView)view.findViewById(R.id.topic_list);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Pops this one to return to the input fragment and hands it the topic.
                if (mInputFragment!=null) {
                    Topic topic = mAdapter.getItem(position);
                    // The pop comes first, so the input screen is back in front before it receives
                    // the topic.
                    mActivity.popFragment();
                    mInputFragment.selectTopic(topic);
                }
            }
        });
        return view;
    }
}
