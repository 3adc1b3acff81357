package com.synedex.adjutant;

/**
 * Decision state for hiding the launch cover. Timers run through the injected scheduler and
 * all visible effects go through the cover, so when to hide is decided in one place.
 */
final class LaunchHandoff {
  interface Cancellable { void cancel(); }

  interface Scheduler { Cancellable schedule(Runnable task, long delayMs); }

  interface Cover {
    /** Remove the cover; the flag tells whether a local page is what gets revealed. */
    void dissolve(boolean offlinePage);

    /** A hide was requested before the cover motion ran: start it. */
    void motionNeeded();

    /** The page is slow: show the connecting state. */
    void showConnecting();

    void loadOfflinePage();

    void note(String evidence);
  }

  /** Delay before the connecting state is shown. */
  static final long CONNECTING_HINT_MS = 3000;

  /** Delay after the site page finished loading with no hide signal. */
  static final long SOFT_WATCHDOG_MS = 5000;

  /** Absolute limit after begin(). */
  static final long HARD_WATCHDOG_MS = 20000;

  /** Time the offline page gets to show before the cover hides anyway. */
  static final long OFFLINE_FALLBACK_MS = 3000;

  private final Scheduler scheduler;
  private final Cover cover;

  private Cancellable connecting;
  private Cancellable hard;
  private Cancellable soft;
  private Cancellable offline;

  private boolean begun;
  private boolean connectingDue;
  private boolean motionDone;
  private boolean hideRequested;
  private boolean localPage;
  private boolean siteCommitted;
  private boolean dissolving;

  LaunchHandoff(Scheduler scheduler, Cover cover) {
    this.scheduler = scheduler;
    this.cover = cover;
  }

  // Starts the connecting hint timer and the absolute watchdog, once.
  void begin() {
    // Later calls do nothing, so the two timers are never scheduled twice.
    if (begun) return;
    begun = true;
    connecting = scheduler.schedule(() -> {
      connecting = null;
      // A hide under way makes the hint pointless. Before the motion ends the hint is only marked
      // due, and motionEnded shows it.
      if (hideRequested || dissolving) return;
      if (motionDone) cover.showConnecting();
      else connectingDue = true;
    }, CONNECTING_HINT_MS);
    hard = scheduler.schedule(this::hardWatchdog, HARD_WATCHDOG_MS);
  }

  // The cover motion finished; a connecting hint that came due meanwhile is shown now.
  void motionEnded() {
    if (motionDone) return;
    motionDone = true;
    if (connectingDue && !hideRequested && !dissolving) cover.showConnecting();
    connectingDue = false;
    maybeDissolve();
  }

  // A signal that the cover may go; the dissolve waits for the motion to end.
  void requestHide(boolean localErrorPage) {
    if (dissolving) return;
    // This flag is sticky: once any request reports the local page, the dissolve reveals it as
    // local.
    localPage = localPage || localErrorPage;
    boolean firstRequest = !hideRequested;
    hideRequested = true;
    cancel(connecting);
    connecting = null;
    connectingDue = false;
    // Only the first request asks for the motion, and only if it has not ended yet.
    if (firstRequest && !motionDone) cover.motionNeeded();
    maybeDissolve();
  }

  // A site page became visible.
  void sitePageCommitted() { siteCommitted = true; }

  // A site page finished loading: start the soft watchdog unless a hide is already under way.
  void sitePageFinished() {
    siteCommitted = true;
    // The soft != null check keeps a second finish from starting a second watchdog.
    if (hideRequested || dissolving || soft != null) return;
    soft = scheduler.schedule(() -> {
      soft = null;
      if (hideRequested || dissolving) return;
      cover.note("soft watchdog: no signal 5 s after the page loaded");
      requestHide(false);
    }, SOFT_WATCHDOG_MS);
  }

  // The local error page is showing.
  void localPageShown() { requestHide(true); }

  /** True once the dissolve started; everything after it is ignored. */
  boolean isDissolving() { return dissolving; }

  boolean isHideRequested() { return hideRequested; }

  private void hardWatchdog() {
    hard = null;
    if (hideRequested || dissolving) return;
    if (siteCommitted) {
      cover.note("hard watchdog: page committed but slow, reveal");
      requestHide(false);
      return;
    }
    // No site page was committed within 20 s, so the offline page loads. The cover hides 3 s later
    // even if that page never reports itself.
    cover.loadOfflinePage();
    offline = scheduler.schedule(() -> {
      offline = null;
      cover.note("offline page did not show in time");
      requestHide(true);
    }, OFFLINE_FALLBACK_MS);
  }

  private void maybeDissolve() {
    // This needs both a hide request and the ended motion, in either order. The flag is set before
    // the callback, so reentrant calls return early.
    if (!hideRequested || !motionDone || dissolving) return;
    dissolving = true;
    cancel(connecting);
    cancel(hard);
    cancel(soft);
    cancel(offline);
    connecting = null;
    hard = null;
    soft = null;
    offline = null;
    cover.dissolve(localPage);
  }

  private static void cancel(Cancellable task) {
    if (task != null) task.cancel();
  }
}
