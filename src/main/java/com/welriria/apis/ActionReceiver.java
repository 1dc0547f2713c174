/*
 * Routes broadcast intents to many different screen controllers. Each instance holds a kind
 * number, set at construction, and the Fragment it serves. onReceive switches on that kind, casts
 * the Fragment to the matching controller class and compares the intent's action with the
 * constants that controller handles. Most branches end in a refresh call such as dataUpdated or
 * reloadRow, and some first read a row position, section number or error from the 'noteTag' and
 * 'noteIndex' extras. Kind and target must agree, because each case casts target directly and a
 * mismatch throws ClassCastException on the first broadcast.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.core2.AccountManager;
import app.core2.AppContext;
import app.core2.AppSession;
import app.core2.CamManager;
import app.core2.ContactActions;
import app.core2.DeviceConfig;
import app.core2.DeviceRegistry;
import app.core2.LeaderManager;
import app.core2.LiftsConfig;
import app.core2.MainApplication;
import app.core2.PushwooshManager;
import app.core2.RefreshScheduler;
import plist.DictionaryList;
import tickets.Ticket;

public final class ActionReceiver extends BroadcastReceiver {
    /**
     * Selects the branch in onReceive. Values 0 to 15 each name one controller type, and any other
     * value falls to the default branch, which treats target as a TrailViewController.
     */
    public final int kind;
    /**
     * The screen that receives the refreshes. Its runtime class must be the one that the kind's
     * branch casts to.
     */
    public final Fragment target;

    public ActionReceiver(Fragment target, int k) {
        super();
        kind = k;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0: {
                LeaderboardController controller = (LeaderboardController) this.target;
                // Leaderboard summary, user info, account, settings and group changes can alter
                // both the menu items and the list, so both are rebuilt.
                if (LeaderManager.LEADER_SUMMARY.equals(intent.getAction()) ||
                        LeaderManager.LEADER_USER_INFO_UPDATED.equals(intent.getAction()) ||
                        AccountManager.ACTION_CHANGED.equals(intent.getAction()) ||
                        SettingsFragment.settingsChangedAction.equals(intent.getAction()) ||
                        LeaderManager.LEADER_GROUPS_UPDATED.equals(intent.getAction())) {
                    controller.pa.invalidateOptionsMenu();
                    controller.dataUpdated();
                } else if (LeaderManager.LEAD_USER_UPDATED.equals(intent.getAction()) ||
                        LeaderManager.LEAD_LOG_POSTED.equals(intent.getAction())) {
                    // A changed user or a posted log does not redraw here. It asks the
                    // LeaderManager singleton to reload the leaderboard instead.
                    LeaderManager.getInstance().refreshLeaderboard();
                } else if (LeaderManager.LEADER_IMAGE_LOADED.equals(intent.getAction())) {
                    // The row position arrives as a Serializable IndexPath under 'noteTag'. If the
                    // extra is missing, the value is null and no row is reloaded.
                    IndexPath indexPath = (IndexPath) intent.getSerializableExtra("noteTag");
                    if (indexPath != null) {
                        controller.reloadRow(indexPath);
                    }
                } else if (LeaderManager.LEADER_ERROR.equals(intent.getAction())) {
                    // For error broadcasts the same 'noteTag' extra holds the Exception to
                    // display, not a position.
                    MainApplication.showError((Exception) intent.getSerializableExtra("noteTag"));
                }

                break;
            }

            case 1: {
                MapScrollViewController controller = (MapScrollViewController) this.target;
                if (DeviceConfig.trailsUpdatedAction.equals(intent.getAction()) ||
                        LiftsConfig.updatedAction.equals(intent.getAction())) {
                    controller.dataUpdated();
                } else if (".appToForeground".equals(intent.getAction())) {
                    controller.resumeFollowing();
                } else if (".appToBackground".equals(intent.getAction())) {
                    controller.suspendFollowing();
                } else if (LeaderManager.GROUP_MEMBER_STATUS_CHANGED.equals(intent.getAction())) {
                    controller.updateFollowingState();
                } else if (LeaderManager.LEADER_GROUPS_UPDATED.equals(intent.getAction())) {
                    // Group list changes only rebuild the menu here; the map data is not reloaded.
                    controller.pa.invalidateOptionsMenu();
                }

                break;
            }

            case 2: {
                TrackViewController controller = (TrackViewController) this.target;
                if (AppContext.ACTION_STATE_CHANGED.equals(intent.getAction()) ||
                        DeviceRegistry.ACTION_DATA_UPDATED.equals(intent.getAction())) {
                    controller.dataUpdated();
                } else if (LeaderManager.LEAD_USER_UPDATED.equals(intent.getAction())) {
                    // Leaderboard extras are reloaded only when the controller reports modern
                    // mode. Otherwise this screen ignores a user update.
                    if (TrackViewController.isModernMode(controller)) {
                        LeaderManager.getInstance().refreshLeaderboardExtras(true);
                        controller.dataUpdated();
                    }
                } else if (LeaderManager.LEADER_CAMPAIGNS_UPDATED.equals(intent.getAction())) {
                    // The section index must be present as an Integer under 'noteIndex'. A missing
                    // extra casts to null, and unboxing it throws NullPointerException.
                    int index = (Integer) intent.getSerializableExtra("noteIndex");

                    int section3;
                    // Index 3 selects the milestones section and any other value selects the
                    // campaigns section. For example, index 0 reloads 'track_campaigns'.
                    if (index == 3) {
                        section3 = TrackViewController.findSection(controller, "track_milestones");
                    } else {
                        section3 = TrackViewController.findSection(controller, "track_campaigns");
                    }

                    controller.reloadSection(section3);
                } else if (LeaderManager.LEADER_CAMPAIGN_IMAGE_LOADED.equals(intent.getAction())) {
                    IndexPath indexPath = (IndexPath) intent.getSerializableExtra("noteTag");
                    if (indexPath != null) {
                        controller.reloadRow(indexPath);
                    }
                } else {
                    // Every action not matched above rebuilds both the menu and the whole list.
                    controller.pa.invalidateOptionsMenu();
                    controller.dataUpdated();
                }

                break;
            }

            case 3: {
                CamViewController controller = (CamViewController) this.target;
                if (CamManager.CAMS_UPDATED_ACTION.equals(intent.getAction())) {
                    controller.dataUpdated();
                } else if (".networkOn".equals(intent.getAction())) {
                    controller.updateViews();
                } else if (CamManager.CAM_UPDATED_ACTION.equals(intent.getAction())) {
                    int index = intent.getIntExtra("noteIndex", 0);

                    // 768 has bits 8 and 9 set, so a row reloads only when both bits are clear.
                    // Index 5 gives 5 & 768 = 0 and reloads, while index 260 (256 + 4) gives 256
                    // and is skipped. A missing index defaults to 0.
                    if ((index & 768) == 0) {
                        controller.reloadRow(new IndexPath(index, 0));
                    }
                }

                break;
            }

            case 4: {
                ConditionsViewController controller = (ConditionsViewController) this.target;
                if (AppSession.FORECAST_UPDATED_ACTION.equals(intent.getAction())) {
                    // The default of -1 means a forecast broadcast without an index does nothing.
                    int forecastIndex = intent.getIntExtra("noteIndex", -1);
                    if (forecastIndex >= 0) {
                        // A negative section means the controller has no forecast section, so no
                        // row is reloaded.
                        int section = ConditionsViewController.forecastSectionIndex(controller);
                        if (section >= 0) {
                            controller.reloadRow(new IndexPath(section, forecastIndex));
                        }
                    }
                } else {
                    // Any other action refreshes the whole conditions list.
                    controller.dataUpdated();
                }

                break;
            }

            case 5: {
                ContactDetailController controller = (ContactDetailController) this.target;
                // The action is not checked. Only broadcasts that carry noteIndex 1 reach the row
                // reload; any other index, or a missing one, leaves the screen unchanged.
                if (intent.getIntExtra("noteIndex", -1) != 1) {
                    break;
                }

                IndexPath path = (IndexPath) intent.getSerializableExtra("noteTag");
                if (path != null) {
                    controller.reloadRow(path);
                }

                break;
            }

            case 6: {
                ContactViewController controller = (ContactViewController) this.target;
                String action = intent.getAction();
                if (ContactActions.GROUPS_CHANGED_ACTION.equals(action)) {
                    // The master dictionary's 'tags' list is merged with the selected tags. A null
                    // result leaves 'contactGroups' and the list untouched.
                    DictionaryList groups = ContactActions.getInstance().mergeGroups((DictionaryList) ContactViewController.getMasterDictionary(controller).get("tags"), ContactViewController.getSelectedTags(controller));
                    if (groups != null) {
                        ContactViewController.getMasterDictionary(controller).put("contactGroups", groups);
                        controller.dataUpdated();
                    }
                } else if (ContactActions.CONTACT_CHANGED_ACTION.equals(action) && intent.getIntExtra("noteIndex", -1) == 0) {
                    IndexPath contactPath = (IndexPath) intent.getSerializableExtra("noteTag");
                    if (contactPath != null) {
                        controller.reloadRow(contactPath);
                    }
                }

                break;
            }

            case 7: {
                EventsSection controller = (EventsSection) this.target;
                // As in the contact detail branch, the action is ignored, noteIndex must be 1 and
                // noteTag must hold an IndexPath.
                if (intent.getIntExtra("noteIndex", -1) != 1) {
                    break;
                }

                IndexPath path = (IndexPath) intent.getSerializableExtra("noteTag");
                if (path != null) {
                    controller.reloadRow(path);
                }

                break;
            }

            case 8: {
                EventViewController controller = (EventViewController) this.target;
                if (RefreshScheduler.EVENTS_UPDATED_ACTION.equals(intent.getAction())) {
                    controller.dataUpdated();
                } else if (RefreshScheduler.EVENT_ROW_ACTION.equals(intent.getAction())) {
                    if (intent.getIntExtra("noteIndex", -1) != 0) {
                        // This break leaves the whole switch, so a row action whose noteIndex is
                        // not 0 does nothing.
                        break;
                    }

                    IndexPath path2 = (IndexPath) intent.getSerializableExtra("noteTag");
                    if (path2 != null) {
                        controller.reloadRow(path2);
                    }
                }

                break;
            }

            case 9: {
                HomeViewController controller = (HomeViewController) this.target;
                String action = intent.getAction();
                if (".tileMessageUpdated".equals(action)) {
                    // A tile message update rebinds the main view through setViews, using the view
                    // the controller already has.
                    controller.setViews(HomeViewController.getMainView(controller));
                } else if (".popupMessageUpdated".equals(action)) {
                    HomeViewController.refreshPopupNotice(controller);
                }

                break;
            }

            case 10: {
                SettingsFragment controller = (SettingsFragment) this.target;
                // Every broadcast refreshes the account summary, whatever its action.
                controller.updateAccountSummary();

                break;
            }

            case 11: {
                GroupsViewController controller = (GroupsViewController) this.target;

                String action = intent.getAction();
                if (LeaderManager.LEADER_GROUPS_UPDATED.equals(action) ||
                        AccountManager.ACTION_CHANGED.equals(action) ||
                        LeaderManager.LEADER_GROUP_MEMBERS_UPDATED.equals(action) ||
                        LeaderManager.GROUP_MEMBER_STATUS_CHANGED.equals(action) ||
                        LeaderManager.LEAD_USER_UPDATED.equals(action) ||
                        LeaderManager.LEADER_USER_INFO_UPDATED.equals(action)) {
                    controller.dataUpdated();
                    // endRefresh follows each of these data updates, so a refresh in progress ends
                    // whichever group or user event arrives.
                    controller.endRefresh();
                } else if (LeaderManager.LEADER_ERROR.equals(intent.getAction())) {
                    MainApplication.showError((Exception) intent.getSerializableExtra("noteTag"));
                }
                break;
            }

            case 12: {
                GroupMembersController controller = (GroupMembersController) this.target;
                String action = intent.getAction();
                if (LeaderManager.LEADER_GROUP_MEMBERS_UPDATED.equals(action)) {
                    controller.dataUpdated();
                    // Only member list updates refresh and end the refresh here; other actions are
                    // ignored.
                    controller.endRefresh();
                }

                break;
            }

            case 13: {
                LiftsViewController controller = (LiftsViewController) this.target;
                if (LiftsConfig.updatedAction.equals(intent.getAction())) {
                    controller.dataUpdated();
                    controller.buildTitle();
                }

                break;
            }

            case 14: {
                if (PushwooshManager.HISTORY_RECEIVED_ACTION.equals(intent.getAction())) {
                    // showSpinner is called with null before either outcome is handled.
                    MainApplication.showSpinner(null);
                    // A negative or missing noteIndex (default -1) takes the success path and
                    // reloads the list. Any index of 0 or more shows the failure warning instead.
                    if (intent.getIntExtra("noteIndex", -1) < 0) {
                        ((PushViewController) this.target).dataUpdated();
                    } else {
                        MainApplication.showWarning("Notifications", "Unable to retrieve notifications.");
                    }
                }

                break;
            }

            case 15: {
                TicketListController controller = (TicketListController) this.target;

                String action = intent.getAction();
                if (Ticket.UPDATED_ACTION.equals(action)) {
                    controller.dataUpdated();
                    // Only ticket updates reload the list and end its refresh.
                    controller.endRefresh();
                }
                break;
            }

            default:
                // Only the trails-updated action is handled here. The controller receives the
                // current trailGroups read from the DeviceConfig singleton.
                if (DeviceConfig.trailsUpdatedAction.equals(intent.getAction())) {
                    ((TrailViewController) target).setTrailGroups(DeviceConfig.getInstance().trailGroups);
                }
                break;
        }
    }
}
