/*
 * Continues a profile save after one step has finished. On success it removes the field that was
 * just handled, passes the rest of the Dictionary to owner.updateProfile and broadcasts
 * PROFILE_UPDATED. Kind 0 removes display_name and any other kind removes profile_image, so the
 * same field is not sent twice.
 */
package app.core2;

import callbacks.ResultCallback;
import plist.Dictionary;

public final class ProfileSaveCallback implements ResultCallback {
    public final ResultCallback callback;
    public final AccountManager owner;
    public final Dictionary profile;
    public final int kind;

    public ProfileSaveCallback(AccountManager owner, Dictionary profile, ResultCallback callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.profile = profile;
        this.callback = callback;
    }

    @Override
    public final void onResult(Object result, Exception error) {
        switch (kind) {
            case 0: {
                if (error == null) {
                    profile.remove("display_name");
                    // The same callback is passed on, so the caller hears only once the remaining
                    // fields are saved.
                    this.owner.updateProfile(profile, callback);
                    MainApplication.sendEvent(AccountManager.PROFILE_UPDATED);
                } else if (callback != null) {
                    // On failure the caller gets result 0 and the error; with a null callback the
                    // error is dropped.
                    callback.onResult(0, error);
                }
                break;
            }
            default: {
                if (error == null) {
                    profile.remove("profile_image");
                    this.owner.updateProfile(profile, callback);
                    MainApplication.sendEvent(AccountManager.PROFILE_UPDATED);
                } else if (callback != null) {
                    callback.onResult(0, error);
                }
                break;
            }
        }
    }
}
