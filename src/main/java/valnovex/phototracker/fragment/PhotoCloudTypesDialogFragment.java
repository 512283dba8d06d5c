/*
 * Lets the user pick a photo cloud service, or choose none, in a dialog whose rows show whether
 * the current user already has a stored token for each service. Status labels are recomputed from
 * the current user on view creation and on every resume. Picking a row sends a
 * User.PhotoCloudTypes value under PHOTO_CLOUD_TYPE with RESULT_OK to the target fragment and to
 * the registered callback, then dismisses. Close and cancel dismiss without sending anything.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import valnovex.phototracker.R;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.utils.BaseDialogFragment;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class PhotoCloudTypesDialogFragment extends BaseDialogFragment {

    /**
     * Extra key for the chosen User.PhotoCloudTypes, stored as a Serializable.
     */
    public static final String PHOTO_CLOUD_TYPE = "PhotoCloudType";

    /**
     * Set through setTargetActivity; when null, only the target fragment, if any, is informed.
     */
    private OnActivityResultFinished mCallback;
    private int mRequestCode;

    private ViewGroup mFlickrFrame;
    private TextView mFlickrConfiguredTextView;
    private TextView mFlickrNotConfiguredTextView;
    private ViewGroup mVKFrame;
    private TextView mVKConfiguredTextView;
    private TextView mVKNotConfiguredTextView;
    private ViewGroup mGooglePhotosFrame;
    private TextView mGooglePhotosConfiguredTextView;
    private TextView mGooglePhotosNotConfiguredTextView;
    private ViewGroup mMailRUFrame;
    private TextView mMailRUConfiguredTextView;
    private TextView mMailRUNotConfiguredTextView;
    private ViewGroup mSkipCloudFrame;

    /**
     * Callback matching the shape of onActivityResult so an activity can receive the choice
     * without being a target fragment.
     */
    public interface OnActivityResultFinished {
        public void onCompletedActivityResult(int requestCode, int resultCode, Intent i);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_photo_cloud_types, container, false);

        ImageButton mCloseButton = ((ImageButton) v.findViewById(R.id.close_button));
        ViewGroup mCancelFrame = ((ViewGroup) v.findViewById(R.id.cancel_frame));

        // Each service row has one frame and a pair of mutually exclusive labels, configured and
        // not configured, kept as fields so updateConfigInfoUI can toggle them later.
        mFlickrFrame = v.findViewById(R.id.flickr_frame);
        mFlickrConfiguredTextView = v.findViewById(R.id.flickr_configured_textview);
        mFlickrNotConfiguredTextView = v.findViewById(R.id.flickr_not_configured_textview);

        mVKFrame = v.findViewById(R.id.vk_frame);
        mVKConfiguredTextView = v.findViewById(R.id.vk_configured_textview);
        mVKNotConfiguredTextView = v.findViewById(R.id.vk_not_configured_textview);

        mMailRUFrame = v.findViewById(R.id.mailru_frame);
        mMailRUConfiguredTextView = v.findViewById(R.id.mailru_configured_textview);
        mMailRUNotConfiguredTextView = v.findViewById(R.id.mailru_not_configured_textview);

        mGooglePhotosFrame = v.findViewById(R.id.google_photos_frame);
        mGooglePhotosConfiguredTextView = v.findViewById(R.id.google_photos_configured_textview);
        mGooglePhotosNotConfiguredTextView = v.findViewById(R.id.google_photos_not_configured_textview);

        mSkipCloudFrame = v.findViewById(R.id.skip_cloud_frame);

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        mCancelFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mFlickrFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPhotoCloudTypeAndDismiss(User.PhotoCloudTypes.FLICKR);
            }
        });

        mVKFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPhotoCloudTypeAndDismiss(User.PhotoCloudTypes.VK);
            }
        });

        mMailRUFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPhotoCloudTypeAndDismiss(User.PhotoCloudTypes.MAIL_RU);
            }
        });

        mGooglePhotosFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPhotoCloudTypeAndDismiss(User.PhotoCloudTypes.GOOGLE_PHOTOS);
            }
        });

        // The skip row reports NONE through the same path as a real choice, unlike cancel, which
        // reports nothing.
        mSkipCloudFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPhotoCloudTypeAndDismiss(User.PhotoCloudTypes.NONE);
            }
        });

        // Labels are filled here once the fields are bound; onResume refreshes them again.
        updateConfigInfoUI();

        return v;
    }

    /**
     * Re-reads the current user on each resume, so tokens stored while this dialog was not in
     * front change the labels.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateConfigInfoUI();
    }

    /**
     * All labels are hidden first, so with no current user neither label of any row shows.
     * Otherwise a blank or null token means not configured: a token of only spaces shows the
     * not-configured label. Two services are checked directly on User and two through UserHelper;
     * one uses an access token and the others refresh tokens.
     */
    private void updateConfigInfoUI() {

        mFlickrConfiguredTextView.setVisibility(View.GONE);
        mFlickrNotConfiguredTextView.setVisibility(View.GONE);
        mVKConfiguredTextView.setVisibility(View.GONE);
        mVKNotConfiguredTextView.setVisibility(View.GONE);
        mMailRUConfiguredTextView.setVisibility(View.GONE);
        mMailRUNotConfiguredTextView.setVisibility(View.GONE);
        mGooglePhotosConfiguredTextView.setVisibility(View.GONE);
        mGooglePhotosNotConfiguredTextView.setVisibility(View.GONE);

        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
        if(Utils.isNull(currentUser)) {
            return;
        }
        mFlickrConfiguredTextView.setVisibility(StringUtils.isNullOrBlank(currentUser.getFlickrAccessToken())? View.GONE : View.VISIBLE);
        mFlickrNotConfiguredTextView.setVisibility(StringUtils.isNullOrBlank(currentUser.getFlickrAccessToken())? View.VISIBLE : View.GONE);
        mVKConfiguredTextView.setVisibility(StringUtils.isNullOrBlank(UserHelper.getVKAccessToken(currentUser))? View.GONE : View.VISIBLE);
        mVKNotConfiguredTextView.setVisibility(StringUtils.isNullOrBlank(UserHelper.getVKAccessToken(currentUser))? View.VISIBLE : View.GONE);
        mMailRUConfiguredTextView.setVisibility(StringUtils.isNullOrBlank(currentUser.getMailRURefreshToken())? View.GONE : View.VISIBLE);
        mMailRUNotConfiguredTextView.setVisibility(StringUtils.isNullOrBlank(currentUser.getMailRURefreshToken())? View.VISIBLE : View.GONE);
        mGooglePhotosConfiguredTextView.setVisibility(StringUtils.isNullOrBlank(UserHelper.getGooglePhotosRefreshToken(currentUser))? View.GONE : View.VISIBLE);
        mGooglePhotosNotConfiguredTextView.setVisibility(StringUtils.isNullOrBlank(UserHelper.getGooglePhotosRefreshToken(currentUser))? View.VISIBLE : View.GONE);
    }

    /**
     * The same Intent with RESULT_OK goes to the target fragment and then to the callback, and
     * dismiss runs after both.
     */
    private void selectPhotoCloudTypeAndDismiss(User.PhotoCloudTypes photoCloudType) {
        Bundle args = new Bundle();
        args.putSerializable(PHOTO_CLOUD_TYPE, photoCloudType);
        Intent i = new Intent().putExtras(args);

        if(!Utils.isNull(getTargetFragment())) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
        }

        if(!Utils.isNull(mCallback)) {
            mCallback.onCompletedActivityResult(mRequestCode, Activity.RESULT_OK, i);
        }

        dismiss();
    }

    /**
     * The request code is kept unchanged and passed back with the result.
     */
    public void setTargetActivity(OnActivityResultFinished context, int requestCode){
        mCallback = context;
        mRequestCode = requestCode;
    }

}
