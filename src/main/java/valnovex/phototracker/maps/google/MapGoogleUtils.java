package valnovex.phototracker.maps.google;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.flickr.FlickrPhoto;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.maps.MapCommonUtils;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.TrackPhotoAndTrackUUID;
import valnovex.phototracker.service.TrackerGPSService;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DistanceUtils;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MapUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.ServiceUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Static helpers that draw tracks, comments, photos and POIs on a Google map. The add... methods
 * put the objects on the map; the get... methods of other tracks also create them on the map
 * (Google map objects exist only on a map) and return them so the caller can remove them.
 * Every marker carries a tag that MapGoogleSupportFragment.onMarkerClick and MarkerInfoWindow read:
 * TrackMarkerTag, TrackComment, TrackPhoto, TrackPhotoAndTrackUUID, POI, FlickrPhoto, or a Long for
 * distance markers. Must be called on the main thread.
 */
public class MapGoogleUtils {

    private static final String TAG = "MapGoogleUtils";

    private static final int TRACK_LINE_WIDTH_DP = 3;

    /**
     * Photo markers drawn by addTrackPhotos, per map, so a redraw replaces them instead of
     * stacking copies.
     */
    private static final Map<GoogleMap, List<Marker>> sTrackPhotoMarkers = new WeakHashMap<>();

    /**
     * Does nothing unless the map, track and context are non-null and the track has at least one
     * location. The camera fits the track's extreme locations.
     */
    public static void moveCameraToTrackData(GoogleMap map, Track track, Context context) {
        if (Utils.isNull(map) || Utils.isNull(track) || Utils.isNull(context)
                || Utils.isNull(track.getTrackData()) || track.getTrackData().isEmpty()) {
            return;
        }
        TrackLocation minTrackLocation = track.getMinTrackLocation();
        TrackLocation maxTrackLocation = track.getMaxTrackLocation();
        if (Utils.isNull(minTrackLocation) || Utils.isNull(maxTrackLocation)) {
            return;
        }
        moveCameraToTrackData(map,
                new LatLng(maxTrackLocation.getLatitude(), maxTrackLocation.getLongitude()),
                new LatLng(minTrackLocation.getLatitude(), minTrackLocation.getLongitude()),
                context);
    }

