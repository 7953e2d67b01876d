/*
 * Lets the user edit their own profile name, status and avatar, or delete their account, with a
 * variant used when a device user is being created. Avatar changes stay local until submit. The
 * photo dialog either starts the camera into a temporary file, opens the gallery (asking for read
 * permission first if needed), or marks the avatar for deletion. onActivityResult then turns the
 * chosen image into the bitmap newAvatar. The submit button placed in the navigation bar writes
 * name and status to the current user, applies any avatar deletion, saves, uploads newAvatar and
 * goes back.
 */
package de.caldetix.lokin.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.helpers.DialogHelper;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.ImageHelper;
import de.caldetix.lokin.helpers.ImageLoadHelper;
import de.caldetix.lokin.helpers.LogHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.DbSsoManager;
import de.caldetix.lokin.managers.PrivateChatManager;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.TrackingManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.FragmentUI;
import de.caldetix.lokin.models.User;

import java.io.File;
import java.io.IOException;

public class EditProfileFragment extends BaseFragment {

    /**
     * Argument key for the flag that switches the screen into the create-device-user variant; read
     * back in onCreate.
     */
    static final String CREATE_DEVICE_USER = "arg.createDeviceUser";

    private ImageView mAvatar;
    /**
     * Camera output file. It is set before the camera starts and read when its result arrives, so
     * its path is saved and restored across recreation.
     */
    private File mPhotoFile;
    /**
     * Bitmap of a newly taken or picked avatar that has not been uploaded yet; null means there is
     * no new avatar. It is uploaded only on submit.
     */
    private Bitmap newAvatar;
    /**
     * Request codes that tell the camera result apart from the gallery result in onActivityResult.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int REQUEST_LOAD_IMAGE = 2;
    /**
     * Request code matched in onRequestPermissionsResult to open the gallery picker once storage
     * read permission is granted.
     */
    private static final int REQUEST_PERMISSION = 42;
    private static final String STATE_PHOTO_FILE = "state.photoFile";
    private FragmentUI target;

    /**
     * When true, submit only saves and goes back, the delete-account option is hidden and screen
     * tracking is skipped.
     */
    private boolean mCreateDeviceUserOnSubmit = false;
    /**
     * Set when the user picks the delete-photo option; the avatar is removed on the server only
     * when submit runs.
     */
    private boolean deleteAvatar;

    /**
     * The flag goes into the arguments bundle so onCreate can read it; target is assigned directly
     * to the field.
     */
    public static EditProfileFragment newInstance(boolean createDeviceUser, FragmentUI target) {
        EditProfileFragment instance = new EditProfileFragment();
        Bundle args = new Bundle();
        args.putBoolean(CREATE_DEVICE_USER, createDeviceUser);
        instance.setArguments(args);
        instance.target = target;
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            mCreateDeviceUserOnSubmit = args.getBoolean(CREATE_DEVICE_USER, false);
        }

