/*
 * Lets the web page read, trim, consume and upload a pending share held by PendingShareStore. Each
 * call first passes the page and WebView check in trusted. Uploads run one at a time on a
 * background thread, and the open connection is kept in activeUpload so consuming the share or
 * destroying the plugin can cut it off. During an upload, the batch identity is checked against
 * the saved share session and the caller's token and scope before, during and after streaming, so
 * a session change stops the upload.
 */
package com.synedex.adjutant;

import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "OpitorShare")
public class OpitorSharePlugin extends Plugin {

    /**
     * Volatile because the upload thread sets this field while bridge calls and handleOnDestroy
     * read it to disconnect.
     */
    private volatile HttpURLConnection activeUpload;
    /**
     * A single thread queues uploads one after another, so only one connection is ever held in
     * activeUpload.
     */
    private final ExecutorService uploads = Executors.newSingleThreadExecutor();

    /**
     * Pushes the current pending-share descriptor to page listeners of "shareReceived".
     */
    void notifyShareReceived() { notifyListeners("shareReceived", PendingShareStore.descriptor()); }

    @PluginMethod
    public void getPendingShare(PluginCall call) { if (trusted(call)) call.resolve(PendingShareStore.descriptor()); }

    @PluginMethod public void removePendingShareItem(PluginCall call) {
        if (!trusted(call)) return;
        try { PendingShareStore.remove(call.getString("batchId"), call.getString("itemId")); call.resolve(PendingShareStore.descriptor()); }
        catch (Exception e) { call.reject("This share was cancelled or the item was removed.", "SHARE_CANCELLED"); }
    }

    @PluginMethod public void consumePendingShare(PluginCall call) {
        if (!trusted(call)) return;
        // After a successful consume, this disconnects whatever upload is in progress, so that
        // upload's pending write or read throws and it is rejected from its own catch.
        try { PendingShareStore.consume(call.getString("batchId")); if (activeUpload != null) activeUpload.disconnect(); JSObject response = new JSObject(); response.put("consumed", true); call.resolve(response); }
        catch (Exception e) { call.reject("This share was already cancelled.", "SHARE_CANCELLED"); }
    }

