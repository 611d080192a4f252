/*
 * Runs an accessible web browser screen: a web view that reports page progress and completion back
 * to this activity, a quick menu of navigation and download commands, and speech feedback.
 * Downloads start either from the web view's download listener or from the quick menu. Both ask
 * for confirmation, then hand the file to WebDownloadService or to another app. The service
 * reports back through a Handler that speaks progress and completion and can open the finished
 * file. The isThisDownload flag links the download listener to onWebPageCompleted, so a download
 * is not stored as the last visited address. Preferences drive the start page, zoom, reading
 * behaviour and download announcements, and each preference change is pushed to the web view as it
 * happens.
 */
package es.cylatro.android.app.ma.web;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.ProgressBar;

import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenuItem;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;
import es.cylatro.android.lib.accessibility.view.AccessibleWebView;
import es.cylatro.android.lib.accessibility.view.AccessibleWebViewListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WebBrowserActivity extends AccessibleStandardActivity implements
		AccessibleWebViewListener {

	/**
	 * Quick menu item ids. ActivityQuickMenuShow adds them and ActivityQuickMenuOptionSelected
	 * switches on the same values, so each must stay distinct from the others and from the
	 * submenu's -1.
	 */
	private static final int COMMAND_MANAGEDOWNLOAD = 1449;
	private static final int COMMAND_CANCELDOWNLOADS = 1450;
	private static final int COMMAND_BACK = 1;
	private static final int COMMAND_FORWARD = 2;
	private static final int COMMAND_RELOAD = 3;
	private static final int COMMAND_STOP = 4;
	private static final int COMMAND_ADDRESSBAR = 6;
	private static final int COMMAND_GOHOME = 7;
	private static final int COMMAND_SEARCH = 8;
	private static final int COMMAND_EXIT = 9;
	private static final int COMMAND_DOWNLOADCURRENT = 10;
	private static final int COMMAND_OPENDOWNLOADFOLDER = 11;

	/**
	 * The only dialog id that createDialog handles; any other id does nothing.
	 */
	private static final int DIALOG_ADDRESS = 1;

	private AccessibleWebView webView = null;
	private View progressView = null;
	private ProgressBar progressBar = null;
	/**
	 * Guards showProgressBar and hideProgressBar so repeated calls do not reset the bar or replay
	 * the slide animation.
	 */
	private boolean isShowingProgressBar = false;

	private boolean prevFocus = false;

	/**
	 * Script text produced in ActivityPerformExtraInitialization and handed to the web view in
	 * ActivityBuildUI.
	 */
	private String javaScriptFile = null;

	NotificationManager mNotificationManager = null;

	/**
	 * Set by the download listener and cleared at the end of onWebPageCompleted. While it is true,
	 * that method drops the last history entry and restores the saved focus instead of storing the
	 * current URL as the last address.
	 */
	private boolean isThisDownload = false;

	/**
	 * Refreshed from DownloadManager.getDownloadManager() when the quick menu is built or progress
	 * is announced. openDownloadFolder reads it without refreshing, so it relies on the menu
	 * having set it.
	 */
	private DownloadManager dm = null;

	ArrayList<DownloadManager.Download> downList = null;

	Messenger messenger = null;

	@Override
	protected void ActivityPreInitialize() {
		// Set the initialization icon
		setInitializationIcon(R.drawable.web_icon);
		// Does this activity needs extra initialization process?
		setExtraInitialization(true);
		// Add web preferences
		addConfigurationPage(R.xml.web_preferences);
	}

	/**
	 * Loads the script that ActivityBuildUI passes to the web view, reporting the step through the
	 * progress text first.
	 */
	@Override
	protected void ActivityPerformExtraInitialization() {
		// Loads the customized JS file
		accessibleActivityUtil
				.notifyProgressText(getString(R.string.web_progress_loading_script));
		javaScriptFile = AccessibleWebView.TranslateJavaScriptFile(this, false);
	}

	@Override
	public void ActivityBuildUI() {
		// Initialize your UI elements at this point

		setContentView(R.layout.web_main);

		// The progress strip spans the full width and takes its own height. It is added over the
		// main layout with addContentView rather than placed inside it.
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		progressView = inflater.inflate(R.layout.web_progress, null);
		// Not focusable, so it never takes focus from the web view; it stays invisible until
		// showProgressBar runs.
		progressView.setFocusable(false);
		getWindow().addContentView(progressView, p);
		progressView.setVisibility(View.INVISIBLE);
		progressBar = (ProgressBar) progressView
				.findViewById(R.id.web_progressbar);

		webView = (AccessibleWebView) findViewById(R.id.web_webview);
		// Registers this activity for the AccessibleWebViewListener callbacks, such as
		// showProgressBar and hideProgressBar below.
		webView.setWebListener(this);
		webView.setJavaScriptFile(javaScriptFile);

		mNotificationManager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {

				Log.e("Web", "WebBrowserActivity OnDownloadStart args : "
						+ userAgent + " " + contentDisposition + " "
						+ contentLength);

				// Marks the next onWebPageCompleted as belonging to a download, so that call
				// removes the history entry instead of saving it as the last address.
				isThisDownload = true;

				// The name is guessed from the URL, the Content-Disposition header and the MIME
				// type; for example, a URL ending in /files/report.pdf gives report.pdf.
				String filename = URLUtil.guessFileName(url, contentDisposition,
						mimetype);

				initDownload(url, filename, mimetype);

			}
		});
		webView.requestFocus(1234);
	}

	/**
	 * Asks the user to confirm a download started by the web view. On confirm, the file goes to
	 * WebDownloadService when this package resolves ACTION_VIEW for the URL and type, or when the
	 * systemdownload preference is off; otherwise the URL is handed to another app. Both buttons
	 * end with onWebPageCompleted, which consumes isThisDownload.
	 */
	private void initDownload(final String url, final String filename,
			final String mimetype) {
		// runOnUiThread keeps the dialog on the UI thread, whatever thread calls initDownload.
		runOnUiThread(new Runnable() {

			public void run() {
				accessibleActivityUtil
						.messageBox(0,
								getString(R.string.web_app_name), (getString(R.string.web_download_confirm) + " " + filename) + " ?",
								getString(android.R.string.ok),
								getString(android.R.string.cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										try {

											// When this package itself resolves the view intent,
											// the file is downloaded here rather than being sent
											// out through ACTION_VIEW.
											if (isMyBrowserDefault(mimetype,
													url)) {
												fileDownload(url, filename,
														mimetype);
											} else if (getSharedPreferences()
													.getBoolean(
															"access_webbrowserprefs_systemdownload",
															false)) {
												Intent tmpIntent = new Intent(
														Intent.ACTION_VIEW);
												Log.e("Web",
														"Download file's Mimetype "
																+ mimetype);
												tmpIntent
														.setDataAndType(Uri.parse(url), mimetype);
												startActivity(tmpIntent);
											} else {
												fileDownload(url, filename,
														mimetype);
											}
										} catch (Exception e) {
											// Any failure, including no activity for the view
											// intent, is only logged, and onWebPageCompleted still
											// runs after it.
											Log.e("Web",
													"WebBrowserActivity OnDownloadStart Exception : "
															+ e);
										}
										onWebPageCompleted();
									}
								}, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										onWebPageCompleted();
									}
								},true);
			}
		});
	}

	/**
	 * Returns true only when the package manager's best match for ACTION_VIEW on this URL and MIME
	 * type belongs to this app's package. No match, or a match in another package, gives false.
	 */
	boolean isMyBrowserDefault(String mimetype, String url) {
		boolean result = false;
		String myPackageName = getPackageName();

		// Ask the package manager what it thinks
		Intent tmpIntent = new Intent(Intent.ACTION_VIEW);
		tmpIntent.setDataAndType(Uri.parse(url), mimetype);

		ResolveInfo resolveInfo = getPackageManager().resolveActivity(
				tmpIntent, 0);

		if (resolveInfo == null || resolveInfo.activityInfo == null) {
			// Nothing resolves, or no default activity specified for this mime type.
			result = false;
		} else if (resolveInfo.activityInfo.packageName.equals(myPackageName)) {
			// This IS the default activity (i.e. My browser package).
			result = true;
		}
		return result;
	}

	/**
	 * Starts WebDownloadService with the URL under "message", plus the file name, the MIME type
	 * and a downloadid of -1. It also passes a Messenger wrapping handler, so the service's
	 * replies reach handleMessage in this activity.
	 */
	protected void fileDownload(String url, String filename, String mimetype) {
		Intent newIntent = new Intent(WebBrowserActivity.this,
				WebDownloadService.class);

		// Define messenger and put to activity to be able to return the handler
		Messenger messenger = new Messenger(handler);
		newIntent.putExtra("MESSENGER", messenger);// message handler
		newIntent.putExtra("fileName", filename);
		newIntent.putExtra("message", url); // Serialise data
		newIntent.putExtra("mimeType", mimetype);
		newIntent.putExtra("downloadid", -1);
		startService(newIntent);
	}

	/**
	 * Receives messages from WebDownloadService through the Messenger set in fileDownload. A what
	 * of 1 only logs, 2 speaks the bundle's message, 3 speaks a completion message and may open
	 * the file, and 4 speaks the progress of running downloads. Cases 2 to 4 do nothing without
	 * both a speech client and a data bundle.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String message = "?";
			SpeechClient sc = getSpeechClient();

			switch (msg.what) {
			case 1:
				if (msg.arg1 == RESULT_OK && bundle != null) {
					Log.e("MESSAGE", "activity: " + bundle.getString("message"));
				}
				break;

			case 2:

				if (sc != null) {
					if (bundle != null) {
						message = bundle.getString("message");
						sc.speakAnnounce(10000, message);
					}
				}
				break;

			case 3:

				// Both steps are gated by preferences: the announcement defaults to on and
				// auto-open defaults to off. Each step has its own try, so a failure in the
				// announcement does not stop the auto-open.
				SharedPreferences sp = getSharedPreferences();
				if (sc != null) {
					if (bundle != null) {
						try {
							if (sp != null)
								if (sp.getBoolean(
										"access_webbrowserprefs_finishdownload",
										true)) {
									message = bundle.getString("message");
									sc.speakAnnounce(10000, message);
								}
						} catch (Exception e) {
							Log.e("Web", "SpeakDownloadfinished exception " + e);
						}
						try {
							if (sp != null)
								if (sp.getBoolean(
										"access_webbrowserprefs_autoopenondownload",
										false)) {

									Uri uriFile;
									String mimetype;

									// message2 carries the saved file's path and mimeType carries
									// its type, both read from the service's bundle.
									File auxFile = new File(
											bundle.getString("message2"));
									mimetype = bundle.getString("mimeType");

									if (Build.VERSION.SDK_INT > 23) {
										uriFile = FileProvider.getUriForFile(
												WebBrowserActivity.this,
												getPackageName() + ".provider",
												auxFile);
									} else
										uriFile = Uri.fromFile(auxFile);

									Intent auxIntent = new Intent(
											Intent.ACTION_VIEW);
									auxIntent.setDataAndType(uriFile, mimetype);
									auxIntent
											.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									// The read grant lets the receiving app open the content URI.
									auxIntent
											.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

									// Launches only when some activity can handle the intent;
									// otherwise it just logs.
									List<ResolveInfo> list = getPackageManager()
											.queryIntentActivities(auxIntent,
													0);
									if (list.size() > 0) {
										try {
											WebBrowserActivity.this
													.startActivity(auxIntent);
										} catch (ActivityNotFoundException e) {
											Log.e("Web",
													"Error launching intent.");
										}
									} else {
										Log.e("Web", "No suitable app.");
									}
								}
						} catch (Exception e) {
							Log.e("Web", "SpeakDownloadAutoOpen exception " + e);
						}

					}
				}
				break;

			case 4:
				if (sc != null) {
					if (bundle != null) {
						try {
							SharedPreferences sp2 = getSharedPreferences();
							if (sp2 != null)
								if (sp2.getBoolean(
										"access_webbrowserprefs_voicedownload",
										true)) {
									String announce = getString(R.string.web_download_announceProgress);
									dm = DownloadManager.getDownloadManager();
									// Re-reads the shared download list each time, so the
									// announcement reflects the current state.
									downList = dm.getDownloadList();
									Log.e("Web", "download list size (announce) "
											+ downList.size());
									// Appends the name and percent of each download that is
									// neither finished, cancelled nor failed, giving for example
									// prefix + ", a.pdf,40%" + ", b.zip,75%". With nothing
									// running, only the prefix is spoken.
									for (int i = 0; i < downList.size(); i++) {
										if (downList.get(i).finished == false
												&& downList.get(i).cancel == false
												&& downList.get(i).failed == false) {
											announce = announce.concat(
													", " + downList.get(i).filename)
													.concat("," + downList
															.get(i).percent + "%");
										}
									}

									Log.e("Web", "announce " + announce);

									sc.speakAnnounce(1, announce);
								}
						} catch (Exception e) {
							Log.e("Web", "SpeakDownloadAnnounce exception " + e);
						}
					}

				}
				break;

			}
		}
	};

	/**
	 * Chooses the first page in this order: an ACTION_VIEW intent's data, then a "url" extra, then
	 * the remembered last address if that preference is on (default on), and otherwise the home
	 * page. Every path returns true.
	 */
	@Override
	protected boolean ActivityUIReady() {
		// Activity UI is ok, you may now use the voice, braille and other
		// accessibility aids

		// Initialize your parameters here

		Intent intent = getIntent();
		SpeechClient sc = getSpeechClient();

		// Speak your activity´s title here
		if (sc != null)
			sc.speak(40, getTitle().toString());

		if (intent != null) {
			if (intent.getAction() != null) {
				if (intent.getAction().equals(Intent.ACTION_VIEW)) {
					if (intent.getData() != null) {

						String aux = intent.getData().toString();
						if (aux.startsWith("content:")) {
							String mimeType = intent
									.resolveType(getContentResolver());
							if (mimeType != null) {
								aux = aux + "?" + mimeType;
							}
						}
						webView.loadUrlCF(aux);
						return true;
					}
				}
			}
		}

		String inUrl = null;
		if (intent != null)
			inUrl = intent.getStringExtra("url");
		if (inUrl == null) {

			// Is "Remember last page" option enabled?
			final SharedPreferences sp = getSharedPreferences();

			if (sp != null) {

				if (sp.getBoolean(
						"access_webbrowserprefs_rememberlastaddress", true)) {
					String lastaddress = sp.getString(
							"access_webbrowserprefs_lastaddress", null);
					if (lastaddress != null && lastaddress.length() > 0) {
						if (lastaddress.contains("://") == false)
							lastaddress = "http://" + lastaddress;
						webView.loadUrlCF(lastaddress);
						return true;
					}
				}
			}
			goHome();
		} else {
			if (inUrl.contains("://") == false)
				inUrl = "http://" + inUrl;
			webView.loadUrlCF(inUrl);
		}

		return true;
	}

	private void goHome() {
		SharedPreferences sp = getSharedPreferences();
		String homepage = sp.getString(
				"access_webbrowserprefs_homepage",
				getString(R.string.access_custom_webbrowserhomedefault));
		if (homepage.contains("://") == false)
			homepage = "http://" + homepage;
		webView.loadUrlCF(homepage);
	}

	/**
	 * The search key opens the address dialog instead of the system search; returning false
	 * reports that no system search was started.
	 */
	@Override
	public boolean onSearchRequested() {

		createDialog(DIALOG_ADDRESS);

		return false;
	}

	/**
	 * Refreshes the download list, then adds the manage-downloads entry only when that list is not
	 * empty. The download-current entry is added only when the current URL's last path segment has
	 * an extension MimeTypeMap knows. The remaining entries are always added, with navigation
	 * grouped under a submenu whose own id is -1.
	 */
	@Override
	public boolean ActivityQuickMenuShow(AccessibleOptionsMenu menu) {
		// Generate options´ menu here
		// Return true to let the activity to add its default options

		dm = DownloadManager.getDownloadManager();
		downList = dm.getDownloadList();

		Log.e("Web",
				"Downloading: " + dm.getActiveDownloads() + " files. Total: "
						+ downList.size());

		if (downList.size() > 0) {
			menu.addOption(COMMAND_MANAGEDOWNLOAD,
					getString(R.string.web_quickmenu_command_canceldownloadmenu));
		}

		String strCurrURL = webView.getUrl();

		if (strCurrURL != null && strCurrURL.length() > 0) {

			String filename = strCurrURL.substring(strCurrURL
					.lastIndexOf("/") + 1);

			if (filename != null && filename.length() > 0) {
				String extension = filename
						.substring(filename.lastIndexOf(".") + 1);

				String mimetype = MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension(extension);

				if (mimetype != null && filename.length() > 0) {
					menu.addOption(COMMAND_DOWNLOADCURRENT,
							getString(R.string.web_quickmenu_command_downloadcurrent));
				}

			}
		}

		menu.addOption(COMMAND_OPENDOWNLOADFOLDER, getString(R.string.web_quickmenu_command_opendownloadfolder));

		menu.addOption(COMMAND_ADDRESSBAR,
				getString(R.string.web_quickmenu_command_addressbar));

		AccessibleOptionsMenuItem opt = menu.addOption(-1,
				getString(R.string.web_quickmenu_command_browsermenu));

		opt.addOption(COMMAND_SEARCH,
				getString(R.string.web_quickmenu_command_search));
		opt.addOption(COMMAND_GOHOME,
				getString(R.string.web_quickmenu_command_gohome));
		opt.addOption(COMMAND_STOP,
				getString(R.string.web_quickmenu_command_stop));
		opt.addOption(COMMAND_BACK,
				getString(R.string.web_quickmenu_command_back));
		opt.addOption(COMMAND_FORWARD,
				getString(R.string.web_quickmenu_command_forward));
		opt.addOption(COMMAND_RELOAD,
				getString(R.string.web_quickmenu_command_reload));
		return true;
	}

	/**
	 * Exit is placed last, and only when the web view uses the back button, as set from the
	 * usebackbutton preference.
	 */
	@Override
	protected void ActivityQuickMenuShowEnd(AccessibleOptionsMenu menu) {
		// Set exit in the end of the menu

		if (webView.getUseBackButton())
			menu.addOption(COMMAND_EXIT, getString(R.string.web_exit));
	}

	/**
	 * Dispatches the quick menu ids; ids not listed, including the submenu's -1, are ignored.
	 */
	@Override
	public void ActivityQuickMenuOptionSelected(int itemid) {
		// A quick menu option has been selected
		// Do your processing here

		switch (itemid) {
		case COMMAND_MANAGEDOWNLOAD:
			// Any failure to start the download manager screen is swallowed without logging.
			try {
				Intent newIntent = new Intent();
				newIntent.setClassName(getApplicationContext().getPackageName(),
						WebDownloadManagerActivity.class.getName());
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(newIntent);
			} catch (Exception e) {
			}
			break;

		case COMMAND_OPENDOWNLOADFOLDER:

			openDownloadFolder();
			break;

		case COMMAND_BACK:
			if (webView.canGoBack())
				webView.goBack();
			break;
		case COMMAND_FORWARD:
			if (webView.canGoForward())
				webView.goForward();
			break;
		case COMMAND_RELOAD:
			webView.reload();
			break;
		case COMMAND_STOP:
			webView.stopLoading();
			break;
		case COMMAND_ADDRESSBAR:
			createDialog(DIALOG_ADDRESS);
			break;
		case COMMAND_GOHOME:
			goHome();
			break;
		case COMMAND_SEARCH:
			startWebSearch();
			break;
		case COMMAND_EXIT:
			finish();
			break;
		// Uses the same confirmation and routing as initDownload, but for the page currently
		// shown. It neither sets isThisDownload nor calls onWebPageCompleted, so navigation
		// history and the last address are left alone, and cancel does nothing.
		case COMMAND_DOWNLOADCURRENT:

			final String strCurrURL = webView.getUrl();

			if (strCurrURL != null && strCurrURL.length() > 0) {

				final String filename = strCurrURL.substring(strCurrURL
						.lastIndexOf("/") + 1);

				String extension = filename
						.substring(filename.lastIndexOf(".") + 1);

				final String mimetype = MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension(extension);

				accessibleActivityUtil
						.messageBox(0,
								getString(R.string.web_app_name), (getString(R.string.web_download_confirm) + " " + filename) + " ?",
								getString(android.R.string.ok),
								getString(android.R.string.cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										try {

											if (isMyBrowserDefault(mimetype,
													strCurrURL)) {
												fileDownload(strCurrURL,
														filename, mimetype);
											} else if (getSharedPreferences()
													.getBoolean(
															"access_webbrowserprefs_systemdownload",
															false)) {
												Intent tmpIntent = new Intent(
														Intent.ACTION_VIEW);
												Log.e("Web",
														"Download file's Mimetype "
																+ mimetype);
												tmpIntent
														.setDataAndType(Uri.parse(strCurrURL), mimetype);
												startActivity(tmpIntent);
											} else {
												fileDownload(strCurrURL,
														filename, mimetype);
											}
										} catch (Exception e) {
											Log.e("Web",
													"WebBrowserActivity OnDownloadStart Exception : "
															+ e);
										}
									}
								}, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// nothing to do
									}
								},true);

			}
			break;
		}

	}

	private void openDownloadFolder() {
		if (getPackageName().contains("webbrowseren") == false) {
			Intent newIntent = new Intent();
			newIntent.setClassName("es.cylatro.android.app.ma.files",
					"es.cylatro.android.app.ma.files.MAFilesActivity");
			newIntent.putExtra("path", dm.getDownloadPath());
			newIntent.putExtra("onlyNotes", "no");
			try {
				startActivity(newIntent);
			} catch (ActivityNotFoundException e) {
				Log.e("Web", "Error launching intent.");
			}
		} else {
			Intent newIntent = new Intent(Intent.ACTION_GET_CONTENT);
			File fileDownload = new File(dm.getDownloadPath());
			Uri uriFile;

			if (Build.VERSION.SDK_INT > 23) {
				uriFile = FileProvider.getUriForFile(WebBrowserActivity.this,
						getPackageName() + ".provider", fileDownload);
			} else
				uriFile = Uri.fromFile(fileDownload);

			newIntent.setDataAndType(uriFile, "file/*");
			newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			startActivity(newIntent);
		}
	}

	/**
	 * Prompts for text and passes a non-empty answer, trimmed, to the web view's startSearch; a
	 * null or empty answer does nothing.
	 */
	private void startWebSearch() {
		final AccessibleActivityUtil.TextPromptListener listener = new AccessibleActivityUtil.TextPromptListener() {

			public void onPromptResult(String text) {
				Log.v("EDIT", "onPromptResult: " + text);
				if (text != null) {
					if (text.length() > 0) {
						webView.startSearch(text.trim());
					}
				}
			}
		};

		accessibleActivityUtil
				.messagePrompt(0,
						"Search", "Enter text to find",
						getString(android.R.string.yes),
						getString(android.R.string.no), listener,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						},true);

	}

	@Override
	public void onQuickMenuDismissed() {
		// Code to be run when the quick menu is dismissed
		// Keep in mind it doesn´t matter if the user canceled the quick menu
		// action or selected an option, the quick menu has been dismissed.
	}

	public void gotoURL(String inUrl) {
		webView.loadUrlCF(inUrl);
	}

	/**
	 * The address dialog is a support-library fragment preset with the current page's URL and
	 * title.
	 */
	public void createDialog(int dialog) {
		FragmentManager fm = getSupportFragmentManager();

		switch (dialog) {
		case DIALOG_ADDRESS:

			// Show webAddressdialog
			WebAddressDialog editNameDialog = new WebAddressDialog();
			editNameDialog.setCurrentPage(webView.getUrl(), webView.getTitle());
			editNameDialog.show(fm, "fragment_web_address");
			break;

		default:

			break;
		}
	}

	// -----------------------------------------------------------------------------------

	/**
	 * 
	 * @see es.cylatro.android.lib.accessibility.view.
	 *      AccessibleWebViewListener#showProgressBar()
	 */
	public void showProgressBar() {
		if (isShowingProgressBar == true) {
			return;
		}
		progressView.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
		progressView.setAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.slide_in_left));
		isShowingProgressBar = true;
	}

	/**
	 * @see es.cylatro.android.lib.accessibility.view.AccessibleWebViewListener#hideProgressBar()
	 */
	public void hideProgressBar() {
		if (isShowingProgressBar == false) {
			return;
		}
		progressView.setVisibility(View.INVISIBLE);
		progressView.setAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.slide_out_right));
		isShowingProgressBar = false;
	}

	/**
	 * Moves the bar only while it is shown. It returns true when the notifyprogress preference
	 * (default true) is off, so the result is the inverse of that preference.
	 */
	public boolean updateProgress(int progress) {
		if (isShowingProgressBar == true) {
			progressBar.setProgress(progress);
		}
		return getSharedPreferences().getBoolean(
				"access_webbrowserprefs_notifyprogress", true) == false;
	}

	/**
	 * Runs after a page loads and after either button of the download confirmation. It starts
	 * reading: continuous reading when autoreadondownload is on and braille is not enabled, and
	 * otherwise speech stops and only the current element is read. It then resets the jump mode if
	 * resetnavigation is on. Finally it either undoes the download's history entry or saves the
	 * URL as the last address for the next start.
	 */
	public void onWebPageCompleted() {

		Log.e("Web", "WebBrowserActivity OnWebPageCompleted 1");

		SharedPreferences sP = getSharedPreferences();
		SpeechClient sc = getSpeechClient();
		BrailleClient bc = getBrailleClient();

		if (sP.getBoolean("access_webbrowserprefs_autoreadondownload", true))

			if (bc == null || bc.isBrailleEnabled() == false) {
				webView.readFromCurrentPosition();
			} else {
				if (sc != null)
					sc.stop(20);
				webView.readCurrentElement();
			}
		else {
			if (sc != null)
				sc.stop(20);
			webView.readCurrentElement();
		}

		// With the reset preference off, the current jump mode is set again unchanged.
		if (sP.getBoolean("access_webbrowserprefs_resetnavigation", true))
			webView.setJumpMode(50);
		else
			webView.setJumpMode(webView.getJumpMode());

		String strCurrURL = webView.getUrl();

		Log.e("Web", "Download detected? " + isThisDownload);

		if (isThisDownload == true) {
			webView.removeLastFromHistory();
			Log.e("MAJS", "WEB - Should set focus on "
					+ webView.getCurrentFocusSaved() + " element");
			// Restores the web view's saved focus element after the download entry is removed.
			webView.setCurrentFocusSaved();
		} else if (strCurrURL != null && strCurrURL.length() > 0) {
			SharedPreferences.Editor edit = sP.edit();
			edit.putString("access_webbrowserprefs_lastaddress", strCurrURL);
			edit.commit();
		}

		// Cleared in every case, so only the call that follows a download gets the download
		// treatment.
		isThisDownload = false;
	}

	public void showAddressBar() {
		createDialog(DIALOG_ADDRESS);
	}

	/**
	 * When focus comes back, running speech is stopped before focus returns to the web view and it
	 * speaks. The method always returns true.
	 */
	@Override
	protected boolean ActivityFocusChanged(boolean hasFocus) {

		// If the activity is getting the focus...
		if (hasFocus == true) {

			// Stop any speech
			SpeechClient sC = getSpeechClient();
			if (sC != null) {
				sC.stop(10);
			}
			webView.requestFocus(1234);
			webView.speak(10);
		}

		return true;
	}

	/**
	 * A null key applies every setting; otherwise only the changed one is applied. Zoom is stored
	 * as a text percentage, so "125" becomes a scale of 1.25f. The other keys are booleans with
	 * the defaults shown.
	 */
	@Override
	public void ActivitySharedPreferenceChanged(SharedPreferences sharedPrefs,
			String key) {
		if (key == null
				|| key.compareTo("access_webbrowserprefs_zoomlevel") == 0) {
			int zoom = new Integer(sharedPrefs.getString(
					"access_webbrowserprefs_zoomlevel", "125")).intValue();
			webView.setZoomScale(((float) zoom) / 100.0f);
		}
		if (key == null
				|| key.compareTo("access_webbrowserprefs_singlecolumn") == 0) {
			webView.setSingleColumn(sharedPrefs.getBoolean(
					"access_webbrowserprefs_singlecolumn", true));
		}
		if (key == null
				|| key.compareTo("access_webbrowserprefs_touchasarrows") == 0) {
			webView.setTouchAsArrows(sharedPrefs.getBoolean(
					"access_webbrowserprefs_touchasarrows", true));
		}
		if (key == null
				|| key.compareTo("access_webbrowserprefs_usebackbutton") == 0) {
			webView.setUseBackButton(sharedPrefs.getBoolean(
					"access_webbrowserprefs_usebackbutton", true));
		}
		if (key == null
				|| key.compareTo("access_webbrowserprefs_forcedesktop") == 0) {
			webView.setForceDesktopView(sharedPrefs.getBoolean(
					"access_webbrowserprefs_forcedesktop", false));
		}
	}
}
