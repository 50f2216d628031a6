package com.torvotro.android.babymonitor.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs ffmpeg commands one at a time, in the order they are given, on one background thread.
 * The ffmpeg program is the system property "ffmpeg.path" (default "ffmpeg"); the argument string
 * is split on spaces and "%20" in an argument stands for a space.
 */
public class FFmpegService {
	private static final String TAG = "FFmpegService";

	private static final int TYPE_TIME_LAPSE = 0;
	private static final int TYPE_MUSIC_DECODE = 1;
	private static final int TYPE_GALLERY_EDIT = 2;

	// TimeLapse shows its notification with this id plus the hash of the recording's name.
	private static final int TIME_LAPSE_NOTIFICATION_ID = 177;

	/**
	 * One thread runs the queued commands in order; as a daemon it does not keep the JVM alive.
	 */
	private static ExecutorService sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, TAG);
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Queues one ffmpeg run and returns at once. type 0: time-lapse (name is the recording's name,
	 * path the folder of its frames), 1: music decode, 2: gallery edit, 3: editor's music pass.
	 * When a run of type 0, 1 or 2 ends, Intent.ACTION_ATTACH_DATA is broadcast with the "action"
	 * extra telling which.
	 */
	public static void executeFFmpegCmd(Context context, final String args, final String path, final String name, final int type) {
		// The application context is kept rather than the caller's, because the run and its
		// broadcast may outlast an activity.
		final Context appContext = context.getApplicationContext();
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				List<String> command = new ArrayList<String>();
				command.add(System.getProperty("ffmpeg.path", "ffmpeg"));
				// Splits on single spaces. "-i a%20b.mp4 out.mp4" gives "-i", "a b.mp4",
				// "out.mp4". Two spaces in a row give an empty argument.
				for (String arg : args.split(" ")) {
					command.add(arg.replace("%20", " "));
				}

				// A time-lapse video is written as "<name>Tp.mp4" (hidden from the gallery) and
				// renamed to "<name>T.mp4" once it is complete.
				File done = null;
				File inProgress = null;
				if (type == TYPE_TIME_LAPSE) {
					// The output file must be the last argument. ".../babyT.mp4" and
					// ".../babyTp.mp4" both give done ".../babyT.mp4" and inProgress
					// ".../babyTp.mp4". An output not ending in ".mp4" still loses its last four
					// characters.
					String out = command.get(command.size() - 1);
					if (out.endsWith("Tp.mp4")) {
						out = out.substring(0, out.length() - "Tp.mp4".length()) + "T.mp4";
					}
					done = new File(out);
					inProgress = new File(out.substring(0, out.length() - ".mp4".length()) + "p.mp4");
					command.set(command.size() - 1, inProgress.getAbsolutePath());
				}

				boolean success = runFFmpeg(command);

				if (type == TYPE_TIME_LAPSE) {
					if (success) {
						inProgress.renameTo(done);
						// The frames are kept after a failure, so TimeLapse.checkTempFile can offer
						// the recording again.
						File[] frames = new File(path).listFiles();
						if (frames != null) {
							for (File frame : frames) {
								// The underscore keeps other recordings in the same folder: for
								// name "baby", "baby2_001" is not deleted.
								if (frame.getName().startsWith(name + "_")) {
									frame.delete();
								}
							}
						}
					} else {
						// Removes the partial file, so a "T.mp4" file only ever comes from a
						// complete run.
						inProgress.delete();
					}
				}

				// The notification and the broadcast come after the file work, on the main thread,
				// whether ffmpeg succeeded or not.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						String action = null;
						if (type == TYPE_TIME_LAPSE) {
							NotificationManager notificationManager = (NotificationManager) appContext
									.getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager.cancel(TIME_LAPSE_NOTIFICATION_ID + name.hashCode());
							action = "FFmpegService.FINISH_TIME_LAPSE";
						} else if (type == TYPE_MUSIC_DECODE) {
							action = "FFmpegService.FINISH_MUSIC_DECODE";
						} else if (type == TYPE_GALLERY_EDIT) {
							action = "FFmpegService.FINISH_GALLERY_EDIT";
						}
						// Type 3, or any other type, sends no broadcast.
						if (action != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.putExtra("action", action);
							appContext.sendBroadcast(intent);
						}
					}
				});
			}
		});
	}

	/** Runs the command to its end; true when ffmpeg exits with 0. */
	private static boolean runFFmpeg(List<String> command) {
		StringBuilder output = new StringBuilder();
		// Stays -1 when the process cannot start or the wait is interrupted, which counts as a
		// failure.
		int exitCode = -1;
		try {
			ProcessBuilder processBuilder = new ProcessBuilder(command);
			// stderr is merged into stdout and read to the end before waitFor. This way ffmpeg
			// cannot block on a full pipe, and its text is there for the failure log.
			processBuilder.redirectErrorStream(true);
			Process process = processBuilder.start();
			// ffmpeg reads its keyboard commands from stdin; closing it keeps it from waiting there
			process.getOutputStream().close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line).append('\n');
			}
			reader.close();
			exitCode = process.waitFor();
		} catch (Exception e) {
			Log.e(TAG, "ffmpeg could not run: " + e.toString());
		}
		if (exitCode != 0) {
			Log.e(TAG, "ffmpeg " + command + " exited with " + exitCode + ":\n" + output);
		} else {
			Log.i(TAG, "ffmpeg done: " + command);
		}
		return exitCode == 0;
	}
}
