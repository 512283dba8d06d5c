/*
 * Shows a track, a POI or a route on an osmdroid MapView and keeps the map overlays in step with
 * the data held by the base route fragment. onCreateView builds the map and its buttons, and
 * onResume applies the chosen tile layer and redraws the track photos. Each scroll or zoom goes
 * through onCameraMove to updateOtherMapDataUI, which records the visible bounds and restarts the
 * other-track, POI and Flickr searches. In the editor modes a marker tap opens a popup menu that
 * can start a move mode, in which a MapEventsOverlay moves the chosen point on every single tap
 * until commit or rollback call clearMovingState. Route, user-location and geo-marked markers are
 * kept in fields so each redraw can remove the previous overlay before adding a new one.
 */
package valnovex.phototracker.maps.openstreet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.DashPathEffect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.MapBoxTileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import valnovex.phototracker.PermissionsLocationHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.TrackImagesPagerActivity;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.contextmenu.ContextMenuDialogFragment;
import valnovex.phototracker.contextmenu.MenuHelper;
import valnovex.phototracker.contextmenu.MenuObject;
import valnovex.phototracker.contextmenu.OnMenuItemLongClickListener;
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
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Map fragment backed by osmdroid; most fields below are overlays or state that must be removed
 * from mMapView's overlay list before they are replaced, so they are kept rather than recreated
 * blindly.
 */
@SuppressWarnings("PMD.TooManyFields")
public class MapOpenStreetSupportFragment extends MapBaseRouteFragment {

    /**
     * Upper zoom bound used both for the MapView itself and as the maximum zoom of the offline and
     * MapBox tile sources built in getMapTileSource.
     */
    private static final int MAX_ZOOM_LEVEL = 19;
    /**
     * Minimum zoom applied by an animated posMapToTrackLocation: a map at zoom 10 is raised to 14
     * before panning, while one at zoom 16 keeps its zoom.
     */
    private static final double CENTER_MAP_ZOOM_LEVEL = 14;
    /**
     * Running search tasks are kept so the next camera move can cancel the previous search before
     * starting a new one.
     */
    private FlickrSearchTask mFlickrSearchTask = null;
    private OtherTracksOpenStreetSearchTask mOtherTracksOpenStreetSearchTask = null;
    private POIOpenStreetSearchTask mPOIOpenStreetSearchTask = null;
    /**
     * True until the first posted block in updateTrackDataUI has fitted the camera to the track or
     * POI; it is then set false so later data refreshes do not pull the camera back. onCreateView
     * sets it true again.
     */
    boolean mMoveMapCamera = true;
    private MapView mMapView = null;
    /**
     * Flickr markers from the last search, removed from the map before the next result is drawn.
     */
    private List<org.osmdroid.views.overlay.Marker> mFlickerMarkers = null;
    private GeoTrackLocationMarker mGeoTrackLocationMarker;
    private CurrentLocationMarker mLocationMarker;
    /**
     * Copy of the location at which the current-location marker was first created.
     */
    private TrackLocation mPrevLocation;
    private ScaleBarOverlay mScaleBarOverlay;
    private ImageButton move_camera = null;

    /**
     * Reference to the fragment used from anonymous classes, where a bare this would mean the
     * inner object.
     */
    private final MapOpenStreetSupportFragment mThisForCallback = this;
    private ViewGroup loading_photos_progressbar_frame;
    private ViewGroup loading_flickr_photos_progressbar_frame;
    private ViewGroup loading_tracks_progressbar_frame;
    private ViewGroup loading_progressbar3_frame;
    private ImageButton center_map_button;
    private ImageButton follow_me_button;
    private ImageButton map_layers;
    private ImageButton zoom_in_button;
    private ImageButton zoom_out_button;
    private ImageButton sound_button;

    /**
     * Track-point move state: the flag read by the context menus, the marker being moved, a copy
     * of the original location for rollback, its index in the track data, the preview polyline and
     * the tap overlay. clearMovingState resets all of them.
     */
    private boolean mMoveTrackPointStarted = false;
    private Marker mMoveTrackPointMarker;
    private TrackLocation mBackupMovePointTrackLocation;
    private int mMoveTrackPointIndex;
    private Polyline mMoveTrackPointPolyline;
    private MapEventsOverlay mMoveTrackPointReceiverOverlay = null;
    /**
     * POI move state, shaped like the track-point state above; the preview line drawn during a POI
     * move is held in mMoveTrackPointPolyline, which clearMovingState also removes.
     */
    private boolean mMovePOIPointStarted = false;
    private Marker mMovePOIPointMarker;
    private TrackLocation mBackupMovePOILocation;
    private POI mMovePOI;
    private Polyline mMovePOIPointPolyline;
    private MapEventsOverlay mMovePOIPointReceiverOverlay = null;
    /**
     * Route overlays; the stop-marker list is created on the first stop marker and set back to
     * null by clearRouteMarkersUI.
     */
    private RouteMarker mRouteFromMarker;
    private RouteMarker mRouteToMarker;
    private List<RouteMarker> mStopMarkers = null;
    private Polyline mRoutePolyline;
    private Polyline mRouteConnectFromPolyline;
    private Polyline mRouteConnectToPolyline;
    private OnMapSupportEditTrackPointsCallback mOnMapSupportEditTrackPointsCallback;
    private OnMapSupportEditPOIPointCallback mOnMapSupportEditPOIPointCallback;
    /**
     * Other users' location markers keyed by user UUID string, so a repeated update only moves an
     * existing marker instead of adding a second one.
     */
    private final HashMap<String, CurrentLocationMarker> mUserLocationsMarkers = new HashMap<>();

    /**
     * The single 1x1 anchor view used to place popup menus at a map position;
     * getTempPopupParentMenuView removes the old one before adding a new one.
     */
    private View tempPopupMenuParentView = null;
    /**
     * Kept so updateTrackDataUI can remove the previous listener before adding a new one; without
     * that every refresh would add another listener and each scroll would trigger the searches
     * several times.
     */
    private MapListener mCameraMapListener = null;

    public MapOpenStreetSupportFragment() {
        super();
    }

    /**
     * Puts the track UUID and read-only flag in the argument bundle under the keys that isReadonly
     * and the base class read.
     */
    public static MapOpenStreetSupportFragment newInstance(UUID trackUUID,
                                                            boolean readOnly,
                                                            MapModes mapMode) {

        Bundle args = new Bundle();
        args.putSerializable("MapBaseFragment.track_uuid", trackUUID);
        args.putBoolean("MapBaseFragment.read_only", readOnly);

        // The same bundle is passed to MapBaseFragment.newInstance before it is attached to this
        // fragment, so whatever that call adds to it travels with the fragment; the call's result
        // is not kept.
        MapBaseFragment.newInstance(args, mapMode);

        MapOpenStreetSupportFragment fragment = new MapOpenStreetSupportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void updateContentUI() {
        reloadTrackData();
    }

    @Override
    public void updateBitmapsUI() {
        updateTrackDataUI();
        startLiveTrackTimerIfNeed();
        if (Settings.get(getContext()).isMapMiniPhotos()) {
            // The photo list is copied so the async task iterates its own list even if the track's
            // list is replaced meanwhile; with no track the task gets null.
            List<TrackPhoto> trackPhotos = !Utils.isNull(getTrack()) ? new ArrayList<>(getTrack().getPhotoFiles()) : null;
            new AsyncBitmapLoaderForMapTask(trackPhotos, getBitmapHashMap(), getContext(),
                    loading_photos_progressbar_frame, new OnTaskFinished() {
                // Only onTaskCompleted acts; the comment, like and failure callbacks of the shared
                // listener interface are left empty.
                @Override
                public void onTaskGetCommentsCompleted(List<TrackComment> trackComment) {}
                @Override
                public void onTaskGetLikesCompleted(List<TrackLike> trackLike) {}
                @Override
                public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> trackPhotoLike) {}
                @Override
                public void onTaskCompleted(UploadTrackPhotoSupport uploadTrackPhoto) {
                    // Second draw pass, so photo markers pick up the thumbnails now present in the
                    // bitmap map.
                    updateTrackDataUI();
                    mMapView.postInvalidate();
                }
                @Override
                public void onTaskFailed(String message) { }
            }).executeAsync();
        } else {
            // Without mini photos nothing is loaded and the map is only scheduled for redraw.
            mMapView.postInvalidate();
        }
    }

    @Override
    public void forceCameraMoveUI() {
        // Runs the same bounds update and searches that a user scroll or zoom would.
        onCameraMove();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so overlay fields and search tasks keep their
        // values when the activity is rebuilt.
        setRetainInstance(true);

        // Location permissions are checked once an activity is available to the fragment.
        getAvailableActivity(PermissionsLocationHelper::checkLocationPermissions
        );
    }

