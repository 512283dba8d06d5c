/*
 * Builds osmdroid map overlays for tracks, points of interest, comments and photos, and adds them
 * to a MapView. The main track gets a clickable polyline, optional distance markers, start, end
 * and finish icons, and location comment markers, all pushed straight onto the map's overlay list.
 * The getLight* methods build the same kinds of objects for other users' tracks, coloured per
 * track, but return them without adding them, so the caller decides when they go on the map. The
 * edit helpers place plain, tappable markers whose click handling comes from the caller.
 * clearTrackData later removes the main-track overlays by their class, so it depends on which
 * marker classes the builders use.
 */
package valnovex.phototracker.maps.openstreet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.flickr.FlickrPhoto;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.maps.MapCommonUtils;
import valnovex.phototracker.maps.TrackMarkerInfoWindowStyleEnum;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.TrackPhotoAndTrackUUID;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DistanceUtils;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MapUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

public class MapOpenStreetUtils {

    private static final String TAG = "MapOpenStreetUtils";

    /**
     * Fits the map view to the rectangle spanned by the track's min and max locations. Nothing
     * happens when any argument is null or the track has no data.
     */
    public static void moveCameraToTrackData(final MapView map, Track track, boolean animate, final Context context) {

        if( !Utils.isNull(map) && !Utils.isNull(track) && !Utils.isNull(context)) {
            if( !Utils.isNull(track.getTrackData()) && !track.getTrackData().isEmpty() ) {
                TrackLocation minTrackLocation = track.getMinTrackLocation();
                TrackLocation maxTrackLocation = track.getMaxTrackLocation();

                LatLng minLatLng = new LatLng(minTrackLocation.getLatitude(), minTrackLocation.getLongitude());
                LatLng maxLatLng = new LatLng(maxTrackLocation.getLatitude(), maxTrackLocation.getLongitude());

                LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(minLatLng).include(maxLatLng).build();

                // osmdroid's BoundingBox takes north, east, south, west, so the max location is
                // the north-east corner and the min location the south-west. For example, min (10,
                // 20) and max (11, 22) give the box 11, 22, 10, 20.
                map.zoomToBoundingBox(new BoundingBox(maxLatLng.latitude, maxLatLng.longitude, minLatLng.latitude, minLatLng.longitude), animate);
            }
        }
    }

    /**
     * Converts each LatLng to a GeoPoint in the same order and returns a new list. An empty input
     * gives an empty list; a null input throws when the loop starts.
     */
    public static List<GeoPoint> getLatLngAsGeoPoints(List<LatLng> listLatLng) {
        List<GeoPoint> result = new ArrayList<>();
        for(LatLng latLng : listLatLng) {
            GeoPoint geoPoint = new GeoPoint(latLng.latitude, latLng.longitude);
            result.add(geoPoint);
        }
        return result;
    }

    /**
     * Removes only the overlays made for the main track: TrackPolyline, TrackUserMarker and
     * DistanceMarker instances. The plain Polyline from addTrackEditData is not one of these, so
     * it stays on the map.
     */
    public static void clearTrackData(MapView map) {

        if( Utils.isNull(map) )
            return;

        // The matches are collected first and removed in one call afterwards, because removing
        // from the overlay list while iterating over it would break the loop.
        List<Overlay> pathLinesMarkers = new ArrayList<>();
        for(Overlay overlay : map.getOverlays()) {
            if((overlay instanceof TrackPolyline) || (overlay instanceof TrackUserMarker) || (overlay instanceof DistanceMarker))
                pathLinesMarkers.add(overlay);
        }

        map.getOverlays().removeAll(pathLinesMarkers);
    }

    /**
     * Passes the current zoom level to every DistanceMarker so each one can decide whether to show
     * itself. This runs only when the distance-marker optimisation setting is on; otherwise the
     * markers keep their current visibility.
     */
    public static void updateDistanceMarkers(MapView map, Context context) {
        if( Utils.isNull(map) || Utils.isNull(context) )
            return;

        if(!Settings.get(context).isMapDistanceMarkersOptimize())
            return;

        for(Overlay overlay : map.getOverlays())
            if (overlay instanceof DistanceMarker)
                ((DistanceMarker)overlay).updateVisible(map.getZoomLevelDouble());
    }

