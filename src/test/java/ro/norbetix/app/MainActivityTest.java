/*
 * Robolectric tests that drive MainActivity only through the BackupBridge object its WebView
 * registered, then check the preferences file, files in a temporary folder and the last script the
 * WebView evaluated. Picker requests are answered by taking the next started intent and feeding a
 * result back to the activity, and biometric prompts by making the shadow prompt succeed or fail
 * and then idling the main looper. lastScript and pageArgument unwrap the evaluated script into
 * its argument and decode it as JSON, so values can be compared with what was sent.
 */
package ro.norbetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Files created here are the documents the picker results point at; the rule deletes them
     * after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private WebView webView;
    private BackupBridge bridge;
    private SharedPreferences prefs;

    @Before
    public void launch() {
        // setupActivity takes the activity through create, start and resume, so onCreate's WebView
        // and bridge already exist.
        activity = Robolectric.setupActivity(MainActivity.class);
        // setContentView put the WebView as the only child of the content frame.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow returns the exact object registered under BRIDGE_NAME, so the tests call the
        // same bridge the page would.
        bridge = (BackupBridge) shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME);
        prefs = activity.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
    }

    @Test
    public void startsWithTheBridgeAndTheWebApp() {
        assertTrue(bridge != null);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(activity.getString(R.string.web_app_url), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void sessionIsSavedAndCleared() {
        bridge.saveSession("t0k", "https://api.example/");
        // Reads right after the bridge call see the values because apply updates the in-memory
        // preferences at once.
        assertEquals("t0k", prefs.getString(MainActivity.TOKEN, null));
        assertEquals("https://api.example/", prefs.getString(MainActivity.API_URL, null));
        bridge.clearSession();
        assertFalse(prefs.contains(MainActivity.TOKEN));
        assertFalse(prefs.contains(MainActivity.API_URL));
    }

    // ─── backup files ───────────────────────────────────────────
    private Intent answerPicker(String action, int resultCode, File file) {
        // Takes the request the activity started and checks its action, so a wrong picker fails
        // here rather than later.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, started.getAction());
        // receiveResult routes the answer to onActivityResult with the request code that was used
        // at start; a null file gives null data and so the activity's null-uri path.
        shadowOf(activity).receiveResult(started, resultCode,
                file == null ? null : new Intent().setData(Uri.fromFile(file)));
        return started;
    }

    @Test
    public void savedBackupReadsBackByteForByte() throws Exception {
        // The ă takes two bytes in UTF-8 and the newlines must survive too, so an exact read-back
        // shows encoding and writing kept every byte.
        String backup = "{\"notes\": [\"ă\", \"b\"]}\nsecond line\n";
        File chosen = folder.newFile("chosen.json");
        bridge.saveBackup("backup.json", backup);
        Intent started = answerPicker(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, chosen);
        assertEquals("backup.json", started.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(backup, new String(Files.readAllBytes(chosen.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void cancelledSaveWritesNothing() throws Exception {
        File chosen = folder.newFile("chosen.json");
        bridge.saveBackup("backup.json", "content");
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_CANCELED, null);
        // newFile creates the file empty, so a length of zero shows the cancelled save wrote
        // nothing.
        assertEquals(0, chosen.length());
    }

    @Test
    public void pickedBackupReachesThePageIntactAndCancelGivesNull() throws Exception {
        // Quotes, a newline and a backslash must all be escaped by JSONObject.quote; pageArgument
        // decodes them back for the comparison.
        String text = "say \"hi\"\nthen 'go' \\ back";
        File picked = folder.newFile("picked.json");
        Files.write(picked.toPath(), text.getBytes(StandardCharsets.UTF_8));
        bridge.pickBackup();
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, picked);
        assertEquals(text, pageArgument(MainActivity.BACKUP_PICKED));

        bridge.pickBackup();
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_CANCELED, null);
        // lastScript returns the raw argument text, so "null" here is the JavaScript null literal,
        // not a quoted string.
        assertEquals("null", lastScript(MainActivity.BACKUP_PICKED));
    }

    // ─── native biometric gate ──────────────────────────────────
    private void finger(boolean recognised) {
        // A prompt must be showing before it can be answered; a failure is reported as a
        // user-cancel error, the onAuthenticationError path.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        if (recognised) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
        // Idling runs the callbacks queued on the main executor, so the page call has happened
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void available(boolean available) {
        ShadowBiometricManager manager = Shadow.extract(activity.getSystemService(BiometricManager.class));
        // Sets what canAuthenticate reports, which drives biometricAvailable and so needsBiometric
        // and offerBiometric.
        manager.setCanAuthenticate(available);
    }

    @Test
    public void acceptedAskKeepsThePinForALaterRequest() throws Exception {
        available(true);
        bridge.askBiometric("1234");
        finger(true);
        assertEquals("true", lastScript(MainActivity.BIOMETRIC_ASKED));
        assertTrue(bridge.biometricEnabled() && bridge.biometricStored() && bridge.needsBiometric());

        bridge.requestBiometric();
        finger(true);
        assertEquals("1234", pageArgument(MainActivity.BIOMETRIC_PIN));

        bridge.requestBiometric();
        // A failed request sends null but keeps the stored PIN; only making the sensor unavailable
        // then turns needsBiometric false.
        finger(false);
        assertEquals("null", lastScript(MainActivity.BIOMETRIC_PIN));
        available(false);
        assertFalse(bridge.needsBiometric());
    }

    @Test
    public void failedAskKeepsNothingAndRequestWithoutPinGivesNull() {
        available(true);
        bridge.askBiometric("1234");
        finger(false);
        assertEquals("false", lastScript(MainActivity.BIOMETRIC_ASKED));
        // A failed ask must leave neither the flag nor the PIN behind.
        assertFalse(bridge.biometricEnabled() || bridge.biometricStored());

        bridge.requestBiometric();
        // With no PIN stored, requestBiometric answers without starting a prompt.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertEquals("null", lastScript(MainActivity.BIOMETRIC_PIN));
    }

    @Test
    public void offerAsksOnlyWhenAvailableAndOff() {
        available(false);
        bridge.offerBiometric("1234");
        // With no usable sensor the offer shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        available(true);
        bridge.offerBiometric("1234");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Answering no dismisses the dialog without starting a prompt.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());

        bridge.offerBiometric("1234");
        // Answering yes runs askBiometric, which starts a prompt; idling first lets it appear
        // before finger answers it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        finger(true);
        assertTrue(bridge.biometricEnabled());

        // Clearing the recorded dialogs means a null below shows this offer made no new one,
        // because biometrics are already enabled.
        ShadowAlertDialog.reset();
        bridge.offerBiometric("5678");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void clearDisableAndForgetEachChangeTheQueries() {
        // Each step seeds the values first, so each call's own effect shows alone: clear drops
        // only the PIN, disable only the flag, forget both.
        prefs.edit().putString(MainActivity.PIN, "1234").putBoolean(MainActivity.ENABLED, true).apply();
        bridge.clearBiometric();
        assertFalse(bridge.biometricStored());
        assertTrue(bridge.biometricEnabled());

        prefs.edit().putString(MainActivity.PIN, "1234").apply();
        bridge.disableBiometric();
        assertTrue(bridge.biometricStored());
        assertFalse(bridge.biometricEnabled());

        prefs.edit().putBoolean(MainActivity.ENABLED, true).apply();
        bridge.forgetBiometric();
        assertFalse(bridge.biometricStored() || bridge.biometricEnabled());
    }

    private String lastScript(String function) {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // The script is the assertion message, so a failure shows what was actually evaluated.
        assertTrue(script, script.startsWith(function + "(") && script.endsWith(")"));
        // Strips the function name, the opening parenthesis and the closing one, so
        // onBiometricPin("1234") gives "1234" with its quotes.
        return script.substring(function.length() + 1, script.length() - 1);
    }

    private String pageArgument(String function) throws Exception {
        // JSONTokener reads the quoted literal back into a String, undoing JSONObject.quote; it is
        // used only where the argument is expected to be a string.
        return (String) new JSONTokener(lastScript(function)).nextValue();
    }
}
