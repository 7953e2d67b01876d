/*
 * Keeps the ordered list of timeline items that backs a list adapter, and handles lookup, deletion
 * and input for user postings and their comments. Subclasses fill mItems and create mAdapter, and
 * notifyAdapter refreshes the adapter on the UI thread after each change. Comments are kept apart
 * in CommentsManager, so lookups and removals check the timeline list first and then that manager.
 * A scroll request made before any IScrollTo listener exists is kept in mScrollToIndex and
 * delivered when setScrollListener is called.
 */
package de.caldetix.lokin.managers;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.quickblox.chat.model.QBChatMessage;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.adapters.TimelineBaseAdapter;
import de.caldetix.lokin.fragments.InputFragment;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.helpers.QBMessageHelper;
import de.caldetix.lokin.models.FragmentUI;
import de.caldetix.lokin.models.timeline.Comment;
import de.caldetix.lokin.models.timeline.TimelineItem;
import de.caldetix.lokin.models.timeline.TimelinePosting;
import de.caldetix.lokin.models.timeline.TimelinePostingUser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class TimelineBaseManager {
    public static final String TAG = TimelineBaseManager.class.getSimpleName();
    protected MainActivity mActivity;
    /**
     * A copy-on-write list, so the for-each loops in this class iterate over a snapshot even if
     * items are added meanwhile, for example from chat callbacks.
     */
    protected CopyOnWriteArrayList<TimelineItem> mItems;
    protected TimelineBaseAdapter mAdapter;
    protected IScrollTo mScrollListener;
    /**
     * -1 means no scroll is pending; any other value is an index still waiting for a listener.
     */
    protected int mScrollToIndex;
    /**
     * scrollToWelcome looks up the current index of this item, so its position stays correct as
     * other items are inserted around it.
     */
    protected TimelinePosting mWelcome;

    /**
     * The activity must be stored before reset runs, because an overriding reset may build the
     * adapter from mActivity.
     */
    public void init(MainActivity activity) {
        mActivity = activity;
        reset();
    }

    /**
     * Replaces the list rather than clearing it, so any adapter built over the old list no longer
     * sees new items until a subclass creates a new adapter.
     */
    public void reset() {
        mItems = new CopyOnWriteArrayList<>();
        mScrollToIndex = -1;
    }

    /**
     * List changes can come from callbacks off the main thread, but the adapter may only be told
     * about them on the UI thread.
     */
    protected void notifyAdapter() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }

        });
    }

    /**
     * Appends at the end and returns the new index; fromHistory is ignored here, and subclasses
     * override this to insert by time.
     */
    public int addItem(TimelineItem item, boolean fromHistory) {
        mItems.add(item);
        return mItems.size()-1;
    }

    public void addComment(Comment comment) {
        CommentsManager.getInstance().putCommetToThread(comment);
    }

    public TimelineBaseAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Linear scan that returns the first user posting whose message id equals id. It returns null
     * when no item matches or the list was never created; comments are not searched.
     */
    public TimelinePostingUser getMessageWithId(String id) {
        TimelinePostingUser result = null;
        if (mItems != null) {
            for (TimelineItem item : mItems) {
                if (item instanceof TimelinePostingUser) {
                    result = (TimelinePostingUser) item;
                    if (!result.getMessageId().equals(id)) {
                        result = null;
                        continue;
                    }
                    break;
                }
            }
        }
        return result;
    }

    public ArrayList<TimelineItem> getMessagesFromCurrentUser() {
        ArrayList<TimelineItem> result = new ArrayList<>();
        for (TimelineItem item : mItems) {
            if (item instanceof TimelinePostingUser) {
                if (((TimelinePostingUser) item).getUserId() == UserManager.getInstance().getCurrentUserId()) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Shortens a posting's text to a preview of five words. For "a b c d e f" it returns "a b c d
     * e...", and text with fewer than five space-separated parts comes back whole. An unknown id
     * gives "".
     */
    public String getFirstWordsOfMessageWithId(String messageId) {
        String result = "";
        TimelinePostingUser message = getMessageWithId(messageId);
        if (message != null) {
            String[] parts = message.getText().split(" ");
            if (parts.length < 5) {
                result = message.getText();
            } else {
                for (int i = 0; i < 5; i++) {
                    if (i > 0) {
                        result += " ";
                    }
                    result += parts[i];
                }
                result += "...";
            }
        }
        return result;
    }

    /**
     * Same five-word preview as the id-based variant, but works on raw text; null gives "".
     */
    public static String getFirstWordsOfMessage(String message) {
        String result = "";
        if (message != null) {
            String[] parts = message.split(" ");
            if (parts.length < 5) {
                result = message;
            } else {
                for (int i = 0; i < 5; i++) {
                    if (i > 0) {
                        result += " ";
                    }
                    result += parts[i];
                }
                result += "...";
            }
        }
        return result;
    }

    /**
     * Tries the timeline list first and refreshes the adapter on a hit. Otherwise it asks
     * CommentsManager to drop a comment with that id. A NullPointerException from there counts as
     * not found and gives false.
     */
    public boolean removeMessageWithId(String id) {
        TimelinePostingUser message = getMessageWithId(id);
        boolean result;
        if (message != null) {
            mItems.remove(message);
            notifyAdapter();
            result = true;
        } else {
            result = false;
            try {
                result = CommentsManager.getInstance().removeComment(id);
            } catch (NullPointerException ignore) {
            }
        }
        return result;
    }

    public List<Comment> getCommentsForMessage(String messageId) {
        return CommentsManager.getInstance().getCommentThread(messageId);
    }

    /**
     * Confirms, then removes the posting and sends the remove command to the chat room.
     */
    public void deleteMessage(final TimelinePostingUser message, final Runnable doneRunnable) {
        deleteMessage(message, doneRunnable, true);
    }

    /**
     * Shows a yes/no dialog. On yes, with sendDelete true, a system remove-message command goes to
     * the lounge room or the current room, depending on where the posting came from. With
     * sendDelete false, the command is handed to injectSystem with the posting's dialog id instead
     * of being sent. In both cases the posting is then removed locally and doneRunnable runs.
     */
    public void deleteMessage(final TimelinePostingUser message, final Runnable doneRunnable, final boolean sendDelete) {
        new AlertDialog.Builder(mActivity)
                .setTitle("Beitrag löschen")
                .setMessage("Bist Du dir sicher, dass Du diesen Beitrag löschen möchtest?")
                .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (sendDelete) {
                            QBChatMessage sysMessage = QBMessageHelper.createSystem(QuickbloxManager.DataKey.COMMAND_REMOVE_MESSAGE.toString(), message.getMessageId(), null, true);
                            if (message.isFromLounge()) {
                                QuickbloxManager.getInstance().sendMessageToLoungeRoom(sysMessage);
                            } else {
                                QuickbloxManager.getInstance().sendMessageToCurrentRoom(sysMessage);
                            }
                        } else {
                            QuickbloxManager.getInstance().injectSystem(message.getDialogId(), message.getMessageId(), QuickbloxManager.DataKey.COMMAND_REMOVE_MESSAGE, null);
                        }

                        removeMessageWithId(message.getMessageId());

                        if (doneRunnable != null) {
                            doneRunnable.run();
                        }
                        dialog.cancel();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Shows a yes/no dialog. On yes, the remove command is routed by the comment's parent posting.
     * If that parent is not in the timeline, nothing is sent, but the comment is still removed
     * locally and doneRunnable still runs.
     */
    public void deleteComment(final Comment comment, final Runnable doneRunnable) {
        new AlertDialog.Builder(mActivity)
                .setTitle("Kommentar löschen")
                .setMessage("Bist Du dir sicher, dass Du diesen Kommentar löschen möchtest?")
                .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        QBChatMessage sysMessage = QBMessageHelper.createSystem(QuickbloxManager.DataKey.COMMAND_REMOVE_MESSAGE.toString(), comment.getMessageId(), null, true);

                        TimelinePostingUser parentPosting = getMessageWithId(comment.getParentMessage());
                        if (parentPosting != null) {
                            if (parentPosting.isFromLounge()) {
                                QuickbloxManager.getInstance().sendMessageToLoungeRoom(sysMessage);
                            } else {
                                QuickbloxManager.getInstance().sendMessageToCurrentRoom(sysMessage);
                            }
                        }

                        removeMessageWithId(comment.getMessageId());

                        if (doneRunnable != null) {
                            doneRunnable.run();
                        }
                        dialog.cancel();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Id of the chat dialog this timeline shows; each subclass supplies it.
     */
    public abstract String getDialogId();

    /**
     * Picks the comment title for both comment types and the message title otherwise. The input
     * fragment is only opened when NavigationHelper confirms the REGISTERED user state.
     */
    public void openInput(QuickbloxManager.MessageType type, TimelinePostingUser parent, boolean inPrivateRoom) {
        String title = mActivity.getString(R.string.timeline_input_message);
        if (type == QuickbloxManager.MessageType.COMMENT || type == QuickbloxManager.MessageType.COMMENT_NEWS) {
            title = mActivity.getString(R.string.timeline_input_comment);
        }
        FragmentUI fragmentUI = new FragmentUI(InputFragment.newInstance(type, parent, inPrivateRoom), title);
        if (NavigationHelper.checkUserState(mActivity, UserManager.UserState.REGISTERED, fragmentUI)) {
            FragmentHelper.getInstance().addFragment(mActivity, fragmentUI);
        }
    }

    /**
     * Delivers a pending scroll once and then clears it, so a later listener does not jump again.
     */
    public void setScrollListener(IScrollTo listener) {
        mScrollListener = listener;
        if (mScrollListener != null && mScrollToIndex > -1) {
            mScrollListener.onScrollTo(mScrollToIndex);
            mScrollToIndex = -1;
        }
    }

    /**
     * If the welcome item is not in the list, indexOf gives -1 and the listener receives -1.
     */
    public void scrollToWelcome() {
        if (mScrollListener != null) {
            mScrollListener.onScrollTo(mItems.indexOf(mWelcome));
        }
    }

    /**
     * Implemented by the view that can scroll the list to a given adapter index.
     */
    public interface IScrollTo {
        public void onScrollTo(int index);
    }
}
