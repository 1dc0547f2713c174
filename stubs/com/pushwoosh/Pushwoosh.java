// Stand-in for the Pushwoosh SDK client (com.pushwoosh.Pushwoosh): no push service here, tags are kept in memory, and
// deliver() hands a push to the app's extension as the push service would.
package com.pushwoosh;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;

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

    // A push's data (pw_silent, u = custom data JSON, title, header, l = link) reaches the extension that the
    // manifest's meta-data com.pushwoosh.notification_service_extension names; true when it handled the push.
    public static boolean deliver(Context context, Bundle data) throws Exception {
        Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        NotificationServiceExtension extension = (NotificationServiceExtension) Class.forName(
                meta.getString("com.pushwoosh.notification_service_extension")).getDeclaredConstructor().newInstance();
        return extension.handleMessage(context, new PushMessage(data));
    }

    private static <T, E extends PushwooshException> void answer(Callback<T, E> callback, T data) {
        callback.process(Result.from(data, null));
    }
}
