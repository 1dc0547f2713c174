package com.pushwoosh.v;

import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Builds one HttpURLConnection to the fixed endpoint in a. The setters return this so calls can be
 * chained before a().
 */
final class f_2 {
    private final String a = "https://api.rollbar.com/api/1/item/";
    // request headers
    private final HashMap d;
    private String b;
    private String c;

    public f_2() {
        this.d = new HashMap();
    }

    public final HttpURLConnection a() throws IOException {
        HttpURLConnection connection = (HttpURLConnection)(new URL(this.a)).openConnection();
        // Both timeouts are 120000 ms, which is two minutes.
        connection.setConnectTimeout(120000);
        connection.setReadTimeout(120000);
        if(!TextUtils.isEmpty(this.b)) {
            connection.setRequestMethod(this.b);
            // Output is enabled when there is a body, or for POST and PUT even without one.
            if(!TextUtils.isEmpty(this.c) || this.b.equalsIgnoreCase("POST") || this.b.equalsIgnoreCase("PUT")) {
                connection.setDoOutput(true);
            }
        }

        // Headers must be set before getOutputStream below, because the connection is opened at
        // that point.
        Iterator iterator = this.d.keySet().iterator();

        String value;
        while(iterator.hasNext()) {
            String key = (String)iterator.next();
            value = (String)this.d.get(key);
            connection.setRequestProperty(key, value);
        }

        // The body is written only when it is non-empty, as UTF-8. The writer is closed here, so
        // the caller only reads the response.
        if(!TextUtils.isEmpty(this.c)) {
            OutputStream outputStream = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            value = this.c;
            writer.write(value);
            writer.flush();
            writer.close();
        }

        return connection;
    }

    public final f_2 b() {
        // Headers live in a map, so calling this again replaces the same header rather than adding
        // another.
        this.d.put("X-Rollbar-Access-Token", "YOUR_ROLLBAR_ACCESS_TOKEN");
        return this;
    }

    public final f_2 c() {
        this.b = "POST";
        return this;
    }

    public final f_2 a(String c) {
        this.c = c;
        return this;
    }
}
