package tasks;

import android.os.Handler;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import app.core2.MainApplication;
import app.core2.NetworkCache;
import callbacks.LoadCallback;

/**
 * Reads an ftp: URL of a NetworkCache entry on its executor (kind 14), then fills the entry and
 * answers its delegates on the main thread, as a cached load does.
 */
public final class NetworkData implements Runnable {
    public final HashMap<String, Object> entry;
    public final String[] result;
    public final Handler handler;
    public final int kind;

    public NetworkData(HashMap<String, Object> entry, String[] result, Handler handler, int kind) {
        this.entry = entry;
        this.result = result;
        this.handler = handler;
        this.kind = kind;
    }

    @Override
    public void run() {
        try (InputStream stream = new URL((String) entry.get("url")).openStream()) {
            result[0] = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.post(() -> {
            String url = (String) entry.get("url");
            // A failed read leaves result[0] null and records a load error.
            if (result[0] != null) {
                entry.put("data", result[0]);
                entry.put("lastUpdate", new Date());
                for (LoadCallback delegate : (ArrayList<LoadCallback>) entry.get("delegates")) {
                    delegate.onLoaded(result[0], url);
                }
            }
            NetworkCache.completeEntry(MainApplication.networkCache, entry, result[0] == null);
        });
    }
}
