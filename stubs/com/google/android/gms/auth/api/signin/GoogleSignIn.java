// Stand-in for Google Sign-In (a sign-in service, not rebuilt): the account signed in through the sign-in screen is
// kept in this app's preferences, with the scopes the screen was asked for.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {
    // the app, known from its first call
    private static Context app;

    private static SharedPreferences store(Context context) {
        app = context.getApplicationContext();
        return app.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        store(context);
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences store = store(context);
        String email = store.getString("email", null);
        if (email == null)
            return null;
        Set<Scope> scopes = new HashSet<>();
        for (String uri : store.getStringSet("scopes", new HashSet<>()))
            scopes.add(new Scope(uri));
        return new GoogleSignInAccount(email, scopes);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.grantedScopes.containsAll(Arrays.asList(scopes));
    }

    // The sign-in screen's result: the chosen account, or SIGN_IN_CANCELLED (12501) when none was chosen.
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null)
            return Tasks.forException(new ApiException(new Status(12501)));
        Set<String> scopes = new HashSet<>(data.getStringArrayListExtra("scopes"));
        store(app).edit().putString("email", email).putStringSet("scopes", scopes).commit();
        return Tasks.forResult(getLastSignedInAccount(app));
    }
}
