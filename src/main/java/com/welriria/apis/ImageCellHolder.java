/*
 * Binds one image cell for several list screens, choosing by imageKind which controller the
 * adapter is cast to and where the row data comes from: web list rows, camera previews, contact
 * lists, contact details or an event. Images come either from a named drawable or from a URL
 * loader that is handed a copy of the index path.
 */
package com.welriria.apis;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.core2.AppUtils;
import app.core2.ContactActions;
import app.core2.CamManager;
import app.core2.MainApplication;
import app.core2.RefreshScheduler;
import plist.Dictionary;

/**
 * What bind does depends on imageKind, and each kind casts the adapter to a different controller
 * class. The kind must match the adapter it was created with.
 */
public final class ImageCellHolder extends ContentHolder {
	public final int imageKind;
	public final SectionedListController adapter;

	public ImageCellHolder(SectionedListController adapter, int imageKind) {
		super(adapter, 0);
		this.imageKind = imageKind;
		this.adapter = adapter;
	}

	@Override
	public final void bind(IndexPath indexPath) {
		switch (imageKind) {

		default:
			TextView nameView = (TextView) this.payload;
			Dictionary row = ((WebListViewController) this.adapter)
					.dictionaryForSectionRow(indexPath);

			if (MainApplication.storage.getOverlayFont() != null)
				nameView.setTypeface(MainApplication.storage.getOverlayFont());

			nameView.setText(row.getString("name"));

			((ImageView) this.contentView).setImageDrawable(MainApplication
					.getDrawableByName(row.getString("image")));
			break;
		case 0:
			ImageView previewImage0 = (ImageView) this.contentView;
			// Camera previews are keyed by section, not row; a missing bitmap shows the
			// controller's placeholder and disables the cell, so it is enabled only once an image
			// exists.
			Bitmap camImage0 = CamManager.getInstance().getCamImage(
					indexPath.section);
			previewImage0.setImageBitmap(camImage0 != null ? camImage0
					: CamViewController.getPlaceholder((CamViewController) this.adapter));

			this.setEnabledState(camImage0 != null);
			break;
		case 2:
			ImageView previewImage2 = (ImageView) this.contentView;
			TextView nameView2 = ((TextView) this.payload);

			Dictionary row2 = ContactViewController.getDictionaryForSectionRow(
					(ContactViewController) this.adapter, indexPath);

			// Only URL-backed contacts show the formatted name overlay; drawable-only rows hide it
			// with GONE so it takes no space.
			if (row2.get("imageUrl") != null) {
				if (MainApplication.storage.getOverlayFont() != null) {
					nameView2.setTypeface(MainApplication.storage.getOverlayFont());
				}
				nameView2.setText(AppUtils.formatName(row2.getString("name")));
				nameView2.setVisibility(View.VISIBLE);
				// loadImage gets kind 0 and its own IndexPath copy, so later changes to this
				// indexPath object do not alter what the loader holds.
				previewImage2
						.setImageBitmap(ContactActions.getInstance().loadImage(
								row2.getString("imageUrl"), 0, new IndexPath(
										indexPath)));
			} else {
				nameView2.setVisibility(View.GONE);
				previewImage2.setImageDrawable(MainApplication
						.getDrawableByName(row2.getString("image")));
			}
			break;
		case 1:
			ImageView previewImage3 = (ImageView) this.contentView;

			// Detail rows are looked up by section in the contact list, and these rows are always
			// disabled.
			Dictionary row3 = (Dictionary) ((ContactDetailController) this.adapter).contact
					.get(indexPath.section);

			String imageUrl = row3.getString("imageUrl");
			if (imageUrl != null) {
				previewImage3.setImageBitmap(ContactActions.getInstance().loadImage(imageUrl, 1,
						new IndexPath(indexPath)));
			} else {
				previewImage3.setImageDrawable(MainApplication
						.getDrawableByName(row3.getString("image")));
			}

			this.setEnabledState(false);
			break;
		case 3:
			Dictionary row4 = ((EventsSection) this.adapter).dictionary;
			String imageUrl4 = row4.getString("eventImageURL");

			// Without an eventImageURL the image view is left untouched.
			if (imageUrl4 != null) {
				ImageView imageView4 = (ImageView) this.contentView;
				imageView4.setImageBitmap(RefreshScheduler.getInstance().loadImage(imageUrl4, 1,
						new IndexPath(indexPath)));
			}

			this.setEnabledState(false);
			break;
		}
	}

}
