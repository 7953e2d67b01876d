/*
 * Lets the user pick a station, either from the device location or by manual search, and then
 * opens PagerTrainSelectFragment. onViewCreated takes the geo path when location permission,
 * enabled location services and a network provider are all present and the arguments do not cancel
 * it. On that path a recent fix navigates at once; otherwise startLocationLookup feeds location
 * updates into LocationHelper while mPollingLocation checks their age every 800 ms. The manual
 * path filters the station list by the typed prefix and shows recently chosen stations, which
 * showPageViewer stores in SharedPreferences. onPause halts polling and updates, and onResume
 * restarts them if a lookup had begun.
 */
package de.caldetix.lokin.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.caldetix.lokin.R;
import de.caldetix.lokin.adapters.FindStationResultAdapter;
import de.caldetix.lokin.helpers.DialogHelper;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.LocationHelper;
import de.caldetix.lokin.helpers.LogHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.HaconManager;
import de.caldetix.lokin.model.json.hacon.StationFinder;
import de.caldetix.lokin.model.json.hacon.StopLocation;
import de.caldetix.lokin.models.FragmentUI;
import de.caldetix.lokin.models.prefs.LastStaion;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class BoardingFragment extends BaseFragment {

    /**
     * Argument keys written by newInstance and read back in onViewCreated; a missing key reads as
     * false.
     */
    private final static String CANCEL_GEO = "CANCEL_GEO";
    private final static String SHOW_HINT = "SHOW_HINT";
    private SharedPreferences mPrefs;
    private FindStationResultAdapter mResultAdapter;
    /**
     * The backing list shared with mResultAdapter. It is cleared and refilled in place, so the
     * adapter keeps the same instance and only needs notifyDataSetChanged.
     */
    private ArrayList<StopLocation> mElementList;
    private LinearLayout mLastStations;
    private ListView mListView;
    private Handler mHandler;
    private EditText input;

    /**
     * Counts runs of mPollingLocation. startLocationLookup does not reset it, so a lookup
     * restarted from onResume continues the earlier count.
     */
    private int mPollCount = 0;
    /**
     * Set by startLocationLookup and cleared in onDestroyView; onResume restarts the lookup only
     * while this is set.
     */
    private boolean mLookupStarted = false;

    /**
     * Each run either navigates, gives up with a fallback, or reposts itself 800 ms later. When
     * mKeepPolling is false the run does nothing and does not repost, which ends the chain.
     */
    private Runnable mPollingLocation = new Runnable() {
        @Override
        public void run() {
            if (mKeepPolling) {
                mPollCount++;
                // 5000 * 60 * 10 = 3,000,000 ms, so a fix younger than 50 minutes counts as
                // current. The same window is used in onViewCreated.
                if (System.currentTimeMillis() - LocationHelper.getInstance().getLastUpdate() < 5000 * 60 * 10) {
                    //location ist aktuell
                    FragmentHelper.getInstance().baseFragment(mActivity, PagerTrainSelectFragment.newInstance(0, "Zug 12345", true), "Zug-Chat wählen");
                } else {
                    // Polling gives up on the 19th run, because the count must exceed 18. At 800
                    // ms per run that is about 19 × 800 = 15,200 ms after the lookup started.
                    if (mPollCount > 18) {
                        //keiner Location nach 15 Sekunden
                        Location last = SmartLocation.with(mActivity)
                                .location()
                                .getLastLocation();
                        // A last known location is stored in LocationHelper before navigating, so
                        // later freshness checks see it as current.
                        if (last != null) {

                            LocationHelper.getInstance().updateLocation(last);

                            // location ist via googlePlay bekannt
                            FragmentHelper.getInstance()
                                    .baseFragment(mActivity, PagerTrainSelectFragment.newInstance(0, "Zug 12345", true), "Zug-Chat wählen");
                        } else {
                            // location is ganz unbekannt
                            DialogHelper.errorDialog("Deine aktuelle Position konnte nicht ermittelt werden. Finde Deinen Bahnhof über die manuelle Suche.", new Runnable() {
                                @Override
                                public void run() {
                                    LogHelper.e("LOCATION", "TIMEOUT");
                                    // The replacement is built with cancelGeo true, so it skips
                                    // the geo path. Linking it to the MEIN_ZUGCHAT menu item makes
                                    // that item open manual search as well.
                                    FragmentUI nonGeoBoarding = new FragmentUI(BoardingFragment.newInstance(true, false), "Bahnhof suchen");
                                    FragmentHelper.getInstance().baseFragment(mActivity, nonGeoBoarding);
                                    FragmentHelper.getInstance().getMenuItemByIdentifier(FragmentHelper.mFragments.MEIN_ZUGCHAT).setLinkedFragment(nonGeoBoarding);
                                }
                            });
                        }
                    } else {
                        mHandler.postDelayed(mPollingLocation, 800);
                    }
                }
            }
        }
    };
    /**
     * Starts true. onPause sets it false so a queued poll exits without reposting, and
     * startLocationLookup sets it true again.
     */
    private boolean mKeepPolling = true;

    /**
     * cancelledGeoBoarding true forces manual search and adds a retry button to the navigation
     * bar; hint true shows the geo hint view.
     */
    public static BoardingFragment newInstance(boolean cancelledGeoBoarding, boolean hint) {
        BoardingFragment fragment = new BoardingFragment();
        Bundle args = new Bundle();
        args.putBoolean(CANCEL_GEO, cancelledGeoBoarding);
        args.putBoolean(SHOW_HINT, hint);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_boarding, container, false);
    }

    /**
     * Set only when the geo path is taken. onResume then skips loadLastStations, because that list
     * is hidden on this path.
     */
    private boolean tryGetLocation = false;

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The Handler is created here, on the main thread, so polling runs are delivered on the UI
        // thread and may touch views and fragments.
        mHandler = new Handler();

        mLastStations = (LinearLayout) view.findViewById(R.id.boarding_last_stations);
        final View gpsLookUp = view.findViewById(R.id.boarding_gps_lookup);

        gpsLookUp.setVisibility(View.GONE);
        view.findViewById(R.id.boarding_headline).setVisibility(View.VISIBLE);

        input = (EditText) view.findViewById(R.id.boarding_input);
        final View inputWrapper = view.findViewById(R.id.boarding_input_wrapper);

        mElementList = new ArrayList<>();
        mResultAdapter = new FindStationResultAdapter(mActivity, mElementList, input);
        mListView = (ListView) view.findViewById(R.id.boarding_result_list_view);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StopLocation stop = mResultAdapter.getItem(position);
                showPageViewer(stop.getStationId(), stop.getStationName());
                NavigationHelper.getInstance().closeKeyboard(mActivity, input);
            }
        });
        mListView.setAdapter(mResultAdapter);

        final View inputCancel = view.findViewById(R.id.boarding_input_cancel);

        mPrefs = mActivity.getSharedPreferences(mActivity.getPackageName(), Context.MODE_PRIVATE);
        // The station list is loaded once per view; the text watcher below captures it and filters
        // it on every edit.
        final StationFinder stations = HaconManager.getInstance().getStations(mActivity);
        boolean cancelGeo = false;
        boolean showHint = false;

        NavigationHelper.getInstance().setUserActivityOnClickListener(mActivity);

        if (getArguments() != null) {
            cancelGeo = getArguments().getBoolean(CANCEL_GEO, false);
            showHint = getArguments().getBoolean(SHOW_HINT, false);
        }

        if (cancelGeo) {
            // The retry button opens a new BoardingFragment with cancelGeo false, so the geo path
            // is tried again. The listener unsets itself after the first click.
            NavigationHelper.getInstance().setSubmitOnClickListener(mActivity, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentUI nonGeoBoarding = new FragmentUI(BoardingFragment.newInstance(false, false), "Bahnhof suchen");
                    FragmentHelper.getInstance().baseFragment(mActivity, nonGeoBoarding);
                    FragmentHelper.getInstance().getMenuItemByIdentifier(FragmentHelper.mFragments.MEIN_ZUGCHAT).setLinkedFragment(nonGeoBoarding);
                    v.setOnClickListener(null);
                }
            }, R.drawable.ranking_distance);
        }


        // All four conditions must hold for the geo path. If any fails, the manual search UI set
        // up above stays visible.
        if (LocationHelper.getInstance().isLocationPermission() && isLocationEnabled(mActivity) && !cancelGeo && hasNetworkLocation(mActivity)) {
            mLastStations.setVisibility(View.GONE);
            inputWrapper.setVisibility(View.GONE);
            tryGetLocation = true;

            view.findViewById(R.id.boarding_headline).setVisibility(View.GONE);


            // With a fix younger than 50 minutes, the fragment navigates at once and never starts
            // a lookup.
            if (System.currentTimeMillis() - LocationHelper.getInstance().getLastUpdate() < 5000 * 60 * 10) {
                //location ist aktuell
                FragmentHelper.getInstance().baseFragment(mActivity, PagerTrainSelectFragment.newInstance(0, "Zug 12345", true), "Zug-Chat wählen");
            } else {
                SmartLocation.with(mActivity).activityRecognition().stop();
                // Posting to the view delays the lookup until the UI queue runs it, and the
                // network provider is checked again at that moment.
                gpsLookUp.post(new Runnable() {
                    @Override
                    public void run() {
                        if(hasNetworkLocation(mActivity)) {
                            startLocationLookup();
                        }
                    }
                });


                gpsLookUp.setVisibility(View.VISIBLE);
                // Cancelling switches to manual search in the same way as the timeout dialog:
                // cancelGeo is true, and the menu item is relinked to the new fragment.
                gpsLookUp.findViewById(R.id.boarding_gps_cancel_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentUI nonGeoBoarding = new FragmentUI(BoardingFragment.newInstance(true, false), "Bahnhof suchen");
                        FragmentHelper.getInstance().baseFragment(mActivity, nonGeoBoarding);
                        FragmentHelper.getInstance().getMenuItemByIdentifier(FragmentHelper.mFragments.MEIN_ZUGCHAT).setLinkedFragment(nonGeoBoarding);
                    }
                });
            }
        }

        if (showHint) {
            ((LinearLayout) view.findViewById(R.id.boarding_geo_hint)).setVisibility(View.VISIBLE);
        }


        inputCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                input.setText("");
            }
        });

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The filter is a case-insensitive prefix match on the station name. Typing "ber"
                // keeps "Berlin Hbf" but not "Hauptbahnhof Berlin". Empty input hides the results
                // and shows the recent stations again.
                mElementList.clear();
                if (input.getText().toString().length() > 0) {
                    mLastStations.setVisibility(View.GONE);
                    inputCancel.setVisibility(View.VISIBLE);
                    for (StopLocation stop : stations.getLocationList()) {
                        if (stop.getStationName().toLowerCase().startsWith(input.getText().toString().toLowerCase())) {
                            mElementList.add(stop);
                        }
                    }
                } else {
                    inputCancel.setVisibility(View.GONE);
                    mLastStations.setVisibility(View.VISIBLE);
                    mElementList.clear();
                }
                mResultAdapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public void onResume() {
        // Clearing the input runs afterTextChanged, which empties the result list before the
        // screen becomes visible again.
        input.setText("");
        if (!tryGetLocation) {
            loadLastStations();
        }
        // This restarts only a lookup that onPause interrupted. Pending polls are removed first so
        // that two chains never run at once.
        if (mLookupStarted && !mKeepPolling) {
            mHandler.removeCallbacks(mPollingLocation);
            startLocationLookup();
        }
        NavigationHelper.getInstance().updateTabs(mActivity);

        super.onResume();
    }

    private void loadLastStations() {
        // The recent stations are stored as a JSON array under this key; the default "[]" gives an
        // empty list the first time.
        String prefList = mPrefs.getString("lokin_last_selected_stations", "[]");

        Gson gson = new Gson();
        final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Type listType = new TypeToken<ArrayList<LastStaion>>() {
        }.getType();

        final ArrayList<LastStaion> list = gson.fromJson(prefList, listType);

        // Rows are cleared before being rebuilt, because this runs on every onResume and would
        // otherwise add duplicates.
        mLastStations.removeAllViews();

        for (final LastStaion staion : list) {
            View element = inflater.inflate(R.layout.item_select_destination, mLastStations, false);
            element.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.padding_orange), 0, 0);
            ((TextView) element.findViewById(R.id.select_destination_text)).setText(staion.getStationName());
            element.findViewById(R.id.select_destination_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPageViewer(staion.getStationId(), staion.getStationName());
                    NavigationHelper.getInstance().closeKeyboard(mActivity, input);
                }
            });
            mLastStations.addView(element);
        }
    }


    /**
     * Opens the train selection first, then moves the chosen station to the front of the stored
     * recent list. With [A, B, C] stored, picking B gives [B, A, C], and picking D gives [D, A, B,
     * C], which is trimmed to [D, A, B].
     */
    private void showPageViewer(int id, String name) {
        FragmentHelper.getInstance().addFragment(mActivity, PagerTrainSelectFragment.newInstance(id, name, false), "Zugchat wählen", false, false);
        String prefList = mPrefs.getString("lokin_last_selected_stations", "[]");
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<LastStaion>>() {
        }.getType();

        final ArrayList<LastStaion> list = gson.fromJson(prefList, listType);
        // At most one entry is removed inside the for-each, and the break follows at once, so
        // iteration never continues over the modified list.
        for (LastStaion staion : list) {
            if (staion.getStationId() == id) {
                list.remove(staion);
                break;
            }
        }
        list.add(0, new LastStaion(name, id));

        // The list is kept to three entries by dropping the oldest, which sit at the end.
        while (list.size() > 3) {
            list.remove(list.size() - 1);
        }

        prefList = gson.toJson(list);
        mPrefs.edit().putString("lokin_last_selected_stations", prefList).apply();
        System.out.println(prefList);
    }


    /**
     * Returns whether location services are on. From KitKat it reads LOCATION_MODE; on older
     * versions it reads the list of allowed providers.
     */
    public static boolean isLocationEnabled(Context context) {
        boolean isEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                isEnabled = false;
            }
            isEnabled &= (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        } else {
            // Before KitKat, an empty or null provider string means no location provider is
            // allowed.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            isEnabled &= !TextUtils.isEmpty(locationProviders);
        }
        return isEnabled;
    }

    /**
     * Checks whether the network provider exists at all, not whether it is enabled. A
     * NullPointerException, for example from a null LocationManager, yields false.
     */
    public static boolean hasNetworkLocation(Context context) {
        boolean result = false;
        try {
            result = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
        } catch (NullPointerException npe) {}

        return result;
    }

    /**
     * Starts the location updates and the polling runnable; onPause stops both.
     */
    private void startLocationLookup() {
        SmartLocation.with(mActivity)
                .location()
                .start(new OnLocationUpdatedListener() {
                    @Override
                    public void onLocationUpdated(Location location) {
                        LocationHelper.getInstance().updateLocation(location);
                    }
                });
        // Setting both flags lets onPause and onResume pause and resume this lookup. The first
        // poll runs 800 ms after this call.
        mLookupStarted = true;
        mKeepPolling = true;
        mHandler.postDelayed(mPollingLocation, 800);
    }

    @Override
    public void onDestroyView() {
        // A new view starts its own lookup in onViewCreated.
        mLookupStarted = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing mKeepPolling leaves any queued poll in place but makes it inert; onResume
        // removes it before restarting.
        NavigationHelper.getInstance().closeKeyboard(mActivity, input);
        mKeepPolling = false;
        SmartLocation.with(mActivity).location().stop();
    }
}
