/*
 * Hosts the Capacitor bridge web view with BridgeActivity's default behavior.
 */
package com.velbevio.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
}
