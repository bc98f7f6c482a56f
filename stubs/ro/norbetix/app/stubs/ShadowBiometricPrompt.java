/*
 * Stand-in for the biometric sensor, for tests only: a Robolectric shadow of the framework's
 * BiometricPrompt whose authenticate keeps the callback it was given, so that a test can answer
 * as a finger on the sensor would, with a success or an error.
 */
package ro.norbetix.app.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback;
import android.os.CancellationSignal;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(BiometricPrompt.class)
public class ShadowBiometricPrompt {

    private static Executor executor;
    private static AuthenticationCallback callback;

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor, AuthenticationCallback callback) {
        ShadowBiometricPrompt.executor = executor;
        ShadowBiometricPrompt.callback = callback;
    }

    /** Whether a prompt waits for the sensor. */
    public static boolean showing() {
        return callback != null;
    }

    /** A recognised finger. */
    public static void succeed() {
        AuthenticationCallback answered = take();
        executor.execute(() -> answered.onAuthenticationSucceeded(
                new BiometricPrompt.AuthenticationResult(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
    }

    /** An error that ends the prompt, such as a cancel. */
    public static void fail(int errorCode) {
        AuthenticationCallback answered = take();
        executor.execute(() -> answered.onAuthenticationError(errorCode, "error " + errorCode));
    }

    private static AuthenticationCallback take() {
        AuthenticationCallback answered = callback;
        callback = null;
        return answered;
    }

    @Resetter
    public static void reset() {
        executor = null;
        callback = null;
    }
}
