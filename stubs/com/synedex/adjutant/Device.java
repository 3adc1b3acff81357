package com.synedex.adjutant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Device stand-in: the phone's part that Robolectric lacks. It plays the System WebView (its
 * package, WEB_MESSAGE_LISTENER, the page's messages and page events), the permission dialog, the
 * file picker, other apps' activities and a sharing app, and reads the commands of the start (see
 * README) one at a time through run(). It is no part of the app.
 */
public final class Device {
  static final String SHARED_FILES = "com.synedex.adjutant.stubs.files";
  private static final Pattern LOG_LINE = Pattern.compile("[VDIWEA]/(Opitor\\w*): (.*)");
  private static Device current;

  private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
  private final Set<String> answered = ConcurrentHashMap.newKeySet();
  private ActivityController<MainActivity> controller;
  private ShadowActivity.PermissionsRequest shownDialog;
  private ShadowActivity.PermissionsRequest dialog;
  private Intent picker;
  private int callbacks;
  private boolean screenOpened;

  public Device() {
    current = this;
    StringBuilder pending = new StringBuilder();
    ShadowLog.stream = new PrintStream(new OutputStream() {
      @Override public synchronized void write(int b) {
        if (b != '\n') {
          pending.append((char) b);
          return;
        }
        Matcher line = LOG_LINE.matcher(pending);
        if (line.matches()) print("log " + line.group(1) + ": " + line.group(2));
        pending.setLength(0);
      }
    }, true);
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.200";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // Frames run as device time passes, not all at once when the looper idles.
    ShadowChoreographer.setPaused(true);
    Robolectric.setupContentProvider(SharedFiles.class, SHARED_FILES);
  }

  /** Runs one command of the start and gives back the lines it printed. */
  public List<String> run(String command) throws Exception {
    int from = lines.size();
    execute(command.trim().split(" ", 3));
    synchronized (lines) {
      return new ArrayList<>(lines.subList(from, lines.size()));
    }
  }

  public MainActivity activity() {
    return controller.get();
  }

