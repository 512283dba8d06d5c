/*
 * Displays one map screen through the Google Maps SDK: it draws the current track, its distance
 * markers and photo thumbnails, other tracks, points of interest, Flickr photos, live user
 * positions, a geo-marked point and a computed route. Every drawing step goes through getMapAsync
 * on a child SupportMapFragment, so it runs only once the map is ready. When the camera comes to
 * rest, updateOtherMapDataUI stores the visible bounds and restarts the other-track, POI and
 * Flickr searches, and each search cancels the one before it. Every overlay is kept in a field or
 * list, so it can be removed before it is redrawn or the route is cleared.
 */
package valnovex.phototracker.maps.google;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import valnovex.phototracker.fragment.MapBaseFragment;
import valnovex.phototracker.fragment.MapBaseRouteFragment;
import valnovex.phototracker.fragment.MapModes;
import valnovex.phototracker.fragment.OnMapSupportEditPOIPointCallback;
import valnovex.phototracker.fragment.OnMapSupportEditTrackPointsCallback;
import valnovex.phototracker.maps.MapCommonUtils;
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

/**
 * Shared state such as the track, route, current bounds, bitmap cache and follow-me flag comes
 * from MapBaseRouteFragment; this class only turns that state into Google map objects and camera
 * moves.
 */
public class MapGoogleSupportFragment extends MapBaseRouteFragment {

    private static final String TAG = "GoogleSupportFragment";
    /**
     * Zoom used only when the camera is centred on the user's own location; other position changes
     * keep the current zoom.
     */
    private static final double CENTER_MAP_ZOOM_LEVEL = 14.0d;

    /**
     * Looked up in onCreateView, so it is null before the view exists; the methods that check it
     * return early in that case.
     */
    private SupportMapFragment mMapView = null;

    private ViewGroup loading_photos_progressbar_frame;
    private ViewGroup loading_flickr_photos_progressbar_frame;
    /**
     * Shared by the other-tracks search and the POI search, so whichever finishes first hides it
     * for both.
     */
    private ViewGroup loading_progressbar2_frame;
    /**
     * Shown and hidden by updateLiveProgressUI for live-track progress.
     */
    private ViewGroup loading_progressbar3_frame;

    private ViewGroup map_controls_frame;
    private ImageButton center_map_button;
    private ImageButton follow_me_button;
    private ImageButton map_layers;
    private ImageButton sound_button;
    private ImageButton zoom_in_button;
    private ImageButton zoom_out_button;

    private FlickrSearchTask mFlickrSearchTask = null;
    /**
     * While true, the next reloadTrackData fits the camera to the whole track and then clears the
     * flag. onCreateView sets it again, so each new view fits once.
     */
    boolean mMoveMapCamera = true;

    private ImageButton move_camera = null;

    /**
     * Holds the markers from the last Flickr result; updatePhotoFlickrUI removes all of them
     * before it adds new ones.
     */
    private List<Marker> mFlickerMarkers = null;
    private Marker mGeoTrackLocationMarker;

    /**
     * Overlay of the main track. reloadTrackData clears it and then replaces it.
     */
    private MapGoogleTrackDescriptor mMainTrackDescriptor = null;
    /**
     * Collects the overlays returned by successive other-track searches. They are removed only in
     * clearOtherTracksData.
     */
    private final List<MapGoogleTrackDescriptor> mOtherTracksDescriptors = new ArrayList<>();
    private OtherTracksGoogleSearchTask mOtherTracksGoogleSearchTask = null;

    private POIGoogleSearchTask mPOIGoogleSearchTask = null;
    /**
     * Passed to each POI search task, and the task's results are appended to it. It is emptied
     * only when other tracks are switched off.
     */
    private List<Marker> mPOIMarkers = new ArrayList<>();
    private List<Marker> mDistanceMarkers = null;

    /**
     * Lets the layer-menu listener hand this fragment to BaseActivity.removeFragment.
     */
    private final MapGoogleSupportFragment mThisForCallback = this;

    private Marker mRouteFromMarker;
    private Marker mRouteToMarker;
    /**
     * Stop markers pile up as each is created and are removed together in clearRouteMarkersUI.
     */
    private final List<Marker> mStopMarkers = new ArrayList<>();
    private Polyline mRoutePolyline;
    private Polyline mRouteConnectFromPolyline;
    private Polyline mRouteConnectToPolyline;

    /**
     * Keyed by the user's UUID string, so each user has at most one marker, which is moved on
     * later updates instead of being created again.
     */
    private final HashMap<String, Marker> mUserLocationsMarkers = new HashMap<>();

    enum ZoomTypes {ZOOM_IN, ZOOM_OUT};
    /**
     * A single popup anchor. getTempPopupParentMenuView removes the previous one before it adds a
     * new one.
     */
    private View tempPopupMenuParentView = null;

    public static MapGoogleSupportFragment newInstance(UUID trackUUID, boolean readOnly, MapModes mapMode) {
        // These key strings are the ones isReadonly and the base fragment read back.
        Bundle args = new Bundle();
        args.putSerializable("MapBaseFragment.track_uuid", trackUUID);
        args.putBoolean("MapBaseFragment.read_only", readOnly);
        // The same bundle and the map mode go to the base factory as well. Its returned fragment
        // is not used; only the bundle is attached to the fragment created here.
        MapBaseFragment.newInstance(args, mapMode);
        MapGoogleSupportFragment fragment = new MapGoogleSupportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void updateBitmapsUI() {
        // Draws the track right away with whatever bitmaps are already cached. Only when mini
        // photos are enabled are the bitmaps then loaded in the background, followed by another
        // redraw.
        updateTrackDataUI();
        startLiveTrackTimerIfNeed();
        if (!Settings.get(getContext()).isMapMiniPhotos()) {
            return;
        }
        // A copy of the photo list is passed, so the loader does not iterate the track's own list.
        // With no track, it receives null.
        ArrayList<TrackPhoto> trackPhotos = !Utils.isNull(getTrack()) ? new ArrayList<>(getTrack().getPhotoFiles()) : null;
        // The loader fills the fragment's shared bitmap map and shows the photo progress frame.
        // Only successful completion triggers a redraw; the other callbacks do nothing.
        new AsyncBitmapLoaderForMapTask(trackPhotos, getBitmapHashMap(), getContext(), loading_photos_progressbar_frame,
                new OnTaskFinished() {
                    @Override
                    public void onTaskCompleted(UploadTrackPhotoSupport support) {
                        updateTrackDataUI();
                    }

                    @Override
                    public void onTaskFailed(String error) {}

                    @Override
                    public void onTaskGetCommentsCompleted(List<TrackComment> comments) {}

                    @Override
                    public void onTaskGetLikesCompleted(List<TrackLike> likes) {}

                    @Override
                    public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> photoLikes) {}
                }).executeAsync();
    }

