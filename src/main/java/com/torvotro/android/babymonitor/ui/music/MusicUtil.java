/*
 * Keeps the song list as static state, read lazily from the music folder and changed by
 * delMusicList and by callers, and posts songs to a camera over HTTP. Uploads run as AsyncTasks; a
 * count of unfinished uploads backs isProcessing, and the registered Callback is told after each
 * deletion batch and each finished upload.
 */
package com.torvotro.android.babymonitor.ui.music;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.torvotro.android.babymonitor.oem.CameraCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The custom songs: files in getMusicPath() (mu-law WAV written by FFmpegService, named by the
 * song without extension) and the one list of their names that every screen shares.
 */
public class MusicUtil {
	private static final String TAG = "MusicUtil";

	/**
	 * Null until the first getMusicList call; after that the folder is not read again, so new
	 * files appear only if a caller adds their names.
	 */
	private static ArrayList<String> mMusicList;
	private static Callback mCallback;
	/**
	 * Raised in upload and lowered in onPostExecute, both on the main thread, since AsyncTask runs
	 * onPostExecute there and execute must be called there.
	 */
	private static int mUploadCount = 0;

	public interface Callback {
		void onActionDone();
	}

	public static String getMusicPath() {
		String path = Environment.getExternalStorageDirectory().toString() + "/Torvotro/music/";
		File folder = new File(path);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return path;
	}

	/** Filled from the music folder, oldest song first, on first use; callers add to it. */
	public static ArrayList<String> getMusicList() {
		if (mMusicList == null) {
			mMusicList = new ArrayList<String>();
			File[] files = new File(getMusicPath()).listFiles();
			if (files != null) {
				Arrays.sort(files, new Comparator<File>() {
					@Override
					public int compare(File file1, File file2) {
						// Sorts by ascending modification time: a file changed at 1000 ms comes
						// before one changed at 2000 ms.
						return Long.valueOf(file1.lastModified()).compareTo(file2.lastModified());
					}
				});
				for (File file : files) {
					if (file.isFile()) {
						mMusicList.add(file.getName());
					}
				}
			}
		}
		return mMusicList;
	}

	public static void setCallback(Callback callback) {
		mCallback = callback;
	}

	/**
	 * remove ignores names that are not in the list. The callback runs once after the whole batch,
	 * even when names is empty.
	 */
	public static void delMusicList(ArrayList<String> names) {
		for (String name : names) {
			new File(getMusicPath() + name).delete();
			getMusicList().remove(name);
		}
		if (mCallback != null) {
			mCallback.onActionDone();
		}
	}

	/** True while an upload to a camera runs or waits. */
	public static boolean isProcessing() {
		return mUploadCount > 0;
	}

	public static void uploadMusic(CameraCommand cameraCommand, String hostPort, File file, String name) {
		upload(cameraCommand, hostPort, file, null, name);
	}

	/** The stream is saved to the cache folder first, so it is posted with its length. */
	public static void uploadMusic(Context context, CameraCommand cameraCommand, String hostPort, InputStream inputStream, String name) {
		// The stream is copied to a file in the cache folder named after the song, and that copy
		// is deleted once the upload ends.
		upload(cameraCommand, hostPort, new File(context.getCacheDir(), name), inputStream, name);
	}

	private static void upload(final CameraCommand cameraCommand, final String hostPort, final File file,
			final InputStream inputStream, final String name) {
		// Counted before the task starts, so isProcessing() is already true when this returns.
		mUploadCount++;
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean success = false;
				try {
					if (inputStream != null) {
						OutputStream out = new FileOutputStream(file);
						byte[] buffer = new byte[1024];
						int count;
						while ((count = inputStream.read(buffer)) > 0) {
							out.write(buffer, 0, count);
						}
						out.close();
						inputStream.close();
					}

					// Splits at the last colon: "host:8080" gives host "host" and port 8080. A
					// string without a colon makes substring throw, which the catch below turns
					// into a failed upload.
					String host = hostPort.substring(0, hostPort.lastIndexOf(":"));
					int port = Integer.parseInt(hostPort.substring(hostPort.lastIndexOf(":") + 1));
					DefaultHttpClient httpClient = new DefaultHttpClient();
					httpClient.getCredentialsProvider().setCredentials(
							new AuthScope(host, port),
							new UsernamePasswordCredentials("admin", "12345"));
					HttpPost httpPost = new HttpPost("http://" + hostPort + cameraCommand.CGI_UPLOAD_MUSIC);

					MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
					multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
					// Sends a single multipart part named "file", whose filename is the song name
					// rather than the local file's name.
					multipartEntityBuilder.addPart("file", new FileBody(file, ContentType.DEFAULT_BINARY, name));
					httpPost.setEntity(multipartEntityBuilder.build());

					HttpResponse httpResponse = httpClient.execute(httpPost);
					String response = EntityUtils.toString(httpResponse.getEntity());
					Log.i(TAG, "upload " + name + ": " + httpResponse.getStatusLine() + " " + response);
					// Only status 200 counts as success; other statuses are logged with the
					// response body and count as failure.
					success = httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
				} catch (Exception e) {
					Log.e(TAG, "upload " + name + " failed: " + e.toString());
				}
				if (inputStream != null) {
					// Runs after both success and failure, and removes only the cached copy, never
					// a file the caller passed in.
					file.delete();
				}
				return success;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				// The callback is told only that an upload ended; the success flag is not passed
				// on.
				mUploadCount--;
				if (mCallback != null) {
					mCallback.onActionDone();
				}
			}
		}.execute();
	}
}