        // Restores the camera file path so that a camera result arriving after the fragment was
        // recreated can still find the image.
        if (savedInstanceState != null) {
            String photoPath = savedInstanceState.getString(STATE_PHOTO_FILE);
            if (photoPath != null) {
                mPhotoFile = new File(photoPath);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPhotoFile != null) {
            outState.putString(STATE_PHOTO_FILE, mPhotoFile.getAbsolutePath());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears any picked avatar whenever the view is rebuilt, so a new view starts without a
        // pending upload.
        newAvatar = null;
        return inflater.inflate(R.layout.fragment_edit_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // Reset on every view creation so a delete choice made in an earlier view is not applied.
        deleteAvatar = false;

        super.onViewCreated(view, savedInstanceState);

        // Used to fill the fields and choose the mode; submit reads the current user again from
        // UserManager.
        final User currentUser = UserManager.getInstance().getCurrentUser();

        final EditText editName = (EditText) view.findViewById(R.id.fragment_change_profile_name_edit);
        LinearLayout hintNewDeviceUser = (LinearLayout) view.findViewById(R.id.fragment_edit_profile_hint_new_device_user);
        LinearLayout hintDeviceUser = (LinearLayout) view.findViewById(R.id.fragment_edit_profile_hint_device_user_migration);
        LinearLayout deleteUserContainer = (LinearLayout) view.findViewById(R.id.fragment_edit_profile_delete_profile);
        LinearLayout deleteUser = (LinearLayout) view.findViewById(R.id.fragment_change_profile_delete);
        final EditText editStatus = (EditText) view.findViewById(R.id.fragment_change_profile_status_edit);
        mAvatar = (ImageView) view.findViewById(R.id.edit_profile_avatar);

        // Create mode swaps the heading and photo texts and hides account deletion. Otherwise,
        // users tagged device see the migration hint, whose link opens LoginFragment for
        // registration.
        if (mCreateDeviceUserOnSubmit) {

            ((TextView)view.findViewById(R.id.fragment_edit_profile_head_txt)).setText(getText(R.string.info_text_change_profile_new_device_user));
            ((TextView)view.findViewById(R.id.fragment_change_profile_photo_txt)).setText(getText(R.string.change_foto_new_device_user));
            deleteUserContainer.setVisibility(View.GONE);

        } else if (currentUser.getTags().contains("device")) {

            hintDeviceUser.setVisibility(View.VISIBLE);
            view.findViewById(R.id.fragment_change_profile_reg_my_pass).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentHelper.getInstance().addFragment(mActivity, LoginFragment.newInstance(null, false, null), "Registrieren");
                }
            });
        }

        if (!mCreateDeviceUserOnSubmit) {
            TrackingManager.trackScreen(mActivity, "NUTZERPROFIL_EIGENE_BEARBEITEN");
        }

        ImageLoadHelper.loadImage(currentUser.getAvatarUrl(), mAvatar, R.drawable.avatar);

        deleteUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Confirming starts account deletion. A progress dialog and back-press blocking
                // stay on until the server callback arrives.
                new AlertDialog.Builder(mActivity).setTitle("Löschen").setMessage("Möchtest du dein Lokin-Konto wirklich löschen?")
                        .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int which) {
                                dialog.cancel();

                                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, "Lösche Benutzerdaten...");
                                // Blocks back navigation so the user cannot leave while deletion
                                // is pending; the callback releases it whether or not deletion
                                // succeeded.
                                MainActivity.getInstance().setBackPressBlocking(true);

                                QuickbloxManager.getInstance().deleteCurrentUser(new QuickbloxManager.IUserDeleted() {
                                    @Override
                                    public void onUserDeleted(boolean successful) {

                                        // Tracking runs for both outcomes. The event is chosen by
                                        // the device tag of the user captured when the view was
                                        // built.
                                        if (currentUser.getTags().contains("device")) {
                                            TrackingManager.sendActionDelDevice(mActivity);
                                        } else {
                                            TrackingManager.sendActionDelMyPass(mActivity);
                                        }
                                        MainActivity.getInstance().setBackPressBlocking(false);
                                        progressDialog.dismiss();
                                        // Only on success is the local session logged out and
                                        // private chats cleared. Navigation is then reset: the
                                        // completion notice is set as the base fragment, and the
                                        // fragment linked to the MEIN_ZUGCHAT menu entry is
                                        // inserted as a base fragment.
                                        if (successful) {
                                            DbSsoManager.getInstance().logout();
                                            PrivateChatManager.getInstance().clear();
                                            FragmentHelper.getInstance().baseFragment(mActivity, new FragmentUI(DeleteUserCompletedFragment.newInstance(), "Hinweis"));
                                            FragmentHelper.getInstance().insertBaseFragment(FragmentHelper.getInstance().getMenuItemByIdentifier(FragmentHelper.mFragments.MEIN_ZUGCHAT).getLinkedFragment());
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
            }
        });

        // Each field has a grey and a cyan divider; the focus listeners below show exactly one of
        // the two at a time.
        final View dividerNameGrey = view.findViewById(R.id.fragment_change_profile_name_divider_grey);
        final View dividerNameCyan = view.findViewById(R.id.fragment_change_profile_name_divider_cyan);

        final View dividerStatusGrey = view.findViewById(R.id.fragment_change_profile_status_divider_grey);
        final View dividerStatusCyan = view.findViewById(R.id.fragment_change_profile_status_divider_cyan);

        LinearLayout changePhoto = (LinearLayout) view.findViewById(R.id.fragment_change_profile_foto_edit);

        changePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                LayoutInflater inflater = mActivity.getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.custom_dialog_avatar, null);
                builder.setView(dialogView);

                final Dialog dialog = builder.create();

                dialogView.findViewById(R.id.dialog_take_photo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.dismiss();
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Ensure that there's a camera activity to handle the intent
                        if (takePictureIntent.resolveActivity(mActivity.getPackageManager()) != null) {
                            // The file is created only after a camera app is found; with no camera
                            // app the click does nothing.
                            mPhotoFile = ImageHelper.createImageFile(mActivity);

                            // EXTRA_OUTPUT makes the camera write the full image into mPhotoFile.
                            // That is why the camera result is read from the file and not from the
                            // returned intent.
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
                            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                        }
                    }
                });

                dialogView.findViewById(R.id.dialog_select_photo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.dismiss();
                        // Without read permission the picker is not opened here. On API 16 and
                        // later a permission request is made, and onRequestPermissionsResult opens
                        // the picker once permission is granted. Below API 16 the click does
                        // nothing in this case.
                        if (ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                // Request gallery read permission
                                requestPermissions(new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_PERMISSION);
                            }

                        } else {

                            Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            // EXTRA_LOCAL_ONLY asks the picker for images that are present on the
                            // device.
                            i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

                            try {
                                // The picked image comes back in onActivityResult under
                                // REQUEST_LOAD_IMAGE.
                                startActivityForResult(i, REQUEST_LOAD_IMAGE);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(mActivity, "Fehler: konnte keine Gallerie-App finden.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

                dialogView.findViewById(R.id.dialog_delete_photo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Drops any unsent new image and flags deletion; only the preview changes
                        // until submit. Picking a new photo afterwards sets newAvatar again but
                        // keeps deleteAvatar true, so submit then both deletes and uploads.
                        newAvatar = null;
                        deleteAvatar = true;
                        mAvatar.setImageResource(R.drawable.avatar);
                    }
                });

                dialog.show();
            }
        });

        editName.setText(currentUser.getName());
        editStatus.setText(currentUser.getStatus());

        NavigationHelper.getInstance().setSubmitOnClickListener(mActivity, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Names need more than two characters: "Al" (2) shows the error dialog,
                        // while "Ali" (3) is saved. The status is not checked.
                        if (editName.getText().length() > 2) {

                            // Edits the user object from UserManager in place, then saves it.
                            User cUser = UserManager.getInstance().getCurrentUser();
                            cUser.setName(String.valueOf(editName.getText()));
                            cUser.setStatus(String.valueOf(editStatus.getText()));

                            // The avatar URL is cleared before saveCurrentUser so the saved user
                            // no longer points at the removed image.
                            if (deleteAvatar) {
                                cUser.setAvatarUrl(null);
                                QuickbloxManager.getInstance().deleteAvatar();
                            }

                            QuickbloxManager.getInstance().saveCurrentUser();

                            // The upload starts after the save call, and only when a camera or
                            // gallery image was prepared.
                            if(newAvatar != null) {
                                QuickbloxManager.getInstance().uploadAvatar(newAvatar);
                            }


                            // Outside create mode, the previous screen's title is set to the new
                            // name and the bitmap is handed to MyProfileFragment through its
                            // static field before going back.
                            if (mCreateDeviceUserOnSubmit) {
                                mActivity.onBackPressed();
                            } else {
                                FragmentHelper.getInstance().getLastFragment().setTitle(String.valueOf(editName.getText()));
                                MyProfileFragment.newAvatar = newAvatar;
                                mActivity.onBackPressed();
                            }
                            // Hides the keyboard after navigating back.
                            NavigationHelper.getInstance().closeKeyboard(mActivity, editName);
                        } else {
                            DialogHelper.errorDialog("Bitte gib einen Benutzernamen mit mindestens drei Zeichen Länge ein.");
                        }
                    }
                },
                R.drawable.profil_check);

        editName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    dividerNameGrey.setVisibility(View.GONE);
                    dividerNameCyan.setVisibility(View.VISIBLE);
                } else {
                    dividerNameGrey.setVisibility(View.VISIBLE);
                    dividerNameCyan.setVisibility(View.GONE);
                }
            }
        });

        editStatus.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    dividerStatusGrey.setVisibility(View.GONE);
                    dividerStatusCyan.setVisibility(View.VISIBLE);
                } else {
                    dividerStatusGrey.setVisibility(View.VISIBLE);
                    dividerStatusCyan.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Camera results need no intent data because the image is already in mPhotoFile. Gallery
        // results carry the picked URI and are skipped when data is null. Results other than
        // RESULT_OK are ignored.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            progressTakenPicture();
        }

        if (requestCode == REQUEST_LOAD_IMAGE
                && resultCode == Activity.RESULT_OK && data != null) {
            progressGalleryPicture(data);
        }
    }

    /**
     * Scales the camera file into a bitmap with ImageHelper.prepareImage at 300 by 300, shows it,
     * then deletes the temporary file. On IOException the file is still deleted and a toast is
     * shown.
     */
    private void progressTakenPicture() {
        try {
            newAvatar = ImageHelper.prepareImage(mPhotoFile, 300, 300, true);
            mAvatar.setImageBitmap(newAvatar);

            if (mPhotoFile.delete()) {
                LogHelper.d("TakePhoto", "deleted");
            } else {
                LogHelper.e("TakePhoto", "not deleted");
            }
        } catch (IOException e) {
            e.printStackTrace();
            mPhotoFile.delete();
            Toast.makeText(mActivity, "Fehler: Foto konnte nicht geladen werden.", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Resolves the picked content URI to a file path through the MediaStore DATA column, then
     * scales that file as the camera path does. A null cursor, a NullPointerException from the
     * query, an empty cursor or a missing column all end the method without changing the avatar.
     */
    private void progressGalleryPicture(Intent data) {

        final Uri selectedImage = data.getData();
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor;
        try {
            cursor = mActivity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            if (cursor == null) {
                return;
            }
        } catch (NullPointerException e) {
            LogHelper.d("progressGalleryPicture", "No such Image or Path");
            return;
        }
        // Stays null if the cursor has no row or the column is missing. new File(null) then throws
        // NullPointerException, which is caught below.
        String picturePath = null;
        try {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (columnIndex >= 0) {
                    picturePath = cursor.getString(columnIndex);
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if reading it throws.
            cursor.close();
        }

        File largeImage;
        try {
            largeImage = new File(picturePath);
        } catch (NullPointerException e) {
            LogHelper.d("progressGalleryPicture", "No such Image or Path");
            return;
        }
        try {
            newAvatar = ImageHelper.prepareImage(largeImage, 300, 300, true);
            mAvatar.setImageBitmap(newAvatar);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // The picker is opened for this request code only when the permission was granted.
        switch (requestCode) {

            case REQUEST_PERMISSION:
                // An empty result array means the request was interrupted; either that or a denial
                // leaves the picker closed.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                try {
                    startActivityForResult(i, REQUEST_LOAD_IMAGE);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mActivity, "Fehler: konnte keine Gallerie-App finden.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
