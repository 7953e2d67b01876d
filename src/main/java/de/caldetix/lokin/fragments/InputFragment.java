package de.caldetix.lokin.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quickblox.chat.model.QBChatMessage;

import de.caldetix.lokin.BuildConfig;
import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.helpers.DialogHelper;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.ImageHelper;
import de.caldetix.lokin.helpers.ImageLoadHelper;
import de.caldetix.lokin.helpers.LogHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.helpers.QBMessageHelper;
import de.caldetix.lokin.managers.ConfigManager;
import de.caldetix.lokin.managers.LoungeManager;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.QuickbloxManager.DataKey;
import de.caldetix.lokin.managers.QuickbloxManager.MessageType;
import de.caldetix.lokin.managers.TimelineBaseManager;
import de.caldetix.lokin.managers.TimelineManager;
import de.caldetix.lokin.managers.TrackingManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.FragmentUI;
import de.caldetix.lokin.models.User;
import de.caldetix.lokin.models.config.Topic;
import de.caldetix.lokin.models.lounge.Lounge;
import de.caldetix.lokin.models.timeline.Comment;
import de.caldetix.lokin.models.timeline.TimelinePostingUser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InputFragment extends BaseFragment {

  private static final String ARG_TYPE = "type";
  private static final String ARG_PARENT_POSTING = "parent_posting";
  private static final String ARG_FROM_LOUNGE = "from_lounge";

  private static final int REQUEST_PERMISSION = 78;

  private MessageType mType;
  private TimelinePostingUser mParentPosting;
  private InputMethodManager mInputManager;
  private TextView mTopicText;
  private String mTopicTitle;
  private Topic mLastTopic;
  private EditText mEditText;
  private QBChatMessage mMessage;
  private Bitmap mPhoto;
  private FrameLayout mPhotoLayout;
  private ImageView mPhotoImage;
  private File mPhotoFile;
  private boolean mFromLounge;
  private TextView mSeekText;
  /**
   * This is the number of copies a multipost sends. multiPost counts it down to 0.
   */
  private int currentPostCount = 1;

  static final int REQUEST_IMAGE_CAPTURE = 3;
  static final int REQUEST_LOAD_IMAGE = 4;

  /**
   * The type is stored as its string form and parsed back with MessageType.fromString in onCreate.
   * The parent posting travels as a Serializable.
   */
  public static InputFragment newInstance(MessageType type, TimelinePostingUser parent,
    boolean fromLounge) {
    InputFragment fragment = new InputFragment();
    Bundle args = new Bundle();
    args.putString(ARG_TYPE, type.toString());
    args.putSerializable(ARG_PARENT_POSTING, parent);
    args.putBoolean(ARG_FROM_LOUNGE, fromLounge);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      mType = MessageType.fromString(getArguments().getString(ARG_TYPE));
      mParentPosting = (TimelinePostingUser) getArguments().getSerializable(ARG_PARENT_POSTING);
      mFromLounge = getArguments().getBoolean(ARG_FROM_LOUNGE);
    }
    mInputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_input, container, false);
    if (BuildConfig.IS_MULTIPOSTING) {
      SeekBar seekText = (SeekBar) view.findViewById(R.id.input_seek_bar);
      mSeekText = (TextView) view.findViewById(R.id.input_seek_text);
      seekText.setVisibility(View.VISIBLE);
      mSeekText.setVisibility(View.VISIBLE);
      seekText.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Seek bar progress starts at 0, so the post count ranges from 1 upward. Progress 0
          // means one post.
          currentPostCount = progress + 1;
          mSeekText.setText(
              String.format(Locale.getDefault(), "%d/1000", currentPostCount));
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override public void onStopTrackingTouch(SeekBar seekBar) {

        }
      });
    }
    mEditText = (EditText) view.findViewById(R.id.input_text);
    // Typed text is capped at the configured maximum posting length.
    mEditText.setFilters(new InputFilter[] {
        new InputFilter.LengthFilter(
            ConfigManager.getInstance().getConfig().getPostingMaxLength())
    });
    // This is looked up in the activity, not in the inflated view.
    mTopicText = (TextView) mActivity.findViewById(R.id.main_select_topic_text);

    UserManager.getInstance()
        .getUser(UserManager.getInstance().getCurrentUserId(),
            new QuickbloxManager.IUserReady() {
              @Override public void onUserReady(User user) {
                ImageLoadHelper.loadImage(user.getAvatarUrl(),
                    (ImageView) view.findViewById(R.id.input_avatar), R.drawable.avatar);
              }

              @Override public void onNoUserFound() {

              }
            });

    mPhotoLayout = (FrameLayout) view.findViewById(R.id.input_photo_layout);
    mPhotoImage = (ImageView) view.findViewById(R.id.input_photo_image);
    view.findViewById(R.id.input_photo_delete).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Clearing mPhoto makes the next PUBLIC submit send text only.
        mPhoto = null;
        mPhotoLayout.setVisibility(View.GONE);
      }
    });

    // show a photo that was already picked before the view was recreated
    if (mPhoto != null) {
      mPhotoImage.setImageBitmap(mPhoto);
      mPhotoLayout.setVisibility(View.VISIBLE);
    }
    return view;
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    if (mType == MessageType.PUBLIC) {
      mEditText.setHint(R.string.input_hint);
      if (mFromLounge) {
        TrackingManager.trackScreen(mActivity, "NEUER BEITRAG_LOUNGE");
      } else {
        TrackingManager.trackScreen(mActivity, "NEUER BEITRAG_ZUGCHAT");

        mActivity.findViewById(R.id.main_select_topic).setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            NavigationHelper.getInstance().closeKeyboard(mActivity, mEditText);
            FragmentHelper.getInstance()
                .addFragment(mActivity, TopicFragment.newInstance(InputFragment.this),
                  getString(R.string.fragment_topic_title));
          }
        });
        mActivity.findViewById(R.id.main_select_topic).setVisibility(View.VISIBLE);
      }

      NavigationHelper.getInstance().setPhotoOnClickListener(mActivity, new View.OnClickListener() {
        @Override public void onClick(View v) {
          final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
          final View dialogView = mActivity.getLayoutInflater().inflate(R.layout.custom_dialog_photo, null);
          dialogBuilder.setView(dialogView);
          final Dialog dialog = dialogBuilder.create();
          dialogView.findViewById(R.id.dialog_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
              dialog.dismiss();
              Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
              // Starts the camera only if some app handles the capture intent, so
              // startActivityForResult cannot fail for want of a camera app.
              if (takePictureIntent.resolveActivity(mActivity.getPackageManager()) != null) {
                mPhotoFile = ImageHelper.createImageFile(mActivity);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
              }
            }
          });
          dialogView.findViewById(R.id.dialog_select_photo).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
              dialog.dismiss();
              // Without read permission, the permission result handler opens the picker. Below
              // Jelly Bean, no request is made and the tap does nothing.
              if(ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                  requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
                }
              } else {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // EXTRA_LOCAL_ONLY asks the picker for images already on the device.
                photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(photoPickerIntent, REQUEST_LOAD_IMAGE);
              }
            }
          });
          dialog.show();
        }
      });
    }

    // comment types: make sure the posting detail is on the fragment stack
    if (mType == MessageType.COMMENT || mType == MessageType.COMMENT_NEWS
        || mType == MessageType.COMMENT_INJECT) {
      // add to stack only when the detail fragment is not already the last one
      if (!(FragmentHelper.getInstance().getLastFragment().getFragment()
          instanceof PostingDetailFragment)) {
        // Back navigation from the comment input then lands on the parent posting's detail.
        FragmentUI fragmentUI = new FragmentUI(PostingDetailFragment.newInstance(
            mParentPosting.getMessageId()),
            getString(R.string.headline_fragment_posting));
        FragmentHelper.getInstance().pushFragmentToStack(fragmentUI);
      }

      mEditText.setHint(R.string.input_hint_comment);

      if (mFromLounge) {
        TrackingManager.trackScreen(mActivity, "KOMMENTAR_SCHREIBEN_LOUNGE");
      } else {
        TrackingManager.trackScreen(mActivity, "KOMMENTAR_SCHREIBEN_ZUGCHAT");
      }
    }

    NavigationHelper.getInstance().setSubmitOnClickListener(mActivity, new View.OnClickListener() {
      @Override public void onClick(View view) {
        QuickbloxManager qManager = QuickbloxManager.getInstance();
        // When offline, only an error dialog is shown. Sending also requires the REGISTERED user
        // state.
        if (!qManager.isOffline()) {
          if (NavigationHelper.checkUserState(mActivity, UserManager.UserState.REGISTERED)) {
            final String text = mEditText.getText().toString().trim();
            // This is cleared before each submit so that an earlier message is never sent again by
            // an empty or unmatched branch.
            mMessage = null;

            // Text is trimmed first, so input made only of whitespace sends nothing.
            if (text.length() > 0) {
              switch (mType) {
                case PUBLIC:
                  if (mPhoto == null) {
                    mMessage = QBMessageHelper.createPublic(text, mTopicTitle);
                    qManager.changeRankingValue(UserManager.getInstance().getCurrentUserId(),
                        DataKey.RANKING_MESSAGE_COUNT, 1);
                  } else {
                    final ProgressDialog progress = ProgressDialog.show(MainActivity.getInstance(), null,
                        "Foto wird hochgeladen...");
                    qManager.uploadPhoto(mPhoto, new QuickbloxManager.IBlobIdReady() {
                      @Override
                      public void onBlobIdReady(final String blobId) {
                        progress.dismiss();
                        // A null blobId means the upload gave no id. Then nothing is sent and the
                        // ranking counter is not changed.
                        if (blobId != null) {
                          mMessage = QBMessageHelper.createPublic(text, mTopicTitle, blobId);
                          qManager.changeRankingValue(UserManager.getInstance().getCurrentUserId(),
                              DataKey.RANKING_MESSAGE_COUNT, 1);
                          if(BuildConfig.IS_MULTIPOSTING){
                            sendMessageMulti();
                          } else {
                            sendMessage();
                          }
                        }
                      }
                    });
                  }
                  break;
                case COMMENT_INJECT:
                case COMMENT_NEWS:
                case COMMENT:
                  mMessage = QBMessageHelper.createComment(text, mParentPosting.getMessageId());
                  QuickbloxManager.getInstance()
                      .setInvolvementToPublicMessage(mParentPosting.getMessageId());
                  sendPushToInvolvedUsers();
                  qManager.changeRankingValue(UserManager.getInstance().getCurrentUserId(),
                      DataKey.RANKING_COMMENT_COUNT, 1);
                  break;
              }
              // With a photo, the message is built and sent from the upload callback. If that
              // callback has not fired yet, mMessage is still null here, so this call returns
              // without sending.
              if(BuildConfig.IS_MULTIPOSTING){
                sendMessageMulti();
              } else {
                sendMessage();
              }
            }
          }
        } else {
          DialogHelper.errorDialog(
              "Du hast derzeit keine Verbindung zum Chat. Bitte versuche es später erneut.");
        }
      }
    });

    // Focus and the soft keyboard come 500 ms after the view is set up.
    mEditText.postDelayed(new Runnable() {
      @Override public void run() {
        mEditText.requestFocus();
        mInputManager.showSoftInput(mEditText, 0);
      }
    }, 500L);
  }

  /**
   * Collects the users to notify about a new comment. The set removes duplicate commenters, and
   * the parent posting's author is added exactly once. If the manager has no comment list (null),
   * no push is sent at all, not even to the author.
   */
  private void sendPushToInvolvedUsers() {
    TimelineBaseManager manager = null;
    // The parent posting decides which manager holds its comments, lounge or timeline.
    if (mParentPosting.isFromLounge()) {
      manager = LoungeManager.getInstance();
    } else {
      manager = TimelineManager.getInstance();
    }
    List<Comment> comments = manager.getCommentsForMessage(mParentPosting.getMessageId());
    if (comments != null) {
      final HashSet<Integer> involvedUsers = new HashSet<>();
      for (Comment c : comments) {
        if (c.getUserId() != mParentPosting.getUserId()) {
          involvedUsers.add(c.getUserId());
        }
      }
      involvedUsers.add(mParentPosting.getUserId());

      ArrayList<Integer> involvedUsersList = new ArrayList<>(involvedUsers);
      QuickbloxManager.getInstance()
          .sendPush(involvedUsersList, QuickbloxManager.PushType.COMMENT_INVOLVED,
              UserManager.getInstance().getCurrentUserId(), mParentPosting.getMessageId(),
              mParentPosting.getDialogId(),
              manager.getFirstWordsOfMessageWithId(mParentPosting.getMessageId()));
    }
  }

  /**
   * mTopicText lives in the activity layout, not in this fragment's view. Leaving the fragment
   * resets it and the chosen title, so the next input screen starts with no topic.
   */
  @Override public void onPause() {
    super.onPause();
    mTopicText.setText(getString(R.string.topic_default));
    mTopicTitle = null;
  }

  public void sendMessageMulti(){
    if(mMessage != null){
      mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

      // Each run copies mMessage's properties and body into a new QBChatMessage, so every repeated
      // send goes out as its own message object. The runnable reads mMessage when it runs, not
      // when it is scheduled.
      multiPost(new Runnable() {
        @Override public void run() {
          QBChatMessage msg = new QBChatMessage();
          Map<String, String> pr = mMessage.getProperties();
          for(String key : pr.keySet()){
            msg.setProperty(key, pr.get(key));
          }
          msg.setBody(mMessage.getBody());

          if (mFromLounge) {
            QuickbloxManager.getInstance().sendMessageToLoungeRoom(msg);
          } else {
            QuickbloxManager.getInstance().sendMessageToCurrentRoom(msg);
          }
          if (mFromLounge) {
            Lounge lounge = LoungeManager.getInstance().getCurrentLounge();
            String loungeTitle = "";
            if (lounge != null) {
              loungeTitle = lounge.getTitle();
            }
            switch (mType) {
              case PUBLIC:
                TrackingManager.sendActionNewLoungePost(mActivity, loungeTitle);
                break;
              case COMMENT:
                TrackingManager.sendActionNewLoungeComment(mActivity, loungeTitle);
                break;
            }
          } else {
            switch (mType) {
              case PUBLIC:
                TrackingManager.sendActionNewTrainPost(mActivity,
                    TimelineManager.getInstance().getTrainName());
                break;
              case COMMENT:
                TrackingManager.sendActionNewTrainComment(mActivity,
                    TimelineManager.getInstance().getTrainName());
                break;
            }
          }
        }
      });

      // The first send only runs on a later handler pass, so back navigation happens before any
      // copy has gone out.
      mActivity.onBackPressed();
    }
  }

  public void sendMessage() {
    if (mMessage != null) {
      // Injected comments go through injectMessage with the parent's dialog id instead of a room
      // send. Tracking below covers only PUBLIC and COMMENT.
      if (mType == MessageType.COMMENT_INJECT) {
        QuickbloxManager.getInstance()
            .injectMessage(mParentPosting.getDialogId(), mMessage.getBody(),
                mParentPosting.getMessageId());
      } else if (mFromLounge) {
        QuickbloxManager.getInstance().sendMessageToLoungeRoom(mMessage);
      } else {
        QuickbloxManager.getInstance().sendMessageToCurrentRoom(mMessage);
      }

      if (mFromLounge) {
        Lounge lounge = LoungeManager.getInstance().getCurrentLounge();
        String loungeTitle = "";
        if (lounge != null) {
          loungeTitle = lounge.getTitle();
        }
        switch (mType) {
          case PUBLIC:
            TrackingManager.sendActionNewLoungePost(mActivity, loungeTitle);
            break;
          case COMMENT:
            TrackingManager.sendActionNewLoungeComment(mActivity, loungeTitle);
            break;
        }
      } else {
        switch (mType) {
          case PUBLIC:
            TrackingManager.sendActionNewTrainPost(mActivity,
                TimelineManager.getInstance().getRegionName());
            break;
          case COMMENT:
            TrackingManager.sendActionNewTrainComment(mActivity,
                TimelineManager.getInstance().getRegionName());
            break;
        }
      }

      mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

      mActivity.onBackPressed();
    }
  }

  public void selectTopic(Topic topic) {
    if (topic != null) {
      mTopicTitle = topic.getTitle();
      final String placeholder = topic.getPlaceholder();
      String currentText = mEditText.getText().toString().trim();
      // The topic placeholder replaces the field only when the field is empty or still holds the
      // previous topic's placeholder unchanged. Text the user typed is never overwritten.
      // mLastTopic moves only when the placeholder is actually applied. Posted on the topic bar,
      // which stays attached, so it runs after the pop has shown this screen again: that may
      // have made a new text field, which the runnable reads when it runs.
      if ((mLastTopic != null && mLastTopic.getPlaceholder().trim().equals(currentText))
          || currentText.length() == 0) {
        mTopicText.post(new Runnable() {
          @Override public void run() {
            mEditText.setText(placeholder);
            mEditText.setSelection(mEditText.getText().length());
          }
        });
        mLastTopic = topic;
      }
      mTopicText.setText(String.format("Thema: %s", topic.getTitle()));
    } else {
      // A null topic clears the chosen title and shows the default topic text again.
      mTopicTitle = null;
      mTopicText.setText(getString(R.string.topic_default));
    }
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
      processTakenPicture();
    }
    // A gallery result without data is ignored.
    if (requestCode == REQUEST_LOAD_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
      processGalleryPicture(data);
    }
  }

  /**
   * The camera wrote the full image to mPhotoFile through EXTRA_OUTPUT, so the bitmap is read from
   * that file. The file is deleted once decoded, and a failed delete is only logged. If decoding
   * throws, the delete is skipped.
   */
  private void processTakenPicture() {
    try {
      setPhotoBitmap(mPhotoFile);
      boolean deleted = mPhotoFile.delete();
      if (deleted) {
        LogHelper.d("TakePhoto", "deleted");
      } else {
        LogHelper.e("TakePhoto", "not deleted");
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Resolves the picked content URI to a file path through the MediaStore DATA column. A null
   * cursor, or a NullPointerException from the query or from a null path, ends quietly without a
   * photo.
   */
  private void processGalleryPicture(Intent data) {
    Uri selectedImage = data.getData();
    String[] filePathColumn = { MediaStore.Images.Media.DATA };
    Cursor cursor;
    String picturePath;
    File picture;
    try {
      cursor = mActivity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
      if (cursor == null) {
        return;
      }
    }
    catch (NullPointerException e) {
      LogHelper.d("processGalleryPicture", "No such Image or Path");
      return;
    }

    if (!cursor.moveToFirst()) {
      cursor.close();
      return;
    }
    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
    picturePath = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
    cursor.close();

    try {
      picture = new File(picturePath);
    }
    catch (NullPointerException e) {
      LogHelper.d("processGalleryPicture", "No such Image or Path");
      return;
    }

    try {
      setPhotoBitmap(picture);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Keeps the decoded bitmap in mPhoto so a recreated view can show it again, and shows the photo
   * preview.
   */
  private void setPhotoBitmap(File file) throws IOException {
    mPhoto = ImageHelper.prepareImage(file, false);
    mPhotoImage.setImageBitmap(mPhoto);
    mPhotoLayout.setVisibility(View.VISIBLE);
  }

  /**
   * Sends the message currentPostCount times, one send per pass on mSeekText's handler, 150 ms
   * apart. It counts currentPostCount down to 0 and uses max, the starting count, for the progress
   * text. With max = 3, the dialog reads "Sende 1/3", then "Sende 2/3" and "Sende 3/3" after the
   * first and second sends, and closes after the third. mSeekText is only set when IS_MULTIPOSTING
   * is on, so only the multiposting path may call this.
   */
  private void multiPost(final Runnable runnable){
    final int max = currentPostCount;
    final ProgressDialog dialog =
        ProgressDialog.show(mActivity, null, "Sende 1/" + max + " ...");
    dialog.setCancelable(false);
    mSeekText.post(new Runnable() {
      @Override public void run() {
        runnable.run();
        currentPostCount--;
        if(currentPostCount > 0){
          dialog.setMessage("Sende " + (max - (currentPostCount-1)) + "/" + max + " ...");
          mSeekText.postDelayed(this, 150L);
        } else {
          dialog.dismiss();
        }
      }
    });
  }

  /**
   * After the storage permission request is granted, the gallery picker is opened. If no app can
   * handle ACTION_PICK, the user gets a toast.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
    switch(requestCode){
      case REQUEST_PERMISSION:
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          break;
        }
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        try {
          startActivityForResult(photoPickerIntent, REQUEST_LOAD_IMAGE);
        }
        catch(ActivityNotFoundException ex) {
          Toast.makeText(mActivity, "Fehler: konnte keine Gallerie-App finden.", Toast.LENGTH_LONG).show();
        }

        break;
      default:
        break;
    }
  }

}
