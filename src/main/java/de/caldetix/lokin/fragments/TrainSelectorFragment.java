/*
 * Lists the departures of one station within one hour of the day and lets the user pick a train,
 * which then opens SelectDestinationFragment. loadTrains does the work: a background AsyncTask
 * fetches the scheduled board from the HaCon service or reuses the map cached in HaconManager, and
 * can also fetch realtime data for the same hour. It then posts a runnable to the UI thread that
 * merges both sources, sorts them, and inflates a clickable row and a divider for each departure
 * whose type is listed in R.array.train_types. Tapping a row loads the train's stops, from the
 * HaCon journey when the departure has a journey reference and from the realtime journey
 * otherwise. onViewCreated must run before loadTrains, because rootView and instance are set
 * there.
 */
package de.caldetix.lokin.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.GsonBuilder;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.LogHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.ConfigManager;
import de.caldetix.lokin.managers.HaconManager;
import de.caldetix.lokin.managers.MigrateCallback;
import de.caldetix.lokin.managers.RetrofitError;
import de.caldetix.lokin.model.json.hacon.StationFinder;
import de.caldetix.lokin.models.hacon2.Departure;
import de.caldetix.lokin.models.hacon2.DepartureBoard;
import de.caldetix.lokin.models.hacon2.JourneyCollector;
import de.caldetix.lokin.models.hacon2.Stop;
import de.caldetix.lokin.models.realtime.RealtimeStop;
import de.caldetix.lokin.models.realtime.ResultDeparture;
import de.caldetix.lokin.models.realtime.ResultJourney;
import de.caldetix.lokin.models.realtime.Train;
import de.caldetix.lokin.views.NoInterceptScrollView;
import de.caldetix.lokin.views.ObservableScrollView;
import de.caldetix.lokin.webservices.HaCon2Webservice;
import de.caldetix.lokin.webservices.RealtimeWebservice;
import de.caldetix.lokin.webservices.WebserviceFactory;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

/**
 * Fragment for a single station and hour, normally hosted by PagerTrainSelectFragment, whose
 * shared scroller it updates while its own list scrolls.
 */
public class TrainSelectorFragment extends Fragment {

    /**
     * Argument key for the selected hour, which loadTrains compares against Calendar.HOUR_OF_DAY.
     */
    private static final String BASE_TIME = "BASE_TIME";
    /**
     * Argument key for the numeric station id; it is sent to HaCon as a string and is also part of
     * the cache key.
     */
    private static final String STATION_ID = "STATION_ID";
    /**
     * Argument key for the station name, used for the realtime board query and as the boarding
     * stop's name in the realtime-only path.
     */
    private static final String STATION_NAME = "STATION_NAME";
    /**
     * Argument key for the flag that moves an hour earlier than now to the next day instead of
     * keeping it on the current day.
     */
    private static final String FUTURE = "FUTURE";
    /**
     * Set in onAttach and used for UI-thread posting, the inflater service, dialogs and fragment
     * navigation.
     */
    private MainActivity mActivity;
    /**
     * Holds this fragment so the UI-thread runnable can pass it to isFragmentUiActive; it is set
     * in onViewCreated.
     */
    private Fragment instance;
    private View rootView;
    /**
     * Day offset of the shown board compared with today: -1, 0 or +1, set in doInBackground and
     * passed to SelectDestinationFragment.
     */
    private int mDeltaDay = 0;
    /**
     * Set to true only at the end of a full background pass, so loadTrains fills the container
     * once for each view.
     */
    private boolean isLoaded;


