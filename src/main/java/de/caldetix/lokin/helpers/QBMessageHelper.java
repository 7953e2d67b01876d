/*
 * Factory methods that build QBChatMessage objects for each message kind. Each sets the TYPE
 * property from QuickbloxManager.MessageType and a body, then adds the kind's own properties such
 * as topic, parent post, news id or command data. All user-facing kinds go through
 * createMessage(true) and are marked for saving to history. System control messages let the caller
 * choose. The shorter createPublic overloads delegate to the three-argument version with null
 * topic or attachment.
 */
package de.caldetix.lokin.helpers;

import android.support.annotation.NonNull;

import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;

import de.caldetix.lokin.managers.QuickbloxManager;

public class QBMessageHelper {

    /**
     * Shared base for every factory. SAVE_TO_HISTORY is set to "1" only when requested; otherwise
     * the property is absent rather than set to another value.
     */
    private static QBChatMessage createMessage(boolean save2Hist) {
        QBChatMessage chatMessage = new QBChatMessage();
        if (save2Hist)
            chatMessage.setProperty(QuickbloxManager.DataKey.SAVE_TO_HISTORY.toString(), "1");
        return chatMessage;
    }

    public static QBChatMessage createPublic(String msgText, String topic, String attachId) {
        QBChatMessage chatMessage = createMessage(true);
        chatMessage.setProperty(QuickbloxManager.DataKey.TYPE.toString(), QuickbloxManager.MessageType.PUBLIC.toString());
        chatMessage.setBody(msgText);
        if (topic != null)
            chatMessage.setProperty(QuickbloxManager.DataKey.TOPIC.toString(), topic);
        // The attachment carries only its id and the type "image". A null topic or attachId simply
        // leaves that part out.
        if (attachId != null) {
            QBAttachment qba = new QBAttachment("image");
            qba.setId(attachId);
            chatMessage.addAttachment(qba);
        }

        return chatMessage;
    }

    public static QBChatMessage createPublic(String msgText) {
        return createPublic(msgText, null, null);
    }

    public static QBChatMessage createPublic(String msgText, String topic) {
        return createPublic(msgText, topic, null);
    }

    public static QBChatMessage createPrivate(String msgText) {
        QBChatMessage chatMessage = createMessage(true);
        chatMessage.setProperty(QuickbloxManager.DataKey.TYPE.toString(), QuickbloxManager.MessageType.PRIVATE.toString());
        chatMessage.setBody(msgText);
        return chatMessage;
    }

    /**
     * A post comment points to its post through PARENT_ID. createNewsComment below instead uses
     * COMMENT_NEWS and NEWS_ID.
     */
    public static QBChatMessage createComment(String msgText, String postId) {
        QBChatMessage chatMessage = createMessage(true);
        chatMessage.setProperty(QuickbloxManager.DataKey.TYPE.toString(), QuickbloxManager.MessageType.COMMENT.toString());
        chatMessage.setBody(msgText);
        chatMessage.setProperty(QuickbloxManager.DataKey.PARENT_ID.toString(), postId);
        return chatMessage;
    }

    public static QBChatMessage createNewsComment(String msgText, String newsId) {
        QBChatMessage chatMessage = createMessage(true);
        chatMessage.setProperty(QuickbloxManager.DataKey.TYPE.toString(), QuickbloxManager.MessageType.COMMENT_NEWS.toString());
        chatMessage.setBody(msgText);
        chatMessage.setProperty(QuickbloxManager.DataKey.NEWS_ID.toString(), newsId);
        return chatMessage;
    }

    // CONTROL MESSAGES

    public static QBChatMessage createSystem(@NonNull String command, String mid, String qbid, boolean add2History) {
        // The body is the SYSTEM type name itself, so the actual command, target message id and
        // target user id travel as properties. A null mid or qbid omits that property.
        QBChatMessage chatMessage = createMessage(add2History);
        chatMessage.setProperty(QuickbloxManager.DataKey.TYPE.toString(), QuickbloxManager.MessageType.SYSTEM.toString());
        chatMessage.setProperty(QuickbloxManager.DataKey.COMMAND.toString(), command);
        chatMessage.setBody(QuickbloxManager.MessageType.SYSTEM.toString());
        if (mid != null)
            chatMessage.setProperty(QuickbloxManager.DataKey.COMMAND_MESSAGE_ID.toString(), mid);
        if (qbid != null)
            chatMessage.setProperty(QuickbloxManager.DataKey.COMMAND_USER_ID.toString(), qbid);
        return chatMessage;
    }
}
