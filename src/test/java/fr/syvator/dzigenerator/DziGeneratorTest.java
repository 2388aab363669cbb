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
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DziGeneratorTest {

    private static final int RED = Color.rgb(220, 0, 0);
    private static final int BLUE = Color.rgb(0, 0, 220);

    @Test
    public void importsAnImageIntoAPyramidOfWebpTiles() throws Exception {
        CordovaHost host = new CordovaHost();
        String uri = writePng(host, 300, 200, 150);
        for (int threads : new int[] {1, 2}) {
            String mapName = "image" + threads;
            List<PluginResult> results = host.importAll(new JSONObject().put("uri", uri).put("mapName", mapName)
                    .put("tileSize", 128).put("overlap", 2).put("threads", threads).put("progressEvery", 5));

            assertEquals(PluginResult.Status.NO_RESULT.ordinal(), results.get(0).getStatus());
            assertTrue(results.get(0).getKeepCallback());
            // 6 tiles at 300 x 200, 2 at 150 x 100, then one for each of the 8 smaller levels.
            int total = 16;
            int highest = 0;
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
            assertEquals(10, done.getInt("maxLevel"));
            assertEquals(128, done.getInt("tileSize"));
            assertEquals(2, done.getInt("overlap"));
            assertEquals("image", done.getString("source"));

            File map = new File(host.activity.getFilesDir(), "maps/" + mapName);
            for (int level = 0; level < 10; level++) assertTrue(new File(map, String.valueOf(level)).isDirectory());
            assertFalse(new File(map, "10").exists());
            File top = new File(map, "9");
            assertEquals(6, top.list().length);
            assertSize(top, "0_0", 130, 130);
            assertSize(top, "2_1", 46, 74);
            // Tile 1_0 starts at x 126: the boundary at x 150 lies at 24 in it.
            Bitmap tile = BitmapFactory.decodeFile(new File(top, "1_0.webp").getPath());
            assertSize(top, "1_0", 132, 130);
            assertColor(RED, tile.getPixel(14, 60));
            assertColor(BLUE, tile.getPixel(34, 60));
        }
    }

    @Test
    public void reportsErrorsOnTheCallback() throws Exception {
        CordovaHost host = new CordovaHost();
        String uri = writePng(host, 64, 64, 32);

        List<PluginResult> results = host.importAll(new JSONObject().put("uri", uri).put("mapName", "../x"));
        assertEquals(2, results.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(1).getStatus());
        assertEquals("Invalid mapName.", results.get(1).getStrMessage());

        results = host.importAll(new JSONObject().put("uri", uri).put("mapName", "m").put("format", "png"));
        assertEquals(2, results.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(1).getStatus());

        assertFalse(host.exec("export", new JSONObject().put("uri", uri).put("mapName", "m")));
    }

    /** A PNG whose pixels left of boundaryX are red and the others blue; returns its file:// URI. */
    private static String writePng(CordovaHost host, int width, int height, int boundaryX) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(BLUE);
        Paint paint = new Paint();
        paint.setColor(RED);
        new Canvas(bitmap).drawRect(0, 0, boundaryX, height, paint);
        File file = new File(host.activity.getCacheDir(), "source.png");
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return Uri.fromFile(file).toString();
    }

    private static JSONObject finalResult(List<PluginResult> results) throws Exception {
        PluginResult last = results.get(results.size() - 1);
        assertEquals(last.getMessage(), PluginResult.Status.OK.ordinal(), last.getStatus());
        JSONObject done = new JSONObject(last.getMessage());
        assertEquals("done", done.getString("type"));
        return done;
    }

    private static void assertSize(File levelDir, String name, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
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
