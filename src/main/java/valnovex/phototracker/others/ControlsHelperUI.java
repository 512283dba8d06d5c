/*
 * Keeps a track's social controls in step with its data: the like, photo-like, comment and
 * location-comment counters, the avatar lists, and the selected state of the buttons. likeTrack
 * runs a two-step round trip: it sends the like, then refetches all likes and stores them through
 * LikeDbHelper and UserDbHelper before handing the track to the caller. While that runs,
 * updateLikeProgress swaps the button for a spinner. Each update...UI method posts its work to the
 * activity's UI thread, so task callbacks can call it, and sets counter text through
 * updateTextViewWithBlink. The remaining helpers render HTML into text views and build a copy
 * popup for text.
 */
package valnovex.phototracker.others;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.google.android.flexbox.FlexboxLayout;

import java.util.HashMap;
import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.backend.GetLikesTask;
import valnovex.phototracker.backend.LikeTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.likes.LikeDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.ClipboardUtils;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.SoundUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Deprecation warnings are suppressed for the whole class, which covers the single-argument
 * Html.fromHtml fallback used below Android N in setTextHtml.
 */
@SuppressWarnings("deprecation")
public class ControlsHelperUI {

    /**
     * Callback from likeTrack, invoked with the same track after the fetched likes have been
     * written to the local database and before the spinner is hidden.
     */
    public interface OnFinished {
        void onCompleted(Track track);
    }

