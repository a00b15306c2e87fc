/*
 * Hosts a native game session on a fixed 1280x720 SurfaceView. It forwards touch, on-screen
 * control and Escape input to the native library, and mutes audio whenever audio focus is lost. A
 * session starts only when the library has loaded, the activity is resumed and the surface exists.
 * It runs on its own worker thread, which blocks in runLiveNative until the game returns. Pausing,
 * losing the surface or exiting asks the session to stop. The worker then releases the handle,
 * stores a report in shared preferences and hands control back to the UI thread, which either
 * restarts, finishes or shows that the game ended.
 */
package dev.miveno.nativehost;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * Every field is read and written only on the main thread. The one exception is the worker thread
 * in startIfReady, which touches no fields directly and reports back through runOnUiThread.
 */
public final class GameActivity extends Activity implements SurfaceHolder.Callback {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TouchRouter touch = new TouchRouter();
    private SurfaceView surface;
    private TextView status;
    private GameControlView controls;
    private AudioManager audioManager;
    private AudioFocusRequest audioFocus;
    /**
     * Holds the last audio focus result, so that a session created later starts with the matching
     * mute state.
     */
    private boolean audioGranted;
    private boolean runtimeReady;
    private boolean wantsRun;
    /**
     * Stays true from surfaceCreated until surfaceDestroyed; startIfReady needs it because the
     * native side renders into this surface.
     */
    private boolean surfaceReady;
    private boolean exiting;
    /**
     * Set when a session is created and cleared only on the UI thread after the worker has
     * released it. While it is true, startIfReady refuses to create a second session.
     */
    private boolean running;

    /**
     * Native session handle, or 0 when there is none; every native call below is guarded by a
     * check for 0.
     */
    private long session;
    private long firstVisible;

