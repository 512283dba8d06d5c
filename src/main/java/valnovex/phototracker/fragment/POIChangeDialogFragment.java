/*
 * Shows a dialog that creates a new point of interest or edits an existing one by changing its
 * description and photo list, and then writes it to the POI database. newInstance packs the mode,
 * an optional map point and an optional POI UUID into the arguments. onCreate turns these into the
 * shared mPOI, onCreateView wires the buttons, and onResume fills the views. The camera, the image
 * picker and the photo pager are separate activities whose results come back through
 * onActivityResult, which changes mPOI's photo list in place and rebuilds the thumbnail strip. The
 * POI record is written only when OK is pressed, by createPOIAndClose.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.sanselan.util.Debug;
import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.PermissionsHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.TrackImagesPagerActivity;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.AttachmentsHelper;
import valnovex.phototracker.others.GenericFileProvider;
import valnovex.phototracker.utils.AsyncBitmapLoadAndShowTask;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DecimalUtils;
import valnovex.phototracker.utils.DisplayMetricsUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MediaScannerUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Every other method reads and writes the mPOI field, so its photo list is the single source the
 * thumbnail strip is rebuilt from.
 */
public class POIChangeDialogFragment extends BaseDialogFragment {
    private static final String TAG = "POIChangeDialogFragment";

    public static final String EXTRA_INPUT_TYPE = "EXTRA_INPUT_TYPE";
    public static final String EXTRA_GEO_POINT = "EXTRA_GEO_POINT";
    public static final String EXTRA_POI_UUID = "EXTRA_POI_UUID";
    public static final String POI = "poi";

    /**
     * Thumbnail size in dp, converted to pixels before being passed to the bitmap loader.
     */
    public static final int POI_PHOTO_SIZE = 60;
    /**
     * Key under which the pending camera file name is kept in the arguments bundle, so it can
     * still be read after the fragment is created again.
     */
    private static final String EXTRA_CURRENT_PHOTO_FILE = "EXTRA_CURRENT_PHOTO_FILE";


    /**
     * Loaded by UUID or built fresh in init. It stays null when init gets no bundle, which
     * updateUI checks for.
     */
    private POI mPOI;
    private TextView title_text_view;
    private ImageButton close_button;
    private ViewGroup description_frame;
    private TextView description_text;
    private ImageButton description_button;
    private ImageButton photo_button;
    private ImageButton attach_button;
    private ViewGroup attachments_frame_view;
    private TextView photos_counter_textview;
    private ViewGroup cancel_frame;
    private ViewGroup ok_frame;
    private TextView ok_title_text_view;
    private GeoPoint mGeoPoint;

    /**
     * Registered as the target fragment of the camera-app picker, so the picker's result is
     * delivered to onActivityResult here.
     */
    private POIChangeDialogFragment mThisForCallback = this;
    private InputType mInputType;
    /**
     * Name of the file the camera app was told to write. The REQUEST_PHOTO branch reads it back
     * and clears it when no such file exists.
     */
    private String mCurrentPhotoFileName;

    public enum InputType {
        NEW (0),
        EDIT (1);

        private final int value;

        InputType(int value) {
            this.value = value;
        }

        /**
         * Only 1 gives EDIT. Every other integer, for example 7, falls through to NEW.
         */
        public static InputType fromInteger(Integer value) {
            switch (value) {
                case 0:
                    return NEW;
                case 1:
                    return EDIT;
                default:
                    return NEW;
            }
        }
        public Integer getValue() {
            return value;
        }
    }



