/*
 * Exposes three calls to the JavaScript side: an availability check and the two WebAuthn
 * ceremonies, registration and authentication. load creates the CredentialManager and stores it in
 * the Webauthn helper, and both ceremonies read it back and reject when it is null, so they depend
 * on load having succeeded. Each ceremony serializes the whole call data to JSON, passes it to
 * Credential Manager, shows the system prompt over the current activity, and resolves the call
 * with the response JSON parsed into an object. Each failure path shown rejects the call with a
 * message naming the step that failed.
 */
package com.lordevex.plugins.webauthn;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Webauthn")
public class WebauthnPlugin extends Plugin {

    private static final String TAG = "WebauthnPlugin";
    /**
     * One helper per plugin instance; it carries the CredentialManager from load to the plugin
     * methods.
     */
    private Webauthn implementation = new Webauthn();

    @Override
    public void load() {
        super.load();
        // A failure here is only logged and leaves the manager null, so later registration or
        // authentication calls reject with "not initialized" instead of crashing.
        try {
            if (getContext() != null) {
                implementation.setCredentialManager(CredentialManager.create(getContext()));
            } else {
                Log.e(TAG, "Context is null during plugin load. CredentialManager not initialized.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error initializing CredentialManager during plugin load", e);
        }
    }

    @PluginMethod
    public void isWebAuthnAvailable(PluginCall call) {
        try {
            final Context context = getContext();
            if (context == null) {
                call.reject("Context is not available.");
                return;
            }

            JSObject ret = new JSObject();
            // Resolves as { value: true } or { value: false }; the helper returns false rather
            // than throwing, so this method rejects only for a missing context or an unexpected
            // error.
            ret.put("value", implementation.isWebAuthnAvailable(context));
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "Error in isWebAuthnAvailable", e);
            call.reject("Failed to check WebAuthn availability: " + e.getMessage());
        }
    }

