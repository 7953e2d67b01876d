/*
 * Shows a one-to-one chat with a single partner whose user id comes from the fragment arguments.
 * onViewCreated fetches the partner asynchronously, then fills the chat from the cached
 * conversation and server history, registers a PrivateChatManager listener for incoming messages,
 * and wires the send, favorite and load-older controls. Every message view is built by postMSG,
 * which skips ids already in mShownMessages and advances `latest`, the newest message time shown.
 * A repeating poll and a reconnect listener use `latest` to fetch only newer partner messages.
 * onResume and onPause register and remove the listeners and set the static ACTIVE_CHAT_USER_ID.
 */
package de.caldetix.lokin.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.makeramen.RoundedImageView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.helpers.DateHelper;
import de.caldetix.lokin.helpers.DialogHelper;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.ImageLoadHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.PrivateChatManager;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.TrackingManager;
import de.caldetix.lokin.managers.UserActivityManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.PrivateChatMessage;
import de.caldetix.lokin.models.User;
import de.caldetix.lokin.models.activity.Event;
import de.caldetix.lokin.tools.LinkMovementMethod;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class ChatOneToOneFragment extends Fragment {
    /**
     * Bundle key holding the partner's user id; written by newInstance and read in onViewCreated
     * and onResume.
     */
    private static final String CONNECTED_USER = "CONNECTED_USER";
    private User partner;
    private LinearLayout list;
    private EditText mEditText;
    private ScrollView mScrollView;
    /**
     * The partner message view currently long-pressed for reporting, or null when nothing is
     * selected; resetSelection uses null as its "nothing to undo" test.
     */
    private View selectedView;
    /**
     * Toolbar title captured before a selection blanks it, restored by resetSelection.
     */
    private String backUpTitle;
    private MainActivity mActivity;
    /**
     * Always this fragment once onViewCreated has run; the chat listener passes it to
     * isFragmentUiActive from inside its anonymous class.
     */
    private Fragment instance;
    private View.OnClickListener mLoadOldClickListener;
    private PrivateChatManager.IPrivateChatEvents mChatListener;

    /**
     * Time of the newest message posted so far. It is reset to the epoch in onViewCreated, so a
     * poll before any message is shown asks for history since time 0.
     */
    private Date latest;

    /**
     * Set by the connection listener registered in onResume; while true the send button only shows
     * an error dialog.
     */
    private boolean offline = false;

    /**
     * Shared click handler for the background, list, avatar and every message view, so any plain
     * tap clears a pending selection.
     */
    private View.OnClickListener stdClicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            resetSelection();
        }
    };
    /**
     * Reported to PrivateChatManager through the chat listener's onScreen(). It is set true in
     * onCreate and onSelected and false in onDestroy.
     */
    public boolean onScreen = false;
    private LinearLayout mFavTab;
    /**
     * Ids of messages already turned into views; postMSG uses it to drop duplicates arriving from
     * cache, history, poll or listener.
     */
    private HashSet<String> mShownMessages = new HashSet<>();
    private Runnable mPollingChat;
    /**
     * Poll period in milliseconds, so 15 seconds between history requests.
     */
    private static final int POLLING_INTERVAL = 15000;
    /**
     * Static, shared across instances: the partner id while this chat is resumed and -1 after
     * onPause.
     */
    public static int ACTIVE_CHAT_USER_ID = -1;

    /**
     * The only place the partner id is stored; onViewCreated and onResume read it back with
     * getArguments().
     */
    public static ChatOneToOneFragment newInstance(int uId) {
        ChatOneToOneFragment fragment = new ChatOneToOneFragment();
        Bundle args = new Bundle();
        args.putInt(CONNECTED_USER, uId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a MainActivity, otherwise this cast throws ClassCastException when the
        // fragment attaches.
        mActivity = (MainActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_one_to_one, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Starting from the epoch makes any real message time later than `latest`, so the first
        // posted message always sets it.
        latest = new Date(0L);
        backUpTitle = NavigationHelper.getInstance().getCurrentTitle(mActivity);
        mScrollView = (ScrollView) view.findViewById(R.id.fragment_1on1_chat_scroll);
        super.onViewCreated(view, savedInstanceState);
        // Final so the anonymous callbacks below can capture it; the partner object itself is only
        // available once the user lookup returns.
        final int partnerId = getArguments().getInt(CONNECTED_USER);
        final View input = view.findViewById(R.id.fragment_1on1_chat_input);
        final View signInHint = view.findViewById(R.id.fragment_1on1_chat_signin_hint_wrapper);
        final View loadOlder = view.findViewById(R.id.fragment_1on1_chat_load_older);
        final TextView status = ((TextView) view.findViewById(R.id.fragment_chat_state_text));
        mFavTab = (LinearLayout) view.findViewById(R.id.profile_fav_tab);
        mFavTab.setVisibility(View.VISIBLE);
        // Poll step: requests messages newer than `latest` for the partner and posts only those
        // sent by the partner. Own messages are posted locally when sent. It reads `partner`,
        // which is assigned in the user lookup callback below.
        mPollingChat = new Runnable() {
            @Override
            public void run() {
                QuickbloxManager.getInstance().loadPrivateHistory(partner.getId(),
                        latest,
                        new QuickbloxManager.IPrivateHistoryListReady(){
                            @Override
                            public void onPrivateHistoryListReady(ArrayList<PrivateChatMessage> messages) {
                                for (PrivateChatMessage m: messages) {
                                    if (m.getUserId() == partnerId) {
                                        postMSG(m, false, true);
                                    }
                                }
                            }
                        });
                // The loop continues only while the fragment UI is active. Once it stops, onResume
                // schedules it again.
                if (FragmentHelper.getInstance().isFragmentUiActive(ChatOneToOneFragment.this)) {
                    mScrollView.postDelayed(mPollingChat, POLLING_INTERVAL);
                }
            }
        };
        // First poll is scheduled here; onResume removes and reposts it, so only one pending run
        // exists at a time.
        mScrollView.postDelayed(mPollingChat, POLLING_INTERVAL);

        view.findViewById(R.id.fragment_1on1_chat_signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the onboarding screen; this hint is shown only to unregistered users.
                FragmentHelper.getInstance().addFragment(mActivity, UserOnBoardingScreen.newInstance(null), "Anmelden");
            }
        });
        // Favorite tab colours: a cyan star with dark blue text marks a favorite, grey star and
        // grey text a non-favorite. favClicker and onSelected use the same scheme.
        if (UserManager.getInstance().isUserFavorite(partnerId)) {
            ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).clearColorFilter();
            ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).setColorFilter(getResources().getColor(R.color.cyan));
            ((TextView) mFavTab.findViewById(R.id.profile_fav_text)).setTextColor(getResources().getColor(R.color.dark_blue));
        } else {
            ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).clearColorFilter();
            ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).setColorFilter(getResources().getColor(R.color.grey));
            ((TextView) mFavTab.findViewById(R.id.profile_fav_text)).setTextColor(getResources().getColor(R.color.grey));
        }

        // Tapping empty space in the fragment cancels any message selection.
        view.setOnClickListener(stdClicker);

        instance = this;
        list = (LinearLayout) view.findViewById(R.id.fragment_chat_container);

        // Everything that needs the partner is wired inside this callback. onNoUserFound does
        // nothing, so in that case the favorite, send and load-older controls get no listeners.
        UserManager.getInstance().getUser(partnerId, new QuickbloxManager.IUserReady() {
            @Override
            public void onUserReady(User user) {
                // Toggles the favorite state and its colours, then syncs favorites with the server
                // in either branch.
                View.OnClickListener favClicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (UserManager.getInstance().isUserFavorite(partner.getId())) {
                            UserManager.getInstance().removeFavorite(partner.getId());
                            ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).clearColorFilter();
                            ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).setColorFilter(getResources().getColor(R.color.grey));
                            ((TextView) mFavTab.findViewById(R.id.profile_fav_text)).setTextColor(getResources().getColor(R.color.grey));
                        } else {
                            UserManager.getInstance().addFavorite(partner.getId(), true);
                            ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).clearColorFilter();
                            ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).setColorFilter(getResources().getColor(R.color.cyan));
                            ((TextView) mFavTab.findViewById(R.id.profile_fav_text)).setTextColor(getResources().getColor(R.color.dark_blue));
                        }
                        QuickbloxManager.getInstance().syncFavorites();
                    }
                };
                mFavTab.setOnClickListener(favClicker);
                // Assigns the field used by the poll, favClicker, onSelected and onPause. The
                // online check below uses the callback's user argument instead.
                partner = UserManager.getInstance().getUser(partnerId);
                // Clears this partner's pending activity events as soon as the chat opens.
                setMSGsReaded(partnerId);
                final RoundedImageView avatar = ((RoundedImageView) view.findViewById(R.id.fragment_chat_profile_avatar));
                avatar.setOnClickListener(stdClicker);
                ImageLoadHelper.loadImage(partner.getAvatarUrl(), avatar, R.drawable.avatar);
                if (!UserManager.getInstance().isUserOnline(user.getId())) {
                    // Avatar border turns grey when the partner is not online; otherwise the
                    // layout's border colour stays.
                    avatar.setBorderColor(getResources().getColor(R.color.grey));
                }
                status.setText(partner.getStatus());
                // Load-older handler. It detaches itself while the request runs so repeated taps
                // cannot start parallel loads. It uses the number of message views already shown
                // as the offset: with 23 shown, it asks from offset 23.
                mLoadOldClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadOlder.setOnClickListener(null);
                        loadOlder.findViewById(R.id.button_loading_text).setVisibility(View.GONE);
                        loadOlder.findViewById(R.id.button_loading_icon).setVisibility(View.GONE);
                        loadOlder.findViewById(R.id.button_loading_indicator).setVisibility(View.VISIBLE);
                        QuickbloxManager.getInstance().loadPrivateHistory(partnerId, list.getChildCount(), new QuickbloxManager.IPrivateHistoryListReady(){
                            @Override
                            public void onPrivateHistoryListReady(ArrayList<PrivateChatMessage> messages) {
                                loadOlder.findViewById(R.id.button_loading_text).setVisibility(View.VISIBLE);
                                loadOlder.findViewById(R.id.button_loading_icon).setVisibility(View.VISIBLE);
                                loadOlder.findViewById(R.id.button_loading_indicator).setVisibility(View.GONE);
                                for (PrivateChatMessage m : messages) {
                                    // Each older message is inserted at index 0, so the last one
                                    // in the returned list ends up topmost.
                                    postMSG(m, true, false);
                                }
                                loadOlder.setOnClickListener(mLoadOldClickListener);
                                // Fewer than 10 results is taken as the end of history: with 23
                                // shown and 7 returned, the button is hidden.
                                if (messages.size()<10) {
                                    loadOlder.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                };
                loadOlder.setOnClickListener(mLoadOldClickListener);
                // Unregistered users see only the sign-in hint. No chat listener is registered for
                // them and they cannot load older messages.
                if (UserManager.getInstance().getUserState() == UserManager.UserState.UNREGISTERED) {
                    input.setVisibility(View.GONE);
                    signInHint.setVisibility(View.VISIBLE);
                    loadOlder.setVisibility(View.GONE);
                } else {


                    // Offline: only the locally cached conversation is shown, and load-older is
                    // offered only if a cache exists.
                    if (QuickbloxManager.getInstance().isOffline()) {
                        if (PrivateChatManager.getInstance().getConversation(partnerId) != null) {
                            for (PrivateChatMessage m : PrivateChatManager.getInstance().getConversation(partnerId)) {
                                postMSG(m, false, true);
                            }
                            loadOlder.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Online: the button is locked in its loading state until the first
                        // history page arrives, while cached messages are shown right away.
                        loadOlder.setOnClickListener(null);
                        loadOlder.findViewById(R.id.button_loading_text).setVisibility(View.GONE);
                        loadOlder.findViewById(R.id.button_loading_icon).setVisibility(View.GONE);
                        loadOlder.findViewById(R.id.button_loading_indicator).setVisibility(View.VISIBLE);
                        if (PrivateChatManager.getInstance().getConversation(partnerId) != null) {
                            for (PrivateChatMessage m : PrivateChatManager.getInstance().getConversation(partnerId)) {
                                postMSG(m, false, true);
                            }
                        }
                        QuickbloxManager.getInstance().loadPrivateHistory(partnerId, 0, new QuickbloxManager.IPrivateHistoryListReady(){
                            @Override
                            public void onPrivateHistoryListReady(ArrayList<PrivateChatMessage> messages) {
                                loadOlder.findViewById(R.id.button_loading_text).setVisibility(View.VISIBLE);
                                loadOlder.findViewById(R.id.button_loading_icon).setVisibility(View.VISIBLE);
                                loadOlder.findViewById(R.id.button_loading_indicator).setVisibility(View.GONE);
                                loadOlder.setOnClickListener(mLoadOldClickListener);
                                // The list is rebuilt from PrivateChatManager's conversation
                                // rather than from `messages`. mShownMessages must be cleared
                                // together with the views, or postMSG would skip every id shown
                                // before.
                                list.removeAllViews();
                                mShownMessages.clear();
                                for (PrivateChatMessage m : PrivateChatManager.getInstance().getConversation(partnerId)) {
                                    postMSG(m, false, true);
                                }
                                // An empty first page means there is nothing older to fetch, so
                                // load-older is hidden.
                                if (messages.size()==0) {
                                    loadOlder.setVisibility(View.GONE);
                                }
                            }
                        });
                    }

                    // Incoming-message listener. onMessage hops to the UI thread before touching
                    // views and is ignored while the fragment UI is not active; postMSG repeats
                    // that check on the UI thread.
                    mChatListener = new PrivateChatManager.IPrivateChatEvents() {
                        @Override
                        public void onMessage(final PrivateChatMessage message) {
                            if (FragmentHelper.getInstance().isFragmentUiActive(instance)) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        postMSG(message, false, true);
                                    }
                                });
                            }
                        }

                        @Override
                        public boolean onScreen() {
                            return onScreen;
                        }
                    };
                    // Registered by partner id. onPause removes it and onResume adds it again once
                    // it exists.
                    PrivateChatManager.getInstance().addListener(partnerId, mChatListener);
                }

                mEditText = (EditText) view.findViewById(R.id.chat_1to1_input);
                ImageView sendButton = (ImageView) view.findViewById(R.id.chat_1to1_send_button);
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sending needs a live connection, a passing REGISTERED state check and
                        // non-empty text. Empty input is ignored without feedback.
                        if (!offline) {
                            if (NavigationHelper.checkUserState(mActivity, UserManager.UserState.REGISTERED)) {
                                String myNewMsg = mEditText.getText().toString();
                                if (myNewMsg.length() != 0) {
                                    mEditText.setText("");
                                    // The local message id is the current time in milliseconds as
                                    // a string. That id is what postMSG records in mShownMessages,
                                    // and posting also moves `latest` to now.
                                    PrivateChatMessage postIt = new PrivateChatMessage("" + Calendar.getInstance().getTimeInMillis(), UserManager.getInstance().getCurrentUserId(), Calendar.getInstance().getTime(), myNewMsg);
                                    QuickbloxManager.getInstance().sendPrivateMessage(partnerId, postIt);
                                    // The sent message is shown immediately instead of waiting for
                                    // the server.
                                    postMSG(postIt, false, true);
                                    TrackingManager.sendActionNewPrivateMsg(mActivity);
                                }
                            }
                        } else {
                            DialogHelper.errorDialog("Du hast derzeit keine Verbindung zum Chat. Bitte versuche es sp\u00e4ter erneut.");
                        }
                    }
                });
                // Making the list clickable lets taps on it reach stdClicker and clear the
                // selection.
                list.setOnClickListener(stdClicker);
                list.setClickable(true);
                // Any finger lift on the scroll view clears the selection. Returning false leaves
                // the touch to the ScrollView, so scrolling still works.
                mScrollView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            resetSelection();
                        }
                        return false;
                    }
                });

                // Looks up the tab strip in the activity's layout, not in this fragment's view;
                // switching pages clears a selection made here.
                PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) mActivity.findViewById(R.id.tabs);
                tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        resetSelection();
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }

            @Override
            public void onNoUserFound() {

            }
        });
    }

    /**
     * Removes every UserActivityManager event whose parent equals the partner id as a string:
     * partner 42 matches parent "42". Matches are collected first and removed after the loop over
     * the map's values, then the counter is refreshed.
     */
    private void setMSGsReaded(int partnerId) {
        HashMap<String, Event> events = UserActivityManager.getInstance().getMapList();
        ArrayList<Event> removeList = new ArrayList<>();
        for (Event e : events.values()) {
            if (e.getParent().equals("" + partnerId)) {
                removeList.add(e);
            }
        }
        for (Event e : removeList) {
            UserActivityManager.getInstance().removeEvent(e);
        }
        UserActivityManager.getInstance().refreshCounter();
    }

    /**
     * Called from outside when this chat becomes the visible page. It marks it on screen, clears
     * its activity events and recolours the favorite tab, because the favorite state may have
     * changed elsewhere.
     */
    public void onSelected() {
        onScreen=true;
        setMSGsReaded(partner.getId());
        // A NullPointerException inside this block, such as from the tab views, is swallowed so
        // the rest of the selection still takes effect.
        try {
            if (UserManager.getInstance().isUserFavorite(partner.getId())) {
                ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).clearColorFilter();
                ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).setColorFilter(getResources().getColor(R.color.cyan));
                ((TextView) mFavTab.findViewById(R.id.profile_fav_text)).setTextColor(getResources().getColor(R.color.dark_blue));
            } else {
                ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).clearColorFilter();
                ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).setColorFilter(getResources().getColor(R.color.grey));
                ((TextView) mFavTab.findViewById(R.id.profile_fav_text)).setTextColor(getResources().getColor(R.color.grey));
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Builds one message view. putOnTop inserts it at index 0 instead of appending it, and
     * scrollToBottom scrolls the list down afterwards.
     */
    private void postMSG(final PrivateChatMessage msg, boolean putOnTop, boolean scrollToBottom) {
        // Skips the message when the fragment UI is not active or its id is already shown, so the
        // same message from several sources is displayed once.
        if (!FragmentHelper.getInstance().isFragmentUiActive(this) || mShownMessages.contains(msg.getId())) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View msgView;
        // Own messages use their own layout and cannot be selected. Only the partner's messages
        // get the long-press report action.
        if (msg.getUserId() == UserManager.getInstance().getCurrentUserId()) {
            msgView = inflater.inflate(R.layout.item_chat_msg_my, list, false);
        } else {
            msgView = inflater.inflate(R.layout.item_chat_msg, list, false);
            msgView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Long press selects the message: it hides the keyboard, removes the view's
                    // click handler, saves and blanks the title, shows the overlay and turns the
                    // submit button into a report action for the partner.
                    NavigationHelper.getInstance().closeKeyboard(mActivity, mEditText);
                    view.setOnClickListener(null);
                    backUpTitle = NavigationHelper.getInstance().getCurrentTitle(mActivity);
                    selectedView = view;
                    NavigationHelper.getInstance().setTitle(mActivity, "");
                    try {
                        view.findViewById(R.id.chat_1to1_overlay).setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    }
                    NavigationHelper.getInstance().setSubmitOnClickListener(mActivity, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogHelper.reportUserDialog(mActivity, partner);
                        }
                    }, R.drawable.timeline_report_comment);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });

        }
        // Midnight at the start of today, used to choose the time format.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        TextView messageView = ((TextView) msgView.findViewById(R.id.chat_1to1_msg_text));
        messageView.setText(msg.getMessage());
        Linkify.addLinks(messageView, Linkify.WEB_URLS);
        messageView.setMovementMethod(LinkMovementMethod.getInstance(mActivity));
        // Messages from before today show the date: one from yesterday at 23:10 gets "dd. MMM
        // 23:10", while one from today at 08:05 shows "08:05".
        if (msg.getTime().before(today.getTime())) {
            ((TextView) msgView.findViewById(R.id.chat_1to1_msg_time)).setText(DateHelper.formatTime(msg.getTime(), "dd. MMM HH:mm"));
        } else {
            ((TextView) msgView.findViewById(R.id.chat_1to1_msg_time)).setText(DateHelper.formatTime(msg.getTime(), "HH:mm"));
        }
        msgView.setOnClickListener(stdClicker);
        // Keeps `latest` at the maximum time posted, whatever the order in which messages arrive.
        if (latest.before(msg.getTime())) {
            latest = msg.getTime();
        }
        // The id is recorded before the view is added, so a later copy of this message is rejected
        // by the check at the top.
        mShownMessages.add(msg.getId());
        if (putOnTop)
            list.addView(msgView, 0);
        else
            list.addView(msgView);
        if (scrollToBottom) {
            // The scroll is posted so it runs after the new view has been laid out and the content
            // height includes it.
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Undoes a long-press selection and does nothing when none is active. Every child gets
     * stdClicker back, which restores the click handler the long press removed.
     */
    private void resetSelection() {
        if (selectedView != null) {
            NavigationHelper.getInstance().setTitle(mActivity, backUpTitle);
            NavigationHelper.getInstance().hideSubmitButton(mActivity);
            try {
                selectedView.findViewById(R.id.chat_1to1_overlay).setVisibility(View.GONE);
            } catch (Exception e) {
            }
            selectedView = null;
            for (int i = 0; i < list.getChildCount(); i++) {
                list.getChildAt(i).setOnClickListener(stdClicker);
            }
        }
    }

    /**
     * Leaving the screen unregisters the chat and connection listeners and resets the active chat
     * id. While a partner is known, the dialog is marked read on the server.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (partner != null) {
            PrivateChatManager.getInstance().removeListener(partner.getId());
        }
        ACTIVE_CHAT_USER_ID = -1;
        QuickbloxManager.getInstance().removeConnectionListener();
        if (partner != null) {
            QuickbloxManager.getInstance().markPrivateChatAsRead(PrivateChatManager.getInstance().getDialogIdFromConversation(partner.getId()));
        }

    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onScreen starts true here, before any view exists, and onSelected sets it true again
        // later.
        onScreen=true;
    }

    @Override
    public void onStop() {
        super.onStop();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once destroyed, the listener reports this chat as no longer on screen.
        onScreen=false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Publishes which partner's chat is in front; onPause puts it back to -1.
        ACTIVE_CHAT_USER_ID = getArguments().getInt(CONNECTED_USER);
        // mChatListener is null until the user lookup in onViewCreated has returned for a
        // registered user, so nothing is re-added before then.
        if (mChatListener != null) {
            PrivateChatManager.getInstance().addListener(ACTIVE_CHAT_USER_ID, mChatListener);
        }
        // Removing before posting keeps a single pending poll even if onResume runs several times.
        mScrollView.removeCallbacks(mPollingChat);
        mScrollView.postDelayed(mPollingChat, POLLING_INTERVAL);
        // On reconnect, history since latest is fetched on the UI thread and posted. As in the
        // poll, only the partner's messages are taken; own messages are already shown.
        QuickbloxManager.getInstance().setConnectionListener(new QuickbloxManager.IConnectionListener() {
            @Override
            public void isOnline() {
                offline = false;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        QuickbloxManager.getInstance().loadPrivateHistory(partner.getId(), latest, new QuickbloxManager.IPrivateHistoryListReady() {
                            @Override
                            public void onPrivateHistoryListReady(ArrayList<PrivateChatMessage> messages) {
                                for (PrivateChatMessage m : messages) {
                                    if (m.getUserId() == partner.getId()) {
                                        postMSG(m, false, true);
                                    }
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void isOffline() {
                // Only flips the flag; the send button checks it and shows an error dialog while
                // it is true.
                offline = true;
            }
        });
    }
}
