// Stand-in for libVLC's org.videolan.libvlc.EventHandler: hands the renderer's events to the
// registered Handlers as Messages whose data Bundle holds the int "event".
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class EventHandler {
	public static final int MediaPlayerPlaying = 1;
	public static final int MediaPlayerPaused = 2;
	public static final int MediaPlayerStopped = 3;
	public static final int MediaPlayerEndReached = 4;
	public static final int MediaPlayerEncounteredError = 5;
	public static final int MediaPlayerVout = 6;

	private static EventHandler instance;

	private final ArrayList<Handler> handlers = new ArrayList<Handler>();

	public static synchronized EventHandler getInstance() {
		if (instance == null) {
			instance = new EventHandler();
		}
		return instance;
	}

	public synchronized void addHandler(Handler handler) {
		if (!handlers.contains(handler)) {
			handlers.add(handler);
		}
	}

	public synchronized void removeHandler(Handler handler) {
		handlers.remove(handler);
	}

	synchronized void callback(int event) {
		for (Handler handler : handlers) {
			Bundle data = new Bundle();
			data.putInt("event", event);
			Message msg = Message.obtain();
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}
}
