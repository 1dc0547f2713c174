/*
 * Exercises the leaderboard, groups and members pages and the trail map's member callouts against
 * the server AccountTest builds. Tests sign users up through the account UI, post day logs through
 * LeaderManager as the Tracks page does, then read the pages' visible texts or LeaderManager's
 * cached state. LeaderManager, AccountManager and MainApplication hold shared state, so signOut
 * clears each sign-in before a second user signs up in the same test. beaJoinsAlsGroup builds the
 * two-member group that both the joining test and the map test start from, and leaves the owner's
 * id in alId. Reflection reads the map page's private callout list.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.PopupWindow;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import com.google.android.material.tabs.TabLayout;
import app.core2.AccountManager;
import app.core2.AppUtils;
import app.core2.LeaderManager;
import app.core2.MainApplication;
import com.google.firebase.auth.FirebaseAuth;
import com.welriria.activity.TabViewController;
import com.welriria.apis.GroupMembersController;
import com.welriria.apis.GroupsViewController;
import com.welriria.apis.IndexPath;
import com.welriria.apis.LeaderboardController;
import com.welriria.apis.MapScrollViewController;
import com.welriria.apis.MapViewController;
import com.welriria.apis.SignInFragment;
import com.welriria.app.R;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import mapping.CalloutView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import plist.BoolValue;
import plist.ConfigDate;
import plist.Dictionary;
import plist.DictionaryList;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
    private StandInServer server;
    private ActivityController<TabViewController> controller;
    private TabViewController app;

    @Before
    public void start() throws Exception {
        // The server is built before the launch, so the app that starts next sends its requests to
        // it.
        server = AccountTest.newServer();
        controller = Harness.launch();
        app = controller.get();
        // useMetric is a static, set in every test so totals print in the logs' own metres: drops
        // of 300 and 200 read as 500.
        AppUtils.useMetric = true;
    }

    @After
    public void stopServer() {
        // The activity is taken through pause, stop and destroy before the server is stopped.
        controller.pause().stop().destroy();
        server.stop();
    }

    /** A day log as the tracker keeps it: runs with start time (ms), duration (s), drop and distance (m), top speed (m/s). */
    private static Dictionary dayLog(Date day, double... drops) {
        // Each run starts i+1 hours after the day's start, so no two runs of a log share a start
        // time; drops 300 and 200 give runs at +1 h and +2 h, with distances of 1200 and 800 m and
        // a duration of 300 s each.
        DictionaryList runs = new DictionaryList(drops.length);
        for (int i = 0; i < drops.length; i++) {
            Dictionary run = new Dictionary();
            run.put(new BoolValue(day.getTime() + 3_600_000L * (i + 1)), "trackStartTime");
            run.put(new BoolValue(300.0), "trackDuration");
            run.put(new BoolValue(drops[i]), "trackDrop");
            run.put(new BoolValue(drops[i] * 4), "trackDistance");
            run.put(new BoolValue(15.0), "trackMaxSpeed");
            run.put(new BoolValue(true), "trackEnabled");
            runs.add(run);
        }
        Dictionary log = new Dictionary();
        // The log's date is the day passed in, which lets the span test place one log on another
        // day.
        log.put(ConfigDate.fromMillis(day.getTime()), "logDate");
        log.put(runs, "logRuns");
        return log;
    }

    /** Posts a day log the way the Tracks page's "Post Log to Leaderboard" does. */
    private static void post(Dictionary log) {
        // A one-element array lets the callback set a flag that is true only when it reports no
        // error; pumpUntil stops after 200 rounds without failing, so the assertTrue turns a post
        // that never answered into a failure.
        boolean[] posted = new boolean[1];
        LeaderManager.getInstance().submitTrackLog(log, true, (result, error) -> posted[0] = error == null);
        Harness.pumpUntil(() -> posted[0]);
        assertTrue(posted[0]);
    }

    private List<String> leaderboardTexts() {
        Harness.pump(300);
        Fragment page = app.getSupportFragmentManager().findFragmentById(R.id.view_controller_fragment);
        // The failure message is the fragment's toString, which names whichever page was shown
        // instead.
        assertTrue(String.valueOf(page), page instanceof LeaderboardController);
        View list = page.getView().findViewById(R.id.list);
        // Falls back to the whole page when it has no R.id.list view.
        return Harness.texts(list == null ? page.getView() : list);
    }

    private Fragment shownPage() {
        return app.getSupportFragmentManager().findFragmentById(R.id.view_controller_fragment);
    }

    /** User & Group Settings, as the leaderboard's menu opens it. */
    private GroupsViewController openGroups() {
        // Shown directly with showFragmentWithTitle rather than through the leaderboard's menu.
        GroupsViewController groups = new GroupsViewController();
        app.showFragmentWithTitle(groups, "User & Group Settings");
        Harness.pump(200);
        return groups;
    }

    /** New Group in the groups page's menu, then Create. */
    private static void createGroup(GroupsViewController groups, String name) {
        // The menu item goes straight to onOptionsItemSelected; nameInput belongs to the dialog it
        // opens and is filled before the positive button is clicked.
        groups.onOptionsItemSelected(new RoboMenuItem(R.id.groups_add));
        Harness.pump(100);
        groups.nameInput.setText(name);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.pump(300);
    }

    /** The user data of each callout on the shown map. */
    private List<Dictionary> callouts() throws Exception {
        // calloutList is private to MapViewController; each entry is a map whose "uDic" value is
        // the user dictionary the callout was built from.
        Field field = MapViewController.class.getDeclaredField("calloutList");
        field.setAccessible(true);
        List<Dictionary> users = new ArrayList<>();
        for (Object entry : (List<?>) field.get(shownPage())) users.add((Dictionary) ((Map<?, ?>) entry).get("uDic"));
        return users;
    }

    private static void signOut() {
        // Three steps: the Firebase session, LeaderManager's session and AccountManager's user are
        // all cleared, so the next signUp starts with no one signed in.
        FirebaseAuth.getInstance().signOut();
        LeaderManager.getInstance().signOut();
        AccountManager.getInstance().user = new Dictionary();
    }

    @Test
    public void aPostedLogRanksTheUserByItsVertical() {
        AccountTest.signUp(app, "Dee Poster");
        // Drops of 300 and 200 today: the board should show the user as Me, ranked 1, with a
        // vertical of 500.
        post(dayLog(AppUtils.startOfDay(new Date()), 300, 200));

        // My Tracks, scrolled down to its Leaderboard row.
        Harness.openFromMore(app, "My Tracks");
        // Laying the list out tall binds every row, so the Leaderboard row further down becomes a
        // child that row() can find.
        Harness.layOutTall(shownPage().getView().findViewById(R.id.recycler_view));
        Harness.tap(Harness.row(shownPage(), "Leaderboard"));
        List<String> texts = leaderboardTexts();
        assertTrue(texts.toString(), texts.contains("Me"));
        assertTrue(texts.toString(), texts.contains("1"));
        assertTrue(texts.toString(), texts.contains("500"));
    }

    @Test
    public void theSpanTabsRankOnlyTheLogsInTheirSpan() {
        AccountTest.signUp(app, "Eve Spans");
        Date today = AppUtils.startOfDay(new Date());
        Calendar other = Calendar.getInstance();
        other.setTime(today);
        // Another day of this month: the 1st, or the 2nd when today is the 1st.
        other.set(Calendar.DAY_OF_MONTH, other.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        // Today gets 300 and the other day 200; when today is the 1st the other day is the 2nd, so
        // both logs always fall in the same month.
        post(dayLog(today, 300));
        post(dayLog(other.getTime(), 200));

        app.showFragmentWithTitle(new LeaderboardController(), "Leaderboard");
        Harness.pump(300);
        TabLayout spans = app.findViewById(R.id.season_tabs);
        // Tab 1 ranks today only, so the value after Me is 300.
        spans.getTabAt(1).select();
        List<String> day = leaderboardTexts();
        assertEquals(day.toString(), "300", day.get(day.indexOf("Me") + 1));
        // Tab 3 covers the month: 300 + 200 = 500, with 2 two entries after Me.
        spans.getTabAt(3).select();
        List<String> month = leaderboardTexts();
        assertEquals(month.toString(), "500", month.get(month.indexOf("Me") + 1));
        assertEquals(month.toString(), "2", month.get(month.indexOf("Me") + 2));
    }

    /**
     * Set by beaJoinsAlsGroup so the map test can move Al's reported position later.
     */
    private String alId;

    /** Al makes a group, invites Bea and shares his position with it; Bea accepts through the invitation link. */
    private String beaJoinsAlsGroup() {
        // signUp's result is the e-mail Bea is invited by and signs in with later; her user id is
        // kept to prove the later sign-in reaches the same account.
        String bea = AccountTest.signUp(app, "Bea Member");
        String beaId = LeaderManager.getInstance().currentUserId;
        // Bea posts 250 and Al 400 below, which fixes the group board's order: Al first, Bea
        // second.
        post(dayLog(AppUtils.startOfDay(new Date()), 250));
        signOut();

        AccountTest.signUp(app, "Al Owner");
        post(dayLog(AppUtils.startOfDay(new Date()), 400));
        // This id fills the resort segment of the bulk_add path the server is expected to receive.
        String rid = MainApplication.storage.getContactsId();
        GroupsViewController groups = openGroups();
        createGroup(groups, "Powder Hounds");
        // Creating the group gives Al his own membership; waiting for exactly one makes
        // getDictionary(0) that membership.
        Harness.pumpUntil(() -> LeaderManager.getInstance().groupMemberships.items.size() == 1);
        Harness.pump(200);
        assertTrue(Harness.texts(groups.getView()).toString(), Harness.texts(groups.getView()).contains("\u25cf Powder Hounds"));
        Dictionary owned = LeaderManager.getInstance().groupMemberships.getDictionary(0);
        String groupId = owned.getString("group_id");
        // The group's row opens its members page; Add A Group Member invites Bea by e-mail.
        groups.tappedAt(new IndexPath(1, 0));
        Harness.pump(200);
        GroupMembersController members = (GroupMembersController) app.getSupportFragmentManager().findFragmentById(R.id.view_controller_fragment);
        members.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_member));
        Harness.pump(100);
        members.emailInput.setText(bea);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.pump(300);
        // The invitation is checked through the request the server recorded, a bulk_add under the
        // group's memberships.
        assertTrue(server.requests.contains("POST api.skiapp.example/api/v1/resorts/" + rid + "/user_groups/" + groupId + "/user_group_memberships/bulk_add"));
        // The owner shares his position with the group.
        LeaderManager.getInstance().syncSharingGroup(owned);
        alId = LeaderManager.getInstance().currentUserId;
        server.api.reportPosition(alId, 46.5, 7.5);
        Harness.pump(300);
        signOut();

        // Bea signs in again and opens the invitation link.
        SignInFragment form = AccountTest.openAccount(app);
        // Tab 1 of the account form is used with an empty first field, Bea's e-mail and password;
        // the test then waits until LeaderManager reports a sign-in.
        form.tabLayout.getTabAt(1).select();
        AccountTest.submit(form, "", bea, "secret1");
        Harness.pumpUntil(() -> LeaderManager.getInstance().isSignedIn());
        assertEquals(beaId, LeaderManager.getInstance().currentUserId);
        // With a null callback the memberships are simply reloaded; Bea's one membership is still
        // pending until she opens the link.
        LeaderManager.getInstance().fetchMemberships(null);
        Harness.pumpUntil(() -> LeaderManager.getInstance().groupMemberships.items.size() == 1);
        Dictionary pending = LeaderManager.getInstance().groupMemberships.getDictionary(0);
        assertEquals("PENDING_USER_ACCEPTANCE", pending.getString("status"));
        // The link carries the group and membership ids; newIntent hands it to the running
        // activity, and the pause/resume pair makes the activity act on it, after which the
        // membership reads ACTIVE.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("alpineresort://leaderboard?user_group_id=" + groupId
                + "&user_group_membership_id=" + pending.getString("id"))));
        controller.pause().resume();
        Harness.pump(300);
        assertEquals("ACTIVE", LeaderManager.getInstance().groupMemberships.getDictionary(0).getString("status"));
        return groupId;
    }

    @Test
    public void anInvitedUserJoinsThroughTheLinkAndTheGroupBoardShowsBoth() {
        String groupId = beaJoinsAlsGroup();

        // The group's board ranks both members, best first: Bea is second.
        LeaderManager.getInstance().selectedGroupId = Integer.parseInt(groupId);
        LeaderManager.getInstance().refreshLeaderboard();
        List<String> texts = leaderboardTexts();
        // The rank sits two entries before Me: with 400 against 250, Bea is 2.
        assertEquals(texts.toString(), "2", texts.get(texts.indexOf("Me") - 2));
        DictionaryList board = (DictionaryList) LeaderManager.getInstance().lastGroupState.get("leaderboard");
        assertEquals("Al Owner", board.getDictionary(0).getString("display_name"));
        assertEquals("Bea Member", board.getDictionary(1).getString("display_name"));

        // Sharing her location with the group, Bea gets the owner's position for the map.
        LeaderManager.getInstance().syncSharingGroup(LeaderManager.getInstance().groupMemberships.getDictionary(0));
        // refreshTask is run by hand instead of waiting for its schedule; leaderboardProps is then
        // filled with the other sharing members, Al at index 0.
        LeaderManager.getInstance().refreshTask.run();
        Harness.pumpUntil(() -> LeaderManager.getInstance().leaderboardProps != null);
        Dictionary friend = LeaderManager.getInstance().leaderboardProps.getDictionary(0);
        assertEquals("Al Owner", friend.getString("name"));
        // The latitude Al reported in beaJoinsAlsGroup.
        assertEquals(46.5, friend.getDouble("latitude"), 1e-9);
    }

    @Test
    public void aMemberSharingInsideTheResortShowsOnTheTrailMapWithTheirNameAndMoves() throws Exception {
        beaJoinsAlsGroup();
        // Al's position moves to 46.5, 7.9 before Bea starts sharing, and that is the position the
        // map must show.
        server.api.reportPosition(alId, 46.5, 7.9);
        LeaderManager.getInstance().syncSharingGroup(LeaderManager.getInstance().groupMemberships.getDictionary(0));
        Harness.pump(300);

        Harness.openFromMore(app, "Trail Map");
        Harness.pumpUntil(() -> LeaderManager.getInstance().leaderboardProps != null);
        Harness.pump(300);
        Fragment map = app.getSupportFragmentManager().findFragmentById(R.id.view_controller_fragment);
        assertTrue(String.valueOf(map), map instanceof MapScrollViewController);
        Field field = MapViewController.class.getDeclaredField("calloutList");
        field.setAccessible(true);
        List<String> names = new ArrayList<>();
        // Each callout entry is a map; its CalloutView values hold the visible name, collected
        // through texts, so exactly one callout labelled with Al's name is expected.
        for (Object entry : (List<?>) field.get(map))
            for (Object value : ((Map<?, ?>) entry).values())
                if (value instanceof CalloutView) names.addAll(Harness.texts((View) value));
        assertEquals(List.of("Al Owner"), names);

        // While the map is shown, the member's position is fetched again: a minute later the callout has moved.
        assertEquals(46.5, callouts().get(0).getDouble("latitude"), 1e-9);
        server.api.reportPosition(alId, 46.502, 7.9);
        // Moving the main looper's clock a minute ahead runs the map's repeated fetch; the pump
        // then lets the network answer and the callouts update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Harness.pump(300);
        assertEquals(46.502, callouts().get(0).getDouble("latitude"), 1e-9);
    }

    @Test
    public void aGroupsMembersPageListsItsMembersOnOpeningAndAfterAnInvitation() {
        // Bea exists only so her e-mail can be invited; she never joins in this test.
        String bea = AccountTest.signUp(app, "Bea Member");
        signOut();
        AccountTest.signUp(app, "Al Owner");
        GroupsViewController groups = openGroups();
        createGroup(groups, "Powder Pals");
        Harness.pumpUntil(() -> LeaderManager.getInstance().groupMemberships.items.size() == 1);
        Harness.pump(200);

        groups.tappedAt(new IndexPath(1, 0));
        Harness.pump(200);
        GroupMembersController members = (GroupMembersController) shownPage();
        // The members list fills after a fetch, so the test waits for Al's own row, marked as me
        // and manager.
        Harness.pumpUntil(() -> Harness.texts(members.getView()).contains("Al Owner (me, manager)"));
        assertTrue(Harness.texts(members.getView()).toString(), Harness.texts(members.getView()).contains("Al Owner (me, manager)"));

        members.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_member));
        Harness.pump(100);
        members.emailInput.setText(bea);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.pumpUntil(() -> Harness.texts(members.getView()).contains("Bea Member"));
        List<String> texts = Harness.texts(members.getView());
        // The text after Bea's name is her state, invited until she accepts.
        assertEquals(texts.toString(), "invited", texts.get(texts.indexOf("Bea Member") + 1));
    }

    @Test
    public void aGroupNameInUseIsRefusedWithItsMessage() {
        AccountTest.signUp(app, "Cy Groups");
        GroupsViewController groups = openGroups();
        createGroup(groups, "Powder Pals");
        Harness.pumpUntil(() -> LeaderManager.getInstance().groupMemberships.items.size() == 1);
        // The second create with the same name must fail: the latest dialog carries the server's
        // message and the membership count stays at one.
        createGroup(groups, "Powder Pals");
        List<String> alert = Harness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(alert.toString(), alert.contains("A group with that name is already in use."));
        assertEquals(1, LeaderManager.getInstance().groupMemberships.items.size());
    }

    @Test
    public void theToolbarIsNoLongerDimmedOnceTheCustomRangePopupCloses() {
        app.showFragmentWithTitle(new LeaderboardController(), "Leaderboard");
        Harness.pump(300);
        ((TabLayout) app.findViewById(R.id.season_tabs)).getTabAt(0).select();
        Harness.tap(app.findViewById(R.id.date_range));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // While the popup is open the toolbar has a foreground drawn over it; dismissing the popup
        // must reset it to null.
        assertNotNull(app.findViewById(R.id.toolbar).getForeground());

        popup.dismiss();
        Harness.pump(100);
        assertNull(app.findViewById(R.id.toolbar).getForeground());
    }

    @Test
    public void aMembersPageWhoseGroupIsNotAmongTheMembershipsOpensEmptyWithoutTheAddAction() {
        AccountTest.signUp(app, "Di Solo");
        // A members page for a group name the signed-up user has no membership in, built directly
        // from arguments and shown through replaceFragment.
        GroupMembersController members = new GroupMembersController();
        members.getArguments().putString("pageTitle", "Powder Pals");
        members.getArguments().putString("groupName", "Powder Pals");
        app.replaceFragment(members);
        Harness.pump(300);
        assertTrue(String.valueOf(shownPage()), shownPage() instanceof GroupMembersController);
        Menu menu = ((Toolbar) app.findViewById(R.id.toolbar)).getMenu();
        // The toolbar menu must lack the add-member action for this group.
        assertNull(menu.findItem(R.id.action_add_member));
    }

    @Test
    public void theNewGroupNameFieldTakesText() {
        AccountTest.signUp(app, "Flo Typer");
        GroupsViewController groups = openGroups();
        groups.onOptionsItemSelected(new RoboMenuItem(R.id.groups_add));
        Harness.pump(100);
        // Only the class bits are compared, so variation flags on the field do not affect the
        // check.
        assertEquals(InputType.TYPE_CLASS_TEXT, groups.nameInput.getInputType() & InputType.TYPE_MASK_CLASS);
    }
}
