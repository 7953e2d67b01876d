/*
 * Holds the user's push notification switches in one lazily created instance. It loads them from
 * the app's private SharedPreferences file, named after the package, and stores them back there.
 * It also turns the enabled switches into QuickbloxManager.PushType codes. All seven switches
 * start as true, init replaces them with the stored values, and saveToPrefs writes the current
 * values back.
 */
package de.caldetix.lokin.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/***
 * manages settings
 *
 */
public class SettingsManager {

    /**
     * saveToPrefs and init both go through these constants, so changing a key's value means
     * previously stored settings are no longer found.
     */
    public static final String KEY_PUSHFRIENDPOST = "KEY_PUSHFRIENDPOST";
    public static final String KEY_PUSHPRIVATE = "KEY_PUSHPRIVATE";
    public static final String KEY_PUSHLIKE = "KEY_PUSHLIKE";
    public static final String KEY_PUSHCOMMENT = "KEY_PUSHCOMMENT";
    public static final String KEY_PUSHENTER = "KEY_PUSHCOMMENTFOREIGN";
    public static final String KEY_PUSHCOMMENTFOREIGN = "KEY_PUSHCOMMENTFOREIGN_";
    public static final String KEY_PUSHNEWS = "KEY_PUSHNEWS";

    /**
     * Created on the first getInstance call and kept in this static field from then on.
     */
    private static SettingsManager instance;

    private boolean mPushFriendPost;
    private boolean mPushPrivate;
    private boolean mPushLike;
    private boolean mPushComment;
    private boolean mPushCommentForeign;
    private boolean mPushEnter;
    private boolean mPushNews;

    public static SettingsManager getInstance(){
        // A new instance starts with every switch on, news included, and keeps these values until
        // init reads the stored preferences.
        if (instance == null){
            instance = new SettingsManager();
            instance.setPushFriendPost(true);
            instance.setPushPrivate(true);
            instance.setPushLike(true);
            instance.setPushComment(true);
            instance.setPushCommentForeign(true);
            instance.setPushEnter(true);
            instance.setPushNews(true);

        }
        return instance;
    }


    public boolean isPushFriendPost() {
        return mPushFriendPost;
    }

    public void setPushFriendPost(boolean mPushFriendPost) {
        this.mPushFriendPost = mPushFriendPost;
    }

    public boolean isPushPrivate() {
        return mPushPrivate;
    }

    public void setPushPrivate(boolean mPushPrivate) {
        this.mPushPrivate = mPushPrivate;
    }

    public boolean isPushLike() {
        return mPushLike;
    }

    public void setPushLike(boolean mPushLike) {
        this.mPushLike = mPushLike;
    }

    public boolean isPushComment() {
        return mPushComment;
    }

    public void setPushComment(boolean mPushComment) {
        this.mPushComment = mPushComment;
    }

    public boolean isPushNews() {
        return mPushNews;
    }

    public void setPushNews(boolean mPushNews) {
        this.mPushNews = mPushNews;
    }

    public boolean isPushCommentForeign() {
        return mPushCommentForeign;
    }

    public void setPushCommentForeign(boolean mPushCommentForeign) {
        this.mPushCommentForeign = mPushCommentForeign;
    }

    public boolean isPushEnter() {
        return mPushEnter;
    }

    public void setPushEnter(boolean mPushEnter) {
        this.mPushEnter = mPushEnter;
    }

    public void saveToPrefs(Activity ac){
        // Uses the same file name and mode as init, so init reads back what is written here. apply
        // writes asynchronously and returns before the data reaches disk.
        SharedPreferences prefs = ac.getSharedPreferences(ac.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit()
            .putBoolean(KEY_PUSHPRIVATE, mPushPrivate)
            .putBoolean(KEY_PUSHCOMMENT, mPushComment)
            .putBoolean(KEY_PUSHCOMMENTFOREIGN, mPushCommentForeign)
            .putBoolean(KEY_PUSHFRIENDPOST, mPushFriendPost)
            .putBoolean(KEY_PUSHLIKE, mPushLike)
            .putBoolean(KEY_PUSHENTER, mPushEnter)
            .putBoolean(KEY_PUSHNEWS, mPushNews).apply();
    }

    public void init(Activity ac){
        // A missing key defaults to true for every switch except news, which defaults to false
        // here although getInstance starts it as true.
        SharedPreferences prefs = ac.getSharedPreferences(ac.getPackageName(), Context.MODE_PRIVATE);
        mPushFriendPost = prefs.getBoolean(KEY_PUSHFRIENDPOST, true);
        mPushPrivate = prefs.getBoolean(KEY_PUSHPRIVATE, true);
        mPushLike = prefs.getBoolean(KEY_PUSHLIKE, true);
        mPushComment = prefs.getBoolean(KEY_PUSHCOMMENT, true);
        mPushCommentForeign = prefs.getBoolean(KEY_PUSHCOMMENTFOREIGN, true);
        mPushEnter = prefs.getBoolean(KEY_PUSHENTER, true);
        mPushNews =  prefs.getBoolean(KEY_PUSHNEWS, false);
    }

    public ArrayList<Integer> getPushSettings(){
        // Only five switches feed this list, in a fixed order, and enter and news never add a
        // type. With only private and like on, the result is [PRIVATE code, LIKE code]. With all
        // five off, the list is empty, not null.
        ArrayList<Integer> enabled = new ArrayList<>();
        if (isPushPrivate()){
            enabled.add(QuickbloxManager.PushType.PRIVATE.getType());
        }
        if (isPushFriendPost()){
            enabled.add(QuickbloxManager.PushType.POSTING.getType());
        }
        if (isPushComment()){
            enabled.add(QuickbloxManager.PushType.COMMENT.getType());
        }
        if (isPushLike()){
            enabled.add(QuickbloxManager.PushType.LIKE.getType());
        }
        if (isPushCommentForeign()){
            enabled.add(QuickbloxManager.PushType.COMMENT_INVOLVED.getType());
        }
        return enabled;
    }
}
