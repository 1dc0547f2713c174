/*
 * Runs the account flows end to end under Robolectric, through the dialogs the app shows. Each
 * test starts a fresh StandInServer and launches the app. It then signs up, signs in and out,
 * resets a password, deletes an account or renews a token, waiting with Harness.pump between
 * steps. The static helpers, shared by the tests, open the account dialog, fill and submit it, and
 * sign a new user up. Assertions check FirebaseAuth's user, LeaderManager's signed-in state,
 * stored preferences and the requests the server recorded.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import app.core2.AccountManager;
import app.core2.AppPrefs;
import app.core2.LeaderManager;
import com.google.firebase.auth.FirebaseAuth;
import com.welriria.activity.TabViewController;
import com.welriria.apis.SignInFragment;
import java.util.List;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private StandInServer server;
    private TabViewController app;

    @Before
    public void start() throws Exception {
        // newServer runs first, so the sign-out and the cleared shared instances are in place
        // before the app starts.
        server = newServer();
        app = Harness.launch().get();
    }

    @After
    public void stopServer() {
        // Runs after every test, whether it passed or failed.
        server.stop();
    }

    /** The stand-in server, with the app's account and leaderboard state as on a fresh install. */
    static StandInServer newServer() throws Exception {
        // Clears the signed-in user and both managers' shared instances, so state from an earlier
        // test is not reused.
        FirebaseAuth.getInstance().signOut();
        AccountManager.instance = null;
        LeaderManager.instance = null;
        return Harness.server();
    }

    /** Opens the account dialog the way the Settings account row does. */
    static SignInFragment openAccount(TabViewController app) {
        AccountManager.getInstance().showManageDialog(app, true);
        Harness.pump(100);
        // findFragmentByTag gives null when no fragment carries the profileDialog tag.
        return (SignInFragment) app.getSupportFragmentManager().findFragmentByTag("profileDialog");
    }

    /** Fills the sign-in dialog and taps Done, which the filled fields have enabled. */
    static void submit(SignInFragment form, String name, String email, String password) {
        form.displayNameField.setText(name);
        form.emailField.setText(email);
        form.passwordField.setText(password);
        // Confirm gets the same password as the password field.
        form.confirmPasswordField.setText(password);
        Button done = form.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Fails the test with this message if the filled fields left Done disabled.
        assertTrue("Done is disabled", done.isEnabled());
        done.performClick();
        Harness.pump(300);
    }

    /** Signs up a new user through the account dialog; returns the e-mail address. */
    static String signUp(TabViewController app, String name) {
        String email = name.toLowerCase().replace(' ', '.') + "." + UUID.randomUUID().toString().substring(0, 6) + "@example.com";
        submit(openAccount(app), name, email, "secret1");
        // Waits until the app's side reports the user signed in, not only FirebaseAuth.
        Harness.pumpUntil(() -> LeaderManager.getInstance().isSignedIn());
        return email;
    }

    private static List<String> latestDialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Collects the texts in the newest dialog's view tree, so checks see the dialog opened
        // last.
        return Harness.texts(dialog.getWindow().getDecorView());
    }

    @Test
    public void signUpSignOutAndSignInAgain() {
        SignInFragment form = openAccount(app);
        // Mode 0 on a fresh install; once an address is stored it becomes 1, as the later part
        // checks.
        assertEquals(0, form.displayMode);
        submit(form, "Ann Skier", "ann@example.com", "secret1");
        Harness.pumpUntil(() -> LeaderManager.getInstance().isSignedIn());

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertTrue(LeaderManager.getInstance().isSignedIn());
        // The app's user id is the FirebaseAuth uid.
        assertEquals(uid, LeaderManager.getInstance().currentUserId);
        assertEquals("Ann Skier", LeaderManager.getInstance().currentUserInfo.getString("display_name"));
        // Sign-up also registered the user with the app's server.
        assertTrue(server.requests.contains("POST api.skiapp.example/api/v1/users"));

        // Signed in: the account menu names the user; Sign Out asks, then signs out.
        AccountManager.getInstance().showManageDialog(app, true);
        Harness.pump(100);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(latestDialogTexts().contains("Signed in as \u201cAnn Skier\u201d"));
        ListView items = menu.getListView();
        // Row 1 of the account menu is Sign Out; its confirmation is accepted below.
        items.performItemClick(items.getChildAt(1), 1, 1);
        Harness.pump(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.pump(100);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(LeaderManager.getInstance().isSignedIn());
        // Signing out also clears the stored user token.
        assertNull(AppPrefs.getString("userToken"));

        // The stored e-mail address makes the dialog a sign-in; a wrong password is refused.
        form = openAccount(app);
        assertEquals(1, form.displayMode);
        // The display name is left empty for sign-in; the wrong password leaves no FirebaseAuth
        // user, and the same form is reused for the retry.
        submit(form, "", "ann@example.com", "wrong12");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        submit(form, "", "ann@example.com", "secret1");
        Harness.pumpUntil(() -> LeaderManager.getInstance().isSignedIn());
        // Signing in again gives the same uid and the display name stored at sign-up.
        assertEquals(uid, LeaderManager.getInstance().currentUserId);
        assertEquals("Ann Skier", LeaderManager.getInstance().currentUserInfo.getString("display_name"));
        // Signed in on both sides, with no alert.
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        // A successful sign-in closes the dialog.
        assertFalse(form.dialog.isShowing());
    }

    @Test
    public void theSignInFormsButtonsResetThePasswordAndShowThePrivacyPolicy() {
        String email = signUp(app, "Flo Reset");
        // Signs out on both sides, so the next dialog opens in sign-in mode with the stored
        // address.
        FirebaseAuth.getInstance().signOut();
        LeaderManager.getInstance().signOut();

        SignInFragment form = openAccount(app);
        assertEquals(1, form.displayMode);
        // In sign-in mode the submit button reads Reset Password, and tapping it leads to the
        // message CompletionListener shows.
        assertEquals("Reset Password", form.submitButton.getText().toString());
        form.submitButton.performClick();
        Harness.pump(100);
        // When the check fails, its message lists the dialog's texts.
        assertTrue(latestDialogTexts().toString(), latestDialogTexts().contains("Password reset email sent to " + email));

        // The same form's settings button opens the privacy popup.
        assertEquals("Privacy Policy", form.settingsButton.getText().toString());
        form.settingsButton.performClick();
        Harness.pump(100);
        assertNotNull(app.getSupportFragmentManager().findFragmentByTag("privacyPopup"));
    }

    @Test
    public void deleteAccountRemovesTheSignInAndTheStoredUser() {
        String email = signUp(app, "Del Gone");
        AccountManager.getInstance().showManageDialog(app, true);
        Harness.pump(100);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 2 is the delete item; once it is confirmed, the account is gone on both sides.
        items.performItemClick(items.getChildAt(2), 2, 2);
        Harness.pump(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.pump(200);

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(LeaderManager.getInstance().isSignedIn());
        assertNull(AccountManager.getInstance().savedAccount());
        // Signing in again with the old password no longer succeeds.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1").isSuccessful());
    }

    @Test
    public void shortOrTakenDisplayNamesAreRefused() {
        signUp(app, "Bo Taken");
        FirebaseAuth.getInstance().signOut();
        LeaderManager.getInstance().signOut();
        // The account's user record is replaced with an empty dictionary before the form opens.
        AccountManager.getInstance().user = new plist.Dictionary();

        SignInFragment form = openAccount(app);
        // A one-character name is refused before any account is created.
        submit(form, "B", "b@example.com", "secret1");
        assertTrue(latestDialogTexts().contains("Display Name must be at least two characters"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // A lower-cased copy of the name signed up above is refused as in use, so the check
        // ignores case.
        submit(form, "bo taken", "b@example.com", "secret1");
        assertTrue(latestDialogTexts().toString(), latestDialogTexts().contains("Display Name In Use"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void anExpiredUserTokenIsRenewedAndTheRequestReplayed() {
        signUp(app, "Cy Renew");
        String oldToken = AppPrefs.getString("userToken");
        // Makes the server refuse every user token issued so far.
        server.api.expireUserTokens();

        // Cleared first, so the wait below ends only when a new fetch has filled it.
        LeaderManager.getInstance().groupMemberships = null;
        LeaderManager.getInstance().fetchMemberships(null);
        Harness.pumpUntil(() -> LeaderManager.getInstance().groupMemberships != null);

        assertNotNull(LeaderManager.getInstance().groupMemberships);
        assertFalse(oldToken.equals(AppPrefs.getString("userToken")));
        // No command is left waiting once the renewed token has replayed it.
        assertNull(LeaderManager.getInstance().pendingCommand);
        long fetches = server.requests.stream().filter(r -> r.endsWith("/user_group_memberships")).count();
        // Two membership requests: the one refused with the old token and the replay.
        assertEquals(2, fetches);
    }

    @Test
    public void theStoredUserKeepsTheAddressButNotThePassword() {
        String email = signUp(app, "Pat Private");
        // The stored firebaseID preference must not contain the password.
        assertFalse(AppPrefs.getString("firebaseID").contains("secret1"));
        FirebaseAuth.getInstance().signOut();
        LeaderManager.getInstance().signOut();

        SignInFragment form = openAccount(app);
        // The form is prefilled with the stored address.
        assertEquals(email, form.emailField.getText().toString());
        submit(form, "", email, "secret1");
        Harness.pumpUntil(() -> LeaderManager.getInstance().isSignedIn());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        // After sign-in the stored value holds the address again, still without the password.
        assertTrue(AppPrefs.getString("firebaseID").contains(email));
        assertFalse(AppPrefs.getString("firebaseID").contains("secret1"));
    }
}
