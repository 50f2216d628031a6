/*
 * Lists the stored songs, deletes the checked ones, and adds new ones by letting the user pick an
 * audio file that ffmpeg turns into 8000 Hz mono mu-law WAV in the music folder. The adapter shows
 * the list from MusicUtil. Each pick goes through onActivityResult, then
 * registerBroadcastReceiver, then FFmpegService. When a conversion finishes, the receiver takes
 * the oldest queued name and adds it to the list if the converted file exists. A static counter of
 * conversions still running is added to the list size to enforce the five-song limit.
 */
package com.torvotro.android.babymonitor.ui.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.util.FFmpegService;

import java.io.File;
import java.util.ArrayList;

public class MusicListActivity extends Activity {
	private static final int REQ_CODE_PICK_SOUNDFILE = 1;
	private static final int MAXIMUM_MUSIC_NUMBER = 5;
	/**
	 * Static, so every instance of this screen shares it. It rises in onActivityResult for each
	 * conversion started and falls in the receiver for each one finished.
	 */
	private static int mMusicInQueue = 0;
	private ListView mMusicListView;
	private TextView mCurrentNumberTextView;
	private Button mAddMusicButton;
	private ArrayList<String> mMusicList;
	private ArrayAdapter<String> mArrayAdapter;
	private BroadcastReceiver mFinishReceiver;
	// Names of the songs picked and still converting, in the order FFmpegService runs them.
	private ArrayList<String> mSourceFileNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_list);
		mMusicListView = (ListView) findViewById(R.id.listView);
		mCurrentNumberTextView = (TextView) findViewById(R.id.currentNumberTextView);
		mAddMusicButton = (Button) findViewById(R.id.addButton);
		
		mAddMusicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Songs still converting count toward the limit: with 3 listed and 2 converting, 3
				// + 2 = 5 is not below 5, so the picker does not open.
				if (mMusicList.size() + mMusicInQueue < MAXIMUM_MUSIC_NUMBER) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("audio/mpeg");
					startActivityForResult(Intent.createChooser(intent, getString(R.string.select_audio_file_title)),
							REQ_CODE_PICK_SOUNDFILE);
				} else {
					showToast(R.string.music_maximum_reached);
				}
			}
		});

		// The adapter below is built over this list, and the receiver adds names through
		// MusicUtil.getMusicList() before refreshing this adapter.
		mMusicList = MusicUtil.getMusicList();
		mCurrentNumberTextView.setText(Integer.toString(mMusicList.size()));
		mArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, mMusicList);
		// Refreshes the rows and the count after MusicUtil reports a finished action, such as the
		// deletion started from the menu.
		MusicUtil.setCallback(new MusicUtil.Callback() {
			@Override
			public void onActionDone() {
				mArrayAdapter.notifyDataSetChanged();
				mCurrentNumberTextView.setText(Integer.toString(mMusicList.size()));
			}
		});
		mMusicListView.setAdapter(mArrayAdapter);
		mMusicListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.music_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if (item.getItemId() == R.id.action_delete) {
			// The array can keep positions whose value is false after they were unchecked, so the
			// loop below checks valueAt as well as keyAt.
			SparseBooleanArray checkedPositions = mMusicListView.getCheckedItemPositions();
			ArrayList<String> deleteItems = new ArrayList<String>();
			if (checkedPositions.size() == 0) {
				showToast(R.string.no_music_select);
			} else {
				for (int i = 0; i < checkedPositions.size(); i++) {
					int position = checkedPositions.keyAt(i);
					if (checkedPositions.valueAt(i)) {
						// Names are gathered first and deleted in one call, so removing items
						// cannot shift the positions still being read.
						deleteItems.add(mArrayAdapter.getItem(position));
					}
				}
				MusicUtil.delMusicList(deleteItems);
				mArrayAdapter.notifyDataSetChanged();
				// Clears the checks because, after deletion, the old positions point at different
				// songs.
				mMusicListView.clearChoices();
			}
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only on a successful pick from this screen's own request that carries a URI.
		if (requestCode == REQ_CODE_PICK_SOUNDFILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Uri uri = data.getData();
			// A null path means the picker's provider gave no file-system path.
			String audioPath = getFilePath(uri);

			if (audioPath != null) {
				File selectFile = new File(audioPath);
				String fileName = selectFile.getName();
				String format = "";
				String[] split;
				// choose format
				if (fileName.contains(".")) {
					split = fileName.split("\\.");
					format = split[split.length - 1];
				} else {
					format = fileName;
				}
				// Only all-lowercase or all-uppercase extensions pass, so "Mp3" is rejected.
				if (format.equals("mp3") || format.equals("wav") || format.equals("MP3") || format.equals("WAV")) {
					// Registers the receiver once, and keeps it while any earlier conversions are
					// still pending.
					registerBroadcastReceiver(MusicListActivity.this);
					// The command is a space-separated string, so spaces in the path are sent as
					// %20. For "/sdcard/My Song.mp3", source is "/sdcard/My%20Song.mp3" and
					// sourceFileName is "My Song".
					String source = audioPath.replace(" ", "%20");
					String fileNameWithoutExtension = source.substring(source.lastIndexOf("/") + 1, source.lastIndexOf("."));
					String sourceFileName = fileNameWithoutExtension.replace("%20", " ");
					mSourceFileNames.add(sourceFileName);
					String output = MusicUtil.getMusicPath() + fileNameWithoutExtension;
					// Asks ffmpeg for a WAV container with mu-law PCM audio at 8000 Hz in one
					// channel.
					String cmdStr = "-i " + source + " -f wav -acodec pcm_mulaw -ar 8000 -ac 1 " + output;
					FFmpegService.executeFFmpegCmd(this, cmdStr, source, sourceFileName, 1);
					mMusicInQueue ++;
					// Tells the user the file is queued behind work MusicUtil reports as still in
					// progress.
					if (MusicUtil.isProcessing()) {
						showToast(R.string.music_queue);
					}
				} else {
					showToast(R.string.support_format);
				}
			} else {
				showToast(R.string.file_manager_not_support);
			}
		}
	}
	
	/**
	 * Listens for ACTION_ATTACH_DATA broadcasts, and reacts only when the "action" extra names the
	 * finished decode. Each such broadcast pairs with the oldest entry in mSourceFileNames, so one
	 * broadcast is expected per conversion started.
	 */
	private void registerBroadcastReceiver(final Context context) {
		if (mFinishReceiver == null) {
			mFinishReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context ctx, Intent intent) {
					String action = intent.getStringExtra("action");
					if ("FFmpegService.FINISH_MUSIC_DECODE".equals(action)) {
						Log.i("bamboo", "ffmpeg task finished");
						mMusicInQueue --;
						String name = mSourceFileNames.remove(0);
						// A file ffmpeg could not convert leaves no song to list.
						if (new File(MusicUtil.getMusicPath() + name).exists()) {
							MusicUtil.getMusicList().add(name);
						}
						mArrayAdapter.notifyDataSetChanged();
						mCurrentNumberTextView.setText(Integer.toString(mMusicList.size()));
						// The receiver stays for the songs still converting.
						if (mSourceFileNames.isEmpty()) {
							context.unregisterReceiver(mFinishReceiver);
							mFinishReceiver = null;
						}
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_ATTACH_DATA);
			context.registerReceiver(mFinishReceiver, intentFilter);
		}
	}
	
	/**
	 * Resolves a picked URI to a path. With no cursor it uses the URI's own path; otherwise it
	 * reads the MediaStore DATA column of the first row. The result is null when that column is
	 * absent.
	 */
	private String getFilePath(Uri contentURI) {
		String path = null;
		Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
		if (cursor == null) {
			path = contentURI.getPath();
		} else {
			cursor.moveToFirst();
			int idx = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
			if (idx != -1) {
				path = cursor.getString(idx);
			}
			cursor.close();
		}
		return path;
	}

	private void showToast(int id) {
		Toast.makeText(this, id, Toast.LENGTH_LONG).show();
	}
}
