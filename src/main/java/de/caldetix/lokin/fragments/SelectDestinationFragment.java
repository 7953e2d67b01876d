/*
 * Lists the stops after the boarding station as tappable entries and keeps only those whose time,
 * including live delay and day offset, still lies ahead, plus the journey's last stop. Tapping an
 * entry rebuilds the TimelineManager timeline from every stop of the journey with real dates,
 * marks the boarding and the final station, and stores train name, start date and the canceled and
 * special flags. It then works out a chat region for the chosen stop and a timestamp 90 minutes
 * after leaving the train. It sends that timestamp with the train name to the Quickblox service
 * and opens LoadChatFragment. The stop list and live data reach the fragment through fields set in
 * newInstance; all other inputs are in the arguments bundle.
 */
package de.caldetix.lokin.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.GeoPolyHelper;
import de.caldetix.lokin.helpers.LogHelper;
import de.caldetix.lokin.managers.HaconManager;
import de.caldetix.lokin.managers.MigrateCallback;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.QuickbloxWrapper;
import de.caldetix.lokin.managers.RetrofitError;
import de.caldetix.lokin.managers.TimelineManager;
import de.caldetix.lokin.managers.TrackingManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.model.json.Vector2D;
import de.caldetix.lokin.model.json.hacon.StationFinder;
import de.caldetix.lokin.model.json.hacon.StopLocation;
import de.caldetix.lokin.models.CountryCodes;
import de.caldetix.lokin.models.User;
import de.caldetix.lokin.models.hacon2.Stop;
import de.caldetix.lokin.models.realtime.ResultJourney;
import de.caldetix.lokin.models.timeline.TimelineStation;
import de.caldetix.lokin.models.wrapper.WQueryMap;
import de.caldetix.lokin.views.StopView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

/**
 *  Class for Select the destination station
 *
 */
public class SelectDestinationFragment extends BaseFragment {
    private static final String JUMP_IN_ID = "JUMP_IN_ID";
    private static final String JUMP_IN_DATE = "JUMP_IN_DATE";

    private static final String DEP_PLATFORM = "DEP_PLATFORM";
    private static final String TRAIN_NAME = "TRAIN_NAME";
    private static final String DELTA_DAY = "DELTA_DAY";

    private static final String ROOM_NAME_DATE = "ROOM_NAME_DATE";
    private static final String ROOM_NAME_TIME = "ROOM_NAME_TIME";
    private static final String TRAIN_CANCELED = "TRAIN_CANCELED";
    private static final String TRAIN_SPECIAL = "TRAIN_SPECIAL";
    /**
     * Read from ROOM_NAME_DATE in onViewCreated and parsed with the yyyy-MM-dd pattern in onClick.
     */
    private String dateRoomName;
    /**
     * Held only in a field, not in the arguments, so an instance recreated by the system has no
     * list.
     */
    private List<Stop> mJourneyList;
    /**
     * May be null; each delay lookup catches the NullPointerException and keeps a delay of 0.
     */
    private ResultJourney mLiveJourneyData;

    /**
     * Shows the next destination station
     *
     * @param collector        list of of all stations
     * @param jumpInId         the Entering id(departure)
     * @param jumpInDate       the Entering date
     * @param trainName        the trainname
     * @param depPlatform      the plattformname
     * @param roomDate         the roomname(date-part)
     * @param roomTime         the roomname(time-part)
     * @param canceled         true if this train is canceled, else false
     * @param special          was this train a special?
     * @param deltaDay         how many days to add after the planned departure time
     * @param liveJourneyData  live current {@link ResultJourney}
     * @return SelectDestinationFragment
     */

