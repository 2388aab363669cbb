package fr.syvator.dzigenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DziGeneratorTest {

    /**
     * Channels of 0 and 220 lie far more than assertColor's tolerance of 24 apart, so a lossy tile
     * pixel still tells red from blue.
     */
    private static final int RED = Color.rgb(220, 0, 0);
    private static final int BLUE = Color.rgb(0, 0, 220);

    /**
     * An import clears the plug-in's callback just after sending its final result, which can undo
     * the next execute on the same plug-in; so each import here runs in a host of its own.
     */
    private static List<PluginResult> importAll(JSONObject opts) throws Exception {
        return new CordovaHost().importAll(opts);
    }

    @Test
    public void importsAnImageIntoAPyramidOfWebpTiles() throws Exception {
        String uri = writePng(300, 200, 150);
        for (int threads : new int[] {1, 2}) {
            // A separate mapName per thread count puts each run's tiles in a directory of their
            // own, so the file counts below see only that run.
            String mapName = "image" + threads;
            List<PluginResult> results = importAll(new JSONObject().put("uri", uri).put("mapName", mapName)
                    .put("tileSize", 128).put("overlap", 2).put("threads", threads).put("progressEvery", 5));

            // The first result is the NO_RESULT kept open, so that progress and the final result
            // can follow on the same callback.
            assertEquals(PluginResult.Status.NO_RESULT.ordinal(), results.get(0).getStatus());
            assertTrue(results.get(0).getKeepCallback());
            // 6 tiles at 300 x 200, 2 at 150 x 100, then one for each of the 8 smaller levels.
            int total = 16;
            int highest = 0;
            // Every result between the first and the last must be a progress message, and the
            // largest current among them must reach the total of 16.
            for (PluginResult progress : results.subList(1, results.size() - 1)) {
                JSONObject p = new JSONObject(progress.getMessage());
                assertEquals("progress", p.getString("type"));
                assertEquals(total, p.getInt("total"));
                if (p.getInt("current") == total) assertEquals(1.0, p.getDouble("pct"), 0);
                highest = Math.max(highest, p.getInt("current"));
            }
            assertEquals(total, highest);

            JSONObject done = finalResult(results);
            assertEquals(300, done.getInt("width"));
            assertEquals(200, done.getInt("height"));
            // maxLevel counts the levels: 300 lies between 2^8 = 256 and 2^9 = 512, so the full
            // size is level 9 and the directories run from 0 to 9.
            assertEquals(10, done.getInt("maxLevel"));
            assertEquals(128, done.getInt("tileSize"));
            assertEquals(2, done.getInt("overlap"));
            assertEquals("image", done.getString("source"));

            File map = new File(RuntimeEnvironment.getApplication().getFilesDir(), "maps/" + mapName);
            for (int level = 0; level < 10; level++) assertTrue(new File(map, String.valueOf(level)).isDirectory());
            assertFalse(new File(map, "10").exists());
            File top = new File(map, "9");
            assertEquals(6, top.list().length);
            // 128 plus 2 of overlap on the right and bottom gives 130 x 130. Tile 2_1 starts at x
            // 254 and y 126, which leaves 300 - 254 = 46 by 200 - 126 = 74.
            assertSize(top, "0_0", 130, 130);
            assertSize(top, "2_1", 46, 74);
            // Tile 1_0 starts at x 126: the boundary at x 150 lies at 24 in it.
            assertSize(top, "1_0", 132, 130);
            Bitmap tile = BitmapFactory.decodeFile(new File(top, "1_0.webp").getPath());
            // Pixel 14 of tile 1_0 is x 140 in the image, left of the boundary, and pixel 34 is x
            // 160, right of it.
            assertColor(RED, tile.getPixel(14, 60));
            assertColor(BLUE, tile.getPixel(34, 60));
        }
    }

    @Test
    public void importsAPdfsFirstPage() throws Exception {
        String uri = writePdf(200, 100);
        for (int threads : new int[] {1, 2}) {
            String mapName = "pdf" + threads;
            List<PluginResult> results = importAll(new JSONObject().put("uri", uri).put("mapName", mapName)
                    .put("pdfDpi", 144).put("threads", threads));

            JSONObject done = finalResult(results);
            assertEquals("pdf", done.getString("source"));
            // 144 dpi is twice the 72 points to the inch, so the 200 x 100 point page renders at
            // 400 x 200 and the tiles are cut from that render.
            assertEquals(144, done.getInt("pdfDpi"));
            assertEquals(400, done.getInt("pdfRenderedWidth"));
            assertEquals(200, done.getInt("pdfRenderedHeight"));
            assertEquals(400, done.getInt("width"));
            assertEquals(200, done.getInt("height"));
            assertEquals(10, done.getInt("maxLevel"));

            File top = new File(RuntimeEnvironment.getApplication().getFilesDir(), "maps/" + mapName + "/9");
            assertEquals(2, top.list().length);
            // No tileSize or overlap is given. The sizes 257 and 145 fit 256-pixel tiles with 1
            // pixel of overlap: 0_0 covers x 0..257 and 1_0 covers x 255..400, each the full 200
            // high.
            assertSize(top, "0_0", 257, 200);
            assertSize(top, "1_0", 145, 200);
            // The box fills the page's top-left quarter: 0..200 x 0..100 pixels at 144 dpi.
            Bitmap tile = BitmapFactory.decodeFile(new File(top, "0_0.webp").getPath());
            assertColor(RED, tile.getPixel(50, 50));
            assertColor(Color.WHITE, tile.getPixel(50, 150));
        }
    }

    @Test
    public void refusesPdfRendersOfTheWrongSize() throws Exception {
        // At 30000 dpi the 200-point width would be 200 * 30000 / 72, about 83333 pixels.
        assertError("pdfDpi too high for this device. Reduce pdfDpi.", importAll(new JSONObject()
                .put("uri", writePdf(200, 100)).put("mapName", "big").put("pdfDpi", 30000)));
        assertError("PDF render size too small.", importAll(new JSONObject()
                .put("uri", writePdf(10, 10)).put("mapName", "small")));
        // 40000 x 20000 passes the size check, but its 3.2 GB bitmap can't be allocated.
        assertError("java.lang.OutOfMemoryError", importAll(new JSONObject()
                .put("uri", writePdf(200, 100)).put("mapName", "huge").put("pdfDpi", 14400).put("threads", 1)));
    }

    @Test
    public void reportsErrorsOnTheCallback() throws Exception {
        String uri = writePng(64, 64, 32);
        // Each refusal below comes as the ERROR right after the kept NO_RESULT, with no progress
        // between them.
        assertError("Invalid mapName.", importAll(new JSONObject().put("uri", uri).put("mapName", "../x")));
        assertError("Only webp is supported (format=webp).",
                importAll(new JSONObject().put("uri", uri).put("mapName", "m").put("format", "png")));
        // Cordova takes execute's false as an unknown action, so export is checked by the return
        // value alone, on a host of its own.
        assertFalse(new CordovaHost().exec("export", new JSONObject().put("uri", uri).put("mapName", "m")));
    }

    /** A PNG whose pixels left of boundaryX are red and the others blue; returns its file:// URI. */
    private static String writePng(int width, int height, int boundaryX) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(BLUE);
        Paint paint = new Paint();
        paint.setColor(RED);
        new Canvas(bitmap).drawRect(0, 0, boundaryX, height, paint);
        // The file name carries the size, so PNGs of different sizes don't overwrite each other,
        // and writing the same size again replaces the file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "source" + width + "x" + height + ".png");
        try (OutputStream os = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality of 100, so these exact colours reach the
            // plug-in.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return Uri.fromFile(file).toString();
    }

    /** A one-page PDF of the given size in points, its top-left quarter red; returns its file:// URI. */
    private static String writePdf(float width, float height) throws Exception {
        // The float sizes give names such as source200.0x100.0.pdf.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "source" + width + "x" + height + ".pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(width, height));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                // PDFBox takes an AWT colour, so RED's Android channels are copied into one.
                content.setNonStrokingColor(new java.awt.Color(Color.red(RED), Color.green(RED), Color.blue(RED)));
                // PDF's y axis points up from the bottom, so a rectangle starting at height/2 and
                // height/2 tall is the top half, and x 0..width/2 makes it the top-left quarter.
                content.addRect(0, height / 2, width / 2, height / 2);
                content.fill();
            }
            document.save(file);
        }
        return Uri.fromFile(file).toString();
    }

    private static JSONObject finalResult(List<PluginResult> results) throws Exception {
        PluginResult last = results.get(results.size() - 1);
        // The message serves as the assertion text, so a failing import shows its error rather
        // than only the status numbers.
        assertEquals(last.getMessage(), PluginResult.Status.OK.ordinal(), last.getStatus());
        JSONObject done = new JSONObject(last.getMessage());
        assertEquals("done", done.getString("type"));
        return done;
    }

    /** The kept NO_RESULT, then one ERROR result carrying the message. */
    private static void assertError(String message, List<PluginResult> results) {
        assertEquals(2, results.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(1).getStatus());
        assertEquals(message, results.get(1).getStrMessage());
    }

    private static void assertSize(File levelDir, String name, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only the header is read: decodeFile fills outWidth and
        // outHeight and returns no bitmap.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(levelDir, name + ".webp").getPath(), bounds);
        assertEquals(name + " width", width, bounds.outWidth);
        assertEquals(name + " height", height, bounds.outHeight);
    }

    /** Lossy WebP shifts a colour a little, so each channel may be off by a few steps. */
    private static void assertColor(int expected, int actual) {
        String message = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
        assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
    }
}
