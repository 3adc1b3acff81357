/*
 * Gives the web page one Capacitor method, hide, to lift the launch cover once it is ready.
 */
package com.synedex.adjutant;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "OpitorLaunch")
public class OpitorLaunchPlugin extends Plugin {

    @PluginMethod
    public void hide(PluginCall call) {
        // The cover's views and handler are used on the main thread, so the whole check runs
        // there.
        getActivity().runOnUiThread(() -> {
            if (!trusted(call)) return;
            OpitorLaunchCover cover = getActivity() instanceof MainActivity host ? host.launchCover() : null;
            // Without a showing cover there is nothing to wait for, so the call resolves at once.
            if (cover == null || !cover.isShowing()) {
                call.resolve();
                return;
            }
            cover.hide(call);
        });
    }

    private boolean trusted(PluginCall call) {
        // Accepts only a page whose URL has the same origin as the configured server URL or the
        // error URL, per NativePolicy.sameTrustedOrigin; anything else is rejected with
        // UNTRUSTED_ORIGIN.
        String pageUrl = getBridge().getWebView().getUrl();
        String configuredUrl = getBridge().getConfig().getServerUrl();
        String errorUrl = getBridge().getErrorUrl();
        if (
            NativePolicy.sameTrustedOrigin(pageUrl, configuredUrl) ||
            (errorUrl != null && NativePolicy.sameTrustedOrigin(pageUrl, errorUrl))
        ) return true;
        call.reject("Open the configured Opitor application.", "UNTRUSTED_ORIGIN");
        return false;
    }
}
