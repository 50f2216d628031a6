/*
 * Static helpers that turn a folder of numbered JPEG frames into a time-lapse video, and that
 * check storage, network and battery around a recording. checkTempFile finds leftover frames in
 * the uid's tmp folder and asks the user what to do. On OK it copies frame 0 as a thumbnail and
 * calls load, which renames a thinned subset of frames into a gapless sequence and then hands them
 * to FFmpegService. mBuilderMap is shared state: showNotification adds an entry per recording
 * name, and load removes it when encoding starts. While any entry remains, checkTempFile does
 * nothing.
 */
package com.torvotro.android.babymonitor.ui.liveview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.ui.MainActivity;
import com.torvotro.android.babymonitor.ui.gallery.GalleryUtils;
import com.torvotro.android.babymonitor.util.FFmpegService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.HashMap;

public class TimeLapse {
	
	private static NotificationManager mNotifyManager;
	/**
	 * Base for notification ids; showNotification adds name.hashCode(), so each recording name
	 * gets its own notification slot.
	 */
	private static int notificationId=177;

	/**
	 * Keyed by recording name; a non-empty map is taken to mean a recording is running.
	 */
	private static HashMap<String,NotificationCompat.Builder> mBuilderMap=new HashMap<String,NotificationCompat.Builder>();
	public static int FFmpegProgress = 0;

	// 最低电量
	public static final int WARN_POWER = 10;

	// 判断存储空间
	public static boolean enoughSize(long need) {

		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getAbsolutePath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		long avaliBlock = stat.getAvailableBlocks();
		long freeBlocks = stat.getFreeBlocks();

		// Block counts are multiplied as longs, so 4096-byte blocks times 1,000,000 blocks gives
		// 4,096,000,000 without overflowing int.
		long total = totalBlocks * blockSize;
		long avaliable = blockSize * avaliBlock;
		long free = freeBlocks * blockSize;

		Log.e("jintin", "blockSize" + blockSize);
		Log.e("jintin", "totalSize" + total);
		Log.e("jintin", "availableSize" + avaliable);
		Log.e("jintin", "freeSize" + free);

		// Only the free byte count decides the result; total and available are computed just for
		// logging. need is in bytes, and an exact match counts as enough.
		if (free >= need) {
			return true;
		} else
			return false;
	}

