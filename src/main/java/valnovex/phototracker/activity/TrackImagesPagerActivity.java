/*
 * Shows one photo per page in a ViewPager and keeps the edited photo list. onCreate picks the mode
 * from the intent and loads the list from, in order, the saved state, the intent, and the track in
 * the database. In Flickr mode it instead builds parallel URL and caption lists from
 * FlickrPhotosHolder. The pager adapter reads these lists by page position. Every caption change,
 * delete or photo-info update goes through onPhotosChanged. That method rebuilds the pages, writes
 * a track's list back to TrackDbHelper and sets the result. mChanged is saved with the list, so
 * the result is set again after recreation.
 */
package valnovex.phototracker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import valnovex.phototracker.R;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.flickr.FlickrHelper;
import valnovex.phototracker.flickr.FlickrPhoto;
import valnovex.phototracker.flickr.FlickrPhotosHolder;
import valnovex.phototracker.fragment.PhotoInfoFragment;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.others.GetProVersionHelper;
import valnovex.phototracker.utils.AsyncBitmapLoadAndShowTask;
import valnovex.phototracker.utils.AsyncBitmapLoaderUrlAndShowTask;
import valnovex.phototracker.utils.BaseActivity;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.MediaScannerUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Full-screen pager over the photos of a track, of a POI, or over the Flickr photos found for the
 * map. Track and POI photos can get a caption or be deleted unless read-only; the edited list is
 * returned as the activity result (read it with getTrackPhotos). A track's list is also saved to
 * the database here.
 */
public class TrackImagesPagerActivity extends BaseActivity {

    private static final String TAG = "TrackImagesPager";

    /**
     * Chooses where the pages come from and which buttons are shown. TRACK and POI use
     * mTrackPhotos, and FLICKR uses the two Flickr lists.
     */
    private enum Modes {
        TRACK, POI, FLICKR
    }

    private static final String EXTRA_MODE = "TrackImagesPagerActivity.mode";
    private static final String EXTRA_OWNER_UUID = "TrackImagesPagerActivity.owner_uuid";
    private static final String EXTRA_PHOTO_NAME = "TrackImagesPagerActivity.photo_name";
    private static final String EXTRA_READ_ONLY = "TrackImagesPagerActivity.read_only";
    /**
     * ArrayList of TrackPhoto: the photos shown, and in the result the edited list.
     */
    private static final String EXTRA_TRACK_PHOTOS = "TrackImagesPagerActivity.track_photos";

    /**
     * Saved with the list so that onCreate knows a recreated activity must set its result again.
     */
    private static final String SAVED_CHANGED = "TrackImagesPagerActivity.changed";

    /**
     * The only request code, used for the photo info screen started by showPhotoInfo.
     */
    private static final int REQUEST_PHOTO_INFO = 1;

    /**
     * Falls back to TRACK when the intent carries no mode.
     */
    private Modes mMode;
    /**
     * A track UUID in TRACK and FLICKR mode and a POI UUID in POI mode. Comments and photo info
     * need it together with TRACK mode.
     */
    private UUID mOwnerUUID;
    private boolean mReadOnly;
    /**
     * Never null after onCreate. It is the list that deletes and edits change, and the list
     * returned as the result.
     */
    private ArrayList<TrackPhoto> mTrackPhotos;
    /**
     * mFlickrUrls and mFlickrCaptions are filled together in one loop, so index i in both lists
     * belongs to pager page i.
     */
    private final ArrayList<String> mFlickrUrls = new ArrayList<>();
    private final ArrayList<String> mFlickrCaptions = new ArrayList<>();
    /**
     * Becomes true on the first edit and is never reset.
     */
    private boolean mChanged;

    private ViewPager mViewPager;
    private TextView mCounterTextView;

    /**
     * Photos of a track, opened at the photo named photoName. Read-only hides caption and delete.
     */
    public static Intent newIntent(UUID trackUUID, ArrayList<TrackPhoto> trackPhotos, String photoName,
                                   boolean readOnly, Context packageContext) {
        Intent intent = new Intent(packageContext, TrackImagesPagerActivity.class);
        intent.putExtra(EXTRA_MODE, Modes.TRACK);
        intent.putExtra(EXTRA_OWNER_UUID, trackUUID);
        intent.putExtra(EXTRA_TRACK_PHOTOS, trackPhotos);
        intent.putExtra(EXTRA_PHOTO_NAME, photoName);
        intent.putExtra(EXTRA_READ_ONLY, readOnly);
        return intent;
    }

