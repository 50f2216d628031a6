package com.torvotro.android.babymonitor.oem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-model command set. Fields are filled by each subclass constructor, and the abstract methods
 * build request paths or read JSON replies.
 */
public abstract class CameraCommand {
	/**
	 * Create concrete CameraCommand by given device model.
	 * @param model Device model.
	 * @return Concrete CameraCommand.
	 */
	public static CameraCommand createCameraCommand(String model) {
		CameraCommand cameraCommand = null;
		// Keep these prefixes in step with CameraSearchTask.createCameraSearchTask so the search
		// and command classes agree.
		if (model.startsWith("G01CC") || model.startsWith("Torvotro")) { // Torvotro.
			cameraCommand = new YotascopeCameraCommand();
		} else if (model.startsWith("J02CC") || model.startsWith("G01-")) { // Jovision.
			cameraCommand = new JovisionCameraCommand();
		} else if (model.startsWith("A07CC") || model.startsWith("G02-")) { // Aoni.
			cameraCommand = new AoniCameraCommand();
		} else {
			cameraCommand = new YotascopeCameraCommand();
		}
		return cameraCommand;
	}

	// Camera settings.
	/** Whether this kind of camera has LED to turn on and off. */
	public boolean hasLED;

	/** Whether this kind of camera support adjusting nightVision mode */
	public boolean hasInfraredControl;

	/** The default IP address of camera. */
	public String CAMERA_DEFAULT_ADDRESS;

	/** The preview stream URI path on camera */
	public String AUDIO_STREAM_PATH;

	/** The URI path for high quality. */
	public String VIDEO_QUALITY_HIGH;

	/** The URI path for medium quality. */
	public String VIDEO_QUALITY_MEDIUM;

	/** The URI path for low quality. */
	public String VIDEO_QUALITY_LOW;

	/** The audio volume range [0, MAX_AUDIO_VOLUME]. */
	public int MAX_AUDIO_VOLUME;

	/** Set audio detection threshold. */
	public int AUDIO_DETECT_THRESHOLD_HIGH;
	/**
	 * The audio levels are sent as setAudioDetect's threshold, interval and percentage arguments.
	 */
	public int AUDIO_DETECT_THRESHOLD_MEDIUM;
	public int AUDIO_DETECT_THRESHOLD_LOW;

	public int AUDIO_DETECT_INTERVAL_HIGH;
	public int AUDIO_DETECT_INTERVAL_MEDIUM;
	public int AUDIO_DETECT_INTERVAL_LOW;

	public int AUDIO_DETECT_PERCENTAGE_HIGH;
	public int AUDIO_DETECT_PERCENTAGE_MEDIUM;
	public int AUDIO_DETECT_PERCENTAGE_LOW;

	/** Set camera motion threshold. */
	public int MOTION_DETECT_THRESHOLD_HIGH;
	public int MOTION_DETECT_THRESHOLD_LOW;

	/** Set camera motion sensitivity. KEY_MOTION_DETECT_SENSITIVITY */
	public int MOTION_DETECT_SENSITIVITY_HIGH;
	public int MOTION_DETECT_SENSITIVITY_LOW;

	public int SECURITY_NONE;
	public int SECURITY_WEP;
	public int SECURITY_WEP64_ASCII;
	public int SECURITY_WEP64_HEX;
	public int SECURITY_WEP128_ASCII;
	public int SECURITY_WEP128_HEX;
	public int SECURITY_WPA_PSK_TKIP;
	public int SECURITY_WPA_PSK_AES;
	public int SECURITY_WPA2_PSK_TKIP;
	public int SECURITY_WPA2_PSK_AES;

	/** A string of firmware version. KEY_FIRMWARE_VERSION */
	public String FIRMWARE_VERSION;

	/** A string of current MAC network address. KEY_MAC_ADDRESS */
	public String MAC_ADDRESS;

