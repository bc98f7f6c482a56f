/*
 * Exposes native backup, biometric and session operations to JavaScript running in a WebView. Each
 * annotated method passes its arguments unchanged to the one Host given at construction and
 * returns the Host's result as is. The bridge keeps no state of its own.
 */
package ro.norbetix.app;

import android.webkit.JavascriptInterface;

/**
 * Native bridge exposed to the web app. Every call is forwarded to the
 * hosting {@link Host}, which handles backups, biometrics and the session.
 */
public class BackupBridge {

    public interface Host {
        void saveBackup(String filename, String content);
        void pickBackup();
        void askBiometric(String pin);
        void requestBiometric();
        void offerBiometric(String pin);
        boolean needsBiometric();
        boolean biometricEnabled();
        boolean biometricStored();
        boolean biometricAvailable();
        void clearBiometric();
        void disableBiometric();
        void forgetBiometric();
        /** Saves the native session credentials. */
        void saveSession(String token, String apiUrl);
        /** Drops the native session. */
        void clearSession();
    }

    /**
     * Set once in the constructor and used by every bridge method.
     */
    private final Host host;

    public BackupBridge(Host host) { this.host = host; }

    @JavascriptInterface
    public void saveBackup(String filename, String content) {
        host.saveBackup(filename, content);
    }

    @JavascriptInterface
    public void pickBackup() {
        host.pickBackup();
    }

    // ─── native biometric gate ──────────────────────────────────
    @JavascriptInterface public void askBiometric(String pin) { host.askBiometric(pin); }
    @JavascriptInterface public void requestBiometric() { host.requestBiometric(); }
    @JavascriptInterface public void offerBiometric(String pin) { host.offerBiometric(pin); }
    /**
     * The boolean queries block the JavaScript caller until the Host answers, so the script gets
     * the value directly rather than through a callback.
     */
    @JavascriptInterface public boolean needsBiometric() { return host.needsBiometric(); }
    @JavascriptInterface public boolean biometricEnabled() { return host.biometricEnabled(); }
    @JavascriptInterface public boolean biometricStored() { return host.biometricStored(); }
    @JavascriptInterface public boolean biometricAvailable() { return host.biometricAvailable(); }
    @JavascriptInterface public void clearBiometric() { host.clearBiometric(); }
    @JavascriptInterface public void disableBiometric() { host.disableBiometric(); }
    @JavascriptInterface public void forgetBiometric() { host.forgetBiometric(); }

    // ─── native session bridge ──────────────────────────────────
    @JavascriptInterface public void saveSession(String token, String apiUrl) { host.saveSession(token, apiUrl); }
    @JavascriptInterface public void clearSession() { host.clearSession(); }
}
