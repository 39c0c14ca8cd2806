/*
 * Shows the instruction manual as a PDF, chosen from the app's assets by device language. onCreate
 * maps the default locale's language code to a manual file, falls back to the English file for any
 * language not listed, and loads that file into the layout's PDFView with a default scroll handle.
 */
package com.quasavo.pocketdrone;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.util.Locale;

public class ManualActivity extends Activity {
    private PDFView pdfView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual);
        String manualFile;

        // Locale.getLanguage returns only the language code, such as "ja" or "zh", so region
        // variants of one language all map to the same file.
        String language = Locale.getDefault().getLanguage();
        Log.w("ManualActivity", "##language=" + language);
        // the "elanselfie" variant ships its own manuals
        if ("global".equals("elanselfie")) {
            if (language.equals("zh")) {
                manualFile = "elanselfie_manual-zh.pdf";
            } else {
                manualFile = "elanselfie_manual-en.pdf";
            }
        } else if (language.equals("ja")) {
            manualFile = "manual-ja.pdf";
        } else if(language.equals("zh")) {
            manualFile = "manual-zh.pdf";
        } else if (language.equals("de")) {
            manualFile = "manual-de.pdf";
        } else if (language.equals("ru")) {
            manualFile = "manual-ru.pdf";
        } else if (language.equals("fr")) {
            manualFile = "manual-fr.pdf";
        } else if (language.equals("pt")) {
            manualFile = "manual-pt.pdf";
        } else if (language.equals("es")) {
            manualFile = "manual-es.pdf";
        } else if (language.equals("it")) {
            manualFile = "manual-it.pdf";
        } else {
            manualFile = "manual-en.pdf";
        }
        pdfView = (PDFView)findViewById(R.id.pdfView);
        // The file is loaded by asset name, so every name chosen above must exist in the app's
        // assets.
        pdfView.fromAsset(manualFile).a(true).scrollHandle(new DefaultScrollHandle(this)).load();
    }
}
