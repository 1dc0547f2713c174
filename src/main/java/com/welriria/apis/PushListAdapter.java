/*
 * Binds the onboarding fragment's page dictionaries to RecyclerView rows, creating
 * PushListViewHolder instances and filling their three views. Page text can carry the placeholders
 * PushTitle and ColorSpell, which are replaced with the matching string resources at bind time.
 * The renderedImage flag decides whether the page image is used as is or tinted. The fragment's
 * pageKey decides, when a holder is created, whether its headline is centered.
 */
package com.welriria.apis;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.MainApplication;
import plist.Dictionary;
import plist.DictionaryList;

/**
 * Each item in pages becomes one row with a headline, body and image, laid out from
 * R.layout.action_dialog.
 */
public final class PushListAdapter extends RecyclerView.Adapter {
    //<editor-fold desc="Instance Variables">
    public final DictionaryList pages;
    /**
     * Used to resolve string resources and to read pageKey.
     */
    public final OnboardingFragment fragment;
    //</editor-fold>

    //<editor-fold desc="Initialization">
    public PushListAdapter(OnboardingFragment fragment, DictionaryList pages) {
        super();
        this.fragment = fragment;
        this.pages = pages;
    }
    //</editor-fold>

    //<editor-fold desc="Overrides: Adapter">
    @Override
    public final int getItemCount() {
        // One row per page dictionary.
        return pages.items.size();
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PushListViewHolder pageHolder = (PushListViewHolder) holder;
        Dictionary page = pages.getDictionary(position);

        String headlineKey = page.getString("headline");
        TextView headlineText = pageHolder.headlineText;
        ImageView imageView = pageHolder.imageView;
        // Only the literal token PushTitle is swapped out; the rest of the headline is kept as is.
        headlineText.setText(headlineKey.replace("PushTitle", fragment.getString( R.string.PushTitle)));

        String bodyText = page.getString("body");
        pageHolder.bodyText.setText(bodyText.replace("ColorSpell", fragment.getString( R.string.ColorSpell)));

        // Rendered images are drawn untinted; all others go through getTintedDrawableByName with
        // -1.
        boolean rendered = page.getBoolean("renderedImage");
        if (rendered) {
            imageView.setImageDrawable(MainApplication.getDrawableByName(page.getString("image")));
            return;
        }

        imageView.setImageDrawable(MainApplication.getTintedDrawableByName(-1, page.getString("image")));
    }

    @Override
    @NonNull
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.action_dialog, parent, false);
        PushListViewHolder holder = new PushListViewHolder(view);
        TextView headline = holder.headlineText = view.findViewById(R.id.headline);
        // Centering is decided once per created holder, so it follows pageKey as it was when that
        // row was inflated.
        if (fragment.pageKey != null) {
            headline.setGravity(Gravity.CENTER);
        }

        holder.bodyText = view.findViewById(R.id.body);
        holder.imageView = view.findViewById(R.id.image);

        return holder;
    }
    //</editor-fold>
}