    /**
     * Photos of a POI. The caller saves the returned list.
     */
    public static Intent newIntentPOI(UUID poiUUID, ArrayList<TrackPhoto> trackPhotos, String photoName,
                                      Context packageContext) {
        Intent intent = new Intent(packageContext, TrackImagesPagerActivity.class);
        intent.putExtra(EXTRA_MODE, Modes.POI);
        intent.putExtra(EXTRA_OWNER_UUID, poiUUID);
        intent.putExtra(EXTRA_TRACK_PHOTOS, trackPhotos);
        intent.putExtra(EXTRA_PHOTO_NAME, photoName);
        // POI photos are always editable. Read-only applies only to track photos.
        intent.putExtra(EXTRA_READ_ONLY, false);
        return intent;
    }

    /**
     * The Flickr photos of FlickrPhotosHolder, opened at the photo named flickrPhotoName. Always
     * read-only.
     */
    public static Intent newIntentFlickr(UUID trackUUID, String flickrPhotoName, Context packageContext) {
        Intent intent = new Intent(packageContext, TrackImagesPagerActivity.class);
        intent.putExtra(EXTRA_MODE, Modes.FLICKR);
        intent.putExtra(EXTRA_OWNER_UUID, trackUUID);
        intent.putExtra(EXTRA_PHOTO_NAME, flickrPhotoName);
        // No photo list is put in the intent. onCreate reads the photos from FlickrPhotosHolder
        // when it starts.
        intent.putExtra(EXTRA_READ_ONLY, true);
        return intent;
    }

    /**
     * The photo list returned by this activity; empty when the result carries none.
     */
    @SuppressWarnings("unchecked")
    public static List<TrackPhoto> getTrackPhotos(Intent data) {
        // An empty list is returned instead of null, so callers can iterate the result without a
        // check.
        if (Utils.isNull(data)) {
            return new ArrayList<>();
        }
        ArrayList<TrackPhoto> result = (ArrayList<TrackPhoto>) data.getSerializableExtra(EXTRA_TRACK_PHOTOS);
        return Utils.isNull(result) ? new ArrayList<>() : result;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_images_pager);

        Intent intent = getIntent();
        mMode = (Modes) intent.getSerializableExtra(EXTRA_MODE);
        if (Utils.isNull(mMode)) {
            mMode = Modes.TRACK;
        }
        mOwnerUUID = (UUID) intent.getSerializableExtra(EXTRA_OWNER_UUID);
        // A missing extra counts as read-only. An intent without it therefore shows no caption or
        // delete button.
        mReadOnly = intent.getBooleanExtra(EXTRA_READ_ONLY, true);
        String photoName = intent.getStringExtra(EXTRA_PHOTO_NAME);

        // The saved list takes precedence over the intent's list. It may already hold edits the
        // intent does not have.
        if (!Utils.isNull(savedInstanceState)) {
            // The edited list survives recreation.
            mTrackPhotos = (ArrayList<TrackPhoto>) savedInstanceState.getSerializable(EXTRA_TRACK_PHOTOS);
            mChanged = savedInstanceState.getBoolean(SAVED_CHANGED);
        }
        if (Utils.isNull(mTrackPhotos)) {
            mTrackPhotos = (ArrayList<TrackPhoto>) intent.getSerializableExtra(EXTRA_TRACK_PHOTOS);
        }
        // The database is asked only when neither the saved state nor the intent gave a list, and
        // only for a track.
        if (Utils.isNull(mTrackPhotos) && mMode == Modes.TRACK && !Utils.isNull(mOwnerUUID)) {
            Track track = TrackDbHelper.get(this).getTrack(mOwnerUUID);
            if (!Utils.isNull(track) && !Utils.isNull(track.getPhotoFiles())) {
                mTrackPhotos = new ArrayList<>(track.getPhotoFiles());
            }
        }
        // From here on mTrackPhotos is non-null, which lets the rest of the class skip null checks
        // on it.
        if (Utils.isNull(mTrackPhotos)) {
            mTrackPhotos = new ArrayList<>();
        }

