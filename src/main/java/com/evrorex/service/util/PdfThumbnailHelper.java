/*
 * Renders the first page of a PDF with Pdfium into a bitmap of a requested height, optionally adds
 * a shadow or glow, and caches the result on external storage as Base64-encoded PNG text.
 * getThumbnail is the entry point: on an AsyncTask pool thread it tries the cache, renders and
 * stores on a miss, then posts the bitmap to the main-thread callback. The cache is a flat
 * directory whose entries are named from file name, effect, width and height. It is held near 10
 * MiB by deleting the oldest files by modification time before each write. One lazily created
 * instance owns the PdfiumCore and the cache directory.
 */
package com.evrorex.service.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class PdfThumbnailHelper {
    public enum ThumbnailEffect { None, Shadow, Glow }
    private static PdfThumbnailHelper instance;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, compared against the current directory size plus the
     * new bitmap's uncompressed byte count.
     */
    private static final long MAXIMUM_CACHE_SIZE = 10 * 1024 * 1024;
    private PdfiumCore pdfiumCore;
    private File thumbnailDir;

    private PdfThumbnailHelper(Context context) {
        this.pdfiumCore = new PdfiumCore(context);
        // The directory is not created here. cacheThumbnail creates it just before its first
        // write.
        this.thumbnailDir = new File(IOHelper.getExternalDirectory(), "pdf_thumbnails");
    }

    private static long directorySize(File directory) {
        // Returns the sum of the file sizes in directory (measured in bytes)
        long size = 0;
        // listFiles returns null for a missing or unreadable directory, which counts as an empty
        // cache. Subdirectories are not measured.
        File[] listFiles = directory.listFiles();
        if(listFiles == null) {
            return 0;
        }
        for (File file : listFiles) {
            if (file.isFile()) {
                size += file.length();
            }
        }
        return size;
    }

    private Bitmap addGlow(Bitmap original, int color) {
        int glowRadius = 16;
        int offset = 12;

        Bitmap glow = original.extractAlpha();

        // The result grows by offset on every side, so a 100×140 page becomes 124×164.
        Bitmap glowed = Bitmap.createBitmap(original.getWidth() + offset * 2,
                original.getHeight() + offset * 2, Bitmap.Config.ARGB_8888);
        Canvas glowedCanvas = new Canvas(glowed);

        Paint p = new Paint();

        p.setColor(color);
        // An OUTER blur paints only outside the alpha shape, and the original is then drawn over
        // it at the same offset, so the glow shows just around the page edges.
        p.setMaskFilter(new BlurMaskFilter(glowRadius, BlurMaskFilter.Blur.OUTER));
        glowedCanvas.drawBitmap(glow, offset, offset, p);
        glowedCanvas.drawBitmap(original, offset, offset, null);
        return glowed;
    }
    private Bitmap addShadow(Bitmap src, int color, int size, float dx, float dy) {
        // src is the source bitmap whose shadow you want to create
        // color is the color of the shadow
        // size is the size of the blur effect
        // dx and dy is the position of the shadow in relation to the object

        int width = src.getWidth();
        int height = src.getHeight();

        // First we create the shadow from the alpha channel
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        BlurMaskFilter blur_mask_filter = new BlurMaskFilter(size, BlurMaskFilter.Blur.NORMAL);
        Bitmap mask = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ALPHA_8);

        Matrix mat = new Matrix();
        // The page is shrunk to leave room for the shifted shadow inside the same canvas size.
        // With dx = dy = 3, a 100×140 page maps into 97×137 at scale min(0.97, 0.979) = 0.97,
        // centred.
        mat.setRectToRect(new RectF(0, 0, width, height),
                new RectF(0, 0, width - dx, height - dy),
                Matrix.ScaleToFit.CENTER);
        Matrix mask_mat = new Matrix(mat); // clone the matrix
        mask_mat.postTranslate(dx, dy);

        Canvas canvas = new Canvas(mask);
        canvas.drawBitmap(src, mat, p);    // mask is the shape scaled down to leave room for the offset
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        canvas.drawBitmap(src, mask_mat, p);  // keep only the part of the offset shape outside the original

        // We need to create a new Bitmap here, to fit the original + offseted shadow
        Bitmap img = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(img);

        p.reset();
        p.setAntiAlias(true);
        p.setColor(color);
        p.setMaskFilter(blur_mask_filter);
        p.setFilterBitmap(true);
        canvas.drawBitmap(mask, 0, 0, p);
        canvas.drawBitmap(src, mat, null);  // draw the source without the mask

        // The alpha mask is only an intermediate, so it is released at once. The source bitmap is
        // left to the caller.
        mask.recycle();

        return img;
    }

    private Bitmap renderPage(File file, int page, int height, ThumbnailEffect effect) throws IOException
    {
        // Every call opens its own read-only document, and the finally block closes it even when
        // rendering or an effect throws.
        PdfDocument currentDocument = pdfiumCore.newDocument(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        try {
            pdfiumCore.openPage(currentDocument, page);
            // The width keeps the page's aspect ratio through integer division. A 612×792-point
            // page at height 200 gives 122400 / 792 = 154 pixels. The width argument of
            // getThumbnail plays no part here and only names the cache entry.
            int width = (pdfiumCore.getPageWidthPoint(currentDocument, page) * height) / pdfiumCore.getPageHeightPoint(currentDocument, page);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pdfiumCore.renderPageBitmap(currentDocument, bitmap, page, 0, 0, width, height);
            switch(effect) {
                case None:
                default:
                    return bitmap;
                case Shadow:
                    // Shadow is drawn in opaque black with blur radius 5, offset 3 pixels right
                    // and down.
                    return addShadow(bitmap, 0xff000000, 5, 3, 3);
                case Glow:
                    return addGlow(bitmap, 0xff000000);
            }
        } finally {
            pdfiumCore.closeDocument(currentDocument);
        }
    }

    private Bitmap loadCachedThumbnail(String name, int width, int height){
        // An entry is named like "report.pdf-Shadow-120-200", and must match the name built by
        // cacheThumbnail.
        String fileName = String.format("%s-%s-%s", name, width, height);
        File thumbnailFile = new File(this.thumbnailDir, fileName);
        if(!thumbnailFile.exists()) {
            return null;
        }
        // Entries are Base64 text, not raw PNG, so they are decoded twice. A null result from
        // decodeByteArray sends the caller to render again.
        byte[] decodedString = Base64.decode(IOHelper.readStringFromFile(thumbnailFile.getAbsoluteFile()), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    /**
     * Built on the first call and reused afterwards, so the context passed on later calls is
     * ignored.
     */
    public static PdfThumbnailHelper getInstance(Context context) {
        if(instance == null) {
            instance = new PdfThumbnailHelper(context);
        }
        return instance;
    }

    private void cacheThumbnail(Bitmap bitmap, String name, int width, int height) {
        String fileName = String.format("%s-%s-%s", name, width, height);
        File thumbnailFile = new File(this.thumbnailDir, fileName);
        if(thumbnailFile.exists()) {
            // Existing entries are never overwritten, so a name is written once.
            return;
        }
        long size = PdfThumbnailHelper.directorySize(this.thumbnailDir);
        // getByteCount is the uncompressed size, 154×200×4 = 123,200 bytes for ARGB_8888, which is
        // larger than the encoded file, so trimming errs toward deleting more. At 10,400,000 bytes
        // cached this asks trimCache for 37,440 bytes.
        long expected = size + bitmap.getByteCount();
        if(expected > MAXIMUM_CACHE_SIZE) {
            PdfThumbnailHelper.trimCache(this.thumbnailDir, expected - MAXIMUM_CACHE_SIZE);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Marking the bitmap as having alpha keeps the transparent shadow or glow margin in the
        // PNG. PNG is lossless, so the quality value 80 is ignored.
        bitmap.setHasAlpha(true);
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
        byte[] bytes = bos.toByteArray();
        try {
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(!this.thumbnailDir.exists()) {
            this.thumbnailDir.mkdirs();
        }
        IOHelper.writeStorage(thumbnailFile.getAbsolutePath(),
                Base64.encodeToString(bytes, Base64.DEFAULT));
    }

    private static void trimCache(File dir, long bytes) {
        long bytesDeleted = 0;
        File[] files = dir.listFiles();

        // The files are sorted oldest first by modification time, so the least recently written
        // thumbnails go first.
        Arrays.sort(files, new Comparator<File>(){
            @Override
            public int compare(File f1, File f2) {
                return Long.valueOf(f1.lastModified()).compareTo
                        (f2.lastModified()); }});

        for (File file : files) {
            bytesDeleted += file.length();
            file.delete();
            // Deletion stops once the freed total reaches the request, so with any files present
            // at least one file is always removed.
            if (bytesDeleted >= bytes) {
                break;
            }
        }
    }

    public interface ThumbnailCallback {
        void onThumbnailReady(Bitmap thumbnail);
    }

    public void getThumbnail(final File file, final int width, final int height,
                             final ThumbnailEffect effect, final ThumbnailCallback callback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The effect's enum name becomes part of the key, so each effect is cached
                // separately for the same file.
                String cacheName = file.getName() + "-" + effect;
                Bitmap bitmap = PdfThumbnailHelper.this.loadCachedThumbnail(cacheName, width, height);
                if(bitmap == null) {
                    try {
                        bitmap = PdfThumbnailHelper.this.renderPage(file, 0, height, effect);
                        PdfThumbnailHelper.this.cacheThumbnail(bitmap, cacheName, width, height);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On an IOException the callback is never called.
                        return;
                    }
                }
                final Bitmap finalBitmap = bitmap;
                // The result is posted to the main looper so the callback may touch views. A null
                // callback is allowed and just drops the result.
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                if(callback != null) {
                                    callback.onThumbnailReady(finalBitmap);
                                }
                            }
                        });
            }
        });
    }
}
