package com.obleria.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

/*
 * TITLE:  ActivateAsyncTask
 * DESCRIPTION:
 *  This asynchronous task holds the activation key, device name
 *  and device ID, keeps a partial wake lock while running,
 *  and calls "onSuccess" when complete
 * 
 */
public abstract class ActivateAsyncTask extends AsyncTask<Context, Void, String> {
	String ActivationKey;
	String DeviceName;
	String DeviceID;
	public ProgressDialog PD;
	public PowerManager.WakeLock wl = null;
	
	// constructor
	public ActivateAsyncTask(String key, String dev_name, String dev_id){
		this.DeviceName = dev_name;
		this.DeviceID = dev_id;
		this.ActivationKey = key;
	}

	// called after the task completes unless it was cancelled
	public abstract void onSuccess();

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// PD is set by the caller and may stay null, so it is dismissed only when present and
		// showing.
		if(PD!=null)if(PD.isShowing())PD.dismiss();
		if(wl !=null)
		{
			// Release once and clear, so a second pass cannot release the same lock again.
			wl.release();
			wl = null;
		}
	    if(!this.isCancelled())
	    	onSuccess();
	}


	@Override
	protected String doInBackground(Context... context) {
		// context[0] must be a non-null Context. The lock taken here stays held after this method
		// returns.
		PowerManager pm = (PowerManager) context[0].getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
	              "Power manager");
	     // Held until onPostExecute releases it.
	     wl.acquire();
		return "ok";
	}
}