        int startPosition = 0;
        if (mMode == Modes.FLICKR) {
            List<FlickrPhoto> flickrPhotos = FlickrPhotosHolder.get().getFlickrPhotos();
            if (!Utils.isNull(flickrPhotos)) {
                for (FlickrPhoto flickrPhoto : flickrPhotos) {
                    // startPosition is read before the add, so it is the index the new entry
                    // receives. For example, with three photos where the second matches photoName,
                    // startPosition becomes 1. There is no break, so when names repeat, the last
                    // match wins.
                    if (!Utils.isNull(photoName) && photoName.equals(String.valueOf(flickrPhoto.getName()))) {
                        startPosition = mFlickrUrls.size();
                    }
                    mFlickrUrls.add(FlickrHelper.getPhotoUrl(flickrPhoto, this));
                    mFlickrCaptions.add(flickrPhoto.getComment());
                }
            }
        } else {
            for (int i = 0; i < mTrackPhotos.size(); i++) {
                TrackPhoto photo = mTrackPhotos.get(i);
                // Unlike the Flickr loop, this one stops at the first photo whose name matches.
                // Without a match the pager opens at page 0.
                if (!Utils.isNullVarArgs(photo, photoName) && photoName.equals(photo.getName())) {
                    startPosition = i;
                    break;
                }
            }
        }

        mCounterTextView = findViewById(R.id.track_images_pager_counter_text_view);
        mViewPager = findViewById(R.id.track_images_pager_view_pager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed.
        // Neighbouring pages are created but stay in the started state.
        mViewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                if (mMode == Modes.FLICKR) {
                    // The position indexes both Flickr lists, which is why they must stay the same
                    // length.
                    return PhotoPageFragment.newInstance(mFlickrUrls.get(position), mFlickrCaptions.get(position));
                }
                return PhotoPageFragment.newInstance(mTrackPhotos.get(position));
            }

