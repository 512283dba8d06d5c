/*
 * Entry point for a synchronization run. It checks connectivity and, if the device is connected,
 * starts a SyncUploadTask with the force-reload flag and the callback given here. The class does
 * no background work itself; run only launches the task.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.MessageUtils;

public class Sync {

	public static final String TAG = "Sync";
	
	private Context getContext() {
		return mContext;
	}
	
	private Context mContext;
	private boolean mForceReload;
	OnTaskFinished mCallback;
	

	public Sync(Context context, OnTaskFinished callback) {
		this.mContext = context;
		this.mForceReload = false;
		this.mCallback = callback;
	}

	public Sync(Context context, boolean forceReload, OnTaskFinished callback) {
		this.mContext = context;
		this.mForceReload = forceReload;
		this.mCallback = callback;
	}

	public void run() {
		
		if( !ConnectivityStatus.isConnected(getContext()) ) {
			MessageUtils.showMessageBox(R.string.no_connection_title, R.string.no_connection_message, getContext());
			// When offline, a message box is shown and the callback is never called.
			return;
		}
		
		SyncUploadTask task = new SyncUploadTask( mForceReload, getContext(), mCallback );
		task.executeAsync( new Void[0] );

	} // run()
	
	
} // class Sync
