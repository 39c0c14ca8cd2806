// Stand-in for the PDF viewer library's default scroll handle (com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle);
// the stand-in PDFView shows no pages to scroll, so it only takes the handle.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

public class DefaultScrollHandle {
    public DefaultScrollHandle(Context context) {
    }
}
