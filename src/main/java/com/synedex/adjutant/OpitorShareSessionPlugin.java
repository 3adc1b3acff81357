/*
 * Stores the session the share flow later checks uploads against. setSession checks and saves
 * token, scope and workspace name, then binds pending shares to that token and scope. clearSession
 * wipes both the saved session and the pending shares. Both methods are synchronized, so a save
 * and a clear on this plugin never interleave.
 */
package com.synedex.adjutant;

import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "OpitorShareSession")
public class OpitorShareSessionPlugin extends Plugin {
    /**
     * Limits are in UTF-8 bytes, not characters; e.g. 2000 three-byte characters make 6000 bytes
     * and fail the 4096 token limit.
     */
    private static final int MAX_TOKEN_BYTES = 4096, MAX_SCOPE_BYTES = 200, MAX_WORKSPACE_BYTES = 240;
    @PluginMethod public synchronized void setSession(PluginCall call) {
        if (!trusted(call)) return;
        // trim turns a missing field into "", so absent values fail the empty check below.
        String token = trim(call.getString("token")), scopeId = trim(call.getString("scopeId")), workspaceName = trim(call.getString("workspaceName"));
        if (token.isEmpty() || scopeId.isEmpty() || workspaceName.isEmpty() || token.getBytes(StandardCharsets.UTF_8).length > MAX_TOKEN_BYTES || scopeId.getBytes(StandardCharsets.UTF_8).length > MAX_SCOPE_BYTES || workspaceName.getBytes(StandardCharsets.UTF_8).length > MAX_WORKSPACE_BYTES) { call.reject("A valid session and workspace are required.", "INVALID_SHARE_SESSION"); return; }
        try {
            ShareSessionStore.save(getContext(), token, scopeId, workspaceName, call.getString("userId"), call.getString("language"), call.getString("theme"));
            // Bound after the save succeeds, so pending shares carry the same token and scope that
            // checkIdentity later loads from ShareSessionStore.
            PendingShareStore.bindIdentity(token, scopeId);
            JSObject response = new JSObject(); response.put("synced", true); call.resolve(response);
        } catch (Exception e) { call.reject("Unable to save the share session.", "SHARE_SESSION_STORAGE_FAILED"); }
    }
    @PluginMethod public synchronized void clearSession(PluginCall call) {
        if (!trusted(call)) return;
        ShareSessionStore.clear(getContext()); PendingShareStore.clear();
        JSObject response = new JSObject(); response.put("cleared", true); call.resolve(response);
    }
    private boolean trusted(PluginCall call) {
        if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).isTrustedPage() && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return true;
        call.reject("Update Android System WebView and open the application again.", "WEBVIEW_UNSUPPORTED"); return false;
    }
    private static String trim(String value) { return value == null ? "" : value.trim(); }
}
