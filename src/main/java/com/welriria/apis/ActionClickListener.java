/*
 * Turns one kind of click listener into several behaviours by switching on an integer kind fixed
 * at construction, with target cast to the class that kind expects. Kind 0 opens a centred
 * custom-range popup on the leaderboard when the first season tab is selected. Kind 1 shows a
 * toast when the access dialog cannot submit. Kind 2 toggles a camera fragment between a player
 * and an image, or shows and hides its web view. Kind 3 forwards the tap to a contact row's more
 * button, kind 4 leaves the image viewer, and any other kind is passed to the map's long-click
 * handler.
 */
package com.welriria.apis;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentManager;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import app.core2.MainApplication;
import plist.Dictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class ActionClickListener implements View.OnClickListener
{
    /**
     * Picks the branch in onClick: 0 to 4 each have their own case, and every other value falls to
     * the map long-click default.
     */
    public final int kind;
    /**
     * Its runtime type must match what the kind's branch casts to, or onClick throws
     * ClassCastException on the first tap.
     */
    public final Object target;

    public ActionClickListener(Object target, int kind)
    {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view)
    {
        switch (kind)
        {
            case 0:
            {
                LeaderboardController controller = (LeaderboardController) target;

                int idx = controller.seasonTabs.getSelectedTabPosition();
                // Only tab position 0 opens the popup; taps while any other tab is selected do
                // nothing.
                if (idx == 0)
                {
                    PopupWindow window = new PopupWindow(controller.customRangeView,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                    // A focusable popup receives key events, so the back key can dismiss it.
                    window.setFocusable(true);
                    window.setElevation(5.0F);

                    View toolbar = controller.pa.findViewById(R.id.toolbar);
                    // The toolbar gets the fade foreground while the popup is open, and the
                    // dismiss listener set next is given the same controller for when the popup
                    // closes.
                    toolbar.setForeground(MainApplication.instance.getDrawable(R.drawable.fade));
                    window.setOnDismissListener(new LeaderboardDismissListener(controller));

                    View leaderFrame = controller.pa.findViewById(R.id.leaderboardFrame);
                    // Centred over the leaderboard frame with zero offsets.
                    window.showAtLocation(leaderFrame, Gravity.CENTER, 0, 0);
                }
                break;
            }

            case 1:
            {
                DialogShowListener holder = (DialogShowListener) target;
                AccessDialogFragment controller = (AccessDialogFragment) holder.fragment;
                // Nothing happens when submission is allowed; only a failed check shows a message.
                if (!AccessDialogFragment.canSubmitAccess(controller))
                {
                    String msg;

                    Dictionary dict = controller.addressDictionary;
                    // An accessMode of "email" gives the email message, and any other value gives
                    // the access-code message.
                    if (dict.getString("accessMode").equals("email"))
                        msg = "The email address is invalid";
                    else
                        msg = "The access code is invalid";
                    MainApplication.showToast(Gravity.CENTER, msg);
                }
                break;
            }

            case 2:
            {
                CamFragment camFragment = (CamFragment) target;

                // The player view wins: when it exists the web view branch is never reached, even
                // if a web view is also set.
                if (camFragment.playerView != null)
                {
                    if (camFragment.playerView.getVisibility() == View.VISIBLE)
                    {
                        ExoPlayer player = camFragment.player;
                        // Pauses only when the player is ready and set to play, so a player still
                        // buffering or stopped is just hidden.
                        if (player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady())
                        {
                            player.pause();
                        }
                        camFragment.playerView.setVisibility(View.GONE);
                        camFragment.imageView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        camFragment.imageView.setVisibility(View.GONE);
                        camFragment.playerView.setVisibility(View.VISIBLE);

                        ExoPlayer player = camFragment.player;
                        // The media item is set and prepared again on every show, so playback
                        // restarts from the fragment's mediaSource each time.
                        player.setMediaItem(camFragment.mediaSource);
                        camFragment.player.prepare();
                        camFragment.player.play();
                    }
                    // The label is refreshed after either direction of the toggle, using the
                    // current camIndex.
                    camFragment.updateLabel(camFragment.camIndex);
                }
                else if (camFragment.webView != null)
                {
                    if (camFragment.webView.getVisibility() == View.VISIBLE)
                        camFragment.webView.setVisibility(View.GONE);
                    else
                    {
                        String origin = null;
                        switch (MainApplication.resortCode)
                        {
                            case 1:
                                origin = "NO_RESORT";
                                break;

                            case 2:
                                origin = "JH";
                                break;

                            case 3:
                                origin = "SMUGGS";
                                break;

                            case 4:
                                origin = "MAMMOTH";
                                break;

                            case 5:
                                origin = "PERISHER";
                                break;

                            case 6:
                                origin = "HOTHAM";
                                break;

                            case 7:
                                origin = "BULLER";
                                break;

                            case 8:
                                origin = "SUGARBUSH";
                                break;

                            case 9:
                                origin = "MTSNOW";
                                break;

                            case 10:
                                origin = "STEVENSPASS";
                                break;

                            case 11:
                                origin = "FSJH";
                                break;

                            case 12:
                                origin = "CRYSTAL";
                                break;

                            case 13:
                                origin = "FALLSCREEK";
                                break;

                            case 14:
                                origin = "STEAMBOAT";
                                break;

                            case 15:
                                origin = "STOWE";
                                break;

                            case 16:
                                origin = "SNOWKING";
                                break;

                            case 17:
                                origin = "SUNSHINE";
                                break;

                            case 18:
                                origin = "RUSSELLLANDS";
                                break;

                            case 19:
                                origin = "THREDBO";
                                break;

                            case 20:
                                origin = "TELLURIDE";
                                break;

                            case 21:
                                origin = "YELLOWSTONE";
                                break;

                            case 22:
                                origin = "PGRWINTERGREEN";
                                break;

                            case 23:
                                origin = "PGRWISP";
                                break;

                            case 24:
                                origin = "PGRMTWASHINGTON";
                                break;

                            case 25:
                                origin = "PGRPOWDERHORN";
                                break;

                            case 26:
                                origin = "PGRRAGGEDMTN";
                                break;

                            case 27:
                                origin = "PGRJAYPEAK";
                                break;

                            case 28:
                                origin = "CRANMORE";
                                break;

                            default:
                                origin = "null";
                                break;
                        }

                        // The Referer header goes with the URL stored under "controlURL" in
                        // camData, and the web view is made visible before the load starts.
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Referer", "https://".concat(origin));
                        camFragment.webView.setVisibility(View.VISIBLE);
                        camFragment.webView.loadUrl(camFragment.camData.getString("controlURL"), headers);
                    }
                    // As in the player branch, the label is refreshed whichever way the web view
                    // was toggled.
                    camFragment.updateLabel(camFragment.camIndex);
                }
                break;
            }

            case 3:
            {
                ContactViewHolder holder = (ContactViewHolder) target;
                View button = holder.moreButton;
                // A hidden more button means the row tap does nothing.
                if (button.getVisibility() == View.VISIBLE)
                    button.performClick();
                break;
            }

            case 4:
            {
                ImageViewerFragment fragment = (ImageViewerFragment) target;

                FragmentManager fragmentManager = fragment.host.getSupportFragmentManager();
                // A null name with flags 0 pops only the top back stack entry, which closes the
                // viewer; the pop is queued rather than run at once.
                fragmentManager.popBackStack(null, 0);

                // The system bars are restored so the screen left behind is not kept in the
                // viewer's full-screen state.
                fragment.host.setSystemBarsVisible(true);
                break;
            }

            // Any kind outside 0 to 4 is treated as a map long click on the clicked view.
            default:
                ((MapViewController) target).onLongClick(view);
                break;
        }
    }
}
