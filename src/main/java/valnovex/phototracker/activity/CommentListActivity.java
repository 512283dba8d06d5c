/*
 * Opens the comment list for a track, optionally narrowed to a photo and to one comment. The three
 * newIntent overloads always write the same three extras, and createFragment reads them back and
 * passes them to CommentListFragment. The toolbar Up button and Back both go through
 * onBackPressed, which then calls finish.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.UUID;

import valnovex.phototracker.fragment.CommentListFragment;
import valnovex.phototracker.utils.StringUtils;

public class CommentListActivity extends SingleFragmentActivity {

    /**
     * Keys shared by the factories and createFragment; a key renamed in one place makes the value
     * arrive as null in the other.
     */
    private static final String EXTRA_TRACK_UUID = "EXTRA_TRACK_UUID";
    private static final String EXTRA_PHOTO_NAME = "EXTRA_PHOTO_NAME";
    private static final String EXTRA_TRACK_COMMENT_UUID = "EXTRA_TRACK_COMMENT_UUID";
    private static final String TAG = "PhotoTracker";

    /////////////////////////////////////////////////////////////////////////////////////


    public static Intent newIntent(UUID pTrackUUID, Context packageContext) {
        // Track-only form: the comment UUID is stored as null and the photo name as an empty
        // string, so the fragment gets "" rather than null for the photo.
        Intent intent = new Intent(packageContext, CommentListActivity.class);
        intent.putExtra(EXTRA_TRACK_UUID, pTrackUUID);
        // The cast selects the putExtra(String, Serializable) overload; a bare null would be
        // ambiguous among the putExtra overloads.
        intent.putExtra(EXTRA_TRACK_COMMENT_UUID, (Serializable)null);
        intent.putExtra(EXTRA_PHOTO_NAME, StringUtils.EMPTY_STRING);
        return intent;
    }

    public static Intent newIntent(UUID pTrackUUID, String photoName, Context packageContext) {
        Intent intent = new Intent(packageContext, CommentListActivity.class);
        intent.putExtra(EXTRA_TRACK_UUID, pTrackUUID);
        intent.putExtra(EXTRA_TRACK_COMMENT_UUID, (Serializable)null);
        intent.putExtra(EXTRA_PHOTO_NAME, photoName);
        return intent;
    }

    public static Intent newIntent(UUID pTrackUUID, String photoName, UUID pTrackCommentUUID, Context packageContext) {
        Intent intent = new Intent(packageContext, CommentListActivity.class);
        intent.putExtra(EXTRA_TRACK_UUID, pTrackUUID);
        intent.putExtra(EXTRA_TRACK_COMMENT_UUID, pTrackCommentUUID);
        intent.putExtra(EXTRA_PHOTO_NAME, photoName);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        // The comment UUID comes back null for the first two factories.
        UUID trackUUID = (UUID)getIntent().getSerializableExtra(EXTRA_TRACK_UUID);
        UUID trackCommentUUID = (UUID)getIntent().getSerializableExtra(EXTRA_TRACK_COMMENT_UUID);
        String photoName = (String)getIntent().getStringExtra(EXTRA_PHOTO_NAME);
        return CommentListFragment.newInstance(trackUUID, trackCommentUUID, photoName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {

        // Back here, and Up through onOptionsItemSelected, call finish after the default handling.
        super.onBackPressed();
        finish();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Handling onOptionsItemSelected

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // android.R.id.home is the action bar Up button; it is routed to onBackPressed and
            // consumed by returning true.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
