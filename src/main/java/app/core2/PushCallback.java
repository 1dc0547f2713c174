/*
 * Receives results of Pushwoosh SDK calls and writes them into the owning PushwooshManager,
 * according to the kind fixed at construction. A failed result is only logged and changes no
 * state.
 */
package app.core2;

import android.util.Log;

import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;
import com.pushwoosh.tags.TagsBundle;

import app.analytics.SwitchTask;

/**
 * Pushwoosh SDK callback: kind 0 setTags, 1 registration, 2 getTags.
 */
public final class PushCallback implements Callback {
    public final PushwooshManager owner;
    public final int kind;

    public PushCallback(PushwooshManager owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void process(Result result) {
        if (!result.isSuccess()) {
            Log.e("RTPushwooshManager", String.valueOf(result.getException().getMessage()));
            return;
        }
        switch (kind) {
            case 0:
                // Only records that setTags succeeded.
                owner.tagsSent = true;
                break;
            case 1:
                // The device id is what the leaderboard profile stores as pushwoosh_user_id.
                AppPrefs.putString("pushDeviceID", owner.pushwoosh.getHwid());
                // Stores the device id first, then runs SwitchTask kind 9 directly on the thread
                // of this callback.
                new SwitchTask(owner, 9).run();
                break;
            default:
                // Any kind other than 0 and 1 stores the returned tags bundle.
                owner.tags = (TagsBundle) result.getData();
                break;
        }
    }
}