    public static SelectDestinationFragment newInstance(List<Stop> collector, String jumpInId, String jumpInDate,
                                                        String trainName, String depPlatform, String roomDate,
                                                        String roomTime, boolean canceled, boolean special, int deltaDay, ResultJourney liveJourneyData) {
        SelectDestinationFragment fragment = new SelectDestinationFragment();
        Bundle args = new Bundle();
        args.putString(JUMP_IN_ID, jumpInId);
        args.putString(JUMP_IN_DATE, jumpInDate);
        args.putString(TRAIN_NAME, trainName);
        args.putString(DEP_PLATFORM, depPlatform);
        args.putString(ROOM_NAME_DATE, roomDate);
        args.putString(ROOM_NAME_TIME, roomTime);
        args.putBoolean(TRAIN_CANCELED, canceled);
        args.putBoolean(TRAIN_SPECIAL, special);
        args.putInt(DELTA_DAY, deltaDay);

        fragment.setArguments(args);
        fragment.mJourneyList = collector;
        fragment.mLiveJourneyData = liveJourneyData;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_destination, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout list = (LinearLayout) view.findViewById(R.id.select_destination_container);
        final String jumpInId = getArguments().getString(JUMP_IN_ID);
        final SimpleDateFormat toRoomName = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        TrackingManager.trackScreen(mActivity, "ZIELBAHNHOF");
        dateRoomName = getArguments().getString(ROOM_NAME_DATE);
        if(isFragmentUIActive()) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Index of the first stop after the boarding station, e.g. boarding at index 2 gives
            // 3; if jumpInId matches no stop it stays 0 and every stop is a candidate.
            int startIndex = 0;
            for (int i = 0; i < mJourneyList.size(); i++) {
                if (mJourneyList.get(i).getStationID().equals(jumpInId)) {
                    startIndex = i + 1;
                    break;
                }
            }


            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Detached at once so a second tap cannot run the flow twice; the catch at the
                    // end reattaches it on failure.
                    view.setOnClickListener(null);
                    TimelineManager tlm = TimelineManager.getInstance();
                    // Cleared first because the whole journey is added again below.
                    tlm.reset();
                    Calendar calender = Calendar.getInstance();
                    // Starts at today plus DELTA_DAY; only the date counts, since each stop sets
                    // hour and minute itself.
                    calender.add(Calendar.DATE, getArguments().getInt(DELTA_DAY, 0));


                    // an hour smaller than the previous one means the journey passed midnight
                    int lastHour = Integer.parseInt(mJourneyList.get(0).getDepTime().split(":")[0]);
                    Date jumpOutDate = null;
                    for (Stop s : mJourneyList) {
                        Date arrival = null;
                        if (s.getArrTime() != null) {
                            String arrTimeSplit[] = s.getArrTime().split(":");
                            int hour = Integer.parseInt(arrTimeSplit[0]);
                            // Arrival and departure of a stop both advance lastHour, e.g.
                            // departure 23:40 followed by arrival 00:15 gives 0 < 23, so a day is
                            // added.
                            if (hour < lastHour) {
                                calender.add(Calendar.DATE, 1);
                            }
                            calender.set(Calendar.HOUR_OF_DAY, hour);
                            calender.set(Calendar.MINUTE, Integer.parseInt(arrTimeSplit[1]));
                            lastHour = hour;
                            arrival = calender.getTime();
                        }

                        Date departure = null;
                        if (s.getDepTime() != null) {
                            String depTime = s.getDepTime();
                            String[] depTimeSplit = depTime.split(":");
                            int hour = Integer.parseInt(depTimeSplit[0]);
                            if (hour < lastHour) {
                                calender.add(Calendar.DATE, 1);
                            }

                            calender.set(Calendar.HOUR_OF_DAY, hour);
                            calender.set(Calendar.MINUTE, Integer.parseInt(depTimeSplit[1]));
                            lastHour = hour;
                            departure = calender.getTime();
                        }

                        // When a stop has only one time, that time fills both arrival and
                        // departure.
                        if(arrival == null){
                            arrival = departure;
                        }
                        else if(departure == null){
                            departure = arrival;
                        }
                        TimelineStation addItem = tlm.addStation(s.getStationID(), s.getStationName(), null, arrival, departure);

                        Stop currentElement = null;
                        try {
                            // The tapped view is the text inside a StopView two levels up; that
                            // StopView holds the chosen stop. A ClassCastException leaves
                            // currentElement null, so no final station is set.
                            StopView holder = (StopView) ((View) view.getParent().getParent());
                            currentElement = holder.getStop();

                        } catch (ClassCastException e) {
                        }

                        // The boarding station takes the departure platform from the arguments and
                        // is registered as the boarding station.
                        if (s.getStationID().equals(jumpInId)) {
                            addItem.setTrack(getArguments().getString(DEP_PLATFORM));
                            tlm.setBoardingStation(addItem);
                        }
                        if (currentElement != null &&
                                currentElement.getStationID().equals(s.getStationID())) {
                            String[] selectTime;

                            if (s.getDepTime() != null) {
                                selectTime = currentElement.getDepTime().split(":");
                            } else {
                                selectTime = currentElement.getArrTime().split(":");
                            }
                            int delay = 0;
                            try {
                                delay = mLiveJourneyData.getStation(s.getStationName()).getArrivalDelay();
                            } catch (NullPointerException e) {
                            }
                            Calendar selected = Calendar.getInstance();
                            selected.set(Calendar.MINUTE, Integer.parseInt(selectTime[1]) + delay);
                            selected.set(Calendar.HOUR_OF_DAY, Integer.parseInt(selectTime[0]));
                            selected.add(Calendar.DAY_OF_YEAR, getArguments().getInt(DELTA_DAY));

                            Calendar calc = Calendar.getInstance();
                            try {
                                calc.setTime(toRoomName.parse(dateRoomName));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // The date of the chosen stop is kept for the chat timestamp further
                            // down.
                            jumpOutDate = arrival;
                            // For special trains the final station is set without an arrival
                            // track.
                            if (getArguments().getBoolean(TRAIN_SPECIAL)) {
                                tlm.setFinalStation(addItem);
                                continue;
                            }
                            addItem.setTrack(currentElement.getArrTrack());
                            tlm.setFinalStation(addItem);
                        }
                    }
                    // Falls back to "Zug-Chat" when the arguments carry no train name.
                    String zugName = getArguments().getString(TRAIN_NAME, "Zug-Chat");

                    // Runs after every station has been added, so the teasers see the full
                    // timeline.
                    tlm.postTeasers();
                    TimelineManager.getInstance().setTrainName(zugName);
                    TimelineManager.getInstance().setTrainStartDate(getArguments().getString(JUMP_IN_DATE, "01.01.2000"));
                    if (getArguments().getBoolean(TRAIN_CANCELED)) {
                        TimelineManager.getInstance().setTrainCanceled(true);
                    }else{
                        TimelineManager.getInstance().setTrainCanceled(false);
                    }
                    if (getArguments().getBoolean(TRAIN_SPECIAL)) {
                        TimelineManager.getInstance().setTrainSpecial(true);
                    }else{
                        TimelineManager.getInstance().setTrainSpecial(false);
                    }

                    // Any exception in this block, such as an unknown station id or a missing
                    // location, is printed and the click listener is reattached so the user can
                    // tap again.
                    try {
                        Stop selected = ((StopView) view.getParent().getParent()).getStop();
                        StationFinder finder = HaconManager.getInstance().getStations(mActivity);
                        StopLocation stopLocation = finder.getStationById(Integer.parseInt(selected.getStationID()));
                        // The chat name comes from the polygon region containing the stop;
                        // otherwise from its federal state, then from its country code.
                        // inPolyRegion tells LoadChatFragment which source was used.
                        String chatName = GeoPolyHelper.getRegionOfPoint(new Vector2D(stopLocation.getLongitude(), stopLocation.getLatitude()), mActivity);
                        boolean inPolyRegion = true;
                        if (chatName == null) {
                            inPolyRegion = false;
                            if (stopLocation.getFedState() != null) {
                                chatName = stopLocation.getFedState();
                            } else {
                                chatName = CountryCodes.getCountyStringByCode(stopLocation.getCountryCode());
                            }
                        }

                        // Arrival time is preferred; a stop without one uses its departure time.
                        String jumpOut = selected.getArrTime();
                        if (jumpOut == null) {
                            jumpOut = selected.getDepTime();
                        }
                        Calendar cal = Calendar.getInstance();
                        int jumpOutHour = Integer.parseInt(jumpOut.split(":")[0]);
                        int jumpOutMinute = Integer.parseInt(jumpOut.split(":")[1]);
                        int cHour = cal.get(Calendar.HOUR_OF_DAY);
                        // The date worked out for the final station is used; without one, a
                        // jump-out hour earlier than the current hour is taken as tomorrow, e.g.
                        // at 23:00 a stop at 01:10 means the next day.
                        if (jumpOutDate != null) {
                            cal.setTime(jumpOutDate);
                        } else if(jumpOutHour < cHour){
                            cal.add(Calendar.DATE,1);
                        }
                        cal.set(Calendar.HOUR_OF_DAY, jumpOutHour);
                        cal.set(Calendar.MINUTE, jumpOutMinute);

                        // The stay in the chat is 90 minutes past the jump-out time, e.g. 14:20
                        // becomes 15:50.
                        cal.add(Calendar.MINUTE, 90);

                        // Converted to seconds since the epoch.
                        long jumpOutTimeStamp = cal.getTimeInMillis() / 1000;
                        WQueryMap query = new WQueryMap();
                        // The timestamp goes into the external_user_id field and the train name
                        // into the website field; the same values are set on the local current
                        // user.
                        query.put("user[external_user_id]", jumpOutTimeStamp + "");
                        query.put("user[website]", zugName);

                        User cUser = UserManager.getInstance().getCurrentUser();
                        cUser.setLastBoardedTrain(zugName);
                        cUser.setTimeInTrain(jumpOutTimeStamp);
                        // Success and failure are both ignored, and the chat opens without waiting
                        // for the response.
                        QuickbloxWrapper.getInstance().getService().updateUserFields(QuickbloxManager.getInstance().getToken(), UserManager.getInstance().getCurrentUserId(), query).enqueue(new MigrateCallback<Void>() {
                            @Override
                            public void success(Void aVoid, Response response) {

                            }

                            @Override
                            public void failure(RetrofitError error) {

                            }
                        });


                        LogHelper.d("GeoTest", "Try to enter: " + chatName);
                        FragmentHelper.getInstance().addFragment(mActivity, LoadChatFragment.newInstance(chatName, zugName, inPolyRegion),zugName);

                    } catch (Exception e) {
                        e.printStackTrace();
                        view.setOnClickListener(this);
                    }


                }
            };

