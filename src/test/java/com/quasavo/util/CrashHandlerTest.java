/*
 * Checks that the app installs CrashHandler as the default uncaught-exception handler. On a crash,
 * that handler must write the message and the cause into crash.log on external storage, pass the
 * throwable on to the handler it replaced, and show the crash hint in a custom toast.
 */
package com.quasavo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.quasavo.pocketdrone.PocketDroneApplication;
import com.quasavo.pocketdrone.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void crashShowsTheHintAndIsLoggedThenHandedOn() throws Exception {
        // The app set itself up as the process's handler when it was created.
        PocketDroneApplication app = (PocketDroneApplication) RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(appHandler instanceof CrashHandler);
        // A one-element array lets the lambda record the throwable, since a captured local must be
        // effectively final.
        final Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        // The recorder is made the default before init runs again, so the handler CrashHandler
        // passes crashes on to is this recorder.
        CrashHandler.getInstance().init(app);
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("crashed", new RuntimeException("its cause")));
        } finally {
            // Resetting in finally keeps the recorder from staying the process default for later
            // tests, even if the crash handling throws.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }

        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "DroneApp/crash/crash.log").toPath()));
        assertTrue(log.contains("crashed\n") && log.contains("its cause\n"));
        assertEquals("crashed", handedOn[0].getMessage());
        // The toast may be posted from another thread, so this polls up to 500 times at 20 ms,
        // about 10 s, before reading it.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
        }
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.my_toast_text);
        assertEquals(app.getString(R.string.crash_hint), text.getText().toString());
    }
}
