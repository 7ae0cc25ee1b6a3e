/*
 * Checks the launcher activity as a whole under Robolectric and provides three helpers the other
 * tests share. startGame launches whatever activity the manifest names, await drains the main
 * looper until a condition holds, and engineCalls reads back the CocoJNI log. The tests cover the
 * view set up at start, the path taken with cocojava.mCustomInApp set, and the order in which
 * touches, pause and resume reach the engine.
 */
package com.velsavio.nativeJNI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    // starts the launcher activity that the manifest names, as Android would
    static ActivityController<? extends Activity> startGame() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launch intent, so the tests follow whichever
        // activity is declared there.
        Class<? extends Activity> game = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, postCreate, resume and visible, so onResume has already run
        // when this returns.
        return Robolectric.buildActivity(game, launch).setup();
    }

    // the GL thread and the owned-items loader run beside the UI thread: idle it until done holds
    static void await(Callable<Boolean> done) throws Exception {
        // At most 500 rounds with 10 ms sleeps, about 5 seconds, before the test fails.
        for (int i = 0; i < 500; i++) {
            // Runs tasks posted to the main looper, such as ResponseHandler's Runnables and
            // runOnUiThread work, before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    // what the engine stand-in was told, in order
    static List<String> engineCalls() {
        List<String> calls = new ArrayList<>();
        // Each entry is the call name followed by its arguments, for example MtouchesBegin[5,
        // 10.0, 20.0].
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CocoJNI")) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void startsFromTheLauncherWithItsGlViewAndAsksTheMarket() throws Exception {
        InAppActivity game = (InAppActivity) startGame().get();
        ViewGroup content = game.findViewById(android.R.id.content);
        assertSame(game.mGLView, content.getChildAt(0));
        // This flag in the activity's own preferences is expected once start-up with billing has
        // run; the next test expects it to be absent when mCustomInApp is set.
        assertTrue(game.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
    }

    @Test
    public void customInAppStartsStopsAndIsDestroyedWithoutBilling() throws Exception {
        // mCustomInApp is static, so it is reset in finally, or later tests would also start
        // without billing.
        cocojava.mCustomInApp = true;
        try {
            Activity game = startGame().pause().stop().destroy().get();
            assertFalse(game.getPreferences(Context.MODE_PRIVATE).contains("db_initialized"));
        } finally {
            cocojava.mCustomInApp = false;
        }
    }

    private static MotionEvent touch(int action, float... xys) {
        // xys holds x,y pairs and each pair makes one pointer; with integer division, an odd
        // trailing value is ignored.
        int count = xys.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids 5, 9, 13 and so on differ from the indexes 0, 1, 2, so the expected
            // calls show that the view passes ids, not indexes.
            properties[i].id = 5 + 4 * i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xys[2 * i];
            coords[i].y = xys[2 * i + 1];
        }
        // Both times are 0, there is no meta or button state, precision is 1 on each axis, and
        // device, edge flags, source and flags are all 0.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesPauseAndResumeReachTheEngineWithTheirIdsAndCoordinates() throws Exception {
        ActivityController<? extends Activity> controller = startGame();
        // Waiting for the first MonResume and then clearing the log leaves only the calls this
        // test causes.
        await(() -> engineCalls().contains("MonResume[]"));
        ShadowLog.clear();

        ClearGLSurfaceView view = ((InAppActivity) controller.get()).mGLView;
        // The pointer index sits above ACTION_POINTER_INDEX_SHIFT, which is 8, so 1 << 8 = 256
        // marks index 1, the second finger, as the one going down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        // Only the second pointer, id 9 at (30, 40), is reported as beginning.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 10, 20, 31, 41));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22));
        // A cancel reports every pointer at once, in arrays, as a move does.
        view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 13, 23, 33, 43));
        // Pausing and then resuming must add exactly MonPause and MonResume after the touches.
        controller.pause().resume();

        await(() -> engineCalls().contains("MonResume[]"));
        assertEquals(Arrays.asList(
                "MtouchesBegin[5, 10.0, 20.0]",
                "MtouchesBegin[9, 30.0, 40.0]",
                "MtouchesEnd[9, 31.0, 41.0]",
                "MtouchesMove[[5], [11.0], [21.0]]",
                "MtouchesEnd[5, 12.0, 22.0]",
                "MtouchesCancel[[5, 9], [13.0, 33.0], [23.0, 43.0]]",
                "MonPause[]",
                "MonResume[]"), engineCalls());
    }
}
