package com.torvotro.android.babymonitor.oem;

import android.util.Log;

public class YotascopeCameraSearchTask extends CameraSearchTask{
	
	private LibIpCam mLibIpCam = new LibIpCam();
	private int mDuration = -1;
	private Callback mCallback = null;
	
	public YotascopeCameraSearchTask(Callback done, int duration){
		super();
		this.mDuration = duration;
		this.mCallback = done;
		
	}

	@Override
	protected String[] doInBackground(Void... arg0) {
		Log.d("Bamboo", "Yotascope camera searching... doInBackground");
		return mLibIpCam.getYotascopeCameraIp(this.mDuration);
	}

	@Override
	protected void onPostExecute(String[] localIp) {
		int size=0;
		
		if (localIp != null) {

			for (int i = 0; i < localIp.length; i++) {
				// Counts entries that are neither null nor empty to size the result array.
				if (localIp[i] != null && !localIp[i].equals(""))
					size++;
			}

			String[] ret = new String[size];

			// Copies the counted entries to the front of the result, wherever they stand in the
			// native array.
			for (int i = 0, j = 0; i < localIp.length; i++) {
				if (localIp[i] != null && !localIp[i].equals("")) {
					Log.d("Bamboo", "Yotascope camera searching... onPostExecute-IP: " + localIp[i]);
					ret[j++] = localIp[i];
				}
			}

			// Reports the addresses tagged with the "G01CC" model code; a search that returns null
			// reports an empty list below, so a caller waiting for every search hears from it.
			this.mCallback.getIpDone(ret, "G01CC");
		} else {
			this.mCallback.getIpDone(new String[0], "G01CC");
		}
		
	}
}
