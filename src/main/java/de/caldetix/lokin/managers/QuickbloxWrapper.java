/*
 * Converts between the app's wrapper models and QuickBlox SDK types by calling a Retrofit REST
 * service that one shared instance holds. The synchronous methods run Call.execute on the calling
 * thread. Each of them returns a converted value, returns a null or zero fallback, or throws a
 * wrapper exception. The asynchronous methods enqueue the call and report back through a
 * WCallback, building SDK objects such as QBUser, QBDialog and QBChatMessage from the response
 * body. Each request takes the session token as its first argument and passes it on unchanged to
 * the service.
 */
package de.caldetix.lokin.managers;

import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.users.model.QBUser;

import de.caldetix.lokin.exceptions.WBlobNotFoundException;
import de.caldetix.lokin.exceptions.WUserNotExistException;
import de.caldetix.lokin.exceptions.WUserNotRetrievedException;
import de.caldetix.lokin.models.wrapper.WAttachment;
import de.caldetix.lokin.models.wrapper.WBlob;
import de.caldetix.lokin.models.wrapper.WBlobResult;
import de.caldetix.lokin.models.wrapper.WCallback;
import de.caldetix.lokin.models.wrapper.WChatMessage;
import de.caldetix.lokin.models.wrapper.WCountResult;
import de.caldetix.lokin.models.wrapper.WDialog;
import de.caldetix.lokin.models.wrapper.WDialogData;
import de.caldetix.lokin.models.wrapper.WMessageData;
import de.caldetix.lokin.models.wrapper.WQueryMap;
import de.caldetix.lokin.models.wrapper.WResult;
import de.caldetix.lokin.models.wrapper.WUser;
import de.caldetix.lokin.models.wrapper.WUserData;
import de.caldetix.lokin.models.wrapper.WUserResult;
import de.caldetix.lokin.webservices.QuickbloxWebservice;
import de.caldetix.lokin.webservices.WebserviceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Wrapper around the quickblox webservice (mService)
 */
public class QuickbloxWrapper {

    /**
     * Created eagerly when the class loads, so every caller of getInstance shares this one object
     * and its single service.
     */
    private static QuickbloxWrapper ourInstance = new QuickbloxWrapper();

    public static QuickbloxWrapper getInstance() {
        return ourInstance;
    }

    /**
     * Retrofit proxy built once in the constructor and reused by every request; getService hands
     * out this same reference.
     */
    private QuickbloxWebservice mService;

    private QuickbloxWrapper(){
        // The service is bound to QuickbloxWebservice.URL_API, so every endpoint used below
        // resolves against that base.
        mService = WebserviceFactory.createService(QuickbloxWebservice.class,
                QuickbloxWebservice.URL_API);
    }

    /**
     * get user from quickblox webservice by id
     * */
    public QBUser getUser(String token, int id) throws WUserNotRetrievedException, WUserNotExistException {

        // execute blocks the calling thread until the HTTP exchange finishes or fails with an
        // IOException.
        try {
            QBUser user = new QBUser();
            Call<WUserResult> userResultCall = mService.getUser(token, id);
            Response<WUserResult> response = userResultCall.execute();
            WUserResult result = response.body();
            // A non-2xx status and an empty body both go to the error branch; only a 2xx status
            // with a body is copied field by field into the fresh QBUser.
            if (response.isSuccessful() && result!= null){
                WUser serverUser = result.getUser();
                user.setId(serverUser.getId());
                user.setFullName(serverUser.getName());
                user.setEmail(serverUser.getEMail());
                user.setLogin(serverUser.getLogin());
                // The server's status value is stored as the SDK user's custom data, and the
                // avatar id becomes the file id.
                user.setCustomData(serverUser.getStatus());
                user.setFileId(serverUser.getAvatarId());
                user.setPhone(serverUser.getPhone());
                user.setExternalId(serverUser.getExternalId());
                user.setWebsite(serverUser.getWebside());
                // Tags arrive as one comma-separated string: "a,b" becomes ["a","b"], while "a, b"
                // gives ["a"," b"] because split does not trim. A null string leaves the list
                // empty rather than null.
                StringifyArrayList<String> tags = new StringifyArrayList<String>();
                if (serverUser.getTags()!=null){
                    Collections.addAll(tags, serverUser.getTags().split(","));
                }
                user.setTags(tags);
                return user;
            }else{
                // Only 404 maps to the does-not-exist case; every other failing status, such as
                // 500, maps to not-retrieved.
                if (response.code() == 404){
                    throw new WUserNotExistException();
                }
                throw new WUserNotRetrievedException();
            }
        } catch (IOException e) {
            // A transport failure is reported in the same way as a non-404 server failure, so
            // callers cannot tell the two apart.
            throw new WUserNotRetrievedException();
        }
    }

