package com.torvotro.android.babymonitor.util;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.torvotro.android.babymonitor.oem.CameraCommand;

/**
 * Turns a swipe on the live view into a pan/tilt step of the camera at ip:port, in the direction
 * of the swipe (one of eight, 45 degrees each).
 */
public class OnSwipeListener implements GestureDetector.OnGestureListener {
	// A shorter move is not taken as a swipe.
	private static final int SWIPE_MIN_DISTANCE = 100;

	private String mIp;
	private int mPort;
	private CameraCommand mCameraCommand;

	public OnSwipeListener(String ip, int port, CameraCommand cameraCommand) {
		mIp = ip;
		mPort = port;
		mCameraCommand = cameraCommand;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling that is missing either event is ignored.
		if (e1 == null || e2 == null) {
			return false;
		}
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		// dx 60 with dy 70 is about 92 pixels, which is under 100, so it is not a swipe.
		if (Math.hypot(dx, dy) < SWIPE_MIN_DISTANCE) {
			return false;
		}

		// 0 is right and 90 is up (screen y grows downwards); each direction covers 45 degrees.
		double angle = Math.toDegrees(Math.atan2(-dy, dx));
		int direction;
		// Rounds to -4..4, with halves rounding up. dx 100, dy -100 gives 45 degrees, index 1,
		// RIGHT_UP. Both 4 and -4 (near 180 degrees) fall to left.
		switch ((int) Math.round(angle / 45)) {
		case 0:
			direction = mCameraCommand.STEP_RIGHT;
			break;
		case 1:
			direction = mCameraCommand.STEP_RIGHT_UP;
			break;
		case 2:
			direction = mCameraCommand.STEP_UP;
			break;
		case 3:
			direction = mCameraCommand.STEP_LEFT_UP;
			break;
		case -1:
			direction = mCameraCommand.STEP_RIGHT_DOWN;
			break;
		case -2:
			direction = mCameraCommand.STEP_DOWN;
			break;
		case -3:
			direction = mCameraCommand.STEP_LEFT_DOWN;
			break;
		default:
			direction = mCameraCommand.STEP_LEFT;
			break;
		}

		// Models without pan/tilt give no command.
		String cgi = mCameraCommand.setPTZcommand(direction);
		if (cgi == null) {
			return false;
		}
		// The request is sent without waiting; the fling counts as handled once it is queued.
		new HttpClientTask(mIp, mPort, null).execute("http://" + mIp + ":" + mPort + cgi);
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true here lets the detector keep following the gesture and report the fling.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}
}
