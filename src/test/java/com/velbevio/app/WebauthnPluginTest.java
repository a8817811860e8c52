/*
 * Drives the Webauthn plugin through the launched app's bridge, posting each call as the web part
 * would and reading the JavaScript reply as JSON. A test registers a passkey, then authenticates
 * with it through the passkey provider that androidx is given.
 */
package com.velbevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/** The Webauthn plugin's methods, called through the launched app's bridge as its web part calls them. */
@RunWith(RobolectricTestRunner.class)
public class WebauthnPluginTest {

    private final MainActivity activity = Launch.launch();

    private JSONObject call(String methodName, String options) throws Exception {
        String js = Launch.call(activity, "{\"pluginId\":\"Webauthn\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        // The reply is JavaScript that passes one JSON argument to a function. The text between
        // the first '(' and the last ')' is that JSON, which holds success, data or error.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private static String challenge(JSONObject data) throws Exception {
        String clientData = data.getJSONObject("response").getString("clientDataJSON");
        // clientDataJSON is unpadded URL-safe base64. Decoding it gives the JSON whose challenge
        // should echo the one sent in the options.
        return new JSONObject(new String(Base64.decode(clientData, Base64.URL_SAFE))).getString("challenge");
    }

    @Test
    public void isWebAuthnAvailableFollowsTheDevice() throws Exception {
        assertTrue(call("isWebAuthnAvailable", "{}").getJSONObject("data").getBoolean("value"));

        ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        // With biometric authentication turned off in the shadowed manager, the plugin's answer
        // must turn to false.
        biometrics.setCanAuthenticate(false);
        assertFalse(call("isWebAuthnAvailable", "{}").getJSONObject("data").getBoolean("value"));
    }

    @Test
    public void aRegisteredPasskeyAuthenticatesForItsRelyingPartyOnly() throws Exception {
        JSONObject registered = call("startRegistration", "{\"rp\":{\"id\":\"example.com\",\"name\":\"Example\"},"
                + "\"user\":{\"id\":\"dXNlcg\",\"name\":\"ada\",\"displayName\":\"Ada\"},\"challenge\":\"Y3JlYXRl\","
                + "\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}]}").getJSONObject("data");
        assertEquals("Y3JlYXRl", challenge(registered));

        // The call names no allowCredentials, so the provider returns the first passkey kept for
        // example.com, which is the one just registered. It carries the user id "dXNlcg" as
        // userHandle.
        JSONObject authenticated = call("startAuthentication", "{\"rpId\":\"example.com\",\"challenge\":\"Z2V0\"}").getJSONObject("data");
        assertEquals(registered.getString("id"), authenticated.getString("id"));
        assertEquals("Z2V0", challenge(authenticated));
        assertEquals("dXNlcg", authenticated.getJSONObject("response").getString("userHandle"));

        // No passkey is kept for other.org, so the error message carries the
        // NoCredentialException's type and text.
        JSONObject refused = call("startAuthentication", "{\"rpId\":\"other.org\",\"challenge\":\"Z2V0\"}");
        assertFalse(refused.getBoolean("success"));
        assertEquals("Authentication failed: android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL - No passkey for this request.",
                refused.getJSONObject("error").getString("message"));
    }

    @Test
    public void registrationOptionsThatAndroidxRefusesReject() throws Exception {
        // Empty options lack rp, user and challenge. Only the message prefix is pinned, not the
        // reason after it.
        JSONObject refused = call("startRegistration", "{}");
        assertFalse(refused.getBoolean("success"));
        assertTrue(refused.getJSONObject("error").getString("message").startsWith("Failed to start registration: "));
    }
}
