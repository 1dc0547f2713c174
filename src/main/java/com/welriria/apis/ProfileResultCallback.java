/*
 * Receives results of account operations started by the sign-in dialog and reports them back to
 * its SignInFragment. The kind records which request the callback belongs to. Kind 0 handles the
 * display-name and email availability check made when editing a profile; if both are free it sends
 * the profile update with a kind 5 callback. Kind 2 handles the display-name check for a new
 * account and goes on to create the account with a kind 4 callback. The remaining kinds forward
 * the error, or null on success, to handleAuthResult.
 */
package com.welriria.apis;

import app.core2.AccountManager;
import app.core2.AccountTaskListener;
import app.core2.AppUtils;

import callbacks.ResultCallback;
import plist.Dictionary;

public final class ProfileResultCallback implements ResultCallback {
    public final int kind;
    public final DialogShowListener holder;

    public ProfileResultCallback(DialogShowListener holder, int kind) {
        super();
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final void onResult(Object result, Exception error) {
        switch(this.kind) {
            case 0: {
                DialogShowListener holder = this.holder;
                SignInFragment fragment = (SignInFragment)holder.fragment;
                // A null result with no error makes no call here, so the fragment receives no
                // outcome in that case.
                if(error == null) {
                    if(result != null) {
                        Dictionary response = (Dictionary)result;
                        boolean nameExists = response.getBoolean("display_name_exists");
                        boolean emailExists = response.getBoolean("email_address_exists");
                        // A "taken" flag only matters for a field the user is actually changing. A
                        // profile that lacks "display_name" ignores display_name_exists.
                        if(fragment.profile.getString("display_name") != null && nameExists) {
                            SignInFragment.handleAuthResult(fragment, AppUtils.buildError("Display Name In Use", "Please choose another name"));
                        }
                        else if(fragment.profile.getString("email_address") != null && emailExists) {
                            SignInFragment.handleAuthResult(fragment, AppUtils.buildError("Email Address In Use", "Please choose another"));
                        }
                        else {
                            // Both fields are free, so the same profile dictionary is sent and
                            // kind 5 reports the final outcome.
                            AccountManager.getInstance().updateProfile(fragment.profile, new ProfileResultCallback(holder, 5));
                        }
                    }
                }
                else {
                    SignInFragment.handleAuthResult(fragment, error);
                }

                return;
            }
            case 1: {
                // Outcome of a profile update that changed neither name nor email.
                SignInFragment.handleAuthResult(((SignInFragment)this.holder.fragment), error);
                return;
            }
            case 2: {
                DialogShowListener holder = this.holder;
                SignInFragment fragment = (SignInFragment)holder.fragment;
                if(error == null) {
                    // Result tells whether the display name is already taken
                    if(!((Boolean)result).booleanValue()) {
                        AccountManager accountManager = AccountManager.getInstance();
                        String email = fragment.savedEmail;
                        String password = fragment.savedPassword;
                        String displayName = fragment.savedName;
                        ProfileResultCallback callback = new ProfileResultCallback(holder, 4);
                        // The created account's result comes back through the kind 4 callback.
                        accountManager.auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(new AccountTaskListener(accountManager, displayName, email, password, callback, 0));
                    }
                    else {
                        SignInFragment.handleAuthResult(fragment, AppUtils.buildError("Display Name In Use", "Please choose another name"));
                    }
                }
                else {
                    SignInFragment.handleAuthResult(fragment, error);
                }

                return;
            }
            case 3: {
                // Outcome of an email and password sign-in.
                SignInFragment.handleAuthResult(((SignInFragment)this.holder.fragment), error);
                return;
            }
            case 4: {
                SignInFragment.handleAuthResult(((SignInFragment)this.holder.fragment), error);
                return;
            }
            default: {
                // Kind 5 and any other kind land here and forward the update result.
                SignInFragment.handleAuthResult(((SignInFragment)this.holder.fragment), error);
                return;
            }
        }
    }
}
