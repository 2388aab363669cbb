package fr.syvator.dzigenerator;

import android.app.Activity;
import android.util.Xml;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

/**
 * Does Cordova's part on this machine, for the tests and the example: a Robolectric activity in
 * Cordova's own CordovaInterfaceImpl, the plug-in made from the class that plugin.xml's feature
 * names, and a CallbackContext that queues each PluginResult where the WebView would carry it to
 * JavaScript.
 */
final class CordovaHost {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final CordovaPlugin plugin;
    private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
    /**
     * The WebView given here is null, so sendPluginResult below must never reach the base class.
     */
    private final CallbackContext callbackContext = new CallbackContext("DziGenerator1", null) {
        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            // Results queue in arrival order for next() to take.
            results.add(pluginResult);
        }
    };

    CordovaHost() throws Exception {
        // Cordova reads plugin.xml's feature from config.xml with this same parser.
        ConfigXmlParser parser = new ConfigXmlParser();
        try (Reader reader = new FileReader("plugin.xml")) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(reader);
            parser.parse(xml);
        }
        // Only the first feature is used; a plugin.xml with none throws IndexOutOfBoundsException
        // here.
        PluginEntry entry = parser.getPluginEntries().get(0);
        // The named class needs an accessible no-argument constructor.
        plugin = (CordovaPlugin) Class.forName(entry.pluginClass).getDeclaredConstructor().newInstance();
        // The WebView is null, so a plug-in that touches webView fails under this host.
        plugin.privateInitialize(entry.service, new CordovaInterfaceImpl(activity), null, parser.getPreferences());
    }

    /** What cordova.exec(success, error, "DziGenerator", action, [opts]) does. */
    boolean exec(String action, JSONObject opts) throws JSONException {
        return plugin.execute(action, new JSONArray().put(opts), callbackContext);
    }

    /** The next result that the plug-in sends; the import sends them from another thread. */
    PluginResult next() throws InterruptedException {
        // A missing result fails the test after a minute instead of blocking it forever.
        PluginResult result = results.poll(1, TimeUnit.MINUTES);
        if (result == null) throw new IllegalStateException("No result from the plug-in.");
        return result;
    }

    /** Runs import and returns every result up to the one whose keepCallback is false. */
    List<PluginResult> importAll(JSONObject opts) throws Exception {
        // exec's answer is not checked: if nothing is sent, next() throws after the minute.
        exec("import", opts);
        List<PluginResult> all = new ArrayList<>();
        do {
            all.add(next());
        } while (all.get(all.size() - 1).getKeepCallback());
        return all;
    }
}