    /**
     * Fits the camera to the box with the two corners, in either order. The screen size stands in
     * for the map size, so this also works before the map has been laid out.
     */
    public static void moveCameraToTrackData(GoogleMap map, LatLng northeast, LatLng southwest, Context context) {
        if (Utils.isNull(map) || Utils.isNull(northeast) || Utils.isNull(southwest) || Utils.isNull(context)) {
            return;
        }
        try {
            LatLngBounds bounds = new LatLngBounds.Builder().include(northeast).include(southwest).build();
            int padding = context.getResources().getDimensionPixelSize(R.dimen.map_inset_margin);
            int width = context.getResources().getDisplayMetrics().widthPixels;
            int height = context.getResources().getDisplayMetrics().heightPixels;
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding));
        } catch (Exception ex) {
            Log.e(TAG, "moveCameraToTrackData: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }

    /**
     * Removes everything the descriptor holds: line, start, end and finish markers, and the
     * comment and photo markers.
     */
    public static void clearTrackData(MapGoogleTrackDescriptor descriptor) {
        if (Utils.isNull(descriptor)) {
            return;
        }
        descriptor.remove();
        removeMarkers(descriptor.getPhotoMarkers());
        removeMarkers(descriptor.getCommentsMarkers());
    }

    /**
     * Draws the track line (smoothed when the setting asks for it), start and end markers, a
     * finish flag for a finished track, and the location comments. Distance markers and photos
     * are drawn by addDistanceMarkers and addTrackPhotos. Returns null on bad input.
     */
    public static MapGoogleTrackDescriptor addTrackData(GoogleMap map, Track track, List<TrackLocation> trackData, Context context) {
        if (Utils.isNull(map) || Utils.isNull(track) || Utils.isNull(trackData) || trackData.isEmpty() || Utils.isNull(context)) {
            return null;
        }
        try {
            List<LatLng> points = TrackUtils.getTrackDataAsLatLng(Settings.get(context).isMapSmoothTrack() ? MapUtils.smoothTrack(trackData) : trackData);

            // The line is added before the markers, so they draw over it.
            Polyline polyline = map.addPolyline(new PolylineOptions()
                    .addAll(points)
                    .color(Color.BLACK)
                    .width(DpToPxAndPxToDpUtils.convertDpToPixel(TRACK_LINE_WIDTH_DP)));
            polyline.setTag(new TrackMarkerTag(track, TrackMarkerTag.TrackMarkerTypes.POLYLINE_MARKER));

            Marker startMarker = addMarker(map, ListUtils.getFirst(points), R.mipmap.ic_start_point, 16, 0.5f, 0.5f,
                    new TrackMarkerTag(track, TrackMarkerTag.TrackMarkerTypes.START_MARKER), context);
            Marker endMarker = addMarker(map, ListUtils.getLast(points), R.mipmap.ic_end_point, 10, 0.5f, 0.5f,
                    new TrackMarkerTag(track, TrackMarkerTag.TrackMarkerTypes.END_MARKER), context);

            // A track still being recorded or followed live gets no finish flag.
            Marker finishFlagMarker = null;
            if (!track.isOnline() && !ServiceUtils.isServiceRunning(context, TrackerGPSService.class)) {
                finishFlagMarker = addMarker(map, ListUtils.getLast(points), R.mipmap.ic_finish_solid_flag, 30, 0.5f, 1.0f,
                        new TrackMarkerTag(track, TrackMarkerTag.TrackMarkerTypes.END_MARKER), context);
            }

            List<Marker> commentsMarkers = addCommentMarkers(map, track, R.mipmap.ic_comment_map,
                    MapCommonUtils.SCALE_LOCATION_COMMENT_SIZE, context);

            return new MapGoogleTrackDescriptor(polyline, startMarker, endMarker, finishFlagMarker, null, commentsMarkers);
        } catch (Exception ex) {
            Log.e(TAG, "addTrackData: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Places a marker each time the running distance passes a new whole unit (km or miles, per
     * settings), labelled with that number and tagged with it as a Long. The raw, unsmoothed points
     * are measured. Returns an empty list when distance markers are off or the input is bad.
     */
    public static List<Marker> addDistanceMarkers(GoogleMap map, List<TrackLocation> trackData, Context context) {
        List<Marker> result = new ArrayList<>();
        if (Utils.isNull(map) || ListUtils.isEmpty(trackData) || Utils.isNull(context)) {
            return result;
        }
        if (!Settings.get(context).isMapDistanceMarkers()) {
            return result;
        }

        long markerIndex = 0L;
        float totalDistance = 0.0f;
        TrackLocation prevLocation = ListUtils.getFirst(trackData);
        Settings.DistanceUnits distanceUnits = Settings.get(context).getDistanceUnits();
        for (TrackLocation location : trackData) {
            double distanceKm = DistanceUtils.distanceBetween(prevLocation, location) / 1000.0;
            totalDistance += MetricsUtils.toMiles(distanceKm, distanceUnits);
            if (((long) totalDistance) > markerIndex) {
                markerIndex = (long) totalDistance;
                try {
                    IconGenerator iconFactory = new IconGenerator(context);
                    View viewLayout = LayoutInflater.from(context).inflate(R.layout.map_distance_marker, null);
                    TextView distanceTextView = viewLayout.findViewById(R.id.distance_text_view);
                    distanceTextView.setText(String.valueOf(markerIndex));
                    TextView distanceMetricsTextView = viewLayout.findViewById(R.id.distance_metrics_text_view);
                    distanceMetricsTextView.setText(MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context));
                    iconFactory.setContentView(viewLayout);
                    iconFactory.setBackground(null);
                    Bitmap bitmap = iconFactory.makeIcon();

                    Marker marker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(location.getLatitude(), location.getLongitude()))
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                            .anchor(0.5f, 1.0f));
                    if (!Utils.isNull(marker)) {
                        // DistanceMarker.updateVisible reads the number back as a Long.
                        marker.setTag(markerIndex);
                        result.add(marker);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "addDistanceMarkers: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                }
            }
            prevLocation = location;
        }
        // Thins the markers for the current zoom straight away.
        updateDistanceMarkers(map, result, context);
        return result;
    }

    /**
     * Has effect only when distance-marker optimisation is on: markers are thinned by zoom.
     */
    public static void updateDistanceMarkers(GoogleMap map, List<Marker> distanceMarkers, Context context) {
        if (Utils.isNull(map) || ListUtils.isEmpty(distanceMarkers) || Utils.isNull(context)) {
            return;
        }
        if (!Settings.get(context).isMapDistanceMarkersOptimize()) {
            return;
        }
        double zoom = map.getCameraPosition().zoom;
        for (Marker marker : distanceMarkers) {
            if (marker.getTag() instanceof Long) {
                DistanceMarker.updateVisible(marker, zoom);
            }
        }
    }

    /**
     * Adds a marker for each photo with a location, tagged with the TrackPhoto, and removes the
     * photo markers this method drew before on the same map. With mini photos on, the thumbnail is
     * looked up by file name, then by Flickr id, else the standard icon is used.
     */
    public static void addTrackPhotos(GoogleMap map, List<TrackPhoto> trackPhotos, HashMap<String, Bitmap> miniPhotos, Context context) {
        if (Utils.isNull(map)) {
            return;
        }
        removeMarkers(sTrackPhotoMarkers.remove(map));
        if (Utils.isNullVarArgs(trackPhotos, miniPhotos, context)) {
            return;
        }

        Bitmap bitmapStandard = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_photo);
        bitmapStandard = BitmapUtils.scaleToFitHeight(bitmapStandard, MapCommonUtils.SCALE_SMALL_SAMPLE_SIZE);
        if (Utils.isNull(bitmapStandard)) {
            return;
        }
        BitmapDescriptor descriptorStandard = BitmapDescriptorFactory.fromBitmap(bitmapStandard);

        List<Marker> markers = new ArrayList<>();
        for (TrackPhoto trackPhoto : trackPhotos) {
            TrackLocation trackPhotoLocation = trackPhoto.getTrackLocation();
            if (Utils.isNull(trackPhotoLocation)) {
                continue;
            }
            BitmapDescriptor descriptor = descriptorStandard;
            if (Settings.get(context).isMapMiniPhotos()) {
                Bitmap thumbBitmap = miniPhotos.get(trackPhoto.getPhotoFileName());
                if (Utils.isNull(thumbBitmap)) {
                    thumbBitmap = miniPhotos.get(trackPhoto.getFlickrPhotoid());
                }
                if (!Utils.isNull(thumbBitmap)) {
                    descriptor = BitmapDescriptorFactory.fromBitmap(thumbBitmap);
                }
            }
            try {
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(trackPhotoLocation.getLatitude(), trackPhotoLocation.getLongitude()))
                        .icon(descriptor)
                        .anchor(0.5f, 1.0f)
                        // photos stay above the track objects
                        .zIndex(Float.MAX_VALUE));
                if (!Utils.isNull(marker)) {
                    marker.setTag(trackPhoto);
                    markers.add(marker);
                }
            } catch (Exception ex) {
                Log.e(TAG, "addTrackPhotos: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            }
        }
        sTrackPhotoMarkers.put(map, markers);
    }

    /**
     * Sets up the map's own controls: the app draws its own zoom, centre and layer buttons, so the
     * built-in ones are off. The blue my-location dot is on when location permission is granted.
     * Info windows come from MarkerInfoWindow. The map is padded so its compass clears the given
     * visible buttons of the controls frame.
     */
    public static void initMapControls(SupportMapFragment mapFragment, ViewGroup controlsFrame, ImageButton[] buttons, MapGoogleSupportFragment fragment) {
        if (Utils.isNull(mapFragment) || Utils.isNull(fragment)) {
            return;
        }
        mapFragment.getMapAsync(googleMap -> {
            Activity activity = fragment.getActivity();
            if (Utils.isNull(activity)) {
                return;
            }
            try {
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setCompassEnabled(true);
                googleMap.setInfoWindowAdapter(new MarkerInfoWindow(activity));

                boolean locationPermitted =
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (locationPermitted) {
                    googleMap.setMyLocationEnabled(true);
                }
            } catch (SecurityException ex) {
                Log.e(TAG, "initMapControls: " + ex.getMessage());
            }

            if (Utils.isNull(controlsFrame) || Utils.isNull(buttons)) {
                return;
            }
            // Positions are known only after layout.
            controlsFrame.post(() -> {
                View mapView = mapFragment.getView();
                if (Utils.isNull(mapView)) {
                    return;
                }
                int[] mapLocation = new int[2];
                mapView.getLocationOnScreen(mapLocation);
                int topPadding = 0;
                for (ImageButton button : buttons) {
                    if (Utils.isNull(button) || button.getVisibility() != View.VISIBLE) {
                        continue;
                    }
                    int[] buttonLocation = new int[2];
                    button.getLocationOnScreen(buttonLocation);
                    topPadding = Math.max(topPadding, buttonLocation[1] + button.getHeight() - mapLocation[1]);
                }
                googleMap.setPadding(0, Math.max(0, topPadding), 0, 0);
            });
        });
    }

    /**
     * Turns the my-location layer off, so the map stops asking for locations while paused.
     */
    public static void shutdownMapControls(SupportMapFragment mapFragment) {
        if (Utils.isNull(mapFragment)) {
            return;
        }
        mapFragment.getMapAsync(googleMap -> {
            try {
                googleMap.setMyLocationEnabled(false);
            } catch (SecurityException ex) {
                Log.e(TAG, "shutdownMapControls: " + ex.getMessage());
            }
        });
    }

    /**
     * Draws another track's thin line in the track's colour, tagged with the Track (the search
     * task compares tags to skip tracks already shown). Returns null on bad input or any failure.
     */
    public static Polyline getLightTrackData(GoogleMap map, Track track, List<TrackLocation> trackData, Context context) {
        if (Utils.isNull(map) || Utils.isNull(track) || ListUtils.isEmpty(trackData) || Utils.isNull(context)) {
            return null;
        }
        try {
            if (Settings.get(context).isOtherTracksMapSmoothTrack()) {
                trackData = MapUtils.smoothTrack(trackData);
            }
            Polyline polyline = map.addPolyline(new PolylineOptions()
                    .addAll(TrackUtils.getTrackDataAsLatLng(trackData))
                    .color(MapCommonUtils.getTrackColor(track, context)));
            // The line starts in its un-highlighted state.
            OtherTrackPolyline.unHighLight(polyline);
            polyline.setTag(track);
            return polyline;
        } catch (Exception ex) {
            Log.e(TAG, "getLightTrackData: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Draws another track's start and end markers, above its line, tagged so their info window
     * shows the track. Returns null on bad input or any failure.
     */
    public static MarkersHolder getLightTrackStartEndMarkers(GoogleMap map, Track track, List<TrackLocation> trackData, Polyline polyline, Context context) {
        if (Utils.isNull(map) || Utils.isNull(track) || ListUtils.isEmpty(trackData) || Utils.isNull(context)) {
            return null;
        }
        try {
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(MapCommonUtils.getStartEndMarkerBitmap(track, context));
            float zIndex = Utils.isNull(polyline) ? 0 : polyline.getZIndex() + 1;

            TrackLocation startPoint = ListUtils.getFirst(trackData);
            Marker startMarker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(startPoint.getLatitude(), startPoint.getLongitude()))
                    .icon(descriptor)
                    .anchor(0.3f, 0.9f)
                    .zIndex(zIndex));
            TrackLocation endPoint = ListUtils.getLast(trackData);
            Marker endMarker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(endPoint.getLatitude(), endPoint.getLongitude()))
                    .icon(descriptor)
                    .anchor(0.3f, 0.9f)
                    .zIndex(zIndex));
            if (Utils.isNull(startMarker) || Utils.isNull(endMarker)) {
                removeMarker(startMarker);
                removeMarker(endMarker);
                return null;
            }
            startMarker.setTag(new TrackMarkerTag(track, TrackMarkerTag.TrackMarkerTypes.START_OTHER_TRACK_MARKER));
            endMarker.setTag(new TrackMarkerTag(track, TrackMarkerTag.TrackMarkerTypes.END_OTHER_TRACK_MARKER));
            return new MarkersHolder(startMarker, endMarker);
        } catch (Exception ex) {
            Log.e(TAG, "getLightTrackStartEndMarkers: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Draws a marker for each located photo of another track, tagged with the photo and its track
     * UUID. Never returns null.
     */
    public static List<Marker> getLightTrackPhotoMarkers(GoogleMap map, Track track, ArrayList<TrackPhoto> trackPhotos, Context context) {
        List<Marker> result = new ArrayList<>();
        if (Utils.isNull(map) || Utils.isNull(track) || Utils.isNull(trackPhotos) || Utils.isNull(context)) {
            return result;
        }
        try {
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(MapCommonUtils.getPhotoMarkerBitmap(track, context));
            for (TrackPhoto trackPhoto : trackPhotos) {
                TrackLocation location = trackPhoto.getTrackLocation();
                if (Utils.isNull(location)) {
                    continue;
                }
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(location.getLatitude(), location.getLongitude()))
                        .icon(descriptor)
                        .anchor(0.3f, 0.9f));
                if (!Utils.isNull(marker)) {
                    marker.setTag(new TrackPhotoAndTrackUUID(trackPhoto, track.getUUID()));
                    result.add(marker);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getLightTrackPhotoMarkers: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
        return result;
    }

    /**
     * Draws another track's location comments with the lighter icon. Never returns null.
     */
    public static List<Marker> getLightTrackCommentsMarkers(GoogleMap map, Track track, Context context) {
        return addCommentMarkers(map, track, R.mipmap.ic_comment_map_light,
                MapCommonUtils.SCALE_OTHER_TRACK_LOCATION_COMMENT_SIZE, context);
    }

    /**
     * Draws a POI marker, its tip on the POI, tagged with the POI for its info window. The fragment
     * callback is not needed: Google info windows are drawn by MarkerInfoWindow. Returns null on
     * bad input or any failure.
     */
    public static Marker getPOIMarker(GoogleMap map, POI poi, MapSupport callback, Context context) {
        if (Utils.isNull(map) || Utils.isNull(poi) || Utils.isNull(context)) {
            return null;
        }
        try {
            Bitmap bitmap = MapCommonUtils.getPOIMarkerBitmap(poi, context);
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(poi.getLatitude(), poi.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .anchor(0.5f, 1.0f));
            if (!Utils.isNull(marker)) {
                marker.setTag(poi);
            }
            return marker;
        } catch (Exception ex) {
            Log.e(TAG, "getPOIMarker: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Adds a grey photo marker for each Flickr photo, tagged with it. On a failure the markers
     * added so far stay and are returned.
     */
    public static List<Marker> addFlickrPhotos(GoogleMap map, List<FlickrPhoto> flickrPhotos, Context context) {
        List<Marker> markers = new ArrayList<>();
        if (Utils.isNull(map) || Utils.isNull(flickrPhotos) || Utils.isNull(context)) {
            return markers;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_photo_grey);
            bitmap = BitmapUtils.scaleToFitHeight(bitmap, MapCommonUtils.SCALE_FLICKR_SMALL_SAMPLE_SIZE);
            if (Utils.isNull(bitmap)) {
                return markers;
            }
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            for (FlickrPhoto flickrPhoto : flickrPhotos) {
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(flickrPhoto.getLatitude(), flickrPhoto.getLongitude()))
                        .icon(descriptor));
                if (!Utils.isNull(marker)) {
                    marker.setTag(flickrPhoto);
                    markers.add(marker);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "addFlickrPhotos: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
        return markers;
    }

    // private methods

    /**
     * Markers for the track's active top-level location comments, tagged with the comment; those
     * at exactly 0,0 have no location and are skipped. Never returns null.
     */
    private static List<Marker> addCommentMarkers(GoogleMap map, Track track, int iconResId, int iconHeight, Context context) {
        List<Marker> result = new ArrayList<>();
        if (Utils.isNull(map) || Utils.isNull(track) || Utils.isNull(context)) {
            return result;
        }
        List<TrackComment> trackComments = CommentDbHelper.get(context).getActiveCommentsTopLevel(track.getUUID(), "COMMENT_LOCATION");
        if (Utils.isNull(trackComments) || trackComments.isEmpty()) {
            return result;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), iconResId);
            bitmap = BitmapUtils.scaleToFitHeight(bitmap, iconHeight);
            if (Utils.isNull(bitmap)) {
                return result;
            }
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            for (TrackComment trackComment : trackComments) {
                if ((trackComment.getLatitude() == 0.0) && (trackComment.getLongitude() == 0.0)) {
                    continue;
                }
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(trackComment.getLatitude(), trackComment.getLongitude()))
                        .icon(descriptor)
                        .anchor(0.5f, 1.0f));
                if (!Utils.isNull(marker)) {
                    marker.setTag(trackComment);
                    result.add(marker);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "addCommentMarkers: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
        return result;
    }

    /**
     * Returns null, with nothing added, when the icon can't be made or the map refuses the marker.
     */
    private static Marker addMarker(GoogleMap map, LatLng point, int iconResId, int markerSizeInDp,
                                    float anchorU, float anchorV, Object tag, Context context) {
        if (Utils.isNull(point)) {
            return null;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), iconResId);
            bitmap = BitmapUtils.scaleToFitWidth(bitmap, DpToPxAndPxToDpUtils.convertDpToPixel(markerSizeInDp));
            if (Utils.isNull(bitmap)) {
                return null;
            }
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(point)
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .anchor(anchorU, anchorV));
            if (!Utils.isNull(marker)) {
                marker.setTag(tag);
            }
            return marker;
        } catch (Exception ex) {
            Log.e(TAG, "addMarker: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    private static void removeMarkers(List<Marker> markers) {
        if (Utils.isNull(markers)) {
            return;
        }
        for (Marker marker : markers) {
            removeMarker(marker);
        }
    }

    private static void removeMarker(Marker marker) {
        if (!Utils.isNull(marker)) {
            marker.remove();
        }
    }
}
