// Stand-in for Google Sign-In (a sign-in service, not rebuilt): the sign-in screen's intent (its result carries the
// chosen account's name under "authAccount") and a silent sign-in that succeeds only for the account already signed
// in on this device with the asked scopes.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class GoogleSignInClient {
    static final String ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : options.scopes)
            scopes.add(scope.getScopeUri());
        return new Intent(ACTION).putStringArrayListExtra("scopes", scopes);
    }

    // SIGN_IN_REQUIRED (4) without such an account
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.grantedScopes.containsAll(options.scopes))
            return Tasks.forException(new ApiException(new Status(4)));
        return Tasks.forResult(account);
    }
}
