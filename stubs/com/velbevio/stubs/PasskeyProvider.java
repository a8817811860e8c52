/*
 * Stand-in for a phone's passkey provider, which this host lacks; AndroidManifest.xml names it to
 * androidx.credentials. It keeps passkeys in memory and answers from each request's JSON, unsigned.
 */
package com.velbevio.stubs;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.NoCredentialException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executor;

public class PasskeyProvider implements CredentialProvider {

    private record Passkey(String rpId, String id, String userHandle) {}

    // androidx builds a new provider for each call, so the passkeys outlive the instance.
    private static final List<Passkey> PASSKEYS = new ArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public PasskeyProvider(Context context) {}

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        try {
            JSONObject options = new JSONObject(((CreatePublicKeyCredentialRequest) request).getRequestJson());
            byte[] id = new byte[16];
            RANDOM.nextBytes(id);
            Passkey passkey = new Passkey(options.getJSONObject("rp").getString("id"), base64(id),
                    options.getJSONObject("user").getString("id"));
            synchronized (PASSKEYS) {
                PASSKEYS.add(passkey);
            }
            // The stub's response holds only clientDataJSON, and its client data carries just type
            // and challenge. A WebAuthn authenticator also returns an attestationObject, and its
            // client data names the origin.
            JSONObject response = new JSONObject().put("clientDataJSON", clientData("webauthn.create", options));
            CreatePublicKeyCredentialResponse result = new CreatePublicKeyCredentialResponse(credential(passkey, response));
            executor.execute(() -> callback.onResult(result));
        } catch (JSONException e) {
            executor.execute(() -> callback.onError(new CreateCredentialUnknownException(e.getMessage())));
        }
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        try {
            for (CredentialOption option : request.getCredentialOptions()) {
                if (!(option instanceof GetPublicKeyCredentialOption)) continue;
                JSONObject options = new JSONObject(((GetPublicKeyCredentialOption) option).getRequestJson());
                Passkey passkey = find(options.getString("rpId"), options.optJSONArray("allowCredentials"));
                if (passkey != null) {
                    // There is no authenticatorData or signature here, both of which a WebAuthn
                    // assertion carries, so nothing in this answer can be verified.
                    JSONObject response = new JSONObject()
                            .put("clientDataJSON", clientData("webauthn.get", options))
                            .put("userHandle", passkey.userHandle());
                    GetCredentialResponse result = new GetCredentialResponse(new PublicKeyCredential(credential(passkey, response)));
                    executor.execute(() -> callback.onResult(result));
                    return;
                }
            }
            executor.execute(() -> callback.onError(new NoCredentialException("No passkey for this request.")));
        } catch (JSONException e) {
            executor.execute(() -> callback.onError(new GetCredentialUnknownException(e.getMessage())));
        }
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        synchronized (PASSKEYS) {
            // This deletes every kept passkey. In androidx, clearCredentialState asks providers to
            // clear sign-in state, not to delete credentials.
            PASSKEYS.clear();
        }
        executor.execute(() -> callback.onResult(null));
    }

    /** A kept passkey for the relying party, one of the allowed credentials when any are named. */
    private static Passkey find(String rpId, JSONArray allowed) throws JSONException {
        synchronized (PASSKEYS) {
            for (Passkey passkey : PASSKEYS) {
                if (!passkey.rpId().equals(rpId)) continue;
                if (allowed == null || allowed.length() == 0) return passkey;
                for (int i = 0; i < allowed.length(); i++) {
                    if (allowed.getJSONObject(i).getString("id").equals(passkey.id())) return passkey;
                }
            }
        }
        return null;
    }

    private static String credential(Passkey passkey, JSONObject response) throws JSONException {
        return new JSONObject().put("id", passkey.id()).put("rawId", passkey.id()).put("type", "public-key")
                .put("response", response).toString();
    }

    private static String clientData(String type, JSONObject options) throws JSONException {
        JSONObject clientData = new JSONObject().put("type", type).put("challenge", options.getString("challenge"));
        return base64(clientData.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
