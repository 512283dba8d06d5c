/*
 * Base fragment with helpers that report a result to the host activity (optionally finishing it)
 * and that set up a toolbar back button, a list divider or a refresh indicator. These helpers go
 * through getAvailableActivity, which runs the work at once if the fragment has an activity and
 * otherwise keeps it until onAttach supplies one. Only one deferred callback is held, so a newer
 * call made before attach replaces an older one. Every result uses RESULT_OK, and the restart
 * variants set ACTIVITY_NEED_RECREATE to true.
 */
package valnovex.phototracker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.Serializable;

import valnovex.phototracker.fragment.ActivityEnabledListener;

public abstract class BaseFragment extends Fragment {

    public static final String ACTIVITY_NEED_RECREATE = "ACTIVITY_NEED_RECREATE";
    public static final String TAG = "BaseFragment";

    /**
     * Set only while getActivity() is null; cleared to null once onAttach has run it.
     */
    private ActivityEnabledListener aeListener;

    /**
     * Mechanism to run behavior when activity is enabled (setup activity, when layout is set and activity is ready).
     * @param aeListener the listener
     */
    protected void getAvailableActivity(ActivityEnabledListener aeListener) {
        if (getActivity() == null) {
            this.aeListener = aeListener;
        } else {
            aeListener.onActivityEnabled(getActivity());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(aeListener != null) {
            aeListener.onActivityEnabled((FragmentActivity)activity);
            aeListener = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Already null if the Activity overload ran the listener, because AndroidX's
        // onAttach(Context) calls onAttach(Activity) first. The host must be a FragmentActivity
        // for the cast to succeed.
        if(aeListener != null) {
            aeListener.onActivityEnabled((FragmentActivity)context);
            aeListener = null;
        }
    }

    protected void setActivityResultOKAndClose(Intent data) {
        getAvailableActivity(new ActivityEnabledListener()
        {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        });
    }

    public void setActivityResultOKAndClose() {
        getAvailableActivity(new ActivityEnabledListener()
        {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.setResult(Activity.RESULT_OK, new Intent());
                activity.finish();
            }
        });
    }

    /**
     * Wraps the single value in a Bundle under the given key. The Intent is built now, so the same
     * data is used even if the callback runs later at attach time.
     */
    protected void setActivityResultOK(String parameterName, Serializable parameterValue) {

        Bundle bundle = new Bundle();
        bundle.putSerializable(parameterName, parameterValue);
        final Intent data = new Intent();
        data.putExtras(bundle);

        getAvailableActivity(new ActivityEnabledListener()
        {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.setResult(Activity.RESULT_OK, data);
            }
        });
    }

    protected void setActivityResultOK(Intent data) {

        getAvailableActivity(new ActivityEnabledListener()
        {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.setResult(Activity.RESULT_OK, data);
            }
        });
    }

    public void setActivityResultOK() {
        setActivityResultOK(new Intent());
    }

    protected void setActivityResultOKAndCloseNeedRestart() {
        getAvailableActivity(new ActivityEnabledListener()
        {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // Stores true as a boolean extra, whereas setActivityResultOKNeedRestart stores it
                // through putSerializable; both use the same key.
                Intent data = new Intent();
                data.putExtra(ACTIVITY_NEED_RECREATE, true);
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        });
    }

    /**
     * Sets the result but leaves the activity open, unlike setActivityResultOKAndCloseNeedRestart.
     */
    protected void setActivityResultOKNeedRestart() {
        setActivityResultOK(ACTIVITY_NEED_RECREATE, true);
    }

    public boolean onBackPressed() {
        return true;
    }

    public void updateUI() {
    }

    protected void resetTitleAndAddBackButton(View rootView, Integer toolBarId) {
        if(Utils.isNull(rootView)) {
            return;
        }
        // A null root view, a missing toolbar or a detached fragment makes the method return
        // without changing anything.
        Toolbar toolBar = rootView.findViewById(toolBarId);
        if(Utils.isNull(toolBar)) {
            return;
        }
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if(Utils.isNull(activity)) {
            return;
        }
        activity.setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Looks the activity up when the click happens, so it finishes the activity
                // attached at that moment, or waits for the next attach.
                getAvailableActivity(new ActivityEnabledListener()
                {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity)
                    {
                        if(!Utils.isNull(activity)) {
                            activity.finish();
                        }
                    }
                });
            }
        });
        // Shows the up arrow and sets the title to empty text.
        if(!Utils.isNull(activity.getSupportActionBar())) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setTitle(StringUtils.EMPTY_STRING);
        }
    }

    protected void addRecycleViewDivider(RecyclerView recyclerView, Integer drawableResId, Context context) {
        if(Utils.isNullVarArgs(recyclerView, drawableResId, context)) {
            return;
        }
        // Draws the divider between rows of a vertical list. The drawable is loaded from the
        // passed context, while the decoration itself uses the RecyclerView's own context.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        // If the drawable resource can't be loaded, no divider is added at all.
        if(Utils.isNull(drawable)) {
            return;
        }
        dividerItemDecoration.setDrawable(drawable);
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    protected int getDefaultTextColor() {
        return UIUtils.getDefaultTextColor(getContext());
    }

    protected void setRefreshingOnUiThread(final SwipeRefreshLayout swipe_refresh_layout, final boolean bRefreshing)
    {
        getAvailableActivity(new ActivityEnabledListener()
        {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // runOnUiThread lets this be called from a background thread, and it runs at once
                // when already on the UI thread.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Exceptions thrown while updating the indicator are ignored.
                        try {
                            UIUtils.setRefreshing(swipe_refresh_layout, bRefreshing);
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        });
    }
}
