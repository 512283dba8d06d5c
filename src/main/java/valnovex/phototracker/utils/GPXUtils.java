/*
 * Serializes a Track to GPX 1.1 through an XmlSerializer, and parses GPX back into a new Track
 * with an XmlPullParser. Writing emits, in schema order, the metadata, one wpt per non-blank
 * location comment, and then one trk with a single trkseg. Reading walks the event stream once and
 * keeps a stack of open element names, so each text node is judged by its element and its parent.
 * Each point element builds a TrackLocation; at its end tag that point goes to the point list or,
 * for wpt, becomes a location comment. After parsing, missing times are filled, the comment and
 * type are chosen, and the track's times and totals are recomputed.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.apache.sanselan.util.Debug;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.others.TrackCommentHelper;

/**
 * Writes a track as a GPX 1.1 file and reads GPX files back into tracks. A track is one trk with
 * one trkseg of its points (position, elevation in meters, UTC time); its comment goes to cmt and
 * desc, its type to type, and its location comments become wpt elements.
 */
public class GPXUtils {

    private static final String TAG = "GPXUtils";

    private static final String GPX_NAMESPACE = "http://www.topografix.com/GPX/1/1";
    private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String GPX_SCHEMA_LOCATION = GPX_NAMESPACE + " http://www.topografix.com/GPX/1/1/gpx.xsd";
    private static final String CREATOR = "Travel tracker";
    private static final String ENCODING = "UTF-8";
    private static final String INDENT_FEATURE = "http://xmlpull.org/v1/doc/features.html#indent-output";

