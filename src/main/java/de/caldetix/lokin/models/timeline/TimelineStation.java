/*
 * Timeline entry of Type STATION for a stop on the route. The inherited time is the scheduled
 * arrival, while the departure time, track, id, per-stop delays and a checked flag are kept here.
 * Delays are in minutes and start at 0. getArrivalTime and getDepartureTime add them only when
 * withDelay is true, leaving the stored times unchanged. isInTimeRange compares against those
 * delayed times.
 */
package de.caldetix.lokin.models.timeline;

import java.util.Calendar;
import java.util.Date;

public class TimelineStation extends TimelineItem {
    private String mId;
    private String mName;
    private String mTrack;
    private Date mDepartureTime;
    private int mArrivalDelay;
    private int mDepartureDelay;
    private boolean mChecked;

    public TimelineStation(String id, String name, String track, Date arrivalTime, Date departureTime) {
        super(Type.STATION, arrivalTime);
        mId = id;
        mName = name;
        mTrack = track;
        mDepartureTime = departureTime;
        mArrivalDelay = 0;
        mDepartureDelay = 0;
        mChecked = false;
    }

    /**
     * Both bounds are exclusive and include the delays. With arrival 10:00 delayed 2 minutes and
     * departure 10:05 delayed 2, a date of 10:04 is inside, while exactly 10:02 or 10:07 is not.
     * The method returns false when either scheduled time is null.
     */
    public boolean isInTimeRange(Date date) {
        if (getArrivalTime(false) == null || getDepartureTime(false) == null) return false;
        if (date.after(getArrivalTime(true)) && date.before(getDepartureTime(true))) {
            return true;
        }
        return false;
    }

    public String getId() {
        if (mId.equals("8098160")){ // station id 8098160 is reported as 8011160
            return "8011160";
        }
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getTrack() {
        return mTrack;
    }

    public String getTrackString() {
        return " - Gleis " + mTrack;
    }

    public void setTrack(String track) {
        mTrack = track;
    }

    public Date getArrivalTime(boolean withDelay) {
        return withDelay ? getTimeWithDelay(getTime(), mArrivalDelay) : getTime();
    }

    public void setArrivalTime(Date time) {
        setTime(time);
    }

    public Date getDepartureTime(boolean withDelay) {
        return withDelay ? getTimeWithDelay(mDepartureTime, mDepartureDelay) : mDepartureTime;
    }

    public void setDepartureTime(Date time) {
        mDepartureTime = time;
    }

    /**
     * Adds the delay in minutes through a Calendar in the default time zone and locale, so a
     * negative delay moves the time earlier. The time argument must not be null.
     */
    private Date getTimeWithDelay(Date time, int delay) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        calendar.add(Calendar.MINUTE, delay);
        return calendar.getTime();
    }

    public int getArrivalDelay() {
        return mArrivalDelay;
    }

    public void setArrivalDelay(int delay) {
        mArrivalDelay = delay;
    }

    public int getDepartureDelay() {
        return mDepartureDelay;
    }

    public void setDepartureDelay(int delay) {
        mDepartureDelay = delay;
    }

    public String getDelayString(int delay) {
        return " +" + delay + "m";
    }


    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }
}
