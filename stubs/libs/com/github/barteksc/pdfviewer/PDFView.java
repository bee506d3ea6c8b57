// Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer), which is not served here: pages are drawn with android.graphics.pdf.PdfRenderer.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows one page of a PDF file at a time. Where PdfRenderer cannot run (no native renderer), the pages are
 * counted from the file's page objects and left blank, so paging still works.
 */
public class PDFView extends ImageView {
    private static final String TAG = "PDFView";

    private PdfRenderer renderer;
    private ParcelFileDescriptor descriptor;
    private OnPageChangeListener onPageChangeListener;
    private int pageCount;
    private int currentPage = -1;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCurrentPage() {
        return Math.max(currentPage, 0);
    }

    public void jumpTo(int page) {
        page = Math.max(0, Math.min(page, pageCount - 1));
        if (page == currentPage || pageCount == 0) return;
        currentPage = page;
        showPage(page);
        if (onPageChangeListener != null) onPageChangeListener.onPageChanged(page, pageCount);
    }

    private void showPage(int index) {
        if (renderer == null) {
            setImageBitmap(null);
            return;
        }
        PdfRenderer.Page page = renderer.openPage(index);
        // Each page is rendered alone into a bitmap twice its size in points, which this ImageView
        // then scales; AndroidPdfViewer instead draws its pages through its own Pdfium binding, in
        // a view that scrolls from page to page.
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();
        setImageBitmap(bitmap);
    }

    private void open(File file, OnLoadCompleteListener onLoadCompleteListener, OnPageChangeListener onPageChangeListener) {
        close();
        this.onPageChangeListener = onPageChangeListener;
        currentPage = -1;
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            pageCount = renderer.getPageCount();
            if (pageCount == 0) throw new IOException("no pages rendered");
        } catch (Exception | LinkageError e) {
            Log.w(TAG, "PdfRenderer unavailable, pages are counted only: " + e);
            close();
            // Without a working PdfRenderer, the page count is read from the file's text and every
            // page shows blank, because showPage finds no renderer; the library takes both the
            // count and the pages from Pdfium.
            pageCount = countPages(file);
        }
        post(() -> {
            if (onLoadCompleteListener != null) onLoadCompleteListener.loadComplete(pageCount);
            jumpTo(0);
        });
    }

    /** Page objects ("/Type /Page") in the file, or else the largest "/Count" of a page tree. */
    private static int countPages(File file) {
        String text;
        try {
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + file, e);
            return 0;
        }
        int pages = 0;
        Matcher page = Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(text);
        while (page.find()) pages++;
        Matcher count = Pattern.compile("/Count\\s+(\\d+)").matcher(text);
        while (pages == 0 && count.find()) pages = Math.max(pages, Integer.parseInt(count.group(1)));
        return pages;
    }

    private void close() {
        pageCount = 0;
        try {
            if (renderer != null) renderer.close();
            if (descriptor != null) descriptor.close();
        } catch (Exception | LinkageError e) {
            Log.w(TAG, "close: " + e);
        }
        renderer = null;
        descriptor = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        close();
        super.onDetachedFromWindow();
    }

    public class Configurator {
        private final File file;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageChangeListener onPageChangeListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public void load() {
            open(file, onLoadCompleteListener, onPageChangeListener);
        }
    }
}
