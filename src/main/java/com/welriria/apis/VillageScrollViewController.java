/*
 * Shows village maps with a callout for each contact placed on the current map. It works in two
 * modes. Built with a contact dictionary that has a "rect", it opens that contact's map and shows
 * only that contact. Without one, it shows every contact matching the current season and the tag
 * saved in "showContactsTag". A long press, or the first start on a new day, opens a popup listing
 * the tags of contacts on the current map. Its buttons feed that preference, and
 * configureContactDisplay rebuilds the callouts from it. Tapping a callout opens
 * ContactDetailController with every contact sharing that spot.
 */
package com.welriria.apis;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.ContactActions;
import app.core2.MainApplication;
import app.main.MainActivity;
import mapping.CalloutView;
import geo.GridHit;

import plist.ConfigNumber;
import plist.ConfigValue;
import plist.Dictionary;
import plist.DictionaryList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class VillageScrollViewController extends MapViewController implements View.OnLongClickListener {
    private final boolean OLDPOPUP = false;
    private final boolean DISPLAYASCALLOUTS = true;
    private final Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean calloutEnabled = true;

    private static final int[] BUTTON_IDS = new int[]{R.id.button1, R.id.button2, R.id.button3,
            R.id.button4, R.id.button5, R.id.button6, R.id.button7};
    /**
     * Master contact keys other than "rect", passed to the detail screen.
     */
    private ArrayList<String> masterKeys;
    /**
     * Non-null only in single-contact mode; most branches below switch on it.
     */
    private Dictionary contactDictionary;
    /**
     * One Path per village map, created in onCreateView.
     */
    private Path[] paths;
    private boolean showContacts;
    /**
     * Result of the last filter in configureContactDisplay; it stays null until that method has
     * run with a tag other than "None".
     */
    private DictionaryList contactGroups;
    private Dictionary masterContacts;

    /**
     * A dictionary without a "rect" leaves contactDictionary null, so the controller falls back to
     * showing all contacts.
     */
    public VillageScrollViewController(Dictionary u) {
        if (u.map.containsKey("rect"))
            contactDictionary = u;
    }

    /**
     * Collects contacts from contactGroups whose hit box on the current map contains the location,
     * each contact once, sorted by name. It returns null when there are none.
     */
    private DictionaryList dictionariesForLocation(PointF location) {
        DictionaryList users = new DictionaryList(4);
        for (Dictionary d : contactGroups.items) {
            DictionaryList group = (DictionaryList) d.get("list");
            if (group != null) {
                for (Dictionary u : group.items) {
                    GridHit rect = (GridHit) u.get("rect");
                    if (rect != null) {
                        PointF p = rect.point;
                        // The box runs from half of HITSIZE before the point to a full HITSIZE
                        // after it: with HITSIZE 40 and a point at (100, 100), it spans 80 to 140
                        // on both axes.
                        RectF area = new RectF(p.x - HITSIZE / 2.0f, p.y - HITSIZE / 2.0f, p.x + HITSIZE, p.y + HITSIZE);
                        if (area.contains(location.x, location.y) && mapIndex == rect.index && !users.items.contains(u))
                            users.add(u);
                    }
                }
            }
        }
        users.sort(true, "name");
        return users.items.size() > 0 ? users : null;
    }

    public static int[] getButtonIds() {
        return BUTTON_IDS;
    }

    /**
     * Sets the preference key names used to save this map's index and context, and lets the screen
     * rotate.
     */
    public static VillageScrollViewController newInstance(Dictionary u) {
        VillageScrollViewController vc = new VillageScrollViewController(u);
        vc.args.putBoolean("rotatable", true);
        vc.kMapIndexType = "villageMapIndex";
        vc.kMapContextType = "villageContext";
        return vc;
    }

    /**
     * Builds the tag list from contacts on the current map that are tagged for the current season,
     * then shows up to seven tag buttons. Nothing is shown when no tag is found.
     */
    private void showPopup() {
        ContactActions contactActions = ContactActions.getInstance();
        int i = mapIndex;
        ArrayList<String> selection = new ArrayList<>(4);
        String season = MainApplication.storage.summer ? "summer" : "winter";
        if (contactActions.rootDictionary != null) {
            DictionaryList groups = (DictionaryList) contactActions.rootDictionary.get("contactGroups");
            for (Dictionary d : groups.items) {
                DictionaryList users = (DictionaryList) d.get("list");
                for (Dictionary u : users.items) {
                    GridHit rect = (GridHit) u.get("rect");
                    if (rect != null && rect.index == i) {
                        Dictionary tags = (Dictionary) u.get("tags");
                        if (tags.getBoolean(season)) {
                            // Every tag set to true on a matching contact is collected once,
                            // including the season tag itself.
                            for (String s : (Set<String>) tags.map.keySet()) {
                                if (!selection.contains(s) && tags.getBoolean(s))
                                    selection.add(s);
                            }
                        }
                    }
                }
            }
            // Example: tags {summer: true, friends: true} in summer give [summer, friends].
            // Sorting gives [friends, summer], the two inserts give [All, None, friends, summer],
            // and removing the season names leaves [All, None, friends].
            if (selection.contains(season)) {
                Collections.sort(selection);
                selection.add(0, "All");
                selection.add(1, "None");
            }
            selection.remove("summer");
            selection.remove("winter");
        }

        if (selection.size() > 0) {
            LayoutInflater inflater = pa.getLayoutInflater();
            View popupView = inflater.inflate(R.layout.village_popup, null);
            TextView txt = popupView.findViewById(R.id.tvDropDown);
            txt.setText(mapButton.getVisibility() == View.VISIBLE ? "To show this panel,\ntap floating button" : "To show this panel,\ntouch map and hold");
            String selected = AppPrefs.getString("showContactsTag");
            int n = 0;
            // Buttons past the end of the list keep their layout visibility, and tags past the
            // seventh get no button.
            for (int id : BUTTON_IDS) {
                Button b = popupView.findViewById(id);
                if (n < selection.size()) {
                    b.setVisibility(View.VISIBLE);
                    String tag = selection.get(n);
                    // Only the first letter is raised: "friends" shows as "Friends".
                    b.setText(tag.substring(0, 1).toUpperCase() + tag.substring(1));
                    // The button matching the saved tag starts selected.
                    b.setSelected(selection.get(n).equals(selected));
                    b.setOnClickListener(new ContactButtonClickListener(this, popupView, selection));
                }
                ++n;
            }
            pa.showPopup(popupView, -200);
        }
    }

    /**
     * Rebuilds the callouts from the saved tag. "None" leaves the map empty, "All" filters by
     * season only, and any other tag filters by both the season and that tag.
     */
    public void configureContactDisplay() {
        clearLocatableObjects();
        String selection = AppPrefs.getString("showContactsTag");
        if (!"None".equals(selection)) {
            DictionaryList predicateList = new DictionaryList(2);
            String tag = MainApplication.storage.summer ? "summer" : "winter";
            predicateList.add(new ConfigNumber(tag));
            if (!"All".equals(selection))
                predicateList.add(new ConfigNumber(selection));
            contactGroups = ContactActions.getInstance().filterContacts(predicateList, null);
            if (contactGroups != null) {
                CalloutView.counter = 0;
                for (Dictionary d : contactGroups.items) {
                    DictionaryList users = (DictionaryList) d.get("list");
                    for (Dictionary u : users.items) {
                        GridHit rect = (GridHit) u.get("rect");
                        // Contacts on the same point share one callout. The first one adds it, and
                        // each later one is appended to sharedLocations. For three contacts at one
                        // spot, the title ends as "<first name> + 2".
                        if (rect != null && rect.index == mapIndex) {
                            HashMap holder = locatableObjectForUser(u);
                            if (holder != null) {
                                ArrayList shares = (ArrayList) holder.get("sharedLocations");
                                shares.add(u);
                                CalloutView v = (CalloutView) holder.get("cview");
                                v.setTitle(String.format("%s + %d", ((Dictionary) holder.get("uDic")).getString("name"), shares.size()));
                            } else
                                addLocatableObjectForUser(u);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean configureContext() {
        // In single-contact mode, the first configuration centres the map on that contact and
        // returns true without loading the other contacts.
        if (!contextRestored && contactDictionary != null) {
            GridHit rect = (GridHit) contactDictionary.get("rect");
            mapView.centerOn(rect.point.x, rect.point.y);
            return true;
        }

        // Otherwise contacts are reloaded when there is more than one map, or when no earlier
        // context was restored.
        if (maps.items.size() > 1 || !contextRestored)
            configureContactDisplay();
        return false;
    }

    /**
     * Returns the callout whose contact sits at exactly the same point as u, or null. Only the
     * point is compared, not the map index.
     */
    @Override
    public HashMap locatableObjectForUser(Dictionary u) {
        for (HashMap holder : calloutList) {
            Dictionary dic = (Dictionary) holder.get("uDic");
            GridHit rect1 = (GridHit) dic.get("rect");
            GridHit rect2 = (GridHit) u.get("rect");
            if (rect1.point.equals(rect2.point.x, rect2.point.y))
                return holder;
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The maps are assigned before super.onCreate runs, so they are already in place during
        // the base setup.
        maps = MainApplication.storage.getVillageMaps();
        super.onCreate(savedInstanceState);
        masterContacts = ContactActions.getInstance().getMasterContacts(null);
        masterKeys = new ArrayList<>(9);
        ArrayList<ConfigValue> keys = (ArrayList) ((DictionaryList) masterContacts.get("keys")).items;
        for (ConfigValue k : keys) {
            String key = k.toString();
            if (!key.equals("rect"))
                masterKeys.add(key);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The controller starts on map 0 unless the single-contact branch below moves it to that
        // contact's map.
        mapIndex = 0;
        paths = new Path[maps.items.size()];
        for (int i = 0; i < maps.items.size(); i++)
            paths[i] = new Path();
        boolean enabled = contactDictionary == null;
        // The tag popup is enabled only when browsing all contacts.
        setPopupEnabled(enabled);
        if (contactDictionary != null) {
            GridHit rect = (GridHit) contactDictionary.get("rect");
            mapIndex = rect.index;
            addLocatableObjectForUser(contactDictionary);
        } else
            pt.setColor(0xCCFF00FF);
        // The stroke is 2 dp converted by screen density: 6 px at density 3.
        pt.setStrokeWidth(2 * MainApplication.density);
        pt.setStyle(Paint.Style.STROKE);
        // Loaded last, after mapIndex and the single-contact callout are set.
        loadMap(mapIndex);
        return view;
    }

    @Override
    public void onDelegateDraw(Canvas canvas) {
        drawLocatableObjects();
    }

    @Override
    public boolean onLongClick(View view) {
        showPopup();
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        showContacts = AppPrefs.getBooleanPref("showContacts");
        MainApplication.logScreenView("Map", "Village Map");
        // Only in browsing mode, the popup opens when the stored contactNoteDate fails the
        // isSameDay check. A date is then stored with putDate(…, null).
        if (!AppUtils.isSameDay(null, AppPrefs.getDate("contactNoteDate")) && contactDictionary == null) {
            showPopup();
            AppPrefs.putDate("contactNoteDate", null);
        }
    }

    /**
     * Looks for a callout under the touch. On a hit, it opens the details for that callout's
     * contact and everyone sharing its spot. Without a hit, the touch goes to the base map
     * handling.
     */
    public void touched(MotionEvent event, PointF point) {
        boolean hit = false;
        PointF mapPoint = mapView.imageToViewPoint(point.x, point.y);
        DictionaryList users = new DictionaryList(4);
        Rect r = new Rect();
        // Walks from the last-added callout backwards and stops at the first hit, so overlapping
        // callouts resolve to the one added last.
        for (int i = calloutList.size(); --i >= 0; ) {
            HashMap holder = calloutList.get(i);
            View view = (CalloutView) holder.get("cview");
            view.getHitRect(r);
            if (r.contains((int) mapPoint.x, (int) mapPoint.y)) {
                hit = true;
                view.performClick();
                users.add((Dictionary) holder.get("uDic"));
                ArrayList shares = (ArrayList) holder.get("sharedLocations");
                for (Object o : shares) {
                    Dictionary d = (Dictionary) o;
                    users.add(d);
                }
                break;
            }
        }
        if (hit) {
            if (contactDictionary != null) {
                // go back to the contact detail screen if it sits right below this map on the back stack
                MainActivity activity = this.pa;
                String tag = null;
                androidx.fragment.app.FragmentManager fm = activity.fragmentManager;
                // Index of the entry just below the top of the back stack; it is negative when the
                // stack holds fewer than two entries.
                int n = fm.getBackStackEntryCount() - 2;
                if (n >= 0) {
                    androidx.fragment.app.FragmentManager.BackStackEntry bs = fm.getBackStackEntryAt(n);
                    tag = bs.getName();
                }
                // When this map was opened from a contact detail screen, the stack is popped back
                // to that screen (flag 0 keeps it) instead of stacking a new one.
                if ("ContactDetailController".equals(tag)) {
                    activity = this.pa;
                    fm = activity.fragmentManager;
                    if (tag != null)
                        fm.popBackStack(tag, 0);
                    else
                        fm.popBackStack((String) null, 1);
                    return;
                }
            }
            pa.showFragmentWithTitle(new ContactDetailController(users, masterKeys), "Details");
        } else
            super.touched(event, point);
    }


}
