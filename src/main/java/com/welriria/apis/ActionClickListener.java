package com.welriria.apis;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentManager;

import app.core2.MainApplication;
import plist.Dictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * One click listener for several screens. kind decides how target is cast, so the two must be
 * passed as a matching pair.
 */
public final class ActionClickListener implements View.OnClickListener
{
    public final int kind;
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
                // The custom range popup opens only from the first season tab. Taps on other tabs
                // do nothing.
                if (idx == 0)
                {
                    PopupWindow window = new PopupWindow(controller.customRangeView,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                    window.setFocusable(true);
                    window.setElevation(5.0F);

                    View toolbar = controller.host.findViewById(R.id.toolbar);
                    // The toolbar is faded while the popup is open, and the popup gets its own
                    // dismiss listener.
                    toolbar.setForeground(MainApplication.instance.getDrawable(R.drawable.fade));
                    window.setOnDismissListener(new RangeDismissListener(controller));

                    View leaderFrame = controller.host.findViewById(R.id.leaderboardFrame);
                    window.showAtLocation(leaderFrame, 17, 0, 0);
                }
                break;
            }

            case 1:
            {
                FormHolder holder = (FormHolder) target;
                AccessDialogFragment controller = (AccessDialogFragment) holder.fragment;
                if (!AccessDialogFragment.canSubmitAccess(controller))
                {
                    String msg;

                    // The message follows "accessMode": "email" reports a bad address, and any
                    // other mode reports a bad access code.
                    Dictionary dict = controller.addressDictionary;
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

                // A camera shows either a video player or a web view. The player branch takes
                // priority when both are set.
                if (camFragment.playerView != null)
                {
                    // Hiding the player swaps it back to the thumbnail. Showing it rebuilds the
                    // playlist from mediaSource and starts playback.
                    if (camFragment.playerView.getVisibility() == View.VISIBLE)
                    {
                        I0.E_2 player = camFragment.player;
                        if (player.I() == 3 && player.H())
                        {
                            player.c0();
                            if (player.u0.n == 0)
                            {
                                player.c0();
                                player.Z(1, false);
                            }
                        }
                        camFragment.playerView.setVisibility(View.GONE);
                        camFragment.thumbnailView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        camFragment.thumbnailView.setVisibility(View.GONE);
                        camFragment.playerView.setVisibility(View.VISIBLE);

                        I0.E_2 player = camFragment.player;
                        J4.Y_2 mediaItems = J4.H_2.t(camFragment.mediaSource);
                        player.c0();
                        ArrayList mediaSources = new ArrayList<>();
                        for (int i = 0; i < mediaItems.d; i++)
                        {
                            mediaSources.add(player.r.b((B0.C_2) mediaItems.get(i)));
                        }
                        player.c0();
                        player.G(player.u0);
                        player.C();
                        player.I++;

                        // drop the current playlist and its shuffle entries
                        ArrayList playlist = player.p;
                        // Every old playlist entry is removed from the end, and the shuffle order
                        // is rebuilt without those indexes.
                        if (!playlist.isEmpty())
                        {
                            int size = playlist.size();
                            for (int i = size - 1; i >= 0; i--)
                            {
                                playlist.remove(i);
                            }
                            S0.f0_2 shuffleOrder = player.W;
                            int[] indices = shuffleOrder.b;
                            // The shuffle order must hold exactly "size" entries in the range 0 to
                            // size-1, or the copy runs past the end of the new array.
                            int[] remaining = new int[indices.length - size];
                            int removed = 0;
                            for (int i = 0; i < indices.length; i++)
                            {
                                int index = indices[i];
                                if (index >= 0 && index < size)
                                {
                                    removed++;
                                }
                                else
                                {
                                    // Kept entries move up and shift down by "size". For example,
                                    // [2,0,3,1,4] with size 2 becomes [0,1,2].
                                    int target = i - removed;
                                    if (index >= 0)
                                    {
                                        index -= size;
                                    }
                                    remaining[target] = index;
                                }
                            }
                            // The new order is seeded from the old order's random generator.
                            player.W = new S0.f0_2(remaining, new Random(shuffleOrder.a.nextLong()));
                        }

                        ArrayList holders = new ArrayList<>();
                        for (int i = 0; i < mediaSources.size(); i++)
                        {
                            I0.d0_2 sourceHolder = new I0.d0_2((S0.a_2) mediaSources.get(i), player.q);
                            holders.add(sourceHolder);
                            // New entries go in from position 0 in source order. After the
                            // clearing above, they make up the whole playlist.
                            playlist.add(i, new I0.D_2(sourceHolder.b, sourceHolder.a));
                        }
                        player.W = player.W.a(holders.size());
                        I0.k0_2 timeline = new I0.k0_2(playlist, player.W);
                        boolean isEmpty = timeline.p();
                        int windowCount = timeline.d;
                        if (!isEmpty && -1 >= windowCount)
                        {
                            throw new B0.s();
                        }
                        int startWindow = timeline.a(player.H);
                        I0.f0_2 playbackInfo = player.N(player.u0, timeline, player.O(timeline, startWindow, -9223372036854775807L));
                        int state = playbackInfo.e;
                        if (startWindow != -1 && state != 1)
                        {
                            if (!timeline.p() && startWindow < windowCount)
                                state = 2;
                            else
                                state = 4;
                        }
                        I0.f0_2 newInfo = I0.E_2.M(playbackInfo, state);
                        I0.K internalPlayer = player.l;
                        long startPositionUs = E0.G_2.I(-9223372036854775807L);
                        S0.f0_2 order = player.W;
                        internalPlayer.h.a(17, new I0.H_2(holders, order, startWindow, startPositionUs)).b();
                        player.a0(newInfo, 0, !player.u0.b.a.equals(newInfo.b.a) && !player.u0.a.p(), 4, player.D(newInfo), -1, false);

                        camFragment.player.Q();
                        I0.E_2 startedPlayer = camFragment.player;
                        startedPlayer.c0();
                        startedPlayer.Z(1, true);
                    }
                    // The label is refreshed after both showing and hiding.
                    camFragment.updateLabel(camFragment.camIndex);
                }
                else if (camFragment.webView != null)
                {
                    if (camFragment.webView.getVisibility() == View.VISIBLE)
                        camFragment.webView.setVisibility(View.GONE);
                    else
                    {
                        String origin = null;
                        switch (MainApplication.arAvailabilityCode)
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

                        Map<String, String> headers = new HashMap<>();
                        headers.put("Referer", "https://".concat(origin));
                        camFragment.webView.setVisibility(View.VISIBLE);
                        // The Referer header goes only with this first load of "controlURL".
                        camFragment.webView.loadUrl(camFragment.camData.getString("controlURL"), headers);
                    }
                    camFragment.updateLabel(camFragment.camIndex);
                }
                break;
            }

            case 3:
            {
                ContactViewHolder holder = (ContactViewHolder) target;
                View button = holder.moreButton;
                // Taps reach the more button only while it is visible.
                if (button.getVisibility() == View.VISIBLE)
                    button.performClick();
                break;
            }

            case 4:
            {
                ImageViewerFragment fragment = (ImageViewerFragment) target;

                FragmentManager fragmentManager = fragment.host.getSupportFragmentManager();
                fragmentManager.w(new androidx.fragment.app.d0_2(fragmentManager, (String) null, -1, 0), false);

                fragment.host.refreshNavigation(true);
                break;
            }

            // Any kind outside 0 to 4 treats target as a MapViewController and forwards the tap as
            // a long click.
            default:
                ((MapViewController) target).onLongClick(view);
                break;
        }
    }
}
