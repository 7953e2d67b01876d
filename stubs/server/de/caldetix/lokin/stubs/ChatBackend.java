/*
 * Answers the chat backend's REST calls and serves its blob URLs for StubServer, keeping sessions,
 * users, custom objects, dialogs, messages, blobs and push events in memory while the server runs.
 * api splits path and query, reads a URL-encoded form body, and routes under a lock on the
 * backend. Routing first checks the QB-Token session; a session with user id 0 may only read or
 * sign up. Object, dialog and message queries share list, which filters with matches, then sorts,
 * pages or counts the items.
 */
package de.caldetix.lokin.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the chat backend (the QuickBlox REST API as QuickbloxWebservice calls it) and its
 * public blob storage, served by {@link StubServer}. It keeps in memory what the calls create, for
 * as long as the server runs: sessions (tokens), users, the custom objects (LOKUserData,
 * LOKDialogData, LOKMessageData), dialogs, messages, blobs and push events, and answers the
 * queries from them. Queries take the backend's filter syntax: {@code field=value},
 * {@code field[gt|gte|lt|lte|ne|in|nin|all]=...}, {@code sort_asc}/{@code sort_desc}, {@code skip},
 * {@code limit} and {@code count=1}. {@code GET /events.json} lists the push events sent.
 */
final class ChatBackend {

    /** The host of QuickbloxWebservice.URL_API. */
    static final String API_HOST = "api.chat.example";
    /** The host of the public blob URLs QuickbloxWrapper builds. */
    static final String BLOB_HOST = "blob-storage.example";

    private static final long SESSION_LIFETIME_MILLIS = 2 * 60 * 60 * 1000L;
    private static final int DEFAULT_LIMIT = 100;
    private static final int TYPE_PRIVATE = 3;
    private static final List<String> PAGING_KEYS = Arrays.asList("limit", "skip", "sort_asc", "sort_desc", "count");
    /** Custom object fields that are not strings; every other field is kept as a string. */
    private static final List<String> INT_FIELDS = Arrays.asList("lok_user_id", "lok_like_count", "lok_comment_count",
            "lok_message_count", "lok_travel_distance", "lok_travel_time");
    private static final List<String> INT_ARRAY_FIELDS = Arrays.asList("lok_favorite_user_ids",
            "lok_enabled_notifications", "lok_boarded_user_ids", "lok_liking_user_ids");
    private static final List<String> MESSAGE_FIELDS = Arrays.asList("chat_dialog_id", "message", "recipient_id",
            "send_to_chat", "markable");
    private static final Pattern USER_FIELD = Pattern.compile("user\\[(\\w+)]");
    private static final Pattern ATTACHMENT_FIELD = Pattern.compile("attachments\\[(\\d+)]\\[(\\w+)]");
    private static final Pattern OPERATOR_FIELD = Pattern.compile("(inc|add_to_set|pull)\\[(\\w+)]");
    private static final Pattern FILTER_KEY = Pattern.compile("([\\w.]+)(?:\\[(\\w+)])?");

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<Integer, String> passwords = new HashMap<>();
    private final Map<String, List<JsonObject>> objects = new HashMap<>();
    private final List<JsonObject> dialogs = new ArrayList<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<Integer, Blob> blobs = new LinkedHashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private int nextUserId = 1;
    private int nextBlobId = 1;
    private int nextEventId = 1;
    private long nextObjectId = 1;

    private static final class Session {
        final int userId;
        final long expires;

        Session(int userId, long expires) {
            this.userId = userId;
            this.expires = expires;
        }
    }

    private static final class Blob {
        final JsonObject json;
        final String contentType;
        final byte[] data;

