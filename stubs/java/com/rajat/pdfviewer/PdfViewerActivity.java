// Stand-in for com.rajat.pdfviewer.PdfViewerActivity 1.x (the registry serves only 2.x, whose own dependencies are not served and whose launch API differs): downloads the PDF and shows its pages.
package com.rajat.pdfviewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PdfViewerActivity extends AppCompatActivity {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Intent launchPdfFromUrl(Context context, String pdfUrl, String pdfTitle, String directoryName,
                boolean enableDownload) {
            // directoryName and enableDownload are dropped, so no download option is offered,
            // unlike the library, which passes both to the activity.
            return new Intent(context, PdfViewerActivity.class)
                    .putExtra("pdf_file_url", pdfUrl)
                    .putExtra("pdf_file_title", pdfTitle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("pdf_file_title"));
        final LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(pages);
        setContentView(scrollView);
        final String url = getIntent().getStringExtra("pdf_file_url");
        new Thread(() -> {
            try {
                // Every page is rendered to a full-width bitmap before any is shown, and all stay
                // in memory, whereas the library renders pages in a scrolling list as they are
                // needed.
                List<Bitmap> bitmaps = render(download(url));
                runOnUiThread(() -> {
                    for (Bitmap bitmap : bitmaps) {
                        ImageView page = new ImageView(this);
                        page.setAdjustViewBounds(true);
                        page.setImageBitmap(bitmap);
                        pages.addView(page);
                    }
                });
            } catch (IOException | RuntimeException e) {
                runOnUiThread(() -> Toast.makeText(this, "Pdf has been corrupted or failed to load", Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private File download(String url) throws IOException {
        File file = new File(getCacheDir(), "pdf_viewer.pdf");
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        }
        return file;
    }

    private List<Bitmap> render(File file) throws IOException {
        List<Bitmap> bitmaps = new ArrayList<>();
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
            int width = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    bitmaps.add(bitmap);
                }
            }
        }
        return bitmaps;
    }
}
