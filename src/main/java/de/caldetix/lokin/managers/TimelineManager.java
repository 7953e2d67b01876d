/*
 * Manages the single timeline of a train journey: a start marker, stations, teaser postings, chat
 * postings, a reload button and a marker for the current position, all kept in time order. addItem
 * finds each new item's slot by comparing times, with stations compared by their arrival time.
 * updatePosition and updateDelays move the position marker or mark the current station as the
 * clock runs or delays change. reloadCurrentSection works with updateReloadButton to load chat
 * history section by section, walking back from the boarding station. Station fields are filled
 * between reset and the teaser calls, and the derived boarding, final and reload stations are
 * cached until the next reset.
 */
package de.caldetix.lokin.managers;

import android.app.AlertDialog;
import android.os.Handler;

import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.adapters.TimelineAdapter;
import de.caldetix.lokin.helpers.LogHelper;
import de.caldetix.lokin.models.realtime.RealtimeStop;
import de.caldetix.lokin.models.realtime.ResultJourney;
import de.caldetix.lokin.models.timeline.TimelineFavoriteOnline;
import de.caldetix.lokin.models.timeline.TimelineItem;
import de.caldetix.lokin.models.timeline.TimelinePostingFavorites;
import de.caldetix.lokin.models.timeline.TimelinePostingLounges;
import de.caldetix.lokin.models.timeline.TimelinePostingNews;
import de.caldetix.lokin.models.timeline.TimelinePostingUser;
import de.caldetix.lokin.models.timeline.TimelinePostingWelcome;
import de.caldetix.lokin.models.timeline.TimelineReload;
import de.caldetix.lokin.models.timeline.TimelineStation;
import de.caldetix.lokin.webservices.RealtimeWebservice;
import de.caldetix.lokin.webservices.WebserviceFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import retrofit2.Response;

public class TimelineManager extends TimelineBaseManager {
    public static final String TAG = TimelineManager.class.getSimpleName();

    /**
     * Created eagerly, but init must run before use, since the item list, adapter and web service
     * only exist after init.
     */
    private static TimelineManager instance = new TimelineManager();

    public static TimelineManager getInstance() {
        return instance;
    }

    private AlertDialog mAlertDialog;

    /**
     * Set to time 0 in reset, so the START item sorts before every item with a later time.
     */
    private Date mTimelineStart;

    /**
     * Stations in the order addStation was called; getStartStation, getEndStation and
     * getStationBefore all rely on that order.
     */
    private ArrayList<TimelineStation> mStations;
    private TimelineStation mBoardingStation;
    private TimelineStation mFinalStation;
    private TimelineReload mReload;
    private TimelineItem mEnding;

    private String mTrainName = "";
    private String mTrainStartDate;
    private boolean mTrainCanceled = false;
    private boolean mTrainSpecial = false;

    private TimelineItem mCurrentPosition;
    private TimelineStation mCurrentStation;
    /**
     * The station whose section the reload button currently sits in front of; each successful
     * reload moves it one station back.
     */
    private TimelineStation mReloadStation;
    private TimelineStation mLastReloadStation;

    private RealtimeWebservice mRealtimeWebservice;

    private TimelineManager() {}

    @Override
    public void init(MainActivity activity) {
        super.init(activity);

        mRealtimeWebservice = WebserviceFactory.createService(RealtimeWebservice.class, "http://config.app.example/");
    }

    @Override
    public void reset() {
        // The base reset creates a fresh list, so the start item is added and a new adapter is
        // built over that new list.
        super.reset();

        mTimelineStart = new Date();
        mTimelineStart.setTime(0);
        TimelineItem startItem = new TimelineItem(TimelineItem.Type.START, mTimelineStart);
        mItems.add(startItem);
        mAdapter = new TimelineAdapter(mActivity, mItems);

        mStations = new ArrayList<>();
        mBoardingStation = null;
        mFinalStation = null;
        mTrainCanceled = false;
        mTrainSpecial = false;
        mTrainName = "";

        mCurrentPosition = null;
        mCurrentStation = null;
        mReloadStation = null;
        mLastReloadStation = null;
        mReload = null;
        mEnding = null;

        mRegionName = null;
        mInPolyRegion = false;
    }

    /**
     * Treats the item as live rather than from history, so the user's own postings trigger a
     * scroll.
     */
    public int addItem(TimelineItem item) {
        return addItem(item, false);
    }