	// 判断是否联网
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network, which is reported as offline.
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}

	// Shows a warning dialog and returns true when the battery is below WARN_POWER percent
	public static boolean warnIfBatteryLow(final Activity context) {
		boolean warned = false;
		// Registering a null receiver returns the sticky battery broadcast without subscribing to
		// later updates.
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// A -1 means the extra was missing; no warning is shown and false is returned.
		if (level != -1 && scale != -1) {
			// Example: level 8 on scale 100 gives 8%, and level 45 on scale 500 gives 9%; both are
			// below 10 and warn.
			float power = ((float) level / (float) scale)*100;
			if (power < WARN_POWER) {
				warned = true;
				Log.e("jintin", "level" + level);

				// The dialog is posted to the UI thread, so this can be called from any thread;
				// true is returned before the dialog appears.
				context.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						Log.e("jintin", "not enough");
						AlertDialog.Builder dialog = new AlertDialog.Builder(context);
						dialog.setTitle(R.string.hint);
						dialog.setMessage(R.string.not_enough_power);
						dialog.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialogInterface,
											int which) {

										dialogInterface.dismiss();
									}
								});
						dialog.create().show();
					}
				});

			}
		}
		return warned;
	}

	public static void load(final Context context, final File out,
			final String path, final String name, final int index) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Sets the stride through the frames so long captures make shorter videos. For
				// example, index 3000 falls in the 2400–4799 band, so stride 4 keeps frames
				// 0,4,…,3000, which is 751 frames renamed 000000 to 000750.
				int time_speed=1;
				
				
		    	if(index<1200)
		    	{
		    		time_speed=1;
		    	}else if(index<2400){
		    		time_speed=2;
		    	}else if(index<4800){
		    		time_speed=4;
		    	}
		    	else if(index<9600){
		    		time_speed=8;
		    	}
		    	else{
		    		time_speed=16;
		    	}
				
				long old=System.currentTimeMillis();
				Log.e("bamboo", "Selecting files and renaming ...");
				
				int num=0;
				// num counts the kept frames, so the new six-digit names form a sequence starting
				// at zero whatever the stride.
				for (int i = 0; i <= index; i+=time_speed,num++) {
					DecimalFormat myformat = new DecimalFormat("000000");
					File frame = new File(path, name + "_" + i + ".jpeg");
					File renamedFrame = new File(path, name + "_" + myformat.format(num)
							+ ".jpeg");
					frame.renameTo(renamedFrame);
				}
				long now=System.currentTimeMillis();
				long duration=now-old;
				Log.e("bamboo","Renaming takes "+duration+" ms");
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Runs on the main thread after renaming; removing the builder lets checkTempFile
				// run again.
				mBuilderMap.remove(name);
				// path is joined to the file pattern with no separator, so it must end with one,
				// as tempPath does.
				FFmpegService.executeFFmpegCmd(
						context,
						"-framerate 30 -i " + path + name + "_%6d.jpeg"
								+ " -c:v mpeg4 -r 30 -b:v 1M -pix_fmt yuv420p -y " + out.getAbsolutePath(),
						path, name,0);
			}

		}.execute();

	}
	
	public static void checkTempFile(Context context,final String uid){
		
		final Context mContext=context;
		final String tempPath = GalleryUtils.getNewPath(uid) + "tmp/";
		final File root = new File(tempPath);
		
		// Leftovers are not offered while a recording still has a builder registered.
		if(mBuilderMap.size()>0)
			return;
		
		int index=0;
		if (root.exists()) {
			for(File f:root.listFiles()){
			
				String name=f.getName();
				
				// Keeps names with an underscore after the first character that comes before the
				// first dot. "cam_42.jpeg" yields "42"; "a.b_3.jpeg" is skipped.
				if(name.lastIndexOf("_")<=0||name.indexOf(".")<=0||name.lastIndexOf("_")>=name.indexOf("."))
				{
					continue;
				}
				
				String temp=name.substring(name.lastIndexOf("_")+1,name.indexOf("."));
				try{
					// A suffix that is not numeric is logged and ignored.
					int num=Integer.parseInt(temp);
					if(num>index)
						index=num;
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
			// An index of 0 means no frame past the first was found, so nothing is offered.
			if(index>0)
			{
				final int finalIndex=index;
		    	String[] list=root.list();
		    	// The base name comes from the first listed entry, up to its last underscore; the
		    	// whole folder is treated as one recording.
		    	String name=list[0].substring(0, list[0].lastIndexOf("_"));
		    	final String finalTmpName=name;
				AlertDialog.Builder dialog=new AlertDialog.Builder(mContext);
				dialog.setTitle(R.string.hint);
				dialog.setMessage(R.string.conti_timelapse);
				dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						
						
						dialogInterface.dismiss();
				    	// Frame 0 is copied before load runs, because load renames it to the
				    	// six-digit form.
				    	File src=new File(GalleryUtils.getTempPath(uid),finalTmpName+"_0.jpeg");
				    	
				    	File thumbnail = new File(GalleryUtils.getNewPath(uid), finalTmpName+"T.jpeg");
						
						File video = new File(GalleryUtils.getNewPath(uid), finalTmpName+"T.mp4");
						
						try {
							// A failure here is only logged; copy opens the destination for
							// writing anyway.
							thumbnail.createNewFile();
						} catch (IOException e) {
							
							e.printStackTrace();
						}
						copy(src, thumbnail);
						// The application context is passed to the long-running work rather than
						// the dialog's context.
						load(mContext.getApplicationContext(), video, tempPath, finalTmpName, finalIndex);
					}
				});
				dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						
						// Cancel empties the tmp folder on a background thread and leaves the
						// folder itself in place.
						deleteFiles(root);
						
					}
				});
				dialog.create().show();
			}
			
		}
		
		
	}

	private static void deleteFiles(final File root) {
		new AsyncTask<Void,Void,Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				
				for(File f:root.listFiles()){
					f.delete();
				}
				
				return null;
			}
			
			
			
		}.execute();
		
	}

	public static void showNotification(Context context,String name,String uid) {

		final Context mContext = context;
		mNotifyManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// initBuilder also registers the builder in mBuilderMap, marking this name as recording.
		NotificationCompat.Builder mBuilder = initBuilder(mContext,name);

		String title = mContext.getString(R.string.recording);

		mBuilder.setContentText(title);

        Intent notificationIntent =new Intent(mContext,MainActivity.class);

		notificationIntent.putExtra("MainActivity.Args.Uid", uid);
		// With request code 0 and FLAG_CANCEL_CURRENT, each call cancels the previous pending
		// intent to MainActivity, so only the newest uid extra stays live.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		mBuilder.setContentIntent(contentIntent);

		mNotifyManager.notify(notificationId + name.hashCode(), mBuilder.build());

	}

	private static NotificationCompat.Builder initBuilder(Context con,String tmpName) {

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				con.getApplicationContext());
		mBuilder.setContentTitle(con.getString(R.string.timelapse))
				.setSmallIcon(R.drawable.ic_launcher);
		// Registering the same name again replaces the earlier builder.
		mBuilderMap.put(tmpName, mBuilder);
		return mBuilder;
	}
	
	public static void copy(File src,File dst){
		try {
			InputStream in = new FileInputStream(src);
			try {
				OutputStream out = new FileOutputStream(dst);
				try {
					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					// Reads until end of stream; both streams are closed whatever fails.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any failure, including a missing source, is printed and swallowed; the caller cannot
			// tell, and the destination may be left empty or partly written.
			e.printStackTrace();
		}
	}

}
