/*
 * Starts one TrackCommentUploadTask per comment, each running asynchronously. On success the
 * comment is marked synced in the comment database before the optional caller callback is told;
 * failures are only forwarded. A null list or context does nothing. There is no overall completion
 * signal, so callbacks arrive once per comment, in whatever order the tasks finish.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import java.util.List;

import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.model.TrackComment;

import static valnovex.phototracker.utils.Utils.isNull;

public class SyncUploadHelper {

    public static void startUploadCommentsToTravelTracker(List<TrackComment> aTrackComments,
                                                          Context aContext, OnFinished aCallback) {
        if (isNull(aTrackComments) || isNull(aContext)) {
            return;
        }
        for (TrackComment trackComment : aTrackComments) {
            new TrackCommentUploadTask(trackComment, aContext, new TrackCommentUploadTask.OnFinished() {
                @Override
                public void onCompleted(TrackComment aTrackComment) {
                    // The database is updated first, so a listener reacting to onCompleted already
                    // sees the comment as synced.
                    CommentDbHelper.get(aContext).updateSynced(aTrackComment);

                    if (!isNull(aCallback)) {
                        aCallback.onCompleted(aTrackComment);
                    }
                }
                @Override
                public void onFailed(String aErrorDescription) {
                    if (!isNull(aCallback)) {
                        aCallback.onFailed(aErrorDescription);
                    }
                }
            }).executeAsync();
        }
    }

    /**
     * Caller-side listener, called once per comment with either the uploaded comment or a failure
     * description.
     */
    public interface OnFinished {
        void onCompleted(TrackComment aTrackComment);
        void onFailed(String aErrorDescription);
    }

}