    /**
     * Written times are always UTC with a literal Z; reading accepts the four shapes below, tried
     * in this order by parseTime.
     */
    private static final String TIME_FORMAT_WRITE = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String[] TIME_FORMATS_READ = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss"
    };

    //--------------------------------- Writing ---------------------------------

    /**
     * Writes the track to the file, replacing it. Failures are logged; the file may then be
     * missing or partial.
     */
    public static void writeTrackToGPX(File file, Track track) {
        // A null file or track writes nothing and leaves any existing file untouched.
        if (Utils.isNull(file) || Utils.isNull(track)) {
            return;
        }
        OutputStream out = null;
        try {
            // false truncates an existing file instead of appending to it.
            out = new FileOutputStream(file, false);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, ENCODING);
            try {
                // setFeature throws for features a serializer doesn't know, so that failure is
                // swallowed here.
                serializer.setFeature(INDENT_FEATURE, true);
            } catch (Exception e) {
                // Serializers without indenting write everything on one line, which is still valid.
            }
            // true writes standalone="yes" in the XML declaration.
            serializer.startDocument(ENCODING, true);
            // Prefixes must be set before the root start tag so their xmlns declarations land on
            // gpx; the empty prefix makes GPX elements unprefixed.
            serializer.setPrefix("", GPX_NAMESPACE);
            serializer.setPrefix("xsi", XSI_NAMESPACE);
            serializer.startTag(GPX_NAMESPACE, "gpx");
            serializer.attribute(null, "version", "1.1");
            serializer.attribute(null, "creator", CREATOR);
            serializer.attribute(XSI_NAMESPACE, "schemaLocation", GPX_SCHEMA_LOCATION);

            // One name serves both metadata and trk; the reader falls back to names only for files
            // from other creators.
            String name = getTrackName(track);
            String comment = track.getComment();

            serializer.startTag(GPX_NAMESPACE, "metadata");
            writeText(serializer, "name", name);
            writeText(serializer, "desc", comment);
            // writeText drops blank values, so a null start time simply omits the element.
            writeText(serializer, "time", formatTime(track.getStartTime()));
            serializer.endTag(GPX_NAMESPACE, "metadata");

            // Location comments: waypoints, GPX puts them before the tracks.
            List<TrackComment> locationComments = track.getTrackLocationComments();
            if (!Utils.isNull(locationComments)) {
                for (TrackComment locationComment : locationComments) {
                    // Textless waypoints are skipped; the reader would discard them anyway.
                    if (StringUtils.isNullOrBlank(locationComment.getComment())) {
                        continue;
                    }
                    serializer.startTag(GPX_NAMESPACE, "wpt");
                    serializer.attribute(null, "lat", formatCoordinate(locationComment.getLatitude()));
                    serializer.attribute(null, "lon", formatCoordinate(locationComment.getLongitude()));
                    writeText(serializer, "time", formatTime(locationComment.getTimeStamp()));
                    writeText(serializer, "desc", locationComment.getComment());
                    serializer.endTag(GPX_NAMESPACE, "wpt");
                }
            }

            serializer.startTag(GPX_NAMESPACE, "trk");
            writeText(serializer, "name", name);
            // The comment is repeated in cmt and desc; the reader prefers cmt, then desc.
            writeText(serializer, "cmt", comment);
            writeText(serializer, "desc", comment);
            writeText(serializer, "type", getTypeName(track.getTrackType()));
            serializer.startTag(GPX_NAMESPACE, "trkseg");
            List<TrackLocation> points = track.getTrackData();
            if (!Utils.isNull(points)) {
                for (TrackLocation point : points) {
                    if (Utils.isNull(point)) {
                        continue;
                    }
                    serializer.startTag(GPX_NAMESPACE, "trkpt");
                    serializer.attribute(null, "lat", formatCoordinate(point.getLatitude()));
                    serializer.attribute(null, "lon", formatCoordinate(point.getLongitude()));
                    // Locale.US keeps a dot as the decimal separator whatever the device locale,
                    // e.g. 123.456 becomes "123.5".
                    writeText(serializer, "ele", String.format(Locale.US, "%.1f", point.getAltitude()));
                    writeText(serializer, "time", formatTime(point.getTimeStamp()));
                    serializer.endTag(GPX_NAMESPACE, "trkpt");
                }
            }
            serializer.endTag(GPX_NAMESPACE, "trkseg");
            serializer.endTag(GPX_NAMESPACE, "trk");

            serializer.endTag(GPX_NAMESPACE, "gpx");
            serializer.endDocument();
            // flush pushes buffered output to the stream before it is closed in finally.
            serializer.flush();
        } catch (Exception e) {
            // Any failure lands here; a partially written file is left in place.
            Log.e(TAG, "writeTrackToGPX: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        } finally {
            FileUtils.closeQuietly(out);
        }
    }

    /**
     * The comment when there is one, else the start date and time.
     */
    private static String getTrackName(Track track) {
        if (!StringUtils.isNullOrBlank(track.getComment())) {
            return track.getComment();
        }
        // Used only when the comment is blank; the two parts are joined with a single space.
        return track.getStartDateFormatted() + " " + track.getStartTimeFormatted();
    }

    private static void writeText(XmlSerializer serializer, String tag, String text) throws IOException {
        // Blank or null text omits the whole element rather than writing an empty one.
        if (StringUtils.isNullOrBlank(text)) {
            return;
        }
        serializer.startTag(GPX_NAMESPACE, tag);
        serializer.text(text);
        serializer.endTag(GPX_NAMESPACE, tag);
    }

    private static String formatCoordinate(double value) {
        // Seven decimals with Locale.US, e.g. 48.85837 becomes "48.8583700".
        return String.format(Locale.US, "%.7f", value);
    }

    private static String formatTime(Date date) {
        if (Utils.isNull(date)) {
            return null;
        }
        // A new formatter on each call, because SimpleDateFormat keeps mutable state and is not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT_WRITE, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    //--------------------------------- Track types ---------------------------------

    private static String getTypeName(Track.TrackTypes trackType) {
        if (Utils.isNull(trackType)) {
            return null;
        }
        // Each name here maps back to the same type in getTrackType, e.g. "bike" contains "bik";
        // OTHER and any constant not listed become "other".
        switch (trackType) {
            case WALK_TRACK_TYPE: return "walk";
            case RUN_TRACK_TYPE: return "run";
            case BIKE_TRACK_TYPE: return "bike";
            case SKI_TRACK_TYPE: return "ski";
            case CAR_TRACK_TYPE: return "car";
            case TRAIN_TRACK_TYPE: return "train";
            default: return "other";
        }
    }

    /**
     * Reads our own type names and the common words other apps use; unknown types give null.
     */
    private static Track.TrackTypes getTrackType(String typeName) {
        if (StringUtils.isNullOrBlank(typeName)) {
            return null;
        }
        // Lowercasing with Locale.US avoids locale-specific case rules such as the Turkish dotless
        // i.
        String type = typeName.trim().toLowerCase(Locale.US);
        // Checks run in this order and the first substring match wins, so "hiking" is a walk and
        // "Mountain Biking" is a bike.
        if (type.contains("walk") || type.contains("hik")) return Track.TrackTypes.WALK_TRACK_TYPE;
        if (type.contains("run")) return Track.TrackTypes.RUN_TRACK_TYPE;
        if (type.contains("bik") || type.contains("cycl")) return Track.TrackTypes.BIKE_TRACK_TYPE;
        if (type.contains("ski")) return Track.TrackTypes.SKI_TRACK_TYPE;
        if (type.contains("car") || type.contains("driv")) return Track.TrackTypes.CAR_TRACK_TYPE;
        if (type.contains("train")) return Track.TrackTypes.TRAIN_TRACK_TYPE;
        if (type.contains("other")) return Track.TrackTypes.OTHER_TRACK_TYPE;
        // Null lets the caller keep the track's existing type.
        return null;
    }

    //--------------------------------- Reading ---------------------------------

    /**
     * A new track (random UUID, not yet stored) with the points of every trkseg and rte of the
     * file, its times and totals computed from the points, and the waypoints with a text as
     * location comments of the current user (none when nobody is logged in). Points without a
     * time take the previous point's time, or the import time. Null when the file can't be read
     * or has no points.
     */
    public static Track createTrackFromGPX(File file, Context context) {
        // A missing file yields null without opening anything.
        if (Utils.isNull(file) || !file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, element names arrive with any prefix, hence getLocalName;
            // attributes are looked up with a null namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);

            // The imported track gets a fresh identity, so importing the same file twice gives two
            // tracks.
            Track track = new Track(UUID.randomUUID());
            List<TrackLocation> points = new ArrayList<>();
            List<TrackComment> comments = new ArrayList<>();

            String creator = null;
            String trackName = null;
            String trackComment = null;
            String trackDesc = null;
            String trackType = null;
            String metadataName = null;
            String metadataDesc = null;

            // The point or waypoint being read, and its texts.
            TrackLocation point = null;
            // Set at the start tag and read at the matching end tag to route the point.
            boolean isWaypoint = false;
            String pointText = null;
            String pointName = null;

            // A START_TAG pushes and an END_TAG pops, so the top two entries are the current
            // element and its parent; self-closing elements also produce both events, which keeps
            // the stack balanced.
            List<String> path = new ArrayList<>();
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = getLocalName(parser.getName());
                    path.add(tag);
                    if ("gpx".equals(tag)) {
                        // Kept to decide later whether track names may stand in for a missing
                        // comment.
                        creator = parser.getAttributeValue(null, "creator");
                    } else if ("trkpt".equals(tag) || "rtept".equals(tag) || "wpt".equals(tag)) {
                        // Null when lat or lon is missing or unreadable; such a point and all its
                        // child texts are then ignored.
                        point = readPointPosition(parser);
                        isWaypoint = "wpt".equals(tag);
                        pointText = null;
                        pointName = null;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    String text = parser.getText();
                    int depth = path.size();
                    // Whitespace between tags is blank and skipped; a depth of at least 2 is
                    // needed to have a parent.
                    if (depth >= 2 && !StringUtils.isNullOrBlank(text)) {
                        String tag = path.get(depth - 1);
                        String parent = path.get(depth - 2);
                        text = text.trim();
                        // Only direct children of a point count, so text nested deeper, such as
                        // inside a point's extensions, is ignored.
                        if (!Utils.isNull(point) && ("trkpt".equals(parent) || "rtept".equals(parent) || "wpt".equals(parent))) {
                            if ("ele".equals(tag)) {
                                // An unreadable elevation becomes 0.
                                point.setAltitude(parseDouble(text, 0));
                            } else if ("time".equals(tag)) {
                                // An unreadable time stays null and is later filled by
                                // fillMissingTimes.
                                point.setTimeStamp(parseTime(text));
                            } else if ("desc".equals(tag) || "cmt".equals(tag)) {
                                // The first of desc or cmt wins; name is only a fallback, used at
                                // the end tag.
                                if (Utils.isNull(pointText)) pointText = text;
                            } else if ("name".equals(tag)) {
                                pointName = text;
                            }
                        } else if ("trk".equals(parent) || "rte".equals(parent)) {
                            // For trk and rte the first value seen wins, so with several tracks
                            // the first one's texts are kept.
                            if ("name".equals(tag) && Utils.isNull(trackName)) trackName = text;
                            else if ("cmt".equals(tag) && Utils.isNull(trackComment)) trackComment = text;
                            else if ("desc".equals(tag) && Utils.isNull(trackDesc)) trackDesc = text;
                            else if ("type".equals(tag) && Utils.isNull(trackType)) trackType = text;
                        } else if ("metadata".equals(parent)) {
                            // Later metadata values overwrite earlier ones.
                            if ("name".equals(tag)) metadataName = text;
                            else if ("desc".equals(tag)) metadataDesc = text;
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String tag = getLocalName(parser.getName());
                    if (("trkpt".equals(tag) || "rtept".equals(tag) || "wpt".equals(tag)) && !Utils.isNull(point)) {
                        if (isWaypoint) {
                            TrackComment comment = createLocationComment(track, point,
                                    StringUtils.isNullOrBlank(pointText) ? pointName : pointText, context);
                            if (!Utils.isNull(comment)) comments.add(comment);
                        } else {
                            points.add(point);
                        }
                        // Cleared so that text after the point's end tag can't reach it.
                        point = null;
                    }
                    // Guards against a stray end tag underflowing the stack.
                    if (!path.isEmpty()) {
                        path.remove(path.size() - 1);
                    }
                }
                eventType = parser.next();
            }

            // Waypoints alone don't make a track.
            if (points.isEmpty()) {
                Log.e(TAG, "createTrackFromGPX: no points in " + file.getName());
                return null;
            }
            // Runs before the start and end times are computed below, so every point has a time by
            // then.
            fillMissingTimes(points);
            for (TrackLocation trackLocation : points) {
                // Every point gets the new track's UUID.
                trackLocation.setTrackUUID(track.getUUID());
            }

            // The order of priority is trk cmt, then trk desc, then metadata desc; a file this
            // class wrote returns its comment from cmt.
            String comment = firstNotBlank(trackComment, trackDesc, metadataDesc);
            // Other apps often name a track but leave no description; our own files carry the
            // comment in cmt, and their name is only a date.
            if (StringUtils.isNullOrBlank(comment) && !CREATOR.equals(creator)) {
                // Example: another app's file with trk name "Morning ride" and no descriptions
                // imports with that name as the comment.
                comment = firstNotBlank(trackName, metadataName);
            }
            track.setComment(comment);
            // An unknown or missing type keeps whatever type the new Track starts with.
            Track.TrackTypes type = getTrackType(trackType);
            if (!Utils.isNull(type)) {
                track.setTrackType(type);
            }
            track.setTrackData(points);
            track.setTrackComments(comments);
            track.recalcStartTime();
            track.recalcEndTime();
            // The track's own timestamp is the import time, not the recorded time.
            track.setTimeStamp(Calendar.getInstance().getTime());
            track.recalculateTotals();
            return track;
        } catch (Exception e) {
            Log.e(TAG, "createTrackFromGPX: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        } finally {
            FileUtils.closeQuietly(in);
        }
        return null;
    }

    /**
     * A location comment of the current user for a waypoint with a text; null otherwise.
     */
    private static TrackComment createLocationComment(Track track, TrackLocation point, String text, Context context) {
        if (StringUtils.isNullOrBlank(text) || Utils.isNull(context)) {
            return null;
        }
        TrackComment comment = TrackCommentHelper.createCommentObject(track.getUUID(), text,
                TrackComment.COMMENT_LOCATION, point.getLatitude(), point.getLongitude(), context);
        // The waypoint's time replaces the comment's own time only when the waypoint had one.
        if (!Utils.isNull(comment) && !Utils.isNull(point.getTimeStamp())) {
            comment.setTimeStamp(point.getTimeStamp());
        }
        return comment;
    }

    private static TrackLocation readPointPosition(XmlPullParser parser) {
        // NaN marks a missing value; Double.parseDouble also accepts the text "NaN", which is
        // rejected the same way.
        double latitude = parseDouble(parser.getAttributeValue(null, "lat"), Double.NaN);
        double longitude = parseDouble(parser.getAttributeValue(null, "lon"), Double.NaN);
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            return null;
        }
        // The constructor takes longitude before latitude; altitude starts at 0 and time at null
        // until child elements set them.
        return new TrackLocation(longitude, latitude, 0, null);
    }

    /**
     * A point without a time gets its predecessor's time; leading points get the first known
     * time, or now when the file has no times at all.
     */
    private static void fillMissingTimes(List<TrackLocation> points) {
        // The first known time in list order, used for any points before it.
        Date firstTime = null;
        for (TrackLocation point : points) {
            if (!Utils.isNull(point.getTimeStamp())) {
                firstTime = point.getTimeStamp();
                break;
            }
        }
        // Example: times [null, T1, null, T2] become [T1, T1, T1, T2]; with no times at all, every
        // point gets the current time.
        Date lastTime = Utils.isNull(firstTime) ? Calendar.getInstance().getTime() : firstTime;
        for (TrackLocation point : points) {
            if (Utils.isNull(point.getTimeStamp())) {
                point.setTimeStamp(lastTime);
            } else {
                lastTime = point.getTimeStamp();
            }
        }
    }

    /**
     * Null becomes empty so tag comparisons never see null.
     */
    private static String getLocalName(String name) {
        if (Utils.isNull(name)) {
            return StringUtils.EMPTY_STRING;
        }
        int colonIndex = name.indexOf(':');
        // Example: "gpx:trkpt" becomes "trkpt".
        return colonIndex >= 0 ? name.substring(colonIndex + 1) : name;
    }

    private static double parseDouble(String value, double defaultValue) {
        if (StringUtils.isNullOrBlank(value)) {
            return defaultValue;
        }
        try {
            // Surrounding whitespace is trimmed; anything else that can't be parsed gives the
            // default.
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * xsd:dateTime such as "2024-01-31T15:45:00Z", with or without fractions and zone; a time
     * without a zone is taken as UTC. Null when unreadable.
     */
    private static Date parseTime(String value) {
        if (StringUtils.isNullOrBlank(value)) {
            return null;
        }
        // Fractions are cut or padded to milliseconds: ".5" -> ".500", ".123456" -> ".123".
        String text = value.trim();
        // Only the first dot followed by digits is treated as the fraction, which in a dateTime is
        // the fraction of the seconds.
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\.(\\d+)").matcher(text);
        if (matcher.find()) {
            // Appending "00" guarantees three characters before cutting, e.g. "12" becomes "1200"
            // and then "120".
            String fraction = (matcher.group(1) + "00").substring(0, 3);
            text = text.substring(0, matcher.start()) + "." + fraction + text.substring(matcher.end());
        }
        // DateFormat.parse(String) may stop before the end of the text, so a zone-less pattern
        // would accept "2024-01-31T15:45:00+02:00" and drop the offset; the zoned patterns
        // therefore come first. Example: "2024-01-31T15:45:00Z" fails pattern 1 at the missing dot
        // and matches pattern 2.
        for (String pattern : TIME_FORMATS_READ) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                // Applies only to zone-less text; a parsed offset or Z overrides it.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them over.
                format.setLenient(false);
                return format.parse(text);
            } catch (ParseException | IllegalArgumentException e) {
                // next pattern
            }
        }
        // Null when no pattern matches.
        return null;
    }

    private static String firstNotBlank(String... values) {
        // Null and blank values are skipped; the result is null if all of them are.
        for (String value : values) {
            if (!StringUtils.isNullOrBlank(value)) {
                return value;
            }
        }
        return null;
    }
}
