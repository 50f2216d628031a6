/*
 * Signs the user in through a Google OpenID page on the OEM host, shown in a WebView. onStart
 * configures the WebView, fetches oemHost on a worker thread if it is unknown, and then has
 * mainHandler load the page. Each finished page is handed to JavaScriptInterface.check, and the
 * PHPSESSID cookie is remembered. When the page shows the success marker, backstage_status.php is
 * queried with that cookie for the Sat account, password and email. These are passed to
 * Callback.login on a new thread, and missing account info or a failed login leads to
 * Callback.logout. isLoading and LoadingTask together drive a loading dialog over page loads.
 */
package com.torvotro.android.babymonitor.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.torvotro.android.babymonitor.R;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatWebClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleLoginFragment extends Fragment  {
    /**
     * Handled as a no-op; any other code, such as the 0 posted from initAndLoadWebView, loads the
     * login page.
     */
    private static final int MESSAGE_LOGIN_FAIL = -1;
    
    /**
     * The callback is stored weakly, so the caller must hold its own reference.
     */
    public static GoogleLoginFragment newFragment(Callback cb) {
    	Log.e("rowan", "GoogleLoginFragment");
        GoogleLoginFragment fragment = new GoogleLoginFragment();
        fragment.setCallback(cb);
        return fragment;
    }

    private WeakReference<Callback> callbackRef;
    private WebView webView;

    /**
     * True from onPageStarted until onPageFinished; LoadingTask polls it to know when to close its
     * dialog.
     */
    private AtomicBoolean isLoading = new AtomicBoolean(false);

    private ProgressDialog loadingDialog;
    
    // Sat
    private Map<String, String> satAccountInfo = new HashMap<String, String>();
    /**
     * Read from the first page whose cookies contain PHPSESSID, and reset to null when the page
     * reports a cancelled authentication.
     */
    private String sessionId = null;
	/**
	 * The full cookie string for the page URL, sent unchanged as the Cookie header in
	 * getSatAccountInfo.
	 */
	private String cookie = null;

    private static final String SAT_ACCOUNT = "account";
    private static final String SAT_PASSWORD = "password";
    private static final String SAT_EMAIL = "email";

    private String oemHost;
    
    @SuppressLint("HandlerLeak")
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_LOGIN_FAIL:
                    break;
                default:
                    // Load the Google OpenID page of the OEM host.
                    String url = "http://" + oemHost
                            + "/google_openid.php?oem_id="
                            + SatManager.getInstance().getOemId();

                    webView.loadUrl(url);
                    break;
            }
        }
    };
    
    public GoogleLoginFragment() {
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        
        // Without a container no view is inflated, and webView stays unset.
        if (container == null) {
            return null;
        }
        Log.e("rowan", "onCreateView");
        rootView = inflater.inflate(
                R.layout.fragment_google_auth, container, false);

        webView = (WebView) rootView.findViewById(R.id.webView);
        
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the WebView is set up again and the login page reloaded each
        // time the fragment becomes visible.
        initAndLoadWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Closes any loading dialog left open when the fragment is destroyed.
        dismissProgressDialog();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initAndLoadWebView() {
    	Log.e("rowan", "initAndLoadWebView");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setSupportMultipleWindows(false);

        // Creates the cookie sync singleton, which older platforms need before CookieManager is
        // used.
        CookieSyncManager.createInstance(getActivity());

        // Receives the page content for checking the login result.
        JavaScriptInterface javaScriptInterface = new JavaScriptInterface();
        // The name must match the window.GoogleAuth_JSI reference in the script injected by
        // onPageFinished.
        webView.addJavascriptInterface(
                javaScriptInterface, "GoogleAuth_JSI");
        
        webView.setWebViewClient(webViewClient);

        // Load webview.
        if (oemHost == null) {
        	new Thread(new Runnable() {
				@Override
				public void run() {
					oemHost = SatWebClient.getInstance().getOemHost();
					mainHandler.sendEmptyMessage(0);
				}
			}).start();
        } else {
        	mainHandler.sendEmptyMessage(0);
        }
    }

    private WebViewClient webViewClient = new WebViewClient() {
    	
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // compareAndSet lets only the first start of a load launch a LoadingTask, and the null
            // check avoids a second dialog while one is still open.
            if (isLoading.compareAndSet(false, true) && loadingDialog == null) {
                new LoadingTask().execute();
            }
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            isLoading.set(false);
            
            // A denied Google consent stops here, so neither the content check nor the cookie
            // parsing runs.
            if (url.contains("error=access_denied")) {
            	Log.e("rowan", "access_denied");
                return;
            }
            
            /*
             *  Pass the page html to GoogleAuth_JSI.check, registered via
             *  webView.addJavascriptInterface.
             */
            view.loadUrl("javascript:window.GoogleAuth_JSI.check(" +
                    "document.getElementsByTagName('html')[0].innerHTML);");
            
            /*
             *  Parse PHPSESSID from the cookie.
             */
            if (sessionId == null) {
            	cookie = CookieManager.getInstance().getCookie(url);
                if (cookie == null) {
                	Log.e("rowan", "cookie == null");
                	return;
                } else {
                	// Entries are split on ';' and then on the first '=' only, so values
                	// containing '=' stay whole. For example, "PHPSESSID=ab=c; x=1" yields
                	// sessionId "ab=c".
                	String[] cookieArray = cookie.split(";");
                	for (int i = 0; i < cookieArray.length; i++) {
                		String[] value = cookieArray[i].split("=", 2);
                		if (value.length == 2 && value[0].equalsIgnoreCase("PHPSESSID")) {
                			sessionId = value[1];
                		}
                	}
                }
            }
        }
    };
    
    /**
     * Shows a non-cancelable dialog, waits in the background until isLoading turns false, then
     * dismisses the dialog on the UI thread.
     */
    class LoadingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {            
            // When detached no dialog is created, although doInBackground still waits out the
            // load.
            if (getActivity() == null ) {
                return;
            }
            
            loadingDialog = new ProgressDialog(getActivity());

            loadingDialog.setTitle(R.string.loading);
            loadingDialog.setMessage(
                    getResources().getString(R.string.please_wait));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(false);

            if (getActivity() != null) {
                loadingDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Polling in 1000 ms steps means the dialog can stay up to about a second after the
            // page finishes.
            while (isLoading.get() == true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            dismissProgressDialog();
        }

    }

    /**
     * WebView calls check on its own background thread rather than the UI thread. This is why
     * getSatAccountInfo can do network I/O there and posts its toast through mainHandler.
     */
    private class JavaScriptInterface {
        // View html content for checking result.
        private final String PATTERN_SUCCESS = "window.close()";
        private final String PATTERN_FAIL = "User has canceled authentication";

        @JavascriptInterface
        public void check(String content) {
            // A page containing "window.close()" counts as success. A page with the cancel text
            // clears sessionId, so the cookie is read again on the next load.
            if (content.contains(PATTERN_SUCCESS)) {
                satAccountInfo = getSatAccountInfo();
                if (satAccountInfo != null) {
                	googleLogin(satAccountInfo.get(SAT_ACCOUNT),
                            satAccountInfo.get(SAT_PASSWORD));
                	
                    Log.e("rowan", "check result");
                } else {
                	// No account info could be read, so the host is told to log out.
                	Callback cb = getCallback();
                    if (cb != null) {
                    	cb.logout();
                    }	
                }
            } else if (content.contains(PATTERN_FAIL)) {
            	sessionId = null;
                return;
            }
        }
    }
    
    /**
     * Closes the loading dialog and runs the login on a new thread with provider name "google".
     * The email is read from satAccountInfo when the thread runs. If login returns false, a
     * freshly fetched callback is asked to log out.
     */
    private void googleLogin(final String account, final String password) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        
    	final Callback cb = getCallback();
        if (cb != null) {
        	new Thread(new Runnable() {
				
				@Override
				public void run() {
		        	boolean success = cb.login("google",
		        			account, password, satAccountInfo.get(SAT_EMAIL));
		            if (!success) {
		                Callback logoutCb = getCallback();
		                if (logoutCb != null) {
		                    logoutCb.logout();
		                }
		            }
				}
			}).start();
        }
    }

    private void dismissProgressDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
    
    /**
     * Sends a GET to backstage_status.php with the saved cookie. On HTTP 200 with a status other
     * than "null" or "false", error_msg is split on ':' into account, password and email, so
     * "u1:p1:e@x" gives u1, p1 and e@x. Any other status shows error_msg as a toast and returns
     * null. A non-200 reply or a caught exception also returns null.
     */
    private Map<String, String> getSatAccountInfo() {
    	Map<String, String> result = new HashMap<String, String>();
    	
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpGet request = new HttpGet(
                "http://" + oemHost + "/backstage_status.php");
        request.setHeader("Cookie", cookie);

        String retSrc = null;
        int statusCode = -1;

        try {
            HttpResponse response = httpclient.execute(request);

            retSrc = EntityUtils.toString(response.getEntity());
            statusCode = response.getStatusLine().getStatusCode();
            
            if (statusCode == HttpStatus.SC_OK
                    && retSrc != null) {

                JSONObject resultJSONObject = new JSONObject(retSrc);
                String status = resultJSONObject.getString("status");

                if (status != null
                        && !status.equals("null")
                        && !status.equals("false")) {
                    // After login Sat server, find the SAT account, etc.
                	String[] str = resultJSONObject.getString("error_msg")
                            .split(":");
                	
                	result.put(SAT_ACCOUNT, str[0]);
                	result.put(SAT_PASSWORD, str[1]);
                	result.put(SAT_EMAIL, str[2]);
                	return result;
                } else {
                    // Called from the page's script thread, so the toast is shown on the UI thread.
                    final String errorMsg = resultJSONObject.getString("error_msg");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                Toast toast = Toast.makeText(getActivity(),
                                        errorMsg,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    });
                    return null;
                }
            }

        } catch (ClientProtocolException e) {

        } catch (IOException e) {

        } catch (JSONException e) {

        }

        return null;
    }

    /**
     * Wraps the callback weakly; calling again replaces the previous reference.
     */
    public void setCallback(Callback cb) {
        callbackRef = new WeakReference<Callback>(cb);
    }

    public Callback getCallback() {
        return (callbackRef != null ? callbackRef.get() : null);
    }

    /**
     * login reports whether sign-in succeeded and is called off the UI thread; logout is called
     * when account info is missing or login fails.
     */
    public interface Callback {
        boolean login(String providerName, String account, String password,
                String email);
        
        void logout();
    }
}
