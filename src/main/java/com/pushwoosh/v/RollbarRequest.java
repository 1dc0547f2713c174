/*
 * Builds and opens one HttpURLConnection to a fixed item endpoint, configured by chained setters:
 * post() sets the method, body() the payload, accessToken() adds the token header. open() applies
 * the method, the headers and two-minute timeouts, then writes any non-empty body as UTF-8 before
 * handing the connection back.
 */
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
 * Builds one HttpURLConnection to the fixed endpoint in url. The setters return this so calls can be
 * chained before open().
 */
final class RollbarRequest {
    private final String url = "https://api.rollbar.com/api/1/item/";
    // request headers
    private final HashMap headers;
    private String method;
    private String body;

    public RollbarRequest() {
        this.headers = new HashMap();
    }

    public final HttpURLConnection open() throws IOException {
        HttpURLConnection connection = (HttpURLConnection)(new URL(this.url)).openConnection();
        // 120000 ms is two minutes, for both connecting and reading.
        connection.setConnectTimeout(120000);
        connection.setReadTimeout(120000);
        if(!TextUtils.isEmpty(this.method)) {
            connection.setRequestMethod(this.method);
            // Output is enabled only once a method is set: for a non-empty body, or for POST or
            // PUT even with no body.
            if(!TextUtils.isEmpty(this.body) || this.method.equalsIgnoreCase("POST") || this.method.equalsIgnoreCase("PUT")) {
                connection.setDoOutput(true);
            }
        }

        // Headers must be set here, before getOutputStream below opens the request, since request
        // properties can't be changed once it is connected.
        Iterator iterator = this.headers.keySet().iterator();

        String value;
        while(iterator.hasNext()) {
            String key = (String)iterator.next();
            value = (String)this.headers.get(key);
            connection.setRequestProperty(key, value);
        }

        if(!TextUtils.isEmpty(this.body)) {
            OutputStream outputStream = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            value = this.body;
            writer.write(value);
            writer.flush();
            // Closing the writer also closes the connection's output stream; the response is left
            // for the caller to read.
            writer.close();
        }

        return connection;
    }

    public final RollbarRequest accessToken() {
        this.headers.put("X-Rollbar-Access-Token", "YOUR_ROLLBAR_ACCESS_TOKEN");
        return this;
    }

    public final RollbarRequest post() {
        this.method = "POST";
        return this;
    }

    public final RollbarRequest body(String body) {
        this.body = body;
        return this;
    }
}
