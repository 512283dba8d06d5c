/*
 * Static helpers that draw tracks, photos, comments and points of interest on a Yandex MapKit map,
 * and move its camera. Each add method decodes and scales a bitmap, wraps it in an ImageProvider
 * and places a placemark or polyline. The object goes either into a given MapObjectCollection or
 * into the map's root object collection. A model object is stored as user data so that tap
 * listeners can get it back. addTrackData draws a full track and returns a descriptor; its
 * distance markers can be passed again to updateDistanceMarkers when the zoom changes. The
 * light-track methods draw thin, coloured tracks, and several of them catch any exception, log it
 * and return null or a partial list.
 */
package valnovex.phototracker.maps.yandex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.ui.IconGenerator;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;
import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.flickr.FlickrPhoto;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.maps.MapCommonUtils;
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

public class MapYandexUtils {

    private static final String TAG = "MapYandexUtils";

    /**
     * Does nothing for a null or empty track. Otherwise it fits the camera to the box spanned by
     * the track's min and max locations.
     */
    public static void moveCameraToTrackData(MapView mapView, Track track, boolean isResetZoom, Context context) {
        if (   Utils.isNull(mapView)
            || Utils.isNull(track)
            || Utils.isNull(context)
            || Utils.isNull(track.getTrackData())
            || track.getTrackData().isEmpty()
           )
            return;
        // These two locations become the two corners of the bounding box in moveCameraToPoints.
        TrackLocation minLocation = track.getMinTrackLocation();
        TrackLocation maxLocation = track.getMaxTrackLocation();
        LatLng minPoint = new LatLng(minLocation.getLatitude(), minLocation.getLongitude());
        LatLng maxPoint = new LatLng(maxLocation.getLatitude(), maxLocation.getLongitude());
        moveCameraToPoints(mapView, minPoint, maxPoint);
    }

    /**
     * MapKit's BoundingBox takes the south-west corner first and the north-east corner second, so
     * minPoint is expected to hold the smaller latitude and longitude. cameraPosition then
     * computes a position that fits that box into the view.
     */
    public static void moveCameraToPoints(MapView mapView, LatLng minPoint, LatLng maxPoint) {
        BoundingBox boundingBox = new BoundingBox(
                new Point(minPoint.latitude, minPoint.longitude),
                new Point(maxPoint.latitude, maxPoint.longitude)
        );
        Map map = mapView.getMap();
        CameraPosition cameraPosition = map.cameraPosition(boundingBox);
        // MapKit animation durations are in seconds, so the camera glides for 0.3 s. The null
        // callback means the caller is not told when the move ends.
        float animationDuration = 0.3f;
        map.move(cameraPosition, new Animation(Animation.Type.SMOOTH, animationDuration), null);
    }

