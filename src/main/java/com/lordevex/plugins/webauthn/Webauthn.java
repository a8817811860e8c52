/*
 * Checks whether the device can authenticate with a weak biometric or the device credential, and
 * holds the CredentialManager that the plugin creates on load and reads back for each registration
 * or sign-in.
 */
package com.lordevex.plugins.webauthn;

import android.content.Context;
import android.util.Log;

import androidx.biometric.BiometricManager;
import androidx.credentials.CredentialManager;

public class Webauthn {

    private static final String TAG = "Webauthn";
    private CredentialManager credentialManager;

    public boolean isWebAuthnAvailable(Context context) {
        if (context == null) {
            Log.e(TAG, "Context is null in isWebAuthnAvailable");
            return false;
        }
        try {
            BiometricManager biometricManager = BiometricManager.from(context);

            // Either authenticator class is accepted, so a screen lock alone can be enough; any
            // status other than BIOMETRIC_SUCCESS, such as hardware unavailable or nothing
            // enrolled, gives false.
            int canAuth = biometricManager.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK |
                            BiometricManager.Authenticators.DEVICE_CREDENTIAL
            );

            return canAuth == BiometricManager.BIOMETRIC_SUCCESS;
        } catch (Exception e) {
            Log.e(TAG, "Error checking WebAuthn availability", e);
            return false;
        }
    }

    // Setter for CredentialManager - to be called from the Plugin
    public void setCredentialManager(CredentialManager manager) {
        this.credentialManager = manager;
    }

    // Getter for CredentialManager - to be used by the Plugin
    public CredentialManager getCredentialManager() {
        return this.credentialManager;
    }
}
