// Stand-in for the PDF viewer library's PDFView (com.github.barteksc.pdfviewer), a renderer that is not served here:
// it opens the asset it is given, checks that it is a PDF and shows its name and page count as text; a missing or
// broken asset shows the failure.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends TextView {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes the asset to show; the returned configurator loads it. */
    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public class Configurator {
        private final String assetName;
        private boolean option;
        private DefaultScrollHandle scrollHandle;

        Configurator(String assetName) {
            this.assetName = assetName;
        }

        /** One of the configurator's boolean options (the library has several), under its obfuscated name. */
        public Configurator a(boolean option) {
            this.option = option;
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        /** Loads the asset: shows its page count, or the failure when it is missing or no PDF. */
        public void load() {
            try (InputStream in = getContext().getAssets().open(assetName)) {
                String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
                if (!text.startsWith("%PDF-")) {
                    throw new IOException("not a PDF");
                }
                Matcher pages = Pattern.compile("/Type\\s*/Page\\b").matcher(text);
                int count = 0;
                while (pages.find()) {
                    count++;
                }
                setText(assetName + ": " + count + " pages");
            } catch (IOException e) {
                Log.e("PDFView", "cannot load " + assetName, e);
                setText(assetName + ": " + e);
            }
        }
    }
}