    /**
     * Adds one grey photo icon per Flickr photo and returns the placemarks. It returns null on a
     * null argument, on a failed bitmap or on any exception; a null markerCollection also ends in
     * the catch block with a null result.
     */
    public static ArrayList<PlacemarkMapObject> addFlickrPhotos(
              MapView mapView
            , MapObjectCollection markerCollection
            , List<FlickrPhoto> photos
            , MapObjectTapListener onTapListener
            , Context context) {
        if (    Utils.isNull(mapView)
             || Utils.isNull(photos)
             || Utils.isNull(context)
           )
            return null;

        try {
            ArrayList<PlacemarkMapObject> photoMarkers = new ArrayList<>();

            // One bitmap and ImageProvider are shared by all markers, scaled to fit a height of
            // 50. If scaling yields null, no markers are added.
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_photo_grey);
            bitmap = BitmapUtils.scaleToFitHeight(bitmap, 50);
            if (Utils.isNull(bitmap))
                return null;
            ImageProvider markerImageProvider = ImageProvider.fromBitmap(bitmap);

            for (FlickrPhoto photo : photos) {
                PlacemarkMapObject photoMarker = markerCollection.addPlacemark(new Point(photo.getLatitude(), photo.getLongitude()), markerImageProvider);
                // The FlickrPhoto itself is the user data, so the tap listener can read the photo
                // straight from the tapped placemark.
                photoMarker.setUserData(photo);
                photoMarker.addTapListener(onTapListener);

                photoMarkers.add(photoMarker);
            }

            return photoMarkers;

        } catch (Exception e) {
            // Placemarks added before the exception stay in the collection, but the list of them
            // is lost because null is returned.
            Log.e(TAG, "addFlickrPhotos: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }

        return null;
    }

    /**
     * Returns null, having drawn nothing, for a null argument or empty trackData. The three
     * collections are not null-checked.
     */
    public static MapYandexTrackDescriptor addTrackData(
            MapView mapView
            , MapObjectCollection trackMarkerCollection
            , MapObjectCollection distanceMarkerCollection
            , MapObjectCollection startEndFinishMarkerCollection
            , Track track
            , List<TrackLocation> trackData
            , boolean isAddFinishMark
            , MapSupport mapSupport
            , Context context
    ) {

        if (   Utils.isNull(mapView)
            || Utils.isNull(track)
            || Utils.isNull(trackData)
            || trackData.isEmpty()
            || Utils.isNull(context)
           )
            return null;

        // With smoothing on, the polyline and the start, end and finish icons use the smoothed
        // points. The distance markers below still walk the raw trackData, so distances are
        // measured along the unsmoothed path.
        List<LatLng> pointsLatLng = TrackUtils.getTrackDataAsLatLng(Settings.get(context).isMapSmoothTrack() ? MapUtils.smoothTrack(trackData) : trackData);

        // add track
        PolylineMapObject trackPolylineMapObject = trackMarkerCollection.addPolyline(new Polyline(getLatLngAsPoints(pointsLatLng)));
        trackPolylineMapObject.setStrokeColor(Color.BLACK);
        trackPolylineMapObject.setStrokeWidth(2.0f);

        // add markers
        List<PlacemarkMapObject> distanceMarkers = null;
        // distanceMarkers stays null when the setting is off, and the returned descriptor then
        // carries a null list.
        if (Settings.get(context).isMapDistanceMarkers()) {
            distanceMarkers = getDistanceMarkers(track, trackData, distanceMarkerCollection, mapSupport, context);
            // The zoom-based visibility is applied at once, so new markers match the current zoom
            // before any camera change happens.
            updateDistanceMarkers(distanceMarkers, mapView, context);
        }

        // The start icon is 16 dp wide and centred on the first point. The end icon is 10 dp wide
        // and centred on the last point. addMarker returns null on failure, hence the checks
        // before styling.
        PlacemarkMapObject startVectorMarker = addMarker(track, mapView, ListUtils.getFirst(pointsLatLng), startEndFinishMarkerCollection, R.mipmap.ic_start_point, 16, mapSupport, context);
        if (!Utils.isNull(startVectorMarker))
            startVectorMarker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.5f)));
        PlacemarkMapObject endVectorMarker = addMarker(track, mapView, ListUtils.getLast(pointsLatLng), startEndFinishMarkerCollection, R.mipmap.ic_end_point, 10, mapSupport, context);
        if (!Utils.isNull(endVectorMarker))
            endVectorMarker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.5f)));

        if (isAddFinishMark) {
            // The 30 dp flag uses a bottom-centre anchor (0.5, 1.0), so the base of its pole sits
            // on the last point, above the end icon.
            PlacemarkMapObject finishVectorMarker = addMarker(track, mapView, ListUtils.getLast(pointsLatLng), startEndFinishMarkerCollection, R.mipmap.ic_finish_solid_flag, 30, mapSupport, context);
            if (!Utils.isNull(finishVectorMarker))
                finishVectorMarker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 1.0f)));
        }

        // comment markers are added straight to the map objects
        getCommentMarkers(track, mapView, mapSupport, context);

        // Only the polyline and the distance markers are returned. The start, end and finish icons
        // sit in startEndFinishMarkerCollection. The comment markers sit in the map's root
        // collection, so clearTrackData does not remove them.
        return new MapYandexTrackDescriptor(trackPolylineMapObject, distanceMarkers);
    }

    /**
     * latLng must not be null. Null entries become null Points in the result, through
     * getLatLngAsPoint.
     */
    public static List<Point> getLatLngAsPoints(List<LatLng> latLng) {
        List<Point> result = new ArrayList<>();
        for (LatLng ll : latLng) {
            result.add(getLatLngAsPoint(ll));
        }
        return result;
    }

    public static Point getLatLngAsPoint(LatLng latLng) {
        if (Utils.isNull(latLng)) return null;
        return new Point(latLng.latitude, latLng.longitude);
    }

    /**
     * Only a null mapView stops the call. Each non-null collection is emptied, and null ones are
     * skipped.
     */
    public static void clearTrackData(
            MapView mapView
            , MapObjectCollection trackMarkerCollection
            , MapObjectCollection distanceMarkerCollection
            , MapObjectCollection startFinishMarkerCollection
    ) {
        if (   Utils.isNull(mapView)
        ) {
            return;
        }

        clearMapObjectCollection(trackMarkerCollection);
        clearMapObjectCollection(distanceMarkerCollection);
        clearMapObjectCollection(startFinishMarkerCollection);
    }

    /**
     * A null collection is ignored, so callers may pass collections that were never created.
     */
    private static void clearMapObjectCollection(MapObjectCollection mapObjectCollection) {
        if (   Utils.isNull(mapObjectCollection)
            )
            return;
        mapObjectCollection.clear();
    }

    /**
     * Sets each distance marker's visibility from the current zoom. The call returns early for a
     * null view or context, an empty list, or when the optimize setting is off; in that last case,
     * markers keep whatever visibility they already have.
     */
    public static void updateDistanceMarkers(
            List<PlacemarkMapObject> distanceMarkers
            , MapView mapView
            , Context context
    ) {

        if (   Utils.isNull(mapView)
            || Utils.isNull(context)
            || ListUtils.isEmpty(distanceMarkers)
           )
            return;

        if (!Settings.get(context).isMapDistanceMarkersOptimize())
            return; // there is no need to update markers on zoom change

        // The zoom is read once, so all markers in the loop are judged against the same value.
        float zoom = mapView.getMap().getCameraPosition().getZoom();

        for (PlacemarkMapObject distanceMarker : distanceMarkers) {
            DistanceMarkerHelper.updateDistanceMarkerVisibility(distanceMarker, zoom);
        }

    }

    // private methods

    private static List<PlacemarkMapObject> getDistanceMarkers(Track track, List<TrackLocation> points, MapObjectCollection markerCollection, MapSupport mapSupport, Context context) {
        // Walks the raw points and adds up segment lengths converted to the user's distance unit.
        // A marker is placed each time the whole part of the running total rises. For example,
        // segments of 0.6, 0.6 and 0.9 units give totals 0.6, 1.2 and 2.1, so marker 1 goes at the
        // second point and marker 2 at the third. A single jump from 0.9 to 3.1 adds only marker
        // 3.
        List<PlacemarkMapObject> result = new ArrayList<>();
        // Running sum of the converted segment lengths. Casting it to long gives the count the
        // markers show.
        float totalMeters = 0;
        Settings.DistanceUnits distanceUnit = Settings.get(context).getDistanceUnits();
        // prev starts at the first point, so the first iteration measures the first point against
        // itself.
        TrackLocation prev = ListUtils.getFirst(points);
        TrackLocation current = null;
        Long distMiles = 0L;

        // Everything already in markerCollection is removed. The collection is therefore meant to
        // hold only this track's distance markers.
        markerCollection.clear();

        for (TrackLocation point : points) {
            if (Utils.isNull(current)) current = point;
            double miles = MetricsUtils.toMiles(
                    Double.valueOf(DistanceUtils.distanceBetween(prev, point) / 1000.0) // convert to km
                    , distanceUnit);
            totalMeters += miles;
            // a new mark each time the whole distance passes the next unit
            long currentMiles = (long) totalMeters;
            // currentMiles is compared with the unboxed distMiles. Because distMiles only grows,
            // each whole count gets at most one marker.
            if (currentMiles > distMiles) {
                distMiles = currentMiles;
                // add mark
                try {
                    // Each marker gets its own icon: the distance layout is inflated, filled with
                    // the count and the unit label, and rendered to a bitmap.
                    IconGenerator iconGen = new IconGenerator(context);
                    LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View myLayout = mInflater.inflate(R.layout.map_distance_marker, null);
                    TextView distText = (TextView) myLayout.findViewById(R.id.distance_text_view);
                    distText.setText(String.valueOf(distMiles));
                    TextView distMetricsText = (TextView) myLayout.findViewById(R.id.distance_metrics_text_view);
                    distMetricsText.setText(MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context));

                    iconGen.setContentView(myLayout);
                    // Passing null removes IconGenerator's default speech-bubble background, so
                    // only the inflated layout is drawn.
                    iconGen.setBackground(null);
                    Bitmap iconBitmap = iconGen.makeIcon();
                    ImageProvider markerImageProvider = ImageProvider.fromBitmap(iconBitmap);

                    PlacemarkMapObject distanceMarker = markerCollection.addPlacemark(new Point(point.getLatitude(), point.getLongitude()), markerImageProvider);
                    int markerHeight = iconBitmap.getHeight();
                    UUID trackUUID = track.getUUID();
                    TrackLocation trackLocation = new TrackLocation(point);
                    // The bottom-centre anchor makes the label stand above its track point instead
                    // of covering it.
                    distanceMarker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 1.0f)));
                    // The Long count stored here is what DistanceMarkerHelper casts back and tests
                    // for divisibility.
                    distanceMarker.setUserData(distMiles);

                    result.add(distanceMarker);
                } catch (Exception e) {
                    // A failure skips only this marker. distMiles has already advanced, so that
                    // count is not retried at a later point.
                    Log.e(TAG, "getDistanceMarkers: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                }
            }
            prev = point;
        }
        return result;
    }

    /**
     * Loads the track's active top-level comments of type "COMMENT_LOCATION" and places one icon
     * per comment on the map's root collection, with no tap listener. A comment is skipped only
     * when both its latitude and longitude are exactly 0, so (0, 12.5) is still drawn. It returns
     * null for a null argument or a null comment list.
     */
    private static List<PlacemarkMapObject> getCommentMarkers(
            Track track
            , MapView mapView
            , MapSupport mapSupport
            , Context context
    ) {
        if (Utils.isNull(track) || Utils.isNull(mapView) || Utils.isNull(context)) return null;
        List<TrackComment> markers = CommentDbHelper.get(context).getActiveCommentsTopLevel(track.getUUID(), "COMMENT_LOCATION");
        if (Utils.isNull(markers)) return null;
        List<PlacemarkMapObject> placemarks = new ArrayList<>();
        Bitmap bitmap = createCommentsBitmap(context);
        ImageProvider markerImageProvider = ImageProvider.fromBitmap(bitmap);
        for (TrackComment marker : markers) {
            if ((marker.getLatitude() != 0) || (marker.getLongitude() != 0)) {
                // The same scaled bitmap is passed for every comment, and createCommentMarker
                // wraps it in a new ImageProvider each time.
                PlacemarkMapObject placemark = createCommentMarker(track, marker, mapView, bitmap, mapSupport, context);
                placemarks.add(placemark);
            }
        }
        return placemarks;
    }

    /**
     * Decodes the comment icon and scales it to fit a height of 60.
     */
    private static Bitmap createCommentsBitmap(Context context) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_comment_map);
        bitmap = BitmapUtils.scaleToFitHeight(bitmap, 60);
        return bitmap;
    }

    /**
     * This overload decodes and scales a fresh bitmap on every call, instead of taking a shared
     * one.
     */
    private static PlacemarkMapObject createCommentMarker(Track track, TrackComment marker, MapView mapView, MapSupport mapSupport, Context context) {
        return createCommentMarker(track, marker, mapView, createCommentsBitmap(context), mapSupport, context);
    }

    /**
     * Places the comment at its own coordinates on the map's root collection and stores the
     * TrackComment as user data.
     */
    private static PlacemarkMapObject createCommentMarker(Track track, TrackComment marker, MapView mapView, Bitmap bitmap, MapSupport mapSupport, Context context) {
        ImageProvider markerImageProvider = ImageProvider.fromBitmap(bitmap);
        PlacemarkMapObject placemark = mapView.getMap().getMapObjects().addPlacemark(
                new Point(marker.getLatitude(), marker.getLongitude())
                , markerImageProvider
        );
        placemark.setUserData(marker);
        UUID trackUUID = track.getUUID();
        UUID markerUUID = marker.getUUID();
        return placemark;
    }

    /**
     * Decodes the icon and scales it to a width of size dp, converted to pixels. The placemark
     * goes into markerCollection, or into the map's root collection when that is null. Any
     * exception, such as a null position, is logged and gives null.
     */
    private static PlacemarkMapObject addMarker(
            Track track
            , MapView mapView
            , LatLng position
            , MapObjectCollection markerCollection
            , Integer iconResourceId
            , int size
            , MapSupport mapSupport
            , Context context) {

        try {

            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), iconResourceId);
            bitmap = BitmapUtils.scaleToFitWidth(bitmap, DpToPxAndPxToDpUtils.convertDpToPixel(size));
            ImageProvider markerImageProvider = ImageProvider.fromBitmap(bitmap);

            PlacemarkMapObject placemark;
            if (Utils.isNull(markerCollection)) {
                placemark = mapView.getMap().getMapObjects().addPlacemark(new Point(position.latitude, position.longitude), markerImageProvider);
            } else {
                placemark = markerCollection.addPlacemark(new Point(position.latitude, position.longitude), markerImageProvider);
            }

            return placemark;
        } catch (Exception e) {
            Log.e(TAG, "addMarker: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }

        return null;
    }

    /**
     * Draws one tapable marker per located photo on the map's root collection, so clearTrackData
     * does not remove them. Photos without a track location are skipped. It returns early when
     * Utils.isNullVarArgs reports a null argument, or when the default icon, scaled to height 70,
     * is null.
     */
    public static void addTrackPhotos(MapView mapView, List<TrackPhoto> trackPhotos, HashMap<String, Bitmap> photoBitmaps, MapObjectTapListener onTapListener, Context context) {
        if (Utils.isNullVarArgs(mapView, trackPhotos, photoBitmaps, context))
            return;
        Bitmap defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_photo);
        defaultBitmap = BitmapUtils.scaleToFitHeight(defaultBitmap, 70);
        if (Utils.isNull(defaultBitmap))
            return;
        for (TrackPhoto photo : trackPhotos) {
            TrackLocation trackLocation = photo.getTrackLocation();
            if (Utils.isNull(trackLocation)) {
                continue;
            }
            Bitmap photoBitmap = defaultBitmap;
            // With mini photos on, the bitmap is looked up first by file name, then by Flickr
            // photo id. The default icon is used when neither lookup finds one.
            if (Settings.get(context).isMapMiniPhotos()) {
                photoBitmap = photoBitmaps.get(photo.getPhotoFileName());
                if (Utils.isNull(photoBitmap))
                    photoBitmap = photoBitmaps.get(photo.getFlickrPhotoid());
                if (Utils.isNull(photoBitmap))
                    photoBitmap = defaultBitmap;
            }

            ImageProvider markerImageProvider = ImageProvider.fromBitmap(photoBitmap);

            PlacemarkMapObject photoMarker = mapView.getMap().getMapObjects().addPlacemark(new Point(trackLocation.getLatitude(), trackLocation.getLongitude()), markerImageProvider);
            photoMarker.setUserData(photo);
            photoMarker.addTapListener(onTapListener);
            // The bottom-centre anchor puts the photo's lower edge on its location. The maximum
            // z-index draws the photo above objects with a lower z-index.
            photoMarker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 1.0f)));
            photoMarker.setZIndex(Float.MAX_VALUE);
        }
    }

    /**
     * Draws a thin polyline of 0.5 width in the track's own colour and makes it tapable. It
     * returns null for bad input, or after logging any exception, including one caused by a null
     * trackCollection.
     */
    public static PolylineMapObject getLightTrackData(
              MapView mapView
            , MapObjectCollection trackCollection
            , Track track
            , List<LatLng> trackData
            , MapObjectTapListener onTapListener
            , MapSupport mapSupport
            , Context context) {

        if (   Utils.isNull(mapView)
            || Utils.isNull(track)
            || ListUtils.isEmpty(trackData)
            || Utils.isNull(context)
           )
            return null;

        try {
            // add track
            PolylineMapObject polylineMapObject = trackCollection.addPolyline(new Polyline(getLatLngAsPoints(trackData)));
            polylineMapObject.setStrokeColor(MapCommonUtils.getTrackColor(track, context));
            polylineMapObject.setStrokeWidth(0.5f);
            // The descriptor carries the track UUID with a null location, so a tap on the line
            // identifies the track but no particular point.
            polylineMapObject.setUserData(new MapYandexMapObjectDescriptor(track.getUUID(), null));
            polylineMapObject.addTapListener(onTapListener);

            return polylineMapObject;

        } catch (Exception e) {
            Log.e(TAG, "getLightTrackData: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }

        return null;
    }

    /**
     * Returns an empty list instead of null on bad input. On an exception, it returns the markers
     * added before the failure. Start and end share one bitmap, anchored at (0.3, 0.9); for a
     * one-point track the two markers overlap.
     */
    public static List<MapObject> getLightTrackStartEndMarkers(
            MapView mapView
            , MapObjectCollection startEndFinishMarkerCollection
            , MapObjectCollection trackMarkerCollection
            , Track track
            , List<TrackLocation> trackData
            , MapObjectTapListener onTapListener
            , MapSupport mapSupport
            , Context context) {
        List<MapObject> result = new ArrayList<>();

        if (   Utils.isNull(mapView)
            || Utils.isNull(trackData)
            || Utils.isNull(context)
            || Utils.isNull(track)
            || trackData.isEmpty()
           )
            return result;
        try {

            UserDbHelper.get(context).getUserById(track.getUserUUID());

            ImageProvider markerImageProvider = ImageProvider.fromBitmap(MapCommonUtils.getStartEndMarkerBitmap(track, context));

            // START
            TrackLocation startPoint = ListUtils.getFirst(trackData);

            PlacemarkMapObject placemarkStart = startEndFinishMarkerCollection.addPlacemark(new Point(startPoint.getLatitude(), startPoint.getLongitude()), markerImageProvider);
            placemarkStart.setIconStyle(new IconStyle().setAnchor(new PointF(0.3f, 0.9f)));
            placemarkStart.setUserData(new MapYandexMapObjectDescriptor(track.getUUID(), startPoint));
            placemarkStart.addTapListener(onTapListener);

            result.add(placemarkStart);

            // FINISH
            TrackLocation endPoint = ListUtils.getLast(trackData);

            PlacemarkMapObject placemarkEnd = startEndFinishMarkerCollection.addPlacemark(new Point(endPoint.getLatitude(), endPoint.getLongitude()), markerImageProvider);
            placemarkEnd.setIconStyle(new IconStyle().setAnchor(new PointF(0.3f, 0.9f)));
            placemarkEnd.setUserData(track.getUUID());
            // This second call replaces the UUID set just before, so the end marker ends up with a
            // descriptor holding endPoint, like the start marker.
            placemarkEnd.setUserData(new MapYandexMapObjectDescriptor(track.getUUID(), endPoint));
            placemarkEnd.addTapListener(onTapListener);

            result.add(placemarkEnd);

        } catch (Exception e) {
            Log.e(TAG, "getLightTrackStartEndMarkers: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }

        return result;
    }

    /**
     * Adds one shared per-track photo icon at each located photo into trackMarkerCollection. There
     * is no try/catch here, so exceptions reach the caller. It returns an empty list on a null
     * argument.
     */
    public static List<MapObject> getLightTrackPhotoMarkers(MapView mapView, MapObjectCollection trackMarkerCollection, Track track, List<TrackPhoto> photos, Context context, MapObjectTapListener onTapListener) {
        List<MapObject> result = new ArrayList<>();
        if (   Utils.isNull(mapView)
            || Utils.isNull(track)
            || Utils.isNull(photos)
            || Utils.isNull(context)
        )
            return result;

        ImageProvider markerImageProvider = ImageProvider.fromBitmap(MapCommonUtils.getPhotoMarkerBitmap(track, context));

        for (TrackPhoto photo : photos) {
            TrackLocation location = photo.getTrackLocation();
            if (Utils.isNull(location)) {
                continue;
            }
            PlacemarkMapObject photoMarker = trackMarkerCollection.addPlacemark(new Point(location.getLatitude(), location.getLongitude()), markerImageProvider);
            photoMarker.setIconStyle(new IconStyle().setAnchor(new PointF(0.3f, 0.9f)));
            // The photo is paired with the track UUID, because the tap handler needs both and the
            // photo alone is not shown to carry it.
            photoMarker.setUserData(new TrackPhotoAndTrackUUID(photo, track.getUUID()));
            photoMarker.addTapListener(onTapListener);

            result.add(photoMarker);
        }

        return result;
    }

    /**
     * Uses the same rule as getCommentMarkers: comments at exactly (0, 0) are skipped. These
     * markers use the lighter icon, go into the collection passed as distanceMarkerCollection and
     * get no tap listener. It returns an empty list on a null argument or a null comment list.
     */
    public static List<MapObject> getLightTrackCommentsMarkers(
            Track track
            , MapView mapView
            , MapObjectCollection distanceMarkerCollection
            , MapSupport mapSupport
            , Context context
    ) {
        List<MapObject> result = new ArrayList<>();

        if (   Utils.isNull(track)
            || Utils.isNull(mapView)
            || Utils.isNull(context)
           )
            return result;

        List<TrackComment> comments = CommentDbHelper.get(context).getActiveCommentsTopLevel(track.getUUID(), "COMMENT_LOCATION");
        if (Utils.isNull(comments))
            return result;

        // create markers for comments
        ImageProvider markerCommentImageProvider = ImageProvider.fromBitmap(createOtherTrackCommentBitmap(context));

        for (TrackComment comment : comments) {
            if ((comment.getLatitude() != 0) || (comment.getLongitude() != 0)) {
                PlacemarkMapObject commentMarker = distanceMarkerCollection.addPlacemark(new Point(comment.getLatitude(), comment.getLongitude()), markerCommentImageProvider);
                commentMarker.setUserData(comment);

                result.add(commentMarker);
            }
        }

        return result;
    }

    /**
     * Decodes the lighter comment icon used for light tracks and scales it to fit a height of 50.
     */
    private static Bitmap createOtherTrackCommentBitmap(Context context) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_comment_map_light);
        bitmap = BitmapUtils.scaleToFitHeight(bitmap, 50);

        return bitmap;
    }

    // others
    public static GeoPoint pointToGeoPoint(Point point) {
        // Copies only latitude and longitude between MapKit's Point and osmdroid's GeoPoint, in
        // either direction. GeoPoint's altitude is not carried over.
        return new GeoPoint(point.getLatitude(), point.getLongitude());
    }

    public static Point geoPointToPoint(GeoPoint point) {
        return new Point(point.getLatitude(), point.getLongitude());
    }

    /**
     * Places a POI icon anchored at its bottom centre, with the POI itself as user data for the
     * tap listener. It returns null on a null argument, or after logging any exception, such as a
     * null poiCollection or a POI with no location.
     */
    public static MapObject getPOIMarker(MapView mapView, MapObjectCollection poiCollection, POI poi, MapObjectTapListener onTapListener, Context context) {

        if (   Utils.isNull(mapView)
            || Utils.isNull(context)
            || Utils.isNull(poi)
           )
            return null;

        try {
            ImageProvider markerImageProvider = ImageProvider.fromBitmap(MapCommonUtils.getPOIMarkerBitmap(poi, context));
            TrackLocation location = poi.getTrackLocation();
            PlacemarkMapObject poiMarker = poiCollection.addPlacemark(new Point(location.getLatitude(), location.getLongitude()), markerImageProvider);
            poiMarker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 1.0f)));
            poiMarker.setUserData(poi);
            poiMarker.addTapListener(onTapListener);

            return poiMarker;

        } catch (Exception e) {
            Log.e(TAG, "getPOIMarker: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }

        return null;
    }

}