    /**
     * A null uuid makes init build a new POI. A null geoPoint leaves the coordinates of a new POI
     * unset.
     */
    public static POIChangeDialogFragment newInstance(InputType inputType, GeoPoint geoPoint, UUID uuid) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_INPUT_TYPE, inputType);
        args.putSerializable(EXTRA_GEO_POINT, geoPoint);
        args.putSerializable(EXTRA_POI_UUID, uuid);

        POIChangeDialogFragment fragment = new POIChangeDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Whichever bundle coalesce returns is the one init reads to build mPOI.
        init((Bundle) Utils.coalesce(savedInstanceState, getArguments()));
        // The pending photo name is always read from the arguments, because onStartingTakePhoto
        // writes it there and not into any saved-state bundle.
        if (!Utils.isNull(getArguments())) {
            mCurrentPhotoFileName = getArguments().getString(EXTRA_CURRENT_PHOTO_FILE);
        }
    }
    /**
     * If the bundle is null, mInputType, mGeoPoint and mPOI all stay null. updateUI then shows the
     * edit titles and stops before touching the POI.
     */
    private void init(Bundle arguments) {
        if (Utils.isNull(arguments)) {
            return;
        }

        mInputType = (InputType) arguments.getSerializable(EXTRA_INPUT_TYPE);
        mGeoPoint = (GeoPoint) arguments.getSerializable(EXTRA_GEO_POINT);
        UUID uuid = (UUID) arguments.getSerializable(EXTRA_POI_UUID);

        // With a UUID the active POI is loaded from the database. Without one, a fresh POI is
        // marked active and not synced, stamped with the device's default time zone ID, placed at
        // the map point if there is one, and owned by the current user if one is logged in.
        if (!Utils.isNull(uuid)) {
            mPOI = POIDbHelper.get(getContext()).getActivePOIById(uuid);
        } else {
            mPOI = new POI();
            mPOI.setActive(1);
            mPOI.setTimeZone(TimeZone.getDefault().getID());
            mPOI.setSync(DbSchema.NOT_SYNC);
            if (!Utils.isNull(mGeoPoint)) {
                mPOI.setLatitude(mGeoPoint.getLatitude());
                mPOI.setLongitude(mGeoPoint.getLongitude());
            }

            User currentUser = CurrentUser.get(getContext()).getCurrentUser();
            if (!Utils.isNull(currentUser)) {
                mPOI.setUserUUID(currentUser.getUUID());
            }
        }
    }

    /**
     * Only binds views and listeners. The content is filled later by updateUI from onResume. Close
     * and cancel both dismiss without writing anything, and a tap anywhere on the description
     * frame opens the editor.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poi_change, parent, false);

        title_text_view = view.findViewById(R.id.title_text_view);
        close_button = view.findViewById(R.id.close_button);
        UIUtils.setOnClickListener(close_button, v -> dismiss());

        description_frame = view.findViewById(R.id.description_frame);
        description_text = view.findViewById(R.id.description_text);
        description_button = view.findViewById(R.id.description_button);
        UIUtils.setOnClickListener(description_frame, v -> editDescription());

        photo_button = view.findViewById(R.id.photo_button);
        UIUtils.setOnClickListener(photo_button, v -> onPhotoButton());

        attach_button = view.findViewById(R.id.attach_button);
        UIUtils.setOnClickListener(attach_button, v -> attachPhotos());

        attachments_frame_view = view.findViewById(R.id.attachments_frame_view);
        photos_counter_textview = view.findViewById(R.id.photos_counter_textview);

        cancel_frame = view.findViewById(R.id.cancel_frame);
        UIUtils.setOnClickListener(cancel_frame, v -> dismiss());

        ok_frame= view.findViewById(R.id.ok_frame);
        UIUtils.setOnClickListener(ok_frame, v -> createPOIAndClose());
        ok_title_text_view = view.findViewById(R.id.ok_title_text_view);

        return view;
    }

    /**
     * Refreshing here also redraws the description and thumbnails each time the dialog comes back
     * to the front after another activity.
     */
    @Override public void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * The picker is shown if the user allows several photo apps or no default app is saved.
     * Otherwise the saved package is launched directly.
     */
    private void onPhotoButton() {
        if (Settings.get(getContext()).isMultiPhotoApps() || StringUtils.isNullOrBlank(Settings.get(getContext()).getPhotoDefaultApp())) {
            startSelectingPhotoApp();
        } else {
            startTakePhoto(Settings.get(getContext()).getPhotoDefaultApp());
        }
    }

    private void startSelectingPhotoApp() {
        getAvailableActivity(activity -> {
            SelectCameraAppDialogFragment dialog = new SelectCameraAppDialogFragment(true);
            // REQUEST_DIALOG_PHOTO_DEFAULT_APP is matched in onActivityResult, where the chosen
            // package arrives under "CAMERA_APP_PACKAGE_NAME".
            dialog.setTargetFragment(mThisForCallback, RequestCodes.REQUEST_DIALOG_PHOTO_DEFAULT_APP);
            dialog.show(activity.getSupportFragmentManager(), "CAMERA_APP_PACKAGE_NAME");
        });
    }


    /**
     * Photos go to the pictures directory. The suffix is added to the package name to build the
     * FileProvider authority used for the output URI.
     */
    private void startTakePhoto(String cameraAppPackageName) {
        getAvailableActivity(activity -> takePhoto(activity,
                BitmapUtils.BitmapSourceTypes.PICTURES_DIRECTORY,
                ".valnovex.phototracker.provider",
                cameraAppPackageName,
                new OnTakingPhoto() {
                    @Override
                    public void onStartingTakePhoto(String photoFileName) {
                        // The field is what REQUEST_PHOTO reads when the camera returns. The name
                        // is also kept in the arguments bundle.
                        mCurrentPhotoFileName = photoFileName;
                        if (Utils.isNull(getArguments())) {
                            setArguments(new Bundle());
                        }
                        getArguments().putString(EXTRA_CURRENT_PHOTO_FILE, photoFileName);
                    }
                }));
    }



    /**
     * Returns silently if there is no context, storage permission is not granted, or no file could
     * be made. Any exception, for example when the chosen package has no camera activity to handle
     * the intent, is logged and the user is sent to the camera-app picker instead.
     */
    private void takePhoto(Activity activity, BitmapUtils.BitmapSourceTypes bitmapSourceTypes, String authoritiesSuffix, String takePhotoWithAppName, OnTakingPhoto onTakingPhoto) {
        if (Utils.isNull(getContext())) {
            return;
        }
        if (!PermissionsHelper.checkStoragePermissions(activity)) {
            return;
        }
        try {
            final Intent photoCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String photoFileName = Track.getNewPhotoFileName();
            File photoFile = BitmapUtils.getFile(photoFileName, bitmapSourceTypes, activity);
            if (Utils.isNull(photoFile)) {
                return;
            }

            // The camera app gets a content URI rather than a file path, and writes the full-size
            // image into photoFile.
            Uri photoFileUri = GenericFileProvider.getUriForFile(activity, activity.getPackageName() + authoritiesSuffix, photoFile);
            photoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri);

            // Limits the intent to the chosen app. A null package leaves it open to any app that
            // can capture images.
            photoCaptureIntent.setPackage(takePhotoWithAppName);
            // This is started from the activity, so the result first reaches the activity. Case
            // REQUEST_PHOTO below sees it only if the result is passed on to this fragment.
            activity.startActivityForResult(photoCaptureIntent, RequestCodes.REQUEST_PHOTO);
            // The callback runs only after the start call returned without throwing, so a failed
            // launch never records a file name.
            if (!Utils.isNull(onTakingPhoto)) {
                onTakingPhoto.onStartingTakePhoto(photoFileName);
            }
        } catch (Exception e) {
            Log.e(TAG, "takePhoto: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            startSelectingPhotoApp();
        }
    }

    /**
     * The picker's result comes back as REQUEST_ATTACH_PHOTO, where both the single-URI and the
     * multi-item ClipData forms are handled.
     */
    private void attachPhotos() {
        getAvailableActivity(activity -> {
            AttachmentsHelper.browseImageFiles(activity, RequestCodes.REQUEST_ATTACH_PHOTO, true);
        });
    }

    /**
     * The titles depend only on mInputType. A null mode is not NEW, so it shows the edit and apply
     * strings.
     */
    @Override
    public void updateUI() {
        super.updateUI();


        UIUtils.setText(title_text_view, InputType.NEW.equals(mInputType) ? R.string.create_poi : R.string.edit_poi);
        UIUtils.setText(ok_title_text_view, InputType.NEW.equals(mInputType) ? R.string.create_poi_ok : R.string.apply_ok);

        if (Utils.isNull(mPOI)) {
            return;
        }
        UIUtils.setText(description_text, mPOI.getDescription());
        updateAttachmentsUI();
    }

    /**
     * Also called from asynchronous activity results, so it does nothing unless the fragment is
     * still attached with a context.
     */
    private void updateAttachmentsUI() {
        if (Utils.isNull(getContext())
                || !isAdded()) {
            return;
        }

        // The counter is hidden when the list is empty. With three photos it shows "3", formatted
        // by the integer formatter.
        UIUtils.setVisibility(photos_counter_textview, ListUtils.size(mPOI.getPhotoFiles()) > 0);
        UIUtils.setText(photos_counter_textview, DecimalUtils.getIntegerFormat().format(ListUtils.size(mPOI.getPhotoFiles())));

        // The strip is cleared first so that repeated refreshes do not stack duplicate thumbnails.
        attachments_frame_view.removeAllViews();
        // One listener serves all thumbnails. The view's tag, set to the photo name, tells the
        // pager which photo to open first.
        final View.OnClickListener onPhotoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isNull(mPOI)
                        || Utils.isNull(getContext())) {
                    return;
                }
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        Intent intent = TrackImagesPagerActivity.newIntentPOI(mPOI.getUUID(),
                                (ArrayList) mPOI.getPhotoFiles(),
                                (String)v.getTag(),
                                POIChangeDialogFragment.this.getContext());

                        // The pager returns the edited photo list under
                        // REQUEST_CODE_POI_IMAGES_PAGER.
                        activity.startActivityForResult(intent, RequestCodes.REQUEST_CODE_POI_IMAGES_PAGER);
                    }
                });
            }
        };

        for (TrackPhoto trackPhoto : mPOI.getPhotoFiles()) {
            // Inflated without a parent, so the layout params are supplied when the view is added
            // below.
            View photoView = getLayoutInflater().inflate(R.layout.list_item_poi_photo, null);
            photoView.setTag(trackPhoto.getName());
            UIUtils.setOnClickListener(photoView, onPhotoClickListener);

            ImageView photoView_photo_image = photoView.findViewById(R.id.track_photo_image);
            ViewGroup photoView_loading_photo_frame = photoView.findViewById(R.id.track_loading_photo_frame);

            // Loads a low-quality bitmap in the background, sized to the thumbnail, and uses the
            // loading frame while it works.
            AsyncBitmapLoadAndShowTask loadTask = new AsyncBitmapLoadAndShowTask(trackPhoto,
                    BitmapUtils.BitmapQuality.POOR,
                    photoView_photo_image,
                    DisplayMetricsUtils.convertDpToPixel(POI_PHOTO_SIZE),
                    getContext(),
                    photoView_loading_photo_frame, null);

            loadTask.executeAsync();

            // Each thumbnail is as wide as its content and fills the strip's height.
            FrameLayout.LayoutParams frameLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            attachments_frame_view.addView(photoView, frameLayoutParam);
        }
    }

    /**
     * Opens a text dialog filled with the description currently shown. OK stores the new text in
     * mPOI and redraws, and Cancel changes nothing.
     */
    private void editDescription() {
        if (Utils.isNull(getContext())) {
            return;
        }

        MessageUtils.showInputTextDialog(getString(R.string.create_poi), description_text.getText().toString(),
                getString(R.string.poi_hint), R.mipmap.ic_edit_gray, null, getContext(), new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String value) {
                        getAvailableActivity(new ActivityEnabledListener() {
                            @Override
                            public void onActivityEnabled(FragmentActivity activity) {
                                // Posting to the UI thread keeps the change to mPOI and the view
                                // refresh on the main thread, whichever thread the dialog callback
                                // runs on.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (Utils.isNull(mPOI)) {
                                            return;
                                        }
                                        mPOI.setDescription(value);
                                        updateUI();
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onCancelPressed() {
                    }
                });
    }

    /**
     * Only EDIT updates an existing row. NEW, or a null mode, inserts mPOI as a new row before the
     * result is set and the dialog closes.
     */
    private void createPOIAndClose() {
        if (InputType.EDIT.equals(mInputType)) {
            POIDbHelper.get(getContext()).update(mPOI);
        } else {
            POIDbHelper.get(getContext()).insert(mPOI);
        }
        setActivityResultOKAndClose();
    }

    /**
     * Four request codes are handled here and every other code is passed to the base class. The
     * branches for the photo pager and for attached photos return early when their data is
     * missing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RequestCodes.REQUEST_DIALOG_PHOTO_DEFAULT_APP :
                // A missing result or missing package key, as when the picker is closed without a
                // choice, starts nothing.
                if (Utils.isNull(data)
                        || Utils.isNull(data.getExtras())
                        || !data.getExtras().containsKey("CAMERA_APP_PACKAGE_NAME")) {
                    break;
                }
                startTakePhoto(data.getExtras().getString("CAMERA_APP_PACKAGE_NAME"));
                break;
            case RequestCodes.REQUEST_CODE_POI_IMAGES_PAGER :
                // If either the POI or the result intent is missing, the current photo list is
                // kept as it is.
                if (Utils.isNullVarArgs(mPOI, data)) {
                    return;
                }
                // The whole list is replaced by what the pager returns, so photos removed in the
                // pager are removed from the POI too.
                mPOI.setPhotoFiles(TrackImagesPagerActivity.getTrackPhotos(data));

                updateAttachmentsUI();
                break;
            case RequestCodes.REQUEST_PHOTO :
                // Handle the taken photo after the current UI work has finished
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Success is judged by whether the file exists, not by resultCode. If the
                        // camera was cancelled and wrote nothing, the pending name is cleared and
                        // no photo is added.
                        File file = FileUtils.getPhotoFile(mCurrentPhotoFileName, getContext());
                        if (Utils.isNull(file)
                                || !file.exists()) {
                            mCurrentPhotoFileName = null;
                            return;
                        }
                        // The photo is tagged with the dialog's map point when one was given, and
                        // otherwise with the POI's own location.
                        TrackPhoto trackPhotoObj = new TrackPhoto(mCurrentPhotoFileName,
                                !Utils.isNull(mGeoPoint) ? new TrackLocation(mGeoPoint) : mPOI.getTrackLocation());
                        mPOI.getPhotoFiles().add(trackPhotoObj);


                        // Scanning registers the new image with the media store so other apps can
                        // see it.
                        MediaScannerUtils.scanFileMedia(file.getAbsolutePath(), getContext());

                        updateAttachmentsUI();
                    }
                });
                break;
            case RequestCodes.REQUEST_ATTACH_PHOTO :
                // A cancelled picker returns no intent, and the strip is left as it is.
                if (Utils.isNull(data)) {
                    return;
                }
                // A multiple selection arrives as ClipData and is checked before the single
                // getData URI. Each URI is added to the POI's photo list with a location built
                // from the POI's stored coordinates.
                if (!Utils.isNull(data.getClipData())) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        if (!Utils.isNull(data.getClipData().getItemAt(i))) {
                            TrackUtils.attachPhotoFile(mPOI.getPhotoFiles(),
                                    data.getClipData().getItemAt(i).getUri(),
                                    new TrackLocation(mPOI.getLongitude(), mPOI.getLatitude()),
                                    getContext());
                        }
                    }
                } else if (!Utils.isNull(data.getData())) {
                    TrackUtils.attachPhotoFile(mPOI.getPhotoFiles(),
                            data.getData(),
                            new TrackLocation(mPOI.getLongitude(), mPOI.getLatitude()),
                            getContext());
                }

                updateAttachmentsUI();
                break;
            // Request codes not handled here, for example from a base-class flow, are passed on
            // unchanged.
            default :
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
