/*
 * Shows one user's avatar enlarged in a dialog and lets that user replace it only when they are
 * the signed-in user. The user is loaded once in onCreate from the UUID argument.
 * isCurrentUserMode compares that user with CurrentUser to decide whether a tap on the avatar
 * edits or dismisses, and whether the edit button is shown. A picked image comes back through
 * onActivityResult under REQUEST_CODE_UPLOAD_NEW_AVATAR. It is then stored through
 * UserAvatarHelper, redrawn on the button and reported onward as RESULT_OK.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.util.UUID;

import valnovex.phototracker.R;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.Utils;

public class AvatarLargeDialogFragment extends valnovex.phototracker.utils.BaseDialogFragment {

    /**
     * Argument key for the UUID of the user whose avatar is shown; newInstance sets it and
     * onCreate reads it back.
     */
    public static final String EXTRA_USER_UUID = "AvatarLargeDialogFragment.userUUID";
    /**
     * Request code that matches the document picker's result in onActivityResult; the picker is
     * started from the host activity rather than from this fragment.
     */
    public static final int REQUEST_CODE_UPLOAD_NEW_AVATAR = 50;

    private ImageButton mAvatarButton;
    private ImageButton mEditButton;
    private ImageButton mCloseButton;

    private User mUser;

    /**
     * The UUID is stored as a Serializable argument, so a recreated fragment can read it again in
     * onCreate.
     */
    public static AvatarLargeDialogFragment newInstance(UUID userUUID) {
        Bundle args = new Bundle();
        AvatarLargeDialogFragment fragment = new AvatarLargeDialogFragment();
        args.putSerializable(EXTRA_USER_UUID, userUUID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * True only when the shown user and the signed-in user both exist and have equal UUIDs; a
     * missing user on either side means view-only mode. It is evaluated again on each call rather
     * than cached.
     */
    private boolean isCurrentUserMode() {
        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
        if (Utils.isNull(mUser) || Utils.isNull(currentUser))
            return false;
        return mUser.getUUID().equals(currentUser.getUUID());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mUser stays null when the argument is missing or the lookup finds nothing; every later
        // use goes through isCurrentUserMode or a null check.
        mUser = null;
        UUID userUUID = (UUID) getArguments().getSerializable(EXTRA_USER_UUID);
        if (!Utils.isNull(userUUID)) {
            mUser = UserDbHelper.get(getContext())
                    .getUserById(userUUID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_avatar_large, container, false);

        mAvatarButton = (ImageButton) v.findViewById(R.id.avatar_button);
        // For the owner a tap on the avatar opens the picker; for anyone else it just closes the
        // dialog.
        mAvatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCurrentUserMode()) {
                    changeAvatar();
                } else {
                    dismiss();
                }
            }
        });

        mEditButton = (ImageButton) v.findViewById(R.id.edit_button);
        // Visibility is decided once, when the view is created, and is not recomputed while the
        // dialog stays open.
        mEditButton.setVisibility(isCurrentUserMode() ? View.VISIBLE : View.GONE);
        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAvatar();
            }
        });

        mCloseButton = (ImageButton) v.findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Fills the avatar at once, falling back to the default icon when there is no user or no
        // stored bitmap.
        updateUserAvatarUI();

        return v;
    }

    /**
     * Checked again here so that no path can start the picker for a user who is not the signed-in
     * one.
     */
    private void changeAvatar() {
        if (!isCurrentUserMode())
            return;

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                Intent getContentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                getContentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                getContentIntent.setType("image/*");

                // resolveActivity returns null when no app can handle the intent, and starting it
                // anyway would throw ActivityNotFoundException, so a message box is shown instead.
                if (!Utils.isNull(getContentIntent.resolveActivity(activity.getPackageManager())))
                    activity.startActivityForResult(getContentIntent, REQUEST_CODE_UPLOAD_NEW_AVATAR);
                else {
                    MessageUtils.showMessageBox(R.string.no_file_explorer_title,
                            R.string.no_file_explorer_message, R.mipmap.ic_attach, activity);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are dropped here for every request code, so they never reach
        // the super call either.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case REQUEST_CODE_UPLOAD_NEW_AVATAR:
                // Ownership is checked again because the signed-in user may differ by the time the
                // picker's result arrives.
                if (Utils.isNull(data) || !isCurrentUserMode())
                    return;

                updateUserAvatarPicture(data.getData());

                // Reports RESULT_OK onward; the dialog is not dismissed here and keeps showing the
                // new picture.
                setActivityResultOK();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void updateUserAvatarPicture(final Uri fileUri ) {
        if (!isCurrentUserMode())
            return;

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // The helper gets the picked URI and the user; the redraw runs in the same
                // callback, after the helper returns.
                UserAvatarHelper.updateUserAvatarPicture(fileUri, mUser, getContext(), activity);
                updateUserAvatarUI();
            }
        });
    }

    private void updateUserAvatarUI() {
        // BitmapUtils turns the user's stored avatar data into a Bitmap; a null user or a null
        // result both lead to the default ic_avatar icon.
        Bitmap avatarBitmap = Utils.isNull(mUser) ? null : BitmapUtils.getBitmap(mUser.getAvatarBitmap());
        if (!Utils.isNull(avatarBitmap))
            mAvatarButton.setImageBitmap(avatarBitmap);
        else
            mAvatarButton.setImageResource(R.mipmap.ic_avatar);
    }

}