    /**
     * get url of a blob image
     * */
    public String getBlobUrl(String token, int blobId) throws WBlobNotFoundException {
        try {
            Call<WBlobResult> blobCall = mService.getBlob(token, blobId);
            Response<WBlobResult> response = blobCall.execute();
            WBlobResult result = response.body();
            if (response.isSuccessful() && result!= null){
                WBlob blob = result.getBlob();
                // The blob's uid, not its numeric id, becomes the last segment of the returned
                // address.
                return createPublicUrl(blob.getUid());
            }else{
                // Any unsuccessful status or empty body is reported as not found, whatever the
                // status code.
                throw new WBlobNotFoundException();
            }
        } catch (IOException e) {
            // I/O failures also surface as WBlobNotFoundException, so callers see a single
            // exception type for every failure.
            throw new WBlobNotFoundException();
        }
    }

    /**
     * get url of a blob file asynchron
     * */
    public void getBlobUrl(String token, int blobId, final WCallback<String> callback) {
        // Sends the same request as the blocking overload, but enqueues it, so this method returns
        // at once and the URL arrives later through the callback.
        Call<WBlobResult> blobCall = mService.getBlob(token, blobId);
        blobCall.enqueue(new MigrateCallback<WBlobResult>() {
            // A null body leads to no callback invocation at all, and a null callback turns both
            // branches into no-ops.
            @Override
            public void success(WBlobResult wBlobResultList, Response response) {
                if (wBlobResultList != null && callback != null) {
                    WBlobResult blobResult = wBlobResultList;
                    String url = createPublicUrl(blobResult.getBlob().getUid());
                    callback.onSuccess(url);
                }
            }

            // The error object is passed on to onError as received.
            @Override
            public void failure(RetrofitError error) {
                if (callback != null){
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Builds the public download address by appending the blob uid to a fixed storage base and
     * passing the result through WebserviceFactory.backendUrl.
     */
    private String createPublicUrl(String uid) {
        return WebserviceFactory.backendUrl("https://blob-storage.example/" + uid);
    }

    /**
     * get liking users with the special message id
     * */
    public void getLikingUsers(String token, String messageId, final WCallback<ArrayList<Integer>> callback) {
        // Filters message data objects by the given message id, under the key named by
        // DataKey.MESSAGE_ID.
        WQueryMap queryMap = new WQueryMap();
        queryMap.put(QuickbloxManager.DataKey.MESSAGE_ID.toString(), messageId);

        Call<WResult<WMessageData>> messageDataListCall = mService.getMessageDataObjects(token, QuickbloxManager.DataKey.MESSAGE_DATA_CLASS.toString(), queryMap);
        messageDataListCall.enqueue(new MigrateCallback<WResult<WMessageData>>() {
            @Override
            public void success(WResult<WMessageData> messageDataWResultList, Response response) {
                // Only the first matching object is used, and any further matches are ignored.
                // With no match, or with a null body, no callback method runs.
                if (messageDataWResultList != null && messageDataWResultList.getItems().size() > 0 && callback != null){
                    WMessageData liking = messageDataWResultList.getItems().get(0);
                    callback.onSuccess(liking.getLikingUserIds());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * get all the dialogs from quickblox
     * */
    public void getDialogs(String token, final QBDialogType type, WQueryMap queryParams, final WCallback<ArrayList<QBDialog>> callback) {
        // The dialog type is sent as its numeric code. The response items are never read for a
        // type, so the requested type is stamped on every QBDialog built below.
        Call<WResult<WDialog>> dialogsCall = mService.getDialogs(token, type.getCode(), queryParams);
        dialogsCall.enqueue(new MigrateCallback<WResult<WDialog>>() {
            @Override
            public void success(WResult<WDialog> dialogList, Response response) {
                // The list starts empty, so a null body or a null item list still calls onSuccess
                // with an empty list rather than reporting an error.
                ArrayList<QBDialog> dialogs = new ArrayList<>();
                if (dialogList != null && dialogList.getItems() != null){
                    for (WDialog wDialog : dialogList.getItems()) {
                        QBDialog dialog = new QBDialog(wDialog.getId());
                        dialog.setRoomJid(wDialog.getJid());
                        dialog.setType(type);
                        dialog.setOccupantsIds(wDialog.getOccupantsIds());
                        dialog.setUnreadMessageCount(wDialog.getUnreadMsgCount());
                        dialog.setLastMessage(wDialog.getLastMsg());
                        dialog.setLastMessageDateSent(wDialog.getLastMsgDateSent());
                        dialogs.add(dialog);
                    }
                }
                if (callback != null){
                    callback.onSuccess(dialogs);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * get the chat history
     * */
    public void getHistory(String token, WQueryMap queryParams, final WCallback<ArrayList<QBChatMessage>> callback) {
        // queryParams are forwarded untouched to the dialog history endpoint.
        Call<WResult<WChatMessage>> historyCall = mService.getDialogHistory(token, queryParams);
        historyCall.enqueue(new MigrateCallback<WResult<WChatMessage>>() {
            @Override
            public void success(WResult<WChatMessage> historyResult, Response response) {
                // Follows the same rule as getDialogs: a null body or a null item list yields
                // onSuccess with an empty list.
                ArrayList<QBChatMessage> historyList = new ArrayList<>();
                if (historyResult != null && historyResult.getItems() != null){
                    for (WChatMessage message : historyResult.getItems()) {
                        QBChatMessage chatMessage = new QBChatMessage();
                        chatMessage.setId(message.getId());
                        chatMessage.setDialogId(message.getChatDialogId());
                        chatMessage.setDateSent(message.getDateSent());
                        chatMessage.setBody(message.getMessage());
                        chatMessage.setRecipientId(message.getRecipientId());
                        // Attachments are rebuilt from their type and id only. When the server
                        // sends none, setAttachments is never called on that message.
                        if (message.getAttachments() != null) {
                            ArrayList<QBAttachment> attachments = new ArrayList<>();
                            for (WAttachment wAttachment : message.getAttachments()) {
                                QBAttachment attachment = new QBAttachment(wAttachment.getType());
                                attachment.setId(wAttachment.getId());
                                attachments.add(attachment);
                            }
                            chatMessage.setAttachments(attachments);
                        }
                        // App-specific fields travel as message properties under these exact keys,
                        // so code that reads a QBChatMessage must fetch them by the same names.
                        chatMessage.setProperty("lok_type", message.getType());
                        chatMessage.setProperty("lok_topic", message.getTopic());
                        chatMessage.setProperty("lok_parent_id", message.getParentMessageId());
                        chatMessage.setProperty("lok_command", message.getCommand());
                        chatMessage.setProperty("lok_command_message_id", message.getCommandMessageId());
                        chatMessage.setProperty("lok_command_user_id", message.getCommandUserId());
                        // The numeric sender id is stored as text by concatenating it with an
                        // empty string, so 42 becomes "42".
                        chatMessage.setProperty("sender_id", ""+message.getSenderId());
                        historyList.add(chatMessage);
                    }
                }
                if (callback != null){
                    callback.onSuccess(historyList);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (callback != null){
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * get user extended data, if available
     * */
    public WUserData getUserData(String token, WQueryMap queryMap) {
        // Blocking lookup in the LOKUserData class that returns the first matching row. It returns
        // null when the request throws, the status is unsuccessful, or no row matches.
        try {
            Call<WResult<WUserData>> userDataCall = mService.getUserDataObjects(token, "LOKUserData", queryMap);
            Response<WResult<WUserData>> response = userDataCall.execute();
            WResult<WUserData> resultList = response.body();
            if (response.isSuccessful() && resultList != null && resultList.getItems() != null && resultList.getItems().size() > 0){
                return resultList.getItems().get(0);
            }
        } catch (IOException e) {
            // The exception is only printed, so an I/O failure and an empty result both end up
            // returning null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * get comment count of an message
     * */
    public void getCommentCountFromMessage(String token, WQueryMap queryParams, final WCallback<WCountResult> callback) {
        // The count body is passed on as received, so onSuccess may receive null.
        Call<WCountResult> countCall = mService.getDialogCommentCount(token, queryParams);
        countCall.enqueue(new MigrateCallback<WCountResult>() {
            @Override
            public void success(WCountResult wCountResult, Response response) {
                if (callback != null){
                    callback.onSuccess(wCountResult);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (callback != null){
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * delete message with special id
     * */
    public void deleteMessage(String token, String messageId, MigrateCallback<Void> callback){
        // The caller's callback goes straight to enqueue, so it alone decides how success and
        // failure are handled.
        Call<Void> deleteMessageCall = mService.deleteMessage(token, messageId);
        deleteMessageCall.enqueue(callback);
    }

    /**
     * get all users data
     * */
    public void getUserDataList(String token, WQueryMap queryParams, final WCallback<ArrayList<WUserData>> callback) {
        // Queries the same LOKUserData class as getUserData, but asynchronously and returning
        // every row.
        Call<WResult<WUserData>> userDataListCall = mService.getUserDataObjects(token, "LOKUserData", queryParams);
        userDataListCall.enqueue(new MigrateCallback<WResult<WUserData>>() {
            @Override
            public void success(WResult<WUserData> userDataList, Response response) {
                // The items are passed on without conversion. A null body or a null item list
                // produces no callback, unlike getDialogs.
                if (userDataList != null && userDataList.getItems()!= null && callback != null){
                    callback.onSuccess(userDataList.getItems());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (callback != null){
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * get current dialog data
     * */
    public void getDialogData(String token, WQueryMap queryParams, final WCallback<WDialogData> callback) {
        Call<WResult<WDialogData>> dialogDataCall = mService.getDialogDataObjects(token, "LOKDialogData", queryParams);
        dialogDataCall.enqueue(new MigrateCallback<WResult<WDialogData>>() {
            @Override
            public void success(WResult<WDialogData> wDialogData, Response response) {
                // When no row matches, onSuccess receives null rather than an error, so callbacks
                // must accept a null WDialogData.
                if (callback != null){
                    if (wDialogData != null && wDialogData.getItems() != null && wDialogData.getItems().size() > 0) {
                        callback.onSuccess(wDialogData.getItems().get(0));
                    }else{
                        callback.onSuccess(null);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (callback != null){
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * count entries with special options
     * */
    public int countObjects(String token, String className, WQueryMap queryMap){
        // Blocking count for any object class named by className, filtered by queryMap.
        try {
            Call<WCountResult> countUnreadMessages = mService.countObjects(token, className, queryMap);
            Response<WCountResult> response = countUnreadMessages.execute();
            WCountResult countResult = response.body();
            // A thrown request, an unsuccessful status, a missing body and a missing item all
            // return 0, which callers cannot tell apart from a real count of zero.
            if (response.isSuccessful() && countResult != null && countResult.getItem() != null){
                return countResult.getItem().getCount();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * join the array entries with ","
     * */
    public static String arrayToParameter(Object[] ids) {
        // Appends every element followed by a comma, then drops the final comma, so [3, 7, 9]
        // gives "3,7,9" and an empty array gives "". A null element is appended as "null".
        StringBuilder stringBuilder = new StringBuilder();
        for (Object id : ids) {
            stringBuilder.append(id);
            stringBuilder.append(",");
        }
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length()-1);
        }
        return stringBuilder.toString();
    }

    /**
     * get the web service member
     * */
    public QuickbloxWebservice getService(){
        // Exposes the shared service so callers can send requests that have no wrapper method
        // here.
        return mService;
    }

}
