/*
 * Shows a dialog listing the apps that CameraUtils.getCameraAppsResolveInfo reports, with one row
 * per ResolveInfo, and hands the chosen app's package name back to the target fragment.
 * onCreateView builds the list through reloadListHolder, and each row's holder sends a tap to
 * selectAppAndDismiss with the ResolveInfo it is bound to. That method may store the package as
 * the default photo app in Settings. It then delivers the package under CAMERA_APP_PACKAGE_NAME
 * with RESULT_OK through the target fragment's onActivityResult, and dismisses. The constructor
 * sets whether the check box is shown, and the saved instance state keeps that flag when the
 * fragment is recreated.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.utils.CameraUtils;
import valnovex.phototracker.utils.PackageUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class SelectCameraAppDialogFragment extends BaseDialogFragment {

    private static final String TAG = "SelectCameraAppDialog";
    /**
     * Extra key under which the chosen package name is placed in the result Intent; the receiving
     * fragment must read it under this same name.
     */
    public static final String CAMERA_APP_PACKAGE_NAME = "CAMERA_APP_PACKAGE_NAME";
    private static final String SHOW_DEFAULT_CHECK_BOX_KEY = "SHOW_DEFAULT_CHECK_BOX";

    private RecyclerView mRecyclerView;
    private AppListAdapter mAdapter;
    private CheckBox save_as_default_check_box;
    /**
     * Decides whether the save as default check box is visible; set by the constructor and
     * restored in onCreate.
     */
    private boolean mShowDefaultCheckBox;

    public boolean isShowDefaultCheckBox() {
        return mShowDefaultCheckBox;
    }

    public SelectCameraAppDialogFragment(Boolean show_default_check_box) {
        mShowDefaultCheckBox = show_default_check_box;
    }

    public SelectCameraAppDialogFragment() {
        this(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The framework recreates a fragment through the no-argument constructor, which resets the
        // flag to false, so the saved value is restored here; on first creation the bundle is null
        // and the constructor's value stays.
        if( !Utils.isNull(savedInstanceState) ) {
            mShowDefaultCheckBox = savedInstanceState.getBoolean(SHOW_DEFAULT_CHECK_BOX_KEY, mShowDefaultCheckBox);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SHOW_DEFAULT_CHECK_BOX_KEY, mShowDefaultCheckBox);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_camera_app, container,
                false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));


        // Must run after mRecyclerView is assigned and given its layout manager, because
        // reloadListHolder attaches the adapter to it.
        reloadListHolder();

        save_as_default_check_box = (CheckBox) view.findViewById(R.id.save_as_default_check_box);
        // GONE rather than INVISIBLE, so the hidden check box takes no space in the dialog.
        save_as_default_check_box.setVisibility(isShowDefaultCheckBox() ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * Loads the camera app list and either creates the adapter or swaps the new list into the
     * existing adapter and refreshes it.
     */
    private void reloadListHolder() {
        if( Utils.isNull(getContext()) ) {
            return;
        }
        List<ResolveInfo> resolve_list = CameraUtils.getCameraAppsResolveInfo(getContext());
        // With no apps found the method returns before any adapter is attached, so the list stays
        // empty.
        if( resolve_list.size() == 0 ) {
            return;
        }

        if( Utils.isNull(mAdapter) ) {
            mAdapter = new AppListAdapter(resolve_list);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.setResolveInfo(resolve_list);
            mAdapter.notifyDataSetChanged();
            // A reused adapter is attached again only if the view holds a different one, as
            // happens when onCreateView has inflated a new RecyclerView.
            if( mRecyclerView.getAdapter() != mAdapter ) {
                mRecyclerView.setAdapter(mAdapter);
            }
        }
    }

    public class AppListHolder extends RecyclerView.ViewHolder {
        /**
         * Kept so the click listener, set once in the constructor, sends whichever ResolveInfo the
         * recycled row currently shows.
         */
        ResolveInfo mResolveInfo;
        private TextView app_text_view;
        private TextView app_sub_text_view;
        private ImageView app_image_view;

        public AppListHolder(View view) {
            super(view);
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectAppAndDismiss(mResolveInfo);
                }
            });
            app_image_view = (ImageView)view.findViewById(R.id.app_image_view);
            app_text_view = (TextView)view.findViewById(R.id.app_text_view);
            app_sub_text_view = (TextView)view.findViewById(R.id.app_sub_text_view);
        }

        public void bind(ResolveInfo ri) {
            if( Utils.isNull(ri) ) {
                return;
            }
            if( Utils.isNull(getContext()) ) {
                return;
            }
            try {
                mResolveInfo = ri;

                app_text_view.setText(PackageUtils.loadLabel(mResolveInfo, getContext()));
                // Stays empty when activityInfo is null, so the secondary line is cleared rather
                // than left showing a previous row's process name.
                String name = StringUtils.EMPTY_STRING;
                if( !Utils.isNull(mResolveInfo.activityInfo) ) {
                    name = mResolveInfo.activityInfo.processName;
                }

                app_sub_text_view.setText(name);
                app_image_view.setImageDrawable(PackageUtils.loadIcon(mResolveInfo, getContext()));
            } catch(Exception ex) {
                Log.e(TAG, "bind: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            }
        }
    }

    public class AppListAdapter extends RecyclerView.Adapter<AppListHolder> {
        private List<ResolveInfo> mApps;

        public AppListAdapter(List<ResolveInfo> apps) {
            mApps = apps;
        }

        @Override
        public AppListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View view = layoutInflater.inflate(R.layout.list_item_app, parent, false);
            return new AppListHolder(view);
        }

        @Override
        public void onBindViewHolder(AppListHolder holder, int position) {
            ResolveInfo resolve_info = mApps.get(position);
            holder.bind(resolve_info);
        }

        @Override
        public int getItemCount() {
            if( Utils.isNull(mApps) ) {
                return 0;
            }
            return mApps.size();
        }

        public void setResolveInfo(List<ResolveInfo> resolve_list) {
            mApps = resolve_list;
        }
    }

    private void selectAppAndDismiss(ResolveInfo res_info) {
        if( Utils.isNull(res_info) ) {
            return;
        }

        // The default is saved only when the box is checked and the package name is not blank, and
        // saving it also switches off the multi photo apps setting.
        if( save_as_default_check_box.isChecked() ) {
            if( !StringUtils.isNullOrBlank(res_info.activityInfo.packageName) ) {
                Settings.get(getContext()).setPhotoDefaultApp(res_info.activityInfo.packageName);
                Settings.get(getContext()).setMultiPhotoApps(false);
            }
        }

        Bundle bundle = new Bundle();
        // The package name goes into the result whether or not the box was checked.
        bundle.putSerializable(CAMERA_APP_PACKAGE_NAME, res_info.activityInfo.packageName);

        Intent data = new Intent().putExtras(bundle);
        // Without a target fragment the result is dropped, but the dialog is still dismissed.
        if( !Utils.isNull(this.getTargetFragment()) ) {
            this.getTargetFragment().onActivityResult(this.getTargetRequestCode(), Activity.RESULT_OK, data);
        }
        dismiss();
    }
}
