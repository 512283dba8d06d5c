/*
 * Reads, stores and displays user avatars. An image picked by URI is decoded, scaled to a fixed
 * width, turned into bytes and saved into a blob linked to the user's avatar record. After that,
 * the current user is reloaded and its avatar uploaded. For display, the stored bytes are decoded,
 * or the bundled avatar icon is used instead, and a clickable avatar-and-name view opens the user
 * info screen.
 */
package valnovex.phototracker.others;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;

import valnovex.phototracker.R;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.blobs.BlobDbHelper;
import valnovex.phototracker.database.user_avatars.UserAvatarDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.Blob;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserAvatar;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class UserAvatarHelper {

	/**
	 * Target width in pixels for stored avatars; the height is derived so the aspect ratio is
	 * kept.
	 */
	private static final int AVATAR_PHOTO_SIZE = 200;

	public static Bitmap getAvatarImage(User user, Context context) {
		Bitmap image;
		// Any missing link from the user to the avatar bytes yields the default mipmap avatar
		// instead of failing.
		if ( (Utils.isNull(user)) || (Utils.isNull(user.getUserAvatar())) || (Utils.isNull(user.getUserAvatar().getBlob())) || (Utils.isNull(user.getUserAvatar().getBlob().getData())) ) {
			image = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_avatar);
		} else {
			image = BitmapUtils.getBitmap(user.getUserAvatar().getBlob().getData());
		}
		return image;
	}

	/**
	 * Returns silently when the URI gives no usable path. A read failure shows its message in a
	 * dialog and saves nothing.
	 */
	public static void updateUserAvatarPicture(Uri uri, User user, Context context, Activity activity) {
		String path = FileUtils.getPathFromUri(context, uri);
		if (StringUtils.isNullOrBlank(path)) {
			return;
		}
		File photoFile  = new File(path);
		Bitmap bitmap = null;
		try {
			bitmap = BitmapUtils.readBitmap(photoFile, BitmapUtils.BitmapQuality.ORIGINAL);
		} catch (IOException ex) {
			MessageUtils.showMessageBox("Change avatar error", ex.getMessage(), context);
			return;
		}
		updateUserAvatarPicture(bitmap, user, context,activity);
	}

	public static void updateUserAvatarPicture(Bitmap bitmap, User user, Context context, Activity activity) {
		if ((Utils.isNull(bitmap)) || (Utils.isNull(user)) || (Utils.isNull(context))) {
			return;
		}
		int newImageWidth = AVATAR_PHOTO_SIZE;
		// The scale factor comes from the source width: an 800x600 image gives k = 4 and a 200x150
		// result.
		double k = bitmap.getWidth() / (double) newImageWidth;
		int newImageHeight = (int) (bitmap.getHeight() / k);
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newImageWidth, newImageHeight, true);
		// the scaled bitmap may be the source itself when the size already matches
		if (scaledBitmap != bitmap) {
			bitmap.recycle();
		}
		byte[] data = BitmapUtils.getByteArray(scaledBitmap);
		// Stops before any database write when the scaled bitmap yields no bytes.
		if (Utils.isNull(data)) {
			return;
		}
		UserAvatar userAvatar = user.getUserAvatar();
		// A user without an avatar gets a new record keyed by their UUID. It is inserted if none
		// is stored yet and updated otherwise.
		if (Utils.isNull(userAvatar)) {
			userAvatar = new UserAvatar(user.getUUID());
			if (Utils.isNull(UserAvatarDbHelper.get(context).getUserAvatar(userAvatar.getUserUUID()))) {
				UserAvatarDbHelper.get(context).delete(userAvatar);
				UserAvatarDbHelper.get(context).insert(userAvatar);
			} else {
				UserAvatarDbHelper.get(context).update(userAvatar);
			}
		}
		Blob blob = userAvatar.getBlob();
		// A fresh blob is deleted and then inserted, so the update below has a stored row to
		// change.
		if ((Utils.isNull(blob)) || (Utils.isNull(blob.getUUID()))) {
			blob = Blob.createNewInstance();
			BlobDbHelper.get(context).delete(blob);
			BlobDbHelper.get(context).insert(blob);
		}
		blob.setData(data);
		BlobDbHelper.get(context).update(blob);
		userAvatar.setBlob(blob);
		UserAvatarDbHelper.get(context).update(userAvatar);

		// reload the currently logged in user
		CurrentUser.get(context).forceToReload();
		// Called only after the blob and avatar records have been saved.
		CurrentUser.get(context).uploadCurrentUserAvatar(context, activity);
	}

	/**
	 * Returns null when any argument is null. Both the whole view and the avatar image open the
	 * user info screen on click.
	 */
	public static View getAvatarWithNameView(final User user, LayoutInflater inflater, final Activity activity) {
		if ( (Utils.isNull(user)) || (Utils.isNull(inflater)) || (Utils.isNull(activity)) ) {
			return null;
		}
		View view = inflater.inflate(R.layout.user_with_avatar, null);

		// open user info by clicking anywhere on the view
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUserInfo(user, activity);
			}
		});

		CircleImageView userImage = view.findViewById(R.id.avatar_image_view);
		userImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUserInfo(user, activity);
			}
		});
		// Called before the avatar lookup, which reads only fields already on the user object.
		UserDbHelper.get(activity).readAdditionalInfo(user);
		userImage.setImageBitmap(BitmapUtils.createCopyBitmap(UserAvatarHelper.getAvatarImage(user, activity)));
		((TextView)view.findViewById(R.id.username_text_view)).setText(StringUtils.coalesce(user.getFullName(), user.getName()));
		return view;
	}

	/**
	 * Does nothing when the user or the activity is null.
	 */
	public static void showUserInfo(User user, Activity activity) {
		if ( (Utils.isNull(user)) || (Utils.isNull(activity)) ) {
			return;
		}
		Intent intent = UserInfoActivity.newIntent(user, activity);
		activity.startActivity(intent);
	}

}