    @PluginMethod public void uploadPendingShareItem(PluginCall call) {
        if (!trusted(call)) return;
        String batchId = call.getString("batchId"), itemId = call.getString("itemId");
        // conversationId defaults to an empty string so the check below sees "" rather than null;
        // it is checked on the calling thread before anything is queued.
        String conversationId = call.getString("conversationId", ""), expectedToken = call.getString("expectedToken");
        String expectedScopeId = call.getString("expectedScopeId");
        if (!NativePolicy.validConversationId(conversationId)) { call.reject("Select a conversation.", "INVALID_CONVERSATION"); return; }
        // The server URL is read before queueing, and the background task works only from this
        // value.
        String trustedOrigin = getBridge().getConfig().getServerUrl();
        uploads.execute(() -> {
            HttpURLConnection connection = null; PendingShareStore.Batch batch = null; PendingShareStore.Item item = null;
            try {
                batch = PendingShareStore.requireBatch(batchId); item = PendingShareStore.requireItem(batch, itemId);
                checkIdentity(batch, expectedToken, expectedScopeId);
                // Text items and items without a file end in SHARE_UPLOAD_FAILED through the catch
                // below.
                if (item.file == null || "TEXT".equals(item.kind)) throw new IOException("Not an attachment");
                URI parsed = URI.create(trustedOrigin); String url = new URI(parsed.getScheme(), null, parsed.getHost(), parsed.getPort(), "/api/im/attachments", null, null).toString();
                if (!NativePolicy.sameTrustedOrigin(url, trustedOrigin)) throw new IOException("Untrusted API origin");
                connection = (HttpURLConnection) new URL(url).openConnection(); activeUpload = connection;
                // With redirects off, a 3xx reply comes back as a status and falls into the
                // non-2xx failure below instead of being followed with the bearer token.
                connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000); connection.setReadTimeout(45000);
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Bearer " + expectedToken);
                connection.setRequestProperty("X-Opitor-Scope", expectedScopeId);
                JSObject shareReleaseContext = OpitorAppPlugin.releaseContext(getContext());
                connection.setRequestProperty("X-Opitor-Platform", "android");
                connection.setRequestProperty("X-Opitor-App-Id", shareReleaseContext.getString("applicationId"));
                connection.setRequestProperty("X-Opitor-App-Version", shareReleaseContext.getString("app_version"));
                connection.setRequestProperty("X-Opitor-App-Build", String.valueOf(shareReleaseContext.get("app_build")));
                connection.setRequestProperty("X-Opitor-Release-Channel", shareReleaseContext.getString("release_channel"));
                String boundary = "opitor-" + UUID.randomUUID(); connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // Quotes, CR and LF in the file name become underscores so the name cannot end the
                // header line, e.g. a"b.txt is sent as a_b.txt.
                byte[] prefix = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"conversationId\"\r\n\r\n" + conversationId + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + item.fileName.replace("\"", "_").replace("\r", "_").replace("\n", "_") + "\"\r\nContent-Type: " + item.mimeType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                byte[] suffix = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
                // The body is the prefix, exactly item.size file bytes, then the suffix, and the
                // bytes written must add up to this declared length.
                connection.setFixedLengthStreamingMode(prefix.length + item.size + suffix.length);
                try (OutputStream output = connection.getOutputStream(); InputStream input = new FileInputStream(item.file)) {
                    output.write(prefix); byte[] buffer = new byte[32768]; int read;
                    // Before each 32 KiB chunk, the session identity and the item's presence are
                    // checked again, so clearing the session or removing the item stops the stream
                    // partway.
                    while ((read = input.read(buffer)) != -1) { checkIdentity(batch, expectedToken, expectedScopeId); PendingShareStore.requireItem(batch, itemId); output.write(buffer, 0, read); }
                    checkIdentity(batch, expectedToken, expectedScopeId); output.write(suffix);
                }
                int status = connection.getResponseCode();
                // These statuses clear the batch if it is still the current one and report
                // SESSION_CHANGED instead of a retryable failure.
                if (status == 401 || status == 403 || status == 409) { PendingShareStore.clearIfCurrent(batch); call.reject("Your session, workspace or permission changed.", "SESSION_CHANGED"); return; }
                String versionError = NativePolicy.shareVersionError(status);
                if (versionError != null) {
                    JSObject details = new JSObject();
                    try (InputStream errorStream = connection.getErrorStream()) {
                        if (errorStream != null) {
                            ByteArrayOutputStream error = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int read;
                            while ((read = errorStream.read(buffer)) != -1) {
                                // Caps the error body at 64 KiB. Going past it throws into the
                                // ignored catch, so the version error is still reported without
                                // details.
                                if (error.size() + read > 65536) throw new IOException("Response too large");
                                error.write(buffer, 0, read);
                            }
                            JSONObject raw = new JSONObject(error.toString(StandardCharsets.UTF_8.name()));
                            if (raw.optJSONObject("policy") != null) details.put("policy", raw.getJSONObject("policy"));
                        }
                    } catch (Exception ignored) {
                        // Policy details are optional; the version error is reported either way.
                    }
                    call.reject("Verify the installed application version before sharing.", versionError, details); return;
                }
                // Any other status outside 200–299 is treated as retryable.
                if (status < 200 || status >= 300) { call.reject("Attachment upload failed. You can retry this item.", "SHARE_UPLOAD_FAILED"); return; }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream stream = connection.getInputStream()) {
                    byte[] buffer = new byte[4096]; int read;
                    while ((read = stream.read(buffer)) != -1) { if (bytes.size() + read > 65536) throw new IOException("Response too large"); bytes.write(buffer, 0, read); }
                }
                // Checked again after the response, so a session change or item removal while the
                // server was working is not reported as success.
                checkIdentity(batch, expectedToken, expectedScopeId); PendingShareStore.requireItem(batch, itemId);
                // The success body must be a JSON object; anything else throws and is reported as
                // SHARE_UPLOAD_FAILED.
                call.resolve(new JSObject(bytes.toString(StandardCharsets.UTF_8.name())));
            } catch (Exception e) { call.reject("SESSION_CHANGED".equals(e.getMessage()) ? "The share identity changed." : "Attachment upload failed. You can retry this item.", "SESSION_CHANGED".equals(e.getMessage()) ? "SESSION_CHANGED" : "SHARE_UPLOAD_FAILED"); }
            finally { if (connection != null) connection.disconnect(); activeUpload = null; }
        });
    }

    /**
     * Compares the batch with the session saved on disk and with the token and scope the caller
     * expects. The upload's catch maps an exception whose message is SESSION_CHANGED to that code.
     */
    private void checkIdentity(PendingShareStore.Batch batch, String token, String scopeId) throws Exception {
        PendingShareStore.assertIdentity(batch, ShareSessionStore.load(getContext()), token, scopeId);
    }

    /**
     * Passes only when the activity is MainActivity, it reports isTrustedPage, and the WebView
     * supports WEB_MESSAGE_LISTENER. Otherwise it has already rejected the call, and the caller
     * must just return.
     */
    private boolean trusted(PluginCall call) {
        if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).isTrustedPage() && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return true;
        call.reject("Update Android System WebView and open the application again.", "WEBVIEW_UNSUPPORTED"); return false;
    }
    /**
     * Disconnecting first ends any blocked network I/O; shutdownNow then interrupts the worker and
     * drops queued uploads.
     */
    @Override protected void handleOnDestroy() { if (activeUpload != null) activeUpload.disconnect(); uploads.shutdownNow(); super.handleOnDestroy(); }
}
