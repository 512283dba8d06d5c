/*
 * Single-fragment screen that shows details of one track photo, passing a track UUID and a
 * TrackPhoto object from the intent to PhotoInfoFragment.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import valnovex.phototracker.fragment.PhotoInfoFragment;
import valnovex.phototracker.model.TrackPhoto;

public class PhotoInfoActivity extends SingleFragmentActivity {

    public static Intent newIntent(UUID pTrackUUID, TrackPhoto pTrackPhoto, Context packageContext) {
        Intent intent = new Intent(packageContext, PhotoInfoActivity.class);
        // The "track_uuid" and "track_photo" keys must match the ones read in createFragment.
        intent.putExtra("track_uuid", pTrackUUID);
        intent.putExtra("track_photo", pTrackPhoto);
        return intent;
    }

    /////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected Fragment createFragment() {
        UUID trackUUID = (UUID)getIntent().getSerializableExtra("track_uuid");
        // The photo is read with getSerializableExtra, so this cast works only if the TrackPhoto
        // was stored as a Serializable.
        TrackPhoto pTrackPhoto = (TrackPhoto)getIntent().getSerializableExtra("track_photo");
        return PhotoInfoFragment.newInstance(trackUUID, pTrackPhoto);
    }
}