    /**
     * Walks the raw track points and builds one DistanceMarker each time the running total passes
     * another whole unit. The marker is labelled with that whole number. Markers are returned, not
     * added to the map.
     */
    private static List<Marker> getDistanceMarkers(Track track, List<TrackLocation> list, MapView map, final MapSupport callback, Context context) {

        final List<Marker> result = new ArrayList<>();

        // markerIndex holds the last whole unit that got a marker; totalDistanceMiles accumulates
        // the converted step distances.
        Long markerIndex = 0L;
        float totalDistanceMiles = 0.0f;

        // firstLocation trails one point behind the loop, so each step is measured between
        // consecutive points.
        TrackLocation firstLocation = ListUtils.getFirst(list);
        TrackLocation lastLocation = null;

        Settings.DistanceUnits distanceUnits = Settings.get(context).getDistanceUnits();
        for(final TrackLocation location : list) {
            // The first point only starts the walk. Because continue skips the update at the
            // bottom of the loop, firstLocation still equals the first point when the second point
            // is measured.
            if( Utils.isNull(lastLocation) ) {
                lastLocation = location;
                continue;
            }
            // The step distance from DistanceUtils is divided by 1000, then MetricsUtils converts
            // it according to the user's distance units before it is added to the total.
            double nextDistanceMeters = DistanceUtils.distanceBetween(firstLocation, location) / 1000.0;
            totalDistanceMiles += MetricsUtils.toMiles(nextDistanceMeters, distanceUnits);
            // A marker is made only when the truncated total exceeds the last labelled unit. With
            // totals 0.4, 0.8 and 1.1, the third point gets the marker "1". If one step jumps the
            // total from 0.9 to 2.3, only "2" is made and no "1" is produced.
            if( ((long)totalDistanceMiles) > markerIndex ) {
                markerIndex = (long)totalDistanceMiles;
                // A failure while building one marker is logged and skipped; the walk goes on, and
                // markerIndex has already advanced.
                try {
                    final Marker marker = new DistanceMarker(map);
                    marker.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude()));

                    // The label layout is inflated and rendered into a bitmap by IconGenerator,
                    // with the background cleared so only the layout's own drawing appears.
                    IconGenerator iconFactory = new IconGenerator(context);

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View viewLayout = inflater.inflate(R.layout.map_distance_marker, null);
                    TextView distanceTextView = viewLayout.findViewById(R.id.distance_text_view);
                    distanceTextView.setText(String.valueOf(markerIndex));

                    TextView distanceMetricsTextView = viewLayout.findViewById(R.id.distance_metrics_text_view);
                    distanceMetricsTextView.setText(MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context));

                    iconFactory.setContentView(viewLayout);
                    iconFactory.setBackground(null);

                    Bitmap bmp = iconFactory.makeIcon();
                    marker.setIcon(new BitmapDrawable(context.getResources(), bmp));
                    // The icon height is kept so the info window can open just above the rendered
                    // label.
                    final int actualIconHeight = bmp.getHeight();

                    final UUID trackUUID = track.getUUID();
                    // Copies the location so the click handler keeps this point's values rather
                    // than the loop variable.
                    final TrackLocation localTrackLocation = new TrackLocation(location);

                    marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker, MapView mapView) {
                            TrackMarkerInfoWindow infoWindow = new TrackMarkerInfoWindow(trackUUID, localTrackLocation, mapView, TrackMarkerInfoWindowStyleEnum.REGULAR_TRACK, null, callback, mapView.getContext());
                            // The negative vertical offset lifts the window by the icon's pixel
                            // height so it does not cover the marker.
                            infoWindow.open(marker, marker.getPosition(), 0, - actualIconHeight);
                            return true;
                        }
                    });
                    // The whole-unit number is stored on the marker as a Long.
                    marker.setRelatedObject(markerIndex);
                    result.add(marker);
                } catch (Exception ex) {
                    Log.e(TAG, "getDistanceMarkers: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                }
            }
            firstLocation = location;
        }
        return result;
    }

    /**
     * Loads the track's active top-level comments of type COMMENT_LOCATION and makes one marker
     * for each. Returns null when an argument is null or the database gives null, and an empty
     * list when no comment has a position.
     */
    private static List<Marker> getCommentMarkers(final Track track, MapView map, final MapSupport callback, final Context context) {

        if( Utils.isNull(track) || Utils.isNull(map) || Utils.isNull(context))
            return null;

        List<TrackComment> trackComments = CommentDbHelper.get(context).getActiveCommentsTopLevel(track.getUUID(), "COMMENT_LOCATION");
        if(Utils.isNull(trackComments))
            return null;

        List<Marker> result = new ArrayList<>();

        // One scaled bitmap is decoded once and shared by every comment marker in this batch.
        Bitmap bitmap = createCommentsBitmap(context);

        for(final TrackComment trackComment : trackComments) {
            // A comment at exactly latitude 0 and longitude 0 is treated as having no location and
            // gets no marker.
            if((trackComment.getLatitude() == 0.0)&&(trackComment.getLongitude() == 0.0)) {
                continue;
            } else {
                Marker marker = createCommentMarker(track, trackComment, map, bitmap, callback, context);
                result.add(marker);
            }
        }
        return result;
    }


    /**
     * Decodes the comment icon and scales it to a height of 60. The comment info window offset of
     * -60 matches this height.
     */
    private static Bitmap createCommentsBitmap(Context context)
    {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_comment_map);
        bitmap = BitmapUtils.scaleToFitHeight(bitmap, 60);
        return bitmap;
    }

    /**
     * Same as the main comment icon but lighter and scaled to height 50, matching the -50 window
     * offset for other-track comments.
     */
    private static Bitmap createOtherTrackCommentBitmap(Context context)
    {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_comment_map_light);
        bitmap = BitmapUtils.scaleToFitHeight(bitmap, 50);
        return bitmap;
    }

    /**
     * Convenience overload that decodes a fresh comment bitmap for a single marker. Batch callers
     * use the private overload to share one bitmap.
     */
    static Marker createCommentMarker(Track track, TrackComment trackComment, MapView mapView, final MapSupport callback, Context context) {

        return createCommentMarker(track, trackComment, mapView, createCommentsBitmap(context), callback, context);
    }

    /**
     * Builds the marker as a TrackUserMarker, so clearTrackData removes it with the rest of the
     * track. It is not added to the map here.
     */
    private static Marker createCommentMarker(Track track, final TrackComment trackComment, MapView mapView, Bitmap bitmap, final MapSupport callback, Context context) {
        TrackUserMarker marker = new TrackUserMarker(mapView);
        marker.setPosition(new GeoPoint(trackComment.getLatitude(), trackComment.getLongitude()));
        marker.setIcon(new BitmapDrawable(context.getResources(), bitmap));
        marker.setRelatedObject(trackComment);
        // Anchoring at horizontal centre and the bottom edge puts the icon's lower tip on the
        // comment's position.
        marker.setAnchor(Marker.ANCHOR_CENTER, 1.0f);

        final UUID trackUUID = track.getUUID();
        final UUID trackCommentUUID = trackComment.getUUID();

        marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                 // The false flag selects the main-track form of the comment window; the
                 // other-track version passes true.
                 TrackMarkerCommentInfoWindow infoWindow = new TrackMarkerCommentInfoWindow(trackUUID, trackCommentUUID, mapView, false, callback, mapView.getContext());
                 infoWindow.open(marker, marker.getPosition(), 0, -60);
                 return true;
            }
        });
        return marker;
    }

    /**
     * Convenience overload that decodes a fresh light comment bitmap for a single marker.
     */
    static OtherTrackUserMarker createOtherTrackCommentMarker(Track track, TrackComment trackComment, MapView mapView, final MapSupport callback, Context context) {

        return createOtherTrackCommentMarker(track, trackComment, mapView, createOtherTrackCommentBitmap(context), callback, context);
    }

    /**
     * Builds a comment marker for another user's track, coloured with the track colour. It is
     * returned without being added to the map.
     */
    public static OtherTrackUserMarker createOtherTrackCommentMarker(Track track, final TrackComment trackComment, MapView mapView, Bitmap bitmap, final MapSupport callback, Context context) {

        GeoPoint position = new GeoPoint(trackComment.getLatitude(), trackComment.getLongitude());

        final UUID trackUUID = track.getUUID();
        final UUID trackCommentUUID = trackComment.getUUID();
        OtherTrackUserMarker marker = new OtherTrackUserMarker(mapView, MapCommonUtils.getTrackColor(track, context));

        marker.setPosition(position);
        marker.setIcon(new BitmapDrawable(context.getResources(), bitmap));
        marker.setRelatedObject(trackComment);
        marker.setAnchor(Marker.ANCHOR_CENTER, 1.0f);
        marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                TrackMarkerCommentInfoWindow infoWindow = new TrackMarkerCommentInfoWindow(trackUUID, trackCommentUUID, mapView, true, callback, mapView.getContext());
                infoWindow.open(marker, marker.getPosition(), 0, -50);
                return true;
            }
        });
        return marker;
    }

    /**
     * Draws the main track: the polyline first, then distance markers, start and end icons, an
     * optional finish flag and the location comments. osmdroid draws overlays in list order, so
     * later items appear above the line. Returns null on every path, so callers reach the overlays
     * through the map.
     */
    public static Polyline addTrackData(final MapView map, final Track track, List<TrackLocation> trackData, boolean addFinishFlag, final MapSupport callback, final Context context) {

        if( Utils.isNull(map) || Utils.isNull(track) || Utils.isNull(trackData) || trackData.isEmpty() || Utils.isNull(context) )
            return null;

        // distance markers are built from the raw track data, only the line is smoothed
        List<LatLng> points = TrackUtils.getTrackDataAsLatLng(Settings.get(context).isMapSmoothTrack() ? MapUtils.smoothTrack(trackData) : trackData);

        TrackPolyline pathLine = new TrackPolyline();

        // Tapping the line opens an info window at the tapped point, with the track's UUID and a
        // location built from the tap position.
        pathLine.setPoints(getLatLngAsGeoPoints(points));
        pathLine.setOnClickListener(new Polyline.OnClickListener() {
            @Override
            public boolean onClick(Polyline polyline, MapView mapView, GeoPoint eventPos) {

                TrackMarkerInfoWindow infoWindow = new TrackMarkerInfoWindow(track.getUUID(), null, map, TrackMarkerInfoWindowStyleEnum.REGULAR_TRACK, new TrackLocation(eventPos.getLongitude(), eventPos.getLatitude()), callback, context);
                infoWindow.open(polyline, eventPos, 0, 0);

                return true;
            }
        });
        map.getOverlayManager().add(pathLine);

        // Distance markers are added only when the setting is on. The visibility pass runs right
        // after, so the markers match the current zoom from the start.
        if ( Settings.get(context).isMapDistanceMarkers() ) {

            List<Marker> distanceMarkers = getDistanceMarkers(track, trackData, map, callback, context);
            map.getOverlays().addAll(distanceMarkers);
            updateDistanceMarkers(map, context);
        }

        // Start and end icons sit on the first and last of the drawn, possibly smoothed, points.
        // Their sizes are 16 and 10 dp, and they are centred on the point.
        Marker startMarker = addMarker(track, map, ListUtils.getFirst(points), R.mipmap.ic_start_point, 16, callback, context);
        if( !Utils.isNull(startMarker))
            startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);

        Marker endMarker = addMarker(track, map, ListUtils.getLast(points), R.mipmap.ic_end_point, 10, callback, context);
        if( !Utils.isNull(endMarker))
            endMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);

        // The 30 dp finish flag is anchored at its bottom centre so the base of the pole stands on
        // the last point, drawn over the end icon.
        if( addFinishFlag ) {
            Marker finishMarker = addMarker(track, map, ListUtils.getLast(points), R.mipmap.ic_finish_solid_flag, 30, callback, context);
            if( !Utils.isNull(finishMarker)) {
                finishMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            }
        }

        List<Marker> commentMarkers = getCommentMarkers(track, map, callback, context);
        if( !Utils.isNull(commentMarkers) ) {
            map.getOverlays().addAll(commentMarkers);
        }
        return null;
    }

    /**
     * Sets up the track for editing: an unsmoothed, unclickable 3-pixel line, start, end and
     * finish icons, and one small tappable marker per raw location. Returns the line so the caller
     * can change its points later.
     */
    public static Polyline addTrackEditData(MapView map, Track track, List<TrackLocation> trackData,
                                            final Marker.OnMarkerClickListener onMarkerListener,
                                            Context context) {

        if( Utils.isNull(map) || Utils.isNull(track) || Utils.isNull(trackData) || trackData.isEmpty() || Utils.isNull(context) )
            return null;

        List<LatLng> points = TrackUtils.getTrackDataAsLatLng(trackData);

        Polyline pathLine = new Polyline();
        pathLine.setPoints(getLatLngAsGeoPoints(points));
        pathLine.setWidth(3);
        map.getOverlayManager().add(pathLine);

        // A null callback is passed here, so the info windows of these icons get no MapSupport.
        Marker startMarker = addMarker(track, map, ListUtils.getFirst(points), R.mipmap.ic_start_point, 16, null, context);
        if( !Utils.isNull(startMarker))
            startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);

        Marker endMarker = addMarker(track, map, ListUtils.getLast(points), R.mipmap.ic_end_point, 10, null, context);
        if( !Utils.isNull(endMarker))
            endMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        Marker markerFinish = addMarker(track, map, ListUtils.getLast(points), R.mipmap.ic_finish_solid_flag, 30, null, context);
        if( !Utils.isNull(markerFinish)) {
            markerFinish.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        }

        // A single 14 dp copy of the start icon is wrapped in one drawable that every vertex
        // marker shares.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_start_point);
        bitmap = BitmapUtils.scaleToFitWidth(bitmap, DpToPxAndPxToDpUtils.convertDpToPixel(14));
        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
        // Each vertex marker stores its index as its related object, so the caller's listener can
        // tell which location was tapped. The index counts only markers that were created, so it
        // matches the position in trackData while no creation fails.
        int markerIndex = 0;
        for (TrackLocation trackLocation : trackData) {
            Marker marker = addEditMarker(track, map, trackLocation, bitmapDrawable, null, context);
            if( !Utils.isNull(marker)) {
                marker.setOnMarkerClickListener(onMarkerListener);
                marker.setRelatedObject(markerIndex);
                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                markerIndex++;
            }
        }
        return pathLine;
    }

    /**
     * Places one tappable POI marker for editing, using an icon scaled to width 90 and anchored at
     * its bottom centre. The POI itself is stored on the marker for the caller's listener.
     */
    public static void addPOIEditData(MapView map, POI poi, final Marker.OnMarkerClickListener onMarkerListener, Context context) {

        if( Utils.isNull(map) || Utils.isNull(poi) || Utils.isNull(context) )
            return;

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_location_2);
        bitmap = BitmapUtils.scaleToFitWidth(bitmap, 90);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);

        Marker marker = addEditPOIMarker(map, poi.getTrackLocation(), bitmapDrawable);
        if( !Utils.isNull(marker)) {
            marker.setOnMarkerClickListener(onMarkerListener);
            marker.setRelatedObject(poi);
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        }
    }

    /**
     * Decodes the icon resource, scales it to the given dp width in pixels, places it at the point
     * and adds it to the map. On any exception it logs and returns null, so every caller checks
     * for null before setting the anchor.
     */
    private static Marker addMarker(final Track track, final MapView map, LatLng point, Integer idrMarker, int markerSizeInDp, final MapSupport callback, Context context)
    {
        try {
            TrackUserMarker marker = new TrackUserMarker(map);

            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), idrMarker);
            bitmap = BitmapUtils.scaleToFitWidth(bitmap, DpToPxAndPxToDpUtils.convertDpToPixel(markerSizeInDp));
            marker.setIcon(new BitmapDrawable(context.getResources(), bitmap));
            final UUID trackUUID = track.getUUID();
            marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    TrackMarkerInfoWindow infoWindow = new TrackMarkerInfoWindow(trackUUID, map, TrackMarkerInfoWindowStyleEnum.REGULAR_TRACK, callback, mapView.getContext());
                    // The info window is raised by the marker size value.
                    infoWindow.open(marker, marker.getPosition(), 0, -markerSizeInDp);
                    return true;
                }
            });
            marker.setPosition(new GeoPoint(point.latitude, point.longitude));
            map.getOverlays().add(marker);

            return marker;
        } catch (Exception ex) {
            Log.e(TAG, "addMarker: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Builds a vertex marker that uses the given icon and is added to the map. With the info
     * window cleared, a tap does nothing unless the caller sets a listener.
     */
    private static Marker addEditMarker(Track track, final MapView map, TrackLocation location, Drawable markerIcon, final MapSupport callback, Context context)
    {
        try {
            Marker marker = new UserMarker(map);
            marker.setIcon(markerIcon);
            marker.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude()));
            marker.setInfoWindow(null);
            map.getOverlays().add(marker);

            return marker;
        } catch (Exception ex) {
            Log.e(TAG, "addEditMarker: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Same as addEditMarker but as a TrackUserMarker, so clearTrackData also removes it.
     */
    private static Marker addEditPOIMarker(MapView map, TrackLocation location, Drawable markerIcon)
    {
        try {
            Marker marker = new TrackUserMarker(map);
            marker.setIcon(markerIcon);
            marker.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude()));
            marker.setInfoWindow(null);
            map.getOverlays().add(marker);

            return marker;
        } catch (Exception ex) {
            Log.e(TAG, "addEditPOIMarker: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Builds, without adding it to the map, the line for another user's track. It is optionally
     * smoothed, drawn in the track colour and starts in the un-highlighted state. Any exception is
     * logged and gives null.
     */
    public static OtherTrackPolyline getLightTrackData(final MapView map, final Track track, List<TrackLocation> trackData, final MapSupport callback, final Context context) {
        if( Utils.isNull(map) || Utils.isNull(track) || Utils.isNull(trackData) || trackData.isEmpty() || Utils.isNull(context))
            return null;

        try {
            if (Settings.get(context).isOtherTracksMapSmoothTrack()) {
                trackData = MapUtils.smoothTrack(trackData);
            }

            List<LatLng> points = TrackUtils.getTrackDataAsLatLng(trackData);

            OtherTrackPolyline pathLine = new OtherTrackPolyline();
            pathLine.setPoints(getLatLngAsGeoPoints(points));
            pathLine.setColor(MapCommonUtils.getTrackColor(track, context));
            pathLine.unHighLight();

            final UUID trackUUID = track.getUUID();
            pathLine.setOnClickListener(new Polyline.OnClickListener() {
                @Override
                public boolean onClick(Polyline polyline, MapView mapView, GeoPoint eventPos) {

                    TrackMarkerInfoWindow infoWindow = new TrackMarkerInfoWindow(trackUUID, mapView, TrackMarkerInfoWindowStyleEnum.OTHER_TRACK, callback, context);
                    infoWindow.open(polyline, eventPos, 0, 0);

                    return true;
                }
            });
            // The track UUID string is stored on the line so callers can match it back to its
            // track.
            pathLine.setRelatedObject(track.getUUID().toString());

            return pathLine;
        } catch (Exception ex) {
            Log.e(TAG, "getLightTrackData: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Builds start and end markers for another user's track and returns them together in a
     * MarkersHolder, without adding either to the map. Both use the same drawable and open the
     * same other-track window, 70 pixels above the marker.
     */
    public static MarkersHolder getLightTrackStartEndMarkers(final MapView map, final Track track, List<TrackLocation> trackData, OtherTrackPolyline otherTrackPolyline, final MapSupport callback, final Context context) {

        if( Utils.isNull(map) || Utils.isNull(trackData) || Utils.isNull(context) || Utils.isNull(track) || trackData.isEmpty() )
            return null;

        try {
            UserDbHelper.get(context).getUserById(track.getUserUUID());
            OtherTrackUserMarker markerStart = new OtherTrackUserMarker(map, MapCommonUtils.getTrackColor(track, context));
            Bitmap bitmapStart = MapCommonUtils.getStartEndMarkerBitmap(track, context);

            Drawable markerIconStart = new BitmapDrawable(context.getResources(), bitmapStart);
            markerStart.setIcon(markerIconStart);
            final UUID trackUUID = track.getUUID();
            markerStart.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    TrackMarkerInfoWindow infoWindow = new TrackMarkerInfoWindow(trackUUID, map, TrackMarkerInfoWindowStyleEnum.OTHER_TRACK, callback, context);
                    infoWindow.open(marker, marker.getPosition(), 0, -70);
                    return true;
                }
            });
            markerStart.setPosition(new GeoPoint(ListUtils.getFirst(trackData).getLatitude(), ListUtils.getFirst(trackData).getLongitude()));
            // The related-object strings tell the start and end markers apart while both carry the
            // track UUID.
            markerStart.setRelatedObject("Start marker " + track.getUUID().toString());
            // An anchor of 0.3 across and 0.9 down puts the point near the lower left of the icon
            // rather than its centre.
            markerStart.setAnchor(0.3f, 0.9f);

            OtherTrackUserMarker markerEnd = new OtherTrackUserMarker(map, MapCommonUtils.getTrackColor(track, context));
            markerEnd.setIcon(markerIconStart);
            markerEnd.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    TrackMarkerInfoWindow infoWindow = new TrackMarkerInfoWindow(trackUUID, map, TrackMarkerInfoWindowStyleEnum.OTHER_TRACK, callback, context);
                    infoWindow.open(marker, marker.getPosition(), 0, -70);
                    return true;
                }
            });
            markerEnd.setPosition(new GeoPoint(ListUtils.getLast(trackData).getLatitude(), ListUtils.getLast(trackData).getLongitude()));
            markerEnd.setRelatedObject("End marker " + track.getUUID().toString());
            markerEnd.setAnchor(0.3f, 0.9f);

            return new MarkersHolder(markerStart, markerEnd);
        } catch (Exception ex) {
            Log.e(TAG, "getLightTrackStartEndMarkers: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Makes one track-coloured marker per photo that has a location, sharing one bitmap and the
     * caller's listener, and returns them unadded. Photos without a location are skipped, and an
     * empty photo list gives an empty result.
     */
    public static List<OtherTrackUserMarker> getLightTrackPhotoMarkers(MapView mapView, final Track track, List<TrackPhoto> trackPhotos, Context context, Marker.OnMarkerClickListener onMarkerClickListener) {
        if( Utils.isNull(mapView) || Utils.isNull(track) || Utils.isNull(trackPhotos) || Utils.isNull(context) )
            return null;

        List<OtherTrackUserMarker> markers = new ArrayList<>();
        Bitmap bitmap = MapCommonUtils.getPhotoMarkerBitmap(track, context);
        for(TrackPhoto trackPhoto : trackPhotos) {
            TrackLocation trackPhotoLocation = trackPhoto.getTrackLocation();
            if( !Utils.isNull(trackPhotoLocation) && !Utils.isNull(mapView) ) {

                OtherTrackUserMarker marker = new OtherTrackUserMarker(mapView, MapCommonUtils.getTrackColor(track, context));

                marker.setPosition(new GeoPoint(trackPhotoLocation.getLatitude(), trackPhotoLocation.getLongitude()));
                marker.setIcon(new BitmapDrawable(context.getResources(), bitmap));
                // The photo is stored together with its track UUID so the shared listener can tell
                // which track the tapped photo belongs to.
                marker.setRelatedObject(new TrackPhotoAndTrackUUID(trackPhoto,  track.getUUID()));
                marker.setOnMarkerClickListener(onMarkerClickListener);

                markers.add(marker);
            }
        }
        return markers;
    }

    /**
     * Other-track version of getCommentMarkers, with the same null returns and the same skipping
     * of 0,0 positions. It uses the lighter icon and does not add the markers to the map.
     */
    public static List<OtherTrackUserMarker> getLightTrackCommentsMarkers(final Track track, final MapView map, final MapSupport callback, final Context context) {

        if( Utils.isNull(track) || Utils.isNull(map) || Utils.isNull(context))
            return null;

        List<TrackComment> trackComments = CommentDbHelper.get(context).getActiveCommentsTopLevel(track.getUUID(), "COMMENT_LOCATION");
        if(Utils.isNull(trackComments))
            return null;

        List<OtherTrackUserMarker> result = new ArrayList<>();

        Bitmap bitmap = createOtherTrackCommentBitmap(context);

        for(final TrackComment trackComment : trackComments) {
            if((trackComment.getLatitude() == 0.0)&&(trackComment.getLongitude() == 0.0)) {
                continue;
            } else {
                OtherTrackUserMarker marker = createOtherTrackCommentMarker(track, trackComment, map, bitmap, callback, context);
                result.add(marker);
            }
        }
        return result;
    }

    /**
     * Adds one marker per located photo straight to the map. The photo is stored on the marker for
     * the caller's listener. The call does nothing if any argument is null.
     */
    public static void addTrackPhotos(MapView map, List<TrackPhoto> trackPhotos, HashMap<String, Bitmap> miniPhotos, Marker.OnMarkerClickListener onMarkerClickListener, Context context) {
        if( Utils.isNullVarArgs(map, trackPhotos, miniPhotos, context) )
            return;

        Bitmap bitmapStandard = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_photo);
        bitmapStandard = BitmapUtils.scaleToFitHeight(bitmapStandard, 70);

        for(TrackPhoto trackPhoto : trackPhotos) {
            TrackLocation trackPhotoLocation = trackPhoto.getTrackLocation();
            if (Utils.isNull(trackPhotoLocation))
                continue;

            Bitmap bitmap = bitmapStandard;
            // With mini photos enabled, the thumbnail is looked up by file name first and then by
            // Flickr photo id. The standard icon, scaled to height 70, is used if neither is
            // found.
            if(Settings.get(context).isMapMiniPhotos()) {
                Bitmap thumbBitmap = miniPhotos.get(trackPhoto.getPhotoFileName());
                if(Utils.isNull(thumbBitmap))
                    thumbBitmap = miniPhotos.get(trackPhoto.getFlickrPhotoid());
                if( !Utils.isNull(thumbBitmap))
                    bitmap = thumbBitmap;
            }

            UserMarker marker = new UserMarker(map);
            marker.setPosition(new GeoPoint(trackPhotoLocation.getLatitude(), trackPhotoLocation.getLongitude()));

            marker.setIcon(new BitmapDrawable(context.getResources(), bitmap));
            marker.setRelatedObject(trackPhoto);
            marker.setOnMarkerClickListener(onMarkerClickListener);
            map.getOverlays().add(marker);
        }
    }

    /**
     * Adds a grey photo marker for each Flickr photo to the map and also returns the markers so
     * the caller can remove them later. On an exception it returns null, and markers already added
     * stay on the map.
     */
    public static ArrayList<Marker> addFlickrPhotos(MapView map, List<FlickrPhoto> flickrPhotos, Marker.OnMarkerClickListener onMarkerClickListener, Context context) {

        if( Utils.isNull(map) || Utils.isNull(flickrPhotos) || Utils.isNull(context) )
            return null;

        try {
            ArrayList<Marker> markers = new ArrayList<>();

            Bitmap bitmapStandard = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_photo_grey);
            bitmapStandard = BitmapUtils.scaleToFitHeight(bitmapStandard, 50);
            // One drawable is shared by all Flickr markers.
            BitmapDrawable bitmapDrawableStandard = new BitmapDrawable(context.getResources(), bitmapStandard);
            for (FlickrPhoto flickrPhoto : flickrPhotos) {
                UserMarker marker = new UserMarker(map);
                marker.setPosition(new GeoPoint(flickrPhoto.getLatitude(), flickrPhoto.getLongitude()));
                marker.setIcon(bitmapDrawableStandard);
                marker.setRelatedObject(flickrPhoto);
                marker.setOnMarkerClickListener(onMarkerClickListener);
                map.getOverlays().add(marker);
                markers.add(marker);
            }
            return markers;
        } catch (Exception ex) {
            Log.e(TAG, "addFlickrPhotos: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Builds a POI marker, coloured and iconed from the POI, that opens the POI window 90 pixels
     * above it. It is returned without being added to the map, and any exception gives null.
     */
    public static POIMarker getPOIMarker(final MapView map, final POI poi, final MapSupport callback, final Context context ) {

        if( Utils.isNull(map) || Utils.isNull(context) || Utils.isNull(poi) )
            return null;

        POIMarker marker = null;
        try {
            marker = new POIMarker(map, MapCommonUtils.getPOIColor(poi, context));

            Bitmap bitmap = MapCommonUtils.getPOIMarkerBitmap(poi, context);
            marker.setIcon(new BitmapDrawable(context.getResources(), bitmap));

            final UUID poiUUID = poi.getUUID();

            marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    POIMarkerInfoWindow infoWindow = new POIMarkerInfoWindow(poiUUID, map, callback, context);
                    infoWindow.open(marker, marker.getPosition(), 0, -90);
                    return true;
                }
            });

            marker.setPosition(new GeoPoint(poi.getLatitude(), poi.getLongitude()));
            marker.setRelatedObject(poi);
            // Bottom-centre anchor, so the icon's tip sits on the POI's position.
            marker.setAnchor(0.5f, 1.0f);

        } catch (Exception ex) {
            Log.e(TAG, "getPOIMarkers: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
        return marker;
    }


}