    @Override
    public int addItem(TimelineItem item, boolean fromHistory) {
        int position = -1;

        for (int i = 0; i < mItems.size(); i++) {
            TimelineItem data = mItems.get(i);
            Date dataTime;
            if (data.getType() == TimelineItem.Type.STATION) {
                dataTime = ((TimelineStation) data).getArrivalTime(true);
            } else {
                dataTime = data.getTime();
            }
            if (dataTime.after(item.getTime())) {
                position = i;
                break;
            }
        }

        if (position == -1) {
            mItems.add(item);
            position = mItems.size()-1;
        } else {
            mItems.add(position, item);
        }

        moveAd();

        notifyAdapter();

        // scroll to postings the current user just wrote
        if (!fromHistory && item.getType() == TimelineItem.Type.POSTING && item instanceof TimelinePostingUser) {
            if (((TimelinePostingUser) item).getUserId() == UserManager.getInstance().getCurrentUserId()) {
                if (mScrollListener != null) {
                    mScrollListener.onScrollTo(mItems.indexOf(item));
                } else {
                    mScrollToIndex = mItems.indexOf(item);
                }
            }
        }

        return mItems.indexOf(item);
    }

    @Override
    public String getDialogId() {
        return QuickbloxManager.getInstance().getCurrentDialogId();
    }

    /**
     * Goes into the sorted timeline and is also appended to mStations, so stations must be added
     * in route order.
     */
    public TimelineStation addStation(String id, String name, String track, Date arrival, Date departure) {
        TimelineStation station = new TimelineStation(id, name, track, arrival, departure);
        addItem(station);
        mStations.add(station);
        return station;
    }

    /**
     * Acts only the first time a user is seen as boarded. The current user is never added as a
     * boardie, and favorites also get a "favorite online" item at the current time.
     */
    public void addUserOnline(int userId, String instanceId) {
        UserManager userManager = UserManager.getInstance();

        if (!userManager.isUserBoarded(userId)) {
            if (userId != UserManager.getInstance().getCurrentUserId()) {
                userManager.addBoardie(userId);
                UserActivityManager.getInstance().notifyNewUserEnteredTrain(new Date(), userId, instanceId);
            }

            if (userManager.isUserFavorite(userId)) {
                addItem(new TimelineFavoriteOnline(Calendar.getInstance().getTime(), userId));
            }
        }
    }

    /**
     * Welcome, news and lounges items share the same time, so they appear in call order. The
     * welcome index is kept as a pending scroll. With no stations, getFinalStation returns null,
     * and the change-train item is skipped after the exception is logged.
     */
    public void postTeasers() {
        Date now = Calendar.getInstance().getTime();
        mWelcome = new TimelinePostingWelcome(now);
        mScrollToIndex = addItem(mWelcome);
        addItem(new TimelinePostingNews(now));
        if (ConfigManager.getInstance().getConfig().isLoungesEnabled()) {
            addItem(new TimelinePostingLounges(now));
        }

        try {
            addItem(new TimelineItem(TimelineItem.Type.CHANGE_TRAIN, getFinalStation().getTime()));
        } catch (NullPointerException e) {
            LogHelper.e(TAG, "", e);
        }
    }

    /**
     * Starts reloading at the boarding station and places the button in front of it. Once the
     * boarded-user list arrives, one item lists all boarded favorites, and none is added if there
     * are none.
     */
    public void postOnlineTeasers() {
        mReloadStation = getBoardingStation();
        if (mReloadStation != null) {
            updateReloadButton(false);
            QuickbloxManager.getInstance().getBoardedUsers(new QuickbloxManager.IBoardingListReady() {
                @Override
                public void onBoardingListReady() {
                    ArrayList<Integer> onlineFavorites = new ArrayList<>();
                    for (int userId : UserManager.getInstance().getBoardiesIds()) {
                        if (UserManager.getInstance().isUserFavorite(userId)) {
                            onlineFavorites.add(userId);
                        }
                    }
                    if (onlineFavorites.size() > 0) {
                        addItem(new TimelinePostingFavorites(Calendar.getInstance().getTime(), onlineFavorites));
                    }
                }
            });
        }
    }

