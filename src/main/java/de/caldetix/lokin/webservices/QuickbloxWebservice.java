/*
 * Retrofit description of a chat backend's REST API, covering sessions, custom data objects,
 * dialogs and messages, users, file blobs and push events. createSession needs no token and
 * returns the session whose token every other method sends in the QB-Token header, so a session
 * must exist before any other call. Path constants mark @Path parameters with braces and start
 * with a slash. Query and form maps are passed as WQueryMap.
 */
package de.caldetix.lokin.webservices;

import de.caldetix.lokin.models.wrapper.WBlobResult;
import de.caldetix.lokin.models.wrapper.WChatMessage;
import de.caldetix.lokin.models.wrapper.WCountResult;
import de.caldetix.lokin.models.wrapper.WDialog;
import de.caldetix.lokin.models.wrapper.WDialogData;
import de.caldetix.lokin.models.wrapper.WMessageData;
import de.caldetix.lokin.models.wrapper.WQueryMap;
import de.caldetix.lokin.models.wrapper.WResult;
import de.caldetix.lokin.models.wrapper.WSessionResult;
import de.caldetix.lokin.models.wrapper.WUserData;
import de.caldetix.lokin.models.wrapper.WUserResult;
import de.caldetix.lokin.models.wrapper.WUsersResult;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface QuickbloxWebservice {

    String URL_API = "https://api.chat.example";
    String PATH_SESSION = "/session.json";
    String PATH_USER_LIST = "/users.json";
    String PATH_USER_BY_LOGIN = "/users/by_login.json";
    /**
     * PATH_BLOBS reads one blob record by numeric id, while PATH_BLOB_UPLOAD creates a new one.
     */
    String PATH_BLOBS = "/blobs/{id}.json";
    String PATH_BLOB_UPLOAD = "/blobs.json";
    String PATH_USERS = "/users/{id}.json";
    String PATH_UPDATE_USER = "/users/{user}.json";

    /**
     * Fixed to the LOKUserData class; {data} takes the id of one of its records.
     */
    String PATH_CUSTOM_DATA = "/data/LOKUserData/{data}.json";
    /**
     * {class} is filled from the classname argument, so one route serves every custom object
     * class.
     */
    String PATH_CUSTOM_OBJECTS = "/data/{class}.json";
    String PATH_CUSTOM_OBJECTS_BY_CRITERIA = "/data/{class}/by_criteria.json";

    /**
     * Listing and creating dialogs share one route, told apart by GET and POST.
     */
    String PATH_DIALOGS = "/chat/Dialog.json";
    String PATH_MESSAGE = "/chat/Message/{id}";
    /**
     * Four methods share the history route: two GETs for a count or a page of messages, a POST
     * that adds a message and a PUT that marks messages read.
     */
    String PATH_HISTORY = "/chat/Message.json";

    String PATH_CONFIRMATION = "/users/{id}/resend_confirmation.json";

    String PATH_EVENTS = "/events.json";

    /**
     * With a login and password the session belongs to that user; without them (both null) it is
     * an application session, which may only sign up a user.
     */
    @FormUrlEncoded
    @POST(PATH_SESSION)
    Call<WSessionResult> createSession(@Field("user[login]") String login,
                                       @Field("user[password]") String password);

    /**
     * A Void result leaves the body unparsed, so callers can only learn from the response status
     * whether the request succeeded.
     */
    @GET(PATH_USER_BY_LOGIN)
    Call<Void> getUserByLogin(@Header("QB-Token") String token,
                                             @Query("login") String login);

    /*
     * Objects API
     */
    @GET(PATH_CUSTOM_OBJECTS + "?count=1")
    Call<WCountResult> countObjects(@Header("QB-Token") String token,
                                                   @Path("class") String classname,
                                                   @QueryMap WQueryMap fields);

    /**
     * This method and the next two use the same route and differ only in the item type the
     * converter builds. The caller must pick the one that matches the class named in classname.
     */
    @GET(PATH_CUSTOM_OBJECTS)
    Call<WResult<WMessageData>> getMessageDataObjects(@Header("QB-Token") String token,
                                                              @Path("class") String classname,
                                                              @QueryMap WQueryMap fields);

    @GET(PATH_CUSTOM_OBJECTS)
    Call<WResult<WDialogData>> getDialogDataObjects(@Header("QB-Token") String token,
                                                            @Path("class") String classname,
                                                            @QueryMap WQueryMap fields);

    @GET(PATH_CUSTOM_OBJECTS)
    Call<WResult<WUserData>> getUserDataObjects(@Header("QB-Token") String token,
                                                        @Path("class") String currentClassName,
                                                        @QueryMap WQueryMap fields);

    /**
     * Each map entry becomes a field of the new record.
     */
    @FormUrlEncoded
    @POST(PATH_CUSTOM_OBJECTS)
    Call<Void> createCustomObject(@Header("QB-Token") String token,
                                            @Path("class") String classname,
                                            @FieldMap WQueryMap fields);

    /**
     * Updates every record of the class that matches the search_criteria[...] fields. Besides plain
     * values the map may hold the operators inc[field], add_to_set[field] and pull[field].
     */
    @FormUrlEncoded
    @PUT(PATH_CUSTOM_OBJECTS_BY_CRITERIA)
    Call<Void> updateCustomObjects(@Header("QB-Token") String token,
                                             @Path("class") String classname,
                                             @FieldMap WQueryMap fields);

    /*
     * Dialog API
     */
    @GET(PATH_DIALOGS)
    Call<WResult<WDialog>> getDialogs(@Header("QB-Token") String token,
                                                  @Query("type") int type,
                                                  @QueryMap WQueryMap fields);

    /**
     * A private dialog that already exists for the same occupants is returned instead of a new one.
     */
    @FormUrlEncoded
    @POST(PATH_DIALOGS)
    Call<WDialog> createDialog(@Header("QB-Token") String token,
                                          @FieldMap WQueryMap fields);

    /**
     * Adds a message to the history through REST; its content comes from the form fields.
     */
    @FormUrlEncoded
    @POST(PATH_HISTORY)
    Call<Void> injectMessage(@Header("QB-Token") String token,
                                            @FieldMap WQueryMap fields);

    @DELETE(PATH_MESSAGE)
    Call<Void> deleteMessage(@Header("QB-Token") String token,
                                            @Path("id") String id);

    /**
     * Shares its route with getDialogHistory and differs only in the query map and the
     * WCountResult result shape.
     */
    @GET(PATH_HISTORY)
    Call<WCountResult> getDialogCommentCount(@Header("QB-Token") String token,
                                                            @QueryMap WQueryMap fields);

    @GET(PATH_HISTORY)
    Call<WResult<WChatMessage>> getDialogHistory(@Header("QB-Token") String token,
                                                         @QueryMap WQueryMap fields);

    /**
     * Marks every message of the dialog as read by the session's user.
     */
    @FormUrlEncoded
    @PUT(PATH_HISTORY)
    Call<Void> markMessagesRead(@Header("QB-Token") String token,
                                           @Field("chat_dialog_id") String dialogId,
                                           @Field("read") int read);

    /*
     * User API
     */
    @GET(PATH_USER_LIST)
    Call<WUsersResult> getUsers(@Header("QB-Token") String token,
                                           @QueryMap WQueryMap fields);

    /**
     * Signs up a user (user[login], user[password], user[full_name], user[email], user[tag_list]);
     * the token may be an application session's.
     */
    @FormUrlEncoded
    @POST(PATH_USER_LIST)
    Call<WUserResult> signUp(@Header("QB-Token") String token,
                                        @FieldMap WQueryMap fields);

    @DELETE(PATH_USERS)
    Call<Void> deleteUser(@Header("QB-Token") String token,
                                     @Path("id") int id);

    /**
     * Writes the given fields into one LOKUserData record.
     */
    @FormUrlEncoded
    @PUT(PATH_CUSTOM_DATA)
    Call<Void> updateCustomDataFields(@Header("QB-Token") String token,
                                              @Path("data") String customDataID,
                                              @FieldMap WQueryMap fields);

    /**
     * Updates any user fields in the map, while updateUser below changes only the tag list; both
     * PUT to the same route.
     */
    @FormUrlEncoded
    @PUT(PATH_UPDATE_USER)
    Call<Void> updateUserFields(@Header("QB-Token") String token,
                                          @Path("user") int userID,
                                          @FieldMap WQueryMap fields);

    @FormUrlEncoded
    @PUT(PATH_UPDATE_USER)
    Call<Void> updateUser(@Header("QB-Token") String token,
                            @Path("user") int userID,
                            @Field("user[tag_list]") String tag_list);

    /**
     * Stores the file part and answers the new blob with its id and uid.
     */
    @Multipart
    @POST(PATH_BLOB_UPLOAD)
    Call<WBlobResult> uploadBlob(@Header("QB-Token") String token,
                                            @Part MultipartBody.Part file);

    /**
     * Returns the blob record in the same WBlobResult shape that uploadBlob yields.
     */
    @GET(PATH_BLOBS)
    Call<WBlobResult> getBlob(@Header("QB-Token") String token,
                                         @Path("id") int blobID);
    @GET(PATH_USERS)
    Call<WUserResult> getUser(@Header("QB-Token") String token,
                                         @Path("id") int id);
    /**
     * A GET that asks the server to send the user's confirmation again; no body is read.
     */
    @GET(PATH_CONFIRMATION)
    Call<Void> resendConfirmation(@Header("QB-Token") String token,
                                            @Path("id") int id);

    /*
     * Push API
     */
    /**
     * A push event: event[notification_type], event[environment], event[user][ids] (comma list) and
     * event[message], the payload the receiving device reads.
     */
    @FormUrlEncoded
    @POST(PATH_EVENTS)
    Call<Void> createEvent(@Header("QB-Token") String token,
                                      @FieldMap WQueryMap fields);
}
