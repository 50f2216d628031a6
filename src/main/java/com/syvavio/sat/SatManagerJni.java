/*
 * Exposes a lazily created, process-wide instance whose methods, except getInstance, are all
 * native and implemented in the "sat-sdk-jni" library. The library is loaded by the static
 * initializer when the class is first initialized, so even the static setDebug loads it. Results
 * from native code mostly come back as strings. A caller-supplied OnP2pServiceMonitorHandler is
 * handed to startP2pService. The Java side enforces no order of calls.
 */
package com.syvavio.sat;

public class SatManagerJni {
    static {
        // Runs once, at class initialization; if the library cannot be found, an
        // UnsatisfiedLinkError is thrown there and no method of the class can be used.
        System.loadLibrary("sat-sdk-jni");
    }
    
    private static SatManagerJni satManagerJni;

    public static SatManagerJni getInstance() {
        // Locking on the class object makes the null check and the creation one step, so threads
        // racing on the first call all receive the same instance.
        synchronized (SatManagerJni.class) {            
            if (satManagerJni == null) {
                satManagerJni = new SatManagerJni();
            }
        }
        
        return satManagerJni;
    }
    
    private SatManagerJni() {
    }
    
    public native String getOemId();
    
    public native void init(String oemId, String privateKey);
    
    public native String getSatServer();
    
    public native void initSatService(String username, String password);
    
    public native String getDeviceEntryList(String datasetIds);
    
    public native String startP2pService(OnP2pServiceMonitorHandler p2pServiceMonitorHandler, String configCacheFilePath);
    
    public native void stopP2pService();
    
    public static native void setDebug(String mode);
    
    /**
     * Implemented by callers and passed to startP2pService; no Java code in this class invokes
     * these methods itself.
     */
    public interface OnP2pServiceMonitorHandler {
        public void onSignalStateChange(int oldState, int newState);
        public void onTunnelSessionStateChange(String uid, int port, String ip, int localPort);
        public void onTunnelLinkStateChange(String uid, int oldState, int newState, String natType, String localAddress, String remoteAddress);
    }

    public native String addTunnelSession(String deviceUID, int devicePort);

    public native String removeTunnelSession(String GUID, int ProxyPort); 

    public native String getGoogleInfo(String clientId, String clientSecret, String refreshToken);

    public native String downloadGoogleDriveFile(String uid, String clientId, String clientSecret, String refreshToken, String fileName, String outFilePath);

    public native String getGoogleDriveFileList(String searchType, String clientId, String clientSecret, String refreshToken, String uid);
    
    public native String addTunnelLink(String deviceUid);
    
    public native String removeTunnelLink(String deviceUid);
    
    public native void destroySatService();
}
