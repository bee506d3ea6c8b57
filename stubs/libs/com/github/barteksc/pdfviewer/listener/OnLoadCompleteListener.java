// Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer), which is not served here: pages are drawn with android.graphics.pdf.PdfRenderer.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