  private void execute(String[] words) throws Exception {
    switch (words[0]) {
      case "start":
        Intent launch = words.length > 1 && words[1].equals("share")
            ? shareIntent(words[2].split(" "))
            : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setClassName(context(), MainActivity.class.getName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        awaitShare(launch);
        break;
      case "call":
        String[] method = words[2].split(" ", 2);
        call(words[1], method[0], method.length > 1 ? method[1] : "{}");
        break;
      case "load":
        WebView page = webView();
        ((SystemWebView) Shadow.extract(page)).navigate(words[1]);
        client().onPageStarted(page, words[1], null);
        pass(0);
        break;
      case "commit":
        client().onPageCommitVisible(webView(), webView().getUrl());
        pass(0);
        break;
      case "finish":
        client().onPageFinished(webView(), webView().getUrl());
        pass(0);
        break;
      case "wait":
        pass(Long.parseLong(words[1]));
        break;
      case "share":
        Intent share = shareIntent(Arrays.copyOfRange(words, 1, words.length));
        controller.newIntent(share);
        awaitShare(share);
        break;
      case "dialog":
        answerDialog(words[1].equals("grant"));
        break;
      case "pick":
        answerPicker(words[1]);
        break;
      case "channels":
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        for (NotificationChannel channel : manager.getNotificationChannels()) {
          print("channel " + channel.getId() + " " + channel.getName() + " " + channel.getImportance());
        }
        break;
      default:
        print("unknown command " + words[0]);
    }
  }

  /** The page posts a call as Capacitor's bridge script does, and waits for its reply. */
  private void call(String plugin, String method, String options) throws Exception {
    String callbackId = "cb" + ++callbacks;
    JSONObject message = new JSONObject()
        .put("callbackId", callbackId)
        .put("pluginId", plugin)
        .put("methodName", method)
        .put("options", new JSONObject(options))
        .put("type", "message");
    Uri page = Uri.parse(String.valueOf(webView().getUrl()));
    Uri origin = Uri.parse(page.getScheme() + "://" + page.getEncodedAuthority());
    screenOpened = false;
    WebMessages.listener.onPostMessage(webView(), new WebMessageCompat(message.toString()), origin, true,
        new JavaScriptReplyProxy() {
          @Override public void postMessage(String reply) { reply(reply); }
          @Override public void postMessage(byte[] reply) {}
        });
    // Up to 30 s of device time, in real time too, for the plugin threads and the network; a
    // system screen that the call opened ends the wait 200 ms later.
    for (int step = 0, screenSteps = 0; step < 3000 && screenSteps < 20 && !answered.contains(callbackId)
        && !keptAlive(callbackId); step++) {
      pass(10);
      Thread.sleep(10);
      if (screenOpened) screenSteps++;
    }
    pass(0);
  }

  private boolean keptAlive(String callbackId) {
    PluginCall saved = activity().getBridge().getSavedCall(callbackId);
    return saved != null && saved.isKeptAlive();
  }

  private void reply(String json) {
    try {
      JSONObject reply = new JSONObject(json);
      String name = reply.getString("pluginId") + "." + reply.getString("methodName");
      if (reply.getBoolean("success")) {
        print(name + " resolve " + (reply.has("data") ? reply.get("data") : "{}"));
      } else {
        JSONObject error = reply.getJSONObject("error");
        JSONObject data = error.optJSONObject("data");
        print(name + " reject " + error.optString("code") + ": " + error.optString("message")
            + (data == null || data.length() == 0 ? "" : " " + data));
      }
      answered.add(reply.getString("callbackId"));
    } catch (Exception unreadable) {
      print("unreadable reply " + json);
    }
  }

  /** Lets device time pass in 10 ms steps, showing the system screens that the app opens. */
  private void pass(long millis) {
    for (long passed = 0; passed < millis; passed += 10) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, millis - passed)));
      screens();
    }
    shadowOf(Looper.getMainLooper()).idle();
    screens();
  }

  private void screens() {
    if (controller == null) return;
    ShadowActivity activity = shadowOf(activity());
    ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
    if (request != null && request != shownDialog) {
      shownDialog = dialog = request;
      screenOpened = true;
      for (String permission : request.requestedPermissions) {
        print("dialog " + permission.substring(permission.lastIndexOf('.') + 1));
      }
    }
    Intent started;
    while ((started = activity.getNextStartedActivity()) != null) {
      // The permission dialog is shown as "dialog PERMISSION" above.
      if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) continue;
      screenOpened = true;
      if (Intent.ACTION_CREATE_DOCUMENT.equals(started.getAction())) picker = started;
      StringBuilder line = new StringBuilder("started " + started.getAction());
      if (started.getType() != null) line.append(" type ").append(started.getType());
      Bundle extras = started.getExtras();
      if (extras != null) {
        for (String key : extras.keySet()) line.append(' ').append(key).append('=').append(extras.get(key));
      }
      print(line.toString());
    }
  }

  private void answerDialog(boolean grant) {
    if (dialog == null) {
      print("no dialog");
      return;
    }
    String[] permissions = dialog.requestedPermissions;
    int[] results = new int[permissions.length];
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (grant) {
      shadowOf(activity().getApplication()).grantPermissions(permissions);
    } else {
      // After a denial the system asks the app to show its rationale before asking again.
      shadowOf(activity().getApplication()).denyPermissions(permissions);
      for (String permission : permissions) {
        shadowOf(context().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
      }
    }
    int code = dialog.requestCode;
    dialog = null;
    activity().onRequestPermissionsResult(code, permissions, results);
    pass(0);
  }

  private void answerPicker(String path) throws IOException {
    if (picker == null) {
      print("no picker");
      return;
    }
    Intent request = picker;
    picker = null;
    if (path.equals("cancel")) {
      shadowOf(activity()).receiveResult(request, Activity.RESULT_CANCELED, null);
    } else {
      File document = new File(path).getAbsoluteFile();
      document.getParentFile().mkdirs();
      document.createNewFile();
      shadowOf(activity()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
    }
    pass(0);
  }

  /** A sharing app's intent: "text TEXT", or "MIME PATH..." offered as content:// URIs. */
  private static Intent shareIntent(String[] words) {
    Intent intent = new Intent(Intent.ACTION_SEND).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    if (words[0].equals("text")) {
      return intent.setType("text/plain")
          .putExtra(Intent.EXTRA_TEXT, String.join(" ", Arrays.copyOfRange(words, 1, words.length)));
    }
    String[] paths = String.join(" ", Arrays.copyOfRange(words, 1, words.length)).split(" ");
    ArrayList<Uri> streams = new ArrayList<>();
    for (String path : paths) {
      streams.add(new Uri.Builder().scheme("content").authority(SHARED_FILES)
          .path(new File(path).getAbsolutePath()).build());
    }
    intent.setType(words[0]);
    if (streams.size() == 1) return intent.putExtra(Intent.EXTRA_STREAM, streams.get(0));
    return intent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
  }

  /** The app copies shared files off the main thread; this waits, up to 5 s, until they are in. */
  private void awaitShare(Intent intent) throws InterruptedException {
    if (!Intent.ACTION_SEND.equals(intent.getAction()) && !Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
      pass(0);
      return;
    }
    for (int step = 0; step < 500 && !PendingShareStore.descriptor().has("batchId"); step++) {
      Thread.sleep(10);
    }
    Thread.sleep(50);
    // The app hands the batch to the main thread, which runs it after the frames that are due.
    pass(50);
  }

  private Context context() {
    return org.robolectric.RuntimeEnvironment.getApplication();
  }

  private WebView webView() {
    return activity().getBridge().getWebView();
  }

  private WebViewClient client() {
    return ((ShadowWebView) Shadow.extract(webView())).getWebViewClient();
  }

  private void print(String line) {
    lines.add(line);
    System.out.println(line);
  }

  /** The System WebView's features: the message listener that Capacitor's bridge needs. */
  @Implements(WebViewFeature.class)
  public static final class WebViewFeatures {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
      return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
  }

  /** Keeps the listener that Capacitor registers, through which the page's calls arrive. */
  @Implements(WebViewCompat.class)
  public static final class WebMessages {
    static WebViewCompat.WebMessageListener listener;

    @Implementation
    public static void addWebMessageListener(
        WebView webView, String name, Set<String> origins, WebViewCompat.WebMessageListener added) {
      if ("androidBridge".equals(name)) listener = added;
    }
  }

  /** A plain service worker controller; Robolectric has no WebView provider to give one. */
  @Implements(ServiceWorkerController.class)
  public static final class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /**
   * Prints each URL that the app or Capacitor loads and reports its page start to the client, as
   * a System WebView does; also prints the replies sent through JavaScript.
   */
  @Implements(WebView.class)
  public static final class SystemWebView extends ShadowWebView {
    @RealObject private WebView view;

    @Implementation
    @Override
    protected void loadUrl(String url) {
      current.print("webview load " + url);
      super.loadUrl(url);
      new Handler(Looper.getMainLooper()).post(() -> {
        WebViewClient client = getWebViewClient();
        if (client != null) client.onPageStarted(view, url, null);
      });
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      super.evaluateJavascript(script, callback);
      String prefix = "window.Capacitor.fromNative(";
      if (script.startsWith(prefix)) current.reply(script.substring(prefix.length(), script.length() - 1));
    }

    void navigate(String url) {
      super.loadUrl(url);
    }
  }

  /** The sharing app's files, with the display name and size that it offers. */
  public static final class SharedFiles extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
      File file = new File(uri.getPath());
      MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
      cursor.addRow(new Object[] { file.getName(), file.length() });
      return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
  }
}