    /**
     * The arguments bundle carries the state, so the values survive fragment recreation; baseTime
     * is treated as an hour of day (0 to 23) throughout loadTrains.
     */
    public static TrainSelectorFragment newInstance(int baseTime, int stationId, String stationName, boolean future) {
        TrainSelectorFragment instance = new TrainSelectorFragment();
        Bundle args = new Bundle();
        args.putInt(BASE_TIME, baseTime);
        args.putInt(STATION_ID, stationId);
        args.putString(STATION_NAME, stationName);
        args.putBoolean(FUTURE, future);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the hosting activity is not a MainActivity, so
        // this fragment can only be attached there.
        this.mActivity = (MainActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view starts empty, so the flag is reset and the next loadTrains call fills it
        // again.
        isLoaded = false;
        return inflater.inflate(R.layout.trainfinder, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
        this.instance = this;
        final ObservableScrollView list = (ObservableScrollView) view.findViewById(R.id.boarding_train_selector_scroller);
        list.setOnScrollListener(new ObservableScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(final ObservableScrollView who, int l, int t, int oldl, int oldt) {
                // At the top of the list the pager's scroller is allowed vertical handling again;
                // once the list has moved it is blocked, so the inner list keeps the vertical
                // gesture.
                if (t == 0) {
                    PagerTrainSelectFragment.mScroller.setBlockY(false);
                } else {
                    PagerTrainSelectFragment.mScroller.setBlockY(true);
                }
            }

            @Override
            public void onEndScroll(final ObservableScrollView who) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the activity's tabs each time the fragment becomes visible again.
        NavigationHelper.getInstance().updateTabs(mActivity);
    }

    /**
     * Fills the container with departure rows for the selected station and hour. It does nothing
     * when the fragment's UI is not active or when rows are already loaded. Network work runs on
     * the thread pool and every view change is posted back to the UI thread.
     */
    public void loadTrains() {

        // Each early return in the background path leaves isLoaded false, so a later call, for
        // example from the retry button, runs the whole load again.
        if (!FragmentHelper.getInstance().isFragmentUiActive(this) || this.isLoaded) {
            return;
        }

        // format0 (yyyy-MM-dd) is the HaCon date form, format1 parses realtime day and month with
        // a full year, format2 (dd.MM.yy) is the realtime query date, and format3 gives the HH:mm
        // times passed on.
        final SimpleDateFormat format0 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        final SimpleDateFormat format1 = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        final SimpleDateFormat format2 = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        final SimpleDateFormat format3 = new SimpleDateFormat("HH:mm", Locale.getDefault());
        final boolean isFutureSearch = getArguments().getBoolean(FUTURE);
        // The calendar steps from yesterday to today to tomorrow, and each day's date is kept both
        // as a HaCon string and as a Date for the realtime query.
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        final String sPreDay = format0.format(cal.getTime());
        final Date prefDayDate = new Date(cal.getTimeInMillis());
        cal.add(Calendar.DATE, 1);
        final String sCurrentDay = format0.format(cal.getTime());
        final Date currentDayDate = new Date(cal.getTimeInMillis());
        cal.add(Calendar.DATE, 1);
        final String sNextDay = format0.format(cal.getTime());
        final Date nextDayDate = new Date(cal.getTimeInMillis());


        final View noTrains = rootView.findViewById(R.id.trainfinder_no_trains);
        final View error = rootView.findViewById(R.id.trainfinder_error);
        final View errorButton = rootView.findViewById(R.id.trainfinder_no_trains_button);
        final LinearLayout container = (LinearLayout) rootView.findViewById(R.id.boarding_train_selector_container);
        final ProgressBar loading = (ProgressBar) rootView.findViewById(R.id.trainfinder_loading);

        // Both values are read on the UI thread before the task starts, and the task uses these
        // final copies.
        final int selectedHour = getArguments().getInt(BASE_TIME);
        final int stationId = getArguments().getInt(STATION_ID);

        new GsonBuilder()
                .create();

        final HaCon2Webservice service = WebserviceFactory.createService(HaCon2Webservice.class, "https://dbrest.hafas.de/openapi/1.23/");
        final RealtimeWebservice liveDataService = WebserviceFactory.createService(RealtimeWebservice.class, RealtimeWebservice.URL_API);
        final LayoutInflater inflater = (LayoutInflater) this.mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // When the previous attempt ended in the error state, the error views are swapped for the
        // spinner before the new attempt starts.
        if (error.getVisibility() == View.VISIBLE) {
            error.setVisibility(View.GONE);
            errorButton.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
        }
        // The retry button hides the error views, shows the spinner and calls loadTrains again;
        // this works because the failure paths never set isLoaded.
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                error.setVisibility(View.GONE);
                errorButton.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                loadTrains();
            }
        });

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... t) {

                // The hour is zero-padded for the HaCon request, so 7 becomes "07:00". The cache
                // key below is not padded: hour 7 at station 42 gives "7:0042".
                final String time = String.format(Locale.getDefault(), "%02d:00", selectedHour);
                // The map from HaconManager is filled in place when empty and stored again below,
                // so a later load for the same hour and station skips the HaCon request.
                final HashMap<String, Departure> mTrains = HaconManager.getInstance().getDeparture(selectedHour + ":00" + stationId);
                DepartureBoard trainFinder;
                Response<DepartureBoard> response;

                // HaCon is queried only when the cache holds no departures for this key.
                if (mTrains.size() == 0) {

                    // Example of the day choice: at 01 o'clock, with hour 23 and no future flag,
                    // yesterday's 23:00 is requested; at 22 o'clock, with hour 6 and the future
                    // flag, tomorrow's 06:00 is requested; any other case uses today.
                    final int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    try {

                        if (now < selectedHour && !isFutureSearch) {
                            LogHelper.d("#23534", "selected time: " + sPreDay + " (prev day)");
                            response = service.getTrainsLike(stationId + "", time, sPreDay).execute();
                        } else if (now > selectedHour && isFutureSearch) {
                            LogHelper.d("#23534", "selected time: " + sNextDay + " (next day)");
                            response = service.getTrainsLike(stationId + "", time, sNextDay).execute();
                        } else {
                            LogHelper.d("#23534", "selected time: " + sCurrentDay + " (current day)");
                            response = service.getTrainsLike(stationId + "", time, sCurrentDay).execute();
                        }

                        // An unsuccessful response or a missing body shows the error and retry
                        // button only when no rows are on screen yet. Rows from an earlier load
                        // stay visible.
                        if (!response.isSuccessful() || response.body() == null) {
                            // The UI changes are posted to the UI thread because doInBackground
                            // runs on a worker thread; the catch keeps a view that has gone away
                            // from failing this runnable.
                            TrainSelectorFragment.this.mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        loading.setVisibility(View.GONE);
                                        if (container.getChildCount() == 0) {
                                            error.setVisibility(View.VISIBLE);
                                            errorButton.setVisibility(View.VISIBLE);
                                        }
                                        container.requestLayout();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        return null;
                        }

                        trainFinder = response.body();

                    } catch (final IOException error1) {
                        // A network IOException shows the "no trains" view instead of the retry
                        // button used for an unsuccessful response.
                        TrainSelectorFragment.this.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    loading.setVisibility(View.GONE);
                                    noTrains.setVisibility(View.VISIBLE);
                                    container.requestLayout();
                                } catch (Exception e) {
                                }
                            }
                        });
                        return null;
                    }

                    try {

                        // Departure times are "HH:mm" and only the hour is compared. For hour 14,
                        // "14:05" and "14:50" are kept, and the first "15:00" ends the loop, so
                        // only the leading run of entries in the selected hour is stored. Entries
                        // with the same name, direction and time overwrite one another.
                        for(Departure d: trainFinder.getDeparture()) {
                            if(Integer.parseInt(d.getTime().split(":")[0]) == selectedHour) {
                                mTrains.put(d.getTrainName() + d.getDirection() + d.getTime(), d);
                            } else {
                                break;
                            }
                        }

                    } catch (NullPointerException e) {
                        // A missing departure list or a missing field in the body ends up here and
                        // is shown as "no trains".
                        LogHelper.e("TrianSelect", "Error: ", e);
                        TrainSelectorFragment.this.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    loading.setVisibility(View.GONE);
                                    noTrains.setVisibility(View.VISIBLE);
                                    container.requestLayout();
                                } catch (Exception e) {
                                }
                            }
                        });
                        return null;
                    }

                }

                // The map is written back whether it was just filled or came from the cache.
                HaconManager.getInstance().setDeparture(selectedHour + ":00" + stationId, mTrains);

                String tmp;
                final int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

                // The same rule that chose the HaCon request day picks the realtime query date
                // here, in dd.MM.yy form, and records the offset in mDeltaDay.
                if (now < selectedHour && !isFutureSearch) { // selected hour lies on the previous day
                    tmp = format2.format(prefDayDate);
                    TrainSelectorFragment.this.mDeltaDay = -1;
                } else if (now > selectedHour && isFutureSearch) { // selected hour lies on the next day
                    tmp = format2.format(nextDayDate);
                    TrainSelectorFragment.this.mDeltaDay = +1;
                } else {
                    tmp = format2.format(currentDayDate);
                    TrainSelectorFragment.this.mDeltaDay = 0;
                }

                final String date = tmp;
                // The default is an empty train list, so a failed or disabled realtime request
                // leaves the merge loop below with nothing to do.
                ResultDeparture _tmp = new ResultDeparture();
                _tmp.setTrains(new ArrayList<Train>());
                final ResultDeparture liveData;
                if (ConfigManager.getInstance().getConfig().isRealTimeDataEnabled()) {
                    try {
                        // The realtime board is requested for the whole selected hour, from HH:00
                        // to HH:59 on the chosen date.
                        Response<ResultDeparture> _response = liveDataService
                                .getDepature(TrainSelectorFragment.this.getArguments().getString(STATION_NAME),
                                        String.format("%s %02d:00", date, selectedHour),
                                        String.format("%s %02d:59", date, selectedHour)).execute();

                        // The default empty result is kept unless the response is successful and
                        // has a body; exceptions are only printed.
                        if (_response.isSuccessful() && _response.body() != null) {
                            _tmp = _response.body();
                        }

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    liveData = _tmp;
                } else {
                    // With realtime data switched off, an empty result is used, so only HaCon
                    // departures are shown.
                    liveData = new ResultDeparture();
                    liveData.setTrains(new ArrayList<Train>());
                }

                final ResultDeparture finalLiveData = liveData;
                ResultDeparture departure = finalLiveData;
                TrainSelectorFragment.this.mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The runnable can run after the fragment has been detached, and
                        // getResources and the views used below need it to still be active.
                        if (!FragmentHelper.getInstance().isFragmentUiActive(instance)) { // fragment may be gone by now
                            return;
                        }

                        // The station finder can be null; later station id lookups are skipped in
                        // that case.
                        StationFinder finder = HaconManager.getInstance().getStations(TrainSelectorFragment.this.mActivity);
                        List<Departure> list = new ArrayList<Departure>(mTrains.values());

                        // The length is taken before the loop, so each live train is compared only
                        // with the HaCon departures and not with the live-only entries added
                        // during the loop.
                        int listLength = list.size();
                        for (Train t : departure.getTrains()) {

                            // train names may contain double spaces, so normalize them before comparing

                            boolean include = false;

                            for (int i = 0; i < listLength; i++) {
                                if (t.getTrainId().trim().toLowerCase().equals(
                                        list.get(i).getTrainName().replace("  ", " ").trim().toLowerCase())) {
                                    include = true;
                                    // Every matching HaCon departure takes the live platform as
                                    // its track; the loop does not stop at the first match.
                                    list.get(i).setTrack(t.getPlatform());
                                }
                            }

                            if (!include) {
                                // A live train with no HaCon match becomes a new Departure. Its
                                // null journey reference sends a tap down the realtime-only path,
                                // and its null stop id causes the "Sonderzug" label below.
                                Departure d = new Departure();
                                String[] split = t.getDepature().split(" ");

                                // convert the live data date format to the HaCon date format
                                try {
                                    // Only the first six characters of the live date, the day and
                                    // month with their dots, are kept; the current year is
                                    // appended so format1 can parse it, and format0 turns it into
                                    // the HaCon form.
                                    d.setDate(format0.format(format1.parse(split[0].substring(0, 6) + Calendar.getInstance().get(Calendar.YEAR))));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                d.setDirection(t.getDirection());
                                d.setTrainName(t.getTrainId());
                                d.setJourneyDetailRef(null);
                                // The live departure string is "date time", so the second part
                                // after splitting on a space is the time.
                                d.setTime(split[1]);
                                d.setStopid(null);
                                d.calcDate();
                                d.setTrack(t.getPlatform());
                                list.add(d);
                            }
                        }

                        // Sorted by Departure's natural ordering, so live-only trains are placed
                        // among the scheduled ones.
                        Collections.sort(list);

                        // Checked again just before getResources is called, which needs the
                        // fragment to be attached.
                        if (!FragmentHelper.getInstance().isFragmentUiActive(instance)) { // fragment may be gone by now
                            return;
                        }

                        final String[] validTrains = getResources().getStringArray(R.array.train_types);

                        for (Departure d : list) {
                            // The first word of the train name, upper-cased, must appear exactly
                            // in train_types; "xyz 12" is kept only if "XYZ" is listed.
                            String trainType = d.getTrainName().split(" ")[0].toUpperCase();
                            if (inInArray(trainType, validTrains)) {
                                final View element = inflater.inflate(R.layout.item_trainfinder, container, false);
                                ((TextView) element.findViewById(R.id.item_trianfinder_time)).setText(d.getTime());
                                ((TextView) element.findViewById(R.id.item_trainfinder_dest)).setText(d.getDirection());

                                // getResources throws IllegalStateException once the fragment is
                                // detached; in that case the chat name is left empty and the row
                                // is still built.
                                try {
                                    ((TextView) element.findViewById(R.id.item_trainfinder_chatname)).setText(String.format(getResources().getString(R.string.chat_name), d.getTrainName()));
                                } catch (IllegalStateException e) {
                                }

                                // Recorded for the row and passed to SelectDestinationFragment
                                // when it is tapped.
                                boolean caceled = false;

                                // This match trims both names and collapses double spaces but is
                                // case-sensitive. A cancelled train shows the cancel badge, and a
                                // positive delay shows for example "+5 Min".
                                for (Train t : departure.getTrains()) {
                                    if (d.getTrainName().replace("  ", " ").trim().equals(t.getTrainId().replace("  ", " ").trim())) {
                                        if (!t.isOk()) {
                                            element.findViewById(R.id.item_trainfinder_canceled).setVisibility(View.VISIBLE);
                                            caceled = true;

                                        } else if (t.getDiff() > 0) {
                                            ((TextView) element.findViewById(R.id.item_trianfinder_time_diff)).setText("+" + t.getDiff() + " Min");
                                        }

                                    }
                                }

                                final boolean fCanceled = caceled;

                                // A null stop id marks a live-only departure; the cancel badge is
                                // reused with the text "Sonderzug", and the stop id is looked up
                                // by the board's station name when a finder is available.
                                if (d.getStopid() == null) {
                                    element.findViewById(R.id.item_trainfinder_canceled).setVisibility(View.VISIBLE);
                                    ((TextView) element.findViewById(R.id.item_trainfinder_canceled)).setText("Sonderzug");

                                    if (finder != null) {
                                        d.setStopid(finder.getStationIdByName(departure.getStationName()) + "");
                                    }
                                }


                                // The row is added before its click listener is set; the listener
                                // only reads x and the views captured above.
                                element.setBackgroundResource(R.drawable.tab_selector);
                                container.addView(element);
                                final Departure x = d;
                                element.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View view) {
                                        // Taps are ignored while the shared
                                        // NoInterceptScrollView.mClick flag is false or while the
                                        // loading spinner is visible.
                                        if (!NoInterceptScrollView.mClick || loading.getVisibility() == View.VISIBLE) {
                                            return;
                                        }

                                        // The listener is removed so repeated taps cannot start
                                        // several lookups. The failure paths put it back through
                                        // rowClick, while success leaves the row inactive.
                                        view.setOnClickListener(null);
                                        // The dialog stays until one of the callbacks below
                                        // dismisses it.
                                        final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, "Überprüfe Zug-Chat...");
                                        // A HaCon journey reference gives the full stop list from
                                        // HaCon; without one, the stops are built from the
                                        // realtime journey.
                                        if (x.getJourneyDetailRef() != null) {

                                            String ref = x.getJourneyDetailRef().getRef();
                                            // The listener keeps a reference to itself so the
                                            // failure paths can reattach it.
                                            View.OnClickListener rowClick = this;
                                            service.getJourney(ref).enqueue(new MigrateCallback<JourneyCollector>() {
                                                @Override
                                                public void success(JourneyCollector journeyCollector, retrofit2.Response response) {


                                                    // The HaCon stop list is passed unchanged to
                                                    // SelectDestinationFragment on both outcomes of the
                                                    // realtime request.
                                                    List<Stop> stops = journeyCollector.getStops().getStop();
                                                    Calendar arrBefore0 = Calendar.getInstance();
                                                    arrBefore0.add(Calendar.HOUR_OF_DAY, -3);

                                                    Calendar jumpInTime = Calendar.getInstance();
                                                    // calcDate is called before getDepTime is read;
                                                    // jIntH is the boarding hour used below to move the
                                                    // first departure across midnight.
                                                    x.calcDate();
                                                    jumpInTime.setTime(x.getDepTime());
                                                    int jIntH = jumpInTime.get(Calendar.HOUR_OF_DAY);

                                                    Calendar lastArriveTime = Calendar.getInstance();
                                                    try {
                                                        // x's date is parsed as yyyy-MM-dd to get midnight
                                                        // of the travel day. If parsing fails, the calendar
                                                        // keeps the current time.
                                                        lastArriveTime.setTime(format0.parse(x.getDate()));
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }

                                                    // Parsed with format0, the travel date gives
                                                    // midnight of that day, to which the first stop's
                                                    // departure time is added.
                                                    Calendar firstDepatureTime = Calendar.getInstance();
                                                    try {
                                                        firstDepatureTime.setTime(format0.parse(x.getDate()));
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }

                                                    // An empty stop list is handled like a network
                                                    // error: the dialog closes, the row can be tapped
                                                    // again, and an alert is shown.
                                                    if (stops.size() == 0) {
                                                        progressDialog.dismiss();
                                                        view.setOnClickListener(rowClick);
                                                        new AlertDialog.Builder(MainActivity.getInstance())
                                                                .setTitle("Hinweis")
                                                                .setMessage("Es ist ein Fehler aufgetreten.\nBitte überprüfe Deine Internetverbindung.")
                                                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int worum) {
                                                                        dialog.cancel();
                                                                    }
                                                                })
                                                                .setIcon(android.R.drawable.ic_dialog_alert).show();
                                                    } else {


                                                        String[] tmp = stops.get(stops.size() - 1).getArrTime().split(":");
                                                        lastArriveTime.add(Calendar.MINUTE, Integer.parseInt(tmp[1]));
                                                        lastArriveTime.add(Calendar.HOUR_OF_DAY, Integer.parseInt(tmp[0]));
                                                        if (Integer.parseInt(tmp[0]) < jIntH) {
                                                            lastArriveTime.add(Calendar.DATE, +1);
                                                        }

                                                        // tmp now holds the first stop's "HH:mm" departure,
                                                        // added to the travel date's midnight.
                                                        tmp = stops.get(0).getDepTime().split(":");
                                                        firstDepatureTime.add(Calendar.MINUTE, Integer.parseInt(tmp[1]));
                                                        firstDepatureTime.add(Calendar.HOUR_OF_DAY, Integer.parseInt(tmp[0]));
                                                        // A first departure hour later than the boarding
                                                        // hour means the train started the day before:
                                                        // boarding at 00:30 with a first stop at "23:10"
                                                        // gives 23:10 on the previous day.
                                                        if (Integer.parseInt(tmp[0]) > jIntH) {
                                                            firstDepatureTime.add(Calendar.DATE, -1);
                                                        }

                                                        // The adjusted origin departure provides both the
                                                        // date and the HH:mm time passed on.
                                                        final Date locDepJ = firstDepatureTime.getTime();
                                                        // The realtime journey is optional on this path: on
                                                        // success it is passed on, and on failure the same
                                                        // fragment opens with null in its place.
                                                        liveDataService.getJourney(x.getTrainName(), x.getDate()).enqueue(new MigrateCallback<ResultJourney>() {
                                                            @Override
                                                            public void success(ResultJourney j, retrofit2.Response response) {
                                                                progressDialog.dismiss();
                                                                FragmentHelper.getInstance().addFragment(mActivity, SelectDestinationFragment
                                                                        .newInstance(
                                                                                stops,
                                                                                x.getStopid(),
                                                                                x.getDate(),
                                                                                x.getTrainName(),
                                                                                x.getTrack(),
                                                                                format0.format(locDepJ),
                                                                                format3.format(locDepJ),
                                                                                fCanceled,
                                                                                false,
                                                                                TrainSelectorFragment.this.mDeltaDay,
                                                                                j
                                                                        ), "Zielbahnhof");


                                                            }

                                                            @Override
                                                            public void failure(RetrofitError error) {
                                                                progressDialog.dismiss();
                                                                FragmentHelper.getInstance().addFragment(mActivity, SelectDestinationFragment
                                                                        .newInstance(
                                                                                stops,
                                                                                x.getStopid(),
                                                                                x.getDate(),
                                                                                x.getTrainName(),
                                                                                x.getTrack(),
                                                                                format0.format(locDepJ),
                                                                                format3.format(locDepJ),
                                                                                fCanceled,
                                                                                false,
                                                                                TrainSelectorFragment.this.mDeltaDay,
                                                                                null
                                                                        ), "Zielbahnhof");
                                                            }
                                                        });

                                                    }
                                                }

                                                @Override
                                                public void failure(RetrofitError error) {
                                                    // A failed HaCon journey request hides the spinner,
                                                    // shows an alert and reattaches the row listener, so
                                                    // the row can be tapped again.
                                                    loading.setVisibility(View.GONE);
                                                    progressDialog.dismiss();
                                                    new AlertDialog.Builder(MainActivity.getInstance())
                                                            .setTitle("Hinweis")
                                                            .setMessage("Es ist ein Fehler aufgetreten.\nBitte überprüfe Deine Internetverbindung.")
                                                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int worum) {
                                                                    dialog.cancel();
                                                                }
                                                            })
                                                            .setIcon(android.R.drawable.ic_dialog_alert).show();

                                                    view.setOnClickListener(rowClick);
                                                }
                                            });
                                        } else {
                                            View.OnClickListener rowClick = this;
                                            liveDataService.getJourney(x.getTrainName(), x.getDate()).enqueue(new MigrateCallback<ResultJourney>() {
                                                @Override
                                                public void success(final ResultJourney j, retrofit2.Response response) {
                                                    progressDialog.dismiss();
                                                    loading.setVisibility(View.GONE);
                                                    // Realtime stop times come as "dd.MM.yy HH:mm" and
                                                    // are reduced to HH:mm with format3.
                                                    SimpleDateFormat imformat00 = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());

                                                    List<Stop> list = new ArrayList<Stop>();
                                                    int idx = 0;
                                                    // The boarding station, built from the arguments and
                                                    // x, takes route index 0, so the realtime stops are
                                                    // numbered from 1.
                                                    Stop tmp = new Stop();
                                                    boolean stationFound = false;
                                                    tmp.setDepTime(format3.format(x.getDepTime()));
                                                    tmp.setRouteIdx(idx++);
                                                    tmp.setStationName(TrainSelectorFragment.this.getArguments().getString(STATION_NAME));
                                                    tmp.setStationID(x.getStopid());


                                                    for (RealtimeStop rs : j.getStops()) {
                                                        // The boarding station is looked for by exact name
                                                        // among the realtime stops.
                                                        if (rs.getStation().equals(tmp.getStationName())) {
                                                            stationFound = true;
                                                        }

                                                        Date time = null;
                                                        Stop s = new Stop();

                                                        if (rs.getArrival() != null) {
                                                            try {
                                                                time = imformat00.parse(rs.getArrival());
                                                            } catch (ParseException e) {
                                                                e.printStackTrace();
                                                            }
                                                            s.setArrTime(format3.format(time));
                                                        }

                                                        if (rs.getDeparture() != null) {
                                                            try {
                                                                time = imformat00.parse(rs.getDeparture());
                                                            } catch (ParseException e) {
                                                                e.printStackTrace();
                                                            }
                                                            s.setDepTime(format3.format(time));
                                                        }

                                                        s.setRouteIdx(idx++);
                                                        s.setStationName(rs.getStation());
                                                        // Without a finder, stops keep no station id.
                                                        if (finder != null) {
                                                            s.setStationID(finder.getStationIdByName(rs.getStation()) + "");
                                                        }

                                                        list.add(s);

                                                    }

                                                    // The boarding station is put first only when the
                                                    // realtime journey does not already contain it.
                                                    if (!stationFound) {
                                                        list.add(0, tmp);
                                                    }

                                                    // The realtime path passes true where the HaCon path
                                                    // passes false, and the last stop's arrival time
                                                    // where the HaCon path passes the origin departure
                                                    // time.
                                                    FragmentHelper.getInstance().addFragment(mActivity, SelectDestinationFragment.newInstance(
                                                            list,
                                                            x.getStopid(),
                                                            x.getDate(),
                                                            x.getTrainName(),
                                                            x.getTrack(),
                                                            format0.format(x.getDepTime()),
                                                            list.get(list.size() - 1).getArrTime(),
                                                            fCanceled,
                                                            true,
                                                            TrainSelectorFragment.this.mDeltaDay,
                                                            j
                                                    ), "Zielbahnhof");

                                                }

                                                @Override
                                                public void failure(RetrofitError error) {
                                                    // The row listener is put back here; unlike the
                                                    // HaCon failure path, the loading spinner is not
                                                    // changed.
                                                    progressDialog.dismiss();
                                                    new AlertDialog.Builder(MainActivity.getInstance())
                                                            .setTitle("Hinweis")
                                                            .setMessage("Es ist ein Fehler aufgetreten.\nBitte überprüfe Deine Internetverbindung.")
                                                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int worum) {
                                                                    dialog.cancel();
                                                                }
                                                            })
                                                            .setIcon(android.R.drawable.ic_dialog_alert).show();

                                                    view.setOnClickListener(rowClick);
                                                }
                                            });

                                        }
                                    }
                                });

                                // A divider follows every row, so the last child is always a
                                // divider once any row has been added.
                                final View divider = inflater.inflate(R.layout.item_trainfinder_divider, container, false);
                                container.addView(divider);
                            }
                        }

                        try {
                            // Removes the trailing divider; with no rows the index is -1, which is
                            // why the call is wrapped.
                            container.removeViewAt(container.getChildCount() - 1);
                        } catch (NullPointerException e) {
                        }

                        loading.setVisibility(View.GONE);
                        // An empty container after filtering shows the "no trains" view instead of
                        // a blank list.
                        if (container.getChildCount() == 0) {
                            noTrains.setVisibility(View.VISIBLE);
                        }
                        container.requestLayout();
                    }
                });

                // Set on the worker thread after the runnable is posted, so it can become true
                // before the rows appear; a second call in that window still returns early.
                isLoaded = true;
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * Linear search with exact, case-sensitive equals; an empty array always returns false.
     */
    private boolean inInArray(String v, String[] arr) {
        boolean in = false;
        for (String t : arr) {
            if (t.equals(v)) {
                in = true;
                break;
            }
        }
        return in;
    }
}
