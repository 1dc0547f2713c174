/*
 * Shows a full-screen, non-cancelable dialog that pages through onboarding or update pages, or
 * through a single keyed action page. The two factories build a page set and pass it as an XML
 * string argument. onCreate parses that string back, and onCreateView builds the pager, the
 * buttons and the page dots from it. selectDot keeps the dots and the done-button title in step
 * with the current page. When the dialog closes, onDismiss runs the action tied to the page key if
 * actionRequested is set.
 */
package com.welriria.apis;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.MainApplication;
import app.main.MainActivity;
import plist.ConfigValue;
import plist.Dictionary;
import plist.DictionaryList;
import plist.XmlParser;

import java.io.ByteArrayInputStream;
import java.util.Date;

public class OnboardingFragment extends DialogFragment {
    public Dictionary pageSet;
    public String pageKey;
    public DictionaryList pages;
    public MainActivity host;
    public Date pagesDate;
    public boolean actionRequested;

    public PushListAdapter pagerAdapter;
    public Button doneButton;
    public Button cancelButton;
    public LinearLayout dotsLayout;

    /**
     * Lights the dot at idx and darkens the others. In a page flow, where pageKey is null, it also
     * retitles the done button. For example, with three dots and idx 2, idx is not below 2 and the
     * count is over 1, so the title is "End Tour". With no dots the count is 0, so the title is
     * "Done".
     */
    public final void selectDot(int idx) {
        int count = dotsLayout.getChildCount();

        for (int i = 0; i < count; i++) {
            ImageView dot = (ImageView) dotsLayout.getChildAt(i);
            int drawableId = (i == idx) ? R.drawable.dot_light : R.drawable.dot_dark;
            dot.setImageDrawable(MainApplication.instance.getDrawable(drawableId));
        }

        if (pageKey == null) {
            String title = (idx < count - 1) ? "Skip Tour" : ((count > 1) ? "End Tour" : "Done");
            doneButton.setText(title);
        }
    }

    /**
     * Wraps one page in its own page set and stores it as XML under the pageSet argument. Because
     * the set travels in the arguments, it can be rebuilt whenever the fragment is recreated.
     */
    public static OnboardingFragment newSinglePage(Dictionary page, String finishTitle) {
        OnboardingFragment fragment = new OnboardingFragment();
        Bundle bundle = new Bundle();

        bundle.putBoolean("rotatable", false);

        DictionaryList pages = new DictionaryList(new ConfigValue[]{page});

        Dictionary pageSet = new Dictionary();

        pageSet.put("pages", pages);
        pageSet.put("forceUpdate", "key");
        pageSet.put("Require App Update", "name");

        pageSet.put(finishTitle, "doneTitle");

        bundle.putString("pageSet", pageSet.toXml());

        fragment.setArguments(bundle);

        return fragment;
    }

    public static OnboardingFragment newPageFlow(boolean updating) {
        Date oldPagesDate = AppPrefs.getDate("pagesDate");
        Date newPagesDate = new Date(0);

        boolean summer = MainApplication.storage.summer;
        // The plist name depends on whether this is an update flow and whether the season is
        // summer.
        String name = updating ? (summer ? "Updating_summer" : "Updating") : (summer ? "Onboarding_summer" : "Onboarding");
        Dictionary pageSet = (Dictionary) AppUtils.loadPlist(null, name);

        final DictionaryList pages = (DictionaryList) pageSet.get("pages");
        // The loop walks from the last page to the first, so removing page np never shifts the
        // indices of pages not yet visited.
        final int pageCount = pages.items.size();

        // drop pages that don't apply; when updating, also those not newer than the last shown set
        for (int np = pageCount; --np >= 0;) {
            Dictionary page = (Dictionary) pages.get(np);
            String key = page.getString("key");

            // The empty branches fall through to remove(np). ob_watch is always dropped. ob_strava
            // is dropped unless the resort offers Strava, and ob_speed unless the cloud is
            // configured.
            if ("ob_strava".equals(key) && !MainApplication.isStravaOffered) {
            } else if ("ob_speed".equals(key) && !MainApplication.isCloudConfigured) {
            } else if ("ob_watch".equals(key)) {
            } else if (updating) {
                // In an update flow a page survives only if it is newer than the set shown last
                // time, and newPagesDate tracks the newest survivor. For example, with a stored
                // date of 100 and pages dated 50, 150 and 200, the flow keeps 150 and 200, and
                // newPagesDate becomes 200.
                Date pageDate = page.getDate("pageDate");

                if (pageDate.getTime() > oldPagesDate.getTime()) {
                    if (pageDate.getTime() > newPagesDate.getTime())
                        newPagesDate = pageDate;
                    continue;
                }
            } else {
                continue;
            }

            pages.remove(np);
        }

        // When every page has been filtered out, no fragment is made and callers get null.
        if (pages.items.size() > 0) {
            OnboardingFragment fragment = new OnboardingFragment();
            Bundle args = new Bundle();

            args.putBoolean("rotatable", false);
            args.putString("pageSet", pageSet.toXml());

            fragment.setArguments(args);

            // Kept on the instance rather than in the arguments: the newest kept page date for
            // updates, or the set's own pagesDate otherwise.
            fragment.pagesDate = updating ? newPagesDate : pageSet.getDate("pagesDate");

            return fragment;
        }

        return null;
    }

