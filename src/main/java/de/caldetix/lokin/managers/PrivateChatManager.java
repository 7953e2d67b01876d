/*
 * Keeps private chat messages in memory, grouped by conversation id, with at most one listener per
 * conversation. addMessage and addMessageOnTop turn QuickBlox chat messages into
 * PrivateChatMessage entries inside Conversation objects, which are created on first use.
 * getConversation returns a sorted copy of a conversation's messages. When no listener is showing
 * a conversation, addMessage reports new messages to UserActivityManager.
 */
package de.caldetix.lokin.managers;

import android.util.SparseArray;

import com.quickblox.chat.model.QBChatMessage;

import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.models.PrivateChatMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class PrivateChatManager {

    /**
     * Lazy singleton shared by all callers.
     */
    private static PrivateChatManager instance;

    public static final String TAG = PrivateChatManager.class.getSimpleName();

    /**
     * Keyed by conversation id, which getDialogIdFromConversation calls partnerId.
     */
    private SparseArray<Conversation> mConversations = new SparseArray<>();
    /**
     * One listener per id; addListener replaces any earlier listener for the same id.
     */
    private SparseArray<IPrivateChatEvents> mListeners = new SparseArray<>();

    public static PrivateChatManager getInstance() {
        if (instance == null) {
            instance = new PrivateChatManager();
        }
        return instance;
    }

    public void addMessage(final int conversationId, final QBChatMessage message, boolean fireListener) {

        Conversation conversation = mConversations.get(conversationId);
        // This copy is built only for the duplicate check below, which drops a message whose id is
        // already stored.
        final ArrayList<PrivateChatMessage> conversations = getConversation(conversationId);

        // Skip already saved messages
        for (PrivateChatMessage msg : conversations) {
            if (msg.getId().equals(message.getId())) {
                return;
            }
        }

        final Date date = QuickbloxManager.getDateFromMessage(message);
        final String text = message.getBody();
        int userId = QuickbloxManager.getSenderId(message);

        // Normalizes the sender id: -1 becomes the current user, and the current user's own
        // message is stored under its recipient. Example: current user 7 sending to 12 is stored
        // as 12, a sender of -1 as 7, and a sender of 30 stays 30.
        if (userId == -1) {
            userId = UserManager.getInstance().getCurrentUserId();
        } else if (userId == UserManager.getInstance().getCurrentUserId()) {
            userId = message.getRecipientId();
        }

        final String dialogId = message.getDialogId();
        final PrivateChatMessage msg = new PrivateChatMessage(message.getId(), userId, date, text);

        if (conversation == null) {
            conversation = new Conversation(conversationId, dialogId);
            mConversations.put(conversationId, conversation);
        } else if (dialogId != null && conversation.getDialogId() == null) {
            conversation.setDialogId(dialogId);
        }

        conversation.put(msg);

        if (fireListener) {
            final IPrivateChatEvents listener = mListeners.get(conversationId);
            if (listener != null) {

                // onMessage is posted to the UI thread, while onScreen below is queried
                // immediately on the calling thread.
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMessage(msg);
                    }
                });

                // A message counts as new activity only when the listener's screen is not showing
                // or there is no listener at all.
                if (!listener.onScreen()) {
                    UserActivityManager.getInstance().notifyNewPrivateMessage(message.getId(), date, userId);
                }

            } else {
                UserActivityManager.getInstance().notifyNewPrivateMessage(message.getId(), date, userId);
            }
        }
    }

    /**
     * Unlike addMessage, this skips the duplicate check, keeps the raw sender id, does not fill in
     * a missing dialog id and never notifies UserActivityManager.
     */
    public void addMessageOnTop(final int conversationId, final QBChatMessage message, boolean fireListener) {

        final Date date = QuickbloxManager.getDateFromMessage(message);
        final String text = message.getBody();
        final int userId = QuickbloxManager.getSenderId(message);
        final String dialogId = message.getDialogId();

        Conversation conversation = mConversations.get(conversationId);
        final PrivateChatMessage msg = new PrivateChatMessage(message.getId(), userId, date, text);

        if (conversation == null) {
            conversation = new Conversation(conversationId, dialogId);
            mConversations.put(conversationId, conversation);
        }

        conversation.put(msg);

        if (fireListener) {
            final IPrivateChatEvents listener = mListeners.get(conversationId);
            if (listener != null) {

                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMessage(msg);
                    }
                });
            }
        }
    }

    /**
     * Returns a new list on each call, empty for an unknown id and sorted by PrivateChatMessage's
     * natural order. Changing the returned list does not affect the stored messages.
     */
    public ArrayList<PrivateChatMessage> getConversation(int uid) {

        ArrayList<PrivateChatMessage> result = new ArrayList<>();
        if (mConversations.get(uid) != null) {
            for (int i = 0; i < mConversations.get(uid).size(); i++) {
                result.add(mConversations.get(uid).valueAt(i));
            }
        }

        Collections.sort(result);
        return result;
    }

    public void addListener(int uid, IPrivateChatEvents listener) {
        mListeners.put(uid, listener);
    }

    public void removeListener(int uid) {
        mListeners.remove(uid);
    }

    /**
     * Returns null when there is no conversation for the id or it never received a dialog id.
     */
    public String getDialogIdFromConversation(int partnerId) {
        return mConversations.get(partnerId) != null ? mConversations.get(partnerId).getDialogId() : null;
    }

    /**
     * Only conversations are removed; registered listeners stay.
     */
    public void clear() {
        mConversations.clear();
    }

    public interface IPrivateChatEvents {
        void onMessage(PrivateChatMessage message);

        boolean onScreen();
    }
}
