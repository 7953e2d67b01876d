/*
 * Keeps one session with the chat backend and runs its state on the main thread's Handler:
 * blocking calls (sign-in, uploads, likes, rankings) run on a cached thread pool and post their
 * results back, while enqueued calls answer on the main thread. Each sign-in started by reset()
 * bumps mLoginGeneration, so answers of older sign-ins and polls are dropped. Requests made before
 * a sign-in finishes wait in mWaitingForLogin until onLoggedIn runs them and starts the
 * five-second polling loop. Each poll reads an entered room from mLastHistoryCall or
 * mLastLoungeCall on and passes every message through dispatchMessage, which uses mRemovedIds and
 * the managers' lists so a posting is added once. Failed requests go to QBTokenErrorHelper with a
 * retry, and refreshTokenForCurrentUser holds retries in mWaitingForToken until a new session
 * exists. init or initQBSettings has to run first, because prefs() and password() read mContext.
 */
package de.caldetix.lokin.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.exceptions.WBlobNotFoundException;
import de.caldetix.lokin.exceptions.WUserNotExistException;
import de.caldetix.lokin.exceptions.WUserNotRetrievedException;
import de.caldetix.lokin.helpers.LogHelper;
import de.caldetix.lokin.helpers.LoginHelper;
import de.caldetix.lokin.helpers.PlayServicesHelper;
import de.caldetix.lokin.helpers.QBMessageHelper;
import de.caldetix.lokin.helpers.QBTokenErrorHelper;
import de.caldetix.lokin.helpers.ShadowLoginHelper;
import de.caldetix.lokin.models.PrivateChatMessage;
import de.caldetix.lokin.models.Ranking;
import de.caldetix.lokin.models.User;
import de.caldetix.lokin.models.timeline.Comment;
import de.caldetix.lokin.models.timeline.TimelinePostingUser;
import de.caldetix.lokin.models.timeline.TimelineStation;
import de.caldetix.lokin.models.wrapper.WBlob;
import de.caldetix.lokin.models.wrapper.WBlobResult;
import de.caldetix.lokin.models.wrapper.WCallback;
import de.caldetix.lokin.models.wrapper.WCountResult;
import de.caldetix.lokin.models.wrapper.WDialog;
import de.caldetix.lokin.models.wrapper.WDialogData;
import de.caldetix.lokin.models.wrapper.WQueryMap;
import de.caldetix.lokin.models.wrapper.WSession;
import de.caldetix.lokin.models.wrapper.WSessionResult;
import de.caldetix.lokin.models.wrapper.WUserData;
import de.caldetix.lokin.models.wrapper.WUserResult;
import de.caldetix.lokin.webservices.QuickbloxWebservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Response;

/**
 * Talks to the chat backend, only through QuickbloxWrapper and its QuickbloxWebservice (REST with
 * the session token in QB-Token): signs the user in, enters the train chat and lounge rooms, sends
 * messages, likes and pushes, and keeps the rankings and favorites. New messages of the rooms and
 * private chats arrive by polling their history; they become timeline postings, comments and
 * private messages for TimelineManager, LoungeManager, CommentsManager and PrivateChatManager.
 * Callbacks are called on the main thread.
 */
public class QuickbloxManager {
    public static final String TAG = QuickbloxManager.class.getSimpleName();

    /**
     * Keys of the message properties and custom objects on the wire, and the remove command.
     */
    public enum DataKey {
        /**
         * Each constant's wire name comes from toString(), so building a key by string
         * concatenation writes that name and not the constant's Java name.
         */
        TYPE("lok_type"),
        TOPIC("lok_topic"),
        PARENT_ID("lok_parent_id"),
        NEWS_ID("lok_news_id"),
        SAVE_TO_HISTORY("save_to_history"),
        COMMAND("lok_command"),
        COMMAND_MESSAGE_ID("lok_command_message_id"),
        COMMAND_USER_ID("lok_command_user_id"),
        /**
         * A value, not a key: the COMMAND property equals this text on a remove command, which
         * send() and dispatchMessage() both test for.
         */
        COMMAND_REMOVE_MESSAGE("remove_message"),
        MESSAGE_ID("lok_message_id"),
        /**
         * The custom object class that holds a posting's liking users, used as messageClass by
         * likeMessage and createMessageData.
         */
        MESSAGE_DATA_CLASS("LOKMessageData"),
        LIKING_USER_IDS("lok_liking_user_ids"),
        USER_ID("lok_user_id"),
        FAVORITE_USER_IDS("lok_favorite_user_ids"),
        ENABLED_NOTIFICATIONS("lok_enabled_notifications"),
        BOARDED_USER_IDS("lok_boarded_user_ids"),
        DIALOG_NAME("lok_dialog_name"),
        /**
         * The payload key under which sendPush puts the dialog id.
         */
        PUSH_DID("did"),
        /**
         * These five keys are fields of the user's record; RANKING_KEYS lists them in the order
         * getRanking walks them.
         */
        RANKING_LIKE_COUNT("lok_like_count"),
        RANKING_COMMENT_COUNT("lok_comment_count"),
        RANKING_MESSAGE_COUNT("lok_message_count"),
        RANKING_TRAVEL_TIME("lok_travel_time"),
        RANKING_TRAVEL_DISTANCE("lok_travel_distance");

        private final String mKey;

        DataKey(String key) {
            mKey = key;
        }

        /**
         * "search_criteria[" + DataKey.DIALOG_NAME + "]" therefore becomes
         * "search_criteria[lok_dialog_name]", which is how the update and query fields below are
         * built.
         */
        @Override
        public String toString() {
            return mKey;
        }
    }

    /**
     * The TYPE property of a message.
     */
    public enum MessageType {
        /**
         * dispatchMessage only acts on PUBLIC, the three comment types and SYSTEM; a PRIVATE or
         * unknown type is passed over there.
         */
        PUBLIC("public"),
        PRIVATE("private"),
        COMMENT("comment"),
        COMMENT_NEWS("comment_news"),
        COMMENT_INJECT("comment_inject"),
        SYSTEM("system");

        private final String mValue;

        MessageType(String value) {
            mValue = value;
        }

        @Override
        public String toString() {
            return mValue;
        }

