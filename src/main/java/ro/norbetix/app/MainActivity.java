/*
 * The app's start: shows the web app in a WebView and hosts BackupBridge for it. Bridge calls
 * arrive on a background thread; UI work goes through the UI thread, the queries answer directly.
 */
package ro.norbetix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Log;
import android.webkit.WebView;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

public class MainActivity extends Activity implements BackupBridge.Host {

    /** The name under which the page finds the bridge. */
    static final String BRIDGE_NAME = "BackupBridge";
    /** Page functions that results come back to. */
    static final String BACKUP_PICKED = "onBackupPicked";
    /**
     * Receives true or false once the prompt started by askBiometric ends; on true the PIN and
     * flag have already been written.
     */
    static final String BIOMETRIC_ASKED = "onBiometricAsked";
    /**
     * Receives the stored PIN as a quoted string, or the literal null when no PIN is stored or the
     * prompt ends without success.
     */
    static final String BIOMETRIC_PIN = "onBiometricPin";
    /**
     * Name of the preferences file; the four keys below are all stored in it, and the test opens
     * the same file to seed and read them.
     */
    static final String PREFS = "native";
    static final String TOKEN = "token";
    static final String API_URL = "apiUrl";
    static final String PIN = "biometricPin";
    static final String ENABLED = "biometricEnabled";
    /**
     * Request codes that let onActivityResult tell the save picker's result from the open
     * picker's.
     */
    static final int SAVE_BACKUP = 1;
    static final int PICK_BACKUP = 2;

    private WebView webView;
    private SharedPreferences prefs;
    /**
     * Backup text held from saveBackup until the save picker returns; onActivityResult takes it
     * and sets the field back to null.
     */
    private String pendingBackup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The interface is registered before loadUrl so it is already present for the page being
        // loaded.
        webView.addJavascriptInterface(new BackupBridge(this), BRIDGE_NAME);
        setContentView(webView);
        webView.loadUrl(getString(R.string.web_app_url));
    }

    // ─── backup files ───────────────────────────────────────────
    @Override
    public void saveBackup(String filename, String content) {
        runOnUiThread(() -> {
            // Setting the content inside the same UI task that starts the picker means
            // onActivityResult, also on the UI thread, finds it set.
            pendingBackup = content;
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/octet-stream")
                    .putExtra(Intent.EXTRA_TITLE, filename), SAVE_BACKUP);
        });
    }

    @Override
    public void pickBackup() {
        runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*"), PICK_BACKUP));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or a result without data both give a null uri, which each branch
        // below treats as "nothing chosen".
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (requestCode == SAVE_BACKUP) {
            // The content is taken and cleared before the null check, so a cancelled save also
            // drops it.
            String content = pendingBackup;
            pendingBackup = null;
            if (uri == null) return;
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.e(BRIDGE_NAME, "backup not saved", e);
            }
        } else if (requestCode == PICK_BACKUP) {
            String text = null;
            if (uri != null) {
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    Log.e(BRIDGE_NAME, "backup not read", e);
                }
            }
            // JSONObject.quote turns the text into a JavaScript string literal, so for text a"b
            // the script is onBackupPicked("a\"b"); a cancel or read error sends the bare null
            // literal instead.
            callPage(BACKUP_PICKED, text == null ? "null" : JSONObject.quote(text));
        }
    }

    private void callPage(String function, String argument) {
        // WebView calls belong on the UI thread; every caller here runs there, through
        // runOnUiThread, the main executor or onActivityResult. The script's return value is
        // ignored.
        webView.evaluateJavascript(function + "(" + argument + ")", null);
    }

    // ─── native biometric gate ──────────────────────────────────
    @Override
    public void askBiometric(String pin) {
        runOnUiThread(() -> authenticate(() -> {
            // The PIN and flag are saved only after a successful prompt; any failure leaves the
            // preferences unchanged and reports false.
            prefs.edit().putString(PIN, pin).putBoolean(ENABLED, true).apply();
            callPage(BIOMETRIC_ASKED, "true");
        }, () -> callPage(BIOMETRIC_ASKED, "false")));
    }

    @Override
    public void requestBiometric() {
        runOnUiThread(() -> {
            String pin = prefs.getString(PIN, null);
            // Without a stored PIN no prompt is shown and the page gets null at once.
            if (pin == null) {
                callPage(BIOMETRIC_PIN, "null");
                return;
            }
            authenticate(() -> callPage(BIOMETRIC_PIN, JSONObject.quote(pin)),
                    () -> callPage(BIOMETRIC_PIN, "null"));
        });
    }

    /** Shows the prompt; an error or its cancel button ends it as failed. */
    private void authenticate(Runnable succeeded, Runnable failed) {
        // Both callbacks and the cancel button run on the main executor, so the runnables can call
        // callPage directly. onAuthenticationFailed is not overridden, so an unrecognised finger
        // calls neither runnable.
        new BiometricPrompt.Builder(this)
                .setTitle(getString(R.string.biometric_title))
                .setNegativeButton(getString(R.string.biometric_cancel), getMainExecutor(),
                        (dialog, which) -> failed.run())
                .build()
                .authenticate(new CancellationSignal(), getMainExecutor(),
                        new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                succeeded.run();
                            }

                            @Override
                            public void onAuthenticationError(int errorCode, CharSequence errString) {
                                failed.run();
                            }
                        });
    }

    @Override
    public void offerBiometric(String pin) {
        runOnUiThread(() -> {
            // No dialog appears when the sensor cannot authenticate or biometrics are already
            // enabled; choosing yes goes through askBiometric, which stores the PIN only after a
            // successful prompt.
            if (!biometricAvailable() || biometricEnabled()) return;
            new AlertDialog.Builder(this)
                    .setMessage(R.string.biometric_offer)
                    .setPositiveButton(R.string.yes, (dialog, which) -> askBiometric(pin))
                    .setNegativeButton(R.string.no, null)
                    .show();
        });
    }

    @Override
    public boolean needsBiometric() {
        // All three must hold: for example, enabled with a stored PIN but no usable sensor gives
        // false.
        return biometricEnabled() && biometricStored() && biometricAvailable();
    }

    @Override
    public boolean biometricEnabled() {
        return prefs.getBoolean(ENABLED, false);
    }

    @Override
    public boolean biometricStored() {
        // Only checks that the key exists, regardless of the enabled flag.
        return prefs.contains(PIN);
    }

    @Override
    public boolean biometricAvailable() {
        // Counts as available only when a weak-class biometric can authenticate right now.
        return getSystemService(BiometricManager.class)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    @Override
    public void clearBiometric() {
        // clearBiometric removes only the PIN, disableBiometric only turns the flag off, and
        // forgetBiometric does both.
        prefs.edit().remove(PIN).apply();
    }

    @Override
    public void disableBiometric() {
        prefs.edit().putBoolean(ENABLED, false).apply();
    }

    @Override
    public void forgetBiometric() {
        prefs.edit().remove(PIN).putBoolean(ENABLED, false).apply();
    }

    // ─── native session ─────────────────────────────────────────
    @Override
    public void saveSession(String token, String apiUrl) {
        // apply writes to disk in the background, but later reads from this preferences object see
        // the new values at once.
        prefs.edit().putString(TOKEN, token).putString(API_URL, apiUrl).apply();
    }

    @Override
    public void clearSession() {
        prefs.edit().remove(TOKEN).remove(API_URL).apply();
    }
}