    @PluginMethod
    public void startRegistration(final PluginCall call) {
        try {
            final CredentialManager manager = implementation.getCredentialManager();
            if (manager == null) {
                call.reject("CredentialManager is not initialized.");
                return;
            }

            if (call.getData() == null) {
                call.reject("Request data is missing.");
                return;
            }
            // The entire call payload becomes the WebAuthn creation options, so the JavaScript
            // side sends the options object itself, for example { challenge, rp, user,
            // pubKeyCredParams }, not wrapped under another key.
            final String requestJson = call.getData().toString();

            // The null argument leaves the client data hash unset, and true asks to prefer
            // credentials that are immediately available.
            CreatePublicKeyCredentialRequest request = new CreatePublicKeyCredentialRequest(
                    requestJson,
                    null,
                    true
            );

            final Activity activity = getActivity();
            final Context context = getContext();

            // The system prompt needs an Activity to attach to, and the main executor is taken
            // from the context, so both are checked before the async call.
            if (activity == null || context == null) {
                call.reject("Activity or Context is not available.");
                return;
            }

            // The null argument is the cancellation signal, so the request cannot be cancelled
            // from here; the callback is delivered on the main thread through the main executor.
            manager.createCredentialAsync(
                    activity,
                    request,
                    null,
                    context.getMainExecutor(),
                    new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
                        @Override
                        public void onResult(CreateCredentialResponse result) {
                            try {
                                if (result == null || result.getData() == null) {
                                    call.reject("Received null result or data from createCredentialAsync.");
                                    return;
                                }
                                // The registration JSON is read from the response bundle under the
                                // Credential Manager registration key; when the key is absent the
                                // value is null and the call is rejected below.
                                String registrationResponseJson = result.getData().getString(
                                        "androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON"
                                );

                                if (registrationResponseJson == null) {
                                    call.reject("Registration response JSON is null.");
                                    return;
                                }
                                // Parsing throws if the string is not a JSON object, and the
                                // enclosing catch turns that into a rejection instead of leaving
                                // the call pending.
                                JSObject jsonResult = new JSObject(registrationResponseJson);
                                call.resolve(jsonResult);
                            } catch (Exception e) {
                                Log.e(TAG, "Unexpected error processing registration result", e);
                                call.reject("Unexpected error processing registration result: " + e.getMessage());
                            }
                        }

                        @Override
                        public void onError(@NonNull CreateCredentialException e) {
                            Log.e(TAG, "Registration failed", e);
                            // The message includes the exception type string, so the JavaScript
                            // side can tell a user cancel from other failures by text.
                            call.reject("Registration failed: " + e.getType() + " - " + e.getMessage());
                        }
                    }
            );
        } catch (Exception e) {
            // Catches synchronous failures while building or submitting the request, such as the
            // request constructor refusing the JSON; errors from the prompt itself arrive through
            // onError.
            Log.e(TAG, "Error in startRegistration", e);
            call.reject("Failed to start registration: " + e.getMessage());
        }
    }

    @PluginMethod
    public void startAuthentication(final PluginCall call) {
        try {
            final CredentialManager manager = implementation.getCredentialManager();
            if (manager == null) {
                call.reject("CredentialManager is not initialized.");
                return;
            }

            if (call.getData() == null) {
                call.reject("Request data is missing.");
                return;
            }
            // As with registration, the whole payload becomes the request options JSON, for
            // example { challenge, rpId, allowCredentials }.
            final String requestJson = call.getData().toString();

            // The null argument leaves the client data hash unset.
            GetPublicKeyCredentialOption getPublicKeyCredentialOption = new GetPublicKeyCredentialOption(
                    requestJson,
                    null
            );

            // Only the public-key option is requested; the type check in onResult still guards
            // against any other credential class being returned.
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(getPublicKeyCredentialOption)
                    .build();

            final Activity activity = getActivity();
            final Context context = getContext();

            if (activity == null || context == null) {
                call.reject("Activity or Context is not available.");
                return;
            }

            manager.getCredentialAsync(
                    activity,
                    request,
                    null,
                    context.getMainExecutor(),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse result) {
                            try {
                                if (result == null || result.getCredential() == null) {
                                    call.reject("Received null result or credential from getCredentialAsync.");
                                    return;
                                }
                                Credential credential = result.getCredential();
                                // Any other credential subclass is rejected with its class name
                                // rather than resolved, so the JavaScript side only ever receives
                                // an authentication response.
                                if (credential instanceof PublicKeyCredential) {
                                    PublicKeyCredential publicKeyCredential = (PublicKeyCredential) credential;
                                    String authenticationResponseJson = publicKeyCredential.getAuthenticationResponseJson();
                                    
                                    if (authenticationResponseJson == null) {
                                        call.reject("Authentication response JSON is null.");
                                        return;
                                    }
                                    // The assertion JSON is resolved as an object, ready to send
                                    // to the relying party server; a parse failure falls to the
                                    // catch below.
                                    JSObject jsonResult = new JSObject(authenticationResponseJson);
                                    call.resolve(jsonResult);
                                } else {
                                    Log.w(TAG, "Unexpected credential type: " + credential.getClass().getName());
                                    call.reject("Unexpected credential type: " + credential.getClass().getName());
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Unexpected error processing authentication result", e);
                                call.reject("Unexpected error processing authentication result: " + e.getMessage());
                            }
                        }

                        @Override
                        public void onError(@NonNull GetCredentialException e) {
                            Log.e(TAG, "Authentication failed", e);
                            // As in registration, the type string is kept in the message so
                            // callers can distinguish a cancel from a missing credential.
                            call.reject("Authentication failed: " + e.getType() + " - " + e.getMessage());
                        }
                    }
            );
        } catch (Exception e) {
            Log.e(TAG, "Error in startAuthentication", e);
            call.reject("Failed to start authentication: " + e.getMessage());
        }
    }
}
