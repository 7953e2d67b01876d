/*
 * Keeps an in-memory map of notifications about other users' activity (likes, comments, private
 * messages, users entering the train), stores it as JSON in the app's shared preferences, and
 * drives the counter badge in the action bar. init must run before the other methods, since it
 * creates or loads the map and drops entries older than two calendar days. Each notify method
 * builds a string key from its ids, resolves the sender through UserManager asynchronously, and in
 * the callback stores an Event, tells the listener on MainActivity's UI thread and calls
 * refreshCounter. refreshCounter updates the badge and persists the map, so every change that goes
 * through it is saved. Writers share the map itself as their lock.
 */
package de.caldetix.lokin.managers;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.fragments.PostingDetailFragment;
import de.caldetix.lokin.helpers.LogHelper;
import de.caldetix.lokin.models.User;
import de.caldetix.lokin.models.activity.Event;
import de.caldetix.lokin.models.timeline.TimelinePostingUser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;

/**
 * Manages the notifications and updates regarding the activities of other users.
 */
public class UserActivityManager {

    /**
     * Single callback for map changes; the notify methods always invoke it through MainActivity's
     * runOnUiThread.
     */
    public interface OnActivityRecognizedListener {
        void onDataChanged();
    }

    /**
     * Shared-preferences key under which the JSON form of mMapList is saved and loaded.
     */
    private static final String USER_ACTIVITY = "USER_ACTIVITY";

    /**
     * Lazily created in getInstance.
     */
    private static UserActivityManager instance;

    /**
     * Events keyed by the composite strings built in the notify methods; this object also serves
     * as the lock, and init replaces it with a fresh instance.
     */
    private HashMap<String, Event> mMapList;

    /**
     * First-run flag in shared preferences: absent means true, so the first init starts with an
     * empty map and stores false, and later inits load saved JSON.
     */
    private static final String NEW_UNH = "NEW_UNH";
    /**
     * True while the badge animation runs, so refreshCounter does not restart it mid-play.
     */
    private boolean inAnimation;

    public static UserActivityManager getInstance() {
        if (instance == null) {
            instance = new UserActivityManager();
        }
        return instance;
    }

    private OnActivityRecognizedListener mListener;
    /**
     * Last badge count, written only inside Runnables posted to the counter view.
     */
    private int mIndicatorCount = 0;
    /**
     * Activity from init, used by refreshCounter to run the save on its UI thread.
     */
    private Activity mActivity;

    /**
     * Loads or creates the map, then prunes it. Missing JSON or any parse exception both fall back
     * to an empty map rather than failing.
     */
    public void init(Activity ac) {
        mActivity = ac;
        boolean newUNH = ac.getSharedPreferences(ac.getPackageName(), 0).getBoolean(NEW_UNH, true);
        if (newUNH) {
            mMapList = new HashMap<>();
            ac.getSharedPreferences(ac.getPackageName(), 0).edit().putBoolean(NEW_UNH, false).apply();
        } else {
            Gson gson = new Gson();
            String json = ac.getSharedPreferences(ac.getPackageName(), 0).getString(USER_ACTIVITY, null);
            Type type = new TypeToken<HashMap<String, Event>>() {
            }.getType();
            if (json != null) {
                try {
                    mMapList = gson.fromJson(json, type);
                } catch (Exception e) {
                    mMapList = new HashMap<>();
                }
            } else {
                mMapList = new HashMap<>();
            }
        }

        // Expired keys are collected first and removed in a second loop, because removing from a
        // HashMap while iterating its keySet throws ConcurrentModificationException.
        ArrayList<String> keys = new ArrayList<>();
        Calendar cut = Calendar.getInstance();
        // The cutoff is now minus two calendar days; an event from 49 hours ago is removed, one
        // from 47 hours ago is kept.
        cut.add(Calendar.DATE, -2);
        for ( String key : mMapList.keySet()) {
            if (mMapList.get(key).getTime().before(cut.getTime())) {
                keys.add(key);
            }
        }
        for (String key : keys) {
            mMapList.remove(key);
        }
    }

    /**
     * Clears every event; refreshCounter then hides the badge and saves the empty map.
     */
    public void reset() {
        mMapList.clear();
        refreshCounter();
    }

