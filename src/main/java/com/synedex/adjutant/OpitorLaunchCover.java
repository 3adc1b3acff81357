/*
 * Draws a full-screen launch cover on top of the activity's decor view and lets a LaunchHandoff
 * decide when to move it, show a hint, switch to the offline page or fade it out. The cover has a
 * ring, an orb on a rotating orbit frame and a "connecting" hint. show() attaches the cover, hooks
 * its first drawn frame and, if given, the SplashScreen exit, then starts the handoff. Page events
 * reach the handoff through hide and the sitePage/localPage methods, and the handoff calls back
 * through the Cover methods. Delayed work runs on one main-looper handler, and remove() clears it,
 * detaches the view, restores the page's status bar look and resolves waiting hide calls.
 */
package com.synedex.adjutant;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

final class OpitorLaunchCover implements LaunchHandoff.Cover {

    private static final String TAG = "OpitorLaunch";

    /**
     * Geometry below is given in units of 2.5 dp, so ORB_X_UNITS of 18 places the orb 45 dp right
     * of the ring centre.
     */
    private static final float UNIT_DP = 2.5f;
    private static final int ICON_DP = 288;
    private static final int HINT_TOP_DP = 104;

    /**
     * Orb and ring offsets are measured from the centre of the square icon area, in units;
     * negative Y is upward.
     */
    private static final float ORB_X_UNITS = 18f;
    private static final float ORB_Y_UNITS = -24f;
    private static final float ORB_TILE_UNITS = 50f;
    private static final float RING_Y_UNITS = -6f;
    private static final float START_ANGLE = -120f;
    private static final float START_SCALE = 0.55f;

    private static final long MOTION_MS = 400L;
    private static final long MOTION_WITHOUT_SPLASH_MS = 2500L;
    private static final long HINT_FADE_MS = 200L;
    private static final long DISSOLVE_MS = 260L;
    private static final long LOCAL_PAGE_FADE_MS = 150L;
    private static final long FADE_IN_MS = 120L;

    private final Activity activity;
    private final boolean animationsOff;
    private final boolean coverLightBars;
    private final FrameLayout root;
    private final FrameLayout orbit;
    private final ImageView orb;
    private final TextView hint;

    /**
     * Both the cover's own runnables and the handoff's timers are posted here, so a single
     * removeCallbacksAndMessages(null) cancels all of them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LaunchHandoff handoff;
    private final long createdAt = SystemClock.uptimeMillis();
    /**
     * hide calls from the page wait here until the cover is actually removed.
     */
    private final List<PluginCall> pendingCalls = new ArrayList<>();
    /**
     * Held as one instance so startMotion can cancel exactly this fallback with removeCallbacks.
     */
    private final Runnable motionWithoutSplash = () -> startMotion("no-splash");
    /**
     * Kept as a field so remove() can unregister the same listener it registered in show().
     */
    private final ViewTreeObserver.OnPreDrawListener barsGuard = this::keepCoverStatusBar;

    /**
     * Null means the page never set a status bar look different from the cover's while the cover
     * was up.
     */
    private Boolean pageLightStatusBars;
    private boolean firstFrameSeen;
    @Nullable private AnimatorSet motion;
    private boolean motionStarted;
    private boolean removed;
    private boolean siteCommittedLogged;
    private boolean siteFinishedLogged;