    /**
     * Before the boarding time, the boarding station counts as current; after it, the first
     * station whose time range contains now counts. When a station matches, the position marker is
     * dropped and the station is checked instead. Otherwise the marker is rebuilt one second
     * before the next station's arrival, so the strict comparison in addItem places it just ahead
     * of that station. It falls back to now after the last station.
     */
    public void updatePosition() {
        Date now = Calendar.getInstance().getTime();

        if (mCurrentStation != null) {
            mCurrentStation.setChecked(false);
        }
        mCurrentStation = null;

        TimelineStation startStation = getBoardingStation();
        if (startStation != null) {

            if (now.before(startStation.getTime())) {
                mCurrentStation = startStation;
            } else {
                for (TimelineStation station : mStations) {
                    if (station.isInTimeRange(now)) {
                        mCurrentStation = station;
                        break;
                    }
                }
            }

            if (mCurrentStation != null) {
                mItems.remove(mCurrentPosition);
                mCurrentPosition = null;
                mCurrentStation.setChecked(true);

                notifyAdapter();
            } else {
                mItems.remove(mCurrentPosition);
                mCurrentPosition = null;
                Date posDate = now;

                TimelineStation nextStation = getNextStation(now);
                if (nextStation != null) {
                    Calendar posCal = Calendar.getInstance();
                    posCal.setTime(nextStation.getArrivalTime(true));
                    posCal.add(Calendar.SECOND, -1);
                    posDate = posCal.getTime();
                }

                mCurrentPosition = new TimelineItem(TimelineItem.Type.POSITION, posDate);
                addItem(mCurrentPosition);
            }
        }
    }

    private void moveAd() {
    }

    private TimelineStation getNextStation(Date now) {
        TimelineStation result = null;
        for (TimelineStation station : mStations) {
            if (station.getArrivalTime(true).after(now)) {
                result = station;
                break;
            }
        }
        return result;
    }

    public void updateDelays() {
        // Looks each known station up by name in the journey for this train and start date.
        // Stations missing from the result keep their delays, and the position is then recomputed
        // because arrival times may have shifted.
        mRealtimeWebservice.getJourney(mTrainName, mTrainStartDate).enqueue(new MigrateCallback<ResultJourney>() {
            @Override
            public void success(ResultJourney resultJourney, Response response) {
                for (TimelineStation station : mStations) {
                    RealtimeStop stop = resultJourney.getStation(station.getName());
                    if (stop != null) {
                        station.setArrivalDelay(stop.getArrivalDelay());
                        station.setDepartureDelay(stop.getDepartureDelay());
                    }
                }
                updatePosition();
            }

            @Override
            public void failure(RetrofitError error) {
                LogHelper.e(TAG, error.toString());
            }
        });
    }

    /**
     * Removes the button and puts it one second after the station before the reload station, or
     * one second after the timeline start when there is none. Example: with stations A, B, C and
     * reload station C, the button goes to B+1s; with moveReloader it moves to A+1s and B becomes
     * the reload station. The same TimelineReload object is reused, so its state is kept.
     */
    public void updateReloadButton(boolean moveReloader) {
        TimelineStation before = getStationBefore(mReloadStation);

        mItems.remove(mReload);
        if (moveReloader && before != null) {
            mReloadStation = before;
            before = getStationBefore(mReloadStation);
        }

        Date newStart;
        if (before == null) {
            newStart = getTimelineStart();
        } else {
            newStart = before.getTime();
        }

        Calendar newCal = Calendar.getInstance();
        newCal.setTime(newStart);
        newCal.add(Calendar.SECOND, 1);

        if (mReload == null) {
            mReload = new TimelineReload(newCal.getTime());
        } else {
            mReload.setTime(newCal.getTime());
        }
        addItem(mReload);
    }