            // Builds the list: each stop's time, shifted by delay and day offset, is compared with
            // the current time.
            Calendar now = Calendar.getInstance();
            // as in onClick, an hour smaller than the previous one means the journey passed midnight
            int lastHour = Integer.parseInt(mJourneyList.get(0).getDepTime().split(":")[0]);
            // Also counted for stops before startIndex, so a stop shown later still gets the right
            // day, e.g. dep 22:50, 23:30, 00:20 gives 1 for the third stop.
            int passedMidnights = 0;
            for (int i = 0; i < mJourneyList.size(); i++) {
                Stop s = mJourneyList.get(i);
                String[] selectTime;
                // Departure time is preferred; a stop without one, such as the last stop, uses its
                // arrival time.
                if (s.getDepTime() != null) {
                    selectTime = s.getDepTime().split(":");
                } else {
                    selectTime = s.getArrTime().split(":");
                }
                int hour = Integer.parseInt(selectTime[0]);
                if (hour < lastHour) {
                    passedMidnights++;
                }
                lastHour = hour;
                if (i < startIndex) {
                    continue;
                }
                Calendar selected = Calendar.getInstance();
                int delay = 0;
                try {
                    delay = mLiveJourneyData.getStation(s.getStationName()).getArrivalDelay();
                } catch (NullPointerException e) {
                }
                // Minute plus delay may pass 59; the lenient Calendar carries it into the hour
                // once fields are resolved, e.g. 14:50 with delay 25 gives minute 75, which
                // becomes 15:15.
                selected.set(Calendar.MINUTE, Integer.parseInt(selectTime[1]) + delay);
                selected.set(Calendar.HOUR_OF_DAY, Integer.parseInt(selectTime[0]));
                selected.add(Calendar.DAY_OF_YEAR, getArguments().getInt(DELTA_DAY) + passedMidnights);


                // only stations still ahead are offered; the last one always is
                if (now.compareTo(selected) < 0 || i == mJourneyList.size() - 1) {

                    StopView element = new StopView(mActivity);
                    TextView text = (TextView) element.findViewById(R.id.select_destination_text);
                    text.setText(mJourneyList.get(i).getStationName());
                    // The Stop stored here is what onClick reads back through the tapped text's
                    // StopView.
                    element.setStop(mJourneyList.get(i));
                    list.addView(element);
                    text.setOnClickListener(onClick);
                    // Adds a divider after each entry except the journey's last stop.
                    if (i < mJourneyList.size() - 1) {
                        View divider = inflater.inflate(R.layout.select_destination_divider, list, false);
                        list.addView(divider);
                    }
                }

            }
        }
    }
}