    @Override
    public void forceCameraMoveUI() {
        // Drops every drawn other-track overlay first, so the searches started next redraw them
        // all for the current view.
        clearOtherTracksData();
        updateOtherMapDataUI();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this fragment instance, with its marker fields and running tasks, across
        // configuration changes of the activity.
        setRetainInstance(true);

        // Runs the location-permission check once an activity is available.
        getAvailableActivity(PermissionsLocationHelper::checkLocationPermissions);
    }

    @Override
    public void posMapToTrackLocation(TrackLocation geoPoint, boolean isUserLocation) {
        try {
            // A null location leaves the camera where it is.
            if (Utils.isNull(geoPoint)) {
                return;
            }

            final LatLng latLng = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
            // For example, a user location at 55.75, 37.62 animates to that point at zoom 14,
            // while a track point only pans and keeps the current zoom.
            final CameraUpdate cameraUpdate = isUserLocation
                    ? CameraUpdateFactory.newLatLngZoom(latLng, (float)CENTER_MAP_ZOOM_LEVEL)
                    : CameraUpdateFactory.newLatLng(latLng);

            mMapView.getMapAsync(googleMap -> googleMap.animateCamera(cameraUpdate));
        } catch (Exception e) {
            // Any exception is only logged; for example, mMapView may still be null before
            // onCreateView has run.
            Log.e(TAG, "posMapToTrackLocation: "+ e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutResourceId(), container,false);

        // The map is a child fragment declared in the layout, so it can only be found after
        // inflation and through the child fragment manager.
        mMapView = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.google_map_fragment);

        loading_photos_progressbar_frame = (ViewGroup) v.findViewById(R.id.loading_photos_progressbar_frame);
        // All four progress frames start hidden; the searches and loaders show them later.
        UIUtils.setVisibility(loading_photos_progressbar_frame, false);

        loading_flickr_photos_progressbar_frame = (ViewGroup) v.findViewById(R.id.loading_flickr_photos_progressbar_frame);
        UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, false);

        loading_progressbar2_frame = (ViewGroup) v.findViewById(R.id.loading_tracks_progressbar_frame);
        UIUtils.setVisibility(loading_progressbar2_frame, false);

        loading_progressbar3_frame = (ViewGroup) v.findViewById(R.id.loading_progressbar3_frame);
        UIUtils.setVisibility(loading_progressbar3_frame, false);

        map_controls_frame = (ViewGroup) v.findViewById(R.id.map_controls_frame);

        center_map_button = (ImageButton) v.findViewById(R.id.center_map_button);
        center_map_button.setOnClickListener( view -> centerMapOnCurrentLocation() );

        follow_me_button = (ImageButton) v.findViewById(R.id.follow_me_button);
        // The follow-me flag lives in the base fragment. The button's selected state only mirrors
        // it and is set again after each toggle.
        follow_me_button.setSelected(isFollowMeMap());
        follow_me_button.setOnClickListener(view -> {
            // Turning follow-me on also centres the map at once, instead of waiting for the next
            // location update.
            setFollowMeMap(!isFollowMeMap());
            if (isFollowMeMap()) {
                centerMapOnCurrentLocation();
            }
            follow_me_button.setSelected(isFollowMeMap());
        });

        zoom_in_button = (ImageButton) v.findViewById(R.id.zoom_in_button);
        zoom_in_button.setOnClickListener(view -> zoom(ZoomTypes.ZOOM_IN));

        zoom_out_button = (ImageButton) v.findViewById(R.id.zoom_out_button);
        zoom_out_button.setOnClickListener(view -> zoom(ZoomTypes.ZOOM_OUT));

        map_layers = (ImageButton) v.findViewById(R.id.map_layers);
        map_layers.setOnClickListener(view -> {
            final int[] location = new int[2];
            map_layers.getLocationOnScreen(location);
            // Opens the layer menu 20 dp below the top of the button on screen and 2 dp from the
            // left edge, both converted to pixels.
            showMapLayersMapMenu(location[1] + DpToPxAndPxToDpUtils.convertDpToPixel(20),
                    DpToPxAndPxToDpUtils.convertDpToPixel(2));
        });

        move_camera = (ImageButton) v.findViewById(R.id.move_camera);
        // Visibility is set from the current track and route. updateMoveCameraButtonState applies
        // the same rule again later.
        updateMoveCameraButtonState();
        if (!Utils.isNull(move_camera)) {
            move_camera.setOnClickListener(view ->
                    mMapView.getMapAsync(googleMap -> {
                        // On the start screen with a computed road, the button fits the route.
                        // Otherwise it fits the track data.
                        if (MapModes.START_SCREEN.equals(getMapMode()) && !Utils.isNull(getRoute()) && getRoute().isRoadsExists()) {
                            moveCameraToRouteRoadUI();
                        } else {
                            MapGoogleUtils.moveCameraToTrackData(googleMap, getTrack(), getContext());
                        }
                    }));
        }

        sound_button = (ImageButton) v.findViewById(R.id.sound_button);
        updateSoundButtonUI();
        // The sound flag is stored in Settings, and the button's selected state is read back from
        // there after each toggle.
        sound_button.setSelected(Settings.get(getContext()).isSoundOnMap());
        sound_button.setOnClickListener(view -> {
            Settings.get(getContext()).setSoundOnMap(!Settings.get(getContext()).isSoundOnMap());
            sound_button.setSelected(Settings.get(getContext()).isSoundOnMap());
        });

        // The base class positions to the GPS location, and the override then fits the camera to
        // the current bounds.
        posMapToCurrentGPSLocation();
        updateMapType();

        // Requests a camera fit on the next track load for this new view.
        mMoveMapCamera = true;

