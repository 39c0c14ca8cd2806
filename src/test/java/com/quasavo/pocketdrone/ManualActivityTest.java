/*
 * Checks that the manual screen picks its PDF from the default locale. Each call to shownManual
 * builds a fresh ManualActivity and reads the pdfView's text, so the locale has to be set before
 * the build.
 */
package com.quasavo.pocketdrone;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ManualActivityTest {
    /**
     * Captured when the test instance is created and put back after each test, so a changed
     * default locale does not carry into later tests in the same JVM.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private String shownManual() {
        ManualActivity activity = Robolectric.setupActivity(ManualActivity.class);
        return ((TextView) activity.findViewById(R.id.pdfView)).getText().toString();
    }

    @Test
    public void opensTheManualOfTheDeviceLanguage() {
        Locale.setDefault(Locale.ENGLISH);
        assertEquals("manual-en.pdf: 1 pages", shownManual());
        Locale.setDefault(Locale.GERMAN);
        assertEquals("manual-de.pdf: 1 pages", shownManual());
    }
}
