package fr.syvator.dzigenerator;

import android.graphics.BitmapFactory;

import java.io.File;
import java.util.Arrays;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: runs import as a Cordova app would, on the options given with
 * -Dopts='{"uri":"file:///…","mapName":"demo"}', prints every PluginResult as it comes, then each
 * tile written under files/maps/mapName with its pixel size. Run it with -Dtest=ImportExample.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportExample {

    @Test
    public void run() throws Exception {
        // Fails at once when -Dopts is not set.
        JSONObject opts = new JSONObject(System.getProperty("opts"));
        CordovaHost host = new CordovaHost();
        System.out.println("exec(\"DziGenerator\", \"import\", [" + opts + "]) returned " + host.exec("import", opts));
        PluginResult result;
        do {
            result = host.next();
            System.out.println(PluginResult.Status.values()[result.getStatus()] + " keepCallback="
                    + result.getKeepCallback() + " " + result.getMessage());
        } while (result.getKeepCallback());

        File map = new File(host.activity.getFilesDir(), "maps/" + opts.getString("mapName"));
        String[] levels = map.list();
        // With no map directory, as after an error, there is nothing to list.
        if (levels == null) return;
        // The loop takes the entries to be the directories 0 to n − 1.
        for (int level = 0; level < levels.length; level++) {
            File levelDir = new File(map, String.valueOf(level));
            String[] tiles = levelDir.list();
            // list() has no set order; this sort is by text, so 10_0 comes before 2_0.
            Arrays.sort(tiles);
            for (String tile : tiles) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(new File(levelDir, tile).getPath(), bounds);
                System.out.println(level + "/" + tile + " " + bounds.outWidth + "x" + bounds.outHeight);
            }
        }
    }
}