    /**
     * Sends a like or unlike for the track, then refreshes the local copy of its likes. It returns
     * silently, touching nothing, if the track, activity, button or progress bar is null. isLike
     * is passed to LikeTask unchecked. The spinner replaces the button before the task starts, so
     * the button cannot be pressed while the request is pending. The spinner is hidden again when
     * either task fails or the refetch completes. The caller's OnFinished runs only after a
     * successful refetch.
     */
    public static void likeTrack(Track trackToLike,
                                 FragmentActivity activity,
                                 Boolean isLike,
                                 ImageButton likeButton,
                                 ProgressBar likeProgressFrame,
                                 OnFinished callback) {
        //--------------------------
        if (Utils.isNull(trackToLike))
            return;
        if (Utils.isNull(activity))
            return;
        if (Utils.isNull(likeButton))
            return;
        if (Utils.isNull(likeProgressFrame))
            return;
        //--------------------------
        updateLikeProgress(activity, likeButton, likeProgressFrame,true);
        //--------------------------
        new LikeTask(trackToLike, isLike, activity, new OnTaskFinished() {

            @Override
            public void onTaskFailed(String jsonResope) {
                // A failed like only restores the button; stored likes stay as they were and the
                // callback is not called.
                updateLikeProgress(activity, likeButton, likeProgressFrame,false);
            }

            @Override
            public void onTaskCompleted(UploadTrackPhotoSupport uploadTrackPhotoSupport) {
                //--------------------------
                if (Utils.isNull(activity))
                    return;
                //--------------------------
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The refetch starts only after LikeTask reports success, and it starts
                        // from the UI thread, so the two requests never overlap within one call.
                        new GetLikesTask(trackToLike, activity, new OnTaskFinished() {
                            @Override
                            public void onTaskFailed(String jsonResope) {
                                // A failed refetch hides the spinner but keeps the previously
                                // stored likes and skips the callback.
                                updateLikeProgress(activity, likeButton, likeProgressFrame,false);
                            }

                            @Override
                            public void onTaskCompleted(UploadTrackPhotoSupport uploadTrackPhotoSupport) {

                            }

                            @Override
                            public void onTaskGetLikesCompleted(List<TrackLike> trackLikes) {
                                // delete old likes
                                List<TrackLike> oldLikes = LikeDbHelper.get(activity).getLikes(trackToLike.getUUID());
                                for (TrackLike like : oldLikes)
                                    LikeDbHelper.get(activity).delete(like);
                                //--------------------------
                                if (!Utils.isNull(trackLikes)) {
                                    for (TrackLike like : trackLikes) {
                                        LikeDbHelper.get(activity).delete(like);
                                        LikeDbHelper.get(activity).insert(like);
                                        //--------------------------
                                        User user = UserDbHelper.get(activity).getUserById(like.getUser().getUUID());
                                        if (Utils.isNull(user))
                                            UserDbHelper.get(activity).insert(like.getUser());
                                    }
                                }
                                //--------------------------
                                if (!Utils.isNull(callback))
                                    callback.onCompleted(trackToLike);
                                //--------------------------
                                updateLikeProgress(activity, likeButton, likeProgressFrame,false);
                            }

                            @Override
                            public void onTaskGetCommentsCompleted(List<TrackComment> trackComments) {

                            }

                            @Override
                            public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> trackLikesComments) {

                            }

                        }).executeAsync();
                    }

                });
            }

            @Override
            public void onTaskGetLikesCompleted(List<TrackLike> trackLikes) {

            }

            @Override
            public void onTaskGetCommentsCompleted(List<TrackComment> trackComments) {

            }

            @Override
            public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> trackLikesComments) {

            }

        }
        ).executeAsync();
        //--------------------------

    }

    /**
     * Toggles between the like button and its spinner so that exactly one is visible: true shows
     * the spinner and hides the button, false does the reverse. GONE is used, so the hidden view
     * also gives up its layout space. The change is posted to the UI thread because likeTrack
     * calls this from task callbacks. Any null argument makes the call a no-op.
     */
    public static void updateLikeProgress(final FragmentActivity activity,
                                          final ImageButton likeButton,
                                          final ProgressBar likeProgressFrame,
                                          final boolean bLikingInProgress) {
        //-----------------------------
        if (Utils.isNull(activity))
            return;
        if (Utils.isNull(likeButton))
            return;
        if (Utils.isNull(likeProgressFrame))
            return;
        //-----------------------------
        activity.runOnUiThread(new Runnable() {
            public void run() {
                //-----------------------------
                likeProgressFrame.setVisibility(bLikingInProgress ? View.VISIBLE : View.GONE);
                likeButton.setVisibility(bLikingInProgress ? View.GONE : View.VISIBLE);
                //-----------------------------
            }
        });
    }

    /**
     * Redraws the likes section: the counter, the liked state of the button, and the titled list
     * of likers. Nothing happens if any argument other than toPlaySound is null. The counter shows
     * the like count, or empty text when there are no likes, so a zero is never displayed. The
     * button's selected state is recomputed from false on every call.
     */
    public static void updateLikesUI(Track ownTrack,
                                     TextView likeCounterTextView,
                                     ImageButton likeButton,
                                     FlexboxLayout userNamesFrame,
                                     LayoutInflater inflater,
                                     Integer toPlaySound,
                                     Activity activity) {
        //-----------------------------
        if (Utils.isNull(ownTrack))
            return;
        if (Utils.isNull(likeCounterTextView))
            return;
        if (Utils.isNull(likeButton))
            return;
        if (Utils.isNull(userNamesFrame))
            return;
        if (Utils.isNull(inflater))
            return;
        if (Utils.isNull(activity))
            return;
        //-----------------------------
        activity.runOnUiThread(new Runnable() {
            // Example: going from three likes to four on an online track passes "4". The old text
            // "3" is non-blank and differs, so the counter blinks and toPlaySound plays if one was
            // given. The button becomes selected only for a like by the current user, matched by
            // UUID, whose active flag is null or 1. A like with active 0 leaves it unselected, yet
            // every like, active or not, gets an avatar. The title is added only when at least one
            // like exists.
            public void run() {
                //-----------------------------
                User currentUser = CurrentUser.get(activity).getCurrentUser();
                //-----------------------------
                updateTextViewWithBlink(ownTrack, likeCounterTextView, ownTrack.getTrackLikes().isEmpty() ? "" : String.valueOf(ownTrack.getTrackLikes().size()), StringUtils.EMPTY_STRING, toPlaySound);
                //-----------------------------
                likeButton.setSelected(false);
                // Old avatars are cleared before rebuilding; otherwise each call would append
                // another copy of the list.
                userNamesFrame.removeAllViews();
                //-----------------------------
                if (!Utils.isNull(ownTrack.getTrackLikes()) && ownTrack.getTrackLikes().size() > 0) {
                    //-----------------------------
                    userNamesFrame.addView(getTitleView(R.string.like_by, activity));
                    //-----------------------------
                    for (TrackLike like : ownTrack.getTrackLikes()) {
                        //-----------------------------
                        if (!Utils.isNull(currentUser) && currentUser.getUUID().equals(like.getUser().getUUID())
                                && (Utils.isNull(like.getActive()) ||
                                (!Utils.isNull(like.getActive()) && like.getActive().equals(1))))
                            likeButton.setSelected(true);
                        //-----------------------------
                        userNamesFrame.addView(UserAvatarHelper.getAvatarWithNameView(like.getUser(), inflater, activity));
                    }
                }
                //-----------------------------
            }
        });
    }

    /**
     * Builds the small heading placed before an avatar list from a string resource. Its 3dp top
     * and 2dp right margins are converted to pixels.
     */
    private static TextView getTitleView(int resId, Context context) {
        TextView textView = new TextView(context);
        textView.setText(resId);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,
                DpToPxAndPxToDpUtils.convertDpToPixel(3),
                DpToPxAndPxToDpUtils.convertDpToPixel(2),
                0);
        textView.setLayoutParams(params);
        return textView;
    }

    /**
     * Redraws the photo-likes section from the track's active photo likes. The counter and the
     * avatar frame both start hidden and are shown again only when at least one active photo like
     * exists, so an empty list leaves the whole section invisible.
     */
    public static void updatePhotoLikesUI(Track ownTrack,
                                     TextView likePhotosCounterTextView,
                                     FlexboxLayout photosUserNamesFrame,
                                     ImageView likePhotosButton,
                                     LayoutInflater inflater,
                                     Integer toPlaySound,
                                     Activity activity) {
        //-----------------------------
        if (Utils.isNull(ownTrack))
            return;
        if (Utils.isNull(likePhotosCounterTextView))
            return;
        if (Utils.isNull(photosUserNamesFrame))
            return;
        if (Utils.isNull(likePhotosButton))
            return;
        if (Utils.isNull(inflater))
            return;
        if (Utils.isNull(activity))
            return;
        //-----------------------------
        activity.runOnUiThread(new Runnable() {
            public void run() {
                //-----------------------------
                User currentUser = CurrentUser.get(activity).getCurrentUser();
                //-----------------------------
                likePhotosCounterTextView.setVisibility(View.GONE);
                photosUserNamesFrame.setVisibility(View.GONE);
                //-----------------------------
                likePhotosButton.setSelected(false);
                // Clearing before the title is added back keeps repeated calls from stacking
                // headings and avatars. The title is added even with no likes, but it then stays
                // hidden along with the frame.
                photosUserNamesFrame.removeAllViews();
                //-----------------------------
                photosUserNamesFrame.addView(getTitleView(R.string.photos_like_by, activity));
                //-----------------------------
                if (!ownTrack.getTrackActivePhotoLikes().isEmpty()) {
                    // The counter is set only on this non-empty path; with no likes its old text
                    // stays, hidden. Users are keyed by StringUtils.coalesce of full name and
                    // name, so several photo likes with the same key collapse into one avatar, and
                    // a later like replaces the earlier entry. Because the map is a HashMap,
                    // avatars appear in hash order, not in like order. The button is selected if
                    // any active photo like belongs to the current user, compared by UUID.
                    updateTextViewWithBlink(ownTrack, likePhotosCounterTextView, String.valueOf(ownTrack.getTrackActivePhotoLikes().size()), StringUtils.EMPTY_STRING, toPlaySound);
                    //-----------------------------
                    // we need unique list of users
                    HashMap<String,User> users = new HashMap<>();
                    //-----------------------------
                    for (TrackPhotoLike like : ownTrack.getTrackActivePhotoLikes()) {
                        //-----------------------------
                        if (!Utils.isNull(currentUser) && currentUser.getUUID().equals(like.getUser().getUUID()))
                            likePhotosButton.setSelected(true);
                        //-----------------------------
                        // fill unique list of users
                        users.put(StringUtils.coalesce(like.getUser().getFullName(), like.getUser().getName()),like.getUser());
                    }
                    //-----------------------------
                    for (User user: users.values())
                        photosUserNamesFrame.addView(UserAvatarHelper.getAvatarWithNameView(user, inflater, activity));
                    //-----------------------------
                    photosUserNamesFrame.setVisibility(View.VISIBLE);
                    // Both views are revealed together, only after the avatar list is fully built.
                    likePhotosCounterTextView.setVisibility(View.VISIBLE);
                    //-----------------------------
                }
            }
        });
    }


    /**
     * Updates the photo-comments counter and button. The counter is hidden and the button
     * deselected first. Only when at least one photo comment exists does the counter receive the
     * count and become visible. In that case the button is selected when TrackCommentHelper finds
     * a comment by the current user.
     */
    public static void updatePhotoCommentsUI(Track ownTrack,
                                             TextView commentPhotosCounterTextView,
                                             ImageView commentPhotosButton,
                                             LayoutInflater inflater,
                                             Integer toPlaySound,
                                             Activity activity) {
        //-----------------------------
        if (Utils.isNull(ownTrack))
            return;
        if (Utils.isNull(commentPhotosCounterTextView))
            return;
        if (Utils.isNull(commentPhotosButton))
            return;
        if (Utils.isNull(inflater))
            return;
        if (Utils.isNull(activity))
            return;
        //-----------------------------
        activity.runOnUiThread(new Runnable() {
            public void run() {
                //-----------------------------
                commentPhotosCounterTextView.setVisibility(View.GONE);
                //-----------------------------
                commentPhotosButton.setSelected(false);
                //-----------------------------
                if (!ownTrack.getTrackPhotoComments().isEmpty()) {
                    // Example: going from two to three comments passes "3". The old text "2" is
                    // non-blank and differs, so on an online track the counter blinks.
                    updateTextViewWithBlink(ownTrack, commentPhotosCounterTextView, String.valueOf(ownTrack.getTrackPhotoComments().size()), StringUtils.EMPTY_STRING, toPlaySound);
                    //-----------------------------
                    commentPhotosCounterTextView.setVisibility(View.VISIBLE);
                    //-----------------------------
                    boolean isCurrentUserCommented = TrackCommentHelper.isCurrentUserCommented(ownTrack.getTrackPhotoComments(), activity);
                    commentPhotosButton.setSelected(isCurrentUserCommented ? true : false);
                    //-----------------------------
                }
            }
        });
    }

    /**
     * Updates the location-comments block. The whole frame is hidden first and shown only if the
     * track has location comments. In that case the counter receives the count and the button
     * shows whether the current user commented. With no comments, only the frame's visibility
     * changes.
     */
    public static void updateLocationCommentsUI(Track ownTrack,
                                                ViewGroup comment_locations_frame,
                                             TextView commentLocationCountTextView,
                                             ImageView commentLocationButton,
                                             LayoutInflater inflater,
                                             Integer toPlaySound,
                                             Activity activity) {
        //-----------------------------
        if (Utils.isNull(ownTrack))
            return;
        if (Utils.isNull(comment_locations_frame))
            return;
        if (Utils.isNull(commentLocationCountTextView))
            return;
        if (Utils.isNull(commentLocationButton))
            return;
        if (Utils.isNull(inflater))
            return;
        if (Utils.isNull(activity))
            return;
        //-----------------------------
        activity.runOnUiThread(new Runnable() {
            public void run() {
                //-----------------------------
                comment_locations_frame.setVisibility(View.GONE);
                //-----------------------------
                if (!ownTrack.getTrackLocationComments().isEmpty()) {
                    //-----------------------------
                    comment_locations_frame.setVisibility(View.VISIBLE);
                    //-----------------------------
                    updateTextViewWithBlink(ownTrack, commentLocationCountTextView,
                            String.valueOf(ownTrack.getTrackLocationComments().size()),
                            StringUtils.EMPTY_STRING, toPlaySound);
                    //-----------------------------
                    boolean isCurrentUserCommented = TrackCommentHelper.isCurrentUserCommented(
                            ownTrack.getTrackLocationComments(), activity);
                    //-----------------------------
                    commentLocationButton.setSelected(isCurrentUserCommented ? true : false);
                    //-----------------------------
                }
            }
        });
    }

    /**
     * Updates the track-level comment counter and the button's commented state. It does nothing if
     * the track, counter, button or activity is null.
     */
    public static void updateCommentsUI(Track ownTrack,
                                        TextView commentCounterTextView,
                                        ImageButton commentButton,
                                        Integer toPlaySound,
                                        Activity activity) {
        //-----------------------------
        if (Utils.isNull(ownTrack))
            return;
        if (Utils.isNull(commentCounterTextView))
            return;
        if (Utils.isNull(commentButton))
            return;
        if (Utils.isNull(activity))
            return;
        //-----------------------------
        activity.runOnUiThread(new Runnable() {
            public void run() {
                //-----------------------------
                CurrentUser.get(activity).getCurrentUser();
                //-----------------------------
                List<TrackComment> trackComments = ownTrack.getTrackComments(null);
                // getTrackComments is called with a null argument, and the list it returns drives
                // both the counter and the commented check. The code expects that list to be
                // non-null. With no comments the counter shows empty text rather than "0".
                updateTextViewWithBlink(ownTrack, commentCounterTextView, trackComments.isEmpty() ? "" : String.valueOf(trackComments.size()), StringUtils.EMPTY_STRING, toPlaySound);
                //-----------------------------
                boolean isCurrentUserCommented = TrackCommentHelper.isCurrentUserCommented(trackComments, activity);
                // The button is selected exactly when TrackCommentHelper reports a comment by the
                // current user in this list.
                commentButton.setSelected(isCurrentUserCommented ? true : false);
                //-----------------------------
            }
        });
    }

    /**
     * Overload that never plays a sound: it passes null for toPlaySound.
     */
    public static void updateTextViewWithBlink(Track ownTrack,
                                               TextView textView,
                                               String s,
                                               String defValue) {
        updateTextViewWithBlink(ownTrack,
                textView,
                s,
                defValue,
                null);
    }

    /**
     * Sets the view's text to s, and for an online track first blinks the view when the change is
     * real. That test needs the current text to be non-blank, not equal to defValue and not equal
     * to s, so filling an empty view never blinks. Example: showing "5" with s "6", defValue ""
     * and an online track gives a blink. A null or offline track just updates the text. A null
     * textView makes the call a no-op.
     */
    public static void updateTextViewWithBlink(Track ownTrack,
                                               TextView textView,
                                               String s,
                                               String defValue,
                                               Integer toPlaySound) {
        //-----------------------------
        if (Utils.isNull(textView))
            return;
        //-----------------------------
        // blink only if line was changed
        boolean bBlink = !StringUtils.isNullOrBlank(textView.getText().toString())
                && !textView.getText().equals(defValue) && !textView.getText().equals(s);
        //-----------------------------
        if (!Utils.isNull(ownTrack) && ownTrack.isOnline() && bBlink) {
            // The sound plays only together with a blink, and only when a sound resource was
            // passed.
            UIUtils.blink(textView);
            if (!Utils.isNull(toPlaySound))
                SoundUtils.playSound(toPlaySound, textView.getContext());
        }
        //-----------------------------
        textView.setText(s);
    }

    /**
     * HTML version of updateTextViewWithBlink, without sound. The current text is compared with
     * the plain text of the rendered HTML, or with html itself when it is blank, so rendering the
     * same markup again does not count as a change.
     */
    public static void updateTextViewWithBlinkHtml(Track ownTrack,
                                                   TextView textView,
                                               String html,
                                               String defValue) {
        //-----------------------------
        if (Utils.isNull(textView))
            return;
        //-----------------------------
        // blink only if line was changed
        boolean bBlink = !StringUtils.isNullOrBlank(textView.getText().toString())
                && !textView.getText().equals(defValue)
                && !textView.getText().toString().equals(StringUtils.isNullOrBlank(html) ? html : StringUtils.fromHtml(html).toString());
        //-----------------------------
        if (!Utils.isNull(ownTrack) && ownTrack.isOnline() && bBlink)
            UIUtils.blink(textView);
        //-----------------------------
        if (StringUtils.isNullOrBlank(html))
            textView.setText(StringUtils.EMPTY_STRING);
        else {
            textView.setText(StringUtils.fromHtml(html));
            // LinkMovementMethod lets links inside the rendered HTML respond to taps. The
            // blank-html branch leaves whatever movement method the view already had.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Renders html into the view with no blink logic. Null or blank html clears the text and
     * returns before the auto-link settings change, so those keep whatever an earlier call set.
     * With bAutoLink, the Linkify.ALL mask asks the view to detect web, email, phone and map links
     * in the text. Without it, the mask is cleared and links are made unclickable.
     */
    public static void setTextHtml(TextView textView, String html, boolean bAutoLink) {
        if (Utils.isNull(textView))
            return;
        //-----------------------------
        if (StringUtils.isNullOrBlank(html)) {
            textView.setText(StringUtils.EMPTY_STRING);
            return;
        }
        //-----------------------------
        if (bAutoLink) {
            textView.setAutoLinkMask(Linkify.ALL);
            textView.setLinksClickable(true);
        } else {
            textView.setAutoLinkMask(0);
            textView.setLinksClickable(false);
        }
        //-----------------------------
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On Android N and later, FROM_HTML_MODE_LEGACY keeps the older block-spacing
            // behavior; older releases only offer the single-argument overload.
            textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } else
            textView.setText(Html.fromHtml(html));
        //-----------------------------
        // scroll to top
        textView.scrollTo(0,0);
    }

    /**
     * Returns a listener that, instead of filling the system context menu, pops up a PopupMenu
     * inflated from R.menu.menu_text, anchored at the pressed view and aligned right. The copied
     * text comes from textViewEx, which need not be the view the menu was opened on.
     */
    public static View.OnCreateContextMenuListener createContextMenuListener(final TextView textViewEx, final Context context) {
        //-----------------------------
        return new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                //-----------------------------
                PopupMenu popup = new PopupMenu(v.getContext(), v, Gravity.RIGHT);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_text, popup.getMenu());
                //-----------------------------
                popup.setOnMenuItemClickListener(
                        new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item.getItemId() == R.id.menu_copy_item) {
                                    // The copy item hands textViewEx and context to
                                    // ClipboardUtils.copy; any other item in the menu does nothing
                                    // here.
                                    ClipboardUtils.copy(textViewEx, context);
                                }
                                // Returning false reports every click, copy included, as not
                                // consumed.
                                return false;
                            }

                        });
                popup.show();
                //-----------------------------
            }
        };
    }

}