        /**
         * null for a value no type has.
         */
        public static MessageType fromString(String value) {
            // Compares the stored value of each constant with the text, in declaration order.
            for (MessageType type : values()) {
                // A message without the TYPE property hands in null; equals(null) is false, so
                // that also ends in null and dispatchMessage drops the message.
                if (type.mValue.equals(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * The "type" of a push, and the values of the enabled notifications a user stores.
     */
    public enum PushType {
        /**
         * The number is what goes into the push payload's "type" and what a user's enabled
         * notifications list holds.
         */
        PRIVATE(1),
        POSTING(2),
        COMMENT(3),
        LIKE(4),
        NEWS(5),
        COMMENT_INVOLVED(6),
        UNKNOWN(-1);

        private final int mType;

        PushType(int type) {
            mType = type;
        }

        public int getType() {
            return mType;
        }

        /**
         * UNKNOWN for a code no type has, never null.
         */
        public static PushType fromInt(int type) {
            // Linear search over the seven constants by their number.
            for (PushType pushType : values()) {
                if (pushType.mType == type) {
                    return pushType;
                }
            }
            // UNKNOWN's number is -1, so fromInt(-1) also gives UNKNOWN.
            return UNKNOWN;
        }
    }

    /**
     * Declared for callers of the manager; no method here calls it.
     */
    public interface IUserReady {
        void onUserReady(User user);

        void onNoUserFound();
    }

    public interface IBoardingListReady {
        void onBoardingListReady();
    }

    public interface IHistoryListLoaded {
        void onHistoryListLoaded(int count);
    }

    /**
     * Called with false whenever finding, creating or boarding the room fails, so the caller gets
     * exactly one answer per attempt.
     */
    public interface IRoomReady {
        void onRoomReady(boolean successful);
    }

    public interface IConnectionListener {
        void isOnline();

        void isOffline();
    }

    /**
     * count is the number of liking users; liked tells whether the current user is one of them.
     */
    public interface ILikeCountReady {
        void onLikeCountReady(int count, boolean liked);
    }

    public interface ICommentCountReady {
        void onCommentCountReady(int count, String id);
    }

    /**
     * reachLimit is true when the page came back full, which is the hint that more comments may
     * follow.
     */
    public interface ICommentsReady {
        void onCommentsReady(boolean successful, boolean reachLimit);
    }

    public interface IPrivateHistoryListReady {
        void onPrivateHistoryListReady(ArrayList<PrivateChatMessage> messages);
    }

    public interface IRankingReady {
        void onRankingReady(Ranking ranking);
    }

    /**
     * page is handed back unchanged, so the caller can tell which request an answer belongs to.
     */
    public interface IRankingListReady {
        void onRankingListReady(ArrayList<Ranking.UserRank> ranks, int page);
    }

    public interface IBlobIdReady {
        /**
         * @param blobId null when the upload failed
         */
        void onBlobIdReady(String blobId);
    }

    public interface IBlobUrlReady {
        void onBlobUrlReady(String url);
    }

    public interface ISingleHistoryMessage {
        /**
         * @param posting null when the message was not found
         */
        void onSingleHistoryMessage(TimelinePostingUser posting);
    }

    public interface IUserDeleted {
        void onUserDeleted(boolean successful);
    }

    /**
     * Run when another user's remove command takes away the message watched through
     * setDeleteCallback.
     */
    public interface PostIsDeletedCallback {
        void deleting();
    }

    /**
     * Milliseconds between two runs of mPolling.
     */
    private static final long POLLING_INTERVAL = 5000;
    /**
     * The boarded users and the private chats are polled on every third run only.
     */
    private static final int SLOW_POLLING_EVERY = 3;
    /**
     * Milliseconds before a failed sign-in or a failed migration is tried again.
     */
    private static final long LOGIN_RETRY_DELAY = 10000;
    /**
     * Two hours in milliseconds (2 × 60 × 60 × 1000 = 7,200,000), added to the current time as the
     * token's expiry.
     */
    private static final long TOKEN_LIFETIME = 2 * 60 * 60 * 1000;
    /**
     * Cap per poll and per history request; a poll that returns 100 messages leaves the rest for
     * the next poll, which starts at the newest date_sent it saw.
     */
    private static final int HISTORY_LIMIT = 100;
    /**
     * Lounge pages hold ten postings, so page n skips n × 10.
     */
    private static final int LOUNGE_PAGE_SIZE = 10;
    private static final int PRIVATE_PAGE_SIZE = 10;
    /**
     * A comment page of exactly 50 is reported as reaching the limit.
     */
    private static final int COMMENTS_LIMIT = 50;
    /**
     * Ranking lists ask for page × 10 entries, e.g. 20 for page 2.
     */
    private static final int RANKING_PAGE_SIZE = 10;
    /**
     * Custom object class of a user's record: rankings, favorites and enabled notifications.
     */
    private static final String USER_DATA_CLASS = "LOKUserData";
    /**
     * Custom object class that lists the boarded user ids of a room, found by the room's name.
     */
    private static final String DIALOG_DATA_CLASS = "LOKDialogData";
    /**
     * SharedPreferences key under which mInvolvements is stored.
     */
    private static final String KEY_INVOLVEMENTS = "QB_INVOLVEMENTS";
    /**
     * Tag given at sign-up to a device's shadow user.
     */
    private static final String TAG_SHADOW = "shadow";
    /**
     * Removed together with TAG_SHADOW when a device user is moved to an account.
     */
    private static final String TAG_DEVICE = "device";
    /**
     * The order here is the order getRanking fills the Ranking rows in.
     */
    private static final DataKey[] RANKING_KEYS = {DataKey.RANKING_LIKE_COUNT, DataKey.RANKING_COMMENT_COUNT,
            DataKey.RANKING_MESSAGE_COUNT, DataKey.RANKING_TRAVEL_TIME, DataKey.RANKING_TRAVEL_DISTANCE};

    private static QuickbloxManager instance;

    /**
     * Created on the first call; every caller shares the one instance and its state.
     */
    public static QuickbloxManager getInstance() {
        if (instance == null) {
            instance = new QuickbloxManager();
        }
        return instance;
    }

    /**
     * Gives both the Retrofit service and helper calls that parse the backend's answers.
     */
    private final QuickbloxWrapper mWrapper = QuickbloxWrapper.getInstance();
    /**
     * Posts to the main thread: answers of blocking work, the polling loop and the delayed retries
     * all run there, so the fields below are changed from one thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs the blocking execute() calls, which would block the main thread otherwise.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    /**
     * Application context, set by initQBSettings or init; prefs() and password() need it.
     */
    private Context mContext;
    /**
     * Null until init; onLoggedIn then skips the push subscription, the drawer update and the
     * migration.
     */
    private MainActivity mActivity;

    /**
     * The account reset(true) signs in with, set by loginUserAfterReset; null signs in the
     * device's shadow user.
     */
    private String mLogin;
    /**
     * Password, name, email and migrate flag of mLogin, kept with it for the next reset(true).
     */
    private String mPassword;
    private String mName;
    private String mEmail;
    /**
     * Read by reset(true) once and cleared after that sign-in has started.
     */
    private boolean mMigrate;

    /**
     * Counts the sign-ins, so that the answer of a sign-in that a reset has replaced is dropped.
     */
    private int mLoginGeneration;
    /**
     * Repeats the last login() with the same arguments; used by the delayed retry and by
     * setOffline when going online.
     */
    private Runnable mLoginTask;
    /**
     * True from the start of a sign-in until its answer for the current generation arrives.
     */
    private boolean mLoggingIn;
    /**
     * volatile so a read from another thread sees the newest value.
     */
    private volatile boolean mChatLoggedIn;
    /**
     * While true the polling stops and no delayed sign-in retry runs.
     */
    private boolean mOffline;
    /**
     * Keeps more than one token refresh from running at a time; callers meanwhile only add their
     * retry.
     */
    private boolean mRefreshingToken;
    /**
     * Tasks waiting for a sign-in; onLoggedIn runs them.
     */
    private final ArrayList<RunnableObj> mWaitingForLogin = new ArrayList<>();
    /**
     * Retries waiting for the token refresh; run on success, dropped on failure.
     */
    private final ArrayList<RunnableObj> mWaitingForToken = new ArrayList<>();
    private IConnectionListener mConnectionListener;

    /**
     * Non-null only while the user is boarded in a train chat room.
     */
    private String mCurrentDialogId;
    /**
     * The room's name, which also finds its boarded-users record.
     */
    private String mCurrentRoomName;
    /**
     * The lounge id enterLoungeRoom was given; loadLoungeHistory maps it to
     * mCurrentLoungeDialogId.
     */
    private String mCurrentLoungeId;
    private String mCurrentLoungeDialogId;

    /**
     * date_sent (seconds) the next poll of the room or lounge starts at, and when it was entered:
     * polled messages older than that are history, not news.
     */
    private long mLastHistoryCall;
    /**
     * Seconds, compared with date_sent to tell history from news.
     */
    private long mRoomEnteredAt;
    /**
     * Same as mLastHistoryCall, for the lounge.
     */
    private long mLastLoungeCall;
    private long mLoungeEnteredAt;
    /**
     * Dialog ids with a poll request out; a second poll of the same dialog is skipped until the
     * answer comes.
     */
    private final Set<String> mPollsRunning = new HashSet<>();
    /**
     * With SLOW_POLLING_EVERY 3, the runs with counts 0, 3, 6 and so on are the slow ones.
     */
    private int mPollCount;

    /**
     * Private dialog ids by partner id.
     */
    private final ConcurrentHashMap<Integer, String> mPrivateDialogs = new ConcurrentHashMap<>();

    /**
     * Ids of the foreign postings the user commented on; comments of others there are reported.
     */
    private Set<String> mInvolvements = new HashSet<>();
    /**
     * Entries "messageId.userId" already reported as new likes, e.g. message m1 liked by user 7
     * gives "m1.7"; cleared by reset, so a like is reported once per sign-in.
     */
    private final Set<String> mNotifiedLikes = new HashSet<>();
    /**
     * Ids of the messages a remove command was sent or received for: a poll that set out before
     * the removal reached the backend still brings them, and they are not handed on again.
     */
    private final Set<String> mRemovedIds = new HashSet<>();

    /**
     * The message a screen watches for removal, with the callback run when it is removed.
     */
    private String mDeleteMessageId;
    private PostIsDeletedCallback mDeleteCallback;

    /**
     * Only getInstance creates it.
     */
    private QuickbloxManager() {}

    /*
     * Lifecycle
     */

    /**
     * Called from the splash screen before MainActivity exists.
     */
    public void initQBSettings(Activity activity) {
        // The application context outlives the splash activity.
        mContext = activity.getApplicationContext();
    }

    public void init(MainActivity activity) {
        // Kept for the drawer update, push subscription and migration in onLoggedIn.
        mActivity = activity;
        mContext = activity.getApplicationContext();
        // The set from getStringSet must not be changed, so a copy is kept and changed.
        mInvolvements = new HashSet<>(prefs().getStringSet(KEY_INVOLVEMENTS, new HashSet<String>()));
    }

    /**
     * Stops polling and signing in; the next reset signs in again.
     */
    public void destroy() {
        // A queued poll run is removed, so the loop ends here.
        stopPolling();
        // Bumping the generation makes running sign-ins, retries and polls drop their answers.
        mLoginGeneration++;
        mChatLoggedIn = false;
    }

    private SharedPreferences prefs() {
        // One preferences file, named after the package.
        return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    /*
     * Sign-in
     */

    public String getToken() {
        // Read on each call, so a retry made after a token refresh sends the new token.
        User user = UserManager.getInstance().getCurrentUser();
        // Null before the first sign-in; requests then go out without a token.
        return user != null ? user.getQBToken() : null;
    }

    public void loginUserAfterReset(String login, String password, String name, String email) {
        // Not a migration.
        loginUserAfterReset(login, password, name, email, false);
    }

    /**
     * Sets the account the next reset(true) signs in with.
     *
     * @param migrate true for an account of the old sign-in service: after signing in, the user is
     *                led to move it to the new one
     */
    public void loginUserAfterReset(String login, String password, String name, String email, boolean migrate) {
        // Only stored here; nothing signs in until reset(true).
        mLogin = login;
        mPassword = password;
        mName = name;
        mEmail = email;
        mMigrate = migrate;
    }

    public void reset() {
        // Signs in as the device's shadow user.
        reset(false);
    }

    /**
     * Ends the session and signs in again: with the account given to loginUserAfterReset when
     * withLogin is set, otherwise as the device's shadow user. A missing account is signed up. The
     * lounge stays (LoungeManager keeps it open for every user); a boarded user who signs in stays
     * in the train room, boarded under the new account, otherwise the room is left.
     */
    public void reset(boolean withLogin) {
        // Stops the loop first, so no poll starts with the old session.
        stopPolling();
        // Answers of the previous sign-in and its polls no longer match and are dropped.
        mLoginGeneration++;
        mChatLoggedIn = false;
        // Polls of the old session may still be out; clearing lets the new session poll those
        // dialogs at once.
        mPollsRunning.clear();
        // Only a sign-in with an account keeps the room; a shadow sign-in leaves it.
        final String roomName = withLogin ? mCurrentRoomName : null;
        // Kept so the room can be entered again under the new user.
        final String dialogId = mCurrentDialogId;
        if (roomName != null) {
            // Takes the old user out of the room's boarded users with the old token, while that
            // user is still current; it also nulls the room fields, which the next two lines
            // restore.
            unBoardCurrentUser();
            mCurrentDialogId = dialogId;
            mCurrentRoomName = roomName;
            // mChatLoggedIn was just set false, so this is always queued and runs from onLoggedIn,
            // after the new user is current.
            whenLoggedIn(new Runnable() {
                @Override
                public void run() {
                    // Skips boarding when the user left or changed the room while signing in.
                    if (roomName.equals(mCurrentRoomName)) {
                        // Boards under the new account; the result is not needed here.
                        boardCurrentUser(roomName, dialogId, new IRoomReady() {
                            @Override
                            public void onRoomReady(boolean successful) {
                            }
                        });
                    }
                }
            });
        } else {
            // Leaving the room also clears mCurrentDialogId, so polling of the room stops.
            unBoardCurrentUser();
            // The next room is polled from its own start, set by boardCurrentUser.
            mLastHistoryCall = 0;
        }
        // The private dialogs belong to the old user, and are found again by polling.
        mPrivateDialogs.clear();
        mNotifiedLikes.clear();
        // A reset without login forgets the account, so a later reset(true) without
        // loginUserAfterReset also signs in the shadow user.
        if (!withLogin) {
            mLogin = null;
        }
        if (mLogin != null) {
            login(mLogin, mPassword, mName, mEmail, "", mMigrate);
            // The migration is started by this one sign-in only; its retries still carry the flag
            // in mLoginTask.
            mMigrate = false;
        } else {
            // The device's own id is the shadow login, so the device finds its shadow account
            // again.
            String login = ShadowLoginHelper.getShadowUDID(mContext);
            // An empty name and email are left out of a sign-up, and the tag marks the account as
            // a shadow user.
            login(login, password(login), "", "", TAG_SHADOW, false);
        }
    }

    /**
     * The chat password of a login, as every caller computes it.
     */
    private String password(String login) {
        // Same derivation for shadow users and for migrated accounts, so the same login always
        // gives the same password.
        return LoginHelper.md5(login + mContext.getString(R.string.password_salt));
    }

    private void login(final String login, final String password, final String name, final String email,
                       final String tags, final boolean migrate) {
        // Captured so the answers below can tell whether a newer sign-in or destroy() came in
        // between.
        final int generation = mLoginGeneration;
        mLoggingIn = true;
        // Replaying this task repeats the same sign-in, with the same generation-independent
        // arguments.
        mLoginTask = new Runnable() {
            @Override
            public void run() {
                login(login, password, name, email, tags, migrate);
            }
        };
        // The whole sign-in is a chain of blocking calls, so it runs off the main thread.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Null means the login or password was refused; then the account is created
                    // and the session tried once more.
                    WSession session = createSession(login, password);
                    if (session == null) {
                        signUp(login, password, name, email, tags);
                        session = createSession(login, password);
                    }
                    // Still no session, e.g. the login exists with another password, which ends in
                    // the retry below.
                    if (session == null) {
                        throw new IOException("no session for " + login);
                    }
                    // Throws the user exceptions caught below when the user can't be loaded.
                    final User user = UserManager.getInstance().loadUser(session.getToken(), session.getUserId());
                    user.setQBToken(session.getToken());
                    // Expires two hours from now.
                    user.setTokenExp(System.currentTimeMillis() + TOKEN_LIFETIME);
                    // The record's id is needed to update push settings and favorites later.
                    final WUserData data = loadUserData(session.getToken(), user.getId());
                    if (data != null) {
                        user.setCustomObjID(data.getId());
                    }
                    // User and data are handed to the main thread, where all manager state
                    // changes.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A stale answer is dropped without touching mLoggingIn, which the
                            // newer sign-in has set itself.
                            if (generation == mLoginGeneration) {
                                mLoggingIn = false;
                                onLoggedIn(user, data, migrate);
                            }
                        }
                    });
                } catch (IOException | WUserNotRetrievedException | WUserNotExistException e) {
                    // Every failure, from network errors to a refused sign-up, ends here.
                    LogHelper.e(TAG, "login failed", e);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (generation == mLoginGeneration) {
                                mLoggingIn = false;
                            }
                        }
                    });
                    // Tried again after ten seconds, only if this is still the current sign-in and
                    // nothing else has signed in or started meanwhile.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // going online again signs in at once
                            if (generation == mLoginGeneration && !mChatLoggedIn && !mLoggingIn && !mOffline) {
                                // Same generation means mLoginTask is still this sign-in's task.
                                mLoginTask.run();
                            }
                        }
                    }, LOGIN_RETRY_DELAY);
                }
            }
        });
    }

    /**
     * Blocking. null when the login or the password is wrong.
     */
    private WSession createSession(String login, String password) throws IOException {
        // Blocking; with null login and password, as signUp calls it, the session is for the
        // application instead of a user.
        Response<WSessionResult> response = mWrapper.getService().createSession(login, password).execute();
        // A 2xx answer with a body carries the session.
        if (response.isSuccessful() && response.body() != null) {
            return response.body().getSession();
        }
        // 401 and 404 mean the credentials were refused, which lets login() sign the user up.
        if (response.code() == 401 || response.code() == 404) {
            return null;
        }
        // Any other status counts as a failure of the connection or server, which login() retries.
        throw new IOException("session failed: " + response.code());
    }

    /**
     * Blocking; signs up with an application session.
     */
    private void signUp(String login, String password, String name, String email, String tags) throws IOException {
        // Creating a user needs an application session, not a user session.
        WSession appSession = createSession(null, null);
        if (appSession == null) {
            throw new IOException("no application session");
        }
        WQueryMap fields = new WQueryMap();
        fields.put("user[login]", login);
        fields.put("user[password]", password);
        // An empty name or email is left out of the fields.
        if (name != null && !name.isEmpty()) {
            fields.put("user[full_name]", name);
        }
        if (email != null && !email.isEmpty()) {
            fields.put("user[email]", email);
        }
        // "" for an account, TAG_SHADOW for a shadow user.
        fields.put("user[tag_list]", tags);
        Response<WUserResult> response = mWrapper.getService().signUp(appSession.getToken(), fields).execute();
        // A refused sign-up (e.g. the login is taken) ends the sign-in with the retry in login().
        if (!response.isSuccessful()) {
            throw new IOException("sign-up failed: " + response.code());
        }
    }

    /**
     * Blocking. The user's ranking and settings record, created when the user has none yet.
     */
    private WUserData loadUserData(String token, int userId) throws IOException {
        WQueryMap query = new WQueryMap();
        // Records are found by the user id stored in them.
        query.put(DataKey.USER_ID.toString(), "" + userId);
        // Null when the user has no record yet.
        WUserData data = mWrapper.getUserData(token, query);
        if (data == null) {
            WQueryMap fields = new WQueryMap();
            fields.put(DataKey.USER_ID.toString(), "" + userId);
            // The new record starts with the push types switched on in the settings.
            fields.put(DataKey.ENABLED_NOTIFICATIONS.toString(),
                    QuickbloxWrapper.arrayToParameter(SettingsManager.getInstance().getPushSettings().toArray()));
            // The answer is not checked; the record is read back instead.
            mWrapper.getService().createCustomObject(token, USER_DATA_CLASS, fields).execute();
            // Still null when creating failed; the user then has no record id, and saveUserData
            // and syncFavorites do nothing.
            data = mWrapper.getUserData(token, query);
        }
        return data;
    }

    private void onLoggedIn(User user, WUserData data, boolean migrate) {
        UserManager userManager = UserManager.getInstance();
        // The user is made current first, so getToken() gives the new token to everything below.
        userManager.setCurrentUser(user);
        mChatLoggedIn = true;
        // Favorites changed locally while signed out win; otherwise the server's list replaces the
        // local one.
        if (userManager.isFavoritesChanged()) {
            syncFavorites();
        } else if (data != null) {
            userManager.setFavorites(data.getFavoriteUserIds());
        }
        userManager.saveToSharedPrefs(mContext);
        // Sends the current push settings, which needs the record id set above.
        saveUserData();
        if (mActivity != null) {
            PlayServicesHelper.getInstance().subscribeToPushNotifications();
            // the drawer's user item shows the signed-in user
            mActivity.mNavigationDrawerFragment.notifyDataChange();
        }
        // Queued work runs before the first poll, e.g. boarding the room again after a reset.
        runAll(mWaitingForLogin);
        // The first poll runs at once.
        startPolling();
        if (migrate && mActivity != null) {
            MigrationManager.startMigration(mActivity, user.getLogin());
        }
    }

    private void whenLoggedIn(Runnable task) {
        // Signed in: the task runs now, on the caller's thread.
        if (mChatLoggedIn) {
            task.run();
        } else {
            mWaitingForLogin.add(new RunnableObj(task));
        }
    }

    private static void runAll(ArrayList<RunnableObj> tasks) {
        // Copied and cleared first, so a task that queues new work (via whenLoggedIn) leaves it
        // for the next round instead of changing this loop.
        ArrayList<RunnableObj> waiting = new ArrayList<>(tasks);
        tasks.clear();
        for (RunnableObj task : waiting) {
            // A task marked in process is not run a second time.
            if (!task.inProcess) {
                task.inProcess = true;
                task.mRunnable.run();
            }
        }
    }

    /**
     * Starts a new session for the current user and then runs reTryTask (and every task that waits
     * for the same new session). If that fails, the waiting tasks are dropped.
     */
    public void refreshTokenForCurrentUser(Runnable reTryTask) {
        // Queued before the checks, so a call during a running refresh still gets its retry when
        // that refresh ends.
        if (reTryTask != null) {
            mWaitingForToken.add(new RunnableObj(reTryTask));
        }
        final User user = UserManager.getInstance().getCurrentUser();
        // Without a current user nothing starts, and the task stays queued for a later refresh.
        if (mRefreshingToken || user == null) {
            return;
        }
        mRefreshingToken = true;
        final String login = user.getLogin();
        // The account's stored password when it is the account of loginUserAfterReset, otherwise
        // the derived one of shadow and migrated users.
        final String password = login.equals(mLogin) ? mPassword : password(login);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                WSession session = null;
                try {
                    // A refused login gives null here too, which drops the waiting tasks.
                    session = createSession(login, password);
                } catch (IOException e) {
                    LogHelper.e(TAG, "token refresh failed", e);
                }
                final WSession newSession = session;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the main thread before the tasks run, so a task that fails
                        // again can start another refresh.
                        mRefreshingToken = false;
                        if (newSession != null) {
                            user.setQBToken(newSession.getToken());
                            user.setTokenExp(System.currentTimeMillis() + TOKEN_LIFETIME);
                            // Each waiting task runs with the new token, which getToken() now
                            // returns.
                            runAll(mWaitingForToken);
                        } else {
                            mWaitingForToken.clear();
                        }
                    }
                });
            }
        });
    }

    /**
     * On the main thread: a token error starts a new session and retries.
     */
    private void handleError(RetrofitError error, Runnable retry) {
        // A null error is only logged, without retry.
        LogHelper.e(TAG, "chat backend error " + (error != null ? error.getStatus() : ""));
        if (error != null) {
            // The status decides what QBTokenErrorHelper does with the retry.
            QBTokenErrorHelper.handleError(null, error.getStatus(), retry);
        }
    }

    /**
     * For blocking calls made off the main thread.
     */
    private void onErrorCode(final int code, final Runnable retry) {
        // QBTokenErrorHelper is called on the main thread, like for enqueued requests.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                QBTokenErrorHelper.handleError(null, code, retry);
            }
        });
    }

    /**
     * For work done on mExecutor, and for answers given without a request: the answers of enqueued
     * requests already arrive on the main thread (WebserviceFactory).
     */
    private void runOnMain(Runnable task) {
        mHandler.post(task);
    }

    public void deleteCachedUser() {
        UserManager.getInstance().deleteFromSharedPrefs(mContext);
    }

    public void deleteCurrentUser(final IUserDeleted listener) {
        // Without a current user the listener is told at once, on the caller's thread.
        User user = UserManager.getInstance().getCurrentUser();
        if (user == null) {
            listener.onUserDeleted(false);
            return;
        }
        // Leaves the room while the token is still valid.
        unBoardCurrentUser();
        mWrapper.getService().deleteUser(getToken(), user.getId()).enqueue(new MigrateCallback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                listener.onUserDeleted(true);
            }

            @Override
            public void failure(final RetrofitError error) {
                // No retry; the listener hears false.
                handleError(error, null);
                listener.onUserDeleted(false);
            }
        });
    }

    /**
     * Sends name and status of the current user.
     */
    public void saveCurrentUser() {
        User user = UserManager.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        WQueryMap fields = new WQueryMap();
        // A missing name or status is sent as an empty string.
        fields.put("user[full_name]", user.getName() != null ? user.getName() : "");
        // The status goes into the user's custom_data field.
        fields.put("user[custom_data]", user.getStatus() != null ? user.getStatus() : "");
        updateCurrentUser(fields);
        // Saved locally whether or not the server call succeeds.
        UserManager.getInstance().saveToSharedPrefs(mContext);
    }

    private void updateCurrentUser(final WQueryMap fields) {
        mWrapper.getService().updateUserFields(getToken(), UserManager.getInstance().getCurrentUserId(), fields)
                .enqueue(new MigrateCallback<Void>() {
                    @Override
                    public void success(Void aVoid, Response response) {
                    }

                    @Override
                    public void failure(final RetrofitError error) {
                        handleError(error, new Runnable() {
                            @Override
                            public void run() {
                                // Sends the same fields again; getToken() is read anew, so the
                                // retry carries a refreshed token.
                                updateCurrentUser(fields);
                            }
                        });
                    }
                });
    }

    /**
     * Sends the push settings to the current user's record.
     */
    public void saveUserData() {
        User user = UserManager.getInstance().getCurrentUser();
        // Without a record id there is nothing to update.
        if (user == null || user.getCustomObjID() == null) {
            return;
        }
        WQueryMap fields = new WQueryMap();
        // The whole set of enabled push types replaces the stored one.
        fields.put(DataKey.ENABLED_NOTIFICATIONS.toString(),
                QuickbloxWrapper.arrayToParameter(SettingsManager.getInstance().getPushSettings().toArray()));
        updateUserData(user.getCustomObjID(), fields, null);
    }

    private void updateUserData(final String dataId, final WQueryMap fields, final Runnable done) {
        mWrapper.getService().updateCustomDataFields(getToken(), dataId, fields).enqueue(new MigrateCallback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                // done runs only after the server took the change.
                if (done != null) {
                    done.run();
                }
            }

            @Override
            public void failure(final RetrofitError error) {
                handleError(error, new Runnable() {
                    @Override
                    public void run() {
                        // Repeats the same update, with done, on the retry.
                        updateUserData(dataId, fields, done);
                    }
                });
            }
        });
    }

    public void uploadAvatar(final Bitmap avatar) {
        final User user = UserManager.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        // Read on the main thread before the work moves to the executor.
        final String token = getToken();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // uploadBlob has already passed a failing status to onErrorCode.
                    WBlob blob = uploadBlob(token, avatar);
                    if (blob == null) {
                        return;
                    }
                    WQueryMap fields = new WQueryMap();
                    // Links the stored blob to the user as the avatar.
                    fields.put("user[blob_id]", "" + blob.getId());
                    Response<Void> response = mWrapper.getService().updateUserFields(token, user.getId(), fields).execute();
                    if (!response.isSuccessful()) {
                        // Reported without a retry; the avatar stays unchanged locally.
                        onErrorCode(response.code(), null);
                        return;
                    }
                    // Blocking; may throw WBlobNotFoundException, which is caught below.
                    final String url = mWrapper.getBlobUrl(token, blob.getId());
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // Set on the main thread together with the saved copy.
                            user.setAvatarUrl(url);
                            UserManager.getInstance().saveToSharedPrefs(mContext);
                        }
                    });
                } catch (IOException | WBlobNotFoundException e) {
                    LogHelper.e(TAG, "avatar upload failed", e);
                }
            }
        });
    }

    public void deleteAvatar() {
        WQueryMap fields = new WQueryMap();
        // An empty blob id takes the avatar away.
        fields.put("user[blob_id]", "");
        updateCurrentUser(fields);
    }

    /**
     * The current device user becomes the account with this login: it takes the login, password
     * and email and loses its device tag, and is signed in anew.
     */
    public void doMigrateDeviceUser(final String login, final String password, final String email) {
        final User user = UserManager.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        final String token = getToken();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    WQueryMap fields = new WQueryMap();
                    fields.put("user[login]", login);
                    fields.put("user[password]", password);
                    // The device user's current password is the one derived from its current
                    // login.
                    fields.put("user[old_password]", password(user.getLogin()));
                    if (email != null && !email.isEmpty()) {
                        fields.put("user[email]", email);
                    }
                    Response<Void> response = mWrapper.getService().updateUserFields(token, user.getId(), fields).execute();
                    if (response.isSuccessful()) {
                        ArrayList<String> tags = new ArrayList<>();
                        if (user.getTags() != null) {
                            tags.addAll(user.getTags());
                        }
                        // Without these tags the account no longer counts as a device or shadow
                        // user.
                        tags.remove(TAG_DEVICE);
                        tags.remove(TAG_SHADOW);
                        // Blocking; its answer is not checked.
                        mWrapper.getService().updateUser(token, user.getId(), QuickbloxWrapper.arrayToParameter(tags.toArray())).execute();
                    } else {
                        LogHelper.e(TAG, "device user not migrated: " + response.code());
                    }
                } catch (IOException e) {
                    LogHelper.e(TAG, "device user not migrated", e);
                }
                // migrated or not (the login may have its own account already), the login is used
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // The new account is then signed in with an empty name and the given
                        // email.
                        loginUserAfterReset(login, password, "", email);
                        reset(true);
                    }
                });
            }
        });
    }

    /**
     * The account of the old sign-in service (oldLogin) takes the login of the new one; the
     * migration is then recorded and the callback told.
     */
    public void doMigrateMyPassUser(final String login, final String oldLogin, final MigrationManager.IMigrateCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Signs in to the old account with its derived password; null when it has no
                    // account, and the renaming is skipped.
                    WSession session = createSession(oldLogin, password(oldLogin));
                    if (session != null) {
                        WQueryMap fields = new WQueryMap();
                        fields.put("user[login]", login);
                        // The renamed account gets the password derived from the new login, as a
                        // later sign-in will send it.
                        fields.put("user[password]", password(login));
                        fields.put("user[old_password]", password(oldLogin));
                        Response<Void> response = mWrapper.getService()
                                .updateUserFields(session.getToken(), session.getUserId(), fields).execute();
                        // The migration still finishes, as with a missing old account.
                        if (!response.isSuccessful()) {
                            // the new login has an account already, which is used from now on
                            LogHelper.e(TAG, "user not renamed: " + response.code());
                        }
                    }
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // Called on the main thread only after the calls above have gone
                            // through.
                            MigrationManager.finishMigration(mActivity, login);
                            callback.onSuccess();
                        }
                    });
                } catch (IOException e) {
                    LogHelper.e(TAG, "migration failed", e);
                    // A network failure is tried again every ten seconds until the calls go
                    // through.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doMigrateMyPassUser(login, oldLogin, callback);
                        }
                    }, LOGIN_RETRY_DELAY);
                }
            }
        });
    }

    /*
     * Connection
     */

    public boolean isChatLoggedIn() {
        return mChatLoggedIn;
    }

    public boolean isOffline() {
        return mOffline;
    }

    /**
     * Offline stops the polling. Back online with reconnect, a missing sign-in is done and the
     * rooms are polled at once, which brings what was missed.
     */
    public void setOffline(boolean offline, boolean reconnect) {
        // Stored first, since the polling loop and sign-in retries read it.
        mOffline = offline;
        if (offline) {
            stopPolling();
            if (mConnectionListener != null) {
                mConnectionListener.isOffline();
            }
        } else {
            if (reconnect) {
                // Signed in: the loop restarts with an immediate poll.
                if (mChatLoggedIn) {
                    startPolling();
                } else if (mLoginTask != null && !mLoggingIn) {
                    mLoginTask.run();
                }
            }
            if (mConnectionListener != null) {
                mConnectionListener.isOnline();
            }
        }
    }

    public void setConnectionListener(IConnectionListener listener) {
        mConnectionListener = listener;
    }

    public void removeConnectionListener() {
        mConnectionListener = null;
    }

    /*
     * Polling
     */

    private final Runnable mPolling = new Runnable() {
        @Override
        public void run() {
            // Signed out or offline, a run polls nothing and only schedules the next one.
            if (mChatLoggedIn && !mOffline) {
                boolean slow = mPollCount % SLOW_POLLING_EVERY == 0;
                // The room and its boarded users are polled only while boarded.
                if (mCurrentDialogId != null) {
                    pollRoom(false);
                    if (slow) {
                        pollBoardedUsers();
                    }
                }
                if (mCurrentLoungeDialogId != null) {
                    pollRoom(true);
                }
                // Private chats are polled every third run whether or not a room is entered.
                if (slow) {
                    pollPrivateChats();
                }
                // Only runs that polled advance the count.
                mPollCount++;
            }
            // Rescheduled every time; stopPolling removes the queued run to end the loop.
            mHandler.postDelayed(this, POLLING_INTERVAL);
        }
    };

    private void startPolling() {
        // Removing first keeps at most one loop queued, even when startPolling is called twice.
        mHandler.removeCallbacks(mPolling);
        // post runs the first poll at once, not after POLLING_INTERVAL.
        mHandler.post(mPolling);
    }

    private void stopPolling() {
        mHandler.removeCallbacks(mPolling);
    }

    /**
     * Loads what the room or lounge got since the last poll and hands it to its manager.
     */
    private void pollRoom(final boolean lounge) {
        // Room or lounge state is chosen once, and the answer is checked against it later.
        final String dialogId = lounge ? mCurrentLoungeDialogId : mCurrentDialogId;
        // add returns false when a poll of this dialog is still out, so it is skipped.
        if (dialogId == null || !mPollsRunning.add(dialogId)) {
            return;
        }
        final int generation = mLoginGeneration;
        WQueryMap query = new WQueryMap();
        query.put("chat_dialog_id", dialogId);
        // gte brings the newest message of the last poll again (start 1000, newest sent at 1000
        // gives the next query gte 1000); dispatchMessage does not add it twice.
        query.put("date_sent[gte]", "" + (lounge ? mLastLoungeCall : mLastHistoryCall));
        // Ascending order lets the start below grow message by message.
        query.put("sort_asc", "date_sent");
        query.put("limit", "" + HISTORY_LIMIT);
        mWrapper.getHistory(getToken(), query, new WCallback<ArrayList<QBChatMessage>>() {
            @Override
            public void onSuccess(final ArrayList<QBChatMessage> messages) {
                // Removed before the checks, so a dropped answer does not block the next poll.
                mPollsRunning.remove(dialogId);
                // a poll from before destroy() or another sign-in hands on nothing, nor one of a
                // lounge whose list was emptied for the next lounge (LoungeManager.reset)
                if (generation != mLoginGeneration
                        || !dialogId.equals(lounge ? mCurrentLoungeDialogId : mCurrentDialogId)
                        || lounge && LoungeManager.getInstance().getCurrentLounge() == null) {
                    return;
                }
                // Messages sent before entering count as history, e.g. those loaded from the
                // boarding station's time.
                long enteredAt = lounge ? mLoungeEnteredAt : mRoomEnteredAt;
                for (QBChatMessage message : messages) {
                    if (lounge) {
                        // The next poll starts at the newest date_sent seen.
                        mLastLoungeCall = Math.max(mLastLoungeCall, message.getDateSent());
                    } else {
                        mLastHistoryCall = Math.max(mLastHistoryCall, message.getDateSent());
                    }
                    dispatchMessage(message, lounge, message.getDateSent() < enteredAt);
                }
            }

            @Override
            public void onError(final RetrofitError error) {
                // The next run polls the dialog again; no retry is given.
                mPollsRunning.remove(dialogId);
                handleError(error, null);
            }
        });
    }

    /**
     * Users who boarded since the last look come online in the timeline.
     */
    private void pollBoardedUsers() {
        // Kept to drop an answer that arrives after the room changed.
        final String dialogId = mCurrentDialogId;
        WQueryMap query = new WQueryMap();
        // The record of the room is found by the room's name.
        query.put(DataKey.DIALOG_NAME.toString(), mCurrentRoomName);
        mWrapper.getDialogData(getToken(), query, new WCallback<WDialogData>() {
            @Override
            public void onSuccess(final WDialogData data) {
                // A missing record or list, or a room left meanwhile, changes nothing.
                if (data == null || data.getBoardedUsers() == null || !dialogId.equals(mCurrentDialogId)) {
                    return;
                }
                UserManager userManager = UserManager.getInstance();
                for (int userId : data.getBoardedUsers()) {
                    // The current user and users already boarded are skipped; each new one is
                    // added once through TimelineManager.
                    if (userId != userManager.getCurrentUserId() && !userManager.isUserBoarded(userId)) {
                        TimelineManager.getInstance().addUserOnline(userId, dialogId);
                    }
                }
            }

            @Override
            public void onError(final RetrofitError error) {
                handleError(error, null);
            }
        });
    }

    /**
     * Unread messages of the private chats go to PrivateChatManager, which tells the open chat or
     * UserActivityManager.
     */
    private void pollPrivateChats() {
        // All private dialogs of the user, with their unread counts.
        mWrapper.getDialogs(getToken(), QBDialogType.PRIVATE, new WQueryMap(), new WCallback<ArrayList<QBDialog>>() {
            @Override
            public void onSuccess(final ArrayList<QBDialog> dialogs) {
                for (QBDialog dialog : dialogs) {
                    // A dialog without another occupant gives -1 and is skipped.
                    final int partnerId = partnerOf(dialog);
                    Integer unread = dialog.getUnreadMessageCount();
                    if (partnerId < 0) {
                        continue;
                    }
                    // The dialog id is cached for findPrivateDialog.
                    mPrivateDialogs.put(partnerId, dialog.getDialogId());
                    if (unread != null && unread > 0) {
                        WQueryMap query = new WQueryMap();
                        query.put("chat_dialog_id", dialog.getDialogId());
                        // Only the partner's own messages are asked for.
                        query.put("sender_id", "" + partnerId);
                        query.put("sort_desc", "date_sent");
                        // The newest messages, as many as are unread, e.g. 3 unread gives limit 3.
                        query.put("limit", "" + unread);
                        mWrapper.getHistory(getToken(), query, new WCallback<ArrayList<QBChatMessage>>() {
                            @Override
                            public void onSuccess(ArrayList<QBChatMessage> messages) {
                                // The newest-first answer is turned round so messages are added
                                // oldest first.
                                Collections.reverse(messages);
                                for (QBChatMessage message : messages) {
                                    PrivateChatManager.getInstance().addMessage(partnerId, message, true);
                                }
                            }

                            @Override
                            public void onError(RetrofitError error) {
                                LogHelper.e(TAG, "private messages not loaded: " + error.getStatus());
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(final RetrofitError error) {
                handleError(error, null);
            }
        });
    }

    private static int partnerOf(QBDialog dialog) {
        // The first occupant other than the current user is the partner.
        if (dialog.getOccupants() != null) {
            for (int userId : dialog.getOccupants()) {
                if (userId != UserManager.getInstance().getCurrentUserId()) {
                    return userId;
                }
            }
        }
        // No other occupant, or no occupant list.
        return -1;
    }

    /**
     * Hands a message of the room or lounge to its manager: postings and comments are added (once),
     * a remove command removes its message. Comments of others on the user's postings, or on
     * postings the user commented on, are reported unless they are history.
     *
     * @return true for a posting not on the timeline before
     */
    private boolean dispatchMessage(QBChatMessage message, boolean lounge, boolean fromHistory) {
        // Lounge messages go to LoungeManager, room messages to TimelineManager.
        TimelineBaseManager manager = lounge ? LoungeManager.getInstance() : TimelineManager.getInstance();
        MessageType type = MessageType.fromString(message.getProperty(DataKey.TYPE.toString()));
        // Messages removed by a command sent or seen earlier are passed over even when a poll
        // brings them again.
        if (type == null || mRemovedIds.contains(message.getId())) {
            return false;
        }
        int currentUserId = UserManager.getInstance().getCurrentUserId();
        int senderId = getSenderId(message);
        switch (type) {
            case PUBLIC:
                // A posting already on the list, e.g. brought again by the gte query, is not added
                // again.
                if (manager.getMessageWithId(message.getId()) == null) {
                    manager.addItem(createPosting(message, lounge), fromHistory);
                    // A new posting of the user's own gets its like record, once.
                    if (!fromHistory && senderId == currentUserId) {
                        createMessageData(message.getId());
                    }
                    // loadRoomHistory counts these to tell how many postings are new.
                    return true;
                }
                break;
            case COMMENT:
            case COMMENT_NEWS:
            case COMMENT_INJECT:
                Comment comment = createComment(message);
                // A comment without a parent id has no thread to join.
                if (comment.getParentMessage() == null) {
                    break;
                }
                // Checked before adding, so a comment brought again is not reported again.
                boolean known = false;
                List<Comment> thread = manager.getCommentsForMessage(comment.getParentMessage());
                if (thread != null) {
                    for (Comment c : thread) {
                        known |= c.getMessageId().equals(comment.getMessageId());
                    }
                }
                // Added even when known.
                manager.addComment(comment);
                // Reported only for a new comment sent after the room was entered by someone else.
                if (!known && !fromHistory && senderId != currentUserId) {
                    TimelinePostingUser parent = manager.getMessageWithId(comment.getParentMessage());
                    // On the user's own posting the comment is reported as a new comment.
                    if (parent != null && parent.getUserId() == currentUserId) {
                        UserActivityManager.getInstance().notifyNewComment(comment.getTime(), senderId,
                                parent.getMessageId(), comment.getMessageId(), message.getDialogId());
                    } else if (parent != null && mInvolvements.contains(parent.getMessageId())) {
                        UserActivityManager.getInstance().notifyNewForeignComment(comment.getTime(), senderId,
                                parent.getMessageId(), comment.getMessageId(), message.getDialogId());
                    }
                }
                break;
            case SYSTEM:
                String removedId = message.getProperty(DataKey.COMMAND_MESSAGE_ID.toString());
                if (DataKey.COMMAND_REMOVE_MESSAGE.toString().equals(message.getProperty(DataKey.COMMAND.toString()))
                        && removedId != null) {
                    // Remembered even when the message is not on the list, so a later poll does
                    // not add it.
                    mRemovedIds.add(removedId);
                    boolean removed = manager.removeMessageWithId(removedId);
                    // The watching screen is told only when the message was on the list and
                    // another user removed it.
                    if (removed && senderId != currentUserId && removedId.equals(mDeleteMessageId) && mDeleteCallback != null) {
                        mDeleteCallback.deleting();
                    }
                }
                break;
            default:
                break;
        }
        // Comments and commands do not count as new postings.
        return false;
    }

    private TimelinePostingUser createPosting(QBChatMessage message, boolean lounge) {
        TimelinePostingUser posting = new TimelinePostingUser(getDateFromMessage(message), message.getBody(),
                message.getId(), message.getDialogId(), getSenderId(message),
                message.getProperty(DataKey.TOPIC.toString()), lounge);
        // Only the first attachment becomes the posting's image.
        for (QBAttachment attachment : message.getAttachments()) {
            posting.setImageId(attachment.getId());
            break;
        }
        return posting;
    }

    private static Comment createComment(QBChatMessage message) {
        // The parent id links the comment to its posting; the news id is passed on as is.
        Comment comment = new Comment(getSenderId(message), message.getBody(), getDateFromMessage(message),
                message.getProperty(DataKey.PARENT_ID.toString()), message.getProperty(DataKey.NEWS_ID.toString()));
        comment.setMessageId(message.getId());
        return comment;
    }

    /**
     * date_sent is in seconds.
     */
    public static Date getDateFromMessage(QBChatMessage message) {
        // Seconds to milliseconds, e.g. 1000 becomes 1,000,000.
        return new Date(message.getDateSent() * 1000L);
    }

    /**
     * The sender the history gave, -1 when unknown.
     */
    public static int getSenderId(QBChatMessage message) {
        try {
            // A missing property makes parseInt throw, which gives -1 as well.
            int senderId = Integer.parseInt(message.getProperty("sender_id"));
            // Zero or a negative id also counts as unknown.
            return senderId > 0 ? senderId : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long seconds(Date date) {
        // Whole seconds, e.g. 1,999 ms gives 1.
        return date.getTime() / 1000;
    }

    /*
     * Rooms
     */

    /**
     * Enters (and boards) the train chat room of that name, which is created when it does not
     * exist yet.
     */
    public void enterRoomByName(final String roomName, final IRoomReady listener) {
        // Another room is left first; entering the same room again keeps the user boarded.
        if (mCurrentRoomName != null && !mCurrentRoomName.equals(roomName)) {
            unBoardCurrentUser();
        }
        // Waits for a running sign-in, so boarding uses the signed-in user's id.
        whenLoggedIn(new Runnable() {
            @Override
            public void run() {
                findOrCreateRoom(roomName, new WCallback<String>() {
                    @Override
                    public void onSuccess(String dialogId) {
                        // A created dialog without a body gives null.
                        if (dialogId == null) {
                            listener.onRoomReady(false);
                        } else {
                            // The listener is answered from boardCurrentUser.
                            boardCurrentUser(roomName, dialogId, listener);
                        }
                    }

                    @Override
                    public void onError(RetrofitError error) {
                        listener.onRoomReady(false);
                    }
                });
            }
        });
    }

    /**
     * Enters the lounge's room; the lounge id names it.
     */
    public void enterLoungeRoom(final String loungeId, final IRoomReady listener) {
        // Waits for a running sign-in like enterRoomByName.
        whenLoggedIn(new Runnable() {
            @Override
            public void run() {
                findOrCreateRoom(loungeId, new WCallback<String>() {
                    @Override
                    public void onSuccess(final String dialogId) {
                        if (dialogId != null) {
                            // The lounge state changes only when the room exists.
                            mCurrentLoungeId = loungeId;
                            mCurrentLoungeDialogId = dialogId;
                            mLoungeEnteredAt = System.currentTimeMillis() / 1000;
                            // Polling starts at entering; older lounge postings come from
                            // loadLoungeHistory.
                            mLastLoungeCall = mLoungeEnteredAt;
                        }
                        // Told true only when a dialog id was found or created.
                        listener.onRoomReady(dialogId != null);
                    }

                    @Override
                    public void onError(RetrofitError error) {
                        listener.onRoomReady(false);
                    }
                });
            }
        });
    }

    /**
     * Gives the id of the public dialog with that name, or null.
     */
    private void findOrCreateRoom(final String name, final WCallback<String> callback) {
        WQueryMap query = new WQueryMap();
        // Public rooms are found by their exact name.
        query.put("name", name);
        mWrapper.getDialogs(getToken(), QBDialogType.PUBLIC_GROUP, query, new WCallback<ArrayList<QBDialog>>() {
            @Override
            public void onSuccess(ArrayList<QBDialog> dialogs) {
                if (!dialogs.isEmpty()) {
                    // The first match is used when several rooms have the name.
                    callback.onSuccess(dialogs.get(0).getDialogId());
                } else {
                    WQueryMap fields = new WQueryMap();
                    // A new public group named like the room.
                    fields.put("type", "" + QBDialogType.PUBLIC_GROUP.getCode());
                    fields.put("name", name);
                    createDialog(fields, callback);
                }
            }

            @Override
            public void onError(final RetrofitError error) {
                // No retry; the caller hears the error.
                handleError(error, null);
                callback.onError(error);
            }
        });
    }

    private void createDialog(WQueryMap fields, final WCallback<String> callback) {
        mWrapper.getService().createDialog(getToken(), fields).enqueue(new MigrateCallback<WDialog>() {
            @Override
            public void success(WDialog dialog, Response response) {
                // No body gives null, which callers treat as a failed create.
                callback.onSuccess(dialog != null ? dialog.getId() : null);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Adds the current user to the room's boarded users.
     */
    private void boardCurrentUser(final String roomName, final String dialogId, final IRoomReady listener) {
        // Sent as text, as the form fields need.
        final String me = "" + UserManager.getInstance().getCurrentUserId();
        WQueryMap query = new WQueryMap();
        query.put(DataKey.DIALOG_NAME.toString(), roomName);
        mWrapper.getDialogData(getToken(), query, new WCallback<WDialogData>() {
            @Override
            public void onSuccess(WDialogData data) {
                WQueryMap fields = new WQueryMap();
                retrofit2.Call<Void> call;
                // The room has no record yet: a new one lists only this user.
                if (data == null) {
                    fields.put(DataKey.DIALOG_NAME.toString(), roomName);
                    fields.put(DataKey.BOARDED_USER_IDS.toString(), me);
                    call = mWrapper.getService().createCustomObject(getToken(), DIALOG_DATA_CLASS, fields);
                } else {
                    // add_to_set adds the id only when it is not listed, so boarding twice lists
                    // the user once.
                    fields.put("search_criteria[" + DataKey.DIALOG_NAME + "]", roomName);
                    fields.put("add_to_set[" + DataKey.BOARDED_USER_IDS + "]", me);
                    call = mWrapper.getService().updateCustomObjects(getToken(), DIALOG_DATA_CLASS, fields);
                }
                call.enqueue(new MigrateCallback<Void>() {
                    @Override
                    public void success(Void aVoid, Response response) {
                        // The room counts as entered only after the server listed the user.
                        mCurrentDialogId = dialogId;
                        mCurrentRoomName = roomName;
                        mRoomEnteredAt = System.currentTimeMillis() / 1000;
                        // Polling starts at the boarding station's time when that was earlier.
                        mLastHistoryCall = pollStart(mRoomEnteredAt);
                        listener.onRoomReady(true);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Not boarded; mCurrentDialogId keeps its value.
                        listener.onRoomReady(false);
                    }
                });
            }

            @Override
            public void onError(RetrofitError error) {
                listener.onRoomReady(false);
            }
        });
    }

    /**
     * The room is polled from the boarding station's time on, when that was before now.
     */
    private static long pollStart(long now) {
        // Example: boarding station at 1000 seconds and now at 1600 gives 1000, so the messages
        // since boarding are loaded and, being older than mRoomEnteredAt, treated as history.
        TimelineStation boarding = TimelineManager.getInstance().getBoardingStation();
        if (boarding != null && boarding.getTime() != null) {
            return Math.min(now, seconds(boarding.getTime()));
        }
        // No boarding station or time: polling starts now.
        return now;
    }

    public String getCurrentDialogId() {
        return mCurrentDialogId;
    }

    public String getCurrentLoungeDialogId() {
        return mCurrentLoungeDialogId;
    }

    public boolean isCurrentUserBoarded() {
        // Boarded means a room's dialog id is set.
        return mCurrentDialogId != null;
    }

    public void unBoardCurrentUser() {
        // Without a room or token no request is sent, but the fields are still cleared.
        if (mCurrentRoomName != null && getToken() != null) {
            WQueryMap fields = new WQueryMap();
            fields.put("search_criteria[" + DataKey.DIALOG_NAME + "]", mCurrentRoomName);
            // pull removes the user's id from the room's boarded users.
            fields.put("pull[" + DataKey.BOARDED_USER_IDS + "]", "" + UserManager.getInstance().getCurrentUserId());
            mWrapper.getService().updateCustomObjects(getToken(), DIALOG_DATA_CLASS, fields).enqueue(new MigrateCallback<Void>() {
                @Override
                public void success(Void aVoid, Response response) {
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failure is only logged; the user stays listed on the server.
                    LogHelper.e(TAG, "not unboarded: " + error.getStatus());
                }
            });
        }
        mCurrentDialogId = null;
        mCurrentRoomName = null;
    }

    public void resetLastHistoryCall() {
        // The next poll asks from date_sent 0, i.e. from the room's start, at most 100 messages at
        // a time.
        mLastHistoryCall = 0;
    }

    /**
     * Loads the users boarded in the current room into UserManager.
     */
    public void getBoardedUsers(final IBoardingListReady listener) {
        // Not boarded: an empty list, answered later on the main thread like a request.
        if (mCurrentRoomName == null || getToken() == null) {
            UserManager.getInstance().setBoardies(new ArrayList<Integer>());
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    listener.onBoardingListReady();
                }
            });
            return;
        }
        WQueryMap query = new WQueryMap();
        query.put(DataKey.DIALOG_NAME.toString(), mCurrentRoomName);
        mWrapper.getDialogData(getToken(), query, new WCallback<WDialogData>() {
            @Override
            public void onSuccess(final WDialogData data) {
                // A missing record or list gives an empty list.
                UserManager.getInstance().setBoardies(data != null && data.getBoardedUsers() != null
                        ? data.getBoardedUsers() : new ArrayList<Integer>());
                listener.onBoardingListReady();
            }

            @Override
            public void onError(final RetrofitError error) {
                handleError(error, null);
                // The listener is answered even on error; the boardies stay as they were.
                listener.onBoardingListReady();
            }
        });
    }

    /*
     * Messages
     */

    public void sendMessageToCurrentRoom(QBChatMessage message) {
        // Sends nothing while not boarded, since send() needs a dialog id.
        sendMessage(mCurrentDialogId, message, false);
    }

    public void sendMessageToLoungeRoom(QBChatMessage message) {
        sendMessage(mCurrentLoungeDialogId, message, true);
    }

    /**
     * The message comes back to the room with the next poll, which is started at once.
     */
    private void sendMessage(String dialogId, final QBChatMessage message, final boolean lounge) {
        // Polling right after sending shows the message without waiting for the next run, unless a
        // poll is already out, in which case the next run brings it.
        send(dialogId, message, new Runnable() {
            @Override
            public void run() {
                pollRoom(lounge);
            }
        });
    }

    /**
     * A comment on a posting of another dialog than the current room's.
     */
    public void injectMessage(String dialogId, String body, String parentMessageId) {
        // No poll follows, since the dialog is not one that is polled.
        send(dialogId, QBMessageHelper.createComment(body, parentMessageId), null);
    }

    public void injectSystem(String dialogId, String messageId, DataKey command, String userId) {
        send(dialogId, QBMessageHelper.createSystem(command.toString(), messageId, userId, true), null);
    }

    /**
     * Stores the message in the dialog's history. A remove command also deletes its message there.
     */
    private void send(final String dialogId, final QBChatMessage message, final Runnable done) {
        // No dialog: nothing is sent and done never runs.
        if (dialogId == null) {
            return;
        }
        // Set for a remove command that names its message.
        final String removedId = message.getProperty(DataKey.COMMAND_MESSAGE_ID.toString());
        final boolean remove = DataKey.COMMAND_REMOVE_MESSAGE.toString().equals(message.getProperty(DataKey.COMMAND.toString()))
                && removedId != null;
        if (remove) {
            // Remembered before sending, so a poll between now and the backend's removal does not
            // bring the message back.
            mRemovedIds.add(removedId);
        }
        WQueryMap fields = new WQueryMap();
        fields.put("chat_dialog_id", dialogId);
        fields.put("message", message.getBody());
        if (message.getRecipientId() != null) {
            fields.put("recipient_id", "" + message.getRecipientId());
        }
        // Every non-null property becomes a form field under its own key.
        for (Map.Entry<String, String> property : message.getProperties().entrySet()) {
            if (property.getValue() != null) {
                fields.put(property.getKey(), property.getValue());
            }
        }
        // Attachments without type or id are skipped without a gap, e.g. a valid one after a
        // skipped one gets index 0.
        int index = 0;
        for (QBAttachment attachment : message.getAttachments()) {
            if (attachment.getType() != null && attachment.getId() != null) {
                fields.put("attachments[" + index + "][type]", attachment.getType());
                fields.put("attachments[" + index + "][id]", attachment.getId());
                index++;
            }
        }
        mWrapper.getService().injectMessage(getToken(), fields).enqueue(new MigrateCallback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                if (remove) {
                    // The removed message is deleted from the history only after the command is
                    // stored.
                    deleteFromHistory(removedId);
                }
                if (done != null) {
                    done.run();
                }
            }

            @Override
            public void failure(final RetrofitError error) {
                // Sends the same message again, with the same done, on the retry.
                handleError(error, new Runnable() {
                    @Override
                    public void run() {
                        send(dialogId, message, done);
                    }
                });
            }
        });
    }

    private void deleteFromHistory(String messageId) {
        // Failures are only logged.
        mWrapper.deleteMessage(getToken(), messageId, new MigrateCallback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                LogHelper.e(TAG, "message not deleted: " + error.getStatus());
            }
        });
    }

    /**
     * Remembers that the user commented on this posting, so later comments of others there are
     * reported.
     */
    public void setInvolvementToPublicMessage(String messageId) {
        mInvolvements.add(messageId);
        // A copy is stored, so the stored set is never the live one.
        prefs().edit().putStringSet(KEY_INVOLVEMENTS, new HashSet<>(mInvolvements)).apply();
    }

    /**
     * Sends a push to those of the users (not the sender) who have not switched that push type off.
     */
    public void sendPush(ArrayList<Integer> userIds, final PushType type, final int fromUserId, final String messageId,
                         final String dialogId, final String text) {
        // Copied, since the list is changed below and the caller's list is not.
        final ArrayList<Integer> receivers = new ArrayList<>(userIds);
        // Integer.valueOf makes this remove the id and not the element at that index.
        receivers.remove(Integer.valueOf(fromUserId));
        // A push to oneself alone sends nothing.
        if (receivers.isEmpty()) {
            return;
        }
        // Read once here for both requests.
        final String token = getToken();
        WQueryMap query = new WQueryMap();
        // The records of all receivers in one request.
        query.put(DataKey.USER_ID + "[in]", QuickbloxWrapper.arrayToParameter(receivers.toArray()));
        mWrapper.getUserDataList(token, query, new WCallback<ArrayList<WUserData>>() {
            @Override
            public void onSuccess(ArrayList<WUserData> dataList) {
                for (WUserData data : dataList) {
                    // Users whose list lacks this push type are removed; users without a record or
                    // without a list keep getting it.
                    if (data.getEnabledNotifications() != null
                            && !Arrays.asList(data.getEnabledNotifications()).contains(type.getType())) {
                        // getUserId is an Integer, so this removes by value.
                        receivers.remove(data.getUserId());
                    }
                }
                // Everyone switched this type off: nothing is sent.
                if (receivers.isEmpty()) {
                    return;
                }
                // The payload carries the text, the push type, the sender, the message and the
                // dialog.
                JsonObject payload = new JsonObject();
                payload.addProperty("message", text);
                payload.addProperty("type", "" + type.getType());
                payload.addProperty("uid", "" + fromUserId);
                payload.addProperty("mid", messageId);
                payload.addProperty(DataKey.PUSH_DID.toString(), dialogId);
                WQueryMap fields = new WQueryMap();
                fields.put("event[notification_type]", "push");
                fields.put("event[environment]", "production");
                // One event for all remaining receivers.
                fields.put("event[user][ids]", QuickbloxWrapper.arrayToParameter(receivers.toArray()));
                fields.put("event[message]", payload.toString());
                mWrapper.getService().createEvent(token, fields).enqueue(new MigrateCallback<Void>() {
                    @Override
                    public void success(Void aVoid, Response response) {
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        LogHelper.e(TAG, "push not sent: " + error.getStatus());
                    }
                });
            }

            @Override
            public void onError(RetrofitError error) {
                LogHelper.e(TAG, "push receivers not loaded: " + error.getStatus());
            }
        });
    }

    public void setDeleteCallback(String messageId, PostIsDeletedCallback callback) {
        // One watched message at a time; a new call replaces the previous one.
        mDeleteMessageId = messageId;
        mDeleteCallback = callback;
    }

    public void removeDeleteCallback() {
        mDeleteMessageId = null;
        mDeleteCallback = null;
    }

    /*
     * History
     */

    /**
     * Loads the postings of the current room before until.
     */
    public void loadHistory(IHistoryListLoaded listener, Date until) {
        // No lower bound.
        loadRoomHistory(null, until, listener);
    }

    /**
     * Loads the postings of the current room from from (inclusive) to to.
     */
    public void loadHistory(Date from, Date to, IHistoryListLoaded listener) {
        loadRoomHistory(from, to, listener);
    }

    private void loadRoomHistory(final Date from, final Date to, final IHistoryListLoaded listener) {
        final String dialogId = mCurrentDialogId;
        // Not boarded: the listener hears 0 later on the main thread.
        if (dialogId == null) {
            historyLoaded(listener, 0);
            return;
        }
        WQueryMap query = new WQueryMap();
        query.put("chat_dialog_id", dialogId);
        // Only postings, no comments or commands.
        query.put(DataKey.TYPE.toString(), MessageType.PUBLIC.toString());
        // Without from, the 100 newest postings before to.
        if (from != null) {
            query.put("date_sent[gte]", "" + seconds(from));
        }
        // to itself is excluded.
        query.put("date_sent[lt]", "" + seconds(to));
        // Newest first, so a full page holds the postings closest to to.
        query.put("sort_desc", "date_sent");
        query.put("limit", "" + HISTORY_LIMIT);
        mWrapper.getHistory(getToken(), query, new WCallback<ArrayList<QBChatMessage>>() {
            @Override
            public void onSuccess(final ArrayList<QBChatMessage> messages) {
                int count = 0;
                // An answer for a room left meanwhile counts 0 and adds nothing.
                if (dialogId.equals(mCurrentDialogId)) {
                    for (QBChatMessage message : messages) {
                        // All are treated as history, so nothing is reported; only postings not
                        // already listed are counted.
                        if (dispatchMessage(message, false, true)) {
                            count++;
                        }
                    }
                }
                listener.onHistoryListLoaded(count);
            }

            @Override
            public void onError(final RetrofitError error) {
                handleError(error, new Runnable() {
                    @Override
                    public void run() {
                        loadRoomHistory(from, to, listener);
                    }
                });
                // a token error answers with the retry
                if (error.getStatus() != 401) {
                    // The listener hears 0 for other errors.
                    listener.onHistoryListLoaded(0);
                }
            }
        });
    }

    private void historyLoaded(final IHistoryListLoaded listener, final int count) {
        // Posted, so the listener is called later as with a request.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                listener.onHistoryListLoaded(count);
            }
        });
    }

    /**
     * Loads a page of the lounge's postings, newest first: the first page, or the page after
     * LoungeManager's history page.
     *
     * @param loungeOrDialogId the lounge's dialog id, or the current lounge's id
     * @param scrollToNewest   scrolls the lounge to its newest item when loaded
     */
    public void loadLoungeHistory(final IHistoryListLoaded listener, String loungeOrDialogId, boolean firstPage,
                                  final boolean scrollToNewest) {
        // The current lounge's id is turned into its dialog id; anything else is taken as a dialog
        // id.
        final String dialogId = loungeOrDialogId != null && loungeOrDialogId.equals(mCurrentLoungeId)
                ? mCurrentLoungeDialogId : loungeOrDialogId;
        if (dialogId == null) {
            historyLoaded(listener, 0);
            return;
        }
        // Example: history page 3 skips 30 postings.
        int skip = firstPage ? 0 : LoungeManager.getInstance().getHistoryPage() * LOUNGE_PAGE_SIZE;
        WQueryMap query = new WQueryMap();
        query.put("chat_dialog_id", dialogId);
        query.put(DataKey.TYPE.toString(), MessageType.PUBLIC.toString());
        query.put("sort_desc", "date_sent");
        query.put("skip", "" + skip);
        query.put("limit", "" + LOUNGE_PAGE_SIZE);
        mWrapper.getHistory(getToken(), query, new WCallback<ArrayList<QBChatMessage>>() {
            @Override
            public void onSuccess(final ArrayList<QBChatMessage> messages) {
                for (QBChatMessage message : messages) {
                    // Everything loaded counts as history.
                    dispatchMessage(message, true, true);
                }
                // The count is the number of postings loaded, also those already listed.
                listener.onHistoryListLoaded(messages.size());
                if (scrollToNewest) {
                    // Only after the postings were added.
                    LoungeManager.getInstance().scrollToWelcome();
                }
            }

            @Override
            public void onError(final RetrofitError error) {
                handleError(error, null);
                listener.onHistoryListLoaded(0);
            }
        });
    }

    /**
     * The private messages with the partner since that time, oldest first.
     */
    public void loadPrivateHistory(final int partnerId, final Date since, final IPrivateHistoryListReady listener) {
        // create is false, so a partner without a dialog gives null and an empty list.
        findPrivateDialog(partnerId, false, new WCallback<String>() {
            @Override
            public void onSuccess(String dialogId) {
                WQueryMap query = new WQueryMap();
                query.put("chat_dialog_id", dialogId);
                // From since on, oldest first.
                query.put("date_sent[gte]", "" + seconds(since));
                query.put("sort_asc", "date_sent");
                query.put("limit", "" + HISTORY_LIMIT);
                loadPrivateMessages(partnerId, dialogId, query, listener);
            }

            @Override
            public void onError(RetrofitError error) {
                privateHistoryLoaded(listener, new ArrayList<PrivateChatMessage>());
            }
        });
    }

    /**
     * A page of older private messages with the partner, newest first.
     */
    public void loadPrivateHistory(final int partnerId, final int skip, final IPrivateHistoryListReady listener) {
        // The page is found by skip, newest first, ten per page.
        findPrivateDialog(partnerId, false, new WCallback<String>() {
            @Override
            public void onSuccess(String dialogId) {
                WQueryMap query = new WQueryMap();
                query.put("chat_dialog_id", dialogId);
                query.put("sort_desc", "date_sent");
                query.put("skip", "" + skip);
                query.put("limit", "" + PRIVATE_PAGE_SIZE);
                loadPrivateMessages(partnerId, dialogId, query, listener);
            }

            @Override
            public void onError(RetrofitError error) {
                privateHistoryLoaded(listener, new ArrayList<PrivateChatMessage>());
            }
        });
    }

    private void loadPrivateMessages(final int partnerId, String dialogId, WQueryMap query,
                                     final IPrivateHistoryListReady listener) {
        // No dialog with the partner: an empty list, posted to the main thread.
        if (dialogId == null) {
            privateHistoryLoaded(listener, new ArrayList<PrivateChatMessage>());
            return;
        }
        mWrapper.getHistory(getToken(), query, new WCallback<ArrayList<QBChatMessage>>() {
            @Override
            public void onSuccess(final ArrayList<QBChatMessage> messages) {
                ArrayList<PrivateChatMessage> result = new ArrayList<>();
                for (QBChatMessage message : messages) {
                    // Each message goes to PrivateChatManager in the order the query returned.
                    PrivateChatManager.getInstance().addMessageOnTop(partnerId, message, false);
                    // The listener gets the same messages as PrivateChatMessage.
                    result.add(new PrivateChatMessage(message.getId(), getSenderId(message),
                            getDateFromMessage(message), message.getBody()));
                }
                listener.onPrivateHistoryListReady(result);
            }

            @Override
            public void onError(final RetrofitError error) {
                handleError(error, null);
                // On error the listener hears an empty list, without retry.
                listener.onPrivateHistoryListReady(new ArrayList<PrivateChatMessage>());
            }
        });
    }

    private void privateHistoryLoaded(final IPrivateHistoryListReady listener, final ArrayList<PrivateChatMessage> messages) {
        // Posted, so the listener is called later even without a request.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                listener.onPrivateHistoryListReady(messages);
            }
        });
    }

    /**
     * Gives the id of the private dialog with the partner; null when there is none and create is
     * not set.
     */
    private void findPrivateDialog(final int partnerId, final boolean create, final WCallback<String> callback) {
        // A cached dialog id answers at once, on the caller's thread.
        String dialogId = mPrivateDialogs.get(partnerId);
        if (dialogId != null) {
            callback.onSuccess(dialogId);
            return;
        }
        WQueryMap query = new WQueryMap();
        // The private dialog that has the partner as an occupant.
        query.put("occupants_ids[all]", "" + partnerId);
        mWrapper.getDialogs(getToken(), QBDialogType.PRIVATE, query, new WCallback<ArrayList<QBDialog>>() {
            @Override
            public void onSuccess(ArrayList<QBDialog> dialogs) {
                if (!dialogs.isEmpty()) {
                    // The first match is cached and used.
                    mPrivateDialogs.put(partnerId, dialogs.get(0).getDialogId());
                    callback.onSuccess(dialogs.get(0).getDialogId());
                } else if (create) {
                    WQueryMap fields = new WQueryMap();
                    fields.put("type", "" + QBDialogType.PRIVATE.getCode());
                    fields.put("occupants_ids", "" + partnerId);
                    createDialog(fields, new WCallback<String>() {
                        @Override
                        public void onSuccess(String dialogId) {
                            if (dialogId != null) {
                                // A created dialog is cached only with its id.
                                mPrivateDialogs.put(partnerId, dialogId);
                            }
                            callback.onSuccess(dialogId);
                        }

                        @Override
                        public void onError(RetrofitError error) {
                            callback.onError(error);
                        }
                    });
                } else {
                    // No dialog and none to create: null.
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(RetrofitError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Sends the message to the partner's private dialog (created with the first message) and a
     * push to the partner.
     */
    public void sendPrivateMessage(final int partnerId, final PrivateChatMessage message) {
        // Waits for a running sign-in, since the dialog lookup needs a user.
        whenLoggedIn(new Runnable() {
            @Override
            public void run() {
                findPrivateDialog(partnerId, true, new WCallback<String>() {
                    @Override
                    public void onSuccess(final String dialogId) {
                        QBChatMessage chatMessage = QBMessageHelper.createPrivate(message.getMessage());
                        // The recipient id is sent as a form field by send().
                        chatMessage.setRecipientId(partnerId);
                        // The push goes out only after the message is stored.
                        send(dialogId, chatMessage, new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<Integer> partner = new ArrayList<>();
                                partner.add(partnerId);
                                sendPush(partner, PushType.PRIVATE, UserManager.getInstance().getCurrentUserId(), null,
                                        dialogId, message.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onError(final RetrofitError error) {
                        handleError(error, null);
                    }
                });
            }
        });
    }

    public void markPrivateChatAsRead(String dialogId) {
        // Without a dialog or token nothing is sent.
        if (dialogId == null || getToken() == null) {
            return;
        }
        // Marks the dialog's messages as read; a failure is only logged.
        mWrapper.getService().markMessagesRead(getToken(), dialogId, 1).enqueue(new MigrateCallback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                LogHelper.e(TAG, "not marked as read: " + error.getStatus());
            }
        });
    }

    /**
     * Loads a page of the posting's comments into its thread in CommentsManager.
     *
     * @param dialogId null for any dialog
     */
    public void loadCommentsForMessage(final ICommentsReady listener, final String messageId, String dialogId, int skip) {
        WQueryMap query = new WQueryMap();
        // Without a dialog id the comments are searched in every dialog.
        if (dialogId != null) {
            query.put("chat_dialog_id", dialogId);
        }
        // Comments are found by their parent posting id.
        query.put(DataKey.PARENT_ID.toString(), messageId);
        query.put("sort_asc", "date_sent");
        query.put("skip", "" + skip);
        query.put("limit", "" + COMMENTS_LIMIT);
        mWrapper.getHistory(getToken(), query, new WCallback<ArrayList<QBChatMessage>>() {
            @Override
            public void onSuccess(final ArrayList<QBChatMessage> messages) {
                // The lounge manager when the lounge lists the posting, otherwise the timeline's.
                TimelineBaseManager manager = LoungeManager.getInstance().getMessageWithId(messageId) != null
                        ? LoungeManager.getInstance() : TimelineManager.getInstance();
                for (QBChatMessage message : messages) {
                    // Added without dispatchMessage, so nothing is reported.
                    manager.addComment(createComment(message));
                }
                // A thread of exactly 50 also reports reaching the limit.
                listener.onCommentsReady(true, messages.size() == COMMENTS_LIMIT);
            }

            @Override
            public void onError(final RetrofitError error) {
                handleError(error, null);
                listener.onCommentsReady(false, false);
            }
        });
    }

    /**
     * Loads one posting from a dialog's history.
     *
     * @param dialogId null for any dialog
     */
    public void getSingleMessage(final String dialogId, String messageId, final ISingleHistoryMessage listener) {
        // No id: null, answered later on the main thread.
        if (messageId == null) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    listener.onSingleHistoryMessage(null);
                }
            });
            return;
        }
        WQueryMap query = new WQueryMap();
        if (dialogId != null) {
            query.put("chat_dialog_id", dialogId);
        }
        // The message is found by its own id.
        query.put("_id", messageId);
        mWrapper.getHistory(getToken(), query, new WCallback<ArrayList<QBChatMessage>>() {
            @Override
            public void onSuccess(final ArrayList<QBChatMessage> messages) {
                // Marked as a lounge posting only when the dialog is the current lounge's.
                listener.onSingleHistoryMessage(messages.isEmpty() ? null
                        : createPosting(messages.get(0), dialogId != null && dialogId.equals(mCurrentLoungeDialogId)));
            }

            @Override
            public void onError(final RetrofitError error) {
                handleError(error, null);
                listener.onSingleHistoryMessage(null);
            }
        });
    }

    public void getCommentCount(final ICommentCountReady listener, final String messageId, String dialogId) {
        WQueryMap query = new WQueryMap();
        if (dialogId != null) {
            query.put("chat_dialog_id", dialogId);
        }
        query.put(DataKey.PARENT_ID.toString(), messageId);
        // Asks for the number of matching messages instead of the messages.
        query.put("count", "1");
        mWrapper.getCommentCountFromMessage(getToken(), query, new WCallback<WCountResult>() {
            @Override
            public void onSuccess(final WCountResult result) {
                // A missing result counts 0.
                listener.onCommentCountReady(result != null && result.getItem() != null
                        ? result.getItem().getCount() : 0, messageId);
            }

            @Override
            public void onError(final RetrofitError error) {
                // On error the listener is not called.
                handleError(error, null);
            }
        });
    }

    /*
     * Likes and blobs
     */

    public void likeMessage(TimelinePostingUser posting, boolean like) {
        // A like also pushes to the author.
        likeMessage(posting, like, true);
    }

    /**
     * Adds the current user to the posting's liking users, or takes the like back; a user counts
     * once.
     *
     * @param pushToAuthor a like also sends a push to the posting's author
     */
    public void likeMessage(final TimelinePostingUser posting, final boolean like, final boolean pushToAuthor) {
        // Read on the main thread, before the work moves to the executor.
        final String token = getToken();
        final int currentUserId = UserManager.getInstance().getCurrentUserId();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String messageClass = DataKey.MESSAGE_DATA_CLASS.toString();
                WQueryMap query = new WQueryMap();
                query.put(DataKey.MESSAGE_ID.toString(), posting.getMessageId());
                try {
                    WQueryMap fields = new WQueryMap();
                    Response<Void> response;
                    // No like record yet for the posting.
                    if (mWrapper.countObjects(token, messageClass, query) == 0) {
                        // Taking back a like that has no record does nothing.
                        if (!like) {
                            return;
                        }
                        fields.put(DataKey.MESSAGE_ID.toString(), posting.getMessageId());
                        // The record starts with this user as the only liker.
                        fields.put(DataKey.LIKING_USER_IDS.toString(), "" + currentUserId);
                        response = mWrapper.getService().createCustomObject(token, messageClass, fields).execute();
                    } else {
                        fields.put("search_criteria[" + DataKey.MESSAGE_ID + "]", posting.getMessageId());
                        // add_to_set adds the id only when it is not listed; pull removes it.
                        fields.put((like ? "add_to_set[" : "pull[") + DataKey.LIKING_USER_IDS + "]", "" + currentUserId);
                        response = mWrapper.getService().updateCustomObjects(token, messageClass, fields).execute();
                    }
                    if (!response.isSuccessful()) {
                        // A failing status goes to QBTokenErrorHelper on the main thread with a
                        // retry of the same like.
                        onErrorCode(response.code(), new Runnable() {
                            @Override
                            public void run() {
                                likeMessage(posting, like, pushToAuthor);
                            }
                        });
                    } else if (like && pushToAuthor && posting.getUserId() != currentUserId) {
                        ArrayList<Integer> author = new ArrayList<>();
                        author.add(posting.getUserId());
                        // The push text is the first words of the posting.
                        sendPush(author, PushType.LIKE, currentUserId, posting.getMessageId(), posting.getDialogId(),
                                TimelineBaseManager.getFirstWordsOfMessage(posting.getText()));
                    }
                } catch (IOException e) {
                    LogHelper.e(TAG, "like not stored", e);
                }
            }
        });
    }

    /**
     * Creates the (empty) like record of the user's new posting.
     */
    private void createMessageData(final String messageId) {
        // Read on the main thread, before the executor runs.
        final String token = getToken();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String messageClass = DataKey.MESSAGE_DATA_CLASS.toString();
                WQueryMap query = new WQueryMap();
                query.put(DataKey.MESSAGE_ID.toString(), messageId);
                try {
                    // Created only when no record exists, e.g. when a like created it first.
                    if (mWrapper.countObjects(token, messageClass, query) == 0) {
                        WQueryMap fields = new WQueryMap();
                        fields.put(DataKey.MESSAGE_ID.toString(), messageId);
                        // An empty list of liking users.
                        fields.put(DataKey.LIKING_USER_IDS.toString(), "");
                        mWrapper.getService().createCustomObject(token, messageClass, fields).execute();
                    }
                } catch (IOException e) {
                    LogHelper.e(TAG, "like record not created", e);
                }
            }
        });
    }

    /**
     * Gives the number of likes and whether the current user likes it. New likes on the user's own
     * postings are reported to UserActivityManager.
     */
    public void getLikeCount(final String messageId, final ILikeCountReady listener) {
        mWrapper.getLikingUsers(getToken(), messageId, new WCallback<ArrayList<Integer>>() {
            @Override
            public void onSuccess(final ArrayList<Integer> likingUsers) {
                // No list counts as no likes.
                List<Integer> users = likingUsers != null ? likingUsers : new ArrayList<Integer>();
                int currentUserId = UserManager.getInstance().getCurrentUserId();
                // The listener is answered before the reporting below.
                listener.onLikeCountReady(users.size(), users.contains(currentUserId));
                // The posting is looked up on the timeline, then in the lounge.
                TimelinePostingUser posting = TimelineManager.getInstance().getMessageWithId(messageId);
                if (posting == null) {
                    posting = LoungeManager.getInstance().getMessageWithId(messageId);
                }
                // Only likes on the user's own postings are reported.
                if (posting != null && posting.getUserId() == currentUserId) {
                    for (int userId : users) {
                        // add returns false for a like already reported, so each like is reported
                        // once per sign-in.
                        if (userId != currentUserId && mNotifiedLikes.add(messageId + "." + userId)) {
                            UserActivityManager.getInstance().notifyNewLike(new Date(), userId, posting);
                        }
                    }
                }
            }

            @Override
            public void onError(final RetrofitError error) {
                handleError(error, null);
            }
        });
    }

    public void uploadPhoto(final Bitmap photo, final IBlobIdReady listener) {
        // Read on the main thread before the upload.
        final String token = getToken();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                WBlob blob = null;
                try {
                    blob = uploadBlob(token, photo);
                } catch (IOException e) {
                    LogHelper.e(TAG, "photo upload failed", e);
                }
                // A failed upload gives null.
                final String blobId = blob != null ? "" + blob.getId() : null;
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBlobIdReady(blobId);
                    }
                });
            }
        });
    }

    /**
     * Blocking. The stored blob, or null.
     */
    private WBlob uploadBlob(String token, Bitmap bitmap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        RequestBody body = RequestBody.create(MediaType.parse("image/jpeg"), out.toByteArray());
        Response<WBlobResult> response = mWrapper.getService()
                .uploadBlob(token, MultipartBody.Part.createFormData("file", "image.jpg", body)).execute();
        if (response.isSuccessful() && response.body() != null) {
            return response.body().getBlob();
        }
        // The status goes to QBTokenErrorHelper, without retry.
        onErrorCode(response.code(), null);
        return null;
    }

    public void getUrlForBlob(int blobId, final IBlobUrlReady listener) {
        mWrapper.getBlobUrl(getToken(), blobId, new WCallback<String>() {
            @Override
            public void onSuccess(final String url) {
                listener.onBlobUrlReady(url);
            }

            @Override
            public void onError(final RetrofitError error) {
                // On error the listener is not called.
                handleError(error, null);
            }
        });
    }

    /*
     * Favorites and rankings
     */

    /**
     * Sends the user's changed favorites to the server, or, without changes, takes the server's.
     */
    public void syncFavorites() {
        final User user = UserManager.getInstance().getCurrentUser();
        // Needs a user, its record id and a token.
        if (user == null || user.getCustomObjID() == null || getToken() == null) {
            return;
        }
        // Local changes are sent; otherwise the server's list is read.
        if (UserManager.getInstance().isFavoritesChanged()) {
            WQueryMap fields = new WQueryMap();
            fields.put(DataKey.FAVORITE_USER_IDS.toString(),
                    QuickbloxWrapper.arrayToParameter(UserManager.getInstance().getFavoritesIds().toArray()));
            updateUserData(user.getCustomObjID(), fields, new Runnable() {
                @Override
                public void run() {
                    // Marked as synced only once the server took the list.
                    UserManager.getInstance().setFavoritesSynced();
                }
            });
        } else {
            // Read on the main thread, the blocking read runs on the executor.
            final String token = getToken();
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    WQueryMap query = new WQueryMap();
                    query.put(DataKey.USER_ID.toString(), "" + user.getId());
                    final WUserData data = mWrapper.getUserData(token, query);
                    if (data != null) {
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                // A change made locally during the read wins over the server's
                                // list.
                                if (!UserManager.getInstance().isFavoritesChanged()) {
                                    UserManager.getInstance().setFavorites(data.getFavoriteUserIds());
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Adds delta to one ranking value of the user.
     */
    public void changeRankingValue(final int userId, final DataKey key, final int delta) {
        final String token = getToken();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The user's record is found by user id.
                WQueryMap query = new WQueryMap();
                query.put(DataKey.USER_ID.toString(), "" + userId);
                try {
                    WUserData data = mWrapper.getUserData(token, query);
                    WQueryMap fields = new WQueryMap();
                    Response<Void> response;
                    if (data == null) {
                        fields.put(DataKey.USER_ID.toString(), "" + userId);
                        // A new record starts at delta, but not below 0: delta -1 gives 0.
                        fields.put(key.toString(), "" + Math.max(delta, 0));
                        response = mWrapper.getService().createCustomObject(token, USER_DATA_CLASS, fields).execute();
                    } else {
                        // The server adds delta, e.g. inc[lok_like_count]=1 adds one.
                        fields.put("inc[" + key + "]", "" + delta);
                        response = mWrapper.getService().updateCustomDataFields(token, data.getId(), fields).execute();
                    }
                    if (!response.isSuccessful()) {
                        // A failing status goes to QBTokenErrorHelper with a retry of the same
                        // change.
                        onErrorCode(response.code(), new Runnable() {
                            @Override
                            public void run() {
                                changeRankingValue(userId, key, delta);
                            }
                        });
                    }
                } catch (IOException e) {
                    LogHelper.e(TAG, "ranking not changed", e);
                }
            }
        });
    }

    public AsyncTask<Integer, Void, Void> getRanking(int userId, IRankingReady listener) {
        // null loads every ranking key.
        return getRanking(userId, null, listener);
    }

    /**
     * Loads value, rank (1 + the number of users with more) and the top value of each ranking, or
     * of the one key.
     */
    public AsyncTask<Integer, Void, Void> getRanking(int userId, final DataKey key, final IRankingReady listener) {
        // Read on the main thread before the task starts.
        final String token = getToken();
        // The rows are filled in the background and handed to the listener on the main thread.
        AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {
            private final Ranking mRanking = new Ranking();

            @Override
            protected Void doInBackground(Integer... userIds) {
                WQueryMap query = new WQueryMap();
                // The user id is passed as the task's single parameter.
                query.put(DataKey.USER_ID.toString(), "" + userIds[0]);
                WUserData data = mWrapper.getUserData(token, query);
                for (DataKey rankingKey : RANKING_KEYS) {
                    // Checked before each key, so a cancelled task stops making requests.
                    if (isCancelled()) {
                        return null;
                    }
                    // With a key, only that row is loaded.
                    if (key != null && key != rankingKey) {
                        continue;
                    }
                    // A user without a record has value 0.
                    int value = data != null ? rankingValue(data, rankingKey) : 0;
                    WQueryMap better = new WQueryMap();
                    // Users with strictly more than the value; equal values share a rank.
                    better.put(rankingKey + "[gt]", "" + value);
                    WQueryMap top = new WQueryMap();
                    // The single best record gives the top value.
                    top.put("sort_desc", rankingKey.toString());
                    top.put("limit", "1");
                    WUserData first = mWrapper.getUserData(token, top);
                    Ranking.RankingRow row = mRanking.getRow(rankingKey);
                    row.setValue(value);
                    // Example: 3 users with more give rank 4.
                    row.setRank(mWrapper.countObjects(token, USER_DATA_CLASS, better) + 1);
                    // The top value is at least the user's own.
                    row.setMax(Math.max(value, first != null ? rankingValue(first, rankingKey) : 0));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // A cancelled AsyncTask does not call onPostExecute, so the listener is not told
                // then.
                listener.onRankingReady(mRanking);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId);
        return task;
    }

    private static int rankingValue(WUserData data, DataKey key) {
        // The travel values have their own getters; the others are read by key.
        switch (key) {
            case RANKING_TRAVEL_TIME:
                return data.getTravelTime();
            case RANKING_TRAVEL_DISTANCE:
                return data.getTravelDistance();
            default:
                return data.getValueByKey(key);
        }
    }

    /**
     * The first page * 10 users of the ranking; with chatRanking only the users boarded in the
     * current room. Equal values share a rank.
     */
    public void getTopRanking(final DataKey key, final int page, boolean chatRanking, final IRankingListReady listener) {
        WQueryMap query = new WQueryMap();
        // Best first.
        query.put("sort_desc", key.toString());
        // Each page loads all entries up to it, e.g. page 2 loads the first 20.
        query.put("limit", "" + page * RANKING_PAGE_SIZE);
        loadRanking(key, query, chatRanking, page, listener, new RankCounter() {
            @Override
            public int rank(List<WUserData> list, int index, int value) {
                // Goes back over equal values: values 50, 40, 40, 30 give ranks 1, 2, 2, 4.
                int first = index;
                while (first > 0 && rankingValue(list.get(first - 1), key) == value) {
                    first--;
                }
                return first + 1;
            }
        });
    }

    /**
     * The users ranked next to mine (the current user's ranking): with up the page * 10 users with
     * more, the nearest first, otherwise the page * 10 users with as much or less, the nearest
     * first. An entry whose rank cannot be told from the page gets rank -1.
     */
    public void getRankingPart(final DataKey key, Ranking mine, final int page, final boolean up, boolean chatRanking,
                               final IRankingListReady listener) {
        // The current user's value and rank give the ranks of the others.
        final int myValue = mine.getValue(key);
        final int myRank = mine.getRank(key);
        // Example: page 2 gives a limit of 20.
        final int limit = page * RANKING_PAGE_SIZE;
        WQueryMap query = new WQueryMap();
        // Up: users with more, lowest first, which are the nearest above.
        if (up) {
            query.put(key + "[gt]", "" + myValue);
            query.put("sort_asc", key.toString());
        } else {
            // Down: users with as much or less, except the current user, highest first.
            query.put(key + "[lte]", "" + myValue);
            query.put(DataKey.USER_ID + "[ne]", "" + UserManager.getInstance().getCurrentUserId());
            query.put("sort_desc", key.toString());
        }
        query.put("limit", "" + limit);
        loadRanking(key, query, chatRanking, page, listener, new RankCounter() {
            @Override
            public int rank(List<WUserData> list, int index, int value) {
                // Counts the listed entries between the current user and this one, itself
                // included.
                int count = 0;
                for (WUserData data : list) {
                    int other = rankingValue(data, key);
                    // Up counts entries with at most this value; down counts entries with more.
                    if (up ? other <= value : other > value) {
                        count++;
                    }
                }
                // Example for up: value 10 at rank 5 and entries 12, 15, 15, 20 give ranks 4, 2,
                // 2, 1.
                if (up) {
                    // When the page is full and this value ties the last entry, more users of that
                    // value may be beyond it, so the count is incomplete.
                    boolean cut = list.size() == limit && value == rankingValue(list.get(list.size() - 1), key);
                    return cut ? -1 : myRank - count;
                }
                // Example for down: value 10 at rank 5 and entries 10, 8, 8, 3 give ranks 5, 7, 7,
                // 9.
                return value == myValue ? myRank : myRank + 1 + count;
            }
        });
    }

    /**
     * Tells the rank of a ranking list's entry from the list.
     */
    private interface RankCounter {
        /**
         * Gets the whole list, the entry's index and its value.
         */
        int rank(List<WUserData> list, int index, int value);
    }

    private void loadRanking(final DataKey key, WQueryMap query, boolean chatRanking, final int page,
                             final IRankingListReady listener, final RankCounter counter) {
        if (chatRanking) {
            // Only the users boarded in the current room.
            ArrayList<Integer> boardies = UserManager.getInstance().getBoardiesIds();
            // No boarded users: an empty list, posted to the main thread.
            if (boardies.isEmpty()) {
                rankingLoaded(listener, new ArrayList<Ranking.UserRank>(), page);
                return;
            }
            // Limits the query to the boarded user ids.
            query.put(DataKey.USER_ID + "[in]", QuickbloxWrapper.arrayToParameter(boardies.toArray()));
        }
        mWrapper.getUserDataList(getToken(), query, new WCallback<ArrayList<WUserData>>() {
            @Override
            public void onSuccess(ArrayList<WUserData> list) {
                ArrayList<Ranking.UserRank> ranks = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    WUserData data = list.get(i);
                    // Entries without a user id are left out of the result but still counted by
                    // the counter.
                    if (data.getUserId() != null) {
                        int value = rankingValue(data, key);
                        // Each entry gets its user id, its rank from the counter and its value.
                        ranks.add(new Ranking.UserRank(data.getUserId(), counter.rank(list, i, value), value));
                    }
                }
                rankingLoaded(listener, ranks, page);
            }

            @Override
            public void onError(final RetrofitError error) {
                handleError(error, null);
                // On error the listener hears an empty list, without retry.
                rankingLoaded(listener, new ArrayList<Ranking.UserRank>(), page);
            }
        });
    }

    private void rankingLoaded(final IRankingListReady listener, final ArrayList<Ranking.UserRank> ranks, final int page) {
        // Posted, so the listener is called later on the main thread even without a request.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                listener.onRankingListReady(ranks, page);
            }
        });
    }
}
