/*
 * Shows the current user's hidden feed tracks and lets each one be unhidden. reloadListHolder
 * loads every feed track from TrackDbHelper, keeps those the current user has hidden, hands them
 * to the adapter and refreshes it. onResume calls updateUI, which creates the adapter once and
 * then reloads, so the list is rebuilt each time the screen returns. In each row, the avatar and
 * name open UserInfoActivity for the track's author, and the restore button drops the track from
 * the user's hidden set, saves the user, and reloads so the row disappears.
 */
package valnovex.phototracker.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

public class RestoreHideTracksListFragment extends BaseFragment {

    private RecyclerView mRestoreHideTracksRecyclerView;
    private RestoreHideTracksListAdapter mAdapter;

    public static RestoreHideTracksListFragment newInstance() {
        return new RestoreHideTracksListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restore_hide_tracks_list, container, false);

        Toolbar toolbar = (Toolbar)view.findViewById(R.id.restore_hide_tracks_toolbar);
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        // Requires an AppCompatActivity host; the toolbar from this layout becomes the action bar,
        // and its back arrow finishes the activity.
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setTitle(R.string.app_restore_hide_tracks_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        mRestoreHideTracksRecyclerView = (RecyclerView) view.findViewById(R.id.restore_hide_tracks_recycler_view);
        mRestoreHideTracksRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRestoreHideTracksRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        // The divider uses a custom drawable instead of the platform default line.
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.custom_divider_small));
        mRestoreHideTracksRecyclerView.addItemDecoration(dividerItemDecoration);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made to hidden tracks while the screen was
        // away.
        updateUI();
    }

    @Override
    public void updateUI() {
        // The adapter is created and attached only on the first call; later calls only reload its
        // data.
        if (mAdapter == null) {
            mAdapter = new RestoreHideTracksListAdapter();
            mRestoreHideTracksRecyclerView.setAdapter(mAdapter);
        }
        reloadListHolder();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    private class RestoreHideTracksListHolder extends RecyclerView.ViewHolder {

        RestoreHideTracksListAdapter mAdapter;
        /**
         * Set by bindTrack and read by the click handlers; it is null before the first bind, which
         * is why showUserInfo checks it.
         */
        Track mTrack;
        private CircleImageView mAvatarImageView;
        private TextView mUserNameTextView;
        private TextView mTrackDescriptionTextView;
        private Button mRestoreTrackButton;

        public RestoreHideTracksListHolder(View itemView) {
            super(itemView);
            mAvatarImageView = itemView.findViewById(R.id.list_item_avatar_image_view);
            mAvatarImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showUserInfo();
                }
            });
            mUserNameTextView = itemView.findViewById(R.id.list_item_track_user_text_view);
            mUserNameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showUserInfo();
                }
            });
            mTrackDescriptionTextView = itemView.findViewById(R.id.list_item_track_description_text_view);
            mRestoreTrackButton = itemView.findViewById(R.id.list_item_restore_hide_tracks_button);
            mRestoreTrackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current user is fetched fresh on each click, and the click does nothing
                    // when no user is signed in.
                    User user = CurrentUser.get(getContext()).getCurrentUser();
                    if(Utils.isNull(user))
                        return;
                    // Removal is by UUID; after saving, the reload no longer finds this track
                    // among the hidden ones, so its row vanishes.
                    user.removeHideTrack(mTrack.getUUID());
                    CurrentUser.get(getContext()).saveCurrentUser(user);
                    reloadListHolder();
                }
            });
        }

        private void showUserInfo() {
            if(Utils.isNull(mTrack))
                return;
            // The author is looked up in the local user table by the track's user UUID.
            User user = UserDbHelper.get(getContext()).getUserById(mTrack.getUserUUID());

            Intent intent = UserInfoActivity.newIntent(user, getContext());
            startActivity(intent);
        }

        public void bindTrack(Track track, RestoreHideTracksListAdapter adapter) {
            mTrack = track;
            mAdapter = adapter;
            // Each bind queries the user table again, once per row shown.
            User user = UserDbHelper.get(getContext()).getUserById(mTrack.getUserUUID());
            mAvatarImageView.setImageBitmap(UserAvatarHelper.getAvatarImage(user, getContext()));
            // Prefers the full name and falls back to the account name when the full name is
            // absent.
            mUserNameTextView.setText(StringUtils.coalesce(user.getFullName(), user.getName()));
            // Builds "date time", a newline, "distance unit. duration label.", and, only when the
            // comment is not null, the comment on its own line; MetricsUtils picks the miles or
            // metric unit string.
            String description = mTrack.getStartDateFormatted() + " " + mTrack.getStartTimeShortFormatted() + "\n" +
                    TrackUtils.getDistanceFormatted(mTrack, getContext()) + " " + MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, getContext()) + ". " +
                    mTrack.getDurationTimeFormatted() + " " + getString(R.string.duration) + "." +
                    (!Utils.isNull(track.getComment()) ? "\n" + track.getComment() : StringUtils.EMPTY_STRING);
            mTrackDescriptionTextView.setText(description);
        }
    }

    private class RestoreHideTracksListAdapter extends RecyclerView.Adapter<RestoreHideTracksListHolder> {

        private List<Track> mTracks;

        @Override
        public RestoreHideTracksListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View view = layoutInflater.inflate(R.layout.list_item_restore_hide_track, parent, false);
            return new RestoreHideTracksListHolder(view);
        }

        @Override
        public void onBindViewHolder(RestoreHideTracksListHolder holder, int position) {
            // Indexes the list set by setTracks, which reloadListHolder supplies before notifying.
            Track track = mTracks.get(position);
            holder.bindTrack(track, this);
        }

        @Override
        public int getItemCount() {
            // The list is null until the first reload, which yields an empty list rather than an
            // exception.
            if(Utils.isNull(mTracks))
                return 0;
            return mTracks.size();
        }

        public void setTracks(List<Track> tracks) {
            // Stores the given list as is; the caller must call notifyDataSetChanged afterwards,
            // as reloadListHolder does.
            mTracks = tracks;
        }
    }

    private void reloadListHolder() {
        User user = CurrentUser.get(getContext()).getCurrentUser();
        // Without a current user, the adapter keeps whatever it showed before, which is empty on
        // the first load.
        if(Utils.isNull(user))
            return;
        // Loads feed tracks for all periods so hidden tracks of any age can be restored.
        List<Track> feedTracks = TrackDbHelper.get(getContext()).getFeedTracks(null, Settings.TrackPeriodTypes.ALL, null);
        // Reduces the feed to the tracks this user has hidden.
        List<Track> hiddenTracks = user.getHideTracks(feedTracks);
        mAdapter.setTracks(hiddenTracks);
        mAdapter.notifyDataSetChanged();
    }
}