    @Override
    public final int getTheme() {
        return R.style.FullscreenDialog;
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
        // Runs only for a keyed page, and only if actionRequested was set. Each key maps to its
        // own follow-up: notification settings, a permission request, the store listing or the
        // privacy page.
        if (pageKey != null && actionRequested) {
            if (pageKey.equals("allowNotificationsRepeat")) {
                Intent intent = new Intent();

                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, host.getPackageName());
                startActivity(intent);
            } else if (pageKey.equals("allowNotificationsFirst")) {
                host.requestPermissionFromUser(android.Manifest.permission.POST_NOTIFICATIONS);
            } else if (pageKey.equals("seekInUse")) {
                host.requestPermissionFromUser("android.permission.ACCESS_FINE_LOCATION");
            } else if (pageKey.equals("seekAlways")) {
                host.requestPermissionFromUser("android.permission.ACCESS_BACKGROUND_LOCATION");
            } else if (pageKey.equals("forceUpdate")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Targets the app's listing and restricts the intent to the Play Store package.
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + MainApplication.resourcePackage));
                intent.setPackage("com.android.vending");

                // Clears the host's updateShown flag before leaving for the store.
                host.updateShown = false;
                host.startActivity(intent);
            } else if (pageKey.equals("privacyUpdate")) {
                WebViewController wvc = WebViewController.newInstanceWithString(MainApplication.storage.getPrivacyHtml(), "Privacy");

                host.addFragment(wvc, "privacyPopup");
            }
        }

        // Called after the action so the dialog still closes normally.
        super.onDismiss(dialog);
    }

    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        host = (MainActivity) getActivity();

        Dictionary pageSet;
        // If parsing fails, pageSet is left null and the stack trace is printed.
        try {
            // The page set is rebuilt from the serialized argument.
            pageSet = (Dictionary) XmlParser.parse(new ByteArrayInputStream(getArguments().getString("pageSet").getBytes()));
        } catch (Exception e) {
            pageSet = null;

            e.printStackTrace();
        }
        this.pageSet = pageSet;

        // A non-null key marks a single action page, which switches selectDot, onDismiss and
        // onCreateView to their keyed behavior.
        pageKey = pageSet.getString("key");
        pages = (DictionaryList) this.pageSet.get("pages");

        setHasOptionsMenu(true);
        // Back presses and outside touches do not close the dialog, so only the buttons can
        // dismiss it.
        setCancelable(false);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears every menu item while this fragment has the options menu, which setHasOptionsMenu
        // enabled.
        menu.clear();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
    {
        View view = inflater.inflate(R.layout.fragment_onboarding, container, false);

        ImageView logo = (ImageView) view.findViewById(R.id.logo);
        int drawableId = MainApplication.storage.summer ? R.drawable.logo_wide_summer : R.drawable.logo_wide_winter;

        logo.setImageDrawable(MainApplication.instance.getDrawable(drawableId));

        // The adapter shows exactly the pages that survived filtering.
        pagerAdapter = new PushListAdapter(this, pages);

        ViewPager2 vp2 = (ViewPager2) view.findViewById(R.id.viewPager2);
        vp2.setAdapter(pagerAdapter);
        vp2.registerOnPageChangeCallback(new PageChangeDispatcher(this));

        doneButton = (Button) view.findViewById(R.id.done_button);
        doneButton.setOnClickListener(new DialogDismissListener(this, 0));

        // Keyed pages show the cancel button only when cancelTitle exists, and hide the done
        // button when doneTitle is absent.
        if (pageKey != null) {
            cancelButton = (Button) view.findViewById(R.id.cancel_button);
            cancelButton.setOnClickListener(new DialogDismissListener(this, 1));

            String altButtonTitle = pageSet.getString("cancelTitle");

            if (altButtonTitle != null) {
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText(altButtonTitle);
            }

            String finishTitle = pageSet.getString("doneTitle");

            if (finishTitle != null)
                doneButton.setText(finishTitle);
            else
                doneButton.setVisibility(View.GONE);
        }

        dotsLayout = (LinearLayout) view.findViewById(R.id.pageDotsLayout);

        int pageCount = pagerAdapter.getItemCount();
        // Dots are added only for two or more pages; setMargins takes pixels, so the spacing is 8
        // pixels on each side.
        if (pageCount > 1) {
            ImageView[] dots = new ImageView[pageCount];

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(8, 0, 8, 0);

            for (int i = 0; i < pageCount; i++) {
                dots[i] = new ImageView(host);
                dots[i].setImageDrawable(MainApplication.instance.getDrawable(R.drawable.dot_dark));
                dots[i].setLayoutParams(params);

                dotsLayout.addView(dots[i]);
            }
        }

        // Sets the initial dot and button title to match the first page.
        selectDot(0);

        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();

        MainApplication.logScreenView("Action", pageSet.getString("name"));

        // The dialog window exists by onStart, so this is where it is stretched to full screen and
        // given a transparent background.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getDialog().getWindow().setBackgroundDrawable(MainApplication.transparentColorDrawable);
    }
}
