/*
 * Hosts the Capacitor web app and keeps the window colors in step with the page. It also feeds
 * page-load events to a launch cover and to a 20 s navigation timeout. onCreate sets up the splash
 * screen and plugins before the bridge exists, then installs a pre-draw listener and a WebView
 * client. That client's callbacks update trustedPage, arm or clear the timeout, and pass page
 * signals to the cover. The timeout runnable and the two timeout helpers share the
 * navigationPending flag. launchCover() hands the cover out only while it is showing.
 */
package com.synedex.adjutant;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.PluginHandle;

public class MainActivity extends BridgeActivity {
  private static final long NAVIGATION_TIMEOUT_MS = 20_000;
  private static final int PAGE_LIGHT = 0xfff2f4f9;
  private static final int PAGE_DARK = 0xff0e1222;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private OpitorLaunchCover launchCover;
  private boolean navigationPending;
  /**
   * Volatile, so a read from another thread sees the latest value written by the page callbacks.
   */
  private volatile boolean trustedPage;
  /**
   * Acts only while navigationPending is still set, so a run left over after
   * clearNavigationTimeout does nothing. A real timeout replaces the stalled load with the error
   * page.
   */
  private final Runnable navigationTimeout = () -> {
    if (bridge == null || !navigationPending) return;
    navigationPending = false;
    loadOfflinePage();
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Both the splash screen and the plugins must be in place before super.onCreate builds the
    // bridge; bridge can still be null afterwards, which skips all WebView setup below.
    SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
    registerPlugin(OpitorAppPlugin.class);
    registerPlugin(OpitorSharePlugin.class);
    registerPlugin(OpitorShareSessionPlugin.class);
    registerPlugin(OpitorLaunchPlugin.class);
    super.onCreate(savedInstanceState);
    PendingShareStore.receive(this, getIntent(), () -> runOnUiThread(this::notifyShareReceived));
    if (bridge == null) return;
    bridge.getWebView().removeJavascriptInterface("androidBridge");
    updateTrustedPage(bridge.getWebView().getUrl());

    createNotificationChannel();
    // Night mode gets light bar icons (lightBars false); any other mode gets dark icons on light
    // bars.
    boolean systemDark =
        (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
        .setAppearanceLightStatusBars(!systemDark);
    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
        .setAppearanceLightNavigationBars(!systemDark);

    applyStartupBackground();
    bridge.getWebView().setBackgroundColor(getColor(R.color.opitor_background));
    launchCover = OpitorLaunchCover.show(this, splashScreen);
    // Keep the window background in step with the page's light or dark status bars.
    getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(() -> {
      followPageTheme();
      return true;
    });
    // Tracks trusted pages, the navigation timeout and the launch cover's page signals.
    bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        updateTrustedPage(url);
        super.onPageStarted(view, url, favicon);
        // Only a start on the server origin after the cover has gone gets the 20 s timeout. Any
        // other start cancels a pending one, so the error page or another origin is not cut off.
        if (trustedPage && !launchCoverShowing()) armNavigationTimeout();
        else clearNavigationTimeout();
      }

      @Override
      public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        // The first visible commit already counts as arrival, so the timeout stops here rather
        // than waiting for the load to finish.
        clearNavigationTimeout();
        pageVisible(url, false);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        clearNavigationTimeout();
        pageVisible(url, true);
      }
    });
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    WindowInsetsControllerCompat controller =
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    // The status-bar appearance is read before super and written back after it, so a configuration
    // change keeps the look the page last set.
    boolean lightBars = controller.isAppearanceLightStatusBars();
    super.onConfigurationChanged(newConfig);
    controller.setAppearanceLightStatusBars(lightBars);
  }

  private void followPageTheme() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return;
    View decor = getWindow().getDecorView();
    // While the cover shows, its own idea of the page theme wins; afterwards the current
    // status-bar flag decides between PAGE_LIGHT and PAGE_DARK.
    boolean lightPage = launchCoverShowing()
        ? launchCover.pageLightStatusBars()
        : WindowCompat.getInsetsController(getWindow(), decor).isAppearanceLightStatusBars();
    int color = lightPage ? PAGE_LIGHT : PAGE_DARK;
    Drawable background = decor.getBackground();
    // This runs before every frame, so the color is set only when it differs, avoiding a
    // background reset on each draw.
    if (!(background instanceof ColorDrawable) || ((ColorDrawable) background).getColor() != color) {
      decor.setBackgroundColor(color);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stored so that later getIntent calls return this newer intent instead of the launch one.
    setIntent(intent);
    PendingShareStore.receive(this, intent, () -> runOnUiThread(this::notifyShareReceived));
  }

  private void notifyShareReceived() {
    if (bridge == null) return;
    PluginHandle handle = bridge.getPlugin("OpitorShare");
    if (handle != null && handle.getInstance() instanceof OpitorSharePlugin) {
      ((OpitorSharePlugin) handle.getInstance()).notifyShareReceived();
    }
  }

  public boolean isTrustedPage() {
    return trustedPage;
  }

  OpitorLaunchCover launchCover() {
    // Returns null once the cover is gone, so callers must check before using it.
    return launchCoverShowing() ? launchCover : null;
  }

  private boolean launchCoverShowing() {
    return launchCover != null && launchCover.isShowing();
  }

  void loadOfflinePage() {
    if (bridge == null) return;
    // Stopping first keeps the stalled load from replacing the error page; with no error URL
    // configured the load is simply stopped.
    bridge.getWebView().stopLoading();
    String errorUrl = bridge.getErrorUrl();
    if (errorUrl != null) bridge.getWebView().loadUrl(errorUrl);
  }

  private void pageVisible(String url, boolean loaded) {
    if (!launchCoverShowing()) return;
    // A URL matching the server origin is a site page, for example finished when loaded is true.
    // Otherwise a URL on the error page's origin counts as the local page; anything else is
    // ignored.
    if (NativePolicy.sameTrustedOrigin(url, bridge.getConfig().getServerUrl())) {
      if (loaded) launchCover.sitePageFinished();
      else launchCover.sitePageCommitted();
    } else if (bridge.getErrorUrl() != null
        && NativePolicy.sameTrustedOrigin(url, bridge.getErrorUrl())) {
      launchCover.localPageShown();
    }
  }

  private void applyStartupBackground() {
    int background = getColor(R.color.opitor_background);
    getWindow().getDecorView().setBackgroundColor(background);
    // Before API 35 the status bar gets its own color; from 35 on, followPageTheme handles the
    // window background instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) getWindow().setStatusBarColor(background);
  }

  private void updateTrustedPage(String url) {
    trustedPage = NativePolicy.sameTrustedOrigin(url, bridge.getConfig().getServerUrl());
  }

  private void createNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // Channel id "messages" at high importance exists only from Android O on; creating it again
      // on each launch reuses the same id.
      NotificationChannel channel = new NotificationChannel(
          "messages",
          getString(R.string.notification_channel),
          NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription(getString(R.string.notification_channel_description));
      if (manager != null) manager.createNotificationChannel(channel);
    }
  }

  private void armNavigationTimeout() {
    navigationPending = true;
    // Removing first keeps a single pending timeout, so each new start restarts the full 20 s.
    handler.removeCallbacks(navigationTimeout);
    handler.postDelayed(navigationTimeout, NAVIGATION_TIMEOUT_MS);
  }

  private void clearNavigationTimeout() {
    navigationPending = false;
    handler.removeCallbacks(navigationTimeout);
  }

  @Override
  public void onDestroy() {
    clearNavigationTimeout();
    // Releases the cover and drops the pending timeout so neither acts on a destroyed activity.
    if (launchCover != null) launchCover.release();
    super.onDestroy();
  }
}