        Blob(JsonObject json, String contentType, byte[] data) {
            this.json = json;
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** An answer: status and JSON body. */
    private static final class Answer {
        final int status;
        final JsonElement body;

        Answer(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    static void register(StubServer server) {
        ChatBackend backend = new ChatBackend();
        server.host(API_HOST, backend::api);
        server.host(BLOB_HOST, backend::blob);
    }

    /*
     * Routing
     */

    private void api(HttpExchange exchange, String pathAndQuery) throws IOException {
        int q = pathAndQuery.indexOf('?');
        String path = q < 0 ? pathAndQuery : pathAndQuery.substring(0, q);
        Map<String, String> query = StubServer.params(q < 0 ? null : pathAndQuery.substring(q + 1));
        String method = exchange.getRequestMethod();
        byte[] body = StubServer.body(exchange);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded")
                ? StubServer.params(new String(body, StandardCharsets.UTF_8)) : new LinkedHashMap<>();
        Answer answer;
        String json;
        // the answer holds the stored objects themselves: written out before another request changes them
        synchronized (this) {
            answer = route(method, path, query, form, contentType, body, exchange.getRequestHeaders().getFirst("QB-Token"));
            json = answer.body == null ? null : gson.toJson(answer.body);
        }
        if (json == null) {
            StubServer.send(exchange, answer.status, "application/json", new byte[0]);
        } else {
            StubServer.send(exchange, answer.status, "application/json", json);
        }
    }

    private Answer route(String method, String path, Map<String, String> query, Map<String, String> form,
                         String contentType, byte[] body, String token) {
        if (method.equals("POST") && path.equals("/session.json")) {
            return createSession(form);
        }
        Session session = token != null ? sessions.get(token) : null;
        if (session == null || session.expires < System.currentTimeMillis()) {
            return error(401, "Required session does not exist");
        }
        int me = session.userId;
        boolean write = !method.equals("GET");
        if (write && me == 0 && !(method.equals("POST") && path.equals("/users.json"))) {
            return error(403, "Forbidden. Need user.");
        }
        String[] parts = path.substring(1).split("/");
        String last = parts[parts.length - 1];
        String id = last.endsWith(".json") ? last.substring(0, last.length() - 5) : last;
        switch (parts[0].replace(".json", "")) {
            case "users":
                if (parts.length == 1) {
                    return method.equals("POST") ? signUp(form) : notFound();
                }
                if (parts.length == 2 && id.equals("by_login")) {
                    return userAnswer(findUser(query.get("login")), 200);
                }
                if (parts.length == 2) {
                    return user(method, parseInt(id), me, form);
                }
                break;
            case "data":
                if (parts.length == 2) {
                    return method.equals("POST") ? createObject(id, form, me) : queryObjects(id, query);
                }
                if (parts.length == 3 && method.equals("PUT")) {
                    return id.equals("by_criteria") ? updateObjects(parts[1], form) : updateObject(parts[1], id, form);
                }
                break;
            case "chat":
                if (parts.length == 2 && id.equals("Dialog")) {
                    return method.equals("POST") ? createDialog(form, me) : queryDialogs(query, me);
                }
                if (parts.length == 2 && id.equals("Message")) {
                    if (method.equals("POST")) {
                        return createMessage(form, me);
                    }
                    return method.equals("PUT") ? markRead(form, me) : queryMessages(query, me);
                }
                if (parts.length == 3 && parts[1].equals("Message") && method.equals("DELETE")) {
                    return deleteMessages(id, me);
                }
                break;
            case "blobs":
                if (parts.length == 1 && method.equals("POST")) {
                    return createBlob(contentType, body);
                }
                if (parts.length == 2) {
                    Blob blob = blobs.get(parseInt(id));
                    return blob != null ? new Answer(200, wrap("blob", blob.json)) : notFound();
                }
                break;
            case "events":
                return method.equals("POST") ? createEvent(form, me) : listEvents();
            default:
                break;
        }
        return notFound();
    }

    /** The public blob storage: {@code /<uid>} gives the stored file. */
    private void blob(HttpExchange exchange, String path) throws IOException {
        String uid = path.substring(1);
        Blob found = null;
        synchronized (this) {
            for (Blob blob : blobs.values()) {
                if (blob.json.get("uid").getAsString().equals(uid)) {
                    found = blob;
                }
            }
        }
        if (found == null) {
            StubServer.send(exchange, 404, "text/plain", "no blob " + uid);
        } else {
            StubServer.send(exchange, 200, found.contentType, found.data);
        }
    }

    /*
     * Sessions and users
     */

    private Answer createSession(Map<String, String> form) {
        // Unlike the real backend, which needs application_id, auth_key, timestamp, nonce and an
        // HMAC signature to open a session, this stub checks none of them. A form without
        // user[login] gets an application session with user_id 0. A form with user[login] needs
        // only the matching user[password].
        String login = form.get("user[login]");
        int userId = 0;
        if (login != null) {
            JsonObject user = findUser(login);
            if (user == null || !passwords.get(user.get("id").getAsInt()).equals(form.get("user[password]"))) {
                return error(401, "Unauthorized");
            }
            userId = user.get("id").getAsInt();
        }
        String token = hex(20);
        // The token lapses two hours after it is created, and later requests do not extend it. The
        // real backend counts its two hours from the session's last request.
        sessions.put(token, new Session(userId, System.currentTimeMillis() + SESSION_LIFETIME_MILLIS));
        JsonObject session = new JsonObject();
        session.addProperty("token", token);
        session.addProperty("user_id", userId);
        session.addProperty("created_at", now());
        return new Answer(201, wrap("session", session));
    }

    private Answer signUp(Map<String, String> form) {
        String login = form.get("user[login]");
        String password = form.get("user[password]");
        if (login == null || login.isEmpty() || password == null || password.length() < 8) {
            return error(422, "login and a password of 8 characters at least are needed");
        }
        if (findUser(login) != null) {
            return error(422, "login has already been taken");
        }
        int id = nextUserId++;
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("created_at", now());
        users.put(id, user);
        passwords.put(id, password);
        applyUserFields(user, form);
        return userAnswer(user, 201);
    }

    private Answer user(String method, int id, int me, Map<String, String> form) {
        JsonObject user = users.get(id);
        if (user == null) {
            return notFound();
        }
        if (method.equals("GET")) {
            return userAnswer(user, 200);
        }
        if (id != me) {
            return error(403, "Only the user may change this user");
        }
        if (method.equals("DELETE")) {
            users.remove(id);
            passwords.remove(id);
            sessions.values().removeIf(session -> session.userId == id);
            return new Answer(200, null);
        }
        if (method.equals("PUT")) {
            String login = form.get("user[login]");
            JsonObject owner = login != null ? findUser(login) : null;
            if (owner != null && owner != user) {
                return error(422, "login has already been taken");
            }
            String password = form.get("user[password]");
            if (password != null && !passwords.get(id).equals(form.get("user[old_password]"))) {
                return error(422, "old_password is wrong");
            }
            if (password != null) {
                passwords.put(id, password);
            }
            applyUserFields(user, form);
            return userAnswer(user, 200);
        }
        return notFound();
    }

    /** Sets the user[...] fields; user[tag_list] becomes user_tags, an empty user[blob_id] removes the avatar. */
    private void applyUserFields(JsonObject user, Map<String, String> form) {
        for (Map.Entry<String, String> field : form.entrySet()) {
            Matcher matcher = USER_FIELD.matcher(field.getKey());
            if (!matcher.matches()) {
                continue;
            }
            String name = matcher.group(1);
            String value = field.getValue();
            switch (name) {
                case "password":
                case "old_password":
                    break;
                case "tag_list":
                    user.addProperty("user_tags", value);
                    break;
                case "blob_id":
                    if (value.isEmpty()) {
                        user.remove("blob_id");
                    } else {
                        user.addProperty("blob_id", parseInt(value));
                    }
                    break;
                default:
                    user.addProperty(name, value);
                    break;
            }
        }
        user.addProperty("updated_at", now());
    }

    private JsonObject findUser(String login) {
        for (JsonObject user : users.values()) {
            if (user.has("login") && user.get("login").getAsString().equals(login)) {
                return user;
            }
        }
        return null;
    }

    private Answer userAnswer(JsonObject user, int status) {
        return user != null ? new Answer(status, wrap("user", user)) : notFound();
    }

    /*
     * Custom objects
     */

    private List<JsonObject> objects(String className) {
        return objects.computeIfAbsent(className, name -> new ArrayList<>());
    }

    private Answer createObject(String className, Map<String, String> form, int me) {
        JsonObject object = new JsonObject();
        object.addProperty("_id", objectId());
        object.addProperty("user_id", me);
        object.addProperty("created_at", now());
        for (Map.Entry<String, String> field : form.entrySet()) {
            setField(object, field.getKey(), field.getValue());
        }
        object.addProperty("updated_at", now());
        objects(className).add(object);
        return new Answer(201, object);
    }

    private Answer queryObjects(String className, Map<String, String> query) {
        return list(objects(className), query);
    }

    private Answer updateObject(String className, String id, Map<String, String> form) {
        for (JsonObject object : objects(className)) {
            if (object.get("_id").getAsString().equals(id)) {
                update(object, form);
                return new Answer(200, object);
            }
        }
        return notFound();
    }

    /** Updates every object matching the search_criteria[...] fields. */
    private Answer updateObjects(String className, Map<String, String> form) {
        Map<String, String> criteria = new LinkedHashMap<>();
        Map<String, String> changes = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : form.entrySet()) {
            String key = field.getKey();
            if (key.startsWith("search_criteria[")) {
                // search_criteria[a] gives the filter a, search_criteria[a][gt] gives a[gt]
                criteria.put(key.substring("search_criteria[".length()).replaceFirst("]", ""), field.getValue());
            } else {
                changes.put(key, field.getValue());
            }
        }
        JsonArray updated = new JsonArray();
        for (JsonObject object : objects(className)) {
            if (matches(object, criteria)) {
                update(object, changes);
                updated.add(object);
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("class_name", className);
        result.addProperty("total_found", updated.size());
        result.add("items", updated);
        return new Answer(200, result);
    }

    /** Plain fields are set; inc[f] adds, add_to_set[f] adds missing values, pull[f] removes values. */
    private void update(JsonObject object, Map<String, String> changes) {
        for (Map.Entry<String, String> change : changes.entrySet()) {
            Matcher operator = OPERATOR_FIELD.matcher(change.getKey());
            if (!operator.matches()) {
                setField(object, change.getKey(), change.getValue());
                continue;
            }
            String field = operator.group(2);
            switch (operator.group(1)) {
                case "inc":
                    long old = object.has(field) ? object.get(field).getAsLong() : 0;
                    object.addProperty(field, old + parseInt(change.getValue()));
                    break;
                case "add_to_set":
                    JsonArray set = array(object, field);
                    for (JsonElement value : typedArray(field, change.getValue())) {
                        if (!set.contains(value)) {
                            set.add(value);
                        }
                    }
                    break;
                default:
                    JsonArray list = array(object, field);
                    for (JsonElement value : typedArray(field, change.getValue())) {
                        while (list.remove(value)) {
                            // removes every copy
                        }
                    }
                    break;
            }
        }
        object.addProperty("updated_at", now());
    }

    private static JsonArray array(JsonObject object, String field) {
        if (!object.has(field) || !object.get(field).isJsonArray()) {
            object.add(field, new JsonArray());
        }
        return object.getAsJsonArray(field);
    }

    /** Array fields take a comma list, number fields a number; everything else is a string. */
    private static void setField(JsonObject object, String field, String value) {
        if (INT_ARRAY_FIELDS.contains(field)) {
            object.add(field, typedArray(field, value));
        } else if (INT_FIELDS.contains(field)) {
            object.addProperty(field, parseInt(value));
        } else {
            object.addProperty(field, value);
        }
    }

    private static JsonArray typedArray(String field, String commaList) {
        if (INT_ARRAY_FIELDS.contains(field)) {
            return intArray(commaList);
        }
        JsonArray array = new JsonArray();
        for (String value : commaList.split(",")) {
            if (!value.trim().isEmpty()) {
                array.add(value.trim());
            }
        }
        return array;
    }

    private static JsonArray intArray(String commaList) {
        JsonArray array = new JsonArray();
        for (String value : commaList.split(",")) {
            if (!value.trim().isEmpty()) {
                array.add(parseInt(value));
            }
        }
        return array;
    }

    /*
     * Dialogs and messages
     */

    private Answer createDialog(Map<String, String> form, int me) {
        int type = parseInt(form.getOrDefault("type", "0"));
        if (type < 1 || type > 3) {
            return error(422, "type is needed");
        }
        JsonArray occupants = new JsonArray();
        if (type != 1) {
            occupants.add(me);
            for (JsonElement occupant : intArray(form.getOrDefault("occupants_ids", ""))) {
                if (!occupants.contains(occupant)) {
                    occupants.add(occupant);
                }
            }
        }
        if (type == TYPE_PRIVATE) {
            if (occupants.size() != 2) {
                return error(422, "a private dialog needs one other occupant");
            }
            for (JsonObject dialog : dialogs) {
                JsonArray others = dialog.getAsJsonArray("occupants_ids");
                if (dialog.get("type").getAsInt() == TYPE_PRIVATE && others.size() == 2
                        && others.contains(occupants.get(0)) && others.contains(occupants.get(1))) {
                    return new Answer(201, dialogJson(dialog, me));
                }
            }
        }
        JsonObject dialog = new JsonObject();
        String id = objectId();
        dialog.addProperty("_id", id);
        dialog.addProperty("type", type);
        if (form.containsKey("name")) {
            dialog.addProperty("name", form.get("name"));
        }
        if (type == 1) {
            dialog.addProperty("xmpp_room_jid", id + "@muc.chat.example");
        }
        dialog.add("occupants_ids", occupants);
        dialog.addProperty("user_id", me);
        dialog.addProperty("created_at", now());
        dialogs.add(dialog);
        return new Answer(201, dialogJson(dialog, me));
    }

    /** Private dialogs are listed to their occupants only. */
    private Answer queryDialogs(Map<String, String> query, int me) {
        List<JsonObject> visible = new ArrayList<>();
        for (JsonObject dialog : dialogs) {
            if (mayRead(dialog, me)) {
                visible.add(dialogJson(dialog, me));
            }
        }
        return list(visible, query);
    }

    /** The dialog with its last message and the number of messages the user has not read. */
    private JsonObject dialogJson(JsonObject dialog, int me) {
        JsonObject json = dialog.deepCopy();
        String id = dialog.get("_id").getAsString();
        int unread = 0;
        for (JsonObject message : messages) {
            if (message.get("chat_dialog_id").getAsString().equals(id)) {
                json.addProperty("last_message", message.has("message") ? message.get("message").getAsString() : null);
                json.addProperty("last_message_date_sent", message.get("date_sent").getAsLong());
                if (message.get("sender_id").getAsInt() != me
                        && !message.getAsJsonArray("read_ids").contains(new JsonPrimitive(me))) {
                    unread++;
                }
            }
        }
        json.addProperty("unread_messages_count", unread);
        return json;
    }

    private JsonObject dialog(String id) {
        for (JsonObject dialog : dialogs) {
            if (dialog.get("_id").getAsString().equals(id)) {
                return dialog;
            }
        }
        return null;
    }

    private static boolean mayRead(JsonObject dialog, int me) {
        return dialog.get("type").getAsInt() != TYPE_PRIVATE
                || dialog.getAsJsonArray("occupants_ids").contains(new JsonPrimitive(me));
    }

    private Answer createMessage(Map<String, String> form, int me) {
        JsonObject dialog = dialog(form.get("chat_dialog_id"));
        if (dialog == null) {
            return error(404, "chat_dialog_id names no dialog");
        }
        if (!mayRead(dialog, me)) {
            return error(403, "not an occupant of the dialog");
        }
        JsonObject message = new JsonObject();
        message.addProperty("_id", objectId());
        message.addProperty("chat_dialog_id", form.get("chat_dialog_id"));
        message.addProperty("date_sent", now());
        message.addProperty("sender_id", me);
        if (form.containsKey("message")) {
            message.addProperty("message", form.get("message"));
        }
        if (form.containsKey("recipient_id")) {
            message.addProperty("recipient_id", parseInt(form.get("recipient_id")));
        }
        JsonArray readIds = new JsonArray();
        readIds.add(me);
        message.add("read_ids", readIds);
        Map<Integer, JsonObject> attachments = new TreeMap<>();
        for (Map.Entry<String, String> field : form.entrySet()) {
            Matcher attachment = ATTACHMENT_FIELD.matcher(field.getKey());
            if (attachment.matches()) {
                attachments.computeIfAbsent(parseInt(attachment.group(1)), index -> new JsonObject())
                        .addProperty(attachment.group(2), field.getValue());
            } else if (!MESSAGE_FIELDS.contains(field.getKey())) {
                message.addProperty(field.getKey(), field.getValue());
            }
        }
        if (!attachments.isEmpty()) {
            JsonArray list = new JsonArray();
            attachments.values().forEach(list::add);
            message.add("attachments", list);
        }
        // The message is only stored. Unlike the real backend, which with send_to_chat=1 also
        // delivers it to the dialog's occupants over chat, this stub drops send_to_chat and sends
        // nothing out.
        messages.add(message);
        return new Answer(201, message);
    }

    /** Oldest first unless sorted otherwise; messages of private dialogs only for their occupants. */
    private Answer queryMessages(Map<String, String> query, int me) {
        List<JsonObject> visible = new ArrayList<>();
        for (JsonObject message : messages) {
            JsonObject dialog = dialog(message.get("chat_dialog_id").getAsString());
            if (dialog != null && mayRead(dialog, me)) {
                visible.add(message);
            }
        }
        if (!query.containsKey("sort_asc") && !query.containsKey("sort_desc")) {
            query.put("sort_asc", "date_sent");
        }
        return list(visible, query);
    }

    private Answer markRead(Map<String, String> form, int me) {
        String dialogId = form.get("chat_dialog_id");
        if (dialog(dialogId) == null) {
            return notFound();
        }
        if ("1".equals(form.get("read"))) {
            for (JsonObject message : messages) {
                JsonArray readIds = message.getAsJsonArray("read_ids");
                if (message.get("chat_dialog_id").getAsString().equals(dialogId) && !readIds.contains(new JsonPrimitive(me))) {
                    readIds.add(me);
                }
            }
        }
        return new Answer(200, null);
    }

    /** Only the sender may delete a message. */
    private Answer deleteMessages(String ids, int me) {
        List<JsonObject> deleted = new ArrayList<>();
        for (String id : ids.split(",")) {
            JsonObject message = null;
            for (JsonObject candidate : messages) {
                if (candidate.get("_id").getAsString().equals(id)) {
                    message = candidate;
                }
            }
            if (message == null) {
                return notFound();
            }
            if (message.get("sender_id").getAsInt() != me) {
                return error(403, "only the sender may delete a message");
            }
            deleted.add(message);
        }
        messages.removeAll(deleted);
        return new Answer(200, null);
    }

    /*
     * Blobs and push events
     */

    private Answer createBlob(String contentType, byte[] body) {
        Matcher boundary = contentType != null ? Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType) : null;
        if (boundary == null || !contentType.startsWith("multipart/form-data") || !boundary.find()) {
            return error(422, "a multipart file is needed");
        }
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        int headersEnd = start < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int end = headersEnd < 0 ? -1 : indexOf(body, ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
        if (end < 0) {
            return error(422, "a multipart file is needed");
        }
        String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
        Matcher type = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(headers);
        byte[] data = Arrays.copyOfRange(body, headersEnd + 4, end);
        int id = nextBlobId++;
        JsonObject blob = new JsonObject();
        blob.addProperty("id", id);
        blob.addProperty("uid", hex(16));
        blob.addProperty("name", name.find() ? name.group(1) : "file");
        blob.addProperty("content_type", type.find() ? type.group(1) : "application/octet-stream");
        blob.addProperty("size", data.length);
        blob.addProperty("created_at", now());
        blobs.put(id, new Blob(blob, blob.get("content_type").getAsString(), data));
        return new Answer(201, wrap("blob", blob));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    /** Keeps the event[...] fields; event[user][ids] becomes the list user_ids. */
    private Answer createEvent(Map<String, String> form, int me) {
        JsonObject event = new JsonObject();
        event.addProperty("id", nextEventId++);
        event.addProperty("sender_id", me);
        event.addProperty("created_at", now());
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (field.getKey().equals("event[user][ids]")) {
                event.add("user_ids", intArray(field.getValue()));
            } else if (field.getKey().startsWith("event[")) {
                event.addProperty(field.getKey().substring(6, field.getKey().length() - 1), field.getValue());
            }
        }
        if (!event.has("user_ids") || event.getAsJsonArray("user_ids").size() == 0 || !event.has("message")) {
            return error(422, "event[user][ids] and event[message] are needed");
        }
        // The event is only recorded for GET /events.json, and no notification reaches any device.
        // The real backend pushes it to the listed users' subscriptions.
        events.add(event);
        return new Answer(201, wrap("event", event));
    }

    private Answer listEvents() {
        JsonArray items = new JsonArray();
        for (JsonObject event : events) {
            items.add(wrap("event", event));
        }
        return new Answer(200, wrap("items", items));
    }

    /*
     * Queries
     */

    /** Filters, sorts and pages the items, or counts them with count=1. */
    private Answer list(List<JsonObject> items, Map<String, String> query) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject item : items) {
            if (matches(item, query)) {
                found.add(item);
            }
        }
        if ("1".equals(query.get("count"))) {
            JsonObject count = new JsonObject();
            count.addProperty("count", found.size());
            return new Answer(200, wrap("items", count));
        }
        String sortField = query.containsKey("sort_desc") ? query.get("sort_desc") : query.get("sort_asc");
        if (sortField != null) {
            Comparator<JsonObject> order = (a, b) -> compare(a.get(sortField), b.get(sortField));
            // equal values (messages sent in the same second) in the order of their ids, which grow with time
            order = order.thenComparing((a, b) -> compare(a.get("_id"), b.get("_id")));
            found.sort(query.containsKey("sort_desc") ? order.reversed() : order);
        }
        int skip = Math.max(0, parseInt(query.getOrDefault("skip", "0")));
        int limit = query.containsKey("limit") ? parseInt(query.get("limit")) : DEFAULT_LIMIT;
        JsonArray page = new JsonArray();
        for (int i = skip; i < found.size() && i < skip + limit; i++) {
            page.add(found.get(i));
        }
        JsonObject result = new JsonObject();
        result.addProperty("skip", skip);
        result.addProperty("limit", limit);
        result.addProperty("total_entries", found.size());
        result.add("items", page);
        return new Answer(200, result);
    }

    private static boolean matches(JsonObject item, Map<String, String> filters) {
        for (Map.Entry<String, String> filter : filters.entrySet()) {
            if (PAGING_KEYS.contains(filter.getKey())) {
                continue;
            }
            Matcher key = FILTER_KEY.matcher(filter.getKey());
            if (!key.matches() || !matches(item.get(key.group(1)), key.group(2) != null ? key.group(2) : "eq", filter.getValue())) {
                return false;
            }
        }
        return true;
    }

    /** An array field matches when an element does (all: every listed value is there). */
    private static boolean matches(JsonElement value, String operator, String filter) {
        List<String> listed = Arrays.asList(filter.split(","));
        if (value != null && value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            switch (operator) {
                case "all":
                    return listed.stream().allMatch(v -> contains(array, v));
                case "ne":
                    return !contains(array, filter);
                case "nin":
                    return listed.stream().noneMatch(v -> contains(array, v));
                case "in":
                    return listed.stream().anyMatch(v -> contains(array, v));
                default:
                    return contains(array, filter);
            }
        }
        if (value == null || value.isJsonNull()) {
            return operator.equals("ne") || operator.equals("nin");
        }
        switch (operator) {
            case "ne":
                return compare(value, filter) != 0;
            case "gt":
                return compare(value, filter) > 0;
            case "gte":
                return compare(value, filter) >= 0;
            case "lt":
                return compare(value, filter) < 0;
            case "lte":
                return compare(value, filter) <= 0;
            case "in":
                return listed.stream().anyMatch(v -> compare(value, v) == 0);
            case "nin":
                return listed.stream().noneMatch(v -> compare(value, v) == 0);
            default:
                return compare(value, filter) == 0;
        }
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement element : array) {
            if (compare(element, value) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Numbers compare as numbers, everything else as text. */
    private static int compare(JsonElement value, String other) {
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            try {
                return Double.compare(value.getAsDouble(), Double.parseDouble(other));
            } catch (NumberFormatException ignore) {
                // compared as text
            }
        }
        return value.getAsString().compareTo(other);
    }

    /** Missing values sort first. */
    private static int compare(JsonElement a, JsonElement b) {
        if (a == null || a.isJsonNull() || b == null || b.isJsonNull()) {
            return Boolean.compare(a != null && !a.isJsonNull(), b != null && !b.isJsonNull());
        }
        return compare(a, b.getAsString());
    }

    /*
     * Helpers
     */

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    private static Answer error(int status, String message) {
        JsonArray errors = new JsonArray();
        errors.add(message);
        return new Answer(status, wrap("errors", errors));
    }

    private static Answer notFound() {
        return error(404, "Entity you are looking for was not found.");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Ids like the backend's: 24 hex digits, growing with time. */
    private String objectId() {
        return String.format("%08x%016x", now(), nextObjectId++);
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
