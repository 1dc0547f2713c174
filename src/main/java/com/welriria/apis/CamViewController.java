/*
 * Shows a scrolling list of camera images, one section per camera. The camera list and its
 * configuration come from the CamManager singleton. Each section has an image row and, when the
 * cams root dictionary has an "itemSeparator" key, an info row below it. Each camera's name is
 * shown either as a section header or as a footer. Tapping a section opens that camera in a
 * landscape viewer. Refreshes are throttled by a stored timestamp, and a page index set before the
 * view resumes is scrolled to once.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.util.Date;

import app.core2.AppPrefs;
import app.core2.CamManager;
import app.core2.MainApplication;
import plist.Dictionary;

public class CamViewController extends SectionedListController {
	public static final String LOG_TAG = "CamView";
	/**
	 * Section to scroll to on the next resume. -1 means none, and the value is reset to -1 once it
	 * has been used.
	 */
	public int currentPage;
	private Date lastRefresh;
	private Bitmap placeholder;
	private final BroadcastReceiver receiver;
	
	public CamViewController() {
		super();
		this.currentPage = -1;
		// Starting at the epoch makes the first updateViews call see a very large elapsed time, so
		// it refreshes unless the configured interval is larger still.
		this.lastRefresh = new Date(0);
		this.receiver = new ActionReceiver(this, 3);
	}
	
	public static CamViewController newInstance(Dictionary params) {
		CamViewController fragment = new CamViewController();
		fragment.args.putBoolean("rotatable", true);
		return fragment;
	}
	
	@Override
	public BaseRowHolder holderForType(int rowType) {
		// Row type 0 is the camera image cell and any other type is the info row; viewTypeAt makes
		// the type equal to the row index.
		return rowType == 0 ? new ImageCellHolder(this, 0) : new InfoRowHolder(this, 0);
	}
	
	@Override
	public int numberOfRowsInSection(int section) {
		int num;
		// With a separator each section holds two rows (image plus info row); otherwise it holds
		// only the image row.
		if(CamManager.getInstance().camsRoot.map.containsKey("itemSeparator")) {
			 num = 2;
		}
		else {
			num = 1;
		}

		return num;
	}
	
	@Override
	public int numberOfSections() {
		return CamManager.getInstance().cams.items.size();
	}
	
	@Override
	public void onCreate(Bundle savedInstancedState) {
		super.onCreate(savedInstancedState);
		this.lFilter = new IntentFilter(CamManager.CAMS_UPDATED_ACTION);
		this.lFilter.addAction(CamManager.CAM_UPDATED_ACTION);
		this.lFilter.addAction(".networkOn");
		this.lReceiver = this.receiver;
		// Decoded once here and read by the cells through getPlaceholder, which returns null if
		// called before onCreate.
		this.placeholder = BitmapFactory.decodeResource(this.pa.getResources(), R.drawable.cam_placeholder);
		this.showSeparator = false;
		// Only one of headers and footers is enabled. Both return the same camera name, so this
		// flag only decides where the name appears.
		if(CamManager.getInstance().camsRoot.getBoolean("titleInHeader")) {
			this.headersEnabled(true);
			this.footersEnabled(false);
		}
		else {
			this.headersEnabled(false);
			this.footersEnabled(true);
		}

		this.configureFromDictionary(CamManager.getInstance().camsRoot);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		this.updateViews();
		// Index 0 is outside this range, as is any index at or beyond the camera count. Resetting
		// to -1 stops the scroll from repeating on later resumes.
		if((this.currentPage > 0) && (this.currentPage < CamManager.getInstance().cams.items.size())) {
			this.scrollToSectionRow(new IndexPath(this.currentPage, 0));
			this.currentPage = -1;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		MainApplication.logScreenView("Image", "Cams");
	}
	
	@Override
	public void tappedAt(IndexPath index) {
		// The section index doubles as the camera index, which is passed to the viewer together
		// with the name shown as its title.
		String title = ((Dictionary)CamManager.getInstance().cams.get(index.section)).getString("name");
		ImageViewerFragment fragment = new CamFragment();
		fragment.args.putString("pageTitle", title);
		fragment.args.putInt("camIndex", index.section);
		fragment.args.putInt("orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		this.pa.replaceFragment(fragment);
	}
	
	@Override
	public String titleForFooterInSection(int section) {
		return CamManager.getInstance().getCamName(section);
	}
	
	@Override
	public String titleForHeaderInSection(int section) {
		return CamManager.getInstance().getCamName(section);
	}
	
	public void updateViews() {
		long interval = System.currentTimeMillis() - this.lastRefresh.getTime();
		// Calls dataUpdated only when more time than the "pref_refreshCams" interval has passed
		// since the last refresh. The timestamp is updated only when a refresh actually happens.
		if(interval > AppPrefs.getRefreshInterval("pref_refreshCams")) {
			this.dataUpdated();
			this.lastRefresh = new Date();
		}
	}
	
	@Override
	public int viewTypeAt(IndexPath index) {
		// Row 0 maps to type 0 (image) and row 1 to type 1 (info).
		return index.row;
	}

	public static Bitmap getPlaceholder(CamViewController camViewCtl) {
		return camViewCtl.placeholder;
	}
}
