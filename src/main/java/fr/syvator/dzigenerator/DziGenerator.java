/*
 * Cordova plugin that turns an image, or the first page of a PDF, read from a content URI into a
 * pyramid of WebP tiles under the app's files/maps folder, with one numbered folder per level and
 * files named column_row.webp. The import action first answers with a kept callback, then runs the
 * work on Cordova's thread pool. Progress, done and error messages all go through the progressCb
 * field, which is cleared after the final message. Images are cut by region decoding straight from
 * the file; PDFs are rendered once to a bitmap, and tiles are cropped from a scaled copy per
 * level. Both paths share the level math, an optional worker pool with a cap on in-flight tiles,
 * progress counting and WebP encoding.
 */
package fr.syvator.dzigenerator;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One plugin instance serves every call, so the volatile fields carry the current import's
 * settings and callback to worker threads.
 */
public class DziGenerator extends CordovaPlugin {

    /**
     * Points per inch of PDF page sizes; pdfDpi divided by this gives the render scale, e.g.
     * 200/72 turns a 612 x 792 page into 1700 x 2200 pixels.
     */
    private static final int PDF_BASE_DPI = 72;
    /**
     * Upper bound on either side of the rendered PDF bitmap; larger renders are refused before any
     * allocation.
     */
    private static final int PDF_MAX_SIDE = 60000;
    /**
     * Upper bound on the rendered PDF pixel count, compared against a long product so width times
     * height cannot overflow.
     */
    private static final long PDF_MAX_PIXELS = 4_000_000_000L;
    /**
     * Callback of the running import: set by execute, read by the progress, done and error senders
     * on other threads, and nulled after the final message so later sends are dropped.
     */
    private volatile CallbackContext progressCb;
    /**
     * Send progress every this many finished tiles; each import overwrites it from its options.
     */
    private volatile int progressEvery = 20;
    private volatile boolean logProgress = false;

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext cb) throws JSONException {
        // Any other action returns false, which Cordova treats as an unknown action.
        if (!"import".equals(action)) return false;

        // Options are the first argument object; if it is absent, the JSONException escapes here
        // before any callback is kept.
        final JSONObject opts = args.getJSONObject(0);
        progressCb = cb;

        // NO_RESULT with keep-callback holds the JavaScript callback open for the progress
        // messages that follow and for the final done or error.
        PluginResult keep = new PluginResult(PluginResult.Status.NO_RESULT);
        keep.setKeepCallback(true);
        cb.sendPluginResult(keep);

        // Tiling runs off the caller's thread; any Throwable, including Errors such as running out
        // of memory, is reported as an error result.
        cordova.getThreadPool().execute(() -> {
        try {
            JSONObject res = importWithProgress(opts);
            sendDone(res);
        } catch (Throwable e) {
            sendError(e);
        }
    });

    // true only acknowledges the action; the outcome arrives later through the kept callback.
    return true;
    }

    /**
     * Entry point with progress:
     * - images (content://): BitmapRegionDecoder streaming (multi-thread possible)
     * - PDF (content:// application/pdf): PdfRenderer render page to bitmap (single page), then tile
     */
    private JSONObject importWithProgress(JSONObject opts) throws Exception {
        // Stored in fields because maybeSendProgress reads them from worker threads; here the
        // default interval is 50, clamped to 1..10000.
        progressEvery = clampInt(opts.optInt("progressEvery", 50), 1, 10000);
        logProgress = opts.optBoolean("logProgress", false);

        // uri is required; getString throws if it is missing.
        String uriStr = opts.getString("uri");
        Uri uri = Uri.parse(uriStr);

        // A PDF MIME type or a .pdf suffix selects render-then-tile; anything else must be
        // decodable by BitmapRegionDecoder.
        if (isPdfUri(uriStr, uri)) {
            return importPdfWithProgress(opts, uri);
        }

        return importImageWithProgress(opts, uri);
    }

    private boolean isPdfUri(String uriStr, Uri uri) {
        // 1) mime via ContentResolver
        try {
            ContentResolver cr = cordova.getActivity().getContentResolver();
            String type = cr.getType(uri);
            // A null type or a failing resolver falls through to the suffix test.
            if (type != null && "application/pdf".equalsIgnoreCase(type)) return true;
        } catch (Exception ignored) {}

        // 2) fallback extension
        String s = uriStr == null ? "" : uriStr.toLowerCase();
        return s.endsWith(".pdf");
    }

    private JSONObject importImageWithProgress(JSONObject opts, Uri uri) throws Exception {
        // mapName names the output folder under files/maps and is checked by resolveMapDir.
        final String mapName = opts.getString("mapName");
        // tileSize is not clamped and is used as a divisor for tile counts, so it must be
        // positive.
        final int tileSize = opts.optInt("tileSize", 256);
        // Overlap pixels added on inner tile edges; defaults to 1 and is clamped to 0..16.
        final int overlap = clampInt(opts.has("overlap") ? opts.optInt("overlap", 1) : 1, 0, 16);

        final String format = opts.optString("format", "webp").toLowerCase();
        // Lower-casing first lets WEBP or WebP pass; any other format fails before the file is
        // opened.
        if (!"webp".equals(format)) throw new IllegalArgumentException("Only webp is supported (format=webp).");

        final int quality = clampInt(opts.optInt("quality", 90), 0, 100);
        final boolean lossless = opts.optBoolean("lossless", false);

        // The default worker count is one less than the core count, at least 1, then clamped to
        // 1..32; a value of 1 selects the sequential path.
        final int threads = clampInt(opts.optInt("threads", Math.max(1, Runtime.getRuntime().availableProcessors() - 1)), 1, 32);
        // Cap on tiles submitted but not yet finished, twice the thread count by default; it
        // bounds both queued tasks and decoded bitmaps alive at once.
        final int maxInFlight = clampInt(opts.optInt("maxInFlight", threads * 2), 1, 256);

        ContentResolver cr = cordova.getActivity().getContentResolver();
        ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r");
        if (pfd == null) throw new IllegalStateException("Cannot open URI.");

        BitmapRegionDecoder decMain = null;
        try {
            FileDescriptor fd = pfd.getFileDescriptor();
            // This decoder supplies the image size and decodes tiles only in the single-thread
            // path; the pool path opens one decoder per worker instead.
            decMain = BitmapRegionDecoder.newInstance(fd, false);

            int srcW = decMain.getWidth();
            int srcH = decMain.getHeight();

            int maxDim = Math.max(srcW, srcH);
            // One level per halving until the longest side reaches one pixel, plus the full-size
            // level. Example: maxDim 1000 gives ceil(9.97) = 10, so maxLevel is 11, with level 10
            // at scale 1 and level 0 at scale 1024.
            int maxLevel = (int)Math.ceil(log2(maxDim)) + 1;

            File baseDir = resolveMapDir(mapName);
            // An existing folder is reused: tiles overwrite files with the same name, and other
            // files already in it are left in place.
            if (!baseDir.exists() && !baseDir.mkdirs()) {
                throw new IllegalStateException("Cannot create map directory: " + baseDir.getAbsolutePath());
            }

            // Computed up front so percentages are exact and the last tile's count equals total,
            // which forces a final progress message.
            int totalTiles = computeTotalTiles(srcW, srcH, tileSize, maxLevel);
            AtomicInteger doneTiles = new AtomicInteger(0);

            // Levels are processed in order, smallest first, ending with the full-size level.
            if (threads <= 1) {
                for (int level = 0; level < maxLevel; level++) {
                    tileOneLevelSingleThread(decMain, srcW, srcH, baseDir, level, maxLevel, tileSize, overlap, quality, lossless, totalTiles, doneTiles);
                }
            } else {
                tileAllLevelsMultiThread(uri, srcW, srcH, baseDir, maxLevel, tileSize, overlap, quality, lossless, threads, maxInFlight, totalTiles, doneTiles);
            }

            JSONObject out = new JSONObject();
            out.put("width", srcW);
            out.put("height", srcH);
            out.put("maxLevel", maxLevel);
            out.put("ext", "webp");
            out.put("tileSize", tileSize);
            out.put("overlap", overlap);
            // Reports lossless only where the platform has a dedicated lossless WebP format; older
            // releases encode at quality 100 instead, see compressWebp.
            out.put("lossless", lossless && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
            out.put("source", "image");
            return out;

        } finally {
            // Cleanup runs on success and failure alike; errors while releasing are swallowed so
            // they cannot replace the original exception.
            try { if (decMain != null) decMain.recycle(); } catch (Exception ignored) {}
            try { pfd.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * The calling thread computes source rectangles and submits one task per tile. It blocks on
     * the semaphore when maxInFlight tasks are pending, and on a latch until the whole level is
     * settled before it starts the next. After the first recorded failure, tasks skip their work
     * but still count down, so every latch opens.
     */
    private void tileAllLevelsMultiThread(
            Uri uri,
            int srcW,
            int srcH,
            File baseDir,
            int maxLevel,
            int tileSize,
            int overlap,
            int quality,
            boolean lossless,
            int threads,
            int maxInFlight,
            int totalTiles,
            AtomicInteger doneTiles
    ) throws Exception {

        ExecutorService pool = Executors.newFixedThreadPool(threads);
        // Permits are taken before submit and returned in each task's finally, so at most
        // maxInFlight tiles are queued or running.
        Semaphore sem = new Semaphore(maxInFlight);
        // Holds only the first failure; later ones are dropped by compareAndSet.
        AtomicReference<Throwable> firstError = new AtomicReference<>(null);

        // Keep references to close decoders at the end
        ConcurrentHashMap<Long, DecoderHolder> decoders = new ConcurrentHashMap<>();

        // Each pool thread opens its own descriptor and decoder on its first get; an opening
        // failure is wrapped unchecked and ends up as firstError through the task's catch.
        ThreadLocal<DecoderHolder> tlDecoder = new SupplierThreadLocal(() -> {
            // Per-worker decoder (safe for multi-thread region decode)
            try {
                DecoderHolder holder = DecoderHolder.open(cordova.getActivity().getContentResolver(), uri);
                // Registered by thread id so the finally block can close every worker's decoder;
                // pool threads persist across levels, so each registers at most one holder.
                decoders.put(Thread.currentThread().getId(), holder);
                return holder;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        try {
            for (int level = 0; level < maxLevel; level++) {
                // No new level is started once any tile has failed.
                if (firstError.get() != null) break;

                // Power-of-two downsampling factor: with maxLevel 11, level 10 uses 1, level 9
                // uses 2 and level 0 uses 1024.
                int levelScale = 1 << (maxLevel - 1 - level);
                // Ceiling division rounds partial pixels up, e.g. srcW 1001 at scale 2 gives 501.
                int levelWidth = (srcW + levelScale - 1) / levelScale;
                int levelHeight = (srcH + levelScale - 1) / levelScale;

                // Ceiling division again, e.g. width 1000 with tileSize 256 gives 4 columns, the
                // last 232 wide before overlap.
                int tilesX = (levelWidth + tileSize - 1) / tileSize;
                int tilesY = (levelHeight + tileSize - 1) / tileSize;

                File levelDir = new File(baseDir, String.valueOf(level));
                if (!levelDir.exists() && !levelDir.mkdirs()) {
                    throw new IllegalStateException("Cannot create level dir: " + levelDir.getAbsolutePath());
                }

                final int fLevel = level;

                BitmapFactory.Options opts = new BitmapFactory.Options();
                // inSampleSize equal to the level scale makes the decoder downsample while
                // decoding; one Options object serves every task of the level.
                opts.inSampleSize = levelScale;

                // One count per tile, skipped ones included, so await returns once every tile of
                // this level is settled.
                CountDownLatch latch = new CountDownLatch(tilesX * tilesY);

                for (int ty = 0; ty < tilesY; ty++) {
                    for (int tx = 0; tx < tilesX; tx++) {
                        // After a failure the remaining tiles are not submitted, but they are
                        // counted down so the latch can still open.
                        if (firstError.get() != null) {
                            latch.countDown();
                            continue;
                        }

                        // srcRect in original coordinates (avec overlap)
                        Rect srcRect = computeSrcRect(tx, ty, tilesX, tilesY, tileSize, overlap, levelWidth, levelHeight, levelScale, srcW, srcH);

                        // Tiles are named column_row inside the level folder.
                        final File outFile = new File(levelDir, tx + "_" + ty + ".webp");

                        // Blocks while maxInFlight tasks are outstanding; an interrupt throws out
                        // to the finally block below.
                        sem.acquire();
                        pool.submit(() -> {
                            Bitmap tile = null;
                            try {
                                // Checked again inside the task, so tasks already queued when a
                                // failure happens return at once and still run their finally.
                                if (firstError.get() != null) return;

                                // The first get on a thread opens that thread's decoder.
                                DecoderHolder h = tlDecoder.get();
                                BitmapRegionDecoder dec = h.decoder;

                                tile = dec.decodeRegion(srcRect, opts);
                                // A null decode leaves no file for this tile but still counts it
                                // as done.
                                if (tile == null) return;

                                // resize if needed for exact tile size expectation
                                int expectedW = (srcRect.width() + levelScale - 1) / levelScale;
                                int expectedH = (srcRect.height() + levelScale - 1) / levelScale;

                                // The returned size is compared with the ceiling-divided size,
                                // e.g. a 516-pixel-wide source box at scale 2 expects 258; any
                                // other size is rescaled without filtering.
                                if (tile.getWidth() != expectedW || tile.getHeight() != expectedH) {
                                    Bitmap resized = Bitmap.createScaledBitmap(tile, expectedW, expectedH, false);
                                    // The original is recycled right away; the finally block then
                                    // recycles the resized copy.
                                    tile.recycle();
                                    tile = resized;
                                }

                                // try-with-resources closes the file even when compression throws.
                                try (OutputStream os = new FileOutputStream(outFile)) {
                                    compressWebp(tile, os, quality, lossless);
                                }

                            } catch (Throwable t) {
                                firstError.compareAndSet(null, t);
                            } finally {
                                if (tile != null) {
                                    try { tile.recycle(); } catch (Exception ignored) {}
                                }
                                // Counting happens in finally, so failed or skipped tiles still
                                // advance progress, return their permit and count down the latch.
                                int done = doneTiles.incrementAndGet();
                                maybeSendProgress(done, totalTiles, fLevel);
                                sem.release();
                                latch.countDown();
                            }
                        });
                    }
                }

                // Level barrier: the next level's tasks are not submitted until every tile of this
                // one is settled.
                latch.await();
            }
        } finally {
            pool.shutdown();
            // Workers are awaited before their decoders are closed below, so no decoder is
            // recycled while a task still uses it.
            try { pool.awaitTermination(7, TimeUnit.DAYS); } catch (Exception ignored) {}

            // close all decoders
            for (DecoderHolder h : decoders.values()) {
                try { h.close(); } catch (Exception ignored) {}
            }

            // a worker failure takes precedence over any exception from this thread
            Throwable err = firstError.get();
            if (err != null) {
                if (err instanceof Exception) throw (Exception) err;
                throw new RuntimeException(err);
            }
        }
    }

    /**
     * Sequential counterpart for one level using the caller's decoder, with the same level math
     * and file names as the pool version; any exception ends the import right after the current
     * tile's cleanup.
     */
    private void tileOneLevelSingleThread(
            BitmapRegionDecoder dec,
            int srcW,
            int srcH,
            File baseDir,
            int level,
            int maxLevel,
            int tileSize,
            int overlap,
            int quality,
            boolean lossless,
            int totalTiles,
            AtomicInteger doneTiles
    ) throws Exception {

        int levelScale = 1 << (maxLevel - 1 - level);
        int levelWidth = (srcW + levelScale - 1) / levelScale;
        int levelHeight = (srcH + levelScale - 1) / levelScale;

        int tilesX = (levelWidth + tileSize - 1) / tileSize;
        int tilesY = (levelHeight + tileSize - 1) / tileSize;

        File levelDir = new File(baseDir, String.valueOf(level));
        if (!levelDir.exists() && !levelDir.mkdirs()) {
            throw new IllegalStateException("Cannot create level dir: " + levelDir.getAbsolutePath());
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = levelScale;

        for (int ty = 0; ty < tilesY; ty++) {
            for (int tx = 0; tx < tilesX; tx++) {

                Rect srcRect = computeSrcRect(tx, ty, tilesX, tilesY, tileSize, overlap, levelWidth, levelHeight, levelScale, srcW, srcH);

                Bitmap tile = null;
                try {
                    tile = dec.decodeRegion(srcRect, opts);
                    // continue still runs the finally block, so a null decode counts as done
                    // without writing a file.
                    if (tile == null) continue;

                    int expectedW = (srcRect.width() + levelScale - 1) / levelScale;
                    int expectedH = (srcRect.height() + levelScale - 1) / levelScale;

                    if (tile.getWidth() != expectedW || tile.getHeight() != expectedH) {
                        Bitmap resized = Bitmap.createScaledBitmap(tile, expectedW, expectedH, false);
                        tile.recycle();
                        tile = resized;
                    }

                    File outFile = new File(levelDir, tx + "_" + ty + ".webp");
                    try (OutputStream os = new FileOutputStream(outFile)) {
                        compressWebp(tile, os, quality, lossless);
                    }

                } finally {
                    // Recycles either the decoded tile or its resized replacement.
                    if (tile != null) tile.recycle();

                    int done = doneTiles.incrementAndGet();
                    maybeSendProgress(done, totalTiles, level);
                }
            }
        }
    }

    /**
     * Renders PDF page 0 to a Bitmap, then tiles it into the standard pyramid.
     */
    private JSONObject importPdfWithProgress(JSONObject opts, Uri uri) throws Exception {
        // Same option rules as the image path: mapName is required, tileSize is unclamped, overlap
        // is 0..16, only webp is accepted, quality is 0..100, threads 1..32 and maxInFlight
        // 1..256.
        final String mapName = opts.getString("mapName");
        final int tileSize = opts.optInt("tileSize", 256);
        final int overlap = clampInt(opts.has("overlap") ? opts.optInt("overlap", 1) : 1, 0, 16);

        final String format = opts.optString("format", "webp").toLowerCase();
        if (!"webp".equals(format)) throw new IllegalArgumentException("Only webp is supported (format=webp).");

        final int quality = clampInt(opts.optInt("quality", 90), 0, 100);
        final boolean lossless = opts.optBoolean("lossless", false);

        final int threads = clampInt(opts.optInt("threads", Math.max(1, Runtime.getRuntime().availableProcessors() - 1)), 1, 32);
        final int maxInFlight = clampInt(opts.optInt("maxInFlight", threads * 2), 1, 256);

        // Render options
        final int pdfDpi = Math.max(50, opts.optInt("pdfDpi", 200)); // default: nice quality

        ContentResolver cr = cordova.getActivity().getContentResolver();
        ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r");
        if (pfd == null) throw new IllegalStateException("Cannot open PDF URI.");

        PdfRenderer renderer = null;
        PdfRenderer.Page page = null;
        Bitmap base = null;

        try {
            renderer = new PdfRenderer(pfd);
            int pageCount = renderer.getPageCount();
            if (pageCount <= 0) throw new IllegalArgumentException("PDF has no pages.");

            // Only page 0 is rendered; any later pages are ignored.
            page = renderer.openPage(0);

            int pw = page.getWidth();  // 72 dpi point units
            int ph = page.getHeight();

            // Pixels per point, e.g. pdfDpi 200 gives about 2.78, so a 612 x 792 page renders at
            // 1700 x 2200.
            double scale = (double) pdfDpi / PDF_BASE_DPI;
            int rw = (int) Math.round(pw * scale);
            int rh = (int) Math.round(ph * scale);

            int maxSide = Math.max(rw, rh);
            // The long multiply keeps large products exact, e.g. 60000 x 60000 exceeds the int
            // range.
            long pixels = (long) rw * rh;

            // Checked before createBitmap, so an oversized request fails with a message instead of
            // attempting a huge allocation.
            if (maxSide > PDF_MAX_SIDE || pixels > PDF_MAX_PIXELS) {
                throw new IllegalArgumentException("pdfDpi too high for this device. Reduce pdfDpi.");
            }
            if (rw < 32 || rh < 32) {
                throw new IllegalArgumentException("PDF render size too small.");
            }

            // The whole page is held in ARGB_8888 at four bytes per pixel, e.g. 1700 x 2200 takes
            // about 15 MB, until tiling ends.
            base = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888);
            // fill white then render (so transparent PDFs show as white)
            base.eraseColor(Color.WHITE);
            // With a null clip and a null transform, the page is scaled to fill the whole bitmap.
            page.render(base, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            JSONObject out = tileFromBitmap(
                    base,
                    mapName,
                    tileSize,
                    overlap,
                    quality,
                    lossless,
                    threads,
                    maxInFlight
            );

            // Adds the PDF details to the shared tiling result.
            out.put("source", "pdf");
            out.put("pdfDpi", pdfDpi);
            out.put("pdfRenderedWidth", rw);
            out.put("pdfRenderedHeight", rh);
            return out;

        } finally {
            try { if (page != null) page.close(); } catch (Exception ignored) {}
            try { if (renderer != null) renderer.close(); } catch (Exception ignored) {}
            // base is recycled only after tileFromBitmap returns, and both tilers return only
            // after their work on it has ended.
            try { if (base != null) base.recycle(); } catch (Exception ignored) {}
            try { pfd.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Tiles an in-memory Bitmap into the pyramid.
     * Uses Bitmap.createBitmap for fast cropping (no decodeRegion here).
     */
    private JSONObject tileFromBitmap(
            Bitmap base,
            String mapName,
            int tileSize,
            int overlap,
            int quality,
            boolean lossless,
            int threads,
            int maxInFlight
    ) throws Exception {

        int srcW = base.getWidth();
        int srcH = base.getHeight();

        int maxDim = Math.max(srcW, srcH);
        // Same level count as the image path, e.g. a 1700 x 2200 render gives ceil(11.1) = 12, so
        // 13 levels.
        int maxLevel = (int)Math.ceil(log2(maxDim)) + 1;

        File baseDir = resolveMapDir(mapName);
        if (!baseDir.exists() && !baseDir.mkdirs()) {
            throw new IllegalStateException("Cannot create map directory: " + baseDir.getAbsolutePath());
        }

        int totalTiles = computeTotalTiles(srcW, srcH, tileSize, maxLevel);
        AtomicInteger doneTiles = new AtomicInteger(0);

        // One thread means a sequential pass per level with no pool.
        if (threads <= 1) {
            for (int level = 0; level < maxLevel; level++) {
                tileBitmapLevelSingleThread(base, baseDir, level, maxLevel, tileSize, overlap, quality, lossless, totalTiles, doneTiles);
            }
        } else {
            tileBitmapAllLevelsMultiThread(base, baseDir, maxLevel, tileSize, overlap, quality, lossless, threads, maxInFlight, totalTiles, doneTiles);
        }

        JSONObject out = new JSONObject();
        out.put("width", srcW);
        out.put("height", srcH);
        out.put("maxLevel", maxLevel);
        out.put("ext", "webp");
        out.put("tileSize", tileSize);
        out.put("overlap", overlap);
        // No source key is set here; the PDF caller adds its own.
        out.put("lossless", lossless && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
        return out;
    }

    /**
     * For each level, the calling thread scales the whole source once, then pool workers crop
     * tiles from that shared level bitmap and encode them. Semaphore, latch and first-error
     * handling follow tileAllLevelsMultiThread. The latch wait keeps the level bitmap alive until
     * every crop is done, because the inner finally recycles it right after.
     */
    private void tileBitmapAllLevelsMultiThread(
            Bitmap base,
            File baseDir,
            int maxLevel,
            int tileSize,
            int overlap,
            int quality,
            boolean lossless,
            int threads,
            int maxInFlight,
            int totalTiles,
            AtomicInteger doneTiles
    ) throws Exception {

        ExecutorService pool = Executors.newFixedThreadPool(threads);
        Semaphore sem = new Semaphore(maxInFlight);
        AtomicReference<Throwable> firstError = new AtomicReference<>(null);

        try {
            for (int level = 0; level < maxLevel; level++) {
                if (firstError.get() != null) break;

                int levelScale = 1 << (maxLevel - 1 - level);
                int levelWidth = (base.getWidth() + levelScale - 1) / levelScale;
                int levelHeight = (base.getHeight() + levelScale - 1) / levelScale;

                int tilesX = (levelWidth + tileSize - 1) / tileSize;
                int tilesY = (levelHeight + tileSize - 1) / tileSize;

                File levelDir = new File(baseDir, String.valueOf(level));
                if (!levelDir.exists() && !levelDir.mkdirs()) {
                    throw new IllegalStateException("Cannot create level dir: " + levelDir.getAbsolutePath());
                }

                // Scale the whole level bitmap once; tiles are cropped from it
                Bitmap levelBmp = null;
                try {
                    // Scaled without filtering from the full render, e.g. level 11 of 13 has scale
                    // 2 and turns 1700 x 2200 into 850 x 1100.
                    levelBmp = Bitmap.createScaledBitmap(base, levelWidth, levelHeight, false);

                    CountDownLatch latch = new CountDownLatch(tilesX * tilesY);

                    for (int ty = 0; ty < tilesY; ty++) {
                        for (int tx = 0; tx < tilesX; tx++) {
                            if (firstError.get() != null) {
                                latch.countDown();
                                continue;
                            }

                            // Loop variables are copied to finals so the task lambda can capture
                            // them.
                            final int fx = tx;
                            final int fy = ty;
                            final int fLevel = level;
                            final Bitmap sharedLevel = levelBmp;

                            sem.acquire();
                            pool.submit(() -> {
                                Bitmap tile = null;
                                try {
                                    if (firstError.get() != null) return;

                                    // Tile box in level pixels before overlap, e.g. fx 3 on an
                                    // 850-wide level gives left 768 and right min(1024, 850) =
                                    // 850.
                                    int left = fx * tileSize;
                                    int top = fy * tileSize;
                                    int right = Math.min(left + tileSize, levelWidth);
                                    int bottom = Math.min(top + tileSize, levelHeight);

                                    // overlap in downscale coordinates
                                    left = left - (fx > 0 ? overlap : 0);
                                    top = top - (fy > 0 ? overlap : 0);
                                    right = right + (fx < tilesX - 1 ? overlap : 0);
                                    bottom = bottom + (fy < tilesY - 1 ? overlap : 0);

                                    // Clamping keeps the crop inside the level bitmap, since
                                    // createBitmap throws for a box outside it.
                                    if (left < 0) left = 0;
                                    if (top < 0) top = 0;
                                    if (right > levelWidth) right = levelWidth;
                                    if (bottom > levelHeight) bottom = levelHeight;

                                    int w = right - left;
                                    int h = bottom - top;

                                    // Workers only read from the shared level bitmap while
                                    // cropping their own tile.
                                    tile = Bitmap.createBitmap(sharedLevel, left, top, w, h);

                                    File outFile = new File(levelDir, fx + "_" + fy + ".webp");
                                    try (OutputStream os = new FileOutputStream(outFile)) {
                                        compressWebp(tile, os, quality, lossless);
                                    }

                                } catch (Throwable t) {
                                    firstError.compareAndSet(null, t);
                                } finally {
                                    if (tile != null) {
                                        try { tile.recycle(); } catch (Exception ignored) {}
                                    }
                                    int done = doneTiles.incrementAndGet();
                                    maybeSendProgress(done, totalTiles, fLevel);
                                    sem.release();
                                    latch.countDown();
                                }
                            });
                        }
                    }

                    // Must finish before the finally below recycles levelBmp.
                    latch.await();

                } finally {
                    if (levelBmp != null) {
                        try { levelBmp.recycle(); } catch (Exception ignored) {}
                    }
                }
            }
        } finally {
            // Same shutdown and wait as the decoder version; here the wait makes sure no task is
            // still running when the first error is checked.
            pool.shutdown();
            try { pool.awaitTermination(7, TimeUnit.DAYS); } catch (Exception ignored) {}

            // a worker failure takes precedence over any exception from this thread
            Throwable err = firstError.get();
            if (err != null) {
                if (err instanceof Exception) throw (Exception) err;
                throw new RuntimeException(err);
            }
        }
    }

    /**
     * Sequential bitmap tiler for one level: it scales the source once, then crops and encodes
     * each tile in row order, with the same box math as the pool version.
     */
    private void tileBitmapLevelSingleThread(
            Bitmap base,
            File baseDir,
            int level,
            int maxLevel,
            int tileSize,
            int overlap,
            int quality,
            boolean lossless,
            int totalTiles,
            AtomicInteger doneTiles
    ) throws Exception {

        int levelScale = 1 << (maxLevel - 1 - level);
        int levelWidth = (base.getWidth() + levelScale - 1) / levelScale;
        int levelHeight = (base.getHeight() + levelScale - 1) / levelScale;

        int tilesX = (levelWidth + tileSize - 1) / tileSize;
        int tilesY = (levelHeight + tileSize - 1) / tileSize;

        File levelDir = new File(baseDir, String.valueOf(level));
        if (!levelDir.exists() && !levelDir.mkdirs()) {
            throw new IllegalStateException("Cannot create level dir: " + levelDir.getAbsolutePath());
        }

        Bitmap levelBmp = null;
        try {
            levelBmp = Bitmap.createScaledBitmap(base, levelWidth, levelHeight, false);

            for (int ty = 0; ty < tilesY; ty++) {
                for (int tx = 0; tx < tilesX; tx++) {

                    int left = tx * tileSize;
                    int top = ty * tileSize;
                    int right = Math.min(left + tileSize, levelWidth);
                    int bottom = Math.min(top + tileSize, levelHeight);

                    left = left - (tx > 0 ? overlap : 0);
                    top = top - (ty > 0 ? overlap : 0);
                    right = right + (tx < tilesX - 1 ? overlap : 0);
                    bottom = bottom + (ty < tilesY - 1 ? overlap : 0);

                    if (left < 0) left = 0;
                    if (top < 0) top = 0;
                    if (right > levelWidth) right = levelWidth;
                    if (bottom > levelHeight) bottom = levelHeight;

                    int w = right - left;
                    int h = bottom - top;

                    Bitmap tile = null;
                    try {
                        // Crops the overlapped box from the level bitmap; the box was clamped
                        // above to stay inside it.
                        tile = Bitmap.createBitmap(levelBmp, left, top, w, h);

                        File outFile = new File(levelDir, tx + "_" + ty + ".webp");
                        try (OutputStream os = new FileOutputStream(outFile)) {
                            compressWebp(tile, os, quality, lossless);
                        }

                    } finally {
                        // Runs even when encoding throws, so the tile is freed and progress still
                        // advances before the exception leaves.
                        if (tile != null) tile.recycle();
                        int done = doneTiles.incrementAndGet();
                        maybeSendProgress(done, totalTiles, level);
                    }
                }
            }

        } finally {
            if (levelBmp != null) {
                try { levelBmp.recycle(); } catch (Exception ignored) {}
            }
        }
    }

    // ----------------- shared helpers -----------------

    private File resolveMapDir(String mapName) throws IOException {
        // Resolves files/maps plus mapName and compares canonical paths, so names with .. or links
        // that lead out of the maps folder are rejected, e.g. ../x throws while a/b nests inside
        // and passes.
        File mapsDir = new File(cordova.getActivity().getFilesDir(), "maps");
        File dir = new File(mapsDir, mapName);
        String root = mapsDir.getCanonicalPath();
        String path = dir.getCanonicalPath();
        // Appending the separator stops a sibling such as maps2 from matching the maps prefix.
        if (!path.equals(root) && !path.startsWith(root + File.separator)) {
            throw new IllegalArgumentException("Invalid mapName.");
        }
        return dir;
    }

    /**
     * Computes a tile's box in level pixels, with overlap on inner edges only, then scales it back
     * to source pixels for region decoding. Example: scale 2, srcW 2000, tileSize 256, overlap 1,
     * tx 1 of 4 gives level box 255..513, source box 510..1026, which decodes to 258 pixels.
     */
    private Rect computeSrcRect(
            int tx, int ty,
            int tilesX, int tilesY,
            int tileSize, int overlap,
            int levelWidth, int levelHeight,
            int levelScale,
            int srcW, int srcH
    ) {
        int left = (tx * tileSize) - (tx > 0 ? overlap : 0);
        int top = (ty * tileSize) - (ty > 0 ? overlap : 0);
        int right = Math.min((tx + 1) * tileSize, levelWidth);
        int bottom = Math.min((ty + 1) * tileSize, levelHeight);

        right = right + (tx < tilesX - 1 ? overlap : 0);
        bottom = bottom + (ty < tilesY - 1 ? overlap : 0);

        if (left < 0) left = 0;
        if (top < 0) top = 0;
        if (right > levelWidth) right = levelWidth;
        if (bottom > levelHeight) bottom = levelHeight;

        int sLeft = left * levelScale;
        int sTop = top * levelScale;
        // Capped at the image size because the rounded-up level size times the scale can exceed
        // it, e.g. srcW 1001 at scale 2 gives level width 501, and 1002 becomes 1001.
        int sRight = Math.min(right * levelScale, srcW);
        int sBottom = Math.min(bottom * levelScale, srcH);

        return new Rect(sLeft, sTop, sRight, sBottom);
    }

    /**
     * Uses the same per-level grid as the tilers, so on a full run it equals the number of tiles
     * they count as done.
     */
    private int computeTotalTiles(int srcW, int srcH, int tileSize, int maxLevel) {
        int total = 0;
        for (int level = 0; level < maxLevel; level++) {
            int levelScale = 1 << (maxLevel - 1 - level);
            int levelWidth = (srcW + levelScale - 1) / levelScale;
            int levelHeight = (srcH + levelScale - 1) / levelScale;
            int tilesX = (levelWidth + tileSize - 1) / tileSize;
            int tilesY = (levelHeight + tileSize - 1) / tileSize;
            total += (tilesX * tilesY);
        }
        return total;
    }

    private void maybeSendProgress(int done, int total, int level) {
        // Sends on every progressEvery-th tile and on the last, e.g. interval 50 with 1234 tiles
        // sends at 50, 100, up to 1200, then at 1234.
        if (done != total && done % progressEvery != 0) return;
        // A zero total reports 100 percent instead of dividing by zero.
        double pct = total <= 0 ? 1.0 : (double) done / total;
        sendProgress(done, total, pct, level);
    }

    private void sendProgress(int done, int total, double pct, int level) {
        try {
            if (progressCb == null) return;

            JSONObject p = new JSONObject();
            p.put("type", "progress");
            p.put("stage", "tiling");
            p.put("current", done);
            p.put("total", total);
            p.put("pct", pct);
            p.put("level", level);

            PluginResult pr = new PluginResult(PluginResult.Status.OK, p);
            pr.setKeepCallback(true);
            if (logProgress) Log.i("DziGenerator", "progress " + done + "/" + total + " pct=" + pct + " level=" + level);
            // Each message keeps the callback open; send errors are swallowed so progress
            // reporting never fails a tile.
            progressCb.sendPluginResult(pr);
        } catch (Exception ignored) {}
    }

    private void sendDone(JSONObject done) {
        try {
            if (progressCb == null) return;
            // Tagged so JavaScript can tell the result from progress messages, whose type is
            // progress.
            done.put("type", "done");
            PluginResult pr = new PluginResult(PluginResult.Status.OK, done);
            pr.setKeepCallback(false);
            progressCb.sendPluginResult(pr);
        } catch (Exception e) {
            // A failure while tagging or sending becomes an error result; sendError clears the
            // field itself before this finally runs.
            sendError(e);
        } finally {
            progressCb = null;
        }
    }

    private void sendError(Throwable e) {
        try {
            if (progressCb == null) return;
            // Falls back to the exception's toString when it has no message.
            String msg = e.getMessage() != null ? e.getMessage() : e.toString();
            PluginResult pr = new PluginResult(PluginResult.Status.ERROR, msg);
            pr.setKeepCallback(false);
            progressCb.sendPluginResult(pr);
        } finally {
            progressCb = null;
        }
    }

    private void compressWebp(Bitmap bmp, OutputStream os, int quality, boolean lossless) {
        Bitmap.CompressFormat fmt;
        // Android 11 (API 30) and later have separate lossy and lossless WebP formats; older
        // releases only offer the generic WEBP format, where quality 100 is used for a lossless
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            fmt = lossless ? Bitmap.CompressFormat.WEBP_LOSSLESS : Bitmap.CompressFormat.WEBP_LOSSY;
        } else {
            fmt = Bitmap.CompressFormat.WEBP;
            if (lossless) quality = 100;
        }
        boolean ok = bmp.compress(fmt, quality, os);
        // A false return becomes an exception, so the failed tile is recorded as an error instead
        // of being counted as written.
        if (!ok) throw new IllegalStateException("WebP compression failed.");
    }

    /**
     * Base-2 logarithm computed from natural logs.
     */
    private double log2(double x) { return Math.log(x) / Math.log(2); }

    /**
     * Clamps to the inclusive range, e.g. threads 0 becomes 1 and quality 150 becomes 100.
     */
    private int clampInt(int v, int min, int max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    // ----------------- small holder for per-thread region decoder -----------------

    private static final class DecoderHolder {
        /**
         * Descriptor kept open for as long as the decoder, and closed together with it.
         */
        final ParcelFileDescriptor pfd;
        final BitmapRegionDecoder decoder;

        private DecoderHolder(ParcelFileDescriptor pfd, BitmapRegionDecoder decoder) {
            this.pfd = pfd;
            this.decoder = decoder;
        }

        /**
         * Each call opens a fresh descriptor and decoder, so every worker thread gets its own
         * independent pair.
         */
        static DecoderHolder open(ContentResolver cr, Uri uri) throws Exception {
            ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r");
            if (pfd == null) throw new IllegalStateException("Cannot open URI in worker.");
            BitmapRegionDecoder dec = BitmapRegionDecoder.newInstance(pfd.getFileDescriptor(), false);
            return new DecoderHolder(pfd, dec);
        }

        /**
         * Recycles the decoder before closing its descriptor; failures are ignored so the closing
         * loop reaches every holder.
         */
        void close() {
            try { if (decoder != null) decoder.recycle(); } catch (Exception ignored) {}
            try { if (pfd != null) pfd.close(); } catch (Exception ignored) {}
        }
    }
}
