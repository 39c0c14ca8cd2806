// Stand-in for the PDF viewer library's default scroll handle (com.github.barteksc.pdfviewer.c.a_2); the stand-in
// PDFView shows no pages to scroll, so it only takes the handle.
package com.github.barteksc.pdfviewer.c;

import android.content.Context;

public class a_2 {
    public a_2(Context context) {
    }
}
