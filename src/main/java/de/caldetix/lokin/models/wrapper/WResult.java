package de.caldetix.lokin.models.wrapper;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A list answer of the chat backend; the list is null when the "items" key is absent.
 */
public class WResult<T> {

    @SerializedName("items")
    private ArrayList<T> mItems;

    public ArrayList<T> getItems() {
        return mItems;
    }
}
