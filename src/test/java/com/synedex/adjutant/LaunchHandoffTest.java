/*
 * Drives LaunchHandoff with a scheduler that records each task and its delay instead of running
 * it, and a Cover that logs every call it gets. Each test fires the recorded timers by hand and
 * checks the exact order of cover calls. This makes timing deterministic: a hint or watchdog
 * happens only when fire is called with its delay constant.
 */
package com.synedex.adjutant;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LaunchHandoffTest {
  private final List<Runnable> timers = new ArrayList<>();
  private final List<Long> delays = new ArrayList<>();
  private final List<String> cover = new ArrayList<>();
  private final LaunchHandoff handoff = new LaunchHandoff((task, delayMs) -> {
    timers.add(task);
    delays.add(delayMs);
    // Cancelling swaps the task for a no-op in place, so a cancelled timer does nothing when fired
    // and the timers and delays lists stay aligned by index.
    return () -> timers.set(timers.indexOf(task), () -> {});
  }, new LaunchHandoff.Cover() {
    @Override public void dissolve(boolean offlinePage) { cover.add("dissolve " + offlinePage); }
    @Override public void motionNeeded() { cover.add("motion"); }
    @Override public void showConnecting() { cover.add("connecting"); }
    @Override public void loadOfflinePage() { cover.add("offline"); }
    @Override public void note(String evidence) {}
  });

  @Test
  public void hideBeforeTheMotionWaitsForItsEnd() {
    handoff.begin();
    handoff.requestHide(false);
    assertEquals(List.of("motion"), cover);
    handoff.motionEnded();
    assertEquals(List.of("motion", "dissolve false"), cover);
  }

  @Test
  public void connectingHintDueDuringTheMotionShowsWhenItEnds() {
    handoff.begin();
    // The hint's timer firing during the motion produces no cover call yet; motionEnded delivers
    // it.
    fire(LaunchHandoff.CONNECTING_HINT_MS);
    assertEquals(List.of(), cover);
    handoff.motionEnded();
    assertEquals(List.of("connecting"), cover);
  }

  @Test
  public void hardWatchdogRevealsACommittedPage() {
    handoff.begin();
    handoff.motionEnded();
    // Once the site page has committed, the hard watchdog reveals it as a site page, with dissolve
    // false.
    handoff.sitePageCommitted();
    fire(LaunchHandoff.HARD_WATCHDOG_MS);
    assertEquals(List.of("dissolve false"), cover);
  }

  @Test
  public void offlinePageIsRevealedAsLocalAfterTheFallback() {
    handoff.begin();
    handoff.motionEnded();
    // With no commit, the hard watchdog leads to the offline load and the fallback timer then
    // dissolves with true, in that order.
    fire(LaunchHandoff.HARD_WATCHDOG_MS);
    fire(LaunchHandoff.OFFLINE_FALLBACK_MS);
    assertEquals(List.of("offline", "dissolve true"), cover);
  }

  private void fire(long delayMs) {
    // lastIndexOf picks the most recently scheduled timer with that delay.
    timers.get(delays.lastIndexOf(delayMs)).run();
  }
}