        // A long press places an invisible anchor at the pressed point and opens the route context
        // menu for that coordinate.
        mMapView.getMapAsync(googleMap -> googleMap.setOnMapLongClickListener(
            latLng -> {
                View parent = getTempPopupParentMenuView(latLng, googleMap);
                GeoPoint geoPoint = new GeoPoint(latLng.latitude, latLng.longitude);
                showContextMenuRoute(geoPoint, parent);
            }));

        return v;
    }

    /**
     * Builds the five-entry layer menu. The first three entries pick a Google layer, and the last
     * two switch to another map engine and restart the activity.
     */
    private void showMapLayersMapMenu(int top, int left) {
        getAvailableActivity(activity -> {
            List<MenuObject> menuObjects = new ArrayList<>();

            menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_google_map, activity.getString(R.string.layer_google_map_normal)));
            menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_map_satellite, activity.getString(R.string.layer_google_map_satellite)));
            menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_map_satellite, activity.getString(R.string.layer_google_map_hybrid)));
            menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_openstreet_map, activity.getString(R.string.switch_to_open_street_map)));
            menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_yandex_map, activity.getString(R.string.switch_to_yandex_map)));

            // Both indexes are counted from the end; with five items, OSM is at 3 and Yandex at 4.
            final int menuItemSwitchToOSMPosition = menuObjects.size() - 2;
            final int menuItemSwitchToYandexMapPosition = menuObjects.size() - 1;

            final ContextMenuDialogFragment contextMenuDialogFragment = ContextMenuDialogFragment.newInstance(MenuHelper.getMenuParams(menuObjects, 56,
                    MenuHelper.IMAGE_ITEM_SIZE_DEFAULT), true, false, false, 0, top, left, 0);
            contextMenuDialogFragment.setItemClickListener((view1, position, id) -> {
                boolean needUpdateFragment = true;
                if (position == menuItemSwitchToOSMPosition) {
                    Settings.get(getContext()).setMapEngine(Settings.MapEngines.OPEN_STREET_MAP);
                } else if (position == menuItemSwitchToYandexMapPosition) {
                    Settings.get(getContext()).setMapEngine(Settings.MapEngines.YANDEX_MAP);
                } else {
                    needUpdateFragment = false;
                }

                if (needUpdateFragment) {
                    // Switching engine marks the result as needing a restart, removes this
                    // fragment and recreates the activity, so a fragment for the new engine can be
                    // built.
                    setActivityResultOKNeedRestart();
                    contextMenuDialogFragment.dismiss();
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).removeFragment(mThisForCallback);
                    }
                    activity.recreate();
                } else {
                    // Any other position, 0 to 2, goes straight to GoogleMapLayers.fromInteger, so
                    // the order of the first three menu items must match that conversion.
                    Settings.get(getContext()).setGoogleMapLayer(Settings.GoogleMapLayers.fromInteger(position));
                    updateMapType();
                }
            });

            // The dialog is not shown once the activity is finishing.
            if (activity.isFinishing()) {
                return;
            }
            contextMenuDialogFragment.show(getParentFragmentManager(), ContextMenuDialogFragment.TAG);
        });
    }

    protected void updateMapType() {
        // Without the map fragment there is nothing to apply the layer to.
        if (Utils.isNull(mMapView))
            return;
        mMapView.getMapAsync(googleMap -> googleMap.setMapType(getMapType()));
    }

    private int getMapType() {
        int result;
        // Satellite and hybrid map to their Google types; every other stored layer falls back to
        // the normal map.
        switch (Settings.get(getContext()).getGoogleMapLayer()) {
            case SATELLITE:
                result = GoogleMap.MAP_TYPE_SATELLITE;
                break;
            case HYBRID:
                result = GoogleMap.MAP_TYPE_HYBRID;
                break;
            default:
                result = GoogleMap.MAP_TYPE_NORMAL;
                break;
        }
        return result;
    }

    /**
     * Changes zoom by one whole level around the current camera target, animated over 400 ms.
     */
    private void zoom(ZoomTypes zoomType) {
        mMapView.getMapAsync(googleMap -> {
            float currentZoomLevel = googleMap.getCameraPosition().zoom;
            float newZoom;
            switch (zoomType) {
                case ZOOM_IN:
                    newZoom = currentZoomLevel + 1.0f;
                    break;
                case ZOOM_OUT:
                    newZoom = currentZoomLevel - 1.0f;
                    break;
                default:
                    newZoom = currentZoomLevel;
                    break;
            }

            // Limit new zoom level to allowed boundaries
            if ((newZoom < googleMap.getMinZoomLevel()) || (newZoom > googleMap.getMaxZoomLevel())) {
                // A level outside the allowed range leaves zoom unchanged. For example, at 21 with
                // a maximum of 21, zooming in gives 22, which is rejected, so the camera stays at
                // 21.
                newZoom =  currentZoomLevel;
            }

            googleMap.getMinZoomLevel();

            // Animate to new zoom level
            googleMap.animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                            new CameraPosition.Builder()
                                    .target(googleMap.getCameraPosition().target)
                                    .zoom(newZoom)
                                    .build()
                    ),400, null);
        });
    }

    @Override
    public void centerMapOnCurrentLocation() {
        // In track view with a last track point, the map centres on the end of the track and skips
        // GPS entirely.
        if (getMapMode() == MapModes.TRACK_VIEW && !Utils.isNull(getTrack()) && !Utils.isNull(getTrack().getLastTrackItem())) {
            posMapToTrackLocation(getTrack().getLastTrackItem(), false);
        } else {
            // Outside that case it needs location services to be on and a current fix; if either
            // is missing, nothing moves.
            if (!TrackerLocationServicesHelper.checkLocationServices(getContext(), false))
                return;
            Location location = TrackerLocationServicesHelper.getCurrentGPSLocation(getContext(), this);
            if (Utils.isNull(location))
                return;
            // The fix is passed to TrackLocation as longitude, then latitude, matching how it is
            // used here. The false flag keeps the current zoom.
            posMapToTrackLocation(new TrackLocation(location.getLongitude(), location.getLatitude()), false);
        }
    }

    @Override
    public void updateMoveCameraButtonState() {
        // Visible when a track exists, or on the start screen when the route has roads — the same
        // two cases the button's click handler covers.
        final boolean isEnabled = !Utils.isNull(getTrack()) || (MapModes.START_SCREEN.equals(getMapMode()) && !Utils.isNull(getRoute()) && getRoute().isRoadsExists());
        UIUtils.setVisibility(move_camera, isEnabled);
    }

    @Override
    protected void posMapToCurrentGPSLocation() {
        super.posMapToCurrentGPSLocation();
        // Runs after the base positioning, so it fits whatever bounds that call left behind.
        moveCameraToCurrentBounds();
    }

    private void updateTrackDataUI() {
        if (Utils.isNull(mMapView))
            return;

        final MapGoogleSupportFragment thisForCallback = this;

        // Sets the listeners again on each call. A GoogleMap keeps one listener of each kind, so
        // the newer one replaces the older.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Dispatches on the marker's tag object, not on the marker itself. See
                        // onMarkerClick for what each tag type does.
                        return thisForCallback.onMarkerClick(marker.getTag());
                    }
                });

                reloadTrackData();

                googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // Every time the camera comes to rest, the bounds-driven searches run
                        // again for the new view.
                        updateOtherMapDataUI();
                    }
                });
            }
        });
    }

    private void reloadTrackData() {
        // Nothing is drawn without a track.
        if (Utils.isNull(getTrack()))
            return;

        // Both lists are copied before the async call, so the drawing works from a snapshot taken
        // now.
        List<TrackPhoto> trackPhotos = !Utils.isNull(getTrack()) && !Utils.isNull(getTrack().getPhotoFiles()) ? new ArrayList<>(getTrack().getPhotoFiles()) : null;
        List<TrackLocation> trackDatas = !Utils.isNull(getTrack()) && !Utils.isNull(getTrack().getTrackData()) ? new ArrayList<>(getTrack().getTrackData()) : null;

        mMapView.getMapAsync(googleMap -> {
            // The previous main-track overlay and distance markers are removed first; otherwise
            // each reload would stack a second copy.
            MapGoogleUtils.clearTrackData(mMainTrackDescriptor);
            if (!Utils.isNull(mDistanceMarkers)) {
                for (Marker marker : mDistanceMarkers) {
                    marker.remove();
                }
            }
            mMainTrackDescriptor = MapGoogleUtils.addTrackData(googleMap, getTrack(), trackDatas, getContext());
            mDistanceMarkers = MapGoogleUtils.addDistanceMarkers(googleMap, trackDatas, getContext());
            // Only the first load after the flag is set fits the camera, so later reloads, such as
            // live updates, do not pull the view back.
            if (mMoveMapCamera) {
                MapGoogleUtils.moveCameraToTrackData(googleMap, getTrack(), getContext());
                mMoveMapCamera = false;
            }
            // Thumbnails come from the shared bitmap cache that updateBitmapsUI fills; photos not
            // yet cached are drawn with whatever the helper uses for missing bitmaps.
            MapGoogleUtils.addTrackPhotos(googleMap, trackPhotos, getBitmapHashMap(), getContext());
        });
    }

    @Override
    public void updateOtherMapDataUI() {
        if (Utils.isNull(mMapView))
            return;

        mMapView.getMapAsync(googleMap -> {
            LatLngBounds mapCurrentBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            // Bounds equal to MAP_ZERO_BOUNDS are ignored, so a map with no visible region does
            // not overwrite the stored bounds, and unchanged bounds are not set again.
            if (!mapCurrentBounds.equals(MapCommonUtils.MAP_ZERO_BOUNDS)) {
                if (!mapCurrentBounds.equals(getCurrentBounds())) {
                    setCurrentBounds(mapCurrentBounds);
                }
            }

            // All three searches read the stored bounds, not the local variable, so with zero
            // bounds they reuse the last stored region.
            startOtherTracksSearch();
            startPOISearch();
            startFlickrSearch();

            MapGoogleUtils.updateDistanceMarkers(googleMap, mDistanceMarkers, getContext());
        });
    }

    private void clearOtherTracksData() {
        try {
            // Removes each overlay from the map and then empties the list; any exception is
            // ignored.
            for (MapGoogleTrackDescriptor descriptor : mOtherTracksDescriptors) {
                descriptor.remove();
            }
            mOtherTracksDescriptors.clear();
        } catch (Exception e) {
        }
    }

    private void startOtherTracksSearch() {
        // With other tracks off, the progress frame is hidden and all drawn other tracks are
        // removed.
        if (!isShowOtherTracks()) {
            UIUtils.setVisibility(loading_progressbar2_frame, false);
            clearOtherTracksData();
            return;
        }
        if (!Utils.isNull(mOtherTracksGoogleSearchTask)) {
            // A running search is cancelled before a new one starts, so only the search for the
            // latest bounds adds overlays.
            mOtherTracksGoogleSearchTask.cancel(true);
            mOtherTracksGoogleSearchTask = null;
            UIUtils.setVisibility(loading_progressbar2_frame, false);
        }
        // Without stored bounds no search runs.
        if (!Utils.isNull(getCurrentBounds())) {
            UIUtils.setVisibility(loading_progressbar2_frame, true);
            mMapView.getMapAsync(googleMap -> {
                mOtherTracksGoogleSearchTask = new OtherTracksGoogleSearchTask(
                        googleMap, getTrack(), mOtherTracksDescriptors, getCurrentPageItemContent(), getContext(), (descriptors) -> {
                    UIUtils.setVisibility(loading_progressbar2_frame, false);
                    if (!Utils.isNull(descriptors)) {
                        // The results are appended to the shared descriptor list, which is the
                        // same list handed to the task.
                        mOtherTracksDescriptors.addAll(descriptors);
                    }
                });
                mOtherTracksGoogleSearchTask.executeAsync(getCurrentBounds());

            });
        }
    }

    private void startPOISearch() {
        // POIs are switched by the same other-tracks setting; turning it off removes and forgets
        // every POI marker.
        if (!isShowOtherTracks()) {
            for(Marker marker : mPOIMarkers) { marker.remove(); }
            mPOIMarkers.clear();
            return;
        }

        // Cancels the previous POI search, so a quick series of camera moves keeps only the last
        // request.
        cancelPOIOpenStreetSearchTask();

        if (!Utils.isNull(getCurrentBounds())) {
            UIUtils.setVisibility(loading_progressbar2_frame, true);
            mMapView.getMapAsync(googleMap -> {
                mPOIGoogleSearchTask = new POIGoogleSearchTask(googleMap, mPOIMarkers, this, getContext(),
                        new POISearchTaskCompletedGoogle() {
                            @Override
                            public void onTaskCompleted(List<Marker> poiMarkers) {
                                UIUtils.setVisibility(loading_progressbar2_frame, false);
                                if (Utils.isNull(poiMarkers)) {
                                    return;
                                }
                                // Results are appended, not swapped in, so the markers from
                                // earlier searches stay until the setting is turned off.
                                if (!Utils.isNull(mPOIMarkers)) {
                                    mPOIMarkers.addAll(poiMarkers);
                                }
                            }
                        });
                mPOIGoogleSearchTask.executeAsync(getCurrentBounds());
            });
        }
    }

    private void cancelPOIOpenStreetSearchTask() {
        if (!Utils.isNull(mPOIGoogleSearchTask)) {
            mPOIGoogleSearchTask.cancel(true);
            mPOIGoogleSearchTask = null;
        }
    }

    private void startFlickrSearch() {
        // With Flickr photos off, passing null clears the holder and removes the drawn markers.
        if (!isFlickrShowPhotos()) {
            updatePhotoFlickrUI(null);
            UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, false);
            return;
        }

        // Cancels any search still running and hides its frame before a new one is started.
        if (!Utils.isNull(mFlickrSearchTask)) {
            mFlickrSearchTask.cancel(true);
            mFlickrSearchTask = null;
            UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, false);
        }

        if (!Utils.isNull(getCurrentBounds())) {
            UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, true);
            mFlickrSearchTask = new FlickrSearchTask(getContext(), new OnFlickrSearchTaskCompleted() {
                @Override
                public void onTaskCompleted(List<FlickrPhoto> flickrPhotos) {
                    updatePhotoFlickrUI(flickrPhotos);
                    UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, false);
                    // Clearing the field after completion means the next call does not try to
                    // cancel a finished task.
                    mFlickrSearchTask = null;
                }
                @Override
                public void onTaskCancelled() {
                    UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, false);
                }
            });

            // The query box is given by the two opposite corners of the stored bounds.
            mFlickrSearchTask.executeAsync(getCurrentBounds().southwest, getCurrentBounds().northeast);
        }
    }

    private void updatePhotoFlickrUI(List<FlickrPhoto> photos) {
        // The holder is updated even when the map is missing, because the Flickr image pager
        // opened from onMarkerClick reads the photos from it.
        FlickrPhotosHolder.get().setFlickrPhotos(photos);
        if (Utils.isNull(mMapView))
            return;

        mMapView.getMapAsync(googleMap -> {
            // Old markers are always removed; new ones are added only when the holder has at least
            // one photo.
            if (!Utils.isNull(mFlickerMarkers)) {
                for (Marker marker : mFlickerMarkers) {
                    marker.remove();
                }
            }

            if (!Utils.isNull(FlickrPhotosHolder.get().getFlickrPhotos()) && FlickrPhotosHolder.get().getFlickrPhotos().size() > 0) {
                mFlickerMarkers = MapGoogleUtils.addFlickrPhotos(googleMap, FlickrPhotosHolder.get().getFlickrPhotos(), getContext());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The layer and move-camera buttons are handed to the map-control setup together with the
        // map and the control frame.
        MapGoogleUtils.initMapControls(mMapView, map_controls_frame, new ImageButton[] {map_layers, move_camera}, this);

        // Redraws the track and registers the click and camera-idle listeners on every resume.
        updateBitmapsUI();
    }

    @Override
    public void onPause() {
        MapGoogleUtils.shutdownMapControls(mMapView);
        // GPS updates for this fragment are turned off while it is paused.
        TrackerLocationServicesHelper.turnOffGPSLocation(getContext(), this);
        super.onPause();
    }

    /**
     * Returns true when the click is handled here. Returning false lets the map run its default
     * marker behaviour of centring and showing the info window. Untagged markers always get the
     * default.
     */
    public boolean onMarkerClick(Object markerTag) {
        if (Utils.isNull(markerTag)) {
            return false;
        }

        // A TrackLocation tag is set only on the geo-marked location marker, and clicking it opens
        // that marker's context menu anchored on the map.
        if (markerTag instanceof TrackLocation) {
            getAvailableActivity(activity -> {
                mMapView.getMapAsync(googleMap -> {
                    TrackLocation trackLocation = (TrackLocation) markerTag;
                    View parent = getTempPopupParentMenuView(new LatLng(trackLocation.getLatitude(), trackLocation.getLongitude()), googleMap);
                    GeoPoint geoPoint = trackLocation.toGeoPoint();
                    showContextMenuGeoLocationMarker(geoPoint, parent);
                });
            });
        } else if (markerTag instanceof GeoPoint) {
            getAvailableActivity(activity -> mMapView.getMapAsync(googleMap -> {
                GeoPoint geoPoint = (GeoPoint) markerTag;
                View parent = getTempPopupParentMenuView(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude()), googleMap);
                showContextMenuStopMarker(geoPoint, parent);
            }));
        } else if (markerTag instanceof FlickrPhoto) {
            FlickrPhoto flickrPhoto = (FlickrPhoto) markerTag;
            // The Flickr pager finds the photo by name in the holder, so an empty holder makes the
            // click do nothing.
            if (Utils.isNull(FlickrPhotosHolder.get().getFlickrPhotos()) || FlickrPhotosHolder.get().getFlickrPhotos().isEmpty()) {
                return true;
            }
            startActivity(TrackImagesPagerActivity.newIntentFlickr(
                    !Utils.isNull(getTrack()) ? getTrack().getUUID() : null, flickrPhoto.getName(), getContext()));
        } else if (markerTag instanceof TrackPhoto) {
            TrackPhoto trackPhoto = (TrackPhoto) markerTag;
            if (Utils.isNull(getTrack()) || Utils.isNull(getTrack().getPhotoFiles()) || getTrack().getPhotoFiles().isEmpty()) {
                return true;
            }
            // The cast requires the track's photo list to be an ArrayList. The result comes back
            // through onActivityResult.
            Intent intent = TrackImagesPagerActivity.newIntent(getTrack().getUUID(),
                    (ArrayList<TrackPhoto>) getTrack().getPhotoFiles(), trackPhoto.getName(), isReadonly(), getContext());
            startActivityForResult(intent, RequestCodes.REQUEST_CODE_IMAGES_PAGER);
        } else if (markerTag instanceof TrackPhotoAndTrackUUID) {
            TrackPhotoAndTrackUUID trackPhotoAndTrackUUID = (TrackPhotoAndTrackUUID) markerTag;
            // A photo from another track loads that track from the local database; if it is not
            // found, the click is consumed and nothing opens.
            Track track = TrackDbHelper.get(getContext()).getTrack(trackPhotoAndTrackUUID.getTrackUUID());
            if (Utils.isNull(track))
                return true;

            User currentUser = CurrentUser.get(getContext()).getCurrentUser();
            // Photos open read-only unless the signed-in user owns the track.
            boolean isOwner = !Utils.isNull(currentUser) && currentUser.getUUID().equals(track.getUserUUID());

            Intent t1 = TrackListActivity.newIntent(track.getUUID(), getContext());
            Intent t2 = TrackImagesPagerActivity.newIntent(track.getUUID(),
                    (ArrayList<TrackPhoto>) track.getPhotoFiles(), trackPhotoAndTrackUUID.getTrackPhoto().getName(), !isOwner, getContext());

            // The track list opens first and the image pager is started on top of it.
            startActivity(t1);
            startActivityForResult(t2, RequestCodes.REQUEST_CODE_IMAGES_PAGER);
        } else if (markerTag instanceof TrackMarkerTag) {
            // Track, comment and POI markers use the map's default behaviour.
            return false;
        } else if (markerTag instanceof TrackComment) {
            return false;
        } else if (markerTag instanceof POI) {
            return false;
        }
        return true;
    }

    private boolean isReadonly() {
        // Without arguments the map is treated as read-only.
        if (Utils.isNull(getArguments()))
            return true;
        return getArguments().getBoolean("MapBaseFragment.read_only");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK is ignored, including results for other request codes.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == RequestCodes.REQUEST_CODE_IMAGES_PAGER) {
            if (!Utils.isNull(getTrack()) && !Utils.isNull(data)) {
                // The pager returns the edited photo list. It replaces the track's list, the map
                // is redrawn, and OK is passed on to the host activity.
                getTrack().setPhotoFiles(TrackImagesPagerActivity.getTrackPhotos(data));
                updateBitmapsUI();
                setActivityResultOK();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // For request code 1, the map controls are set up again once the user has answered.
            case 1: {
                MapGoogleUtils.initMapControls(mMapView, map_controls_frame, new ImageButton[] {map_layers, move_camera}, this);
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void updateUserLocationMarkers(List<UserLocation> userLocations) {
        mMapView.getMapAsync(googleMap -> {
            // An empty list, or a fragment with no context, removes every user marker.
            if (ListUtils.isEmpty(userLocations)
                    || Utils.isNull(getContext()))
            {
                for (Marker oldMarker : mUserLocationsMarkers.values()) { oldMarker.remove(); }
                mUserLocationsMarkers.clear();
                return;
            }

            for (UserLocation userLocation : userLocations) {
                // A user who already has a marker is only moved. A new marker is built from the
                // avatar, cropped to a circle and scaled to 40 dp wide.
                Marker marker = mUserLocationsMarkers.get(userLocation.getUserUUID().toString());
                if (Utils.isNull(marker)) {
                    Bitmap bitmap = UserAvatarHelper.getAvatarImage( UserDbHelper.get(getContext()).getUserById(userLocation.getUserUUID()), getContext());
                    bitmap = BitmapUtils.scaleToFitWidth(BitmapUtils.getCircleBitmap(bitmap), DpToPxAndPxToDpUtils.convertDpToPixel(40));
                    if (Utils.isNull(bitmap)) {
                        // Without an avatar, the bundled default avatar is used at 32 dp. If that
                        // also fails, the user is skipped.
                        bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_avatar);
                        bitmap = BitmapUtils.scaleToFitWidth(bitmap, DpToPxAndPxToDpUtils.convertDpToPixel(32));
                    }

                    if (Utils.isNull(bitmap))
                        continue;

                    BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
                    LatLng latLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
                    marker = googleMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .icon(descriptor)
                            .title(String.format("%s", GpsUtils.formatGoogleMap(userLocation.getLatitude(), userLocation.getLongitude(), true))));

                    // Markers for users missing from a later non-empty list stay where they are.
                    mUserLocationsMarkers.put(userLocation.getUserUUID().toString(), marker);
                } else {
                    marker.setPosition(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
                }
            }
        });
    }

    @Override
    protected void updateCurrentLocationMarker(Location location) {
        TrackLocation trackLocation = getTrackLocationByLocation(location);
        // Nothing happens without a context or a resolved location.
        if (Utils.isNullVarArgs(getContext(), trackLocation)) {
            return;
        }

        // The camera follows only when follow-me is on, and it pans without changing zoom.
        if (isFollowMeMap()) {
            posMapToTrackLocation(trackLocation, false);
        }
    }

    @Override
    protected void updateLiveProgressUI(boolean isDoProgress) {
        // Posted to the UI thread because callers may report progress from elsewhere.
        getAvailableActivity(activity -> activity.runOnUiThread(() -> UIUtils.setVisibility(loading_progressbar3_frame, isDoProgress)));
    }

    @Override
    protected void updateMapDataUI() {
        getAvailableActivity(activity -> {
            activity.runOnUiThread(() -> {
                // Redraws the track on the UI thread, then re-runs the current-location step with
                // no new fix.
                reloadTrackData();
                updateCurrentLocationMarker(null);
            });
        });
    }

    private void updateSoundButtonUI() {
        // Shown in track view, or when recording a track that is online.
        UIUtils.setVisibility(sound_button,
                getMapMode() == MapModes.TRACK_VIEW
                        || (getMapMode() == MapModes.TRACK_RECORD && !Utils.isNull(getTrack()) && getTrack().isOnline()));
    }

    // Invisible 1x1 view placed at the map point to anchor popup menus
    protected View getTempPopupParentMenuView(LatLng latLng, GoogleMap map) {
        // The anchor is added to the map fragment's root view, so the popup can be positioned
        // relative to the map. Without that view, null is returned.
        ViewGroup mapView = (ViewGroup)mMapView.getView();
        if (Utils.isNull(mapView))
            return null;

        if (!Utils.isNull(tempPopupMenuParentView))
            mapView.removeView(tempPopupMenuParentView);

        tempPopupMenuParentView = new View(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(1, 1);
        // The coordinate is projected to map pixels and used as margins; for example, a point at
        // (300, 500) gives leftMargin 300 and topMargin 500.
        Point point = map.getProjection().toScreenLocation(latLng);
        lp.leftMargin = point.x;
        lp.topMargin = point.y;

        tempPopupMenuParentView.setVisibility(View.VISIBLE);
        mapView.addView(tempPopupMenuParentView, lp);
        return tempPopupMenuParentView;
    }

    @Override
    protected void createRouteFromMarker(GeoPoint geoPoint) {
        // Replaces the start marker: the previous one is removed before the new one is added.
        // Errors are only logged.
        mMapView.getMapAsync(googleMap -> {
            try {
                if (Utils.isNull(geoPoint) ||
                        Utils.isNull(getContext())) { return; }

                if (!Utils.isNull(mRouteFromMarker)) {
                    mRouteFromMarker.remove();
                }

                Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_start_point);
                // The start icon is scaled to 14 dp wide, and a failed decode or scale leaves no
                // marker.
                bitmap = BitmapUtils.scaleToFitWidth(bitmap, DpToPxAndPxToDpUtils.convertDpToPixel(14));
                if (Utils.isNull(bitmap)) { return; }

                BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
                if (Utils.isNull(descriptor)) { return; }

                LatLng latLng = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                mRouteFromMarker = googleMap.addMarker(new MarkerOptions().position(latLng).icon(descriptor));
            } catch (Exception e) {
                Log.e(TAG, "createRouteFromMarker: "+ e.getMessage() + "\n" + Debug.getStackTrace(e));
            }
        });
    }

    @Override
    protected void createRouteToMarker(GeoPoint geoPoint) {
        // Replaces the finish marker in the same way, using the flag icon at 30 dp.
        mMapView.getMapAsync(googleMap -> {
            try {
                if (Utils.isNull(geoPoint) ||
                        Utils.isNull(getContext())) { return; }

                if (!Utils.isNull(mRouteToMarker)) {
                    mRouteToMarker.remove();
                }

                Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_finish_flag);
                bitmap = BitmapUtils.scaleToFitWidth(bitmap, DpToPxAndPxToDpUtils.convertDpToPixel(30));
                if (Utils.isNull(bitmap)) { return; }
                BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
                if (Utils.isNull(descriptor)) { return; }

                LatLng latLng = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                mRouteToMarker = googleMap.addMarker(new MarkerOptions().position(latLng).icon(descriptor));
            } catch (Exception e) {
                Log.e(TAG, "createRouteToMarker: "+ e.getMessage() + "\n" + Debug.getStackTrace(e));
            }
        });
    }

    @Override
    protected void createStopMarker(GeoPoint geoPoint) {
        // Unlike the start and finish markers, stop markers are added without removing earlier
        // ones and collected in mStopMarkers.
        mMapView.getMapAsync(googleMap -> {
            try {
                if (Utils.isNull(geoPoint) ||
                        Utils.isNull(getContext())) { return; }

                Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_start_point);
                bitmap = BitmapUtils.scaleToFitWidth(bitmap, DpToPxAndPxToDpUtils.convertDpToPixel(12));
                if (Utils.isNull(bitmap)) { return; }
                BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
                if (Utils.isNull(descriptor)) { return; }

                LatLng latLng = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng).icon(descriptor)
                        .title(getContext().getString(R.string.menu_to_item)));
                if (!Utils.isNull(marker)) {
                    // The GeoPoint tag is what onMarkerClick uses to open the stop-point menu.
                    marker.setTag(geoPoint);
                    mStopMarkers.add(marker);
                }
            } catch (Exception e) {
                Log.e(TAG, "createStopMarker: "+ e.getMessage() + "\n" + Debug.getStackTrace(e));
            }
        });
    }

    @Override
    public void clearRoutes() {
        // Clears the base route state first, then removes the drawn markers and lines.
        super.clearRoutes();
        clearRouteMarkersUI();
        clearRoutesUI();
    }

    private void clearRouteMarkersUI() {
        // Each reference is also nulled afterwards, so a later clear does not remove the same
        // objects again.
        if (!Utils.isNull(mRouteFromMarker)) { mRouteFromMarker.remove(); }
        if (!Utils.isNull(mRouteToMarker)) { mRouteToMarker.remove(); }
        for(Marker marker : mStopMarkers) {
            marker.remove();
        }
        mRouteFromMarker = null;
        mRouteToMarker = null;
        mStopMarkers.clear();
    }

    private void clearRoutesUI() {
        if (!Utils.isNull(mRoutePolyline)) { mRoutePolyline.remove(); }
        if (!Utils.isNull(mRouteConnectFromPolyline)) { mRouteConnectFromPolyline.remove(); }
        if (!Utils.isNull(mRouteConnectToPolyline)) { mRouteConnectToPolyline.remove(); }
        mRoutePolyline = null;
        mRouteConnectFromPolyline = null;
        mRouteConnectToPolyline = null;
    }

    @Override
    public void drawRoadUI(boolean needMoveCamera) {
        // Needs a route with a current road; otherwise nothing is drawn.
        if (Utils.isNull(getRoute()))
            return;

        Road road = getRoute().getCurrentRoad();
        if (Utils.isNull(road)) {
            return;
        }

        // Hops to the UI thread and then to the ready map, checking the context and route again
        // because either may be gone by then.
        getAvailableActivity(activity -> activity.runOnUiThread(() -> {
            mMapView.getMapAsync(googleMap -> {
                if (Utils.isNull(getContext()))
                    return;
                if (Utils.isNull(getRoute()))
                    return;

                try {
                    // All earlier route lines and markers are removed before drawing, so at most
                    // one route is shown.
                    clearRoutesUI();
                    clearRouteMarkersUI();

                    // mRoutePolyline
                    org.osmdroid.views.overlay.Polyline polylineOsmdroid = RoadManager.buildRoadOverlay(road);
                    // The osmdroid road overlay is built only to get its point list, which is then
                    // converted to Google LatLngs.
                    List<LatLng> routePolygonPoints = MapCommonUtils.convertGeoPoint2LatLngList(polylineOsmdroid.getActualPoints());
                    // One dashed pattern of 30-pixel dashes and 20-pixel gaps is shared by all
                    // three lines.
                    final List<PatternItem> ptr = Arrays.asList(new Dash(30), new Gap(20));
                    // Route colour with alpha 90 out of 255, so the map stays visible under the
                    // 14-pixel line.
                    mRoutePolyline = googleMap.addPolyline(new PolylineOptions()
                            .addAll(routePolygonPoints)
                            .color(ColorUtils.setAlphaComponent(ContextCompat.getColor(getContext(), R.color.route_color), 90))
                            .width(14)
                            .pattern(ptr));

                    // mRouteConnectFromPolyline
                    LatLng firstPoint = MapCommonUtils.convertGeoPoint2LatLng(getRoute().getRouteFromPoint());
                    if (!Utils.isNull(firstPoint)) {
                        // A lighter connector, alpha 70, joins the chosen start point to the first
                        // road point, since the road may begin away from where the user tapped.
                        mRouteConnectFromPolyline = googleMap.addPolyline(new PolylineOptions()
                                .add(firstPoint)
                                .add(ListUtils.getFirst(mRoutePolyline.getPoints()))
                                .color(ColorUtils.setAlphaComponent(ContextCompat.getColor(getContext(), R.color.route_connector_color), 70))
                                .width(14)
                                .pattern(ptr));
                    }

                    // mRouteConnectToPolyline
                    LatLng lastPoint = MapCommonUtils.convertGeoPoint2LatLng(getRoute().getRouteToPoint());
                    if (!Utils.isNull(lastPoint)) {
                        // Joins the last road point to the chosen end point in the same way.
                        mRouteConnectToPolyline = googleMap.addPolyline(new PolylineOptions()
                                .add(ListUtils.getLast(mRoutePolyline.getPoints()))
                                .add(lastPoint)
                                .color(ColorUtils.setAlphaComponent(ContextCompat.getColor(getContext(), R.color.route_connector_color), 70))
                                .width(14)
                                .pattern(ptr));
                    }

                    // Markers are rebuilt from the route itself, replacing the ones cleared above.
                    createRouteFromMarker(getRoute().getRouteFromPoint());

                    createRouteToMarker(getRoute().getRouteToPoint());

                    if (!Utils.isNull(getRoute().getStopPoints())) {
                        for(GeoPoint stopPoint : getRoute().getStopPoints()) {
                            createStopMarker(stopPoint);
                        }
                    }

                    if (needMoveCamera) {
                        // The camera is fitted only when the caller asks for it.
                        moveCameraToRouteRoad(road);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "drawRoadUI: "+ e.getMessage() + "\n" + Debug.getStackTrace(e));
                }
            });
        }));
    }

    @Override
    protected void moveCameraToRouteRoad(Road road) {
        // Returns when either the map fragment or the road is missing.
        if (Utils.isNullVarArgs(mMapView, road)) {
            return;
        }

        // The road's bounding box is turned into the two opposite corners that the camera helper
        // fits.
        final LatLng northeast = new LatLng(road.mBoundingBox.getLatNorth(), road.mBoundingBox.getLonEast());
        final LatLng southwest = new LatLng(road.mBoundingBox.getLatSouth(), road.mBoundingBox.getLonWest());

        mMapView.getMapAsync(googleMap -> MapGoogleUtils.moveCameraToTrackData(googleMap, northeast, southwest, getContext()));
    }

    @Override
    public void moveCameraToGeoTrackLocation() {
        // Stored bounds are rebuilt around the geo-marked location, then the camera fits them.
        buildCurrentBoundsByLocation(Settings.get(getContext()).getGeoMarkedLocation());
        moveCameraToCurrentBounds();
    }

    private void moveCameraToCurrentBounds() {
        try {
            if (!Utils.isNull(getCurrentBounds()) && !Utils.isNull(mMapView)) {
                mMapView.getMapAsync(googleMap -> {
                    // Uses the whole display size, not the map view's size. The sized form of
                    // newLatLngBounds can be applied before the map is laid out.
                    int padding = getResources().getDimensionPixelSize(R.dimen.map_inset_margin); // offset from edges of the map in pixels
                    int width = getResources().getDisplayMetrics().widthPixels;
                    int height = getResources().getDisplayMetrics().heightPixels;
                    final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(getCurrentBounds(), width, height, padding);
                    googleMap.moveCamera(cu);
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "moveCameraToCurrentBounds: "+ e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    private int getLayoutResourceId() {
        return R.layout.fragment_map_google;
    }

    @Override
    public void updateContentUI() {}

    @Override
    protected void updateGeoLocationMarker() {
        try {
            // The old marker is removed first, so clearing the geo-marked location in Settings
            // also clears it from the map.
            if (!Utils.isNull(mGeoTrackLocationMarker)) {
                mGeoTrackLocationMarker.remove();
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
            // The anchor at (0.5, 1.0) puts the bottom centre of the pin on the location; the
            // options are built before the async call.
            final MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(trackLocation.getLatitude(), trackLocation.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .anchor(0.5f, 1.0f);

            mMapView.getMapAsync(googleMap -> {
                mGeoTrackLocationMarker = googleMap.addMarker(markerOptions);
                if (!Utils.isNull(mGeoTrackLocationMarker)) {
                    // The TrackLocation tag routes clicks to the geo-location context menu in
                    // onMarkerClick.
                    mGeoTrackLocationMarker.setTag(trackLocation);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "updateGeoLocationMarker: "+ e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    @Override
    public void setMapSupportEditTrackPointsCallback(OnMapSupportEditTrackPointsCallback callback) {
        // not used
    }

    @Override
    public void setMapSupportEditPOIPointCallback(OnMapSupportEditPOIPointCallback callback) {
        // not used
    }

    @Override
    public void rollbackMoveTrackPointMode() {
        // not used
    }

    @Override
    public void commitMoveTrackPointMode() {
        // not used
    }
}
