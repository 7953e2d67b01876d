/*
 * Runs the lounge chat timeline as a singleton on top of TimelineBaseManager. It keeps the open
 * lounge and a history page counter, and builds a LoungeAdapter over the shared item list on
 * reset. It also decides where new items go and when the view scrolls to them: server items are
 * placed at the top as history, and local ones are appended at the end.
 */
package de.caldetix.lokin.managers;

import de.caldetix.lokin.adapters.LoungeAdapter;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.models.lounge.Lounge;
import de.caldetix.lokin.models.lounge.LoungeResult;
import de.caldetix.lokin.models.timeline.TimelineItem;
import de.caldetix.lokin.models.timeline.TimelinePostingLoungeWelcome;
import de.caldetix.lokin.models.timeline.TimelinePostingUser;

import java.util.Calendar;
import java.util.Date;

/**
 * LoungeManager
 * <p/>
 * Manages the lounge entrys. all init and default values must be by reset
 */
public class LoungeManager extends TimelineBaseManager {

    /**
     * Constants
     */
    public static final String TAG = LoungeManager.class.getSimpleName();

    /**
     * Singleton
     */
    private static LoungeManager instance;

    /**
     * rest loungelist
     */
    public static LoungeResult loungesInFeed;

    /**
     * Currently open lounge in chat room
     */
    private Lounge mCurrentLounge;

    /**
     * Current page of the loaded lounge history
     */
    private int historyPage;

    /**
     * Singleton getter
     *
     * @return LoungeManager
     */
    public static LoungeManager getInstance() {
        if (instance == null) instance = new LoungeManager();

        return instance;
    }

    /** Default constructor */
    private LoungeManager() {}

    /** Reset all lounge dependencies and data to empty */
    @Override
    public void reset() {
        // The adapter is built after super.reset, over the mItems and mActivity the base class
        // holds at that point; the history page restarts at 1.
        super.reset();
        mAdapter = new LoungeAdapter(mActivity, mItems);
        mCurrentLounge = null;
        historyPage = 1;
    }

    /** Add lounge teaser posts without history */
    public void postTeasers(String text) {
        Date d = Calendar.getInstance().getTime();

        mWelcome = new TimelinePostingLoungeWelcome(d, text);
        // The welcome post is appended as a local item, and its returned index becomes the pending
        // scroll target.
        mScrollToIndex = addItem(mWelcome, false);
    }

    @Override
    public int addItem(TimelineItem item, boolean fromServer) {
        int pos = 0;

        // Server items count as history, so each is inserted at the top and the method returns 0.
        // Local items are appended and their index is returned; for example, with 5 items already
        // present, a new post lands at index 5.
        if (fromServer) {
            mItems.add(0, item);
        } else {
            // A live post by another user shows the lounge posts indicator.
            if (item instanceof TimelinePostingUser
                    && ((TimelinePostingUser) item).getUserId() != UserManager.getInstance().getCurrentUserId())
                NavigationHelper.getInstance().showLoungePostsIndicator(mActivity);

            mItems.add(item);
            pos = mItems.size() - 1;
        }

        notifyAdapter();

        // Only the current user's own live post moves the view. It is scrolled to at once when a
        // scroll listener is set, and otherwise its index is kept in mScrollToIndex for later.
        if (!fromServer && item instanceof TimelinePostingUser && ((TimelinePostingUser) item).getUserId() == UserManager.getInstance().getCurrentUserId()) {
            if (mScrollListener != null) mScrollListener.onScrollTo(mItems.indexOf(item));
            else mScrollToIndex =  mItems.indexOf(item);
        }

        return pos;
    }

    /***************************************************************************
     * Getter & Setter Methods
     **************************************************************************/

    @Override
    public String getDialogId() {
        return QuickbloxManager.getInstance().getCurrentLoungeDialogId();
    }

    public Lounge getCurrentLounge() {
        return mCurrentLounge;
    }

    public void setCurrentLounge(Lounge lounge) {
        mCurrentLounge = lounge;
    }

    public int getHistoryPage() {
        return historyPage;
    }

    public void incHistoryPage() {
        historyPage++;
    }

    public void openInput(QuickbloxManager.MessageType type, TimelinePostingUser message) {
        super.openInput(type, message, true);
    }
}
