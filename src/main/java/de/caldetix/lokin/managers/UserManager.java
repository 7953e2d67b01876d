package de.caldetix.lokin.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quickblox.users.model.QBUser;

import de.caldetix.lokin.exceptions.WBlobNotFoundException;
import de.caldetix.lokin.exceptions.WUserNotExistException;
import de.caldetix.lokin.exceptions.WUserNotRetrievedException;
import de.caldetix.lokin.helpers.LogHelper;
import de.caldetix.lokin.models.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the current user, a cache of the other users, the users boarded in the current train chat
 * and the favorites. The current user and the favorites are stored in the shared preferences, so
 * they are there again at the next start before the chat login has finished.
 */
public class UserManager {
    public static final String TAG = UserManager.class.getSimpleName();

    /**
     * REGISTERED: signed in with an account. UNREGISTERED: nobody signed in yet, or the device's
     * anonymous (shadow) user, who may read but not write.
     */
    public enum UserState {
        REGISTERED,
        UNREGISTERED
    }

    private static final String KEY_CURRENT_USER = "CURRENT_USER";
    private static final String KEY_FAVORITES = "FAVORITES";
    private static final String KEY_FAVORITES_CHANGED = "FAVORITES_CHANGED";

    private static UserManager instance;

    public static UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    private User mCurrentUser;

    /**
     * Other users by id, filled by the lookups. The current user is never kept here.
     */
    private final ConcurrentHashMap<Integer, User> mUsers = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<Integer> mBoardies = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Integer> mFavorites = new CopyOnWriteArrayList<>();

    /**
     * True while the favorites hold a change of the user that the server has not got yet.
     */
    private boolean mFavoritesChanged;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    private UserManager() {}

    /**
     * Loads the current user and the favorites stored by saveToSharedPrefs.
     */
    public void init(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String user = prefs.getString(KEY_CURRENT_USER, null);
        String favorites = prefs.getString(KEY_FAVORITES, null);
        try {
            mCurrentUser = user != null ? gson.fromJson(user, User.class) : null;
            mFavorites.clear();
            if (favorites != null) {
                List<Integer> ids = gson.fromJson(favorites, new TypeToken<ArrayList<Integer>>() {
                }.getType());
                mFavorites.addAll(ids);
            }
        } catch (RuntimeException e) {
            // unreadable stored data starts without a user
            LogHelper.e(TAG, "stored user not readable", e);
            mCurrentUser = null;
        }
        mFavoritesChanged = prefs.getBoolean(KEY_FAVORITES_CHANGED, false);
    }

    public void saveToSharedPrefs(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        if (mCurrentUser != null) {
            editor.putString(KEY_CURRENT_USER, gson.toJson(mCurrentUser));
        } else {
            editor.remove(KEY_CURRENT_USER);
        }
        editor.putString(KEY_FAVORITES, gson.toJson(new ArrayList<>(mFavorites)))
                .putBoolean(KEY_FAVORITES_CHANGED, mFavoritesChanged)
                .apply();
    }

