/*
 * Gson target whose "topics" JSON array becomes mTopicList; the list is null when the key is
 * missing, and the getter returns it uncopied.
 */
package de.caldetix.lokin.models.config;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Topics {

    @SerializedName("topics")
    private ArrayList<Topic> mTopicList;

    public ArrayList<Topic> getTopicList() {
        return mTopicList;
    }

    public void setTopicList(ArrayList<Topic> topicList) {
        mTopicList = topicList;
    }
}
