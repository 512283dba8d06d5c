/*
 * Shows one track photo and the identifiers and links stored for it on VK, Google Photos, Flickr
 * and Mail.ru, with copy buttons and per-service delete buttons. onCreate reads the track UUID and
 * the photo from the arguments and loads the track from the database. onCreateView binds every
 * view and wires the listeners, then calls updateInfoUI and updatePhotoUI, in that order.
 * updateInfoUI rebuilds each section from mTrackPhoto, and for Flickr fetches the size list in the
 * background. A confirmed delete changes mTrackPhoto in place, calls updateInfoUI again and hands
 * the changed photo to the host activity as the OK result.
 */
package valnovex.phototracker.fragment;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.UUID;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.flickr.FlickrGetPictureSizesTask;
import valnovex.phototracker.flickr.FlickrPhotoSize;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.VKPhoto;
import valnovex.phototracker.utils.AsyncBitmapLoadAndShowTask;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.ClipboardUtils;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.SoundUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class PhotoInfoFragment extends BaseFragment {

    /**
     * Argument key for the track UUID.
     */
    public final static String EXTRA_TRACK_UUID = "track_uuid";
    /**
     * Argument key for the photo; the delete handlers reuse it as the extra key in the result
     * intent.
     */
    public final static String EXTRA_TRACK_PHOTO = "track_photo";

    /**
     * Loaded from the database in onCreate; it stays null when there are no arguments. Only its
     * user UUID is read here, to decide whether the delete buttons appear.
     */
    private Track mTrack;
    /**
     * The photo being shown; it is changed in place by the delete handlers and then returned whole
     * to the activity.
     */
    private TrackPhoto mTrackPhoto;
    private ImageView mPhotoImageView;
    private ViewGroup mFlickrFrame;
    private TextView mFlickrPhotoIdTextView;
    private ViewGroup mFlickrLoadingFrame;
    private LinearLayout mFlickrPhotoUrlFrameView;
    private ImageButton mFlickrPhotoIdCopyButton;

    private ViewGroup mVKFrame;
    private TextView vk_photo_id_text_view;
    private ImageButton vk_photo_id_copy_button;
    private ViewGroup vk_photos_container_frame;

    private ViewGroup mGooglePhotosFrame;
    private TextView mGooglePhotosPhotoIdTextView;
    private ImageButton mGooglePhotosPhotoIdCopyButtton;
    private TextView mGooglePhotosShareTextView;
    private ImageButton mGooglePhotosShareCopyButtton;

    private ViewGroup mMailRUFrame;
    private TextView mMailRUPhotoIdTextView;
    private ImageButton mMailRUPhotoIdCopyButton;
    private TextView mMailRUAlbumTextView;
    private TextView mMailRUSmallPhotoTextView;
    private TextView mMailRUPhotoTextView;
    private TextView mMailRUBigPhotoTextView;

    private ImageButton mGooglePhotosDeleteButton;
    private ImageButton mFlickrDeleteButton;
    private ImageButton mVKDeleteButton;
    private ImageButton mMailRUDeleteButton;

    /**
     * Both values are stored with putSerializable, so they come back from getArguments when the
     * fragment is re-created; the photo must therefore be Serializable.
     */
    public static PhotoInfoFragment newInstance(UUID trackUUID, TrackPhoto trackPhoto) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_TRACK_UUID, trackUUID);
        args.putSerializable(EXTRA_TRACK_PHOTO, trackPhoto);

        PhotoInfoFragment fragment = new PhotoInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null, and updateInfoUI and updatePhotoUI then return
        // before filling any view.
        if (!Utils.isNull(getArguments())) {
            UUID trackUUID = (UUID) getArguments().getSerializable(EXTRA_TRACK_UUID);
            mTrack = TrackDbHelper.get(getContext()).getTrack(trackUUID);
            mTrackPhoto = (TrackPhoto) getArguments().getSerializable(EXTRA_TRACK_PHOTO);
        }
    }

    /**
     * Inflates one row per VK photo: a title built from its height, its URL as a tappable link,
     * and a button that copies the URL. A null photo or a null container adds nothing.
     */
    private void addVKPhotoView(VKPhoto VKPhoto, ViewGroup container){
        if (Utils.isNullVarArgs(VKPhoto, container)){
            return;
        }

        // The row is inflated with no parent, so its root layout attributes are not resolved
        // against the container; addView below attaches it.
        View view = getLayoutInflater().inflate(R.layout.vk_photo_item, null);

        TextView vk_photo_title_text_view = view.findViewById(R.id.vk_photo_title_text_view);
        TextView vk_photo_url_text_view = view.findViewById(R.id.vk_photo_url_text_view);
        ImageButton vk_photo_copy_button = view.findViewById(R.id.vk_photo_copy_button);

        // The height is passed as the format argument of the vk_photo string, so each row's title
        // differs by the photo's height.
        vk_photo_title_text_view.setText(getString(R.string.vk_photo, VKPhoto.getHeight()));
        setVKPhotoTextValue(vk_photo_url_text_view, VKPhoto.getUrl());

        // The listener reads the text view when clicked, so it copies whatever text the view shows
        // at that moment.
        UIUtils.setOnClickListener(vk_photo_copy_button,
            (View _view) -> {
                ClipboardUtils.copy(vk_photo_url_text_view.getText().toString(), getContext());
                SoundUtils.playSound(R.raw.paper_sheet, getContext());
        });

        container.addView(view);
    }

    /**
     * setText comes first because it replaces any earlier link spans; Linkify then adds spans for
     * web URLs, and LinkMovementMethod makes those spans respond to taps.
     */
    private void setVKPhotoTextValue(TextView textView, String value){
        textView.setText(value);
        Linkify.addLinks(textView, Linkify.WEB_URLS );
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here (false); the fragment manager attaches the returned view.
        View v = inflater.inflate(R.layout.fragment_photo_info, container, false);

        mPhotoImageView = (ImageView) v.findViewById(R.id.photo_image);

        mVKFrame = (ViewGroup) v.findViewById(R.id.vk_frame);
        mVKDeleteButton = (ImageButton) v.findViewById(R.id.vk_delete_button);
        // Each delete button follows the same flow: a confirmation dialog names the service, OK
        // clears that service's data, and Cancel does nothing.
        mVKDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {

                String title = getString(R.string.delete_photo_cloud_info_confirm_title);
                // The service name fills the placeholder in the shared confirmation text, so one
                // string serves all four services.
                String message = getString(R.string.delete_photo_cloud_info_confirm,
                        getString(R.string.vk));
                String okText = getString(R.string.delete_photo_cloud_info_confirm_ok);
                String cancelText = getString(android.R.string.cancel);

                valnovex.phototracker.utils.MessageUtils.showMessageBox(title, message,
                        okText,
                        cancelText,
                        R.mipmap.ic_vk,
                        getContext(), new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String editText) {
                        // The info is cleared before updateInfoUI runs, so the redraw reads the
                        // cleared values.
                        mTrackPhoto.clearVKInfo();
                        updateInfoUI();

                        // The whole changed photo goes back under EXTRA_TRACK_PHOTO; nothing in
                        // this fragment writes it to the database, so the receiving activity gets
                        // the only updated copy.
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_TRACK_PHOTO, mTrackPhoto);
                        setActivityResultOK(intent);
                    }

                    @Override
                    public void onCancelPressed() {

                    }
                });
            }
        });
        vk_photo_id_text_view = (TextView) v.findViewById(R.id.vk_photo_id_text_view);
        // Set once here; updateInfoUI fills the text later each time it runs.
        vk_photo_id_text_view.setMovementMethod(LinkMovementMethod.getInstance());
        vk_photo_id_copy_button = (ImageButton) v.findViewById(R.id.vk_photo_id_copy_button);
        vk_photo_id_copy_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the displayed id and plays a short sound as feedback.
                ClipboardUtils.copy(vk_photo_id_text_view.getText().toString(), getContext());
                SoundUtils.playSound(R.raw.paper_sheet, getContext());
            }
        });
        // Holds the inflated VK rows; updateInfoUI empties and refills it.
        vk_photos_container_frame = v.findViewById(R.id.vk_photos_container_frame);

        mGooglePhotosFrame = (ViewGroup) v.findViewById(R.id.google_photos_frame);
        mGooglePhotosDeleteButton = (ImageButton) v.findViewById(R.id.google_photos_delete_button);
        // Same confirm-then-clear flow as VK, using the Google Photos name and icon.
        mGooglePhotosDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {

                String title = getString(R.string.delete_photo_cloud_info_confirm_title);
                String message = getString(R.string.delete_photo_cloud_info_confirm,
                        getString(R.string.google_photos));
                String okText = getString(R.string.delete_photo_cloud_info_confirm_ok);
                String cancelText = getString(android.R.string.cancel);

                valnovex.phototracker.utils.MessageUtils.showMessageBox(title, message,
                        okText,
                        cancelText,
                        R.mipmap.ic_google_photos,
                        getContext(), new MessageUtils.onDialogFinished() {
                            @Override
                            public void onOKPressed(String editText) {
                                // Clears the Google Photos fields on the shared photo object
                                // before the redraw and the result.
                                mTrackPhoto.clearGooglePhotosInfo();
                                updateInfoUI();

                                Intent intent = new Intent();
                                intent.putExtra(EXTRA_TRACK_PHOTO, mTrackPhoto);
                                setActivityResultOK(intent);
                            }

                            @Override
                            public void onCancelPressed() {

                            }
                        });
            }
        });

        mGooglePhotosPhotoIdTextView = (TextView) v.findViewById(R.id.google_photos_photo_id_text_view);
        // Tappable link spans are handled if the text contains any.
        mGooglePhotosPhotoIdTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mGooglePhotosPhotoIdCopyButtton = (ImageButton) v.findViewById(R.id.google_photos_photo_id_copy_button);
        mGooglePhotosPhotoIdCopyButtton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardUtils.copy(mGooglePhotosPhotoIdTextView.getText().toString(), getContext());
                SoundUtils.playSound(R.raw.paper_sheet, getContext());
            }
        });
        // Shows the Google Photos share token; its copy button below copies it just like the id.
        mGooglePhotosShareTextView = (TextView) v.findViewById(R.id.google_photos_share_text_view);
        mGooglePhotosShareTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mGooglePhotosShareCopyButtton = (ImageButton) v.findViewById(R.id.google_photos_share_copy_button);
        mGooglePhotosShareCopyButtton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardUtils.copy(mGooglePhotosShareTextView.getText().toString(), getContext());
                SoundUtils.playSound(R.raw.paper_sheet, getContext());
            }
        });


        mFlickrFrame = (ViewGroup) v.findViewById(R.id.flickr_frame);
        mFlickrDeleteButton = (ImageButton) v.findViewById(R.id.flickr_delete_button);
        // Same confirm-then-clear flow for Flickr.
        mFlickrDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                String title = getString(R.string.delete_photo_cloud_info_confirm_title);
                String message = getString(R.string.delete_photo_cloud_info_confirm,
                        getString(R.string.flickr));
                String okText = getString(R.string.delete_photo_cloud_info_confirm_ok);
                String cancelText = getString(android.R.string.cancel);

                valnovex.phototracker.utils.MessageUtils.showMessageBox(title, message,
                        okText,
                        cancelText,
                        R.mipmap.ic_flickr,
                        getContext(), new MessageUtils.onDialogFinished() {
                            @Override
                            public void onOKPressed(String editText) {
                                // Clearing the Flickr id makes the next updateInfoUI hide the
                                // Flickr frame and skip the size lookup if the id is now blank.
                                mTrackPhoto.clearFlickrInfo();
                                updateInfoUI();

                                Intent intent = new Intent();
                                intent.putExtra(EXTRA_TRACK_PHOTO, mTrackPhoto);
                                setActivityResultOK(intent);
                            }

                            @Override
                            public void onCancelPressed() {

                            }
                        });
            }
        });

        mFlickrPhotoIdTextView = (TextView) v.findViewById(R.id.flickr_photo_id_text_view);
        mFlickrPhotoIdTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mFlickrPhotoIdCopyButton = (ImageButton) v.findViewById(R.id.flickr_photo_id_copy_button);
        mFlickrPhotoIdCopyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardUtils.copy(mFlickrPhotoIdTextView.getText().toString(), getContext());
                SoundUtils.playSound(R.raw.paper_sheet, getContext());
            }
        });
        // The loading frame is visible while the size lookup runs; the URL frame receives one row
        // per returned size.
        mFlickrLoadingFrame = v.findViewById(R.id.flickr_loading_photo);
        mFlickrPhotoUrlFrameView = v.findViewById(R.id.flickr_photo_url_frame);

        mMailRUFrame = v.findViewById(R.id.mailru_frame);
        mMailRUDeleteButton = (ImageButton) v.findViewById(R.id.mailru_delete_button);
        // Same confirm-then-clear flow for Mail.ru.
        mMailRUDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                String title = getString(R.string.delete_photo_cloud_info_confirm_title);
                String message = getString(R.string.delete_photo_cloud_info_confirm,
                        getString(R.string.mailru));
                String okText = getString(R.string.delete_photo_cloud_info_confirm_ok);
                String cancelText = getString(android.R.string.cancel);

                valnovex.phototracker.utils.MessageUtils.showMessageBox(title, message,
                        okText,
                        cancelText,
                        R.mipmap.ic_mailru,
                        getContext(), new MessageUtils.onDialogFinished() {
                            @Override
                            public void onOKPressed(String editText) {
                                mTrackPhoto.clearMailRUInfo();
                                updateInfoUI();

                                Intent intent = new Intent();
                                intent.putExtra(EXTRA_TRACK_PHOTO, mTrackPhoto);
                                setActivityResultOK(intent);
                            }

                            @Override
                            public void onCancelPressed() {

                            }
                        });
            }
        });

        mMailRUPhotoIdTextView = (TextView) v.findViewById(R.id.mailru_photo_id_text_view);
        mMailRUPhotoIdTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mMailRUPhotoIdCopyButton = (ImageButton) v.findViewById(R.id.mailru_photo_id_copy_button);
        mMailRUPhotoIdCopyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the displayed Mail.ru photo id to the clipboard.
                ClipboardUtils.copy(mMailRUPhotoIdTextView.getText().toString(), getContext());
            }
        });
        // The movement method is set once per view here; the link spans themselves are added in
        // updateInfoUI after each setText.
        mMailRUAlbumTextView = (TextView) v.findViewById(R.id.mailru_album_text_view);
        mMailRUAlbumTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mMailRUSmallPhotoTextView = (TextView) v.findViewById(R.id.mailru_small_photo_text_view);
        mMailRUSmallPhotoTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mMailRUPhotoTextView = (TextView) v.findViewById(R.id.mailru_photo_text_view);
        mMailRUPhotoTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mMailRUBigPhotoTextView = (TextView) v.findViewById(R.id.mailru_big_photo_text_view);
        mMailRUBigPhotoTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // updateInfoUI uses every field bound above without null checks, so it must run only after
        // all of them are assigned.
        updateInfoUI();
        // Starts the asynchronous image load into mPhotoImageView.
        updatePhotoUI();

        return v;
    }


    /**
     * Builds one Flickr size row in code: a fixed 100 dp label column holding the size label, then
     * the source URL at its natural width, turned into links.
     */
    private LinearLayout getItemByFlickrPhotoSize(FlickrPhotoSize flickrPhotoSize){

        LinearLayout.LayoutParams rowparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(rowparams);

        // The fixed label width lines up the URL column across all size rows, whatever the label
        // length.
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                DpToPxAndPxToDpUtils.convertDpToPixel(100),
                LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView headerTextView = new TextView(getContext());
        headerTextView.setText(flickrPhotoSize.getLabel());
        headerTextView.setLayoutParams(headerParams);

        linearLayout.addView(headerTextView);


        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView valueTextView = new TextView(getContext());
        valueTextView.setText(flickrPhotoSize.getSource());
        valueTextView.setLayoutParams(valueParams);
        Linkify.addLinks(valueTextView, Linkify.WEB_URLS);


        linearLayout.addView(valueTextView);

        return linearLayout;
    }

    /**
     * Redraws every cloud section from mTrackPhoto. The dynamic containers are emptied before they
     * are refilled, so the method can run again after a delete without duplicating rows.
     */
    private void updateInfoUI(){

        if (Utils.isNull(mTrackPhoto) || Utils.isNull(mTrack)){
            return;
        }
        // With no current user the method returns before any section is filled, so every frame
        // keeps its inflated state.
        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
        if (Utils.isNull(currentUser)){
            return;
        }
        // Only the owner of the track may clear the cloud info
        boolean trackToCurrentUser = currentUser.getUUID().equals(mTrack.getUserUUID());
        if (trackToCurrentUser){
            mVKDeleteButton.setVisibility(View.VISIBLE);
            mGooglePhotosDeleteButton.setVisibility(View.VISIBLE);
            mFlickrDeleteButton.setVisibility(View.VISIBLE);
            mMailRUDeleteButton.setVisibility(View.VISIBLE);
        }else{
            mVKDeleteButton.setVisibility(View.GONE);
            mGooglePhotosDeleteButton.setVisibility(View.GONE);
            mFlickrDeleteButton.setVisibility(View.GONE);
            mMailRUDeleteButton.setVisibility(View.GONE);
        }

        // A section is shown only when its photo id is non-blank. For example, a null or
        // whitespace Flickr id gives GONE.
        mFlickrFrame.setVisibility(StringUtils.isNullOrBlank(mTrackPhoto.getFlickrPhotoid()) ? View.GONE : View.VISIBLE);
        mFlickrPhotoIdTextView.setText(mTrackPhoto.getFlickrPhotoid());
        // The loading frame is shown and old size rows are removed on every call, even when the id
        // is blank and no lookup follows.
        mFlickrLoadingFrame.setVisibility(View.VISIBLE);
        mFlickrPhotoUrlFrameView.removeAllViews();
        if (!StringUtils.isNullOrBlank(mTrackPhoto.getFlickrPhotoid())) {
            // When offline no task starts, and the loading frame stays visible inside a Flickr
            // frame whose id is non-blank.
            if (ConnectivityStatus.isConnected(getContext())) {
                new FlickrGetPictureSizesTask(mTrackPhoto.getFlickrPhotoid(), getContext(),
                        new FlickrGetPictureSizesTask.OnTaskCompleted() {
                            @Override
                            public void onTaskCompleted(List<FlickrPhotoSize> photoSizes) {
                                // getAvailableActivity defers the work until the fragment has an
                                // activity, and runOnUiThread then moves the view changes onto the
                                // main thread, whichever thread delivered the result.
                                getAvailableActivity(new ActivityEnabledListener() {
                                    @Override
                                    public void onActivityEnabled(FragmentActivity activity) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The loading frame is hidden before the null check,
                                                // so a lookup that yields no list still removes the
                                                // loading indicator.
                                                mFlickrLoadingFrame.setVisibility(View.GONE);
                                                if (Utils.isNull(photoSizes)) {
                                                    return;
                                                }
                                                // Adds one row per size, in the order the task
                                                // returned them.
                                                for (FlickrPhotoSize photoSixe : photoSizes) {
                                                    mFlickrPhotoUrlFrameView.addView(
                                                        getItemByFlickrPhotoSize(photoSixe)
                                                    );
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }).executeAsync();
            }
        }

        // The VK section follows the same blank-id rule as Flickr.
        mVKFrame.setVisibility(StringUtils.isNullOrBlank(mTrackPhoto.getVKPhotoid()) ? View.GONE : View.VISIBLE);
        vk_photo_id_text_view.setText(mTrackPhoto.getVKPhotoid());

        // Emptied first so that a redraw replaces the rows instead of adding to them; one row is
        // then inflated for each VK photo.
        vk_photos_container_frame.removeAllViews();
        for (VKPhoto VKPhoto : mTrackPhoto.getVKPhotos()) {
            addVKPhotoView(VKPhoto, vk_photos_container_frame);
        }

        // The share token is set even when the frame is hidden; it is visible only together with a
        // non-blank Google Photos id.
        mGooglePhotosFrame.setVisibility(StringUtils.isNullOrBlank(mTrackPhoto.getGooglePhotosPhotoid()) ? View.GONE : View.VISIBLE);
        mGooglePhotosPhotoIdTextView.setText(mTrackPhoto.getGooglePhotosPhotoid());
        mGooglePhotosShareTextView.setText(mTrackPhoto.getGooglePhotosShareToken());

        mMailRUFrame.setVisibility(StringUtils.isNullOrBlank(mTrackPhoto.getMailRUPhotoid()) ? View.GONE : View.VISIBLE);
        mMailRUPhotoIdTextView.setText(mTrackPhoto.getMailRUPhotoid());
        // Shown as plain text; only the three image sources below get Linkify.
        mMailRUAlbumTextView.setText(mTrackPhoto.getMailRUAlbumId());
        // Each source URL gets setText and then Linkify, in that order, because setText drops
        // earlier spans.
        mMailRUSmallPhotoTextView.setText(mTrackPhoto.getMailRUSrc_small());
        Linkify.addLinks(mMailRUSmallPhotoTextView, Linkify.WEB_URLS);
        mMailRUPhotoTextView.setText(mTrackPhoto.getMailRUSrc());
        Linkify.addLinks(mMailRUPhotoTextView, Linkify.WEB_URLS);
        mMailRUBigPhotoTextView.setText(mTrackPhoto.getMailRUSrc_big());
        Linkify.addLinks(mMailRUBigPhotoTextView, Linkify.WEB_URLS);
    }

    /**
     * Loads the photo into the image view once an activity is available, at ORIGINAL quality,
     * using the display width as the target width.
     */
    private void updatePhotoUI() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // Checked inside the callback because the check has to hold when the deferred code
                // finally runs.
                if (Utils.isNull(mTrackPhoto)) {
                    return;
                }

                // getSize fills the Point with the display size in pixels. For example, a
                // 1080×1920 display gives size.x = 1080, and that width is passed to the task.
                Point size = new Point();
                activity.getWindowManager().getDefaultDisplay().getSize(size);

                AsyncBitmapLoadAndShowTask task = new AsyncBitmapLoadAndShowTask(
                    mTrackPhoto,
                    BitmapUtils.BitmapQuality.ORIGINAL,
                    mPhotoImageView,
                    size.x,
                    getContext(),
                    null, null);
                task.executeAsync();
            }
        });
    }
}