    /**
     * Removes the stored current user; the one in memory stays until reset.
     */
    void deleteFromSharedPrefs(Context context) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .remove(KEY_CURRENT_USER)
                .apply();
    }

    /**
     * Forgets the current user, the cached users, the boarded users and the favorites.
     */
    public void reset() {
        mCurrentUser = null;
        mUsers.clear();
        mBoardies.clear();
        mFavorites.clear();
        mFavoritesChanged = false;
    }

    public void resetRoomData() {
        mBoardies.clear();
    }

    public UserState getUserState() {
        if (mCurrentUser != null && mCurrentUser.getTags() != null && !mCurrentUser.isShadow()) {
            return UserState.REGISTERED;
        }
        return UserState.UNREGISTERED;
    }

    /**
     * -1 while nobody is signed in.
     */
    public int getCurrentUserId() {
        return mCurrentUser != null ? mCurrentUser.getId() : -1;
    }

    public User getCurrentUser() {
        return mCurrentUser;
    }

    void setCurrentUser(User user) {
        mCurrentUser = user;
        if (user != null) {
            mUsers.remove(user.getId());
        }
    }

    public boolean isCurrenUserDevice() {
        return mCurrentUser != null && mCurrentUser.getTags() != null && mCurrentUser.getTags().contains("device");
    }

    /**
     * The user as far as known here, without asking the server; null for a user not looked up yet.
     */
    public User getUser(int id) {
        if (mCurrentUser != null && mCurrentUser.getId() == id) {
            return mCurrentUser;
        }
        return mUsers.get(id);
    }

    /**
     * A known user that is still fresh (or any known user while offline, and always the current
     * user) is handed over at once; otherwise the user is loaded and handed over on the main thread.
     */
    public void getUser(int id, QuickbloxManager.IUserReady listener) {
        User user = getUser(id);
        if (user != null && (user == mCurrentUser || user.isFresh() || QuickbloxManager.getInstance().isOffline())) {
            listener.onUserReady(user);
        } else {
            loadUser(id, listener);
        }
    }

    /**
     * Always loads the user from the server; when that fails, a known user is handed over instead.
     */
    public void getUserFresh(int id, QuickbloxManager.IUserReady listener) {
        loadUser(id, listener);
    }

    private void loadUser(final int id, final QuickbloxManager.IUserReady listener) {
        final String token = QuickbloxManager.getInstance().getToken();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                User loaded = null;
                boolean notExisting = false;
                try {
                    loaded = loadUser(token, id);
                } catch (WUserNotExistException e) {
                    notExisting = true;
                } catch (WUserNotRetrievedException e) {
                    LogHelper.e(TAG, "user " + id + " not retrieved");
                }
                final User user = loaded;
                final boolean deleted = notExisting;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (user != null) {
                            putUser(user);
                        } else if (deleted) {
                            mUsers.remove(id);
                        }
                        User known = getUser(id);
                        if (known != null && !deleted) {
                            listener.onUserReady(known);
                        } else {
                            listener.onNoUserFound();
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads a user with its avatar URL from the server. Blocking.
     */
    User loadUser(String token, int id) throws WUserNotRetrievedException, WUserNotExistException {
        QuickbloxWrapper wrapper = QuickbloxWrapper.getInstance();
        QBUser qbUser = wrapper.getUser(token, id);
        String avatarUrl = null;
        if (qbUser.getFileId() != null) {
            try {
                avatarUrl = wrapper.getBlobUrl(token, qbUser.getFileId());
            } catch (WBlobNotFoundException e) {
                LogHelper.e(TAG, "avatar of user " + id + " not found");
            }
        }
        User user = new User(qbUser.getId(), nonNull(qbUser.getFullName()), nonNull(qbUser.getCustomData()),
                avatarUrl, nonNull(qbUser.getEmail()), qbUser.getLogin());
        user.setTags(qbUser.getTags());
        long timeInTrain = 0;
        try {
            timeInTrain = Long.parseLong(qbUser.getExternalId());
        } catch (NumberFormatException ignore) {
            // no jump-out time stored
        }
        user.setTimeInTrain(timeInTrain);
        user.setLastBoardedTrain(nonNull(qbUser.getWebsite()));
        return user;
    }

    /**
     * A loaded current user only updates the current user's profile, so its session stays.
     */
    private void putUser(User user) {
        if (mCurrentUser != null && mCurrentUser.getId() == user.getId()) {
            mCurrentUser.setName(user.getName());
            mCurrentUser.setStatus(user.getStatus());
            mCurrentUser.setAvatarUrl(user.getAvatarUrl());
            mCurrentUser.setEMail(user.getEMail());
            mCurrentUser.setTags(user.getTags());
            mCurrentUser.setTimeInTrain(user.getTimeInTrain());
            mCurrentUser.setLastBoardedTrain(user.getLastBoardedTrain());
            mCurrentUser.setLastUpdated(user.getLastUpdated());
        } else {
            mUsers.put(user.getId(), user);
        }
    }

    private static String nonNull(String value) {
        return value != null ? value : "";
    }

    /**
     * Online means boarded in the current train chat, or still in a train by the jump-out time the
     * user stored.
     */
    public boolean isUserOnline(int id) {
        if (mBoardies.contains(id)) {
            return true;
        }
        User user = getUser(id);
        return user != null && user.getTimeInTrain() > System.currentTimeMillis() / 1000;
    }

    public boolean isUserBoarded(int id) {
        return mBoardies.contains(id);
    }

    public void addBoardie(int id) {
        mBoardies.addIfAbsent(id);
    }

    public ArrayList<Integer> getBoardiesIds() {
        return new ArrayList<>(mBoardies);
    }

    public void setBoardies(ArrayList<Integer> ids) {
        mBoardies.clear();
        mBoardies.addAll(ids);
    }

    public boolean isUserFavorite(int id) {
        return mFavorites.contains(id);
    }

    public ArrayList<Integer> getFavoritesIds() {
        return new ArrayList<>(mFavorites);
    }

    /**
     * @param byUser true for a change the user made, which the next syncFavorites sends to the
     *               server
     */
    public void addFavorite(int id, boolean byUser) {
        mFavorites.addIfAbsent(id);
        if (byUser) {
            mFavoritesChanged = true;
        }
    }

    public void removeFavorite(int id) {
        mFavorites.remove(Integer.valueOf(id));
        mFavoritesChanged = true;
    }

    boolean isFavoritesChanged() {
        return mFavoritesChanged;
    }

    void setFavoritesSynced() {
        mFavoritesChanged = false;
    }

    /**
     * Takes the favorites the server holds; null means none.
     */
    void setFavorites(Integer[] ids) {
        mFavorites.clear();
        if (ids != null) {
            mFavorites.addAll(Arrays.asList(ids));
        }
        mFavoritesChanged = false;
    }
}
