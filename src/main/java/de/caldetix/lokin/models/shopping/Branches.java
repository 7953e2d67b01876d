/*
 * Gson model of a shop category: its name, read from JSON "name" into mType, and the shops it
 * contains. Sorting uses compareTo, which orders by name only.
 */
package de.caldetix.lokin.models.shopping;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Branches implements Comparable<Branches> {
    @SerializedName("name")
    String mType;
    @SerializedName("Shops")
    List<Shops> mShops;

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public List<Shops> getShops() {
        return mShops;
    }

    public void setShops(List<Shops> shops) {
        mShops = shops;
    }

    @Override
    public int compareTo(Branches another) {
        // Uses String.compareTo, which is lexicographic and case-sensitive, so "Zoo" sorts before
        // "apotheke". Both names must be non-null.
        return this.mType.compareTo(another.getType());
    }
}