            @Override
            public int getCount() {
                // The same count drives updateCounterUI, so the pager and the counter always agree
                // on the number of pages.
                return getPhotosCount();
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                // Pages are rebuilt after a delete or a caption change.
                return PagerAdapter.POSITION_NONE;
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateCounterUI();
            }
        });
        // Jumps to the start photo without a scroll animation. ViewPager keeps the index within
        // the page count.
        mViewPager.setCurrentItem(startPosition, false);

        Button captionButton = findViewById(R.id.track_images_pager_caption_button);
        captionButton.setOnClickListener(v -> editCaption());
        Button commentsButton = findViewById(R.id.track_images_pager_comments_button);
        commentsButton.setOnClickListener(v -> showComments());
        Button infoButton = findViewById(R.id.track_images_pager_info_button);
        infoButton.setOnClickListener(v -> showPhotoInfo());
        Button deleteButton = findViewById(R.id.track_images_pager_delete_button);
        deleteButton.setOnClickListener(v -> confirmDelete());

        // Caption and delete need an editable mode, so Flickr photos and read-only track photos
        // never show them.
        boolean editable = !mReadOnly && mMode != Modes.FLICKR;
        UIUtils.setVisibility(captionButton, editable);
        UIUtils.setVisibility(deleteButton, editable);
        // Comments and photo info exist for track photos only.
        UIUtils.setVisibility(commentsButton, mMode == Modes.TRACK && !Utils.isNull(mOwnerUUID));
        UIUtils.setVisibility(infoButton, mMode == Modes.TRACK && !Utils.isNull(mOwnerUUID));

        updateCounterUI();
        // A recreated activity starts with no result of its own, so the restored edits are set as
        // the result again here.
        if (mChanged) {
            setResultPhotos();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // The list is saved with its current edits, and onCreate restores it ahead of the intent's
        // list.
        outState.putSerializable(EXTRA_TRACK_PHOTOS, mTrackPhotos);
        outState.putBoolean(SAVED_CHANGED, mChanged);
        super.onSaveInstanceState(outState);
    }

    private int getPhotosCount() {
        // The Flickr lists are counted in FLICKR mode and mTrackPhotos otherwise.
        return mMode == Modes.FLICKR ? mFlickrUrls.size() : mTrackPhotos.size();
    }

    private void updateCounterUI() {
        int count = getPhotosCount();
        // A zero-based page index is shown as one-based. With five photos and page 2 selected the
        // text is "3 / 5". With no photos the counter is blank.
        mCounterTextView.setText(count == 0 ? StringUtils.EMPTY_STRING
                : (mViewPager.getCurrentItem() + 1) + " / " + count);
    }

    private TrackPhoto getCurrentTrackPhoto() {
        // Flickr pages have no TrackPhoto, so every edit action that starts from here stops in
        // FLICKR mode.
        if (mMode == Modes.FLICKR) {
            return null;
        }
        int position = mViewPager.getCurrentItem();
        // Guards against a page index that is no longer in the list after a change.
        if (position < 0 || position >= mTrackPhotos.size()) {
            return null;
        }
        return mTrackPhotos.get(position);
    }

    private void editCaption() {
        final TrackPhoto trackPhoto = getCurrentTrackPhoto();
        // The buttons are already hidden in read-only mode. This check also stops a direct call.
        if (Utils.isNull(trackPhoto) || mReadOnly) {
            return;
        }
        MessageUtils.showInputTextDialog(R.string.input_comment_track_title,
                trackPhoto.getComment(), this,
                new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String value) {
                        // The comment is changed on the TrackPhoto object in the list.
                        // onPhotosChanged then saves and returns the edited list.
                        trackPhoto.setComment(value);
                        onPhotosChanged();
                    }

                    @Override
                    public void onCancelPressed() {

                    }
                });
    }

    private void confirmDelete() {
        final TrackPhoto trackPhoto = getCurrentTrackPhoto();
        if (Utils.isNull(trackPhoto) || mReadOnly) {
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // A tap outside the dialog or Back closes it without deleting.
        alert.setCancelable(true);
        alert.setTitle(R.string.confirm_delete_image_title);
        alert.setMessage(getResources().getString(R.string.confirm_delete_image_message));
        alert.setPositiveButton(R.string.confirm_delete_image_button_ok, (dialogInterface, i) -> deletePhoto(trackPhoto));
        alert.setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> {
            // Canceled.
        });
        alert.create().show();
    }

    /**
     * A track's photo file is deleted after the track is saved without it. A POI's file is left,
     * because the POI is saved by the caller, which may still drop the change.
     */
    private void deletePhoto(TrackPhoto trackPhoto) {
        // The file name is read before the photo is removed, because the file is deleted
        // afterwards.
        String photoFileName = trackPhoto.getPhotoFileName();
        mTrackPhotos.remove(trackPhoto);
        // A track is saved without the photo before its file is deleted below.
        onPhotosChanged();

        if (mMode == Modes.TRACK) {
            File fp = FileUtils.getPhotoFile(photoFileName, this);
            if (!Utils.isNull(fp) && fp.exists()) {
                fp.delete();
                // The media scanner is told about the deleted path so that the gallery drops the
                // entry.
                MediaScannerUtils.scanFileMedia(fp.getAbsolutePath(), this);
            }
        }

        // After the last photo is deleted the screen closes. onPhotosChanged has already set the
        // empty list as the result.
        if (mTrackPhotos.isEmpty()) {
            finish();
        }
    }

    private void showComments() {
        TrackPhoto trackPhoto = getCurrentTrackPhoto();
        // Both the current photo and the owner UUID are required. The comments screen needs the
        // track and the photo name.
        if (Utils.isNullVarArgs(trackPhoto, mOwnerUUID)) {
            return;
        }
        startActivity(CommentListActivity.newIntent(mOwnerUUID, trackPhoto.getName(), this));
    }

    private void showPhotoInfo() {
        TrackPhoto trackPhoto = getCurrentTrackPhoto();
        if (Utils.isNullVarArgs(trackPhoto, mOwnerUUID)) {
            return;
        }
        // Photo info is a pro feature, as in TrackImagesListFragment.
        if (!ProtectUtils.isProLegalVersion(this)) {
            GetProVersionHelper.showDialog(this);
            return;
        }
        // Its result is handled in onActivityResult under REQUEST_PHOTO_INFO.
        startActivityForResult(PhotoInfoActivity.newIntent(mOwnerUUID, trackPhoto, this), REQUEST_PHOTO_INFO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen or one without data leaves the list untouched.
        if (resultCode != Activity.RESULT_OK || Utils.isNull(data)) {
            return;
        }
        if (requestCode == REQUEST_PHOTO_INFO) {
            // The info screen returns the photo with cleared cloud data; it replaces the photo of
            // the same name.
            TrackPhoto changedPhoto = (TrackPhoto) data.getSerializableExtra(PhotoInfoFragment.EXTRA_TRACK_PHOTO);
            if (Utils.isNull(changedPhoto)) {
                return;
            }
            // The photo is matched by name, and only the first match is replaced. If no name
            // matches, nothing changes and no save happens.
            for (int i = 0; i < mTrackPhotos.size(); i++) {
                if (!Utils.isNull(mTrackPhotos.get(i))
                        && Objects.equals(mTrackPhotos.get(i).getName(), changedPhoto.getName())) {
                    mTrackPhotos.set(i, changedPhoto);
                    onPhotosChanged();
                    break;
                }
            }
        }
    }

    /**
     * Refreshes the pages, saves a track's photo list and sets the result.
     */
    private void onPhotosChanged() {
        // The flag is saved in onSaveInstanceState, so the result is set again after recreation.
        mChanged = true;
        if (!Utils.isNull(mViewPager.getAdapter())) {
            // getItemPosition returns POSITION_NONE, so this call rebuilds every page from the
            // current list.
            mViewPager.getAdapter().notifyDataSetChanged();
        }
        updateCounterUI();

        if (mMode == Modes.TRACK && !Utils.isNull(mOwnerUUID)) {
            // The track is re-read from the database, and only its photo list is replaced before
            // update. Other fields keep their stored values.
            Track track = TrackDbHelper.get(this).getTrack(mOwnerUUID);
            if (!Utils.isNull(track)) {
                // A copy is stored, so later changes to mTrackPhotos do not reach the track
                // object.
                track.setPhotoFiles(new ArrayList<>(mTrackPhotos));
                TrackDbHelper.get(this).update(track);
            }
        }
        setResultPhotos();
    }

    private void setResultPhotos() {
        Intent data = new Intent();
        // A copy is put in the result, so the caller's list is separate from the one this screen
        // keeps editing.
        data.putExtra(EXTRA_TRACK_PHOTOS, new ArrayList<>(mTrackPhotos));
        setResult(Activity.RESULT_OK, data);
    }

    /**
     * One full-screen photo: a track or POI photo from the photo folder or its cloud, or a Flickr
     * photo by URL, with its caption.
     */
    public static class PhotoPageFragment extends Fragment {

        /**
         * A page gets either ARG_TRACK_PHOTO or ARG_URL. onCreateView checks the track photo first
         * and uses the URL only when it is absent.
         */
        private static final String ARG_TRACK_PHOTO = "PhotoPageFragment.track_photo";
        private static final String ARG_URL = "PhotoPageFragment.url";
        private static final String ARG_CAPTION = "PhotoPageFragment.caption";

        /**
         * Fragments need a public no-argument constructor so that the pager's fragment manager can
         * recreate them. Data comes only through the arguments.
         */
        public PhotoPageFragment() {
        }

        public static PhotoPageFragment newInstance(TrackPhoto trackPhoto) {
            Bundle args = new Bundle();
            args.putSerializable(ARG_TRACK_PHOTO, trackPhoto);
            // The caption is stored separately so that the view can show it the same way for track
            // and Flickr pages.
            args.putString(ARG_CAPTION, Utils.isNull(trackPhoto) ? null : trackPhoto.getComment());
            PhotoPageFragment fragment = new PhotoPageFragment();
            fragment.setArguments(args);
            return fragment;
        }

        public static PhotoPageFragment newInstance(String url, String caption) {
            Bundle args = new Bundle();
            args.putString(ARG_URL, url);
            args.putString(ARG_CAPTION, caption);
            PhotoPageFragment fragment = new PhotoPageFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.page_track_image, container, false);
            ImageView imageView = v.findViewById(R.id.track_image_page_image_view);
            ViewGroup loadingFrame = v.findViewById(R.id.track_image_page_loading_frame);
            TextView captionTextView = v.findViewById(R.id.track_image_page_caption_text_view);

            Bundle args = getArguments();
            // A page with no arguments keeps its inflated layout without an image or caption.
            if (Utils.isNull(args)) {
                return v;
            }
            String caption = args.getString(ARG_CAPTION);
            // The caption is parsed as HTML. It is hidden when null or blank, so no empty line
            // takes up space.
            captionTextView.setText(StringUtils.isNullOrBlank(caption) ? StringUtils.EMPTY_STRING : StringUtils.fromHtml(caption));
            UIUtils.setVisibility(captionTextView, !StringUtils.isNullOrBlank(caption));

            // The bitmap is scaled to the screen width.
            Point size = new Point();
            // size.x, the display width in pixels, is passed to the loaders as the target width.
            requireActivity().getWindowManager().getDefaultDisplay().getSize(size);

            TrackPhoto trackPhoto = (TrackPhoto) args.getSerializable(ARG_TRACK_PHOTO);
            if (!Utils.isNull(trackPhoto)) {
                // GOOD is the quality used for track and POI photos. Flickr pages take the URL
                // loader in the else branch.
                new AsyncBitmapLoadAndShowTask(trackPhoto, BitmapUtils.BitmapQuality.GOOD, imageView,
                        size.x, getContext(), loadingFrame, null).executeAsync();
            } else {
                new AsyncBitmapLoaderUrlAndShowTask(args.getString(ARG_URL), imageView, size.x,
                        getContext(), loadingFrame, null).executeAsync();
            }
            return v;
        }
    }
}