    /**
     * Maps the saved OpenStreetMap layer setting to a tile source. For OFFLINE it builds an
     * XYTileSource named after the selected offline map, with zoom 0 to 19, 256-pixel .png tiles
     * and one base URL that is an empty string. SATELLITE and OUTDOORS need a context to fetch the
     * MapBox access token and fall back to MAPNIK without one; any layer not listed also gets
     * MAPNIK.
     */
    private OnlineTileSourceBase getMapTileSource() {
        switch (Settings.get(getContext()).getOpenStreetMapLayer()) {
            case TOPO:
                return TileSourceFactory.OpenTopo;
            case WIKIMEDIA:
                return TileSourceFactory.WIKIMEDIA;
            case OFFLINE:
                return new XYTileSource(Settings.get(getContext()).getOpenStreetOfflineCurrentMap(), 0, MAX_ZOOM_LEVEL, 256,
                        ".png", new String[] {""});
            case SATELLITE:
                if (Utils.isNull(getContext())) {
                    return TileSourceFactory.MAPNIK;
                }

                // MapBox sources start at zoom 1 and are registered with TileSourceFactory each
                // time the layer is chosen.
                MapBoxTileSource tileSourceMapSatellite = new MapBoxTileSource(
                        "MapBoxSatelliteLabelled",
                        1, MAX_ZOOM_LEVEL, 256, ".png"
                );
                tileSourceMapSatellite.retrieveAccessToken(getContext());
                tileSourceMapSatellite.setMapboxMapid("mapbox.streets-satellite");
                TileSourceFactory.addTileSource(tileSourceMapSatellite);
                return tileSourceMapSatellite;
            case OUTDOORS:
                if (Utils.isNull(getContext())) {
                    return TileSourceFactory.MAPNIK;
                }

                MapBoxTileSource tileSourceMapOutdoors = new MapBoxTileSource(
                        "MapBoxOutdoorsLabelled",
                        1, MAX_ZOOM_LEVEL, 256, ".png"
                );
                tileSourceMapOutdoors.retrieveAccessToken(getContext());
                tileSourceMapOutdoors.setMapboxMapid("mapbox.outdoors");
                TileSourceFactory.addTileSource(tileSourceMapOutdoors);
                return tileSourceMapOutdoors;
            case HIKEBIKEMAP:
                return TileSourceFactory.HIKEBIKEMAP;
            default:
                return TileSourceFactory.MAPNIK;
        }
    }

    /**
     * Applies the layer setting to the live map; for the offline layer the data connection is
     * turned off so tiles are not downloaded. Safe to call before the view exists, in which case
     * it does nothing.
     */
    protected void updateMapType() {
        if (Utils.isNull(mMapView)) {
            return;
        }

        mMapView.setUseDataConnection(!Settings.OpenStreetMapLayers.OFFLINE.equals(Settings.get(getContext()).getOpenStreetMapLayer()));
        mMapView.setTileSource(getMapTileSource());
        refreshMapView();
    }

    private void refreshMapView() {
        if (Utils.isNull(mMapView)) {
            return;
        }

        // Posted so the refresh runs on the map's message queue after the current work, including
        // a tile source change just made.
        mMapView.post(new Runnable() {
            @Override
            public void run() {
                mMapView.refreshDrawableState();
                mMapView.invalidate();
            }
        });
    }

    /**
     * POI overload; it centres on the POI's TrackLocation through the method below.
     */
    public void posMapToTrackLocation(POI location, boolean animate) {
        if (Utils.isNull(location)) {
            return;
        }
        posMapToTrackLocation(location.getTrackLocation(), animate);
    }

    @Override
    public void posMapToTrackLocation(TrackLocation location, boolean animate) {
        if (Utils.isNullVarArgs(location, mMapView)) {
            return;
        }

        GeoPoint point = new GeoPoint(location.getLatitude(), location.getLongitude());
        // The pan below is always animated; the flag only decides whether a map zoomed out below
        // 14 is zoomed in first. With animate false a map at zoom 5 stays at zoom 5.
        if (animate) {
            if (mMapView.getZoomLevelDouble() < CENTER_MAP_ZOOM_LEVEL) {
                mMapView.getController().setZoom(CENTER_MAP_ZOOM_LEVEL);
            }
        }
        mMapView.getController().animateTo(point);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        // Builds the map, the overlays and the button handlers, then positions the camera from the
        // current GPS bounds.
        View v = inflater.inflate(getLayoutResourceId(), parent, false);

        mMapView = v.findViewById(R.id.open_street_map);
        // The tile source is set before the osmdroid configuration is loaded below.
        updateMapType();

        // Failures while loading the osmdroid configuration or adding the scale bar are only
        // logged; the map and buttons are still set up.
        try {
            if (!Utils.isNull(getContext())) {
                Context context = getContext().getApplicationContext();
                if (!Utils.isNull(context)) {
                    IConfigurationProvider configurationProvider = Configuration.getInstance();
                    // Configuration is loaded from the default shared preferences only when the
                    // provider reports a base path.
                    if (!Utils.isNull(configurationProvider) && !Utils.isNull(configurationProvider.getOsmdroidBasePath())) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        configurationProvider.load(context, sharedPreferences);
                    }
                }

                // add scale
                mScaleBarOverlay = new ScaleBarOverlay(mMapView);
                mScaleBarOverlay.setCentred(true);
                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                // The centred scale bar is offset by half the screen width and 10 pixels from the
                // top.
                mScaleBarOverlay.setScaleBarOffset(dm.widthPixels / 2, 10);
                mMapView.getOverlays().add(mScaleBarOverlay);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }

        mMapView.setTilesScaledToDpi(true);
        // osmdroid's own zoom buttons are hidden because the layout supplies zoom_in_button and
        // zoom_out_button.
        mMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        mMapView.setMultiTouchControls(true);
        mMapView.setFlingEnabled(true);
        mMapView.setMaxZoomLevel((double)MAX_ZOOM_LEVEL);

        // On the start screen a single tap closes open info windows and a long press opens the
        // route menu anchored at the pressed point; both return false so other overlays still see
        // the event.
        if (MapModes.START_SCREEN.equals(getMapMode())) {
            MapEventsReceiver mapEventsReceiver = new MapEventsReceiver() {
                @Override
                public boolean singleTapConfirmedHelper(GeoPoint geoPoint) {
                    InfoWindow.closeAllInfoWindowsOn(mMapView);
                    return false;
                }
                @Override
                public boolean longPressHelper(GeoPoint geoPoint) {
                    View parentPopupMenuView = getTempPopupParentMenuView(geoPoint);
                    showContextMenuRoute(geoPoint, parentPopupMenuView);
                    return false;
                }
            };
            MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(mapEventsReceiver);
            mMapView.getOverlays().add(mapEventsOverlay);
        }

        // All progress frames start hidden; the photo loader and the search tasks show and hide
        // them.
        loading_photos_progressbar_frame = v.findViewById(R.id.loading_photos_progressbar_frame);
        UIUtils.setVisibility(loading_photos_progressbar_frame, false);

        loading_flickr_photos_progressbar_frame = v.findViewById(R.id.loading_flickr_photos_progressbar_frame);
        UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, false);

        loading_tracks_progressbar_frame = v.findViewById(R.id.loading_tracks_progressbar_frame);
        UIUtils.setVisibility(loading_tracks_progressbar_frame, false);

        loading_progressbar3_frame = v.findViewById(R.id.loading_progressbar3_frame);
        UIUtils.setVisibility(loading_progressbar3_frame, false);

        center_map_button = v.findViewById(R.id.center_map_button);
        center_map_button.setOnClickListener(view -> {
            centerMapOnCurrentLocation();
        });

        follow_me_button = v.findViewById(R.id.follow_me_button);
        follow_me_button.setSelected(isFollowMeMap());
        // Toggles follow-me; the map is centred only when follow-me is switched on, and the
        // button's selected state mirrors the setting.
        follow_me_button.setOnClickListener(view -> {
            setFollowMeMap(!isFollowMeMap());
            if (isFollowMeMap()) {
                centerMapOnCurrentLocation();
            }
            follow_me_button.setSelected(isFollowMeMap());
        });

        zoom_in_button = v.findViewById(R.id.zoom_in_button);
        zoom_in_button.setOnClickListener(view -> {
            mMapView.getController().zoomIn();
        });

        zoom_out_button = v.findViewById(R.id.zoom_out_button);
        zoom_out_button.setOnClickListener(view -> {
            mMapView.getController().zoomOut();
        });

        map_layers = v.findViewById(R.id.map_layers);
        map_layers.setOnClickListener(view -> {
            // Posted so the button has been laid out before its screen position is read; the menu
            // opens 20dp below the button's top edge and 2dp from the left.
            map_layers.post(() -> {
                // Get the ImageButton's absolute location
                int[] location = new int[2];
                map_layers.getLocationOnScreen(location);
                showMapLayersMapMenu(
                        location[1] + DpToPxAndPxToDpUtils.convertDpToPixel(20),
                        DpToPxAndPxToDpUtils.convertDpToPixel(2));
            });
        });

        move_camera = v.findViewById(R.id.move_camera);
        // Visibility is set from the current track, route and POI; unlike the other buttons,
        // move_camera is null-checked before a listener is wired.
        updateMoveCameraButtonState();
        if (!Utils.isNull(move_camera)) {
            move_camera.setOnClickListener(view -> {
                // The camera target depends on the mode: the POI in the POI editor, the road on
                // the start screen if one exists, and the whole track in the track modes; other
                // modes do nothing.
                switch (getMapMode()) {
                    case POI_POINT_EDITOR:
                        posMapToTrackLocation(getPOI(), true);
                        break;
                    case START_SCREEN:
                        if (!Utils.isNull(getRoute()) && getRoute().isRoadsExists()) {
                            moveCameraToRouteRoadUI();
                        }
                        break;
                    case TRACK_POINTS_EDITOR:
                    case TRACK_VIEW:
                    case TRACK_RECORD:
                        MapOpenStreetUtils.moveCameraToTrackData(mMapView, getTrack(), true, getContext());
                        break;
                }
            });
        }

