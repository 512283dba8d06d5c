/*
 * Draws a track, a planned route, photos, other users' tracks, POIs, Flickr photos and user
 * locations on a MapKit MapView inside a fragment, and fills in the UI hooks of
 * MapBaseRouteFragment for this map engine. onCreateView inflates the layout and gives each map
 * layer its own MapObjectCollection, so one layer can be cleared without touching the others.
 * onResume calls updateBitmapsUI, which redraws the track and registers the camera and input
 * listeners. After that, every camera change posts updateOtherMapDataUI, which stores the visible
 * bounds and restarts the searches for other tracks, POIs and Flickr photos. Taps on placemarks
 * and info windows all end in onMarkerClick, which picks a context menu or an activity from the
 * type of the object's user data; long taps open route menus anchored to a temporary 1x1 view.
 */
package valnovex.phototracker.maps.yandex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.logo.Alignment;
import com.yandex.mapkit.logo.HorizontalAlignment;
import com.yandex.mapkit.logo.VerticalAlignment;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.InputListener;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.map.VisibleRegion;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;
import com.yandex.runtime.ui_view.ViewProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.PermissionsLocationHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.POIListActivity;
import valnovex.phototracker.activity.TrackImagesPagerActivity;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.contextmenu.ContextMenuDialogFragment;
import valnovex.phototracker.contextmenu.MenuHelper;
import valnovex.phototracker.contextmenu.MenuObject;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.flickr.FlickrPhoto;
import valnovex.phototracker.flickr.FlickrPhotosHolder;
import valnovex.phototracker.flickr.FlickrSearchTask;
import valnovex.phototracker.flickr.OnFlickrSearchTaskCompleted;
import valnovex.phototracker.fragment.ActivityEnabledListener;
import valnovex.phototracker.fragment.MapBaseFragment;
import valnovex.phototracker.fragment.MapBaseRouteFragment;
import valnovex.phototracker.fragment.MapModes;
import valnovex.phototracker.fragment.OnMapSupportEditPOIPointCallback;
import valnovex.phototracker.fragment.OnMapSupportEditTrackPointsCallback;
import valnovex.phototracker.fragment.POIListFragment;
import valnovex.phototracker.maps.MapCommonUtils;
import valnovex.phototracker.maps.TrackMarkerInfoWindowStyleEnum;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.TrackPhotoAndTrackUUID;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserLocation;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.service.TrackerLocationServicesHelper;
import valnovex.phototracker.utils.AsyncBitmapLoaderForMapTask;
import valnovex.phototracker.utils.BaseActivity;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.GpsUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class MapYandexSupportFragment extends MapBaseRouteFragment {

    /**
     * Log tag for the errors caught in the try blocks below.
     */
    private final String TAG = "MapYandexSupport";
    /**
     * Assigned in onCreateView and null before that, which is why several methods check it before
     * drawing.
     */
    private MapView mMapView = null;
    /**
     * Current-location placemark, created lazily by updateCurrentLocationMarker and only moved
     * after that. It is added to the root map objects, not to a layer collection, so clearing a
     * layer never removes it.
     */
    private PlacemarkMapObject mLocationMarker;
    private final static int MAX_ZOOM_LEVEL = 19;
    private final static float CENTER_MAP_ZOOM_LEVEL = 14f;
    private ImageButton center_map_button;
    private ImageButton follow_me_button;
    private ImageButton zoom_out_button;
    private ImageButton zoom_in_button;
    private ImageButton map_layers;
    private ImageButton move_camera = null;
    private ImageButton sound_button;
    /**
     * Progress overlays, hidden in onCreateView; loading_tracks_progressbar_frame is shared by the
     * other-tracks and POI searches.
     */
    private ViewGroup loading_photos_progressbar_frame;
    private ViewGroup loading_flickr_photos_progressbar_frame;
    private ViewGroup loading_tracks_progressbar_frame;
    private ViewGroup loading_progressbar3_frame;
    /**
     * Avatars of other users' locations; updateUserLocationMarkers clears this collection and
     * fills it again on each call.
     */
    private MapObjectCollection mUserLocationsCollection;
    /**
     * Handed to the other-tracks search task along with mOtherTracksCollection, and cleared with
     * it when other tracks are switched off.
     */
    private final List<MapObject> mBufferMapObjects = new ArrayList<>();
    /**
     * The POI counterpart of mBufferMapObjects, cleared together with mPOIsCollection.
     */
    private final List<MapObject> mPOIBufferMapObjects = new ArrayList<>();
    /**
     * Holds the road polyline, the dashed connectors and the from, to and stop placemarks;
     * clearRouteMarkersUI empties all of it in one call.
     */
    private MapObjectCollection mRouteCollection;
    private MapObjectCollection mRoutePolylineCollection;
    /**
     * From and to placemarks; each create method removes the old one before adding a replacement.
     */
    private PlacemarkMapObject mRouteFromMarker;
    private PlacemarkMapObject mRouteToMarker;
    /**
     * Placemarks returned by addFlickrPhotos; null until the first non-empty Flickr result.
     */
    private List<PlacemarkMapObject> mFlickerMarkers = null;
    /**
     * Created on the first stop marker and reset to null by clearRouteMarkersUI.
     */
    private List<PlacemarkMapObject> mStopMarkers;
    private PlacemarkMapObject mMoveTrackPointReceiverOverlay = null;
    /**
     * Holds only the geo-marked location placemark, which updateGeoLocationMarker rebuilds on each
     * call.
     */
    private MapObjectCollection mCurrentGeoLocationCollection;
    private PlacemarkMapObject mCurrentGeoLocationMarker;
    /**
     * The running async searches. Each start method cancels the previous task of its kind before
     * creating a new one.
     */
    private FlickrSearchTask mFlickrSearchTask = null;
    private OtherTracksYandexSearchTask mOtherTracksSearchTask = null;
    private POIsYandexSearchTask mPOIsYandexSearchTask = null;
    private MapObjectCollection mPOIsCollection;
    private MapObjectCollection mOtherTracksCollection;
    private MapObjectCollection mStartAndEndMarkersCollection;
    private MapObjectCollection mPolylineMarkersCollection;
    private MapObjectCollection mDistanceMarkerCollection;
    private MapObjectCollection mFlickrMarkerCollection;
    /**
     * Info windows for tapped POIs and other tracks are drawn here, so closing every info window
     * just clears this collection.
     */
    private MapObjectCollection mInfoWindowCollection;
    private Polyline mMoveTrackPointPolyline;
    private PlacemarkMapObject mMoveTrackPointMarker;
    /**
     * Result of the last addTrackData call; updateOtherMapDataUI reads its distance markers on
     * every camera change.
     */
    private MapYandexTrackDescriptor mMapYandexTrackDescriptor;
    /**
     * One-shot flag. The first track redraw after onCreateView fits the camera to the track and
     * clears the flag, so later redraws keep the camera where the user left it.
     */
    boolean mMoveMapCamera = true;
    /**
     * Told about track changes when rollbackMoveTrackPointMode restores a point; every use checks
     * it for null first.
     */
    private OnMapSupportEditTrackPointsCallback mOnMapSupportCallback;
    private TrackMarkerInfoWindow mInfoWindow;
    private MapObject mMapInfoWindowObject;
    private POIMarkerInfoWindow mPOIInfoWindow;
    /**
     * Copy of the point being moved, its index in the track data (-1 means none) and a copy of the
     * last location used to create the location marker.
     */
    private TrackLocation mBackupMovePointTrackLocation;
    private int mMoveTrackPointIndex;
    private TrackLocation mPrevLocation;
    private boolean mMoveTrackPointStarted = false;
    /**
     * Single invisible anchor view for popup menus; each new anchor removes the previous one from
     * the map view.
     */
    private View tempPopupMenuParentView = null;

    /**
     * Lets anonymous listener classes pass the fragment itself, because inside them `this` refers
     * to the listener object.
     */
    private final MapYandexSupportFragment mThisForCallback = this;

    /**
     * The argument keys are the ones isReadonly reads back. The bundle is passed to
     * MapBaseFragment.newInstance together with the map mode before it is set on the new fragment.
     */
    public static MapYandexSupportFragment newInstance(UUID trackUUID, boolean readOnly,
                                                       MapModes mapMode) {

        Bundle args = new Bundle();
        args.putSerializable("MapBaseFragment.track_uuid", trackUUID);
        args.putBoolean("MapBaseFragment.read_only", readOnly);
        MapBaseFragment.newInstance(args, mapMode);

        MapYandexSupportFragment fragment = new MapYandexSupportFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Redraws only the track layers; the camera and the photo bitmaps are left as they are.
     */
    @Override
    public void updateContentUI() {
        reloadTrackData();
    }

    /**
     * Redraws the track and starts the live-track timer if needed. When mini photos are on, it
     * then loads the track's photo bitmaps in the background into the shared bitmap map and
     * redraws the track once loading completes; when they are off, it only invalidates the map. Of
     * the loader's callbacks, only onTaskCompleted does anything.
     */
    @Override
    public void updateBitmapsUI() {
        updateTrackDataUI();
        startLiveTrackTimerIfNeed();
        if (Settings.get(getContext()).isMapMiniPhotos()) {
            // Stays null when there is no track, and the loader receives that null list.
            ArrayList<TrackPhoto> tracksPhoto = null;
            if (!Utils.isNull(getTrack())) {
                tracksPhoto = new ArrayList<>(getTrack().getPhotoFiles());
            }
            AsyncBitmapLoaderForMapTask bitmapLoader = new AsyncBitmapLoaderForMapTask(tracksPhoto, getBitmapHashMap(), getContext(),
                    loading_photos_progressbar_frame,
                    new OnTaskFinished() {
                        @Override
                        public void onTaskCompleted(UploadTrackPhotoSupport result) {
                            updateTrackDataUI();
                            mMapView.postInvalidate();
                        }

                        @Override
                        public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> result) {}

                        @Override
                        public void onTaskFailed(String errorMessage) {}

                        @Override
                        public void onTaskGetCommentsCompleted(List<TrackComment> result) {}

                        @Override
                        public void onTaskGetLikesCompleted(List<TrackLike> result) {}
                });
            bitmapLoader.executeAsync();
        } else {
            mMapView.postInvalidate();
        }
    }

    @Override
    public void forceCameraMoveUI() {
        onCameraMove();
    }

    /**
     * Null locations are ignored. When bCheckZoom is true and the zoom is under 14, the camera
     * centres on the location and zooms in to 14; otherwise it centres and keeps the zoom. For
     * example, zoom 10 becomes 14 and zoom 16 stays 16. Both branches reset azimuth and tilt to 0
     * and animate for 0.3 s.
     */
    @Override
    public void posMapToTrackLocation(TrackLocation trackLocation, boolean bCheckZoom) {
        if (Utils.isNull(trackLocation)) {
            return;
        }

        if (bCheckZoom && mMapView.getMap().getCameraPosition().getZoom() < 14f) {
            // do zoom for location
            CameraPosition cameraPosition = mMapView.getMap().getCameraPosition();
            // The zoom-in branch returns here, so the zoom-keeping move below runs only when no
            // zoom change was needed.
            CameraPosition cameraPosition2 = new CameraPosition(new Point(trackLocation.getLatitude(), trackLocation.getLongitude()), 14,
                    0f, 0f);
            mMapView.getMap().move(
                    cameraPosition2,
                    new Animation(Animation.Type.SMOOTH, 0.3f),
                    null);
            return;
        }

        CameraPosition mapPosition = mMapView.getMap().getCameraPosition();
        CameraPosition map2Position = new CameraPosition(new Point(trackLocation.getLatitude(), trackLocation.getLongitude()),
                mapPosition.getZoom(), 0f, 0f);

        mMapView.getMap().move(
                map2Position,
                new Animation(Animation.Type.SMOOTH, 0.3f),
                null);
    }

    /**
     * MapKit needs the lifecycle forwarded: the factory and the view start after super.onStart
     * here and are stopped before super.onStop below.
     */
    @Override
    public void onStart() {
        super.onStart();
        MapKitFactory.getInstance().onStart();
        mMapView.onStart();
    }

    @Override
    public void onStop() {
        mMapView.onStop();
        MapKitFactory.getInstance().onStop();
        super.onStop();
    }

    /**
     * setRetainInstance keeps this fragment instance across activity recreation. MapKit is
     * initialized with the activity once getAvailableActivity supplies one, and the location
     * permissions are checked at the same time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                MapKitFactory.initialize(activity);
                // Checks location permission status
                PermissionsLocationHelper.checkLocationPermissions(activity);
            }
        });
    }

    private void refreshMapView() {
        if (Utils.isNull(mMapView)) {
            return;
        }

        mMapView.post(
                () -> mMapView.refreshDrawableState());
    }

    /**
     * Inflates the layout, creates one collection per layer and wires every map control button. It
     * ends by positioning the camera from the current GPS bounds and re-arming mMoveMapCamera, so
     * the first track load afterwards still fits the camera to the track.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {

        View view = inflater.inflate(getLayoutResourceId(), container, false);
        mMapView = (MapView) view.findViewById(R.id.yandex_map);
        // Moves the map logo to the bottom-left corner.
        mMapView.getMap().getLogo().setAlignment(new Alignment(HorizontalAlignment.LEFT, VerticalAlignment.BOTTOM));
        // Each layer gets its own collection, so the track, route, POI, Flickr, info-window and
        // location layers can each be cleared on their own.
        mFlickrMarkerCollection = mMapView.getMap().getMapObjects().addCollection();
        mPolylineMarkersCollection = mMapView.getMap().getMapObjects().addCollection();
        mStartAndEndMarkersCollection = mMapView.getMap().getMapObjects().addCollection();
        mDistanceMarkerCollection = mMapView.getMap().getMapObjects().addCollection();
        mOtherTracksCollection = mMapView.getMap().getMapObjects().addCollection();
        mPOIsCollection = mMapView.getMap().getMapObjects().addCollection();
        mInfoWindowCollection = mMapView.getMap().getMapObjects().addCollection();
        mRouteCollection = mMapView.getMap().getMapObjects().addCollection();
        mRoutePolylineCollection = mMapView.getMap().getMapObjects().addCollection();
        mCurrentGeoLocationCollection = mMapView.getMap().getMapObjects().addCollection();
        mUserLocationsCollection = mMapView.getMap().getMapObjects().addCollection();

        // All four progress overlays start hidden; the searches show them while they run.
        loading_photos_progressbar_frame = (ViewGroup) view.findViewById(R.id.loading_photos_progressbar_frame);
        UIUtils.setVisibility(loading_photos_progressbar_frame, false);
        loading_flickr_photos_progressbar_frame = (ViewGroup) view.findViewById(R.id.loading_flickr_photos_progressbar_frame);
        UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, false);
        loading_tracks_progressbar_frame = (ViewGroup) view.findViewById(R.id.loading_tracks_progressbar_frame);
        UIUtils.setVisibility(loading_tracks_progressbar_frame, false);
        loading_progressbar3_frame = (ViewGroup) view.findViewById(R.id.loading_progressbar3_frame);
        UIUtils.setVisibility(loading_progressbar3_frame, false);

        center_map_button = (ImageButton) view.findViewById(R.id.center_map_button);
        center_map_button.setOnClickListener(view1 -> {
            centerMapOnCurrentLocation();
        });

        // The button's selected state mirrors the follow-me setting. Turning follow-me on also
        // recentres the map right away; turning it off leaves the camera where it is.
        follow_me_button = (ImageButton) view.findViewById(R.id.follow_me_button);
        follow_me_button.setSelected(isFollowMeMap());
        follow_me_button.setOnClickListener(view1 -> {
            setFollowMeMap(!isFollowMeMap());
            if (isFollowMeMap()) {
                centerMapOnCurrentLocation();
            }
            follow_me_button.setSelected(isFollowMeMap());
        });

        // Keeps the current target and adds one zoom level (12 becomes 13), resetting azimuth and
        // tilt to 0.
        zoom_in_button = (ImageButton) view.findViewById(R.id.zoom_in_button);
        zoom_in_button.setOnClickListener(view1 -> {
            CameraPosition cameraPosition = mMapView.getMap().getCameraPosition();
            CameraPosition cameraPosition2 = new CameraPosition(cameraPosition.getTarget(), cameraPosition.getZoom() + 1,
                    0f, 0f);
            mMapView.getMap().move(
                    cameraPosition2,
                    new Animation(Animation.Type.SMOOTH, 0.3f),
                    null);
        });

        // The mirror of zoom in: one level down from the current zoom, on the same target.
        zoom_out_button = (ImageButton) view.findViewById(R.id.zoom_out_button);
        zoom_out_button.setOnClickListener(view1 -> {
            CameraPosition cameraPosition = mMapView.getMap().getCameraPosition();
            CameraPosition cameraPosition2 = new CameraPosition(cameraPosition.getTarget(), cameraPosition.getZoom() - 1,
                    0f, 0f);
            mMapView.getMap().move(
                    cameraPosition2,
                    new Animation(Animation.Type.SMOOTH, 0.3f),
                    null);
        });

        // The work is posted so the button has been laid out before getLocationOnScreen runs. The
        // menu opens 20 dp below the button's top edge on screen, 2 dp from the left.
        map_layers = (ImageButton) view.findViewById(R.id.map_layers);
        map_layers.setOnClickListener(view1 -> {
            map_layers.post(() -> {
                int[] pos = new int[2];
                map_layers.getLocationOnScreen(pos);
                showMapLayersMapMenu(pos[1] + DpToPxAndPxToDpUtils.convertDpToPixel(20), DpToPxAndPxToDpUtils.convertDpToPixel(2));
            });
        });

        // The layout may not contain this button, hence the null check. On the start screen with a
        // route that has roads, it fits the road; otherwise it fits the track.
        move_camera = (ImageButton) view.findViewById(R.id.move_camera);
        updateMoveCameraButtonState();
        if (!Utils.isNull(move_camera)) {
            move_camera.setOnClickListener(view1 -> {
                if (MapModes.START_SCREEN.equals(getMapMode()) && !Utils.isNull(getRoute()) &&
                        getRoute().isRoadsExists()) {
                    moveCameraToRouteRoadUI();
                } else {
                    MapYandexUtils.moveCameraToTrackData(mMapView, getTrack(), true, getContext());
                }
            });
        }

        // The sound setting is stored in Settings, and the button's selected state is refreshed
        // from it after every toggle.
        sound_button = (ImageButton) view.findViewById(R.id.sound_button);
        updateSoundButtonUI();
        sound_button.setSelected(Settings.get(getContext()).isSoundOnMap());
        sound_button.setOnClickListener(view1 -> {
            Settings.get(getContext()).setSoundOnMap(!Settings.get(getContext()).isSoundOnMap());
            sound_button.setSelected(Settings.get(getContext()).isSoundOnMap());
        });

        // The base class positions from GPS, then this class moves the camera to the resulting
        // bounds.
        posMapToCurrentGPSLocation();
        mMoveMapCamera = true;
        return view;
    }

    /**
     * Offers three engines in the order map-layers, OSM, Google; the indexes are counted from the
     * end, so with 3 items OSM is 1 and Google is 2, leaving the first item at 0. Choosing OSM or
     * Google saves the engine, marks the result as needing a restart, removes this fragment and
     * recreates the activity. Any other position just stores the engine used here.
     */
    public void showMapLayersMapMenu(int top, int left) {

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {

                List<MenuObject> menuObjects = new ArrayList<>();

                MenuObject yandexMenuObject = MenuHelper.getMenuObject(R.mipmap.ic_yandex_map, activity.getString(R.string.switch_to_yandex_map));
                menuObjects.add(yandexMenuObject);
                MenuObject openStreetMenuObject = MenuHelper.getMenuObject(R.mipmap.ic_openstreet_map, activity.getString(R.string.switch_to_open_street_map));
                menuObjects.add(openStreetMenuObject);
                MenuObject googleMenuObject = MenuHelper.getMenuObject(R.mipmap.ic_google_map, activity.getString(R.string.switch_to_google_map));
                menuObjects.add(googleMenuObject);

                // If an item is added before these, these two indexes must stay the last two
                // positions for the click handler to keep working.
                int openStreetIdx = menuObjects.size() - 2;
                int googleMapIdx = menuObjects.size() - 1;

                // Menu items are 56 high. The top and left arguments place the menu under the
                // layers button.
                ContextMenuDialogFragment dialogFragment = ContextMenuDialogFragment
                        .newInstance(MenuHelper.getMenuParams(menuObjects, 56,
                                MenuHelper.IMAGE_ITEM_SIZE_DEFAULT), true, false, false,
                                0, top, left, 0);

                dialogFragment.setItemClickListener((clickedView, position, isChecked) -> {
                    if (position == openStreetIdx) {
                        Settings.get(getContext()).setMapEngine(Settings.MapEngines.OPEN_STREET_MAP);
                    } else if (position == googleMapIdx) {
                        Settings.get(getContext()).setMapEngine(Settings.MapEngines.GOOGLE_MAP);
                    }
                    if (position == openStreetIdx || position == googleMapIdx) {
                        // The dialog is dismissed and this fragment removed before
                        // activity.recreate(), so neither survives into the recreated activity.
                        setActivityResultOKNeedRestart();
                        dialogFragment.dismiss();
                        if (activity instanceof BaseActivity) {
                            ((BaseActivity) activity).removeFragment(mThisForCallback);
                        }
                        activity.recreate();
                    } else {
                        Settings.get(getContext()).setMapEngine(Settings.MapEngines.YANDEX_MAP);
                    }
                });

                // Returns without showing the dialog when the activity is already finishing.
                if (activity.isFinishing()) {
                    return;
                }
                dialogFragment.show(getParentFragmentManager(), ContextMenuDialogFragment.TAG);
            }
        });
    }

    /**
     * In track view with a last recorded point, it centres on that point and never touches GPS.
     * Otherwise it needs location services to be on and a current fix; without one the camera does
     * not move.
     */
    @Override
    public void centerMapOnCurrentLocation() {

        if (getMapMode() == MapModes.TRACK_VIEW && !Utils.isNull(getTrack()) && !Utils.isNull(getTrack().getLastTrackItem())) {
            posMapToTrackLocation(getTrack().getLastTrackItem(), false);
            return;
        }

        if (!TrackerLocationServicesHelper.checkLocationServices(getContext(), false)) {
            return;
        }

        Location location = TrackerLocationServicesHelper.getCurrentGPSLocation(getContext(), this);
        if (Utils.isNull(location)) {
            return;
        }
        // TrackLocation takes longitude first, then latitude.
        TrackLocation trackLocation = new TrackLocation(location.getLongitude(), location.getLatitude());
        posMapToTrackLocation(trackLocation, false);
    }

    /**
     * Visible when a track is loaded, or on the start screen when the route already has roads,
     * which matches the two branches of the move_camera click handler.
     */
    @Override
    public void updateMoveCameraButtonState() {
        UIUtils.setVisibility(move_camera,!Utils.isNull(getTrack()) ||
                ( MapModes.START_SCREEN.equals(getMapMode()) && !Utils.isNull(getRoute()) &&
                        getRoute().isRoadsExists()));
    }

    /**
     * The base class computes the current bounds, and this override then moves the camera onto
     * them.
     */
    @Override
    protected void posMapToCurrentGPSLocation() {
        super.posMapToCurrentGPSLocation();

        moveCameraToCurrentBounds();
    }

    /**
     * A Float.MAX_VALUE z-index keeps the location marker above the other placemarks. It has to be
     * called again after layers are redrawn, and any exception is logged, not thrown.
     */
    private void upLocationMarker() {
        try {
            if (Utils.isNull(mLocationMarker)) {
                return;
            }

            mLocationMarker.setZIndex(Float.MAX_VALUE); // put location marker on top of other markers
        } catch (Exception e) {
            Log.e(TAG, "upLocationMarker: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * Without a map view it does nothing. With a track, it redraws and then posts the one-time
     * camera fit, a bounds/search refresh and the marker raise, so they run after the new objects
     * are in place. The camera and input listeners are registered at the end even when there is no
     * track; they are final fields, so the same instances are passed each time.
     */
    private void updateTrackDataUI() {
        if (Utils.isNull(mMapView)) {
            return;
        }
        if (!Utils.isNull(getTrack())) {
            reloadTrackData();
            mMapView.post(() -> {
                if (mMoveMapCamera) {
                    MapYandexUtils.moveCameraToTrackData(mMapView, getTrack(), false, getContext());
                    mMoveMapCamera = false;
                }
                onCameraMove();
                upLocationMarker();
            });
        }
        mMapView.getMap().addCameraListener(mCameraListener);
        mMapView.getMap().addInputListener(mInputListener);
    }

    /**
     * Popup menus need a View to anchor to, so it places a 1x1 view inside the map view at the
     * given screen point using FrameLayout margins rounded to whole pixels (x 120.6 becomes margin
     * 121). The previous anchor is removed first.
     */
    protected View getTempPopupParentMenuView(ScreenPoint screenPoint) {
        if (!Utils.isNull(tempPopupMenuParentView)) {
            mMapView.removeView(tempPopupMenuParentView);
        }
        tempPopupMenuParentView = new View(getContext());
        FrameLayout.LayoutParams viewGroup2 = new FrameLayout.LayoutParams(1, 1);
        viewGroup2.leftMargin = Math.round(screenPoint.getX());
        viewGroup2.topMargin = Math.round(screenPoint.getY());
        tempPopupMenuParentView.setVisibility(View.VISIBLE);
        mMapView.addView(tempPopupMenuParentView, viewGroup2);
        return tempPopupMenuParentView;
    }

    /**
     * Picks the drawing path from the map mode: the points editor has its own reload, and every
     * other mode uses the view reload.
     */
    private void reloadTrackData() {
        if (Utils.isNull(getTrack())) {
            return;
        }

        if (getMapMode() == MapModes.TRACK_POINTS_EDITOR) {
            reloadTrackEditData();
        } else {
            reloadTrackViewData();
        }
    }

    /**
     * Works on copies of the photo and location lists taken at the start. It clears the polyline,
     * start/end and distance collections before drawing again, so points are not drawn twice. The
     * flag passed to addTrackData is true only when viewing a track that is not online.
     */
    private void reloadTrackViewData() {

        if (Utils.isNull(getTrack()))
            return;

        ArrayList<TrackPhoto> tracksPhoto = null;
        if (!Utils.isNull(getTrack()) &&
                !Utils.isNull(getTrack().getPhotoFiles())) {
            tracksPhoto = new ArrayList<>(getTrack().getPhotoFiles());
        }
        ArrayList<TrackLocation> trackData = null;
        if (!Utils.isNull(getTrack()) &&
                !Utils.isNull(getTrack().getTrackData())) {
            trackData = new ArrayList<>(getTrack().getTrackData());
        }
        MapYandexUtils.clearTrackData(mMapView, mPolylineMarkersCollection, mStartAndEndMarkersCollection, mDistanceMarkerCollection);
        mMapYandexTrackDescriptor = MapYandexUtils.addTrackData(mMapView, mPolylineMarkersCollection, mDistanceMarkerCollection, mStartAndEndMarkersCollection, getTrack(), trackData,
                getMapMode() == MapModes.TRACK_VIEW && !getTrack().isOnline(), this, getContext());
        // Track photos get the shared tap listener, so tapping one reaches onMarkerClick with a
        // TrackPhoto.
        MapYandexUtils.addTrackPhotos(mMapView, tracksPhoto, getBitmapHashMap(), mMapObjectTapListener, getContext());
    }

    private void reloadTrackEditData() {

        if (Utils.isNull(getTrack()))
            return;
    }

    /**
     * Removes the previous from marker, then adds a 14 dp start icon centred on the point (anchor
     * 0.5, 0.5). If the bitmap can't be decoded, no new marker is added, but the old one has
     * already been removed.
     */
    @Override
    protected void createRouteFromMarker(GeoPoint routeFromPoint) {
        if (Utils.isNull(routeFromPoint) || Utils.isNull(getContext())) {
            return;
        }

        if (!Utils.isNull(mRouteFromMarker)) {
            mRouteCollection.remove(mRouteFromMarker);
        }

        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_start_point);
        bitmap = BitmapUtils.scaleToFitWidth(bitmap, DpToPxAndPxToDpUtils.convertDpToPixel(14));
        if (Utils.isNull(bitmap)) {
            return;
        }
        ImageProvider imageProvider = ImageProvider.fromBitmap(bitmap);
        mRouteFromMarker = mRouteCollection.addPlacemark(new Point(routeFromPoint.getLatitude(), routeFromPoint.getLongitude()), imageProvider);
        mRouteFromMarker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.5f)));
    }

    /**
     * Same replace-then-add steps with a 30 dp finish flag anchored at bottom-centre (0.5, 1), so
     * the base of the flag sits on the destination.
     */
    @Override
    protected void createRouteToMarker(GeoPoint routeToPoint) {
        if (Utils.isNull(routeToPoint) || Utils.isNull(getContext())) {
            return;
        }

        if (!Utils.isNull(mRouteToMarker)) {
            mRouteCollection.remove(mRouteToMarker);
        }

        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_finish_flag);
        bitmap = BitmapUtils.scaleToFitWidth(bitmap, DpToPxAndPxToDpUtils.convertDpToPixel(30));
        if (Utils.isNull(bitmap)) {
            return;
        }
        ImageProvider imageProvider = ImageProvider.fromBitmap(bitmap);
        mRouteToMarker = mRouteCollection.addPlacemark(new Point(routeToPoint.getLatitude(), routeToPoint.getLongitude()), imageProvider);
        mRouteToMarker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 1f)));
    }

    /**
     * Stop markers are added to the list, never replaced. Each one stores its Point as user data,
     * which mStopPointMarkerTapListener reads to open the stop menu at that spot.
     */
    @Override
    protected void createStopMarker(GeoPoint stopPoint) {
        if (Utils.isNull(stopPoint) || Utils.isNull(getContext())) {
            return;
        }

        if (Utils.isNull(mStopMarkers)) {
            mStopMarkers = new ArrayList<>();
        }

        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_start_point);
        bitmap = BitmapUtils.scaleToFitWidth(bitmap, DpToPxAndPxToDpUtils.convertDpToPixel(14));
        if (Utils.isNull(bitmap)) {
            return;
        }
        ImageProvider imageProvider = ImageProvider.fromBitmap(bitmap);
        PlacemarkMapObject placemarkMapObject = mRouteCollection.addPlacemark(new Point(stopPoint.getLatitude(), stopPoint.getLongitude()), imageProvider);
        placemarkMapObject.setUserData(MapYandexUtils.geoPointToPoint(stopPoint));
        placemarkMapObject.addTapListener(mStopPointMarkerTapListener);
        mStopMarkers.add(placemarkMapObject);
    }

    /**
     * Clears the base route state first, then both route collections.
     */
    @Override
    public void clearRoutes() {
        super.clearRoutes();
        clearRouteMarkersUI();
        clearRoutesUI();
    }

    /**
     * Dropping the references together with clear() stops the create methods from later removing
     * placemarks that are already gone.
     */
    private void clearRouteMarkersUI() {
        mRouteCollection.clear();
        mRouteFromMarker = null;
        mRouteToMarker = null;
        mStopMarkers = null;
    }

    private void clearRoutesUI() {
        mRoutePolylineCollection.clear();
    }

    /**
     * Draws a dashed connector between a route endpoint and the nearest end of the road, in the
     * connector colour with no alpha mask.
     */
    private void createConnectPolyline(Point start, Point end) {
        Polyline connectPolyline = new Polyline();
        connectPolyline = new Polyline(ListUtils.createObjectList(start, end));
        PolylineMapObject polylineMapObject = mRouteCollection.addPolyline(connectPolyline);
        initRoutePolyline(polylineMapObject, R.color.route_connector_color, 0);
    }

    /**
     * The resource colour is ORed with colorMask. For example, 0x000000FF | 0x88000000 gives
     * 0x880000FF, while an opaque colour keeps its 0xFF alpha. Lines are 5 px wide, with 40 px
     * dashes offset by 20.
     */
    private void initRoutePolyline(PolylineMapObject polylineMapObject, int resColorId, int colorMask) {
        if (Utils.isNull(getContext()) || Utils.isNull(polylineMapObject)) {
            return;
        }

        polylineMapObject.setStrokeColor(ContextCompat.getColor(getContext(), resColorId) | colorMask);
        polylineMapObject.setStrokeWidth(5.0f);
        polylineMapObject.setDashLength(40.0f);
        polylineMapObject.setDashOffset(20.0f);
    }

    /**
     * Needs a route with a current road. On the UI thread it clears the route layers, draws the
     * road polyline from the RoadManager overlay points, joins the route's from point to the first
     * road point and the last road point to the to point, then adds the from, to and stop markers.
     */
    @Override
    public void drawRoadUI(boolean moveCamera) {
        if (Utils.isNull(getRoute()) || Utils.isNull(getContext()))
            return;

        Road road = getRoute().getCurrentRoad();

        if (Utils.isNull(road)) {
            return;
        }

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {

                activity.runOnUiThread(() -> {

                    // The clears must come before any drawing, because clearRouteMarkersUI empties
                    // mRouteCollection, and the road polyline and connectors are added to that
                    // same collection.
                    clearRoutesUI();
                    clearRouteMarkersUI();
                    List<LatLng> roadLatLng = MapCommonUtils.convertGeoPoint2LatLngList(RoadManager.buildRoadOverlay(road).getActualPoints());
                    Polyline polyline = new Polyline(MapYandexUtils.getLatLngAsPoints(roadLatLng));
                    PolylineMapObject polylineMapObject = mRouteCollection.addPolyline(polyline);
                    initRoutePolyline(polylineMapObject, R.color.route_color, 0x88000000);

                    createConnectPolyline(MapYandexUtils.getLatLngAsPoint(MapCommonUtils.convertGeoPoint2LatLng(getRoute().getRouteFromPoint())),
                            MapYandexUtils.getLatLngAsPoint(ListUtils.getFirst(roadLatLng)));
                    createConnectPolyline(MapYandexUtils.getLatLngAsPoint(MapCommonUtils.convertGeoPoint2LatLng(getRoute().getRouteToPoint())),
                            MapYandexUtils.getLatLngAsPoint(ListUtils.getLast(roadLatLng)));

                    createRouteFromMarker(getRoute().getRouteFromPoint());
                    createRouteToMarker(getRoute().getRouteToPoint());
                    if (!Utils.isNull(getRoute().getStopPoints())) {
                        for (GeoPoint stopPoint : getRoute().getStopPoints()) {
                            createStopMarker(stopPoint);
                        }
                    }
                    mMapView.invalidate();
                    // The camera moves only when the caller asks for it, so redrawing a route does
                    // not pull the view away.
                    if (moveCamera) {
                        moveCameraToRouteRoad(road);
                    }
                });
            }
        });
    }

    /**
     * Converts the road's bounding box into south-west and north-east corners and fits the camera
     * to them; a missing map view or road does nothing.
     */
    @Override
    protected void moveCameraToRouteRoad(Road road) {
        if (Utils.isNullVarArgs(mMapView, road)) {
            return;
        }

        LatLng southwest = new LatLng(road.mBoundingBox.getLatSouth(),
                road.mBoundingBox.getLonWest());
        LatLng northeast = new LatLng(road.mBoundingBox.getLatNorth(),
                road.mBoundingBox.getLonEast());
        MapYandexUtils.moveCameraToPoints(mMapView, southwest, northeast);

    }

    public void setMoveTrackPointStarted(boolean moveTrackPointStarted) {
        this.mMoveTrackPointStarted = moveTrackPointStarted;
    }

    public boolean isMoveTrackPointStarted() {
        return mMoveTrackPointStarted;
    }

    /**
     * Fires on every camera change, whatever the reason and whether or not the movement has
     * finished, so a pan produces many refreshes.
     */
    private final CameraListener mCameraListener = new CameraListener() {
        @Override
        public void onCameraPositionChanged(Map map,
                                            CameraPosition cameraPosition,
                                            CameraUpdateReason reason,
                                            boolean finished) {
            onCameraMove();
        }
    };

    /**
     * Posts the same runnable instance to the view's message queue, so the refresh runs on the UI
     * thread after the current event.
     */
    private void onCameraMove() {
        if (Utils.isNull(mMapView)) {
            return;
        }
        mMapView.post(mRunnableOnCameraMove);
    }

    private final Runnable mRunnableOnCameraMove = () -> updateOtherMapDataUI();

    /**
     * When other tracks are hidden, it clears the layer, its buffer and the spinner, then returns.
     * Otherwise it cancels any previous search and shows the spinner only when bounds are known;
     * the task's completion callback hides it again.
     */
    private void startOtherTracksSearch() {

        if (!isShowOtherTracks()) {
            mOtherTracksCollection.clear();
            mBufferMapObjects.clear();
            UIUtils.setVisibility(loading_tracks_progressbar_frame, false);
            return;
        }

        cancelOtherTracksOpenStreetSearchTask();

        UIUtils.setVisibility(loading_tracks_progressbar_frame, false);
        if (!Utils.isNull(getCurrentBounds())) {

            UIUtils.setVisibility(loading_tracks_progressbar_frame, true);
            mOtherTracksSearchTask = new OtherTracksYandexSearchTask(mMapView, mOtherTracksCollection, mInfoWindowCollection, mBufferMapObjects, getTrack(),
                    mThisForCallback, getCurrentPageItemContent(), getContext(), mMapObjectTapListener, mMapObjectOtherTrackTapListener,
                    () -> UIUtils.setVisibility(loading_tracks_progressbar_frame, false));
            mOtherTracksSearchTask.executeAsync(getCurrentBounds());
        }
    }

    /**
     * Cancels with interruption and drops the reference, so a later start always builds a new
     * task.
     */
    private void cancelOtherTracksOpenStreetSearchTask() {
        if (!Utils.isNull(mOtherTracksSearchTask)) {
            mOtherTracksSearchTask.cancel(true);
            mOtherTracksSearchTask = null;
        }
    }

    /**
     * Uses the same isShowOtherTracks switch and the same spinner frame as the other-tracks
     * search, but fills the POI collection and the POI buffer.
     */
    private void startPOISearch() {

        if (!isShowOtherTracks()) {
            mPOIsCollection.clear();
            mPOIBufferMapObjects.clear();
            UIUtils.setVisibility(loading_tracks_progressbar_frame, false);
            return;
        }

        cancelPOIsOpenStreetSearchTask();

        UIUtils.setVisibility(loading_tracks_progressbar_frame, false);
        if (!Utils.isNull(getCurrentBounds())) {

            UIUtils.setVisibility(loading_tracks_progressbar_frame, true);
            mPOIsYandexSearchTask = new POIsYandexSearchTask(mMapView, mPOIsCollection, mInfoWindowCollection, mPOIBufferMapObjects,
                    mThisForCallback, getContext(), mMapObjectPOITapListener,
                    () -> UIUtils.setVisibility(loading_tracks_progressbar_frame, false));
            mPOIsYandexSearchTask.executeAsync(getCurrentBounds());
        }
    }

    private void cancelPOIsOpenStreetSearchTask() {
        if (!Utils.isNull(mPOIsYandexSearchTask)) {
            mPOIsYandexSearchTask.cancel(true);
            mPOIsYandexSearchTask = null;
        }
    }

    @Override
    public void setMapSupportEditPOIPointCallback(OnMapSupportEditPOIPointCallback callback) {
    }

    /**
     * When Flickr photos are off, it calls updatePhotoFlickrUI(null), which clears the holder and
     * the markers. Otherwise it cancels any running search and queries the south-west and
     * north-east corners of the current bounds; a finished task draws the results, and a cancelled
     * one only hides the spinner.
     */
    private void startFlickrSearch() {
        if (!isFlickrShowPhotos()) {
            updatePhotoFlickrUI(null);
            return;
        }

        if (!Utils.isNull(mFlickrSearchTask)) {
            mFlickrSearchTask.cancel(true);
            mFlickrSearchTask = null;
        }
        if (!Utils.isNull(getCurrentBounds())) {
            UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, true);
            mFlickrSearchTask = new FlickrSearchTask(getContext(), new OnFlickrSearchTaskCompleted() {
                @Override
                public void onTaskCompleted(List<FlickrPhoto> flickrPhotos) {
                    updatePhotoFlickrUI(flickrPhotos);
                    mFlickrSearchTask = null;
                }

                @Override
                public void onTaskCancelled() {
                    UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, false);
                }
            });
            mFlickrSearchTask.executeAsync(new LatLng(getCurrentBounds().southwest.latitude, getCurrentBounds().southwest.longitude),
                    new LatLng(getCurrentBounds().northeast.latitude, getCurrentBounds().northeast.longitude));
        }
    }

    /**
     * Stores the photos in FlickrPhotosHolder first, even if the map view is gone, because
     * onMarkerClick reads the holder when a photo is tapped. Then it clears the old markers and
     * adds new ones only for a non-empty list.
     */
    private void updatePhotoFlickrUI(List<FlickrPhoto> photos) {
        FlickrPhotosHolder.get().setFlickrPhotos(photos);
        if (Utils.isNull(mMapView)) {
            return;
        }

        if (!Utils.isNull(mFlickrMarkerCollection)) {
            mFlickrMarkerCollection.clear();
        }

        ListUtils.clear(mFlickerMarkers);
        if (!Utils.isNull(FlickrPhotosHolder.get().getFlickrPhotos()) &&
                FlickrPhotosHolder.get().getFlickrPhotos().size() > 0) {
            mFlickerMarkers = MapYandexUtils.addFlickrPhotos(mMapView, mFlickrMarkerCollection, FlickrPhotosHolder.get().getFlickrPhotos(), mMapObjectTapListener,
                    getContext());
            upLocationMarker();
        }
        mMapView.postInvalidate();
        UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, false);
    }

    /**
     * A plain tap closes the info windows. A long tap converts the world point to screen
     * coordinates, anchors a popup there and opens the route context menu for that position.
     */
    private final InputListener mInputListener = new InputListener() {
        @Override
        public void onMapTap(Map map, Point point) {
            closeAllInfoWindows();
        }

        @Override
        public void onMapLongTap(Map map, Point point) {
            ScreenPoint screenPointF = mMapView.getMapWindow().worldToScreen(point);
            View popUp = getTempPopupParentMenuView(screenPointF);
            showContextMenuRoute(MapYandexUtils.pointToGeoPoint(point), popUp);
            closeAllInfoWindows();
        }
    };

    private void closeAllInfoWindows() {
        if (Utils.isNull(mInfoWindowCollection)) {
            return;
        }
        mInfoWindowCollection.clear();
    }

    /**
     * Shared by most placemarks and by every info window: it forwards the user data to
     * onMarkerClick and returns true to mark the tap as handled.
     */
    private final MapObjectTapListener mMapObjectTapListener = new MapObjectTapListener() {
        @Override
        public boolean onMapObjectTap(MapObject mapObject, Point point) {
            mThisForCallback.onMarkerClick(mapObject.getUserData());
            return true;
        }
    };

    /**
     * Ignores anything whose user data is not a POI, returning false so the tap is not marked
     * handled. Otherwise it shows a POI info window and gives the window object the POI as user
     * data plus the shared listener, so tapping the window opens the POI list.
     */
    private final MapObjectTapListener mMapObjectPOITapListener = new MapObjectTapListener() {
        @Override
        public boolean onMapObjectTap(MapObject mapObject, Point point) {
            Object userData = mapObject.getUserData();
            if (Utils.isNull(getContext()) || Utils.isNull(userData) || !(userData instanceof POI)) {
                return false;
            }

            POI poi = (POI) userData;
            mPOIInfoWindow = new POIMarkerInfoWindow(poi.getUUID(), mInfoWindowCollection, mThisForCallback, getContext());
            mMapInfoWindowObject = mPOIInfoWindow.showInfoWindow(true);
            if (Utils.isNull(mMapInfoWindowObject)) {
                return false;
            }
            mMapInfoWindowObject.setUserData(poi);
            // taps on the info window are handled as marker clicks
            mMapInfoWindowObject.addTapListener(mMapObjectTapListener);
            return true;
        }
    };

    /**
     * Takes the info window's position from the descriptor when it has one, or else from the tap
     * point (longitude first). The flag passed to showInfoWindow says which of the two was used.
     * The window's user data is the track UUID, so tapping it opens that track's list.
     */
    private final MapObjectTapListener mMapObjectOtherTrackTapListener = new MapObjectTapListener() {
        @Override
        public boolean onMapObjectTap(MapObject mapObject, Point point) {
            Object userData = mapObject.getUserData();
            if (Utils.isNull(getContext()) || Utils.isNull(userData) || !(userData instanceof MapYandexMapObjectDescriptor)) {
                return false;
            }

            MapYandexMapObjectDescriptor mapYandexMapObjectDescriptor = (MapYandexMapObjectDescriptor) userData;
            mInfoWindow = new TrackMarkerInfoWindow(mapYandexMapObjectDescriptor.getTrackUUID(), null, mInfoWindowCollection,
                    TrackMarkerInfoWindowStyleEnum.OTHER_TRACK,
                    !Utils.isNull(mapYandexMapObjectDescriptor.getTrackLocation())  ?
                            mapYandexMapObjectDescriptor.getTrackLocation() :
                            new TrackLocation(point.getLongitude(), point.getLatitude()),
                    mThisForCallback, getContext());
            mMapInfoWindowObject = mInfoWindow.showInfoWindow(!Utils.isNull(mapYandexMapObjectDescriptor.getTrackLocation()));
            if (Utils.isNull(mMapInfoWindowObject)) {
                return false;
            }
            mMapInfoWindowObject.setUserData(mapYandexMapObjectDescriptor.getTrackUUID());
            // taps on the info window are handled as marker clicks
            mMapInfoWindowObject.addTapListener(mMapObjectTapListener);
            return true;
        }
    };

    /**
     * Dispatches on the runtime type of the user data. A TrackLocation opens the geo-location menu
     * at its screen point; a POI opens the POI list; a UUID opens the track list; a FlickrPhoto
     * opens the Flickr pager; a TrackPhoto opens this track's photo pager; a
     * TrackPhotoAndTrackUUID opens another track's pager. Null and any other type are ignored.
     */
    public void onMarkerClick(Object userData) {

        if (Utils.isNull(userData)) {
            return;
        }

        if (userData instanceof TrackLocation) {
            TrackLocation trackLocation = (TrackLocation) userData;
            // A popup anchor is created at the marker's screen position, because the context menu
            // needs a View to attach to.
            ScreenPoint mapPoint = mMapView.getMapWindow().worldToScreen(new Point(trackLocation.getLatitude(), trackLocation.getLongitude()));
            View tempPopupMenuParentView = getTempPopupParentMenuView(mapPoint);
            showContextMenuGeoLocationMarker(trackLocation.toGeoPoint(), tempPopupMenuParentView);
        } else if (userData instanceof POI) {
            POI poi = (POI) userData;

            Intent i = POIListActivity.newIntent(POIListFragment.Modes.CUSTOM_POI, poi.getUUID(), getContext());
            if (getContext() instanceof Activity) {
                Activity activity = (Activity) getContext();
                // REQUEST_POI_LIST is not handled in this class's onActivityResult, so an OK result
                // goes to the base class.
                activity.startActivityForResult(i, RequestCodes.REQUEST_POI_LIST);
            } else {
                UIUtils.startActivity(i, getContext());
            }
            closeAllInfoWindows();
        } else if (userData instanceof UUID) {
            Intent i = TrackListActivity.newIntent((UUID) userData, getContext());
            UIUtils.startActivity(i, getContext());
            closeAllInfoWindows();
        } else if (userData instanceof FlickrPhoto) {
            // Opens the pager at the tapped photo's name, but only while the holder still has
            // photos. The current track's UUID is passed, or null when there is no track.
            FlickrPhoto mapYandexMapObjectDescriptor = (FlickrPhoto) userData;

            if (!Utils.isNull(FlickrPhotosHolder.get().getFlickrPhotos()) &&
                    !FlickrPhotosHolder.get().getFlickrPhotos().isEmpty()) {
                Intent i = TrackImagesPagerActivity.newIntentFlickr(!Utils.isNull(getTrack())?getTrack().getUUID() :
                        null, mapYandexMapObjectDescriptor.getName(), getContext());
                UIUtils.startActivity(i, getContext());
            }
        } else if (userData instanceof TrackPhoto) {
            TrackPhoto trackPhoto = (TrackPhoto) userData;

            // Starts the pager for a result, so edits come back through onActivityResult, which
            // puts the returned photo list into the track.
            if (!Utils.isNull(getTrack()) && !Utils.isNull(getTrack().getPhotoFiles()) &&
                    !getTrack().getPhotoFiles().isEmpty()) {
                // REQUEST_CODE_IMAGES_PAGER returns the edited photo list, which onActivityResult
                // puts back into the track.
                Intent i = TrackImagesPagerActivity.newIntent(getTrack().getUUID(), (ArrayList<TrackPhoto>) getTrack().getPhotoFiles(),
                        trackPhoto.getName(), isReadonly(), getContext());
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        activity.startActivityForResult(i, RequestCodes.REQUEST_CODE_IMAGES_PAGER);
                    }
                });
            }
        } else if (userData instanceof TrackPhotoAndTrackUUID) {

            // Loads the other track from the local database; when it is not there, nothing
            // happens.
            TrackPhotoAndTrackUUID trackPhotoAndTrackUUID = (TrackPhotoAndTrackUUID)userData;
            Track otherTrack = TrackDbHelper.get(getContext()).getTrack(trackPhotoAndTrackUUID.getTrackUUID());
            if (!Utils.isNull(otherTrack)) {
                User currUser = CurrentUser.get(getContext()).getCurrentUser();
                // Read-only unless a current user exists and owns the track. For example, with no
                // logged-in user, bReadOnly is true.
                boolean bReadOnly = !(!Utils.isNull(currUser) && currUser.getUUID().equals(otherTrack.getUserUUID()));
                Intent i = TrackImagesPagerActivity.newIntent(otherTrack.getUUID(), (ArrayList<TrackPhoto>) otherTrack.getPhotoFiles(),
                        trackPhotoAndTrackUUID.getTrackPhoto().getName(), bReadOnly, getContext());
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        activity.startActivityForResult(i, RequestCodes.REQUEST_CODE_IMAGES_PAGER);
                    }
                });
            }
        }
    }

    /**
     * Redraws the track and photos on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateBitmapsUI();
    }

    /**
     * Stops GPS updates for this fragment and cancels the other-tracks search before pausing.
     */
    @Override
    public void onPause() {
        TrackerLocationServicesHelper.turnOffGPSLocation(getContext(), this);
        cancelOtherTracksOpenStreetSearchTask();
        super.onPause();
    }

    private int getLayoutResourceId() {
        return R.layout.fragment_map_yandex;
    }

    /**
     * Without arguments the map is treated as read-only. The key matches the one newInstance
     * writes.
     */
    private boolean isReadonly() {
        if (Utils.isNull(getArguments())) {
            return true; // default
        }
        return getArguments().getBoolean("MapBaseFragment.read_only");
    }

    /**
     * Any result other than RESULT_OK is dropped, including for request codes the base class
     * handles. An OK result from the photo pager replaces the track's photo list, redraws it and
     * reports OK to the hosting activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case RequestCodes.REQUEST_CODE_IMAGES_PAGER:
                if (!Utils.isNull(getTrack()) && !Utils.isNull(data)) {
                    getTrack().setPhotoFiles(TrackImagesPagerActivity.getTrackPhotos(data));
                    updateBitmapsUI();
                    setActivityResultOK();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Request code 1 is handled here by doing nothing; every other code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Rebuilds the user-location layer from scratch. Each user gets a 40 dp circular avatar, or
     * the default 32 dp avatar icon when that fails. A user with neither bitmap is skipped, and
     * markers are anchored at bottom-centre with the UserLocation as user data.
     */
    @Override
    public void updateUserLocationMarkers(List<UserLocation> userLocations) {
        if (Utils.isNull(getContext())) {
            return;
        }

        if (!Utils.isNull(mUserLocationsCollection)) {
            mUserLocationsCollection.clear();
        }

        for (UserLocation userLocation: userLocations) {

            User user = UserDbHelper.get(getContext()).getUserById(userLocation.getUserUUID());

            Bitmap userImage = UserAvatarHelper.getAvatarImage(user, getContext());
            Bitmap userBitmap = BitmapUtils.scaleToFitWidth(BitmapUtils.getCircleBitmap(userImage), DpToPxAndPxToDpUtils.convertDpToPixel(40));
            if (Utils.isNull(userBitmap)) {
                userBitmap = BitmapUtils.scaleToFitWidth(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_avatar),
                        DpToPxAndPxToDpUtils.convertDpToPixel(32));
            }

            if (Utils.isNull(userBitmap)) {
                continue;
            }

            ImageProvider imageProvider = ImageProvider.fromBitmap(userBitmap);
            PlacemarkMapObject placemark = mUserLocationsCollection.addPlacemark(new Point(userLocation.getLatitude(), userLocation.getLongitude()), imageProvider);
            placemark.setUserData(userLocation);
            placemark.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 1f)));

            mMapView.postInvalidate();
        }

    }

    /**
     * Converts the location through the base class; a missing context or location returns. The
     * marker is created on the first call, except in track view for a track that is not online,
     * and later calls only move it. When follow-me is on, the camera recentres on every update.
     * Exceptions are logged.
     */
    @Override
    protected void updateCurrentLocationMarker(Location location) {
        try {
            TrackLocation trackLocation = getTrackLocationByLocation(location);
            if (Utils.isNull(getContext()) || Utils.isNull(trackLocation)) {
                return;
            }
            if (Utils.isNull(mLocationMarker)) {
                // do not display location in track view mode for a finished track
                if (!MapModes.TRACK_VIEW.equals(getMapMode()) || getTrack().isOnline()) {

                    Bitmap bitmap = null;
                    User user = null;
                    // define bitmap
                    if (!Utils.isNull(getTrack()) && getTrack().isOnline() && MapModes.TRACK_VIEW.equals(getMapMode())) {
                        user = UserDbHelper.get(getContext()).getUserById(getTrack().getUserUUID());
                        bitmap = BitmapUtils.scaleToFitWidth(BitmapUtils.getCircleBitmap(UserAvatarHelper.getAvatarImage(user, getContext())), DpToPxAndPxToDpUtils.convertDpToPixel(40));
                    }
                    if (Utils.isNull(bitmap)) {
                        bitmap = BitmapUtils.scaleToFitWidth(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_my_location), DpToPxAndPxToDpUtils.convertDpToPixel(32));
                    }
                    if (Utils.isNull(bitmap)) {
                        return;
                    }
                    ImageProvider imageProvider = ImageProvider.fromBitmap(bitmap);
                    mLocationMarker = mMapView.getMap().getMapObjects().addPlacemark(new Point(trackLocation.getLatitude(), trackLocation.getLongitude()), imageProvider);
                    mLocationMarker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 1f)));

                    View customView = new TextView(getContext());
                    ((TextView)customView).setText(String.format("%s", GpsUtils.formatGoogleMap(trackLocation.getLatitude(), trackLocation.getLongitude(), true)));

                    ViewProvider viewProvider = new ViewProvider(customView);
                    customView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    mMapView.postInvalidate();

                    // Copies the location that created the marker; the copy is taken only here,
                    // not on later moves.
                    mPrevLocation = new TrackLocation(trackLocation);
                }
            } else {
                mLocationMarker.setGeometry(new Point(trackLocation.getLatitude(), trackLocation.getLongitude()));
           }
            if (isFollowMeMap()) {
                posMapToTrackLocation(trackLocation, false);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateCurrentLocationMarker: "  + e.getMessage() + "\n" +  Debug.getStackTrace(e));
        }
    }

    /**
     * The visibility change is run on the UI thread, so this can be called from background
     * callbacks.
     */
    @Override
    protected void updateLiveProgressUI(boolean bVisible) {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {

                activity.runOnUiThread(() -> UIUtils.setVisibility(loading_progressbar3_frame, bVisible));
            }
        });

    }

    /**
     * On the UI thread it redraws the track and plays the sound for an online track being viewed.
     * It then refreshes the location marker, raises it above the redrawn layers, updates the sound
     * button and invalidates the map.
     */
    @Override
    protected void updateMapDataUI() {

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {

                activity.runOnUiThread(() -> {
                    reloadTrackData();

                    if (MapModes.TRACK_VIEW.equals(getMapMode()) && getTrack().isOnline()) {
                        playSoundIfNeed(getTrack());
                    }
                    updateCurrentLocationMarker(null);
                    upLocationMarker();
                    updateSoundButtonUI();
                    mMapView.invalidate();
                });
            }
        });

    }

    /**
     * Builds bounds from the visible region's bottom-left and top-right corners. They replace the
     * stored bounds only when they differ from it and from MapCommonUtils.MAP_ZERO_BOUNDS. Outside
     * the points editor, the three searches restart on every call, even when the bounds did not
     * change, and the track's distance markers are updated.
     */
    @Override
    public void updateOtherMapDataUI() {

        VisibleRegion visibleRegion = mMapView.getMap().getVisibleRegion();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(visibleRegion.getBottomLeft().getLatitude(), visibleRegion.getBottomLeft().getLongitude()))
                .include(new LatLng(visibleRegion.getTopRight().getLatitude(), visibleRegion.getTopRight().getLongitude()));
        LatLngBounds latLngBounds = builder.build();
        if (!latLngBounds.equals(MapCommonUtils.MAP_ZERO_BOUNDS) && !latLngBounds.equals(getCurrentBounds())) {
            setCurrentBounds(latLngBounds);
        }

        if (!MapModes.TRACK_POINTS_EDITOR.equals(getMapMode())) {
            startOtherTracksSearch();
            startPOISearch();
            startFlickrSearch();

            if (!Utils.isNull(mMapYandexTrackDescriptor)) {
                MapYandexUtils.updateDistanceMarkers(mMapYandexTrackDescriptor.getDistanceMarkers(), mMapView, getContext());
            }
        }
    }

    /**
     * The sound toggle appears in track view, or while recording an online track.
     */
    private void updateSoundButtonUI() {
        UIUtils.setVisibility(sound_button, MapModes.TRACK_VIEW.equals(getMapMode()) ||
                (MapModes.TRACK_RECORD.equals(getMapMode()) && !Utils.isNull(getTrack()) && getTrack().isOnline()));
    }

    /**
     * Keeps the moved point as it is, resets the move state and redraws.
     */
    @Override
    public void commitMoveTrackPointMode() {
        clearMovingState();
        updateContentUI();
    }

    /**
     * Writes the backup point back only when a backup exists, the index is inside the track data
     * and the stored point differs from it. For example, index 3 in a 10-point track with a
     * changed point gets restored and the callback is told. In every case the move state is reset
     * and the track redrawn.
     */
    @Override
    public void rollbackMoveTrackPointMode() {
        if (!Utils.isNull(mBackupMovePointTrackLocation) && !Utils.isNull(getTrack()) &&
                !Utils.isNull(getTrack().getTrackData()) && mMoveTrackPointIndex >= 0 &&
                mMoveTrackPointIndex < getTrack().getTrackData().size() && !mBackupMovePointTrackLocation.equals(getTrack().getTrackData().get(mMoveTrackPointIndex))) {
            getTrack().getTrackData().set(mMoveTrackPointIndex, mBackupMovePointTrackLocation);
            if (!Utils.isNull(mOnMapSupportCallback)) {
                mOnMapSupportCallback.onTrackChanged(getTrack());
            }
        }
        clearMovingState();
        updateContentUI();
    }

    /**
     * Index -1 means no point is being moved, so rollback cannot restore anything until a new
     * backup is taken.
     */
    private void clearMovingState() {
        mBackupMovePointTrackLocation = null;
        mMoveTrackPointMarker = null;
        mMoveTrackPointPolyline = null;
        mMoveTrackPointReceiverOverlay = null;
        mMoveTrackPointIndex = -1;
        setMoveTrackPointStarted(false);
    }

    @Override
    public void setMapSupportEditTrackPointsCallback(OnMapSupportEditTrackPointsCallback callback) {

    }

    private void enterMoveTrackPointMode(Object userData) {

    }

    private boolean showContextMenuForTrackLocation(Object object) {

        return true;
    }

    private void removeTrackPoint(Object object) {

    }

    private void updateMoveTrackPointPolyline() {

    }

    /**
     * The base class builds the current bounds around the geo-marked location stored in Settings,
     * and the camera then jumps to them.
     */
    @Override
    public void moveCameraToGeoTrackLocation() {

        buildCurrentBoundsByLocation(Settings.get(getContext()).getGeoMarkedLocation());

        moveCameraToCurrentBounds();

    }

    /**
     * Turns the current bounds into a MapKit BoundingBox and asks the map for a camera position
     * that fits it. A zero animation duration makes the jump immediate. Missing bounds or map view
     * do nothing, and exceptions are logged.
     */
    private void moveCameraToCurrentBounds() {
        try {
            if (Utils.isNull(getCurrentBounds()) || Utils.isNull(mMapView)) {
                return;
            }

            BoundingBox boundingBox = new BoundingBox(new Point(getCurrentBounds().southwest.latitude, getCurrentBounds().southwest.longitude),
                    new Point(getCurrentBounds().northeast.latitude, getCurrentBounds().northeast.longitude));

            CameraPosition cameraPosition = mMapView.getMap().cameraPosition(boundingBox);
            mMapView.getMap().move(cameraPosition, new Animation(Animation.Type.SMOOTH, 0), null);
        } catch (Exception e) {
            Log.e(TAG, "moveCameraToCurrentBounds: "  + e.getMessage() + "\n" +  Debug.getStackTrace(e));
        }
    }

    /**
     * Clears the layer first, so with no geo-marked location the old marker simply disappears.
     * Otherwise it adds a 32 dp pin anchored at bottom-centre, with the TrackLocation as user
     * data, so tapping it opens the geo-location context menu through onMarkerClick.
     */
    @Override
    protected void updateGeoLocationMarker() {

        try {
            if (!Utils.isNull(mCurrentGeoLocationCollection)) {
                mCurrentGeoLocationCollection.clear();
            }

            if (Utils.isNull(getContext())) {
                return;
            }

            TrackLocation trackLocation = Settings.get(getContext()).getGeoMarkedLocation();
            if (Utils.isNull(trackLocation)) {
                return;
            }

            Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_location_2);
            bitmap = BitmapUtils.scaleToFitWidth(bitmap, DpToPxAndPxToDpUtils.convertDpToPixel(32));
            if (Utils.isNull(bitmap)) {
                return;
            }
            ImageProvider imageProvider = ImageProvider.fromBitmap(bitmap);
            mCurrentGeoLocationMarker = mCurrentGeoLocationCollection.addPlacemark(new Point(trackLocation.getLatitude(), trackLocation.getLongitude()), imageProvider);
            mCurrentGeoLocationMarker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 1f)));
            mCurrentGeoLocationMarker.setUserData(trackLocation);
            mCurrentGeoLocationMarker.addTapListener(mMapObjectTapListener);
        } catch (Exception e) {
            Log.e(TAG, "updateGeoLocationMarker: "  + e.getMessage() + "\n" +  Debug.getStackTrace(e));
        }

    }

    /**
     * Reads the Point stored by createStopMarker. It opens the stop-marker menu anchored at that
     * point's screen position and closes any info windows; without a Point, it returns false.
     */
    private final MapObjectTapListener mStopPointMarkerTapListener = new MapObjectTapListener() {
        @Override
        public boolean onMapObjectTap(MapObject mapObject, Point point) {
            Point point2 = (Point)mapObject.getUserData();
            if (Utils.isNull(point2)) {
                return false;
            }

            ScreenPoint screenPoint = mMapView.getMapWindow().worldToScreen(point2);
            View popUp = getTempPopupParentMenuView(screenPoint);
            showContextMenuStopMarker(MapYandexUtils.pointToGeoPoint(point2), popUp);
            closeAllInfoWindows();
            return true;
        }
    };

}
