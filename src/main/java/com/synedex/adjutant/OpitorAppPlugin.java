/*
 * Capacitor plugin that gives the web page notification permission state and requests, device and
 * release details, push availability, a chunked file save through the system document picker, and
 * session cleanup. Every @PluginMethod first calls trusted, which rejects the call unless the host
 * is MainActivity showing a trusted page on a WebView with web message listener support. Saving
 * must run in order: beginSave, the destinationChosen callback, any number of appendSave calls,
 * then finishSave or cancelSave. The save state in picker, output, destination, saveId and written
 * is shared across these synchronized methods, and discard resets it.
 */
package com.synedex.adjutant;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The "notifications" alias declared here is what notificationPermission passes to
 * getPermissionState.
 */
@CapacitorPlugin(
    name = "OpitorApp",
    permissions = {
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class OpitorAppPlugin extends Plugin {
    // Created once in load; its callback settles whichever call is stored in notificationRequest.
    private ActivityResultLauncher<String> notificationPermissionLauncher;
    // At most one permission request is pending; it is non-null from launch until the launcher
    // callback runs.
    private PluginCall notificationRequest;
    // Call waiting for the document picker; it is set in beginSave and cleared in
    // destinationChosen or discard.
    private PluginCall picker;
    // A non-null stream means a save is open; active requires it together with a matching saveId.
    private OutputStream output;
    private Uri destination;
    // Random id handed to the page when a destination opens; appendSave, finishSave and cancelSave
    // must echo it.
    private String saveId;
    // Bytes written so far in the open save, passed to NativePolicy.canAppend before each chunk is
    // written.
    private long written;

    @Override
    public void load() {
        notificationPermissionLauncher = getBridge().registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                // The pending call is taken and cleared first so a new request can start; a result
                // with no pending call is dropped.
                PluginCall call = notificationRequest;
                notificationRequest = null;
                if (call == null) return;
                // A grant records granted-before and clears denied, while a refusal is remembered
                // as denied only when the system would still show a rationale.
                if (granted) {
                    notificationPrefs().edit()
                        .putBoolean("granted-before", true)
                        .putBoolean("denied", false)
                        .apply();
                } else if (
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        getActivity(),
                        Manifest.permission.POST_NOTIFICATIONS
                    )
                ) {
                    notificationPrefs().edit().putBoolean("denied", true).apply();
                }
                // Trust is checked again because the page may have changed while the dialog was
                // open, and the call resolves with freshly computed state rather than the raw
                // grant flag.
                if (trusted(call)) call.resolve(notificationPermission());
            }
        );
    }

    // Holds the granted-before and denied flags and the installation-id.
    private SharedPreferences notificationPrefs() {
        return getContext().getSharedPreferences("opitor-notifications-v1", Context.MODE_PRIVATE);
    }

    // Classifies notification access and, as a side effect, can write preference flags. For
    // example, on Android 14 with the permission not granted, no stored flags, no rationale and a
    // Capacitor state of PROMPT, it returns permission "prompt" with canRequest true, and that
    // branch is the only one that sets canRequest.
    private JSObject notificationPermission() {
        boolean enabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        String permission;
        boolean canRequest = false;
        // Below Android 13 there is no runtime permission, so the answer follows only whether
        // notifications are enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permission = enabled ? "granted" : "denied";
        } else if (
            ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Even with the runtime permission granted, notifications switched off in settings
            // still report "denied".
            permission = enabled ? "granted" : "denied";
            notificationPrefs().edit()
                .putBoolean("granted-before", true)
                .putBoolean("denied", false)
                .apply();
        } else if (
            notificationPrefs().getBoolean("denied", false) ||
            notificationPrefs().getBoolean("granted-before", false) ||
            ActivityCompat.shouldShowRequestPermissionRationale(
                getActivity(),
                Manifest.permission.POST_NOTIFICATIONS
            )
        ) {
            // A past denial, a permission that was granted before and is now missing, or a
            // rationale all count as denied.
            permission = "denied";
        } else if (getPermissionState("notifications") == PermissionState.DENIED) {
            permission = "unknown";
        } else {
            permission = "prompt";
            canRequest = true;
        }
        JSObject result = new JSObject();
        result.put("permission", permission);
        result.put("canRequest", canRequest);
        return result;
    }

    @PluginMethod
    public void getNotificationPermission(PluginCall call) {
        if (!trusted(call)) return;
        try {
            call.resolve(notificationPermission());
        } catch (Exception ignored) {
            call.reject(
                "Unable to read notification permission.",
                "NOTIFICATION_STATE_UNAVAILABLE"
            );
        }
    }

    @PluginMethod
    public void requestNotificationPermission(PluginCall call) {
        if (!trusted(call)) return;
        // Permission dialogs are launched on the UI thread, and trust is checked again there
        // because the page may change before the runnable runs.
        getActivity().runOnUiThread(() -> {
            if (!trusted(call)) return;
            if (notificationRequest != null) {
                call.reject(
                    "A notification permission request is already pending.",
                    "NOTIFICATION_REQUEST_PENDING"
                );
                return;
            }
            JSObject before = notificationPermission();
            // When a dialog cannot be shown, the current state is returned instead of launching
            // anything.
            if (!before.optBoolean("canRequest", false)) {
                call.resolve(before);
                return;
            }
            // Stored before launching so the callback can find it; a failed launch clears it again
            // so later requests are not blocked.
            notificationRequest = call;
            try {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            } catch (Exception ignored) {
                notificationRequest = null;
                call.reject(
                    "Unable to request notification permission.",
                    "NOTIFICATION_REQUEST_FAILED"
                );
            }
        });
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        if (!trusted(call)) return;
        try {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            getActivity().startActivity(intent);
            // Resolves once the settings screen starts, not when the user comes back.
            call.resolve();
        } catch (Exception ignored) {
            call.reject(
                "Open this app's notifications in system settings.",
                "NOTIFICATION_SETTINGS_UNAVAILABLE"
            );
        }
    }

    @PluginMethod
    public synchronized void getNotificationDeviceInfo(PluginCall call) {
        if (!trusted(call)) return;
        String deviceId = notificationPrefs().getString("installation-id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // commit writes synchronously and reports failure, so an id that could not be stored
            // is never returned.
            if (!notificationPrefs()
                .edit()
                .putString("installation-id", deviceId)
                .commit()) {
                call.reject(
                    "Unable to preserve this device's notification history.",
                    "NOTIFICATION_STORAGE_UNAVAILABLE"
                );
                return;
            }
        }
        String appVersion;
        try {
            appVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to the build-time version name if the package lookup fails.
            appVersion = BuildConfig.VERSION_NAME;
        }
        JSObject result = new JSObject();
        result.put("deviceId", deviceId);
        result.put("osVersion", Build.VERSION.RELEASE);
        result.put("appVersion", appVersion);
        call.resolve(result);
    }

    // Rejects the call itself on failure, so callers only need to return when it gives false.
    private boolean trusted(PluginCall call) {
        if (
            !(getActivity() instanceof MainActivity) ||
            !((MainActivity) getActivity()).isTrustedPage() ||
            !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        ) {
            call.reject(
                "Update Android System WebView and open the application again.",
                "WEBVIEW_UNSUPPORTED"
            );
            return false;
        }
        return true;
    }

    // Reads the opitor-release.json asset in 1 KiB chunks, parses it as JSON and merges it with
    // package data; read, parse and lookup failures propagate to the caller.
    static JSObject releaseContext(Context context) throws Exception {
        JSONObject contract;
        try (InputStream input = context.getAssets().open("opitor-release.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) bytes.write(buffer, 0, read);
            contract = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
        }
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // getLongVersionCode exists from Android P onward; older releases use the int versionCode.
        long build = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.getLongVersionCode()
            : info.versionCode;
        String configuredChannel = contract.optString("releaseChannel", "unknown");
        // A package name ending in ".qa" always yields "qa", even in a debug build; otherwise
        // debug builds yield "development", and only release builds use the asset's
        // releaseChannel, defaulting to "unknown".
        String channel = context.getPackageName().endsWith(".qa")
            ? "qa"
            : (BuildConfig.DEBUG ? "development" : configuredChannel);
        JSObject result = new JSObject();
        result.put("platform", "android");
        // Application id and channel are each written under two key spellings.
        result.put("applicationId", context.getPackageName());
        result.put("application_id", context.getPackageName());
        result.put("app_version", info.versionName);
        result.put("app_build", build);
        result.put("release_channel", channel);
        result.put("channel", channel);
        String updateUrl = contract.optString("updateManifestUrl", "");
        // updateUrl is included only when the asset gives a non-empty updateManifestUrl.
        if (!updateUrl.isEmpty()) {
            result.put("updateUrl", updateUrl);
        }
        return result;
    }

    @PluginMethod
    public void getReleaseConfig(PluginCall call) {
        if (!trusted(call)) return;
        try {
            call.resolve(releaseContext(getContext()));
        } catch (Exception ignored) {
            call.reject(
                "Unable to read this application's release configuration.",
                "RELEASE_CONFIG_UNAVAILABLE"
            );
        }
    }

    @PluginMethod
    public void getPushAvailability(PluginCall call) {
        if (!trusted(call)) return;
        // Play services are checked first, so a device without them reports
        // missing-google-services even when Firebase is set up; with them present, an empty
        // FirebaseApp list gives not-configured.
        String reason =
            GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(getContext()) !=
            ConnectionResult.SUCCESS
                ? "missing-google-services"
                : FirebaseApp.getApps(getContext()).isEmpty()
                    ? "not-configured"
                    : "available";
        JSObject result = new JSObject();
        result.put("available", "available".equals(reason));
        result.put("reason", reason);
        call.resolve(result);
    }

    @PluginMethod
    public synchronized void beginSave(PluginCall call) {
        if (!trusted(call)) return;
        // Only one save may be picking or open at a time.
        if (picker != null || output != null) {
            call.reject("Finish or cancel the current save first.", "SAVE_IN_PROGRESS");
            return;
        }
        String requested = call.getString("fileName", "attachment");
        String mime = call.getString("mimeType", "application/octet-stream");
        String safeName = NativePolicy.safeFileName(requested);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // A MIME type is kept only if it is a bare type/subtype of these characters. For example
        // "text/plain" passes, while "text/plain; charset=utf-8" fails on the space, semicolon and
        // equals sign and becomes application/octet-stream.
        intent.setType(mime.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+") ? mime : "application/octet-stream");
        intent.putExtra(Intent.EXTRA_TITLE, safeName);
        // Stored before starting the picker so destinationChosen can match the returning call.
        picker = call;
        try {
            startActivityForResult(call, intent, "destinationChosen");
        } catch (Exception ignored) {
            picker = null;
            call.reject("No system file picker is available.", "FILE_PICKER_UNAVAILABLE");
        }
    }

    @ActivityCallback
    private synchronized void destinationChosen(
        PluginCall call,
        ActivityResult result
    ) {
        Uri selected = result.getData() == null ? null : result.getData().getData();
        // A result for a call that is no longer the pending picker is ignored, for example after
        // discard has already resolved it.
        if (call == null || picker != call) return;
        picker = null;
        // Backing out of the picker resolves with cancelled true rather than rejecting.
        if (result.getResultCode() != Activity.RESULT_OK || selected == null) {
            JSObject response = new JSObject();
            response.put("cancelled", true);
            call.resolve(response);
            return;
        }
        try {
            destination = selected;
            // Mode "wt" truncates any existing content at the chosen document.
            output = getContext().getContentResolver().openOutputStream(selected, "wt");
            // A null stream is treated like an open failure, so discard runs and the call is
            // rejected.
            if (output == null) throw new IOException("No writable destination");
            // A fresh id and a zero byte count mark the start of a new save.
            saveId = UUID.randomUUID().toString();
            written = 0;
            JSObject response = new JSObject();
            response.put("cancelled", false);
            response.put("saveId", saveId);
            call.resolve(response);
        } catch (Exception ignored) {
            discard();
            call.reject("Unable to open the chosen destination.", "FILE_SAVE_FAILED");
        }
    }

    @PluginMethod
    public synchronized void appendSave(PluginCall call) {
        if (!trusted(call) || !active(call)) return;
        String encoded = call.getString("dataBase64", "");
        try {
            // Oversized input is rejected before decoding.
            if (encoded.length() > 349528L) {
                throw new IllegalArgumentException();
            }
            byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
            // Any failure here, including oversized or malformed base64, a policy refusal or a
            // write error, discards the whole save, so the page must begin again with beginSave.
            if (!NativePolicy.canAppend(written, data.length)) {
                throw new IllegalArgumentException();
            }
            output.write(data);
            // The count grows only after a successful write, keeping it equal to the bytes
            // actually handed to the stream.
            written += data.length;
            call.resolve();
        } catch (Exception ignored) {
            discard();
            call.reject("Unable to save this file. Maximum file size is 50 MiB.", "FILE_SAVE_FAILED");
        }
    }

    @PluginMethod
    public synchronized void finishSave(PluginCall call) {
        if (!trusted(call) || !active(call)) return;
        try {
            // State is cleared only after close succeeds; a failing close discards the save and
            // rejects.
            output.close();
            output = null;
            destination = null;
            saveId = null;
            JSObject response = new JSObject();
            response.put("saved", true);
            call.resolve(response);
        } catch (Exception ignored) {
            discard();
            call.reject("Unable to finish saving the file.", "FILE_SAVE_FAILED");
        }
    }

    @PluginMethod
    public synchronized void cancelSave(PluginCall call) {
        if (!trusted(call)) return;
        // Only a matching id discards, and the call resolves either way, so cancelling a stale id
        // is a harmless success.
        if (saveId != null && saveId.equals(call.getString("saveId"))) discard();
        call.resolve();
    }

    private boolean active(PluginCall call) {
        // Rejects when no save is open, when the stream was discarded, or when the id differs.
        if (saveId == null || output == null || !saveId.equals(call.getString("saveId"))) {
            call.reject("This save was cancelled or the account changed.", "SAVE_CANCELLED");
            return false;
        }
        return true;
    }

    @PluginMethod
    public synchronized void clearSession(PluginCall call) {
        if (!trusted(call)) return;
        // Clears any save, pending shares, the share session and shown notifications before
        // touching Firebase.
        discard();
        PendingShareStore.clear();
        ShareSessionStore.clear(getContext());
        NotificationManager notifications =
            (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifications != null) notifications.cancelAll();
        // Without an initialized Firebase app there is no token to delete, so the call resolves at
        // once.
        if (FirebaseApp.getApps(getContext()).isEmpty()) {
            call.resolve();
            return;
        }
        // Stop Firebase from generating a new token automatically.
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        // Whichever finishes first, the token deletion or the timeout, settles the call.
        AtomicBoolean completed = new AtomicBoolean(false);
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable onTimeout = () -> {
            // compareAndSet lets only the first of timeout or completion settle the call. After a
            // timeout the deletion keeps running, but its result is ignored.
            if (!completed.compareAndSet(false, true)) return;
            call.reject(
                "Notification cleanup is waiting for a connection.",
                "PUSH_CLEANUP_PENDING"
            );
        };
        handler.postDelayed(onTimeout, 3000);
        FirebaseMessaging.getInstance()
            .deleteToken()
            .addOnCompleteListener(task -> {
                if (!completed.compareAndSet(false, true)) return;
                // Removes the pending timeout once deletion settles first.
                handler.removeCallbacks(onTimeout);
                if (task.isSuccessful()) {
                    call.resolve();
                } else {
                    call.reject(
                        "Notification registration could not be removed. Retry when connected.",
                        "PUSH_CLEANUP_FAILED"
                    );
                }
            });
    }

    // Resolves a pending picker call as cancelled so the page is not left waiting, ignores close
    // errors, and resets every save field whether or not a stream was open.
    private void discard() {
        if (picker != null) {
            JSObject response = new JSObject();
            response.put("cancelled", true);
            picker.resolve(response);
            picker = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (Exception ignored) {
            }
        }
        output = null;
        destination = null;
        saveId = null;
        written = 0;
    }

    @Override
    protected synchronized void handleOnDestroy() {
        discard();
        super.handleOnDestroy();
    }
}
