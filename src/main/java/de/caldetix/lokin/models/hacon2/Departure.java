/*
 * Describes one departure as Gson reads it from JSON: train name, category and number, stop,
 * track, direction, and separate date and time strings. Departures sort by departure instant.
 * compareTo calls calcDate on both sides, which parses the date and time strings once into the
 * cached depTime, and then compares those Date values. getTime only trims the time for display,
 * while calcDate reads the raw time field.
 */
package de.caldetix.lokin.models.hacon2;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class Departure implements Comparable<Departure> {

    @SerializedName("JourneyDetailRef")
    @Expose
    private JourneyDetailRef journeyDetailRef;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("stop")
    @Expose
    private String stop;
    @SerializedName("stopid")
    @Expose
    private String stopid;
    @SerializedName("stopExtId")
    @Expose
    private String stopExtId;
    @SerializedName("time")
    @Expose
    private String time;
    @SerializedName("date")
    @Expose
    private String date;
    @SerializedName("track")
    @Expose
    private String track;
    @SerializedName("reachable")
    @Expose
    private Boolean reachable;
    @SerializedName("direction")
    @Expose
    private String direction;
    @SerializedName("trainNumber")
    @Expose
    private String trainNumber;
    @SerializedName("trainCategory")
    @Expose
    private String trainCategory;
    /**
     * Cached result of calcDate; null until calcDate has run, either directly or through
     * compareTo.
     */
    private Date depTime;

    /**
     * No args constructor for use in serialization
     *
     */
    public Departure() {
    }

    /**
     * @return The journeyDetailRef
     */
    public JourneyDetailRef getJourneyDetailRef() {
        return journeyDetailRef;
    }

    /**
     * @param journeyDetailRef The JourneyDetailRef
     */
    public void setJourneyDetailRef(JourneyDetailRef journeyDetailRef) {
        this.journeyDetailRef = journeyDetailRef;
    }

    /**
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return The type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type The type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return The stop
     */
    public String getStop() {
        return stop;
    }

    /**
     * @param stop The stop
     */
    public void setStop(String stop) {
        this.stop = stop;
    }

    /**
     * @return The stopExtId
     */
    public String getStopid() {
        return stopExtId;
    }

    /**
     * @param stopid The stopid
     */
    public void setStopid(String stopid) {
        this.stopExtId = stopid;
    }

    /**
     * @return The stopExtId
     */
    public String getStopExtId() {
        return stopExtId;
    }

    /**
     * @param stopExtId The stopExtId
     */
    public void setStopExtId(String stopExtId) {
        this.stopExtId = stopExtId;
    }

    /**
     * @return The time
     */
    public String getTime() {

        // Cuts the time to its first five characters, so "14:05:00" becomes "14:05"; strings of
        // five characters or fewer come back unchanged, and an unset time throws
        // NullPointerException.
        return time.length() > 5 ? time.substring(0, 5): time;
    }

    /**
     * @param time The time
     */
    public void setTime(String time) {
        this.time = time;
    }

    /**
     * @return The date
     */
    public String getDate() {
        return date;
    }

    /**
     * @param date The date
     */
    public void setDate(String date) {
        this.date = date;
    }

    /**
     * @return The track
     */
    public String getTrack() {
        return track;
    }

    /**
     * @param track The track
     */
    public void setTrack(String track) {
        this.track = track;
    }

    /**
     * @return The reachable
     */
    public Boolean getReachable() {
        return reachable;
    }


    /**
     * @param reachable The reachable
     */
    public void setReachable(Boolean reachable) {
        this.reachable = reachable;
    }

    /**
     * @return The direction
     */
    public String getDirection() {
        return direction;
    }

    /**
     * @param direction The direction
     */
    public void setDirection(String direction) {
        this.direction = direction;
    }

    /**
     * @return The trainNumber
     */
    public String getTrainNumber() {
        return trainNumber;
    }

    /**
     * @param trainNumber The trainNumber
     */
    public void setTrainNumber(String trainNumber) {
        this.trainNumber = trainNumber;
    }
    /**
     * @return The trainCategory
     */
    public String getTrainCategory() {
        return trainCategory;
    }

    /**
     * @param trainCategory The trainCategory
     */
    public void setTrainCategory(String trainCategory) {
        this.trainCategory = trainCategory;
    }

    /**
     * Builds depTime from two strings: the date string, read as year, month and day separated by
     * "-", and the time string, read as hours and minutes separated by ":".
     */
    public void calcDate() {

        // Runs only once per object: after depTime is set, later setTime or setDate calls do not
        // change it.
        if(null == depTime) {
            Calendar calendar = Calendar.getInstance();

            // Only the first two parts are used, so "14:05:00" sets hour 14 and minute 5. A part
            // that is not a number throws NumberFormatException, and a string without ":" throws
            // ArrayIndexOutOfBoundsException.
            String[] zeit = time.split(":");
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(zeit[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(zeit[1]));

            String[] datum = date.split("-");
            Log.d("Muhhh", "calcDate: " + Arrays.toString(datum));
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(datum[2]));
            // Calendar months start at 0, so a month part of "03" becomes MONTH 2.
            calendar.set(Calendar.MONTH, Integer.parseInt(datum[1])-1);
            calendar.set(Calendar.YEAR, Integer.parseInt(datum[0]));

            // Snapshot of the calendar as a Date, kept for getDepTime and compareTo.
            depTime = calendar.getTime();
        }
    }

    public Date getDepTime() {
        return depTime;
    }

    /**
     * Alias for getName; both this pair and getName/setName read and write the same name field.
     */
    public String getTrainName() {
        return name;
    }

    public void setTrainName(String trainName) {
        this.name = trainName;
    }

    @Override
    public int compareTo(@NonNull Departure o) {
        // Parses both departures on demand so that neither depTime is null, then orders them by
        // instant, which puts the earliest first under an ascending sort.
        this.calcDate();
        o.calcDate();
        return this.depTime.compareTo(o.getDepTime());
    }
}