	/** An integer of acoustic setting. KEY_AUDIO_VOLUME */
	public String AUDIO_VOLUME;

	/** 1 means enabled, 0 means not. KEY_AUDIO_DETECT_ENABLE */
	public String AUDIO_DETECT_ENABLE;

	/** Audio detection threshold. KEY_AUDIO_DETECT_THRESHOLD */
	public String AUDIO_DETECT_THRESHOLD;

	/** 1 means motion detection is enabled, 0 means not. KEY_MOTION_DETECT*/
	public String MOTION_DETECT_ENABLE;

	/** Motion detection sensitivity. KEY_MOTION_DETECT_SENSITIVITY */
	public String MOTION_DETECT_SENSITIVITY;

	/** A long of available space in bytes. KEY_SDCARD_CAPACITY */
	public String CAPACITY;

	/** An array of audio file list on Camera. KEY_MUSIC_FILE_LIST */
	public String MUSIC_LIST;

	/*----------------------------------------------------------------
 	Setting Common CGI
 	----------------------------------------------------------------*/
	/** For reset request. RESULT_RESET */
	public String CGI_RESET;

	public String CGI_GET_MAC_ADDRESS;

	public String CGI_GET_FIRMWARE_VERSION;

	public String CGI_GET_MOTION_DETECT;

	public String CGI_SET_MOTION_DETECT;

	public String CGI_GET_AUDIO_DETECT;

	public String CGI_SET_AUDIO_DETECT;

	public String CGI_GET_WLAN_ROUTER;

	public String CGI_SET_WLAN;

	public String CGI_SET_WLAN_MODE_CLIENT;

	public String CGI_GET_AUDIO_VOLUME;

	public String CGI_SET_AUDIO_VOLUME;

	public String CGI_SET_LED_ON;

	public String CGI_SET_LED_OFF;

	public String CGI_SET_LOW_VIDEO_QUALITY;

	public String CGI_SET_MEDIUM_VIDEO_QUALITY;

	/** Upload music file to camera */
	public String CGI_UPLOAD_MUSIC;

	public String CGI_PLAY_MUSIC;

	public String CGI_GET_MUSIC_LIST;

	public String CGI_GET_SDCARD_INFO;

	public String CGI_SET_INFRARED;

	public String CGI_SET_PTZ;

	/**
	 * Direction codes for setPTZcommand. Their values are model-specific.
	 */
	public int STEP_UP;
	public int STEP_DOWN;
	public int STEP_LEFT;
	public int STEP_RIGHT;
	public int STEP_RIGHT_DOWN;
	public int STEP_LEFT_DOWN;
	public int STEP_RIGHT_UP;
	public int STEP_LEFT_UP;

	/*----------------------------------------------------------------------------------------------------*/
	// Common methods
	public abstract String setWifiConfig(String ssid, String password, int security);
	/**
	 * Each builder returns a path relative to the camera address. A result may be null when the
	 * model has no mapping for the input.
	 */
	public abstract String setAudioVolume(int volume);
	public abstract int getAudioVolumeProgress(int volume);
	public abstract boolean getAudioDetectEnable(JSONObject result);
	public abstract String setAudioDetect(boolean enable, int threshold, int interval, int percentage);
	public abstract boolean getMotionDetectEnable(JSONObject result);
	public abstract String setMotionDetect(boolean enable, int sensitivity, int interval, int threshold);
	public abstract int getMotionDetectSensitivity(JSONObject result);
	public abstract String setPTZcommand(int direction);
	public abstract boolean getDetectSetResult(JSONObject result);
	public abstract String setVideoStreamEnable(boolean enable);
	public abstract String getMacAddress(JSONObject result) throws JSONException;
	public abstract String playMusic(String musicName);
	public abstract String stopMusic();
	public abstract String setNightVision(int mode, int infraredswitch);
	public abstract String enableAlarmMusic(boolean on, String musicName);
	public abstract String stopAlarmMusic();
}
