package de.caldetix.lokin.users;

import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.QuickbloxWrapper;
import de.caldetix.lokin.models.wrapper.WChatMessage;
import de.caldetix.lokin.models.wrapper.WDialog;
import de.caldetix.lokin.models.wrapper.WQueryMap;
import de.caldetix.lokin.models.wrapper.WUser;
import de.caldetix.lokin.models.wrapper.WUserResult;
import de.caldetix.lokin.webservices.QuickbloxWebservice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Response;

/**
 * Another user's phone: a chat user that acts through the chat backend's API directly (signs up,
 * writes private messages, reads its dialogs, changes or deletes itself).
 */
final class Partner {

    final int id;
    final String token;

    private Partner(int id, String token) {
        this.id = id;
        this.token = token;
    }

    private static QuickbloxWebservice service() {
        return QuickbloxWrapper.getInstance().getService();
    }

    /** Signs up a registered user with that login (unique per test) and name, and signs it in. */
    static Partner signUp(String login, String name) {
        String password = "pw-" + login;
        WQueryMap user = new WQueryMap();
        user.put("user[login]", login);
        user.put("user[password]", password);
        user.put("user[full_name]", name);
        user.put("user[custom_data]", "Unterwegs nach Norden");
        user.put("user[tag_list]", "dbsso");
        int id = call(service().signUp(call(service().createSession(null, null)).getSession().getToken(), user))
                .getUser().getId();
        return new Partner(id, call(service().createSession(login, password)).getSession().getToken());
    }

    /** Changes fields of the user (user[...]). */
    void update(WQueryMap fields) {
        call(service().updateUserFields(token, id, fields));
    }

    /** Sets a ranking value of the user (e.g. lok_message_count). */
    void rank(QuickbloxManager.DataKey key, int value) {
        WQueryMap fields = new WQueryMap();
        fields.put(QuickbloxManager.DataKey.USER_ID.toString(), "" + id);
        fields.put(key.toString(), "" + value);
        call(service().createCustomObject(token, "LOKUserData", fields));
    }

    /** A session of no user, which may read. */
    static String appToken() {
        return call(service().createSession(null, null)).getSession().getToken();
    }

    /** The user as the chat backend holds it, or null when there is none. */
    static WUser user(String token, int id) {
        try {
            Response<WUserResult> response = service().getUser(token, id).execute();
            return response.code() == 404 ? null : call(service().getUser(token, id)).getUser();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The favourites the chat backend holds for the user. */
    static List<Integer> favorites(String token, int id) {
        WQueryMap query = new WQueryMap();
        query.put(QuickbloxManager.DataKey.USER_ID.toString(), "" + id);
        Integer[] ids = call(service().getUserDataObjects(token, "LOKUserData", query)).getItems().get(0).getFavoriteUserIds();
        return ids != null ? Arrays.asList(ids) : new ArrayList<Integer>();
    }

    void delete() {
        call(service().deleteUser(token, id));
    }

    /** Writes a private message to the user, as the app does. */
    void write(int to, String text) {
        WQueryMap dialog = new WQueryMap();
        dialog.put("type", "3");
        dialog.put("occupants_ids", "" + to);
        WQueryMap message = new WQueryMap();
        message.put("chat_dialog_id", call(service().createDialog(token, dialog)).getId());
        message.put("message", text);
        message.put("recipient_id", "" + to);
        message.put(QuickbloxManager.DataKey.TYPE.toString(), QuickbloxManager.MessageType.PRIVATE.toString());
        call(service().injectMessage(token, message));
    }

    /** Boards a train whose chat is the room (region): in the train for another hour. */
    void board(String room, String train) {
        WQueryMap fields = new WQueryMap();
        fields.put("user[external_user_id]", "" + (System.currentTimeMillis() / 1000 + 3600));
        fields.put("user[website]", train);
        update(fields);
        WQueryMap boarded = new WQueryMap();
        boarded.put("search_criteria[" + QuickbloxManager.DataKey.DIALOG_NAME + "]", room);
        boarded.put("add_to_set[" + QuickbloxManager.DataKey.BOARDED_USER_IDS + "]", "" + id);
        call(service().updateCustomObjects(token, "LOKDialogData", boarded));
    }

    /** The id of the message with that text in the dialog, or null. */
    String find(String dialogId, String text) {
        WQueryMap query = new WQueryMap();
        query.put("chat_dialog_id", dialogId);
        query.put("message", text);
        ArrayList<WChatMessage> found = call(service().getDialogHistory(token, query)).getItems();
        return found.isEmpty() ? null : found.get(0).getId();
    }

    /** Comments on the posting, as the app does. */
    void comment(String dialogId, String postingId, String text) {
        WQueryMap message = new WQueryMap();
        message.put("chat_dialog_id", dialogId);
        message.put("message", text);
        message.put(QuickbloxManager.DataKey.TYPE.toString(), QuickbloxManager.MessageType.COMMENT.toString());
        message.put(QuickbloxManager.DataKey.PARENT_ID.toString(), postingId);
        call(service().injectMessage(token, message));
    }

    /** Likes the posting, as the app does. */
    void like(String postingId) {
        String likes = QuickbloxManager.DataKey.MESSAGE_DATA_CLASS.toString();
        WQueryMap fields = new WQueryMap();
        WQueryMap query = new WQueryMap();
        query.put(QuickbloxManager.DataKey.MESSAGE_ID.toString(), postingId);
        if (call(service().countObjects(token, likes, query)).getItem().getCount() == 0) {
            fields.put(QuickbloxManager.DataKey.MESSAGE_ID.toString(), postingId);
            fields.put(QuickbloxManager.DataKey.LIKING_USER_IDS.toString(), "" + id);
            call(service().createCustomObject(token, likes, fields));
        } else {
            fields.put("search_criteria[" + QuickbloxManager.DataKey.MESSAGE_ID + "]", postingId);
            fields.put("add_to_set[" + QuickbloxManager.DataKey.LIKING_USER_IDS + "]", "" + id);
            call(service().updateCustomObjects(token, likes, fields));
        }
    }

    /** The private dialog with the user as this partner sees it, or null. */
    WDialog dialogWith(int other) {
        WQueryMap query = new WQueryMap();
        query.put("occupants_ids[all]", "" + other);
        ArrayList<WDialog> dialogs = call(service().getDialogs(token, 3, query)).getItems();
        return dialogs.isEmpty() ? null : dialogs.get(0);
    }

    /** The texts of the private messages with the user, oldest first, with the sender's id: "id:text". */
    List<String> messagesWith(int other) {
        List<String> texts = new ArrayList<>();
        WDialog dialog = dialogWith(other);
        if (dialog != null) {
            WQueryMap query = new WQueryMap();
            query.put("chat_dialog_id", dialog.getId());
            for (WChatMessage message : call(service().getDialogHistory(token, query)).getItems()) {
                texts.add(message.getSenderId() + ":" + message.getMessage());
            }
        }
        return texts;
    }

    /** Runs the call and gives its body; fails on an error answer. */
    static <T> T call(retrofit2.Call<T> call) {
        try {
            Response<T> response = call.execute();
            if (!response.isSuccessful()) {
                throw new AssertionError("chat backend answered " + response.code());
            }
            return response.body();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