        sound_button = v.findViewById(R.id.sound_button);
        // The sound button is shown only in modes that play sounds, and its selected state mirrors
        // the saved setting.
        updateSoundButtonUI();
        sound_button.setSelected(Settings.get(getContext()).isSoundOnMap());
        sound_button.setOnClickListener(view -> {
            Settings.get(getContext()).setSoundOnMap(!Settings.get(getContext()).isSoundOnMap());
            sound_button.setSelected(Settings.get(getContext()).isSoundOnMap());
        });


        // Centres the map on the current GPS position through the base class and then fits the
        // resulting bounds.
        posMapToCurrentGPSLocation();

        // Ensures the first updateTrackDataUI after the view is created fits the camera to the
        // data.
        mMoveMapCamera = true;

        return v;
    }

    /**
     * Opens the layer menu at screen position (x, y): four OpenStreetMap layers followed by
     * switches to the Google and Yandex engines. A plain click applies the item; a long click on
     * the offline layer also lets the user pick an offline map.
     */
    public void showMapLayersMapMenu(int y, int x) {
        getAvailableActivity(new ActivityEnabledListener() {
            ContextMenuDialogFragment menuDialogFragment;
            int GOOGLE_MAP_MENU_INDEX;
            int YANDEX_MAP_MENU_INDEX;

            // Item order matters: positions 0 to 3 are turned into layers by
            // OpenStreetMapLayers.fromInteger, so they must follow that enum's numbering, and the
            // engine switches must stay last.
            private void initMenu(FragmentActivity activity) {
                List<MenuObject> menuItems = new ArrayList<>();
                menuItems.add(MenuHelper.getMenuObject(
                        R.mipmap.ic_openstreet_mapnik, activity.getString(R.string.layer_default_comment)));
                menuItems.add(MenuHelper.getMenuObject(
                        R.mipmap.ic_map_topo_white, activity.getString(R.string.layer_topo_comment)));
                menuItems.add(MenuHelper.getMenuObject(
                        R.mipmap.ic_map_hikebike, activity.getString(R.string.layer_wikimedia_comment)));
                // The offline item's second line shows the selected offline map name, or a
                // not-configured text when none is set.
                menuItems.add(MenuHelper.getMenuObject(
                        R.mipmap.ic_openstreet_mapnik_offline,
                        activity.getString(R.string.layer_offline_comment) + "\n" +
                                (!StringUtils.isNullOrBlank(
                                        Settings.get(getContext()).getOpenStreetOfflineCurrentMap()) ?
                                        Settings.get(getContext()).getOpenStreetOfflineCurrentMap() :
                                        activity.getString(R.string.layer_offline_not_configured))));

                menuItems.add(MenuHelper.getMenuObject(
                        R.mipmap.ic_google_map,
                        activity.getString(R.string.switch_to_google_map)));
                menuItems.add(MenuHelper.getMenuObject(
                        R.mipmap.ic_yandex_map,
                        activity.getString(R.string.switch_to_yandex_map)));

                // Derived from the list size so the engine items stay last: with six items, Google
                // is index 4 and Yandex index 5.
                GOOGLE_MAP_MENU_INDEX = menuItems.size() - 2;
                YANDEX_MAP_MENU_INDEX = menuItems.size() - 1;

                menuDialogFragment = ContextMenuDialogFragment.newInstance(
                        MenuHelper.getMenuParams(
                                menuItems,
                                56,
                                MenuHelper.IMAGE_ITEM_SIZE_DEFAULT),
                        true,
                        false,
                        false,
                        0, y, x, 0);
            }

            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                initMenu(activity);

                // A long click on the offline layer saves that layer and opens the offline-map
                // chooser without recreating the activity; a long click on any other item acts
                // like a normal click.
                menuDialogFragment.setItemLongClickListener(new OnMenuItemLongClickListener() {
                    @Override
                    public void onMenuItemLongClick(View clickedView, int position) {
                        Settings.OpenStreetMapLayers mapType = Settings.OpenStreetMapLayers.fromInteger(position);
                        if (Settings.OpenStreetMapLayers.OFFLINE.equals(mapType)) {
                            Settings.get(getContext()).setOpenStreetMapLayer(mapType);
                            showOfflineMapSelectDialog(activity);
                        } else {
                            onMenuItemClicked(activity, position);
                        }
                    }
                });
                menuDialogFragment.setItemClickListener((view, pos, islong) -> {
                    onMenuItemClicked(activity, pos);
                });

                // The dialog is not shown on an activity that is already finishing.
                if (activity.isFinishing()) {
                    return;
                }
                UIUtils.showDialog(menuDialogFragment, getParentFragmentManager(), ContextMenuDialogFragment.TAG);
            }

            // Engine items save the new map engine; layer items save and apply the layer, then
            // rerun onResume and updateUI. Choosing offline with no offline map set opens the
            // chooser and returns early, so the menu stays open and the activity is not recreated.
            // Every other path flags a restart result, dismisses the menu, removes this fragment
            // and recreates the activity so it is rebuilt with the new choice.
            private void onMenuItemClicked(FragmentActivity activity, int mapType) {
                if (mapType == GOOGLE_MAP_MENU_INDEX) {
                    Settings.get(getContext()).setMapEngine(Settings.MapEngines.GOOGLE_MAP);
                } else if (mapType == YANDEX_MAP_MENU_INDEX) {
                    Settings.get(getContext()).setMapEngine(Settings.MapEngines.YANDEX_MAP);
                } else {
                    Settings.OpenStreetMapLayers layerType = Settings.OpenStreetMapLayers.fromInteger(mapType);
                    Settings.get(getContext()).setOpenStreetMapLayer(layerType);
                    updateMapType();
                    onResume();
                    updateUI();
                    if (Settings.OpenStreetMapLayers.OFFLINE.equals(layerType) &&
                            StringUtils.isNullOrBlank(Settings.get(getContext()).getOpenStreetOfflineCurrentMap())) {
                        showOfflineMapSelectDialog(activity);
                        return;
                    }
                }
                setActivityResultOKNeedRestart();
                menuDialogFragment.dismiss();
                if (activity instanceof BaseActivity) {
                    ((BaseActivity)activity).removeFragment(mThisForCallback);
                }
                activity.recreate();
            }
        });
    }

    /**
     * Lets the user pick an offline map; once a name is returned it is saved and the layer, resume
     * work and UI are reapplied so tiles come from the new map.
     */
    private void showOfflineMapSelectDialog(Activity activity) {
        if (Utils.isNull(activity)) {
            return;
        }
        OfflineMapsHelper.showOfflineMapSelectDialog(getContext(), activity, new OfflineMapsHelper.OnCallback() {
            @Override
            public void OnCompleted(String result) {
                Settings.get(getContext()).setOpenStreetOfflineCurrentMap(result);
                updateMapType();
                onResume();
                updateUI();
            }
        });
    }

    @Override
    public void centerMapOnCurrentLocation() {
        if (getMapMode() == MapModes.TRACK_VIEW
                && !Utils.isNull(getTrack()) && !Utils.isNull(getTrack().getLastTrackItem())) {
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
        // The TrackLocation is built with longitude first, then latitude.
        TrackLocation trackLocation = new TrackLocation(
                location.getLongitude(),
                location.getLatitude()
        );
        posMapToTrackLocation(trackLocation,false);
    }

    @Override
    public void updateMoveCameraButtonState() {
        UIUtils.setVisibility(move_camera, !Utils.isNull(getTrack()) ||
                (MapModes.START_SCREEN.equals(getMapMode()) && !Utils.isNull(getRoute()) && getRoute().isRoadsExists()) ||
                (MapModes.POI_POINT_EDITOR.equals(getMapMode()) && !Utils.isNull(getPOI())));
    }

    @Override
    protected void posMapToCurrentGPSLocation() {
        // The base class sets the current bounds from GPS; this override then moves the camera to
        // them.
        super.posMapToCurrentGPSLocation();
        moveCameraToCurrentBounds();
    }

    /**
     * Converts the LatLngBounds kept by the base class into an osmdroid BoundingBox (north, east,
     * south, west) and zooms to it without animation on the map's queue. Missing bounds or map are
     * ignored, and any exception is logged.
     */
    private void moveCameraToCurrentBounds() {
        try {
            if (Utils.isNull(getCurrentBounds()) || Utils.isNull(mMapView)) {
                return;
            }
            BoundingBox cameraBounds = new BoundingBox(
                    getCurrentBounds().northeast.latitude,
                    getCurrentBounds().northeast.longitude,
                    getCurrentBounds().southwest.latitude,
                    getCurrentBounds().southwest.longitude);
            mMapView.post(new Runnable() {
                @Override
                public void run() {
                    mMapView.zoomToBoundingBox(cameraBounds, false);
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "moveCameraToCurrentBounds: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }

    /**
     * Removing and re-adding the marker puts it at the end of the overlay list, so it is drawn
     * above markers added after it.
     */
    private void upLocationMarker() {
        if (Utils.isNullVarArgs(mMapView, mLocationMarker)) {
            return;
        }

        mMapView.getOverlays().remove(mLocationMarker);
        mMapView.getOverlays().add(mLocationMarker);
    }

    /**
     * Rebuilds the overlays for the current mode, then, on the map's queue, fits the camera to the
     * track or POI on the first call only, runs the bounds update and searches and raises the
     * location marker. Finally it swaps the camera listener so every scroll or zoom again goes
     * through onCameraMove exactly once.
     */
    private void updateTrackDataUI() {
        if (Utils.isNull(mMapView)) {
            return;
        }

        reloadTrackData();

        mMapView.post(() -> {
            if (mMoveMapCamera) {
                if (!Utils.isNull(getTrack())) {
                    MapOpenStreetUtils.moveCameraToTrackData(mMapView, getTrack(), false, getContext());
                } else if (!Utils.isNull(getPOI())) {
                    posMapToTrackLocation(getPOI().getTrackLocation(), true);
                }
                mMoveMapCamera = false;
            }
            onCameraMove();
            upLocationMarker();
        });

        if (!Utils.isNull(mCameraMapListener)) {
            mMapView.removeMapListener(mCameraMapListener);
        }
        // Scroll and zoom both go through onCameraMove and return false, leaving the events to
        // other listeners.
        mCameraMapListener = new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                onCameraMove();
                return false;
            }
            @Override
            public boolean onZoom(ZoomEvent event) {
                onCameraMove();
                return false;
            }
        };
        mMapView.addMapListener(mCameraMapListener);
    }

    /**
     * Track edit and POI edit modes draw editable overlays; every other mode, including recording
     * and the start screen, draws the view overlays.
     */
    private void reloadTrackData() {
        switch (getMapMode()) {
            case TRACK_POINTS_EDITOR:
                reloadTrackEditData();
                break;
            case POI_POINT_EDITOR:
                reloadPOIEditData();
                break;
            case TRACK_VIEW:
            default:
                reloadTrackViewData();
                break;
        }
    }

    private void reloadTrackViewData() {
        if (Utils.isNull(getTrack())) {
            return;
        }

        // Lists are copied before being handed to the overlay helpers; null is passed when the
        // track has no photos or no points.
        List<TrackPhoto> trackPhotos = !Utils.isNull(getTrack()) && !Utils.isNull(getTrack().getPhotoFiles()) ?
                new ArrayList<>(getTrack().getPhotoFiles()) : null;
        List<TrackLocation> trackLocations = !Utils.isNull(getTrack()) && !Utils.isNull(getTrack().getTrackData()) ?
                new ArrayList<>(getTrack().getTrackData()) : null;

        MapOpenStreetUtils.clearTrackData(mMapView);
        // The fourth argument is true only when viewing a track that is not online.
        MapOpenStreetUtils.addTrackData(mMapView, getTrack(), trackLocations,
                MapModes.TRACK_VIEW.equals(getMapMode()) && !getTrack().isOnline(),
                this, getContext());
        // Photo marker taps go to onMarkerClick with the marker's related object, which opens the
        // image pager.
        MapOpenStreetUtils.addTrackPhotos(mMapView, trackPhotos, getBitmapHashMap(),
                (marker, mapView) -> {
                    return mThisForCallback.onMarkerClick((marker.getRelatedObject()));
                },
                getContext());
    }

    private void reloadTrackEditData() {
        if (Utils.isNull(getTrack())) {
            return;
        }

        // Editor markers open the point's edit menu when tapped.
        MapOpenStreetUtils.clearTrackData(mMapView);
        MapOpenStreetUtils.addTrackEditData(mMapView, getTrack(), getTrack().getTrackData(),
                (marker, mapView) -> {
                    return showContextMenuForEditTrackLocation(marker);
                }, getContext());
    }

    private void reloadPOIEditData() {
        if (Utils.isNull(getPOI())) {
            return;
        }

        MapOpenStreetUtils.clearTrackData(mMapView);
        MapOpenStreetUtils.addPOIEditData(mMapView, getPOI(),
                (marker, mapView) -> {
                    return showContextMenuForEditPOILocation(marker);
                }, getContext());
    }

    /**
     * Opens the edit menu for a track point, anchored at the marker, with move, remove and
     * remove-to-begin or remove-to-end actions. It returns true in every case so osmdroid treats
     * the tap as handled, and ignores taps while a point is being moved.
     */
    private boolean showContextMenuForEditTrackLocation(Marker marker) {
        if (Utils.isNull(marker) || Utils.isNull(marker.getRelatedObject())
                || Utils.isNull(getContext())) {
            return true;
        }

        if (isMoveTrackPointStarted()) {
            return true;
        }

        MenuBuilder menuBuilder = new MenuBuilder(getContext());
        MenuInflater inflater = new MenuInflater(getContext());
        MenuCompat.setGroupDividerEnabled(menuBuilder, true);
        inflater.inflate(R.menu.menu_track_point, menuBuilder);
        MenuPopupHelper popup = new MenuPopupHelper(getContext(), menuBuilder,
                getTempPopupParentMenuView(marker.getPosition()));
        popup.setForceShowIcon(true);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                int i = item.getItemId();
                if (i == R.id.menu_move_item) {
                    enterMoveTrackPointMode(marker);
                } else if (i == R.id.menu_remove_item) {
                    removeTrackPoint(marker);
                } else if (i == R.id.menu_remove_all_to_end) {
                    removeAllPointsToEdge(marker, true);
                } else if (i == R.id.menu_remove_all_to_begin) {
                    removeAllPointsToEdge(marker, false);
                }
                // Returning false leaves the default item handling, so the popup closes after a
                // choice.
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
        popup.show();
        return true;
    }

    /**
     * POI edit menu with only the move action; taps are ignored while either a track point or a
     * POI is being moved.
     */
    private boolean showContextMenuForEditPOILocation(Marker marker) {
        if (Utils.isNull(marker) || Utils.isNull(marker.getRelatedObject())
                || Utils.isNull(getContext())) {
            return true;
        }

        if (isMoveTrackPointStarted() || isMovePOIPointStarted()) {
            return true;
        }

        MenuBuilder menuBuilder = new MenuBuilder(getContext());
        MenuInflater inflater = new MenuInflater(getContext());
        MenuCompat.setGroupDividerEnabled(menuBuilder, true);
        inflater.inflate(R.menu.menu_poi_point, menuBuilder);
        MenuPopupHelper popup = new MenuPopupHelper(getContext(), menuBuilder,
                getTempPopupParentMenuView(marker.getPosition()));
        popup.setForceShowIcon(true);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                int i = item.getItemId();
                if (i == R.id.menu_move_item) {
                    enterMovePOIPointMode(marker);
                }
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
        popup.show();
        return true;
    }

    /**
     * Replaces any previous start marker with a new one using a 14dp start icon centred on the
     * point.
     */
    @Override
    protected void createRouteFromMarker(GeoPoint geoPoint) {
        if (Utils.isNull(geoPoint) || Utils.isNull(getContext())) {
            return;
        }

        if (!Utils.isNull(mRouteFromMarker)) {
            mMapView.getOverlays().remove(mRouteFromMarker);
        }

        mRouteFromMarker = new RouteMarker(mMapView);
        mRouteFromMarker.setPosition(geoPoint);

        Bitmap image = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_start_point);
        image = BitmapUtils.scaleToFitWidth(image, DpToPxAndPxToDpUtils.convertDpToPixel(14));
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getContext().getResources(), image);
        mRouteFromMarker.setIcon(bitmapDrawable);
        mRouteFromMarker.setAnchor(0.5f, 0.5f);
        mRouteFromMarker.setTitle(getContext().getString(R.string.menu_from_item));
        mMapView.getOverlays().add(mRouteFromMarker);
    }

    /**
     * Replaces any previous destination marker with a 30dp flag icon using the default marker
     * anchor.
     */
    @Override
    protected void createRouteToMarker(GeoPoint geoPoint) {
        if (Utils.isNull(geoPoint) || Utils.isNull(getContext())) {
            return;
        }

        if (!Utils.isNull(mRouteToMarker)) {
            mMapView.getOverlays().remove(mRouteToMarker);
        }

        mRouteToMarker = new RouteMarker(mMapView);
        mRouteToMarker.setPosition(geoPoint);

        Bitmap image = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_finish_flag);
        image = BitmapUtils.scaleToFitWidth(image, DpToPxAndPxToDpUtils.convertDpToPixel(30));
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getContext().getResources(), image);
        mRouteToMarker.setIcon(bitmapDrawable);
        mRouteToMarker.setTitle(getContext().getString(R.string.menu_to_item));
        mMapView.getOverlays().add(mRouteToMarker);
    }

    /**
     * Stop markers accumulate rather than replace each other; each keeps its GeoPoint as the
     * related object so a tap opens the stop menu for that exact point.
     */
    @Override
    protected void createStopMarker(GeoPoint geoPoint) {
        if (Utils.isNull(geoPoint) || Utils.isNull(getContext())) {
            return;
        }

        if (Utils.isNull(mStopMarkers)) {
            mStopMarkers = new ArrayList<>();
        }

        RouteMarker stopMarker = new RouteMarker(mMapView);
        stopMarker.setPosition(geoPoint);

        Bitmap image = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_start_point);
        image = BitmapUtils.scaleToFitWidth(image, DpToPxAndPxToDpUtils.convertDpToPixel(12));
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getContext().getResources(), image);
        stopMarker.setIcon(bitmapDrawable);
        stopMarker.setRelatedObject(geoPoint);
        stopMarker.setTitle(getContext().getString(R.string.menu_to_item));

        stopMarker.setOnMarkerClickListener((marker, mapView) -> {
            View parentPopupMenuView = getTempPopupParentMenuView(marker.getPosition());
            showContextMenuStopMarker((GeoPoint)marker.getRelatedObject(), parentPopupMenuView);
            return true;
        });
        mStopMarkers.add(stopMarker);
        mMapView.getOverlays().add(stopMarker);
    }

    @Override
    public void clearRoutes() {
        super.clearRoutes();
        clearRouteMarkersUI();
        clearRoutesUI();
    }

    private void clearRouteMarkersUI() {
        if (!Utils.isNull(mRouteFromMarker)) {
            mMapView.getOverlays().remove(mRouteFromMarker);
        }
        if (!Utils.isNull(mRouteToMarker)) {
            mMapView.getOverlays().remove(mRouteToMarker);
        }
        if (!Utils.isNull(mStopMarkers)) {
            for (RouteMarker stopMarker: mStopMarkers) {
                mMapView.getOverlays().remove(stopMarker);
            }
        }

        // Fields are nulled so later calls do not try to remove overlays that are already gone.
        mRouteFromMarker = null;
        mRouteToMarker = null;
        mStopMarkers = null;
    }

    private void clearRoutesUI() {
        if (!Utils.isNull(mRoutePolyline)) {
            mMapView.getOverlays().remove(mRoutePolyline);
        }
        if (!Utils.isNull(mRouteConnectFromPolyline)) {
            mMapView.getOverlays().remove(mRouteConnectFromPolyline);
        }
        if (!Utils.isNull(mRouteConnectToPolyline)) {
            mMapView.getOverlays().remove(mRouteConnectToPolyline);
        }
        mRoutePolyline = null;
        mRouteConnectFromPolyline = null;
        mRouteConnectToPolyline = null;
    }

    /**
     * Builds a straight two-point connector between a picked point and the nearest end of the
     * road, drawn with the connector colour at alpha 70.
     */
    private Polyline createConnectPolyline(GeoPoint fromPoint, GeoPoint toPoint) {
        Polyline routePolyline = new Polyline();
        routePolyline.addPoint(fromPoint);
        routePolyline.addPoint(toPoint);
        initRoutePolyline(routePolyline, R.color.route_connector_color, 70);
        return routePolyline;
    }

    @Override
    public void drawRoadUI(boolean updateCamera) {
        if (Utils.isNull(getRoute())) {
            return;
        }
        Road road = getRoute().getCurrentRoad();
        if (Utils.isNull(road)) {
            return;
        }
        getAvailableActivity((activity -> activity.runOnUiThread(() -> {
            clearRoutesUI();
            clearRouteMarkersUI();

            mRoutePolyline = RoadManager.buildRoadOverlay(road);
            initRoutePolyline(mRoutePolyline, R.color.route_color, 90);

            // Connectors join the picked start to the road's first point and the road's last point
            // to the picked destination, bridging any gap between the clicked points and the
            // computed road.
            mRouteConnectFromPolyline = createConnectPolyline(getRoute().getRouteFromPoint(),
                    ListUtils.getFirst(mRoutePolyline.getActualPoints()));
            mRouteConnectToPolyline = createConnectPolyline(ListUtils.getLast(mRoutePolyline.getActualPoints()),
                    getRoute().getRouteToPoint());

            mMapView.getOverlays().add(mRoutePolyline);
            mMapView.getOverlays().add(mRouteConnectFromPolyline);
            mMapView.getOverlays().add(mRouteConnectToPolyline);

            createRouteFromMarker(getRoute().getRouteFromPoint());
            createRouteToMarker(getRoute().getRouteToPoint());
            if (!Utils.isNull(getRoute().getStopPoints())) {
                for (GeoPoint stopPoint: getRoute().getStopPoints()) {
                    createStopMarker(stopPoint);
                }
            }

            mMapView.invalidate();

            if (updateCamera) {
                moveCameraToRouteRoad(road);
            }
        })));
    }

    @Override
    protected void moveCameraToRouteRoad(Road road) {
        if (Utils.isNullVarArgs(mMapView, road)) {
            return;
        }

        // Animated zoom to the road's bounding box.
        mMapView.zoomToBoundingBox(road.mBoundingBox, true);
    }

    /**
     * Shared route styling: width 14, a colour resource, an alpha and a dash of 40 pixels drawn
     * and 20 skipped.
     */
    private void initRoutePolyline(Polyline polyline, int resId, int alpha) {
        if (Utils.isNull(getContext()) || Utils.isNull(polyline)) {
            return;
        }

        polyline.setWidth(14);
        polyline.getOutlinePaint().setColor(ContextCompat.getColor(getContext(), resId));
        polyline.getOutlinePaint().setAlpha(alpha);
        polyline.getOutlinePaint().setPathEffect(new DashPathEffect(new float[]{40, 20}, 0));
    }

    /**
     * The marker's related object is its index in the track data; non-Integer or out-of-range
     * indexes are ignored. Removing a point shifts the indexes of those after it, so the whole
     * edit layer is rebuilt to give each marker its new index before listeners are told.
     */
    private void removeTrackPoint(Marker marker) {
        Object relatedObjectIndex = marker.getRelatedObject();
        if (!(relatedObjectIndex instanceof Integer)) {
            return;
        }

        int selectedIndex = (int) relatedObjectIndex;
        if (selectedIndex < 0 || selectedIndex >= getTrack().getTrackData().size()) {
            return;
        }

        mMapView.getOverlays().remove(marker);
        getTrack().getTrackData().remove(selectedIndex);
        reloadTrackEditData();

        if (!Utils.isNull(mOnMapSupportEditTrackPointsCallback)) {
            mOnMapSupportEditTrackPointsCallback.onTrackChanged(getTrack());
        }
    }

    /**
     * Removes every point on one side of the selected point and keeps the selected point. With 10
     * points and index 3, toEdge true clears sublist 4 to 10 and leaves points 0 to 3; toEdge
     * false clears sublist 0 to 3 and leaves the former points 3 to 9.
     */
    private void removeAllPointsToEdge(Marker marker, boolean toEdge) {
        Object relatedObjectIndex = marker.getRelatedObject();
        if (!(relatedObjectIndex instanceof Integer)) {
            return;
        }

        int selectedIndex = (int) relatedObjectIndex;
        if (selectedIndex < 0 || selectedIndex >= getTrack().getTrackData().size()) {
            return;
        }

        selectedIndex = selectedIndex + (toEdge ? 1 : 0);

        if (toEdge) {
            getTrack().getTrackData().subList(selectedIndex, getTrack().getTrackData().size()).clear();
        } else {
            getTrack().getTrackData().subList(0, selectedIndex).clear();
        }

        reloadTrackEditData();

        if (!Utils.isNull(mOnMapSupportEditTrackPointsCallback)) {
            mOnMapSupportEditTrackPointsCallback.onTrackChanged(getTrack());
        }
    }

    /**
     * Draws the move preview from the previous point through the point being moved to the next
     * point; at either end of the track only one neighbour exists, so index 0 gives a two-point
     * line to point 1.
     */
    private void updateMoveTrackPointPolyline() {
        mMapView.getOverlays().remove(mMoveTrackPointPolyline);
        mMoveTrackPointPolyline = new Polyline();

        TrackLocation curTrackLocation = getTrack().getTrackData().get(mMoveTrackPointIndex);
        TrackLocation prevTrackLocation = mMoveTrackPointIndex > 0 ?
                getTrack().getTrackData().get(mMoveTrackPointIndex - 1) : null;
        TrackLocation nextTrackLocation = mMoveTrackPointIndex < getTrack().getTrackData().size() - 1 ?
                getTrack().getTrackData().get(mMoveTrackPointIndex + 1) : null;
        if (!Utils.isNull(prevTrackLocation)) {
            mMoveTrackPointPolyline.addPoint(new GeoPoint(prevTrackLocation.getLatitude(), prevTrackLocation.getLongitude()));
        }
        mMoveTrackPointPolyline.addPoint(new GeoPoint(curTrackLocation.getLatitude(), curTrackLocation.getLongitude()));
        if (!Utils.isNull(nextTrackLocation)) {
            mMoveTrackPointPolyline.addPoint(new GeoPoint(nextTrackLocation.getLatitude(), nextTrackLocation.getLongitude()));
        }

        mMoveTrackPointPolyline.setWidth(10);
        mMapView.getOverlays().add(mMoveTrackPointPolyline);
    }

    /**
     * Draws a faint dashed line from the POI's original position, taken from the backup, to its
     * current position; nothing is drawn until both are known.
     */
    private void updateMovePOIPointPolyline() {
        if (Utils.isNullVarArgs(mBackupMovePOILocation, mMovePOI)) {
            return;
        }

        mMapView.getOverlays().remove(mMoveTrackPointPolyline);
        mMoveTrackPointPolyline = new Polyline();
        mMoveTrackPointPolyline.addPoint(new GeoPoint(mBackupMovePOILocation.getLatitude(), mBackupMovePOILocation.getLongitude()));
        mMoveTrackPointPolyline.addPoint(new GeoPoint(mMovePOI.getLatitude(), mMovePOI.getLongitude()));

        mMoveTrackPointPolyline.setWidth(10);
        mMoveTrackPointPolyline.getOutlinePaint().setAlpha(50);
        mMoveTrackPointPolyline.getOutlinePaint().setPathEffect(new DashPathEffect(new float[]{40, 20}, 0));
        mMapView.getOverlays().add(mMoveTrackPointPolyline);
    }

    /**
     * The move flags are read by the edit menus to ignore marker taps while a move is in progress.
     */
    public void setMoveTrackPointStarted(boolean val) {
        mMoveTrackPointStarted = val;
    }

    public boolean isMoveTrackPointStarted() {
        return mMoveTrackPointStarted;
    }

    public void setMovePOIPointStarted(boolean val) {
        mMovePOIPointStarted = val;
    }

    public boolean isMovePOIPointStarted() {
        return mMovePOIPointStarted;
    }

    /**
     * Starts moving a track point: saves a copy of its location for rollback, draws the preview,
     * raises the marker and tells the listener. The previous tap overlay is removed before a new
     * one is added, so only one handler moves the point.
     */
    private void enterMoveTrackPointMode(Marker marker) {
        Object relatedObjectIndex = marker.getRelatedObject();
        if (!(relatedObjectIndex instanceof Integer)) {
            return;
        }

        mMoveTrackPointMarker = marker;
        mMoveTrackPointIndex = (int) relatedObjectIndex;

        if (mMoveTrackPointIndex < 0 || mMoveTrackPointIndex >= getTrack().getTrackData().size()) {
            return;
        }

        setMoveTrackPointStarted(true);

        TrackLocation curTrackLocation = getTrack().getTrackData().get(mMoveTrackPointIndex);
        mBackupMovePointTrackLocation = new TrackLocation(curTrackLocation);
        updateMoveTrackPointPolyline();

        mMapView.getOverlays().remove(mMoveTrackPointMarker);
        mMapView.getOverlays().add(mMoveTrackPointMarker);
        if (!Utils.isNull(mOnMapSupportEditTrackPointsCallback)) {
            mOnMapSupportEditTrackPointsCallback.onEnterMoveTrackPointMode();
        }

        mMapView.getOverlays().remove(mMoveTrackPointReceiverOverlay);

        // Each single tap moves the point to the tapped position, updates the marker and preview,
        // raises the marker again and reports the changed track; long presses are ignored.
        MapEventsReceiver mapEventsReceiver = new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint geoPoint) {
                // update track location with new position
                TrackLocation curTrackLocation = getTrack().getTrackData().get(mMoveTrackPointIndex);
                if (!Utils.isNull(curTrackLocation)) {
                    curTrackLocation.setLatitude(geoPoint.getLatitude());
                    curTrackLocation.setLongitude(geoPoint.getLongitude());
                }

                mMoveTrackPointMarker.setPosition(geoPoint);
                updateMoveTrackPointPolyline();

                // move editing marker to top index
                mMapView.getOverlays().remove(mMoveTrackPointMarker);
                mMapView.getOverlays().add(mMoveTrackPointMarker);

                if (!Utils.isNull(mOnMapSupportEditTrackPointsCallback)) {
                    mOnMapSupportEditTrackPointsCallback.onTrackChanged(getTrack());
                }
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint geoPoint) {
                return false;
            }
        };

        mMoveTrackPointReceiverOverlay = new MapEventsOverlay(mapEventsReceiver);
        mMapView.getOverlays().add(mMoveTrackPointReceiverOverlay);
    }

    /**
     * Starts moving a POI in the same way as a track point; only markers whose related object is a
     * POI are accepted.
     */
    private void enterMovePOIPointMode(Marker marker) {
        Object relatedObject = marker.getRelatedObject();
        if (Utils.isNull(relatedObject) || !(relatedObject instanceof POI)) {
            return;
        }

        mMovePOIPointMarker = marker;
        mMovePOI = (POI) relatedObject;
        setMovePOIPointStarted(true);

        TrackLocation curLocation = this.mMovePOI.getTrackLocation();
        mBackupMovePOILocation = new TrackLocation(curLocation);
        updateMovePOIPointPolyline();

        mMapView.getOverlays().remove(mMovePOIPointMarker);
        mMapView.getOverlays().add(mMovePOIPointMarker);
        if (!Utils.isNull(mOnMapSupportEditPOIPointCallback)) {
            mOnMapSupportEditPOIPointCallback.onEnterMovePOIPointMode();
        }

        mMapView.getOverlays().remove(mMovePOIPointReceiverOverlay);

        // Each single tap moves the POI itself, updates its marker and dashed preview, reports the
        // change and redraws; long presses are ignored.
        MapEventsReceiver mapEventsReceiver = new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint geoPoint) {
                // update location with new position
                if (!Utils.isNull(mMovePOI)) {
                    mMovePOI.setLatitude(geoPoint.getLatitude());
                    mMovePOI.setLongitude(geoPoint.getLongitude());
                }

                mMovePOIPointMarker.setPosition(geoPoint);
                updateMovePOIPointPolyline();

                // move editing marker to top index
                mMapView.getOverlays().remove(mMovePOIPointMarker);
                mMapView.getOverlays().add(mMovePOIPointMarker);

                if (!Utils.isNull(mOnMapSupportEditPOIPointCallback)) {
                    mOnMapSupportEditPOIPointCallback.onPOIChanged(mMovePOI);
                }
                mMapView.postInvalidate();
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint geoPoint) {
                return false;
            }
        };

        mMovePOIPointReceiverOverlay = new MapEventsOverlay(mapEventsReceiver);
        mMapView.getOverlays().add(mMovePOIPointReceiverOverlay);
    }

    /**
     * Places a 1x1 child view at the given geo position inside the map so popup menus have an
     * anchor there. Only one anchor exists at a time because the previous one is removed first.
     */
    protected View getTempPopupParentMenuView(GeoPoint geoPoint) {
        if (!Utils.isNull(tempPopupMenuParentView)) {
            mMapView.removeView(tempPopupMenuParentView);
        }
        tempPopupMenuParentView = new View(getContext());
        MapView.LayoutParams params = new MapView.LayoutParams(
                1, 1, geoPoint, 5, 0, 0);
        tempPopupMenuParentView.setVisibility(View.VISIBLE);

        mMapView.addView(tempPopupMenuParentView, params);
        return tempPopupMenuParentView;
    }

    /**
     * Posted so the visible bounds are read after the map has applied the scroll or zoom.
     */
    private void onCameraMove() {
        if (Utils.isNull(mMapView)) {
            return;
        }

        mMapView.post(this::updateOtherMapDataUI);
    }

    /**
     * With other tracks turned off, it hides the progress frame and removes existing other-track
     * overlays, iterating a copy so the overlay list can be changed in the loop. Otherwise it
     * cancels any running search, and if bounds are known starts a new search that hides the
     * progress frame when it finishes.
     */
    private void startOtherTracksSearch() {
        if (!isShowOtherTracks()) {
            UIUtils.setVisibility(loading_tracks_progressbar_frame, false);

            // clear old Other tracks (if search disabled)
            for (Overlay overlay : new ArrayList<>(mMapView.getOverlays())) {
                if (overlay instanceof OtherTrackPolyline || overlay instanceof OtherTrackUserMarker) {
                    mMapView.getOverlays().remove(overlay);
                }
            }
            return;
        }

        cancelOtherTracksOpenStreetSearchTask();
        UIUtils.setVisibility(loading_tracks_progressbar_frame, false);

        if (Utils.isNull(getCurrentBounds())) {
            return;
        }
        UIUtils.setVisibility(loading_tracks_progressbar_frame, true);
        mOtherTracksOpenStreetSearchTask = new OtherTracksOpenStreetSearchTask(mMapView, getTrack(), this,
                getCurrentPageItemContent(), getContext(),
                (marker, mapView) -> {
                    return mThisForCallback.onMarkerClick(marker.getRelatedObject());
                }, () -> {
            UIUtils.setVisibility(loading_tracks_progressbar_frame, false);
        });
        mOtherTracksOpenStreetSearchTask.executeAsync(getCurrentBounds());
    }

    /**
     * POI search uses the same other-tracks setting and the same progress frame; when disabled,
     * existing POI markers are removed.
     */
    private void startPOISearch() {
        if (!isShowOtherTracks()) {
            // clear old POI (if search disabled)
            for (Overlay overlay : new ArrayList<>(mMapView.getOverlays())) {
                if (overlay instanceof POIMarker) {
                    mMapView.getOverlays().remove(overlay);
                }
            }
            return;
        }

        cancelPOIOpenStreetSearchTask();

        if (Utils.isNull(getCurrentBounds())) {
            return;
        }

        UIUtils.setVisibility(loading_tracks_progressbar_frame, true);
        mPOIOpenStreetSearchTask = new POIOpenStreetSearchTask(mMapView, this,
                getContext(), (marker, mapView) -> {
                    return mThisForCallback.onMarkerClick(marker.getRelatedObject());
                }, () -> {
            UIUtils.setVisibility(loading_tracks_progressbar_frame, false);
        });
        mPOIOpenStreetSearchTask.executeAsync(getCurrentBounds());
    }

    private void cancelPOIOpenStreetSearchTask() {
        if (!Utils.isNull(mPOIOpenStreetSearchTask)) {
            mPOIOpenStreetSearchTask.cancel(true);
            mPOIOpenStreetSearchTask = null;
        }
    }

    /**
     * When Flickr photos are off, existing Flickr markers are cleared through
     * updatePhotoFlickrUI(null). Otherwise any running search is cancelled and a new one covers
     * the current bounds; a completed search draws its results, a cancelled one only hides the
     * progress frame.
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

        if (Utils.isNull(getCurrentBounds())) {
            return;
        }

        UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, true);
        mFlickrSearchTask = new FlickrSearchTask(getContext(), new OnFlickrSearchTaskCompleted() {
            @Override
            public void onTaskCompleted(List<FlickrPhoto> photos) {
                updatePhotoFlickrUI(photos);
                mFlickrSearchTask = null;
            }

            @Override
            public void onTaskCancelled() {
                UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, false);
            }
        });
        mFlickrSearchTask.executeAsync(getCurrentBounds().southwest, getCurrentBounds().northeast);
    }

    /**
     * Stores the photos in the shared FlickrPhotosHolder, which onMarkerClick also checks, then
     * swaps the markers on the map. A null or empty list leaves only the clearing step, and the
     * progress frame is hidden in every case where the map exists.
     */
    private void updatePhotoFlickrUI(List<FlickrPhoto> flickrPhotos) {
        FlickrPhotosHolder.get().setFlickrPhotos(flickrPhotos);

        if (Utils.isNull(mMapView)) {
            return;
        }

        if (!Utils.isNull(mFlickerMarkers)) {
            for (org.osmdroid.views.overlay.Marker marker : mFlickerMarkers) {
                marker.remove(mMapView);
            }
        }

        if (!Utils.isNull(FlickrPhotosHolder.get().getFlickrPhotos()) &&
                FlickrPhotosHolder.get().getFlickrPhotos().size() > 0) {
            mFlickerMarkers = MapOpenStreetUtils.addFlickrPhotos(mMapView, FlickrPhotosHolder.get().getFlickrPhotos(),
                    (marker, mapView) -> {
                return mThisForCallback.onMarkerClick((marker.getRelatedObject()));
            }, getContext());
            // Flickr markers are added after the location marker, so it is raised back on top.
            upLocationMarker();
        }
        mMapView.postInvalidate();
        UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, false);
    }

    private void cancelOtherTracksOpenStreetSearchTask() {
        if (!Utils.isNull(mOtherTracksOpenStreetSearchTask)) {
            mOtherTracksOpenStreetSearchTask.cancel(true);
            mOtherTracksOpenStreetSearchTask = null;
        }
    }

    /**
     * Returns false only for a null object. Otherwise it returns true at once and opens the image
     * pager once an activity is available: Flickr photos open the Flickr pager, the current
     * track's photos open editable or read-only according to the arguments, and photos of another
     * track open read-only unless the current user owns that track.
     */
    @SuppressWarnings({"PMD.NPathComplexity", "PMD.ConfusingTernary"})
    public boolean onMarkerClick(Object relatedObject) {
        if (relatedObject == null) {
            return false;
        }

        getAvailableActivity(activity -> {
            if (relatedObject instanceof FlickrPhoto) {
                FlickrPhoto flickrPhoto = (FlickrPhoto) relatedObject;
                // The Flickr pager is not opened when the shared holder has no photos.
                if (Utils.isNull(FlickrPhotosHolder.get().getFlickrPhotos()) ||
                        FlickrPhotosHolder.get().getFlickrPhotos().isEmpty()) {
                    return;
                }
                activity.startActivity(TrackImagesPagerActivity.newIntentFlickr(
                        Utils.isNull(getTrack()) ? null : getTrack().getUUID(),
                        flickrPhoto.getName(), getContext()));
            } else if (relatedObject instanceof TrackPhoto) {
                TrackPhoto trackPhoto = (TrackPhoto) relatedObject;
                if (Utils.isNull(getTrack()) || Utils.isNull(getTrack().getPhotoFiles()) ||
                        getTrack().getPhotoFiles().isEmpty()) {
                    return;
                }
                activity.startActivityForResult(TrackImagesPagerActivity
                                .newIntent(getTrack().getUUID(),
                                        (ArrayList) getTrack().getPhotoFiles(),
                                        trackPhoto.getName(),
                                        isReadonly(),
                                        getContext()),
                        RequestCodes.REQUEST_CODE_IMAGES_PAGER);
            } else if (relatedObject instanceof TrackPhotoAndTrackUUID) {
                TrackPhotoAndTrackUUID trackPhotoAndTrackUUID = (TrackPhotoAndTrackUUID) relatedObject;

                Track track = TrackDbHelper.get(getContext()).getTrack(trackPhotoAndTrackUUID.getTrackUUID());
                if (Utils.isNull(track)) {
                    return;
                }

                User user = CurrentUser.get(getContext()).getCurrentUser();
                // Read-only unless a user is logged in and that user's UUID matches the track
                // owner's.
                boolean readonly = !(!Utils.isNull(user) && user.getUUID().equals(track.getUserUUID()));
                activity.startActivityForResult(TrackImagesPagerActivity
                                .newIntent(track.getUUID(),
                                        (ArrayList) track.getPhotoFiles(),
                                        trackPhotoAndTrackUUID.getTrackPhoto().getName(),
                                        readonly,
                                        getContext()),
                        RequestCodes.REQUEST_CODE_IMAGES_PAGER);
            }
        });
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        mMapView.onResume();
        updateMapType();
        updateBitmapsUI();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        TrackerLocationServicesHelper.turnOffGPSLocation(getContext(), this);
        cancelOtherTracksOpenStreetSearchTask();
        super.onPause();
    }


    /**
     * Read-only when no arguments were set.
     */
    private boolean isReadonly() {
        if (Utils.isNull(getArguments())) {
            return true;
        }
        return getArguments().getBoolean("MapBaseFragment.read_only");
    }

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
            case RequestCodes.REQUEST_BROWSE_ZIP_FILES:
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        OfflineMapsHelper.loadOfflineMaps(getContext(), data, activity);
                    }
                });
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case 1:
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void updateUserLocationMarkers(List<UserLocation> userLocations) {
        // An empty list, or no context, removes the user markers and empties the per-user lookup,
        // so the next non-empty update builds fresh markers.
        if (ListUtils.isEmpty(userLocations) || Utils.isNull(getContext())) {
            for (CurrentLocationMarker userMarker : mUserLocationsMarkers.values()) {
                mMapView.getOverlays().remove(userMarker);
            }
            mUserLocationsMarkers.clear();
            return;
        }

        // A marker is created once per user: avatar copied, made circular and scaled to 40dp, or
        // the default avatar at 32dp when none is available. Later updates only move it, so its
        // title and info window keep the coordinates from creation. Users missing from a non-empty
        // list keep their markers.
        for (UserLocation userLocation: userLocations) {
            CurrentLocationMarker tempOtherUserMarker = mUserLocationsMarkers.get(userLocation.getUserUUID().toString());
            if (Utils.isNull(tempOtherUserMarker)) {
                tempOtherUserMarker = new CurrentLocationMarker(mMapView);
                GeoPoint geoPoint = new GeoPoint(userLocation.getLatitude(), userLocation.getLongitude(), userLocation.getAltitude());
                tempOtherUserMarker.setPosition(geoPoint);

                Bitmap bitmap = UserAvatarHelper.getAvatarImage(UserDbHelper.get(getContext()).getUserById(userLocation.getUserUUID()), getContext());
                bitmap = BitmapUtils.createCopyBitmap(bitmap);
                bitmap = BitmapUtils.getCircleBitmap(bitmap);
                bitmap = BitmapUtils.scaleToFitWidth(bitmap, DpToPxAndPxToDpUtils.convertDpToPixel(40));
                if (Utils.isNull(bitmap)) {
                    bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_avatar);
                    bitmap = BitmapUtils.scaleToFitWidth(bitmap, DpToPxAndPxToDpUtils.convertDpToPixel(32));
                }
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
                tempOtherUserMarker.setIcon(bitmapDrawable);
                String name = String.format("%s", GpsUtils.formatGoogleMap(userLocation.getLatitude(), userLocation.getLongitude(), true));
                tempOtherUserMarker.setTitle(name);

                tempOtherUserMarker.setInfoWindow(new CurrentLocationMarkerInfoWindow(userLocation.getLatitude(), userLocation.getLongitude(), bitmap, mMapView, getContext()));

                mMapView.getOverlays().add(tempOtherUserMarker);

                mUserLocationsMarkers.put(userLocation.getUserUUID().toString(), tempOtherUserMarker);

                mMapView.postInvalidate();
            } else {
                GeoPoint geoPoint = new GeoPoint(userLocation.getLatitude(), userLocation.getLongitude(), userLocation.getAltitude());
                tempOtherUserMarker.setPosition(geoPoint);
            }
        }
    }

    @Override
    protected void updateCurrentLocationMarker(Location loc) {
        TrackLocation location = getTrackLocationByLocation(loc);
        if (Utils.isNull(getContext()) || Utils.isNull(location)) {
            return;
        }

        if (Utils.isNull(mLocationMarker)) {
            // In track view the marker is created only for an online track; a saved track gets no
            // location marker.
            if (getMapMode() != MapModes.TRACK_VIEW || getTrack().isOnline()) { // do not show location for saved track
                mLocationMarker = new CurrentLocationMarker(mMapView);
                GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude(), location.getAltitude());
                mLocationMarker.setPosition(geoPoint);

                Bitmap bitmap = null;
                // For an online track in view mode the marker shows the track owner's avatar;
                // otherwise, or when no avatar is available, it shows the circular my-location
                // icon at 32dp.
                if (!Utils.isNull(getTrack()) && getTrack().isOnline() && getMapMode() == MapModes.TRACK_VIEW) {
                    bitmap = UserAvatarHelper.getAvatarImage(UserDbHelper.get(getContext()).getUserById(getTrack().getUserUUID()), getContext());
                    bitmap = BitmapUtils.createCopyBitmap(bitmap);
                    bitmap = BitmapUtils.getCircleBitmap(bitmap);
                    bitmap = BitmapUtils.scaleToFitWidth(bitmap, DpToPxAndPxToDpUtils.convertDpToPixel(40));
                }
                if (Utils.isNull(bitmap)) {
                    bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_my_location);
                    bitmap = BitmapUtils.getCircleBitmap(bitmap);
                    bitmap = BitmapUtils.scaleToFitWidth(bitmap, DpToPxAndPxToDpUtils.convertDpToPixel(32));
                }
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
                mLocationMarker.setIcon(bitmapDrawable);
                String name = String.format("%s", GpsUtils.formatGoogleMap(location.getLatitude(), location.getLongitude(), true));
                mLocationMarker.setTitle(name);

                CurrentLocationMarkerInfoWindow currentLocationMarkerInfoWindow = new CurrentLocationMarkerInfoWindow(location.getLatitude(), location.getLongitude(), bitmap, mMapView, getContext());
                mLocationMarker.setInfoWindow(currentLocationMarkerInfoWindow);

                mMapView.getOverlays().add(mLocationMarker);

                mMapView.postInvalidate();

                mPrevLocation = new TrackLocation(location);
            }
        } else {
            GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude(), location.getAltitude());
            mLocationMarker.setPosition(geoPoint);
        }

        if (isFollowMeMap()) {
            posMapToTrackLocation(location, false);
        }
    }

    @Override
    protected void updateLiveProgressUI(boolean visible) {
        getAvailableActivity(activity -> activity.runOnUiThread(() -> {
            UIUtils.setVisibility(loading_progressbar3_frame, visible);
        }));
    }

    private void updateSoundButtonUI() {
        // Visible in track view, or while recording an online track.
        UIUtils.setVisibility(sound_button, MapModes.TRACK_VIEW.equals(getMapMode()) ||
                (MapModes.TRACK_RECORD.equals(getMapMode()) && !Utils.isNull(getTrack()) && getTrack().isOnline()));
    }

    @Override
    protected void updateMapDataUI() {
        getAvailableActivity(activity -> activity.runOnUiThread(() -> {
            reloadTrackData();

            if (MapModes.TRACK_VIEW.equals(getMapMode()) && getTrack().isOnline()) {
                playSoundIfNeed(getTrack());
            }
            updateCurrentLocationMarker(null); // update last location to be sure real coordinates are set
            upLocationMarker();
            updateSoundButtonUI();

            mMapView.invalidate();
        }));
    }

    @Override
    public void updateOtherMapDataUI() {
        BoundingBox mapBounds = mMapView.getProjection().getBoundingBox();
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        // The southwest and northeast corners are enough for LatLngBounds.Builder to span the
        // whole visible box.
        boundsBuilder.include(new LatLng(mapBounds.getLatSouth(), mapBounds.getLonWest()));
        boundsBuilder.include(new LatLng(mapBounds.getLatNorth(), mapBounds.getLonEast()));
        LatLngBounds bounds = boundsBuilder.build();
        if (!bounds.equals(MapCommonUtils.MAP_ZERO_BOUNDS) && !bounds.equals(getCurrentBounds())) {
            setCurrentBounds(bounds);
        }
        if (!MapModes.TRACK_POINTS_EDITOR.equals(getMapMode())) {
            startOtherTracksSearch();
            startPOISearch();
            startFlickrSearch();
            MapOpenStreetUtils.updateDistanceMarkers(mMapView, getContext());
        }
    }

    @Override
    public void setMapSupportEditTrackPointsCallback(OnMapSupportEditTrackPointsCallback callback) {
        mOnMapSupportEditTrackPointsCallback = callback;
    }

    @Override
    public void setMapSupportEditPOIPointCallback(OnMapSupportEditPOIPointCallback callback) {
        mOnMapSupportEditPOIPointCallback = callback;
    }

    @Override
    public void commitMoveTrackPointMode() {
        // clear polygons and markers
        clearMovingState();
        updateContentUI();
    }

    @Override
    public void rollbackMoveTrackPointMode() {
        switch (getMapMode()) {
            case TRACK_POINTS_EDITOR:
            {
                if (!Utils.isNull(mBackupMovePointTrackLocation) &&
                        !Utils.isNull(getTrack()) && !Utils.isNull(getTrack().getTrackData()) &&
                        mMoveTrackPointIndex >= 0 && mMoveTrackPointIndex < getTrack().getTrackData().size() &&
                        !mBackupMovePointTrackLocation.equals(getTrack().getTrackData().get(mMoveTrackPointIndex))) {
                    getTrack().getTrackData().set(mMoveTrackPointIndex, mBackupMovePointTrackLocation);
                    if (!Utils.isNull(mOnMapSupportEditTrackPointsCallback)) {
                        mOnMapSupportEditTrackPointsCallback.onTrackChanged(getTrack());
                    }
                }
            }
            break;
            case POI_POINT_EDITOR:
            {
                if (!Utils.isNull(mBackupMovePOILocation) &&
                        !Utils.isNull(getPOI()) && !Utils.isNull(mMovePOI) &&
                        !mBackupMovePOILocation.equals(getPOI().getTrackLocation())) {
                    getPOI().setTrackLocation(mBackupMovePOILocation);
                    if (!Utils.isNull(mOnMapSupportEditPOIPointCallback)) {
                        mOnMapSupportEditPOIPointCallback.onPOIChanged(getPOI());
                    }
                }
            }
            break;
            default:
                return;
        }
        // clear polygons and markers
        clearMovingState();
        updateContentUI();
    }

    /**
     * Clears both track-point and POI move state so either editor can start a fresh move; the
     * index becomes -1 and both move flags are turned off.
     */
    private void clearMovingState() {
        mMapView.getOverlays().remove(mMoveTrackPointMarker);
        mMapView.getOverlays().remove(mMoveTrackPointPolyline);
        mMapView.getOverlays().remove(mMoveTrackPointReceiverOverlay);
        mBackupMovePointTrackLocation = null;
        mMoveTrackPointMarker = null;
        mMoveTrackPointPolyline = null;
        mMoveTrackPointReceiverOverlay = null;
        mMoveTrackPointIndex = -1;
        setMoveTrackPointStarted(false);

        mMapView.getOverlays().remove(mMovePOIPointMarker);
        mMapView.getOverlays().remove(mMovePOIPointPolyline);
        mMapView.getOverlays().remove(mMovePOIPointReceiverOverlay);
        mBackupMovePOILocation = null;
        mMovePOIPointMarker = null;
        mMovePOIPointPolyline = null;
        mMovePOIPointReceiverOverlay = null;
        mMovePOI = null;
        setMovePOIPointStarted(false);
    }

    @Override
    public void moveCameraToGeoTrackLocation() {
        buildCurrentBoundsByLocation(Settings.get(getContext()).getGeoMarkedLocation());
        moveCameraToCurrentBounds();
    }

    @Override
    protected void updateGeoLocationMarker() {
        try {
            if (!Utils.isNull(mGeoTrackLocationMarker)) {
                mMapView.getOverlays().remove(mGeoTrackLocationMarker);
                refreshMapView();
            }

            if (Utils.isNull(getContext())) {
                return;
            }
            TrackLocation location = Settings.get(getContext()).getGeoMarkedLocation();
            if (Utils.isNull(location)) {
                return;
            }

            GeoTrackLocationMarker geoTrackLocationMarker = new GeoTrackLocationMarker(mMapView);
            geoTrackLocationMarker.setPosition(location.toGeoPoint());

            Bitmap originalBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_location_2);
            originalBitmap = BitmapUtils.scaleToFitWidth(originalBitmap, DpToPxAndPxToDpUtils.convertDpToPixel(32));
            BitmapDrawable resizedIcon = new BitmapDrawable(getContext().getResources(), originalBitmap);
            geoTrackLocationMarker.setIcon(resizedIcon);

            geoTrackLocationMarker.setRelatedObject(location.toGeoPoint());
            geoTrackLocationMarker.setTitle(getContext().getString(R.string.menu_to_item));

            geoTrackLocationMarker.setOnMarkerClickListener(new org.osmdroid.views.overlay.Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(org.osmdroid.views.overlay.Marker marker, MapView mapView) {
                    View parentPopupMenuView = getTempPopupParentMenuView(marker.getPosition());
                    showContextMenuGeoLocationMarker((GeoPoint) marker.getRelatedObject(), parentPopupMenuView);
                    return true;
                }
            });

            mGeoTrackLocationMarker = geoTrackLocationMarker;
            mMapView.getOverlays().add(mGeoTrackLocationMarker);
        } catch (Exception ex) {
            Log.e(TAG, "updateGeoLocationMarker: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }

    /**
     * Layout holding the open_street_map view, the progress frames and the map buttons looked up
     * in onCreateView.
     */
    private int getLayoutResourceId () {
        return R.layout.fragment_map_openstreet;
    }

    /**
     * Log tag used by the error logging in this class.
     */
    private static final String TAG = "MapOpenStreetSupport";
}
