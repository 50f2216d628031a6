/*
 * Sends HTTP GET requests to the server whose address and port come from SatManager, and reduces
 * each JSON reply to a status string, a boolean or a small JSON object. Each public call fills a
 * parameter map and passes it to makeRequestUrl. For AUTH_METHOD_HASH, makeRequestUrl also adds
 * signed credential fields. The body is then fetched with sendRequestForResponse and usually read
 * by parseResponse, where a null result means the server said "success". Credentials are read from
 * SatManager on every request, so they must be set there first. Failures such as no port, a
 * malformed URL, a non-200 reply or an I/O error come back as null and end as false or an error
 * text, not as exceptions.
 */
package com.syvavio.sat;

import android.net.Uri;
import android.util.Base64;

import com.syvavio.util.KeyGenerator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SatWebClient {
    /**
     * Applied to every connection for connecting and for reading; the calls are synchronous and
     * block the calling thread, so on Android they must run off the main thread.
     */
    private static int CONNECT_TIMEOUT_IN_MILLIS = 10000;
    private static int SOCKET_TIMEOUT_IN_MILLIS = 10000;
    
    /**
     * NONE sends the parameters as given; HASH adds user, key and hash fields built from the
     * stored credentials.
     */
    private enum AuthMethod {
        AUTH_METHOD_NONE,
        AUTH_METHOD_HASH
    }
    
    private static SatWebClient instance = null;

    private SatManager satManager;
    
    private SatWebClient() {
        satManager = SatManager.getInstance();
    }
    
    public static SatWebClient getInstance() {
        // Same lazy, class-locked creation as the other singletons, so concurrent first callers
        // share one instance.
        synchronized (SatWebClient.class) {
            if (instance == null) {
                instance = new SatWebClient();
            }                
        }
        
        return instance;
    }
    
    public String createAccount(String username, String password, String email) {
        // The username, password and email are joined with fixed separators in a fixed order;
        // changing the order or the separators changes the MD5 sent as "content".
        String consistency_code = username + "SALT_PLACEHOLDER_A" + password + "SALT_PLACEHOLDER_B" + email;
        
        String content = KeyGenerator.md5(consistency_code);
        
        String oemId = SatManager.getInstance().getOemId();

        String urlPath = "/backstage_user_register.php";
        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("command", "mobileadd");
        paramPairs.put("content", content);
        paramPairs.put("name", username);
        paramPairs.put("pwd", password);
        paramPairs.put("reg_email", email);
        paramPairs.put("oem_id", oemId);
        paramPairs.put("platform", "Android");
        
        // Stays "Error" if no URL could be built or no 200 body arrived; otherwise it is null on
        // success, the server's error_msg, or the parse-failure text.
        String status = "Error";
        URL requestUrl = makeRequestUrl(urlPath, paramPairs, AuthMethod.AUTH_METHOD_NONE);
        if (requestUrl != null) {
            String jsonResult = sendRequestForResponse(requestUrl);
            if (jsonResult != null) {
                status = parseResponse(jsonResult);
            }
        }
        
        return status;
    }
    
    public boolean deleteDevice(String uid) {
        boolean isDeleteSuccess = false;
        
        String urlPath = "/backstage_device.php";
        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("command", "delete");
        paramPairs.put("uid", uid);
        
        URL requestUrl = makeRequestUrl(urlPath, paramPairs, AuthMethod.AUTH_METHOD_HASH);
        if (requestUrl != null) {
            String jsonResult = sendRequestForResponse(requestUrl);
            if (jsonResult != null) {
                String status = parseResponse(jsonResult);
                // Success only when parseResponse returns null, that is, when the reply's status
                // is exactly "success".
                if (status == null) {
                    isDeleteSuccess = true;
                }
            }
        }
        
        return isDeleteSuccess;
    }
    
    public boolean changeDeviceName(String uid, String name) {
        boolean isChangeSuccess = false;
        
        String urlPath = "/backstage_device.php";
        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("command", "modify_device");
        paramPairs.put("uid", uid);
        paramPairs.put("name", name);
        
        URL requestUrl = makeRequestUrl(urlPath, paramPairs, AuthMethod.AUTH_METHOD_HASH);
        if (requestUrl != null) {
            String jsonResult = sendRequestForResponse(requestUrl);
            if (jsonResult != null) {
                String status = parseResponse(jsonResult);
                if (status == null) {
                    isChangeSuccess = true;
                }
            }
        }
        
        return isChangeSuccess;
    }
    
    public boolean changePassword(String newPassword) {
        boolean isChangeSuccess = false;
        
        String urlPath = "/backstage_basic_auth.php";
        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("pwd", newPassword);
        
        // Sends no command and no hash fields; credentials go in a Basic Authorization header
        // instead.
        URL requestUrl = makeRequestUrl(urlPath, paramPairs, AuthMethod.AUTH_METHOD_NONE);
        if (requestUrl != null) {
            String jsonResult = sendRequestForResponse(requestUrl, true);
            if (jsonResult != null) {
                // Only an empty 200 body counts as success; any JSON reply, even one saying
                // "success", yields false.
                if (jsonResult.length() == 0) {
                    isChangeSuccess = true;
                }
            }
        }
        
        return isChangeSuccess;
    }
    
    public boolean unbindCloud() {
        boolean isUnbindCloudSuccess = false;
        
        String urlPath = "/backstage_user.php";
        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("command", "unbind_cloud");
        
        URL requestUrl = makeRequestUrl(urlPath, paramPairs, AuthMethod.AUTH_METHOD_HASH);
        if (requestUrl != null) {
            String jsonResult = sendRequestForResponse(requestUrl);
            if (jsonResult != null) {
                String status = parseResponse(jsonResult);
                if (status == null) {
                    isUnbindCloudSuccess = true;
                }
            }
        }
        
        return isUnbindCloudSuccess;
    }
    
    public String bindCamera(String macAddress, String activateCode) {
        String urlPath = "/backstage_device.php";
        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("command", "active_device");
        paramPairs.put("mac_addr", macAddress);
        paramPairs.put("active_code", activateCode);
        
        // Default text used when the request cannot be built or gets no 200 reply.
        String status = "Connect fail";
        URL requestUrl = makeRequestUrl(urlPath, paramPairs, AuthMethod.AUTH_METHOD_HASH);
        if (requestUrl != null) {
            String jsonResult = sendRequestForResponse(requestUrl);
            if (jsonResult != null) {
                status = parseResponse(jsonResult);
            }
        }
        
        return status;
    }
    
    public boolean registerEventNotification() {
        return false;
    }
    
    public boolean unregisterEventNotification(String deviceUid) {
        boolean isUnregisterSuccess = false;
        
        String username = satManager.getUsername();
        // Without a stored username, no request is sent and the result is false.
        if (username != null) {
            String urlPath = "/push_notify/reg.php";
            Map<String, String> paramPairs = new HashMap<String, String>();
            paramPairs.put("unreg", "1");
            paramPairs.put("did", deviceUid);
            paramPairs.put("username", username);
            paramPairs.put("device_os", "android");
            
            URL requestUrl = makeRequestUrl(urlPath, paramPairs, AuthMethod.AUTH_METHOD_NONE);
            if (requestUrl != null) {
                String jsonResult = sendRequestForResponse(requestUrl);
                if (jsonResult != null) {
                    String status = parseResponse(jsonResult);
                    if (status == null) {
                        isUnregisterSuccess = true;
                    }
                }
            }
        }
        
        return isUnregisterSuccess;
    }
    
    public boolean updateEventNotificationBlockUids(String deviceUid, Collection<String> blockUids) {
        boolean isUpdateSuccess = false;
        
        String username = SatManager.getInstance().getUsername();
        // Joins the uids with commas, e.g. ["A","B"] gives "A,B", which Uri.encode then sends as
        // "A%2CB".
        String blockUidsStr = StringUtils.join(blockUids, ",");

        String urlPath = "/push_notify/update.php";
        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("username", username);
        paramPairs.put("device_os", "android");
        paramPairs.put("did", deviceUid);
        paramPairs.put("ver", "3");
        paramPairs.put("block_uids", blockUidsStr);
        
        URL requestUrl = makeRequestUrl(urlPath, paramPairs, AuthMethod.AUTH_METHOD_NONE);
        if (requestUrl != null) {
            String jsonResult = sendRequestForResponse(requestUrl);
            if (jsonResult != null) {
                String status = parseResponse(jsonResult);
                if (status == null) {
                    isUpdateSuccess = true;
                }
            }
        }
        
        return isUpdateSuccess;
    }
    
    public String getOemHost() {
        SatManager satManager = SatManager.getInstance();
        
        // Fallback host is the configured server address and port, e.g. "h" and 80 give "h:80".
        String oemHost = satManager.getSatServerAddress() + ":" + satManager.getSatServerPort();
        
        String urlPath = "/mobile_initialize.php";
        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("oem_id", satManager.getOemId());
        URL requestUrl = makeRequestUrl(urlPath, paramPairs, AuthMethod.AUTH_METHOD_NONE);
        if (requestUrl != null) {
            String result = sendRequestForResponse(requestUrl);
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    
                    String status = json.getString("status");
                    if (status.equals("success")) {
                        // Replaced only when the reply's status is "success"; a JSON error or
                        // missing field keeps the fallback.
                        oemHost = json.getString("host");
                    }
                } catch (JSONException e) {
                    
                }
            }
        }
       
        return oemHost;
    }
    
    public JSONObject forgetPassword(String nameOrEmail) {
        String urlPath = "/backstage_user_register.php";
        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("command", "password_recovery");
        paramPairs.put("name", nameOrEmail);
        
        // Always returns a non-null object whose "status" is "success" or "fail"; "error_msg" is
        // present only when the server supplied a failure message.
        JSONObject result = new JSONObject();
        try {
            URL requestUrl = makeRequestUrl(urlPath, paramPairs, AuthMethod.AUTH_METHOD_NONE);
            if (requestUrl == null) {
                result.put("status", "fail");
            } else {
                String jsonResult = sendRequestForResponse(requestUrl);
                if (jsonResult == null) {
                    result.put("status", "fail");
                } else {
                    String status = parseResponse(jsonResult);
                    if (status == null) {
                        result.put("status", "success");
                    } else {
                        result.put("status", "fail");
                        result.put("error_msg", status);
                    }
                }
            }
        } catch (JSONException e) {
            
        }
        
        return result;
    }
    
    private URL makeRequestUrl(String urlPath, Map<String, String> paramPairs, AuthMethod authMethod) {
        // A null map is replaced so later steps can iterate and add to it.
        if (paramPairs == null) paramPairs = new HashMap<String, String>();

        String satServerAddress = satManager.getSatServerAddress();
        int satServerPort = satManager.getSatServerPort();
        // Port 0 means no server is configured; returning null makes every caller skip the
        // request.
        if (satServerPort == 0) return null;
        
        String url = String.format(Locale.US, "http://%s:%d%s", satServerAddress, satServerPort, urlPath);
        
        String queryString = makeQueryString(paramPairs, authMethod);
        // The "?" is added only when there is at least one parameter.
        if (queryString.length() > 0) url += "?" + queryString;
        
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }
    
    private String makeQueryString(Map<String, String> paramPairs, AuthMethod authMethod) {
        if (paramPairs == null) paramPairs = new HashMap<String, String>();

        if (authMethod == AuthMethod.AUTH_METHOD_HASH) {
            // addHashParams adds to the same map it is given, so the caller's map gains user, key
            // and hash.
            paramPairs = addHashParams(paramPairs);
        }
        
        List<String> params = new ArrayList<String>();
        for (Map.Entry<String, String> entry : paramPairs.entrySet()) {
            // Only values are percent-encoded; keys go in verbatim and must already be URL-safe.
            // Order follows HashMap iteration, not insertion.
            params.add(entry.getKey() + "=" + Uri.encode(entry.getValue()));
        }

        return StringUtils.join(params, "&");                    
    }
    
    private Map<String, String> addHashParams(Map<String, String> paramPairs) {
        String username = satManager.getUsername();
        String password = satManager.getPassword();
        
        // Seconds since the epoch, sent as "key". With username "u", timestamp "1000" and password
        // "p", the hash is md5("u1000p"); the password itself is not sent.
        Long timestamp = System.currentTimeMillis()/1000;
        String ts = timestamp.toString();
        
        String hashData = username + ts + password;
        String hashValue = KeyGenerator.md5(hashData);

        paramPairs.put("user", username);
        paramPairs.put("key", ts);
        paramPairs.put("hash", hashValue);
        
        return paramPairs;
    }
    
    private String sendRequestForResponse(URL requestUrl) {
        return sendRequestForResponse(requestUrl, false);
    }

    /**
     * Returns the body only on HTTP 200; any other status or any IOException leaves the result
     * null. SocketTimeoutException is a subclass of IOException, so both catches end the same way.
     */
    private String sendRequestForResponse(URL requestUrl, boolean isBasicAuth) {
        String jsonResult = null;

        HttpURLConnection httpUrlConnection = null;
        try {
            httpUrlConnection = (HttpURLConnection) requestUrl.openConnection();
            httpUrlConnection.setConnectTimeout(CONNECT_TIMEOUT_IN_MILLIS);
            httpUrlConnection.setReadTimeout(SOCKET_TIMEOUT_IN_MILLIS);
            if (isBasicAuth) {
                String authBase64 = generateAuthBase64();
                httpUrlConnection.setRequestProperty("Authorization", "Basic " + authBase64);
            }
            
            int resultCode = httpUrlConnection.getResponseCode();
            if (resultCode == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(httpUrlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line = null;
                // readLine strips line terminators and the lines are appended with no separator,
                // so a body "{\n}" becomes "{}".
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                
                jsonResult = result.toString();
            }
        } catch (SocketTimeoutException e) {
        
        } catch (IOException e) {
            
        } finally {
            httpUrlConnection.disconnect();
        }
        
        return jsonResult;
    }
    
    private String generateAuthBase64() {
        String username = satManager.getUsername();
        String password = satManager.getPassword();
        
        String auth = username + ":" + password;
        
        // Encodes "username:password"; NO_WRAP keeps line breaks out of the header value.
        return new String(Base64.encode(auth.getBytes(), Base64.NO_WRAP));
    }
    
    /**
     * Maps {"status":"success"} to null and {"status":"fail","error_msg":"x"} to "x". Text that is
     * not JSON, or lacks either key it needs, gives "Incorrect format of response".
     */
    private String parseResponse(String jsonResult) {
        String status = null;
        
        try {
            JSONObject json = new JSONObject(jsonResult);
            status = json.getString("status");
            if (status.equals("success")) {
                status = null;
            } else {
                status = json.getString("error_msg");
            }
        } catch (JSONException e) {
            status = "Incorrect format of response";
        }

        return status;        
    }
}
