package com.velbevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start. Robolectric plays Android, which launches MainActivity; this class plays the web part,
 * posting to the bridge what Capacitor's JavaScript posts for each call in the file that -Dcalls names,
 * and prints the JavaScript that the bridge answers with.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    private static int callbackId;

    /** Readies the device (a WebView, no platform credential service) and launches the app. */
    static MainActivity launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ShadowServiceManager.setServiceAvailability("credential", false);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a call such as {"pluginId":"Webauthn","methodName":"...","options":{}}; returns the answer. */
    static String call(MainActivity activity, String call) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        String id = String.valueOf(++callbackId);
        JSONObject message = new JSONObject(call).put("type", "message").put("callbackId", id);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        for (long end = System.currentTimeMillis() + 5_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            String answer = shadowOf(webView).getLastEvaluatedJavascript();
            if (answer != null && answer.contains("\"callbackId\":\"" + id + "\"")) return answer;
        }
        return "no answer to " + message;
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.isBlank()) System.out.println(call(activity, line));
        }
    }

    /** This host has no WebView provider to serve service workers. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