    /** Starts the session when possible and shows the loading state every half second. */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // Returning without reposting ends the polling chain; onResume starts a new chain.
            if (!wantsRun || isFinishing() || isDestroyed()) return;
            // Retries a start that startIfReady skipped earlier, for example when
            // createSessionNative returned 0.
            if (!running) startIfReady();
            if (session != 0) {
                try {
                    JSONObject state = new JSONObject(statusNative(session));
                    // The status JSON decides the message. With presented_frames 0 the game is
                    // still starting; with frames shown but the last one 3000 ms old (over 2500)
                    // it is loading; otherwise the text is cleared.
                    if (state.optLong("presented_frames") == 0) {
                        status.setText(getString(R.string.ui_preparing_the_game_the_first_launch_can_ta_9d11b));
                    } else if (state.optLong("last_frame_age_ms") > 2500) {
                        status.setText(getString(R.string.ui_loading_game_content_b6921));
                    } else {
                        status.setText("");
                    }
                    // An empty message hides the overlay entirely instead of leaving a blank box.
                    status.setVisibility(status.length() == 0 ? View.GONE : View.VISIBLE);
                } catch (Exception e) {
                    status.setText(getString(R.string.ui_could_not_read_session_status_901cc));
                    status.setVisibility(View.VISIBLE);
                }
            }
            // Reposts itself every 500 ms for as long as the guard at the top passes.
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Records the grant state and, if a session exists, mutes it on loss and unmutes it on gain.
     */
    private void audioFocus(boolean gain) {
        audioGranted = gain;
        if (session != 0) audioMutedNative(session, !gain);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
            // Makes the hardware volume keys adjust music volume, which matches the
            // CONTENT_TYPE_MUSIC attributes below.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioFocus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setOnAudioFocusChangeListener(change -> audioFocus(change == AudioManager.AUDIOFOCUS_GAIN))
                .build();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Legacy immersive flags for API levels below R; hideBars uses the insets controller on R
        // and later.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff000000);
        setContentView(root);
        // Posted so that the window is attached before its insets controller is requested.
        root.post(this::hideBars);

        surface = new SurfaceView(this) {
            @Override protected void onMeasure(int wSpec, int hSpec) {
                // Measures the view at the width and height returned by TouchRouter.fit for the
                // available space, so the fixed buffer is scaled to that size.
                int[] size = TouchRouter.fit(MeasureSpec.getSize(wSpec), MeasureSpec.getSize(hSpec));
                setMeasuredDimension(size[0], size[1]);
            }
        };
        root.addView(surface, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        // The render buffer stays at 1280x720 whatever size the view is laid out at.
        surface.getHolder().setFixedSize(1280, 720);
        surface.getHolder().addCallback(this);
        surface.setOnTouchListener((view, event) -> {
            // While the on-screen controls are in playing mode, surface touches are swallowed and
            // any routed gesture is cancelled.
            if (controls != null && controls.playing()) {
                touch.cancel();
                return true;
            }
            TouchRouter.Event pointer = null;
            int action = event.getActionMasked();
            int index = event.getActionIndex();
            // Only ACTION_DOWN begins a gesture; ACTION_POINTER_DOWN has no branch, so extra
            // fingers are ignored.
            if (action == MotionEvent.ACTION_DOWN) {
                pointer = touch.down(
                    event.getPointerId(index),
                        event.getX(index), event.getY(index), view.getWidth(), view.getHeight());
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Moves follow only the pointer id that TouchRouter holds as active. If that
                // pointer has vanished from the event, the gesture is cancelled.
                int activeIndex = event.findPointerIndex(touch.active());
                pointer = activeIndex >= 0
                        ? touch.move(touch.active(),
                        event.getX(activeIndex), event.getY(activeIndex), view.getWidth(), view.getHeight())
                        : touch.cancel();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                pointer = touch.up(event.getPointerId(index),
                        event.getX(index), event.getY(index), view.getWidth(), view.getHeight());
            } else if (action == MotionEvent.ACTION_CANCEL) {
                pointer = touch.cancel();
            }
            if (pointer != null && session != 0) {
                // Passes the router's output to the game. Events that arrive while no session
                // exists are dropped.
                pointerNative(session, pointer.kind, pointer.x, pointer.y);
            }
            return true;
        });
        status = new TextView(this);
        status.setTextColor(0xffffffff);
        status.setBackgroundColor(0x88000000);
        status.setPadding(16, 8, 16, 8);
        root.addView(status, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        controls = new GameControlView(this, (kind, code, action) -> {
            // Input of kind 3 first cancels any routed surface gesture before the control event is
            // forwarded.
            if (kind == 3) touch.cancel();
            return session != 0 && gameInputNative(session, kind, code, action);
        }, this::showPause);
        root.addView(controls, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        // If loading fails, runtimeReady stays false. onResume then never sets wantsRun, so no
        // session or polling can start.
        try {
            System.loadLibrary("miveno_native_host");
            runtimeReady = true;
        } catch (LinkageError error) {
            status.setText(error.toString());
            wantsRun = false;
            finish();
        }
    }

    /** Sends an Escape key press and release to the game. */
    private void escape() {
        // Sends a press (action 1) followed by a release (action 0) of key code 27.
        if (session == 0) return;
        gameInputNative(session, 0, 27, 1);
        gameInputNative(session, 0, 27, 0);
    }

    private void showPause() {
        // When the control layout editor is open, Back only cancels the edit and no dialog
        // appears.
        if (controls.cancelEdit()) return;
        boolean wasPlaying = controls.playing();
        controls.setPlaying(false);
        // Escape is sent only if the controls were in playing mode; every resume path sends it
        // again in that case.
        if (wasPlaying) escape();
        // The dialog cannot be cancelled, so an item must be chosen. The second item has no
        // branch, which leaves the controls out of playing mode so that touches reach the game
        // through the pointer path.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ui_ravendroid_b77d3))
                .setItems(new String[] {
                                getString(R.string.ui_resume_game_a6329),
                                getString(R.string.ui_touch_menus_805ee),
                                getString(R.string.ui_configure_controls_d0cf0),
                                getString(R.string.ui_edit_button_layout_edaa6),
                                getString(R.string.ui_return_to_launcher_2a9bb) },
                        (dialog, item) -> {
                    if (item == 0) {
                        controls.resumePlaying(wasPlaying);
                        if (wasPlaying) escape();
                    } else if (item == 2) {
                        ControlPreferences.show(this, () -> {
                            controls.reload();
                            controls.resumePlaying(wasPlaying);
                            if (wasPlaying) escape();
                        });
                    } else if (item == 3) {
                        controls.edit(() -> {
                            controls.resumePlaying(wasPlaying);
                            if (wasPlaying) escape();
                        });
                    } else if (item == 4) {
                        exitToLauncher();
                    }
                })
                .setCancelable(false).show();
    }

    @Override public void onBackPressed() {
        showPause();
    }

    private void exitToLauncher() {
        // The exiting flag makes repeated calls harmless.
        if (exiting) return;
        exiting = true;
        wantsRun = false;
        handler.removeCallbacks(poll);
        touch.cancel();
        if (controls != null) controls.releaseAll();
        // With no session to wait for, the activity finishes at once.
        if (session == 0 && !running) {
            finish();
            return;
        }
        status.setText(R.string.ui_returning_to_launcher);
        status.setVisibility(View.VISIBLE);
        // Otherwise it only asks the session to stop. The worker's UI callback sees exiting and
        // calls finish once the native side has returned.
        if (session != 0) stopSessionNative(session);
    }

    private void hideBars() {
        // Older versions rely on the legacy flags set in onCreate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        getWindow().setDecorFitsSystemWindows(false);
        WindowInsetsController controller = getWindow().getInsetsController();
        if (controller != null) {
            controller.hide(WindowInsets.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus) {
            hideBars();
            return;
        }
        touch.cancel();
        // A kind-3 pointer event at 0,0 is sent to the game, and held on-screen controls are
        // released.
        if (session != 0) pointerNative(session, 3, 0, 0);
        if (controls != null && controls.playing()) controls.releaseAll();
    }

    @Override protected void onResume() {
        super.onResume();
        // Audio focus is requested again on every resume; it is abandoned in onPause.
        audioFocus(audioManager.requestAudioFocus(audioFocus)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        wantsRun = runtimeReady && !exiting;
        // Removes any pending poll first, so that two repeating chains never run at once.
        handler.removeCallbacks(poll);
        if (wantsRun) handler.post(poll);
    }

    @Override protected void onPause() {
        audioFocus(false);
        audioManager.abandonAudioFocusRequest(audioFocus);
        wantsRun = false;
        handler.removeCallbacks(poll);
        touch.cancel();
        if (controls != null) controls.releaseAll();
        // The stop is asynchronous. session and running stay set until the worker finishes, so a
        // quick resume waits in poll until the UI callback restarts the session.
        if (session != 0) stopSessionNative(session);
        super.onPause();
    }

    @Override protected void onDestroy() {
        handler.removeCallbacks(poll);
        if (session != 0) stopSessionNative(session);
        super.onDestroy();
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startIfReady();
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        touch.cancel();
        if (controls != null) controls.releaseAll();
        // The Surface passed to runLiveNative becomes invalid here, so the session is told to
        // stop.
        if (session != 0) stopSessionNative(session);
    }

    private void startIfReady() {
        // Every precondition must hold. running prevents a second session while the previous
        // worker still owns its handle.
        if (!runtimeReady || !wantsRun || !surfaceReady || running || exiting || isFinishing()) return;
        long id = createSessionNative();
        // A 0 handle means no session could be created yet; the status text says it is waiting for
        // the previous one, and poll retries every 500 ms.
        if (id == 0) {
            status.setText(R.string.ui_waiting_for_the_previous_native_session_to_4b552);
            return;
        }
        session = id;
        audioMutedNative(id, !audioGranted);
        running = true;
        firstVisible = 0;
        if (controls != null) controls.setPlaying(false);
            // The Surface is read on the UI thread before the worker starts, because the worker
            // must not touch views.
            Surface target = surface.getHolder().getSurface();
            // commit() writes synchronously, so pending=true is on disk before any native work
            // begins. If the process dies mid-session, that flag and this report are left behind.
            getSharedPreferences("MainActivity", MODE_PRIVATE).edit()
                    .putBoolean("pending", true)
                    .putString("lastReport", getString(R.string.ui_preparing_native_game_session_529e8)).commit();
            // The worker gets a 16 MiB stack for the native game loop, and it owns the session
            // handle until it releases it.
            Thread worker = new Thread(null, () -> {
            String report = getString(R.string.ui_the_native_game_thread_ended_unexpectedly_a3c86);
            boolean stopped = false;
            boolean completed = false;
            try {
                try {
                    File unityDirectory = NativeAssets.prepareUnity(this);
                    File progressLog = new File(getFilesDir(), "native-progress.log");
                    // A stop requested during asset preparation skips the launch entirely.
                    if (new JSONObject(statusNative(id)).optBoolean("stopped")) {
                        report = getString(R.string.ui_the_game_session_was_stopped_before_starti_fea94);
                    } else {
                        // Opening without append truncates the progress log, and sync flushes it,
                        // so the native side starts from an empty file.
                        try (FileOutputStream initialProgress = new FileOutputStream(progressLog)) {
                            initialProgress.getFD().sync();
                        }
                        // runLiveNative blocks until the game returns. Its string is stored after
                        // a header line with the version name, device and Android version.
                        report = "RavenDroid " + BuildConfig.VERSION_NAME + "\n" + Build.MANUFACTURER + " "
                            + Build.MODEL + " Android " + Build.VERSION.RELEASE + " API "
                                + Build.VERSION.SDK_INT + "\nTest=unity-live-surface\n"
                                + runLiveNative(id, target,
                                unityDirectory.getAbsolutePath(), progressLog.getAbsolutePath(),
                                new File(getFilesDir(), "game.data").getAbsolutePath());
                    }
                } catch (Exception | LinkageError error) {
                    report = getString(R.string.ui_game_session_error_cc8c3) + error;
                }
                try {
                    // Read after the run, this flag tells whether the session ended because it was
                    // asked to stop (pause, surface loss, exit) rather than by itself.
                    stopped = new JSONObject(statusNative(id)).optBoolean("stopped");
                } catch (Exception ignored) {}
                completed = true;
            } finally {
                try {
                    // The report is only stored when the worker did not die with an unexpected error.
                    if (completed) {
                        getSharedPreferences("MainActivity", MODE_PRIVATE).edit()
                                .putBoolean("pending", false).putString("lastReport", report).commit();
                    }
                } finally {
                    // The handle is released whether or not the report was stored.
                    releaseSessionNative(id);
                }
            }
            // A final copy, because the lambda cannot capture the reassigned stopped variable.
            boolean wasStopped = stopped;
            runOnUiThread(() -> {
                // Clearing session and running on the UI thread is what lets startIfReady create a
                // new session.
                session = 0;
                running = false;
                if (isFinishing() || isDestroyed()) return;
                if (exiting) {
                    finish();
                    return;
                }
                // A stopped session is restarted when conditions allow, since startIfReady checks
                // wantsRun and surfaceReady again. A session that ended by itself stops polling
                // and shows the ended message.
                if (wasStopped) startIfReady(); else {
                    wantsRun = false;
                    status.setText(R.string.ui_the_game_session_ended_return_to_the_launc_1c13d);
                    status.setVisibility(View.VISIBLE);
                }
            });
        }, "RavenLiveOwner", 16 * 1024 * 1024);
        worker.start();
    }

    /**
     * Returns a new session handle, or 0 when none can be created.
     */
    private static native long createSessionNative();
    private static native boolean pointerNative(long id, int kind, int x, int y);
    private static native String runLiveNative(long id, Surface surface, String unityDirectory, String progressPath, String dataPath);
    private static native String statusNative(long id);
    private static native void releaseSessionNative(long id);
    private static native void stopSessionNative(long id);
    private static native boolean gameInputNative(long id, int kind, int code, int action);
    private static native void audioMutedNative(long id, boolean muted);
}
