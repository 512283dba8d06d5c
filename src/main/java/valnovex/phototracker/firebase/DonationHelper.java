/*
 * Keeps supporters' messages in a JSON database reached over HTTP, with no client library.
 * setDatabaseUrl must run first, since both calls build their addresses from the static
 * sDatabaseUrl. readMessages GETs the whole collection in the background, turns each keyed entry
 * into a DonationMessage, sorts them and gives the list to the callback afterwards. writeMessage
 * PUTs one message as JSON under its key and only logs the outcome; callers build that key with
 * prepareKeyString.
 */
package valnovex.phototracker.firebase;

import android.util.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UrlUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Reads and writes the supporters' messages in a Realtime-Database-style JSON store over HTTP:
 * GET {database}/donation_messages.json gives an object of messages by key, and
 * PUT {database}/donation_messages/{key}.json stores one. The database address is a setting
 * (Settings.getDonationDatabaseUrl), handed in by TravelTrackerApplication.
 */
public class DonationHelper {

    private static final String TAG = "DonationHelper";
    private static final String MESSAGES_PATH = "/donation_messages";

    /**
     * Shared by all calls; while it is null the addresses start with "null" and the requests fail,
     * which shows up only as logged errors and an empty list.
     */
    private static String sDatabaseUrl;

    /**
     * Gets the messages after the read ends; the list may be empty.
     */
    public interface onReadCallback {
        void onRead(List<DonationMessage> list);
    }

    public static void setDatabaseUrl(String databaseUrl) {
        sDatabaseUrl = databaseUrl;
    }

    /**
     * The store's keys may not hold '.', '#', '$', '[', ']' or '/', so each becomes '_'.
     */
    public static String prepareKeyString(String key) {
        // A blank key becomes the current time in milliseconds; otherwise "ab.cd#1" becomes
        // "ab_cd_1", and characters that are allowed stay as they are.
        return StringUtils.isNullOrBlank(key) ? String.valueOf(System.currentTimeMillis())
                : key.replaceAll("[.#$\\[\\]/]", "_");
    }

    /**
     * The messages come newest first. A failed read hands an empty list on, on the main thread.
     */
    public static void readMessages(final onReadCallback callback) {
        // Built outside the task so onPostExecute hands on the same list. An exception part-way
        // through leaves the entries added so far, unsorted.
        final List<DonationMessage> messages = new ArrayList<>();
        new AsyncTaskRunner<Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String body = UrlUtils.getUrlString(sDatabaseUrl + MESSAGES_PATH + ".json");
                    // An empty collection comes back as the text "null", which is not a JSON
                    // object, so it is treated as no messages.
                    if (StringUtils.isNullOrBlank(body) || body.trim().equals("null"))
                        return null;
                    JSONObject all = new JSONObject(body);
                    for (Iterator<String> keys = all.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // getJSONObject throws when a value is not an object, which ends the loop
                        // at that entry.
                        JSONObject item = all.getJSONObject(key);
                        // Missing text fields become null; a missing date reads as 0, which is the
                        // Unix epoch.
                        messages.add(new DonationMessage(key, item.optString("skuPrice", null),
                                item.optString("authorName", null), item.optString("message", null),
                                item.optString("replyMessage", null), new Date(item.optLong("date"))));
                    }
                    // Compares b to a, so later dates come first. A message with a null date would
                    // throw here.
                    Collections.sort(messages, (a, b) -> b.getDate().compareTo(a.getDate()));
                } catch (Exception ex) {
                    Log.e(TAG, "readMessages: " + ex.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute() {
                // Always called, even after a failure.
                callback.onRead(messages);
            }
        }.executeAsync();
    }

    /**
     * PUT replaces whatever is stored under the key, so writing a message again with the same key
     * overwrites it. Nobody is told the outcome; it is only logged.
     */
    public static void writeMessage(final DonationMessage message) {
        new AsyncTaskRunner<Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                HttpURLConnection connection = null;
                try {
                    JSONObject item = new JSONObject();
                    item.put("skuPrice", message.getSkuPrice());
                    item.put("authorName", message.getAuthorName());
                    item.put("message", message.getMessage());
                    item.put("replyMessage", message.getReplyMessage());
                    // A null date is stored as 0, which readMessages reads back as the epoch.
                    item.put("date", Utils.isNull(message.getDate()) ? 0 : message.getDate().getTime());
                    // The key is used as a path segment as it is, so it should already have gone
                    // through prepareKeyString.
                    connection = (HttpURLConnection) new URL(sDatabaseUrl + MESSAGES_PATH + "/"
                            + message.getKey() + ".json").openConnection();
                    connection.setRequestMethod("PUT");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream os = connection.getOutputStream()) {
                        os.write(item.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // Reading the status sends the PUT; the status is only logged.
                    Log.d(TAG, "writeMessage: " + connection.getResponseCode());
                } catch (Exception ex) {
                    Log.e(TAG, "writeMessage: " + ex.getMessage());
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
                return null;
            }

            // Nothing is left to do after the write.
            @Override
            protected void onPostExecute() {
            }
        }.executeAsync();
    }
}
