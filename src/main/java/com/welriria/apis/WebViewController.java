/*
 * Shows web content in a fragment that works either as a full-screen dialog or embedded in a
 * layout, chosen by getShowsDialog. The static factories and hideButtons store keys in the
 * arguments bundle, which onCreateView reads back. Saved instance state is restored first, else an
 * HTML string is loaded, else a url normalised by its scheme. Bundled PDFs named by file urls are
 * copied from assets into the cache directory and opened in an external viewer through a
 * FileProvider uri instead of being shown here. The WebView is paused, resumed and saved along
 * with the fragment.
 */
package com.welriria.apis;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import app.core2.AppUtils;
import app.core2.MainApplication;
import app.main.MainActivity;
import plist.Dictionary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

public class WebViewController extends DialogFragment {

	/**
	 * Each instance starts with an arguments bundle holding rotatable set to true, and the
	 * factories below add their keys to that same bundle.
	 */
	public WebViewController() {
		args = new Bundle();
		args.putBoolean("rotatable",true);
		setArguments(args);
	}

	// log tag
	public static final String LOG_TAG = "WebView";
	
	public final static String kString = "string";
	public final static String kURL = "url";
	public final static String kHandoff = "handoff";
	public final static String kZoom = "zoom";
	public final static String kHideButtons = "hideButtons";
	public final static String kMessage = "message";
	public final static String kOpenInApp = "openInApp";
	/**
	 * This starts as the bundle the constructor registers, so hideButtons writes straight into the
	 * fragment's arguments; onCreateView reassigns it from getArguments.
	 */
	public Bundle args;
	
	private boolean isDialog;
	
	public static WebViewController newInstance(String url, String pageTitle) {
		WebViewController f = new WebViewController();
        Bundle args = f.getArguments();
        args.putString("url", url);
        args.putString("pageTitle", pageTitle);
		return f;
	}
	
	/**
	 * Only the url is copied from the config; no page title is set.
	 */
	public static WebViewController newInstance(Dictionary config) {
		WebViewController f = new WebViewController();
        Bundle args = f.getArguments();
        args.putString(kURL, config.getString(kURL));
		return f;
	}
	
	public static WebViewController newInstanceWithString(String string, String pageTitle) {
		WebViewController f = new WebViewController();
        Bundle args = f.getArguments();
        args.putString(kString, string);
        args.putString("pageTitle", pageTitle);
		return f;
	}
	
	/**
	 * Call this before the view is created and started, since onCreateView and onStart read this
	 * flag.
	 */
	public void hideButtons() {
		args.putBoolean(kHideButtons,true);
	}
	
	// activity reference
	MainActivity activity;
	
	// the web view
	WebView webView;

	// navigation buttons
	ImageButton forwardButton;
	ImageButton backButton;
	Button doneButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// call the super
		super.onCreate(savedInstanceState);
		
		// This is read here, before onCreateView, because it chooses between the dialog layout and
		// the embedded layout.
		isDialog = getShowsDialog();
		