    private OpitorLaunchCover(Activity host) {
        activity = host;
        animationsOff = animationsOff(host);
        // Light status bar icons unless the night theme is active.
        coverLightBars = (host.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            != Configuration.UI_MODE_NIGHT_YES;

        float dp = host.getResources().getDisplayMetrics().density;
        int icon = Math.round(ICON_DP * dp);

        root = new FrameLayout(host);
        root.setBackgroundColor(host.getColor(R.color.opitor_background));
        // Being clickable, the cover takes touches so they do not reach the page underneath while
        // it shows.
        root.setClickable(true);
        root.setFocusable(false);
        root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        ImageView ring = new ImageView(host);
        ring.setScaleType(ImageView.ScaleType.FIT_XY);
        ring.setImageResource(R.drawable.opitor_launch_ring);
        ring.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(ring, new FrameLayout.LayoutParams(icon, icon, Gravity.CENTER));

        // The orbit turns about the ring's centre; the orb sits on it by margins.
        orbit = new FrameLayout(host);
        orbit.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // At density 1 the pivot is (144, 129): the icon centre moved up 15 px to the ring's
        // centre.
        orbit.setPivotX(icon / 2f);
        orbit.setPivotY(icon / 2f + RING_Y_UNITS * UNIT_DP * dp);
        root.addView(orbit, new FrameLayout.LayoutParams(icon, icon, Gravity.CENTER));

        // At density 1 the orb tile is 125 px, giving leftMargin round(144 + 45 - 62.5) = 127 and
        // topMargin round(144 - 60 - 62.5) = 22.
        int tile = Math.round(ORB_TILE_UNITS * UNIT_DP * dp);
        orb = new ImageView(host);
        orb.setScaleType(ImageView.ScaleType.FIT_XY);
        orb.setImageResource(R.drawable.opitor_launch_aide_orb);
        orb.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams orbPlace = new FrameLayout.LayoutParams(tile, tile, Gravity.TOP | Gravity.LEFT);
        orbPlace.leftMargin = Math.round(icon / 2f + ORB_X_UNITS * UNIT_DP * dp - tile / 2f);
        orbPlace.topMargin = Math.round(icon / 2f + ORB_Y_UNITS * UNIT_DP * dp - tile / 2f);
        orbit.addView(orb, orbPlace);

        // The orb starts invisible; with animations on it also starts at the turned, shrunk pose
        // that startMotion animates from.
        orb.setAlpha(0f);
        if (!animationsOff) {
            orbit.setRotation(START_ANGLE);
            // The orb is turned opposite to the orbit so the two rotations cancel and the orb
            // stays upright while its position sweeps around the ring.
            orb.setRotation(-START_ANGLE);
            orb.setScaleX(START_SCALE);
            orb.setScaleY(START_SCALE);
        }

        hint = new TextView(host);
        hint.setText(R.string.connecting);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        hint.setTextColor(host.getColor(R.color.opitor_muted));
        hint.setGravity(Gravity.CENTER_HORIZONTAL);
        hint.setAlpha(0f);
        root.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // The hint's top margin is half the root height plus 104 dp, so it sits 104 dp below the
        // centre; for an 800 px root at density 1 that is 504. The inequality check avoids
        // requesting a new layout on every pass.
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) hint.getLayoutParams();
            int margin = Math.round(HINT_TOP_DP * dp) + ((bottom - top) / 2);
            if (params.topMargin != margin) {
                params.topMargin = margin;
                hint.setLayoutParams(params);
            }
        });

        // The handoff gets a scheduler that posts on this cover's handler and returns a Runnable
        // that cancels the post.
        handoff = new LaunchHandoff((task, delayMs) -> {
            handler.postDelayed(task, delayMs);
            return () -> handler.removeCallbacks(task);
        }, this);
    }

    static OpitorLaunchCover show(Activity host, @Nullable SplashScreen splashScreen) {
        OpitorLaunchCover cover = new OpitorLaunchCover(host);
        ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
        // Added straight to the decor view so it covers the whole window, above the activity
        // content.
        decor.addView(cover.root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // barsGuard stays registered for every frame until remove().
        cover.root.getViewTreeObserver().addOnPreDrawListener(cover.barsGuard);
        // One-shot listener: it unregisters itself and then reports the first frame.
        cover.root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                cover.root.getViewTreeObserver().removeOnPreDrawListener(this);
                cover.firstFrame();
                return true;
            }
        });
        if (splashScreen != null) {
            // The system splash stays up until the cover has been laid out, so no uncovered frame
            // shows between them.
            splashScreen.setKeepOnScreenCondition(() -> !cover.root.isLaidOut());
            // The splash is removed at once instead of animating out, and the cover's motion takes
            // over.
            splashScreen.setOnExitAnimationListener(provider -> {
                provider.remove();
                cover.log("launch screen handed over");
                cover.startMotion("launch-screen-gone");
            });
        }
        cover.handoff.begin();
        cover.log("cover attached" + (cover.animationsOff ? " (animations off)" : ""));
        return cover;
    }

    boolean isShowing() { return !removed; }

    /** The status bar appearance the page asked for while the cover was up, else the cover's. */
    boolean pageLightStatusBars() { return pageLightStatusBars != null ? pageLightStatusBars : coverLightBars; }

    /**
     * Once the cover is gone the call resolves at once; otherwise it waits in pendingCalls until
     * remove() resolves it.
     */
    void hide(PluginCall call) {
        if (removed) {
            call.resolve();
            return;
        }
        pendingCalls.add(call);
        log("web ready");
        handoff.requestHide(false);
    }

    void sitePageCommitted() {
        if (removed) return;
        // The log flags only stop repeated log lines; the handoff is told on every call.
        if (!siteCommittedLogged) log("site page visible");
        siteCommittedLogged = true;
        handoff.sitePageCommitted();
    }

    void sitePageFinished() {
        if (removed) return;
        if (!siteFinishedLogged) log("site page loaded");
        siteFinishedLogged = true;
        handoff.sitePageFinished();
    }

    void localPageShown() {
        if (removed) return;
        log("offline page");
        handoff.localPageShown();
    }

    private void firstFrame() {
        if (firstFrameSeen) return;
        firstFrameSeen = true;
        ViewGroup decor = (ViewGroup) root.getParent();
        // Anything added to the decor view after the cover would draw over it, so the cover is
        // moved back to the last child.
        if (decor != null && decor.getChildAt(decor.getChildCount() - 1) != root) {
            root.bringToFront();
            log("first frame (cover raised above the system bar backgrounds)");
        } else {
            log("first frame");
        }
        // If neither the splash nor the handoff starts the motion, it starts 2.5 s after the first
        // frame.
        handler.postDelayed(motionWithoutSplash, MOTION_WITHOUT_SPLASH_MS);
    }

    private void startMotion(String reason) {
        // Motion runs at most once, and starting it cancels the 2.5 s fallback.
        if (motionStarted || removed) return;
        motionStarted = true;
        handler.removeCallbacks(motionWithoutSplash);

        // Animators start on the next animation frame, after the current layout and draw.
        root.postOnAnimation(() -> {
            log("motion start (" + reason + ")");
            Runnable landed = () -> {
                // The removed check keeps motionEnded from reaching the handoff after the cover is
                // gone.
                if (removed) return;
                log("orb landed");
                handoff.motionEnded();
            };
            if (animationsOff) {
                // With animations off the orb only fades in over 150 ms and then reports landing.
                orb.animate().alpha(1f).setDuration(150L).setInterpolator(new PathInterpolator(0.2f, 0.8f, 0.2f, 1.0f))
                    .withEndAction(landed).start();
                return;
            }

            // The array holds a flag the lambda can change; the set's end listener and the
            // watchdog below both call onceLanded, and only the first reports.
            final boolean[] landedOnce = {false};
            Runnable onceLanded = () -> {
                if (landedOnce[0]) return;
                landedOnce[0] = true;
                landed.run();
            };

            // The second control point above 1 makes the turn and the growth overshoot slightly
            // before settling.
            PathInterpolator ease = new PathInterpolator(0.34f, 1.25f, 0.64f, 1.0f);
            ObjectAnimator rotate = ObjectAnimator.ofFloat(orbit, View.ROTATION, START_ANGLE, 0f);
            ObjectAnimator counter = ObjectAnimator.ofFloat(orb, View.ROTATION, -START_ANGLE, 0f);
            ObjectAnimator pop = ObjectAnimator.ofFloat(orb, View.SCALE_X, START_SCALE, 1f);
            ObjectAnimator popY = ObjectAnimator.ofFloat(orb, View.SCALE_Y, START_SCALE, 1f);
            for (ObjectAnimator animator : new ObjectAnimator[] { rotate, counter, pop, popY }) {
                animator.setDuration(MOTION_MS);
                animator.setInterpolator(ease);
            }
            // The fade-in takes 120 ms, so the orb is fully visible early in the 400 ms motion.
            ObjectAnimator appear = ObjectAnimator.ofFloat(orb, View.ALPHA, 0f, 1f);
            appear.setDuration(FADE_IN_MS);
            appear.setInterpolator(new PathInterpolator(0.34f, 1.0f, 0.64f, 1.0f));

            motion = new AnimatorSet();
            motion.playTogether(rotate, counter, pop, popY, appear);
            motion.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) { onceLanded.run(); }
            });
            motion.start();
            // A frozen animator must not be able to strand the startup on the cover.
            float speed = Math.max(1f, durationScale(activity));
            // With a duration scale of 1 (or below 1) the watchdog fires after 650 ms; at scale 2
            // it fires after 1050 ms.
            handler.postDelayed(onceLanded, Math.round(MOTION_MS * speed) + 250);
        });
    }

    @Override public void motionNeeded() { startMotion("reveal-due"); }

    @Override public void note(String message) { log(message); }

    @Override public void showConnecting() {
        if (removed) return;
        log("connecting hint");
        hint.animate().alpha(1f).setDuration(HINT_FADE_MS).setInterpolator(new PathInterpolator(0.2f, 0.8f, 0.2f, 1.0f)).start();
    }

    @Override public void loadOfflinePage() {
        // Only a MainActivity host can load the offline page; any other host ignores the request.
        if (!(activity instanceof MainActivity host)) return;
        log("hard watchdog: nothing committed, offline page");
        host.loadOfflinePage();
    }

    @Override public void dissolve(boolean offlinePage) {
        if (removed) return;
        log("dissolve" + (offlinePage ? " (offline page)" : ""));
        // Touches go through to the page during the fade rather than being blocked until removal.
        root.setClickable(false);
        hint.animate().cancel();
        // The offline page fades out faster and without the zoom.
        root.animate()
            .alpha(0f)
            .scaleX(offlinePage || animationsOff ? 1f : 1.08f)
            .scaleY(offlinePage || animationsOff ? 1f : 1.08f)
            .setDuration(offlinePage ? LOCAL_PAGE_FADE_MS : DISSOLVE_MS)
            .setInterpolator(new PathInterpolator(0.4f, 0.0f, 1.0f, 1.0f))
            .withLayer()
            .withEndAction(this::remove)
            .start();
    }

    /** Drops pending calls unresolved and removes the cover at once. */
    void release() {
        // The list is cleared first so that remove() resolves none of the waiting calls.
        pendingCalls.clear();
        handler.removeCallbacksAndMessages(null);
        if (!removed) remove();
    }

    private void remove() {
        if (removed) return;
        // removed is set before the animator is cancelled, so the end callback that cancel
        // triggers finds the cover removed and does not call motionEnded.
        removed = true;
        // Our own Runnables and the handoff's timers all die with the cover.
        handler.removeCallbacksAndMessages(null);
        if (motion != null) motion.cancel();
        root.getViewTreeObserver().removeOnPreDrawListener(barsGuard);
        ViewGroup decor = (ViewGroup) root.getParent();
        if (decor != null) decor.removeView(root);
        // The page's own status bar appearance comes back.
        if (pageLightStatusBars != null) insetsController().setAppearanceLightStatusBars(pageLightStatusBars);
        log("cover removed");
        // Waiting hide calls resolve only after the view has left the window.
        for (PluginCall call : pendingCalls) call.resolve();
        pendingCalls.clear();
    }

    /** While the cover shows, the status bar follows the cover; the page's choice is kept for later. */
    private boolean keepCoverStatusBar() {
        // Returning true always lets the frame draw; the guard only corrects the status bar look.
        if (removed) return true;
        WindowInsetsControllerCompat insets = insetsController();
        boolean appearLight = insets.isAppearanceLightStatusBars();
        // A look different from the cover's is taken as the page's request: it is saved in
        // pageLightStatusBars and the cover's look is set back.
        if (appearLight != coverLightBars) {
            pageLightStatusBars = appearLight;
            insets.setAppearanceLightStatusBars(coverLightBars);
        }
        return true;
    }

    private WindowInsetsControllerCompat insetsController() {
        return WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
    }

    private void log(String message) {
        // Each line carries the milliseconds since the cover was constructed.
        Log.i(TAG, message + " +" + (SystemClock.uptimeMillis() - createdAt) + "ms");
    }

    private static float durationScale(Activity host) {
        // Falls back to 1 when the setting is absent.
        return Settings.Global.getFloat(host.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
    }

    private static boolean animationsOff(Activity host) {
        // From API 26 the animator switch is checked directly; otherwise a zero duration scale
        // counts as animations off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) return true;
        return durationScale(host) == 0f;
    }
}
