/*
 * Stand-in for the ZXing barcode scanner screen (a camera device, not rebuilt): a plain activity.
 * The run returns the scanned text to the caller as the result extra SCAN_RESULT.
 */
package com.google.zxing.client.android;

import android.app.Activity;

public class CaptureActivity extends Activity {
}
