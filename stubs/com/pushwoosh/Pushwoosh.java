// Stand-in for the Pushwoosh SDK client (com.pushwoosh.Pushwoosh): no push service here, tags are kept in memory.
package com.pushwoosh;

import com.pushwoosh.exception.PushwooshException;
import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;
import com.pushwoosh.tags.TagsBundle;

import java.util.UUID;

public class Pushwoosh {
    private static Pushwoosh instance;
    private final String hwid = UUID.randomUUID().toString();
    private TagsBundle tags = new TagsBundle.Builder().build();

    public static synchronized Pushwoosh getInstance() {
        if (instance == null) instance = new Pushwoosh();
        return instance;
    }

    public String getHwid() {
        return hwid;
    }

    // Registration answers at once; there is no device token without a push service.
    public void registerForPushNotificationsWithoutPermission(Callback<? super String, ? extends PushwooshException> callback) {
        if (callback != null) answer(callback, null);
    }

    public void getTags(Callback<? super TagsBundle, ? extends PushwooshException> callback) {
        if (callback != null) answer(callback, tags);
    }

    public void setTags(TagsBundle bundle, Callback<? super Void, ? extends PushwooshException> callback) {
        tags = tags.merge(bundle);
        if (callback != null) answer(callback, null);
    }

    private static <T, E extends PushwooshException> void answer(Callback<T, E> callback, T data) {
        callback.process(Result.from(data, null));
    }
}
