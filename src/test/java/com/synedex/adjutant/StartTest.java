/*
 * Starts the app through the device commands and checks the first load, the notification channel,
 * the four plugins, the bar and background colours, the launch cover, and the watchdog timings.
 * wait commands add up from start, so 19900 and then 100 reach the 20000 ms point where the
 * offline page loads. The last test checks which plugin calls the offline page and other origins
 * may make.
 */
package com.synedex.adjutant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import androidx.core.view.WindowCompat;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class StartTest extends AppTestBase {
  private static final String OFFLINE = "webview load https://localhost/offline.html";

  @Test
  public void startLoadsTheServerWithPluginsChannelAndCover() throws Exception {
    List<String> start = run("start");
    assertEquals("webview load https://localhost:8443", start.get(0));
    assertTrue(printed(start, "log OpitorLaunch: cover attached"));
    // The messages channel exists right after start.
    assertTrue(run("channels").contains("channel messages Messages 4"));
    for (String plugin : new String[] { "OpitorApp", "OpitorShare", "OpitorShareSession", "OpitorLaunch" }) {
      assertNotNull(plugin, device.activity().getBridge().getPlugin(plugin));
    }
    // The default theme asks for light status bar appearance, and the night test below asks for
    // the opposite.
    assertTrue(lightStatusBars());
  }

  @Test
  @Config(qualifiers = "night")
  public void nightThemeGivesDarkBarsAndBackground() throws Exception {
    run("start");
    run("wait 100");
    assertFalse(lightStatusBars());
    Window window = device.activity().getWindow();
    // The night theme also paints the window background with its own colour.
    assertEquals(0xff0e1222, ((ColorDrawable) window.getDecorView().getBackground()).getColor());
  }

  @Test
  public void coverPlaysMotionAndHintAndHideResolvesAfterRemoval() throws Exception {
    run("start");
    List<String> waited = run("wait 3000");
    assertTrue(printed(waited, "first frame"));
    assertTrue(printed(waited, "orb landed"));
    assertTrue(printed(waited, "connecting hint +3000ms"));
    List<String> hide = run("call OpitorLaunch hide");
    int removed = indexOf(hide, "log OpitorLaunch: cover removed");
    // The cover is logged as removed before hide resolves; indexOf gives -1 when a line is
    // missing, which fails this check too.
    assertTrue(hide.toString(), removed >= 0 && removed < indexOf(hide, "OpitorLaunch.hide resolve {}"));
  }

  @Test
  public void hardWatchdogLoadsTheOfflinePageAndItsCommitRemovesTheCover() throws Exception {
    run("start");
    // The offline page loads between 19900 and 20000 ms after start.
    assertFalse(run("wait 19900").contains(OFFLINE));
    assertTrue(run("wait 100").contains(OFFLINE));
    run("commit");
    // Committing the offline page removes the cover within 200 ms.
    assertTrue(printed(run("wait 200"), "cover removed"));
  }

  @Test
  public void offlinePageThatNeverShowsStillRemovesTheCover() throws Exception {
    run("start");
    run("wait 20000");
    // If the offline page never commits, the cover still goes, between 22900 and 23300 ms after
    // start, with the reason logged.
    assertFalse(printed(run("wait 2900"), "cover removed"));
    List<String> late = run("wait 400");
    assertTrue(printed(late, "offline page did not show in time"));
    assertTrue(printed(late, "cover removed"));
  }

  @Test
  public void softWatchdogRevealsFiveSecondsAfterTheServerPageLoaded() throws Exception {
    run("start");
    run("commit");
    run("finish");
    // After commit and finish, the soft watchdog reveals the page between 4900 and 5400 ms later.
    assertFalse(printed(run("wait 4900"), "soft watchdog"));
    List<String> revealed = run("wait 500");
    assertTrue(printed(revealed, "soft watchdog"));
    assertTrue(printed(revealed, "cover removed"));
  }

  @Test
  public void navigationWithoutCommitLoadsTheOfflinePage() throws Exception {
    run("start");
    run("call OpitorLaunch hide");
    run("load https://localhost:8443/next");
    assertFalse(run("wait 19900").contains(OFFLINE));
    // After the cover is hidden, a navigation with no commit still falls back to the offline page
    // at 20000 ms.
    assertTrue(run("wait 100").contains(OFFLINE));
  }

  @Test
  public void commitInTimeCancelsTheNavigationTimeout() throws Exception {
    run("start");
    run("call OpitorLaunch hide");
    run("load https://localhost:8443/next");
    run("wait 1000");
    run("commit");
    // A commit at 1000 ms stops that fallback, so no load follows in the next 20000 ms.
    assertFalse(printed(run("wait 20000"), "webview load"));
  }

  @Test
  public void pagesOfOtherOriginsAreRejected() throws Exception {
    run("start");
    assertTrue(printed(run("wait 20100"), "webview load https://localhost/offline.html"));
    // On the offline page, the OpitorApp, OpitorShare and OpitorShareSession calls are rejected
    // with WEBVIEW_UNSUPPORTED.
    assertTrue(printed(run("call OpitorApp getReleaseConfig"), "reject WEBVIEW_UNSUPPORTED"));
    assertTrue(printed(run("call OpitorShare getPendingShare"), "reject WEBVIEW_UNSUPPORTED"));
    assertTrue(printed(run("call OpitorShareSession clearSession"), "reject WEBVIEW_UNSUPPORTED"));
    run("load https://example.org/");
    // On another origin, even OpitorLaunch.hide is rejected.
    assertTrue(printed(run("call OpitorLaunch hide"), "OpitorLaunch.hide reject UNTRUSTED_ORIGIN"));
  }

  private boolean lightStatusBars() {
    Window window = device.activity().getWindow();
    return WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars();
  }

  /**
   * Returns the first line that starts with prefix, or -1 when there is none.
   */
  private static int indexOf(List<String> lines, String prefix) {
    for (int i = 0; i < lines.size(); i++) {
      if (lines.get(i).startsWith(prefix)) return i;
    }
    return -1;
  }
}