		// keep a reference to the activity
		activity = (MainActivity) getActivity();
	}
	
	@Override
	public int getTheme() {
		return R.style.SectionedListFragmentTheme;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears the host's options menu items while this fragment is shown.
		menu.clear();
	}

	@Override
	public void onPause() {
		webView.onPause();
		MainApplication.showSpinner(null);
		super.onPause();
	}

	private void animate(WebView wv) {
		wv.startAnimation(AnimationUtils.loadAnimation(activity,android.R.anim.fade_in));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// inflate the main view
		View view = inflater.inflate(isDialog ? R.layout.web_view_dialog : R.layout.web_view_controller, container, false);
		
		args = getArguments();
		
		setHasOptionsMenu(true);
		
		int color = MainApplication.instance.getColor(R.color.menu_color);
		RelativeLayout buttonBar = (RelativeLayout)view.findViewById(R.id.buttonBar);
		// OR-ing with 0xFF000000 forces full alpha, so a menu colour such as 0x80336699 paints as
		// 0xFF336699.
		buttonBar.setBackgroundColor(color | 0xFF000000);
		
		forwardButton = (ImageButton)view.findViewById(R.id.forwardButton);
		// One listener class serves all three buttons; the integer passed with this fragment tells
		// them apart.
		forwardButton.setOnClickListener(new WebNavClickListener(this,0));
		backButton = (ImageButton)view.findViewById(R.id.backButton);
		backButton.setOnClickListener(new WebNavClickListener(this,1));
		doneButton = (Button)view.findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new WebNavClickListener(this,2));
		
		if(args.getBoolean(kHideButtons)) {
			buttonBar.setVisibility(View.GONE);
		}

		// get a reference to the web view control
		webView = view.findViewById(R.id.webViewer);

		WebSettings settings = webView.getSettings();

		// enable JavaScript
		settings.setJavaScriptEnabled(true);

		// load images automatically
		settings.setLoadsImagesAutomatically(true);

		// allow JavaScript to open windows
		settings.setJavaScriptCanOpenWindowsAutomatically(true);

		// enable + set builtin zoom controls
		settings.setBuiltInZoomControls(true);

		// hide the on-screen zoom controls
		settings.setDisplayZoomControls(false);

		// set overview mode
		settings.setLoadWithOverviewMode(true);

		// enable local storage
		settings.setDomStorageEnabled(true);
		
		// set a default chrome client
		webView.setWebChromeClient(new WebChromeClient());

		// set a custom client
		webView.setWebViewClient(new WebPageClient(this, 1));

		// On recreation the WebView restores its own saved history instead of reloading from the
		// arguments.
		if(savedInstanceState != null) {
			
			webView.restoreState(savedInstanceState);
			
		} else {

			// no saved state

			// load the provided html string, or else the url
			if(args.getString(kString) != null) {

				// A supplied HTML string takes precedence over any url; it is prefixed with
				// AppUtils.htmlHead and loaded with no base url.
				String string = AppUtils.htmlHead + args.getString(kString);
				webView.loadDataWithBaseURL(null,string,"text/html","utf-8",null);

			} else {

				// initialize the url
				String url = args.getString(kURL);

				// valid url?
				if(url != null) {

					// add protocol
					if(!url.contains("://")) {
                        url = "http://" + url;
                    }else if (url.startsWith("dynamic://")) {
                        // Any dynamic url is replaced whole by a Google Maps driving-directions
                        // url whose destination is the stored directionsBase setting.
                        url = "https://www.google.com/maps/dir/?api=1&destination="+MainApplication.storage.settings.getString("directionsBase")+"&travelmode=driving";
                    }

                    else if(url.startsWith("file://")) {
						
						String ext = ".*\\.[a-z0-9]*$";
						if(!url.matches(ext)) {
							url += ".html";
						} else if(url.endsWith(".pdf")) {

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            url = url.substring(7);

                            // The cache copy is named after pageTitle; when no title was set, as
                            // with the Dictionary factory, concatenation yields null.pdf.
                            String filename = args.getString("pageTitle")+".pdf";

                            // copy the bundled pdf into the cache so other apps can read it
                            Uri pdfUri;
                            try {
                                File file = new File(MainApplication.appContext.getCacheDir(), filename);
                                InputStream in = MainApplication.appContext.getAssets().open("pdfs/" + url);
                                OutputStream out = new FileOutputStream(file);
                                byte[] buffer = new byte[4096];
                                // Copies in 4096-byte chunks until read returns zero or less,
                                // which includes -1 at the end of the stream.
                                while (true) {
                                    int read = in.read(buffer);
                                    if (read <= 0) {
                                        break;
                                    }
                                    out.write(buffer, 0, read);
                                }
                                out.close();
                                in.close();
                                // Any failure while copying or building the FileProvider uri
                                // leaves pdfUri null, which skips the viewer and shows the toast.
                                pdfUri = FileProvider.getUriForFile(MainApplication.appContext, MainApplication.resourcePackage + ".fileprovider", file);
                            } catch(Exception e) {
                                e.printStackTrace();
                                pdfUri = null;
                            }

                            if(pdfUri != null) {
                                // This fragment is popped from the back stack before the external
                                // viewer starts, and null is returned so no web view is built.
                                activity.getSupportFragmentManager().popBackStack();
                                intent.setDataAndType(pdfUri, "application/pdf");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                try {
                                    startActivity(intent);
                                    return null;
                                } catch(Exception e) {
                                    // no viewer available, fall through to the error toast
                                }
                            }

                            MainApplication.showToast(Toast.LENGTH_SHORT, "Unable to display PDF document");

							return null;
						}

					}

                    // check for network availability
                    if(MainApplication.isNetworkAvailable() || url.startsWith("file://")) {

                        // automatically handle viewport
                        webView.getSettings().setUseWideViewPort(true);

						// wrap documents in the Google Docs viewer
						if(url.endsWith(".pdf") || url.endsWith(".docx")) {
							try {
								url = "http://docs.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "UTF-8");
							} catch(Exception e) {
								e.printStackTrace();
							}
						}

                        // Only reached with a network or a bundled file; offline, nothing else
                        // is loaded and the view stays blank.
                        webView.loadUrl(url);
                    }
				}
			}
		}

		// return the view
		return view;
	}
	
	@Override
	public void onDestroyView() {
		webView.loadUrl("");
		super.onDestroyView();
	}

    @Override
    public void onResume() {

	    super.onResume();

		// resume
		webView.onResume();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A failure while saving the WebView state is logged, so the fragment's own state is still
		// saved.
		try {
			webView.saveState(outState);
		} catch(Exception e) {
			e.printStackTrace();
		}
		super.onSaveInstanceState(outState);
	}

    @Override
    public void onStart() {
        super.onStart();

		// Only the dialog form is reconfigured: its window is made full-screen with a transparent
		// background, the WebView's top margin is removed and the done button is shown.
		if(isDialog) {
			
			// if we can only dismiss via the done button
			if(args.getBoolean(kHideButtons)) {
				// disable canceling by touching outside the dialog or pressing the back button
				setCancelable(false);
			}
			
			// change margin
	        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
			params.topMargin=0;
			webView.setLayoutParams(params);
	        
			getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			getDialog().getWindow().setBackgroundDrawable(MainApplication.transparentColorDrawable);

			doneButton.setVisibility(View.VISIBLE);
		}
    }
}
