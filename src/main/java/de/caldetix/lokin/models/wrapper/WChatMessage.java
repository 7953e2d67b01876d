/*
 * Gson model of one chat message, combining the keys _id, sender_id, recipient_id, attachments,
 * chat_dialog_id, date_sent and message with custom lok_ keys for type, topic, parent message and
 * a command with its user and message ids. Each field has a plain getter and setter with no
 * checks. Missing keys leave the String and List fields null and the int and long fields 0, so a 0
 * id or date can mean the key was absent.
 */
package de.caldetix.lokin.models.wrapper;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WChatMessage {

    @SerializedName("_id")
    private String mId;

    @SerializedName("sender_id")
    private int mSenderId;

    @SerializedName("recipient_id")
    private int mRecipientId;

    /**
     * Holds the list Gson built from the attachments array; getAttachments returns this same list,
     * so changes made through it change the message.
     */
    @SerializedName("attachments")
    private List<WAttachment> mAttachments;

    @SerializedName("chat_dialog_id")
    private String mChatDialogId;

    @SerializedName("date_sent")
    private long mDateSent;

    @SerializedName("lok_type")
    private String mType;

    @SerializedName("lok_topic")
    private String mTopic;

    @SerializedName("lok_parent_id")
    private String mParentMessageId;

    /**
     * The lok_command user id is a String here, while sender_id and recipient_id are ints, so
     * comparing them needs a conversion.
     */
    @SerializedName("lok_command_user_id")
    private String mCommandUserId;

    @SerializedName("lok_command")
    private String mCommand;

    @SerializedName("lok_command_message_id")
    private String mCommandMessageId;

    @SerializedName("message")
    private String mMessage;



    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public int getSenderId() {
        return mSenderId;
    }

    public void setSenderId(int senderId) {
        this.mSenderId = senderId;
    }

    public List<WAttachment> getAttachments() {
        return mAttachments;
    }

    public void setAttachments(List<WAttachment> attachments) {
        this.mAttachments = attachments;
    }

    public String getChatDialogId() {
        return mChatDialogId;
    }

    public void setChatDialogId(String chatDialogId) {
        this.mChatDialogId = chatDialogId;
    }

    public long getDateSent() {
        return mDateSent;
    }

    /**
     * The parameter name mirrors the JSON key; the value is stored as given, with no unit
     * conversion.
     */
    public void setDateSent(long date_sent) {
        this.mDateSent = date_sent;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        this.mTopic = topic;
    }

    public String getParentMessageId() {
        return mParentMessageId;
    }

    public void setParentMessageId(String parentMessageId) {
        this.mParentMessageId = parentMessageId;
    }

    public String getCommandUserId() {
        return mCommandUserId;
    }

    public void setCommandUserId(String commandUserId) {
        this.mCommandUserId = commandUserId;
    }

    public String getCommand() {
        return mCommand;
    }

    public void setCommand(String command) {
        this.mCommand = command;
    }

    public String getCommandMessageId() {
        return mCommandMessageId;
    }

    public void setCommandMessageId(String commandMessageId) {
        this.mCommandMessageId = commandMessageId;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public int getRecipientId() {
        return mRecipientId;
    }

    public void setRecipientId(int recipientId) {
        this.mRecipientId = recipientId;
    }
}