    /**
     * Loads the chat history of the section that ends at the reload station. When there is no
     * earlier station, the one-time overload loads everything before the reload station's time.
     * For a middle section, an empty result marks the button EMPTY and, after 500 ms, moves it one
     * station back and calls this method again. The walk continues until a section has messages or
     * the first station is reached.
     */
    public void reloadCurrentSection() {
        final TimelineStation before = getStationBefore(mReloadStation);
        try {
            updateReloadState(TimelineReload.State.RELOADING);
        } catch (NullPointerException ignore) {
        }

        if (before == null) {
            try {
                QuickbloxManager.getInstance().loadHistory(new QuickbloxManager.IHistoryListLoaded() {
                    @Override
                    public void onHistoryListLoaded(int count) {
                        try {
                            if (count == 0) {
                                updateReloadState(TimelineReload.State.EMPTY);
                            } else {
                                updateReloadState(TimelineReload.State.READY);
                                updateReloadButton(true);
                            }
                        } catch (NullPointerException ignore) {
                        }
                    }
                }, mReloadStation.getTime());
            } catch (NullPointerException ignore) {
            }
        } else {
            Date newStart = before.getTime();

            if (mReloadStation != null) {
                QuickbloxManager.getInstance().loadHistory(newStart, mReloadStation.getTime(), new QuickbloxManager.IHistoryListLoaded() {
                    @Override
                    public void onHistoryListLoaded(int count) {
                        try {
                            if (count == 0) {
                                // nothing in this section, move on to the previous one
                                updateReloadState(TimelineReload.State.EMPTY);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        TimelineManager.this.updateReloadButton(true);
                                        TimelineManager.this.reloadCurrentSection();
                                    }
                                }, 500);
                            } else {
                                TimelineManager.this.updateReloadState(TimelineReload.State.READY);
                                TimelineManager.this.updateReloadButton(true);
                            }
                        } catch (NullPointerException ignore) {
                        }
                    }
                });
            }
        }
    }

    /**
     * Has no effect before the reload button exists.
     */
    private void updateReloadState(TimelineReload.State state) {
        if (mReload != null) {
            mReload.setState(state);
            notifyAdapter();
        }
    }

    /**
     * Returns null for the first station, for a station not in the list, for null, and before the
     * list exists.
     */
    public TimelineStation getStationBefore(TimelineStation station) {
        TimelineStation result;

        if (mStations != null) {
            int index = mStations.indexOf(station);
            if (index > 0) {
                result = mStations.get(index-1);
            } else {
                result = null;
            }
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Defaults to the first station when none was set, and keeps that until reset or the setter
     * changes it.
     */
    public TimelineStation getBoardingStation() {
        if (mBoardingStation == null) {
            mBoardingStation = getStartStation();
        }
        return mBoardingStation;
    }

    public void setBoardingStation(TimelineStation boardingStation) {
        mBoardingStation = boardingStation;
    }

    /**
     * Defaults to the last station when none was set, cached the same way as the boarding station.
     */
    public TimelineStation getFinalStation() {
        if (mFinalStation == null) {
            mFinalStation = getEndStation();
        }
        return mFinalStation;
    }

    public void setFinalStation(TimelineStation finalStation) {
        mFinalStation = finalStation;
    }

    public TimelineStation getStartStation() {
        TimelineStation result = null;
        if (mStations.size() > 0) {
            result = mStations.get(0);
        }
        return result;
    }

    public TimelineStation getEndStation() {
        TimelineStation result = null;
        if (mStations.size() > 0) {
            result = mStations.get(mStations.size()-1);
        }
        return result;
    }

    public TimelineStation getReloadStation() {
        return mReloadStation;
    }

    public TimelineStation getLastReloadStation() {
        if (mLastReloadStation == null) {
            mLastReloadStation = getStartStation();
        }
        return mLastReloadStation;
    }

    public String getTrainName() {
        return mTrainName;
    }

    public void setTrainName(String trainName) {
        mTrainName = trainName;
    }

    public String getTrainStartDate() {
        return mTrainStartDate;
    }

    public void setTrainStartDate(String trainStartDate) {
        mTrainStartDate = trainStartDate;
    }

    public boolean isTrainCanceled() {
        return mTrainCanceled;
    }

    public void setTrainCanceled(boolean trainCanceled) {
        mTrainCanceled = trainCanceled;
    }

    public boolean isTrainSpecial() {
        return mTrainSpecial;
    }

    public void setTrainSpecial(boolean trainSpecial) {
        mTrainSpecial = trainSpecial;
    }

    public Date getTimelineStart() {
        return mTimelineStart;
    }

    /**
     * Opens input for the train timeline, which is never a private room.
     */
    public void openInput(QuickbloxManager.MessageType type, TimelinePostingUser parent) {
        super.openInput(type, parent, false);
    }

    private String mRegionName;
    private boolean mInPolyRegion;

    public void setRegionName(String regionName, boolean inPolyRegion) {
        mRegionName = regionName;
        mInPolyRegion = inPolyRegion;
    }

    public String getRegionName() {
        return mRegionName;
    }

    public boolean isInPolyRegion() {
        return mInPolyRegion;
    }

    /**
     * Starts the same reload as a tap on the reload button.
     */
    public void simulateLoadClick() {
        reloadCurrentSection();
    }
}
