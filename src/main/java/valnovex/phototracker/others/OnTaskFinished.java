/*
 * Callback contract for background tasks around track photos: one method receives the upload
 * result, three receive fetched photo likes, track likes or comments, and onTaskFailed receives
 * the response message.
 */
package valnovex.phototracker.others;

import java.util.List;

import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;

public interface OnTaskFinished {
    void onTaskCompleted(UploadTrackPhotoSupport uploadTrackPhotoSupport);
    void onTaskFailed(String responseMsg);
    void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> trackPhotoLikes);
    void onTaskGetLikesCompleted(List<TrackLike> trackLikes);
    void onTaskGetCommentsCompleted(List<TrackComment> trackComments);
}