    public void notifyNewLike(final Date mTime, final int mFromUserId, final TimelinePostingUser posting) {
        // String concatenation: message id "abc" from user 17 gives key "abc17". The containsKey
        // check runs before the asynchronous user lookup, and a later put with the same key
        // replaces the earlier Event.
        final String key = posting.getMessageId() + mFromUserId;
        if (!mMapList.containsKey(key)) {
            // If the user cannot be resolved, onNoUserFound does nothing and no event is recorded.
            UserManager.getInstance().getUser(mFromUserId, new QuickbloxManager.IUserReady() {
                @Override
                public void onUserReady(User user) {
                    // The put is made under the map lock that saveToPrefs and removeEvent also
                    // hold.
                    synchronized (mMapList) {
                        mMapList.put(key, new Event(key, mTime, user, LoungeManager.getFirstWordsOfMessage(posting.getText()), posting.getMessageId(), Event.EventType.LIKE, null));
                    }
                    if (mListener != null) {
                        MainActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onDataChanged();
                            }
                        });
                    }
                    refreshCounter();
                }
                @Override
                public void onNoUserFound() {

                }
            });
        }
    }

    /**
     * A comment is ignored while the posting detail screen shows postId. The event's parent is
     * postId, so removeEventByParentId(postId) clears it.
     */
    public void notifyNewComment(final Date mTime, final int mFromUserId, final String postId, final String messageId, final String dialogId) {

        final String key = messageId + mFromUserId;
        if (!PostingDetailFragment.ACTIVE_MESSAGE_ID.equals(postId) && !mMapList.containsKey(key)) {

            UserManager.getInstance().getUser(mFromUserId, new QuickbloxManager.IUserReady() {
                @Override
                public void onUserReady(User user) {
                    // The posting is searched in the timeline first and then in the lounge; if
                    // neither has it, nothing is stored and the listener is not called.
                    TimelinePostingUser posting = TimelineManager.getInstance().getMessageWithId(postId);
                    if (posting == null) {
                        posting = LoungeManager.getInstance().getMessageWithId(postId);
                    }
                    if (posting == null) {
                        return;
                    }
                    synchronized (mMapList) {
                        mMapList.put(key, new Event(key, mTime, user, LoungeManager.getFirstWordsOfMessage(posting.getText()), postId, Event.EventType.COMMENT, dialogId));
                    }
                    if (mListener != null) {
                        MainActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onDataChanged();
                            }
                        });
                    }
                    refreshCounter();
                }
                @Override
                public void onNoUserFound() {

                }
            });

        }
    }

    /**
     * Unlike the other notify methods, the duplicate check runs inside the callback. The parent is
     * the sender id as a string, so removeEventByParentId("17") clears all messages from user 17.
     */
    public void notifyNewPrivateMessage(final String mgsId, final Date mTime, final int mFromUserId) {
        UserManager.getInstance().getUser(mFromUserId, new QuickbloxManager.IUserReady() {
            @Override
            public void onUserReady(User user) {
                final String key = mgsId + mFromUserId;
                if (!mMapList.containsKey(key)) {
                    synchronized (mMapList) {
                        mMapList.put(key, new Event(key, mTime, user, null, "" + mFromUserId, Event.EventType.PRIVATE_MSG, null));
                    }
                    if (mListener != null) {
                        MainActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onDataChanged();
                            }
                        });
                    }
                    refreshCounter();
                }
            }

            @Override
            public void onNoUserFound() {

            }
        });
    }

    public void notifyNewForeignComment(final Date mTime, final int mFromUserId, final String postId, final String messageId, final String dialogId) {
        // The "foreign" suffix keeps this key apart from the one notifyNewComment builds for the
        // same message and sender.
        final String key = messageId + mFromUserId + "foreign";
        if (!PostingDetailFragment.ACTIVE_MESSAGE_ID.equals(postId) && !mMapList.containsKey(key)) {

            UserManager.getInstance().getUser(mFromUserId, new QuickbloxManager.IUserReady() {
                @Override
                public void onUserReady(User user) {
                    TimelinePostingUser posting = TimelineManager.getInstance().getMessageWithId(postId);
                    if (posting == null) {
                        posting = LoungeManager.getInstance().getMessageWithId(postId);
                    }
                    if (posting == null) {
                        return;
                    }
                    synchronized (mMapList) {
                        mMapList.put(key, new Event(key, mTime, user, LoungeManager.getFirstWordsOfMessage(posting.getText()), postId, Event.EventType.FOREIGN_COMMENT, dialogId));
                    }
                    if (mListener != null) {
                        MainActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onDataChanged();
                            }
                        });
                    }
                    refreshCounter();
                }
                @Override
                public void onNoUserFound() {

                }
            });

        }
    }

    public void notifyNewUserEnteredTrain(final Date mTime, final int mFromUserId, final String chatId) {
        // Key format example: user 17 entering chat "c9" gives "17.c9.enter_train".
        final String key = mFromUserId + "." + chatId + ".enter_train";
        // Recorded only while the local user is REGISTERED, and in the callback only for
        // non-shadow senders that UserManager reports as boarded.
        if (UserManager.getInstance().getUserState() == UserManager.UserState.REGISTERED && !mMapList.containsKey(key)) {
            UserManager.getInstance().getUser(mFromUserId, new QuickbloxManager.IUserReady() {
                @Override
                public void onUserReady(User user) {
                    if (!user.isShadow() && UserManager.getInstance().isUserBoarded(user.getId())) {
                        synchronized (mMapList) {
                            mMapList.put(key, new Event(key, mTime, user, null, "" + mFromUserId, Event.EventType.ENTER_TRAIN, null));
                        }
                        if (mListener != null) {
                            MainActivity.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onDataChanged();
                                }
                            });
                        }
                        refreshCounter();
                    }
                }

                @Override
                public void onNoUserFound() {

                }
            });

        }
    }

    /**
     * Returns the live map, so callers that iterate it while notify callbacks write should hold
     * the map as lock.
     */
    public HashMap<String, Event> getMapList() {
        return mMapList;
    }

    public void setOnActivityRecognizedListener(OnActivityRecognizedListener mListener) {
        this.mListener = mListener;
    }

    /**
     * The count is zeroed inside the posted Runnable, so hasNotifications still sees the old value
     * until the view runs it.
     */
    public void resetIndicator() {
        final TextView indicator = (TextView) MainActivity.getInstance().findViewById(R.id.action_bar_activity_counter);
        indicator.post(new Runnable() {
            @Override
            public void run() {
                mIndicatorCount = 0;
                indicator.setVisibility(View.GONE);
            }
        });
    }

    public boolean hasNotifications() {
        return mIndicatorCount != 0;
    }

    /**
     * Badge update and save run separately: the count and view changes are posted to the counter
     * view, and the save runs on mActivity's UI thread. If MainActivity.getInstance() is null or
     * the view is missing, this throws NullPointerException, which the remove methods catch.
     */
    public void refreshCounter() {
        final TextView indicator = (TextView) MainActivity.getInstance().findViewById(R.id.action_bar_activity_counter);

        indicator.post(new Runnable() {
            @Override
            public void run() {
                mIndicatorCount = mMapList.values().size();
                // An empty map takes the reset path, which hides the badge.
                if (mIndicatorCount <= 0) {
                    resetIndicator();
                } else {
                    indicator.setText(String.format("%d", mIndicatorCount));
                    Animation animation;
                    // A badge appearing from GONE plays bubble_scale; one already shown plays
                    // bubble_scale_aktive to mark the changed number.
                    if (indicator.getVisibility() == View.GONE) {
                        animation = AnimationUtils.loadAnimation(MainActivity.getInstance(), R.anim.bubble_scale);
                    } else {
                        animation = AnimationUtils.loadAnimation(MainActivity.getInstance(), R.anim.bubble_scale_aktive);
                    }
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            inAnimation = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            inAnimation = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    indicator.setVisibility(View.VISIBLE);
                    // If the previous animation is still running, the text changes but no new
                    // animation starts.
                    if (!inAnimation) {
                        indicator.startAnimation(animation);
                    }
                }
            }
        });
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                saveToPrefs(mActivity);
            }
        });
    }

    public int getIndicatorCount() {
        return mIndicatorCount;
    }

    /**
     * The lock is shared with removeEvent, removeEventByParentId and the writers in the notify
     * callbacks. Any other concurrent change can still raise ConcurrentModificationException, which
     * triggers a recursive retry until serialization succeeds.
     */
    public void saveToPrefs(Activity ac) {
        try {
            synchronized (mMapList) {
                Gson gson = new Gson();
                String json = gson.toJson(mMapList);
                ac.getSharedPreferences(ac.getPackageName(), 0).edit().putString(USER_ACTIVITY, json).apply();
            }
        } catch (ConcurrentModificationException e) {
            saveToPrefs(ac);
        }
    }

    /**
     * Removes by the event's key only and does not refresh the badge or save; the batch removers
     * call refreshCounter afterwards.
     */
    public void removeEvent(Event event) {
        synchronized (mMapList) {
            mMapList.remove(event.getKey());
        }
    }

    /**
     * Matching events are collected under the lock and removed afterwards through removeEvent,
     * which takes the lock again for each removal. Every event's parent must be non-null for the
     * equals call.
     */
    public void removeEventByParentId(String parent) {
        ArrayList<Event> removeList = new ArrayList<>();
        LogHelper.d("removeByParent", "parent: " + parent);
        synchronized (mMapList) {
            for (Event e : mMapList.values()) {
                LogHelper.d("removeByParent", "list element: " + e.getParent());
                if (e.getParent().equals(parent)) {
                    removeList.add(e);
                }
            }
        }
        for (Event e : removeList) {
            removeEvent(e);
        }
        // A NullPointerException from refreshCounter is logged and swallowed, so removal still
        // succeeds when the main activity or its counter view is unavailable.
        try {
            refreshCounter();
        } catch (NullPointerException e) {
            LogHelper.e("UserActivityManager", "Error (ok if on Start) :", e);
        }
    }

    /**
     * Drops every ENTER_TRAIN event in two steps like removeEventByParentId, but the collection
     * loop runs without holding the map lock.
     */
    public void removeEnterTrainEvents() {
        ArrayList<Event> removeList = new ArrayList<>();
        for (Event e : mMapList.values()) {
            if (e.getType() == Event.EventType.ENTER_TRAIN) {
                removeList.add(e);
            }
        }
        for (Event e : removeList) {
            removeEvent(e);
        }
        try {
            refreshCounter();
        } catch (NullPointerException e) {
            LogHelper.e("UserActivityManager", "Error (ok if on Start) :", e);
        }
    }
}
