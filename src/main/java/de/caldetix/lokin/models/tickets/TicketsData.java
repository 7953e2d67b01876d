/*
 * Gson model of the "data" object in a tickets response. The "events" array becomes TicketsEvent
 * entries, and the list stays null when that key is absent.
 */
package de.caldetix.lokin.models.tickets;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TicketsData {
    @SerializedName("events")
    private ArrayList<TicketsEvent> mEvents;

    public ArrayList<TicketsEvent> getEvents() {
        return mEvents;
    }

    public void setEvents(ArrayList<TicketsEvent> events) {
        mEvents = events;
    }
}
