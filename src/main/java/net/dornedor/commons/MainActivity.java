/*
 * Hosts the main browser screen: it builds a WebView through a WebAgent controller, wires the
 * toolbar popup menu, and sends results from background work back to the UI thread as
 * ActivityHandler message codes 0 to 8 via postMessage. Startup loads a local start page and then
 * syncs settings with refreshSettings; setupSession, reached from message 3 or the once-only
 * helpers, points WebView at the local proxy, opens a pending link or the home page and starts
 * periodic subscription checks. pendingUri and progressDialog are shared state: while a progress
 * dialog is showing, a link stays pending until dismissProgress or setupSession hands it to
 * handlePendingUri. Back navigation stops at minBackIndex so the start page is not returned to.
 */
package net.dornedor.commons;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ProxyInfo;
import android.net.Uri;
import android.net.http.X509TrustManagerExtensions;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import io.objectbox.query.QueryBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.X509TrustManager;

import net.dornedor.AgentWebClient;
import net.dornedor.AppConfig;
import net.dornedor.AppDialog;
import net.dornedor.AppWebView;
import net.dornedor.BackAwareInterceptor;
import net.dornedor.BackHandler;
import net.dornedor.BackNavigator;
import net.dornedor.BaseActivity;
import net.dornedor.BookmarkProperties;
import net.dornedor.CertPatch;
import net.dornedor.DetailsCallback;
import net.dornedor.FallbackTrustManager;
import net.dornedor.ImageDataCallback;
import net.dornedor.ImageDownloader;
import net.dornedor.ImageLoader;
import net.dornedor.ImagePicker;
import net.dornedor.Indicator;
import net.dornedor.IndicatorHolder;
import net.dornedor.MainChromeClient;
import net.dornedor.MainWebViewClient;
import net.dornedor.MenuPopup;
import net.dornedor.NetworkUtils;
import net.dornedor.OriginalUrlCallback;
import net.dornedor.PageBridge;
import net.dornedor.QuitTask;
import io.objectbox.Box;
import net.dornedor.ScriptBridge;
import net.dornedor.TrustManagerWrapper;
import net.dornedor.ViewIds;
import net.dornedor.WebAgent;
import net.dornedor.WebDataCleaner;
import net.dornedor.WebInterceptor;
import net.dornedor.WebLifecycle;
import net.dornedor.commons.ObjectBox.Bookmark;
import net.dornedor.commons.ObjectBox.History;
import net.dornedor.commons.view.NumberProgressBar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All UI work must happen on the main thread, so callbacks that may run elsewhere come back
 * through handler.post or postMessage before touching views or dialogs.
 */
public class MainActivity extends BaseActivity {
	/**
	 * Fetches a JSON array of server messages off the main thread and shows each one as a link
	 * dialog; the activity is held only weakly so a running fetch does not keep a closed screen
	 * alive.
	 */
	public static class JsonLoadTask extends AsyncTask<Void, Void, JSONArray> {
		public WeakReference<MainActivity> activityRef;

		/**
		 * The reference is the only link to the activity; onPostExecute gives up when it has been
		 * cleared.
		 */
		public JsonLoadTask(MainActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		/**
		 * Runs on a background thread; returns null when the fetch yields nothing or parsing
		 * throws, which onPostExecute treats as nothing to show.
		 */
		@Override
		public JSONArray doInBackground(Void... voids) {
			JSONArray json = null;
			try {
				String jsonStr = AppConfig.fetch(AppConfig.messagesUrl, AppConfig.requestKey);
				if (jsonStr != null)
					json = new JSONArray(jsonStr);
			} catch (Exception e) {
				// Errors are reported, not rethrown, so a failed fetch ends quietly with a null
				// result.
				AppConfig.tracker.reportError(e);
			}
			return json;
		}

		/**
		 * Runs on the main thread, so dialogs can be shown directly here.
		 */
		@Override
		public void onPostExecute(JSONArray json) {
			super.onPostExecute(json);
			final MainActivity activity = this.activityRef.get();
			// Both checks are needed: a null array means the fetch failed, and a null activity
			// means the screen was collected while the task ran.
			if (json != null && activity != null) {
				try {
					for (int i=0;i<json.length();i++) {
						// Each element must be an object with ct, fc, url and id keys; a missing
						// key or a non-object throws out of the loop, so the remaining messages
						// are skipped.
						JSONObject obj = (JSONObject) json.get(i);

						// 显示对话框
						activity.showLinkDialog(obj.getString("ct"), obj.getBoolean("fc"), obj.getString("url"));

						final String id = obj.getString("id");
						// The id is sent back with an "&m=" parameter on the shared executor so no
						// network call runs on the main thread; the response body is not used.
						ImageLoader.executor.execute(() -> {
							try {
								AppConfig.fetch(AppConfig.messagesUrl + "&m=" + id, AppConfig.requestKey);
							} catch (IOException e) {
								AppConfig.tracker.reportError(e);
							}
						});
					}
				} catch (Exception e) {
					AppConfig.tracker.reportError(e);
				}
			}
		}
	}

	/**
	 * Dispatches the message codes posted through postMessage; it is created during field
	 * initialisation, so it uses the looper of the thread that builds the activity, which is the
	 * main thread.
	 */
	public static class ActivityHandler extends Handler {
		public MainActivity activity;

		public ActivityHandler(MainActivity activity) {
			this.activity = activity;
		}

		/**
		 * Each case may touch the activity's views, so the activity is checked first.
		 */
		@Override
		public void handleMessage(Message msg) {
			// A finishing or destroyed activity can no longer show toasts or dialogs safely, so
			// every message is dropped in that state.
			if (this.activity.isFinishing() || this.activity.isDestroyed())
				return;
			switch (msg.what) {
				// Case 0, a file was saved: the Bundle carries "u" (file Uri), "pa" (absolute
				// path) and "wp" (set as wallpaper), as built by notifyFileSaved;
				// downloadArtworkPages omits "wp", which then reads as false.
				case 0:
					Bundle fileInfo = (Bundle) msg.obj;
					Parcelable uri = fileInfo.getParcelable("u");
					if (uri instanceof Uri)
						ImageDownloader.notifyMediaSaved(this.activity, (Uri) uri);

					final String fp = fileInfo.getString("pa");
					this.activity.showToast(this.activity.getString(R.string.save_artwork0) + fp, Toast.LENGTH_LONG);
					if (fileInfo.getBoolean("wp")) {
						// 设置为壁纸
						MainActivity activity = this.activity;
						try {
							// ATTACH_DATA lets the user pick an app that sets the image as
							// wallpaper; the image is first inserted into MediaStore to get a
							// content Uri, and any exception while decoding, inserting or
							// launching falls back to a toast asking to set it by hand.
							Intent i = new Intent("android.intent.action.ATTACH_DATA");
							i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							i.putExtra("mimeType", "image/*");
							final Uri contentUri = Uri.parse(MediaStore.Images.Media.insertImage(
									activity.getContentResolver(),
									BitmapFactory.decodeFile(fp),
									null,
									null));
							i.setData(contentUri);
							activity.startActivity(i);
						} catch (Exception e) {
							activity.showToast(activity.getString(R.string.manual_set_wallpaper), Toast.LENGTH_SHORT);
						}
					}
					break;
				// Case 1: a download failed.
				case 1:
					this.activity.showToast(this.activity.getString(R.string.save_failed), Toast.LENGTH_LONG);
					break;
				// Case 2: opens the URL string carried in msg.obj.
				case 2:
					this.activity.openUrl((String) msg.obj);
					break;
				// Case 3, account loaded: setupSession runs only when a progress dialog was
				// actually showing and the activity is still active, which is what dismissProgress
				// returns.
				case 3:
					// 待打开的链接由setupSession打开（dismissProgress打开后会被主页覆盖）
					Uri pending = this.activity.pendingUri;
					this.activity.pendingUri = null;
					if (this.activity.dismissProgress()) {
						this.activity.pendingUri = pending;
						this.activity.setupSession();
					}
					break;
				// Case 4, account could not be loaded: a non-cancelable dialog whose OK retries
				// verifyAccount.
				case 4:
					this.activity.showConfirm(this.activity.getText(R.string.network_not_available), this.activity::verifyAccount);
					break;
				// Case 5, settings synced: msg.obj is the Boolean reCheckUpdate from
				// refreshSettings, passed on as notifyLatest; server messages are fetched at the
				// same time.
				case 5:
					new JsonLoadTask(activity).execute();
					checkUpdate(this.activity, ((Boolean) msg.obj).booleanValue());
					break;
				// Case 6, update download finished: null means failure, a Uri points at the
				// downloaded APK to install, after which the process exits 2000 ms later.
				case 6:
					if (msg.obj == null)
						this.activity.showToast(this.activity.getString(R.string.update_failed), Toast.LENGTH_SHORT);
					else if (msg.obj instanceof Uri) {
						// On Android N and later the install action is used; older versions open
						// the APK with ACTION_VIEW.
						Intent intent = new Intent(
								Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
										? "android.intent.action.INSTALL_PACKAGE" : Intent.ACTION_VIEW);
						intent.setDataAndType((Uri) msg.obj,"application/vnd.android.package-archive");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_GRANT_READ_URI_PERMISSION);
						this.activity.startActivity(intent);
						this.activity.exitApp(2000);
					}
					break;
				// Case 7, theme switch synced: recreate re-runs onCreate, which reads the toggled
				// "dm" value and applies the new theme.
				case 7:
					if (this.activity.dismissProgress()) {
						this.activity.recreate();
						this.activity.showToast(this.activity.getString(R.string.switch_mode_successfully), Toast.LENGTH_SHORT);
					}
					break;
				// Case 8, theme switch failed; the toast appears only if this message closed a
				// progress dialog.
				case 8:
					if (this.activity.dismissProgress())
						this.activity.showToast(this.activity.getString(R.string.switch_mode_failed), Toast.LENGTH_SHORT);
					break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Lowest back/forward index that back navigation may reach: 0 until setupSession or "clear all
	 * data" sets it to 1, so the start page at index 0 is skipped; with the current index at 1 and
	 * this at 1, canNavigateHistory(true) is false.
	 */
	public int minBackIndex = 0;
	/**
	 * Link waiting to be opened, set by VIEW intents and the clipboard dialog; handlePendingUri
	 * consumes it and resets it to null.
	 */
	public Uri pendingUri = null;
	public WebAgent webController = null;
	public WebView webView = null;
	public SmartRefreshLayout refreshLayout = null;
	public Toolbar toolbar = null;
	public String lastClipboardUrl = "";
	/**
	 * Field initialisers run on the thread that creates the activity, so this handler delivers on
	 * the main thread.
	 */
	public final ActivityHandler handler = new ActivityHandler(this);
	public CoordinatorLayout coordinatorLayout = null;
	/**
	 * Snapshot taken by canNavigateHistory and read by navigateHistory, which clears it
	 * afterwards; outside that pair it is null.
	 */
	public WebBackForwardList backForwardList = null;
	/**
	 * Non-null while a blocking spinner is up; several flows also use it as a busy flag and defer
	 * pending links while it is set.
	 */
	public ProgressDialog progressDialog = null;
	/**
	 * Whether the "JOJO" interface is currently registered on webView; updateJsBridge keeps it in
	 * step so adds and removes are not repeated.
	 */
	public volatile boolean jsBridgeAdded = false;
    public ScriptBridge scriptBridge = new ScriptBridge(this);
	/**
	 * The WebView's stock user agent, captured before any override, used by applyUserAgent as its
	 * non-config choice.
	 */
	public String defaultUserAgent = null;
	public Box<Bookmark> bookmarkBox;
	public MenuPopup popupMenu;
	public History historyEntity = null;
	/**
	 * Receives the files picked for request code 27 in onActivityResult and is set back to null
	 * once a result has been delivered.
	 */
	public ValueCallback<Uri[]> filePathCallback;
	/**
	 * True for 2000 ms after a back press that found no history, so a second press in that window
	 * exits.
	 */
	public boolean backPressedOnce = false;
	/**
	 * Static, so a single delayed-stop thread exists per process whichever activity instance
	 * started it.
	 */
	public static Thread idleThread = null;

	/**
	 * Runs an action once storage permission is granted; permission results reach it through
	 * onRequestPermissionsResult.
	 */
	public ImageDownloader.PermissionRunner permissionHelper = new ImageDownloader.PermissionRunner(this);

	/**
	 * The order matters: the theme must be set before setContentView, and the WebView and
	 * controller must exist before refreshSettings, whose callback applies the user agent and
	 * posts message 5.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A stored startup error means the app cannot run: the user is told, the error is
		// reported, exit is scheduled in 5000 ms, and none of the UI is built.
		Exception startupError = App.startupError;
		if (startupError != null) {
			Toast.makeText(this, R.string.data_deleted, Toast.LENGTH_LONG).show();
			AppConfig.tracker.reportError(startupError);
			exitApp(5000);
			return;
		}

		// 设置主题
		boolean darkThemeEnabled = AppConfig.getLocalBoolean("dm", false);
		// Dark mode needs the "ntmd" config flag; without it the stored choice is turned off so
		// later launches also start light.
		if (darkThemeEnabled && !AppConfig.getConfigBoolean("ntmd", false)) {
			AppConfig.putLocal("dm", "false");
			darkThemeEnabled = false;
		}
		// setTheme has to run before the layout is inflated, or the views keep the old theme.
		if (darkThemeEnabled)
			this.setTheme(R.style.PixivDark);
		else
			this.setTheme(R.style.PixivLight);

		FirebaseAnalytics.getInstance(this);
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		this.bookmarkBox = AppConfig.boxStore.boxFor(Bookmark.class);

		this.setContentView(R.layout.activity_main);
		this.coordinatorLayout = this.findViewById(R.id.cdlTop);
		this.refreshLayout = this.findViewById(R.id.rfrLayout);
		// Pull-to-refresh clears the page tracked by ImageLoader before reloading, so the reloaded
		// page starts untracked.
		this.refreshLayout.setOnRefreshListener(v -> {
			ImageLoader.setCurrentPage(null);
			this.webController.urlLoader.reload();
		});
		// A link that launched the app is kept in pendingUri rather than opened now, because
		// setupSession later replaces the page with the home page unless a pending link is
		// handled.
		Intent intent = this.getIntent();
		if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()))
			this.pendingUri = intent.getData();

		this.toolbar = this.findViewById(R.id.toolbar);
		// Tapping the toolbar animates the WebView's scrollY back to 0 over 500 ms.
		this.toolbar.setOnClickListener(v -> {
			if (this.webController != null) {
				final ObjectAnimator oa = ObjectAnimator.ofInt(this.webView, "scrollY", this.webView.getScrollY(), 0);
				oa.setDuration(500);
				oa.start();
			}
		});
		// 创建弹出菜单
		this.toolbar.post(() -> {
			// Built inside toolbar.post so the toolbar has been laid out before MenuPopup anchors
			// to it.
			ArrayList<MenuPopup.Item> menus = new ArrayList<>(Arrays.asList(
					new MenuPopup.Item(R.id.popup_forward, v -> this.navigateHistory(false)),
					new MenuPopup.Item(R.id.popup_bookmark, v -> {
						// Internal pages are never bookmarked, so the item does nothing on them.
						String url = this.getCurrentUrl();
						if (!AppConfig.isInternalPage(url)) {
							try {
								QueryBuilder<Bookmark> builder = this.bookmarkBox.query();
								builder.equal(BookmarkProperties.url, url);
								// get(0) throws when no bookmark has this URL, so the catch branch
								// below is the "add bookmark" path; any other exception in the
								// lookup also leads there.
								Bookmark bm = builder.build().find().get(0);
								AppDialog modifyNameDialog = new AppDialog(this, null);
								modifyNameDialog.positiveText = this.getText(R.string.ok);
								modifyNameDialog.negativeText = this.getText(R.string.cancel);
								modifyNameDialog.showInput = true;
								modifyNameDialog.title = this.getText(R.string.enter_bookmark_name);
								modifyNameDialog.message = this.getText(R.string.modify_bookmark_name);
								modifyNameDialog.inputText = bm.title;
								modifyNameDialog.onPositive = (dialog, whichButton) -> {
									String title = dialog.getInput();
									// An empty name leaves the bookmark unchanged and closes
									// nothing further.
									if (title.isEmpty())
										return;
									try {
										bm.title = title;
										this.bookmarkBox.put(bm);
										this.showToast(this.getString(R.string.bookmark_modify_successfully), Toast.LENGTH_SHORT);
									} catch (Exception ignored) {
									}
								};
								modifyNameDialog.show();
							} catch (Exception e) {
								final String finalUrl = url;
								AppDialog nameInputDialog = new AppDialog(this, null);
								nameInputDialog.positiveText = this.getText(R.string.ok);
								nameInputDialog.negativeText = this.getText(R.string.cancel);
								nameInputDialog.showInput = true;
								nameInputDialog.title = this.getText(R.string.enter_bookmark_name);
								nameInputDialog.message = this.getText(R.string.add_bookmark);
								// The suggested name is the sanitized page title, which falls back
								// to the app name for blank or URL-like titles.
								nameInputDialog.inputText = this.titleOf(this.webView);
								nameInputDialog.onPositive = (dialog, whichButton) -> {
									String title = dialog.getInput();
									if (title.isEmpty())
										return;
									try {
										HistoryActivity.addBookmark(this.bookmarkBox, title, finalUrl, null);
										this.showToast(this.getString(R.string.add_bookmark_successfully),
												Toast.LENGTH_SHORT);
									} catch (Exception ignored) {
									}
								};
								nameInputDialog.show();
							}
						}
					}),
					new MenuPopup.Item(R.id.popup_share, v -> NetworkUtils.shareLink(this, this.getCurrentUrl(),
							this.titleOf(this.webView))),
					new MenuPopup.Item(R.id.popup_home, v -> this.openHomePage()),
					new MenuPopup.Item(R.id.popup_refresh, v -> this.reloadPage(
							true)),
					new MenuPopup.Item(R.string.help, v -> this.openUrl(
							new StringBuilder("file:///android_asset/").append(this.getString(R.string.help_url_appended)).toString())),
					new MenuPopup.Item(R.string.view_history, v -> this.openActivity(HistoryActivity.class))
			));
			// Submenu of direct-entry items: the artwork and illustrator entries append the number
			// typed into showInputDialog to a fixed base URL.
			MenuPopup.Item mi = new MenuPopup.Item(R.string.go_to_url, null);
			mi.children = Arrays.asList(
					new MenuPopup.Item(R.string.artwork, v ->
							this.showInputDialog(this.getString(R.string.enter_artwork_id), "https://www.pixiv.net/artworks/")),
					new MenuPopup.Item(R.string.illustrator, v ->
							this.showInputDialog(this.getString(R.string.enter_member_id), "https://www.pixiv.net/member.php?id=")),
					new MenuPopup.Item(R.string.user_submitted, v ->
							this.openUrl(AppConfig.getConfig("psu")))
			);
			menus.add(mi);
			// The hint shows the current home page (stored "mp" first, then config "mp"); the
			// field itself starts empty.
			menus.add(new MenuPopup.Item(R.string.set_home_page, v -> {
				AppDialog pixivMainDialog = new AppDialog(this, null);
				pixivMainDialog.positiveText = this.getText(R.string.ok);
				pixivMainDialog.negativeText = this.getText(R.string.cancel);
				pixivMainDialog.showTitle = false;
				pixivMainDialog.showInput = true;
				pixivMainDialog.message = this.getText(R.string.home_page_message);
				pixivMainDialog.inputHint = AppConfig.getLocal("mp", AppConfig.getConfig("mp"));
				pixivMainDialog.onPositive = (dialog, whichButton) -> {
					String mainPage = dialog.getInput();
					// The input is saved and opened only when urlPattern is loaded and the text
					// matches both the general web URL pattern and urlPattern; otherwise an
					// invalid-URL toast is shown.
					if (!(AppConfig.urlPattern == null ||
							!Patterns.WEB_URL.matcher(mainPage).matches() ||
							!AppConfig.urlPattern.matcher(mainPage).matches())) {
						AppConfig.putLocal("mp", mainPage);
						this.openUrl(mainPage);
					} else
						this.showToast(this.getString(R.string.invalid_url), Toast.LENGTH_SHORT);
				};
				pixivMainDialog.show();
			}));
			// Items for the "more settings" submenu; the save-directory item runs only after
			// storage permission is granted.
			ArrayList<MenuPopup.Item> miList = new ArrayList<>(Arrays.asList(
					new MenuPopup.Item(R.string.save_directory, v -> this.permissionHelper.runWithPermission(() -> {
						AppDialog mainDialog = new AppDialog(this, null);
						mainDialog.positiveText = this.getText(R.string.ok);
						mainDialog.negativeText = this.getText(R.string.cancel);
						mainDialog.showNegative = false;
						mainDialog.showPositive = false;
						mainDialog.showTitle = false;
						mainDialog.message = this.getText(R.string.current_download_directory_) +
								ImageDownloader.currentDirectory();
						// extraTexts and extraListeners are paired by position, so each text must
						// be added together with its listener in the same order.
						AppDialog.ClickListener listener = (dialog, which) -> this.setDownloadDirectory(Environment.DIRECTORY_DOWNLOADS);
						mainDialog.extraTexts.add(this.getText(R.string.download_directory));
						mainDialog.extraListeners.add(listener);
						listener = (dialog, which) -> this.setDownloadDirectory(Environment.DIRECTORY_DCIM);
						mainDialog.extraTexts.add(this.getText(R.string.camera_directory));
						mainDialog.extraListeners.add(listener);
						listener = (dialog, which) -> this.setDownloadDirectory(Environment.DIRECTORY_PICTURES);
						mainDialog.extraTexts.add(this.getText(R.string.images_directory));
						mainDialog.extraListeners.add(listener);
						listener = (dialog, which) -> {
							// 自定义下载路径
							Intent i = new Intent();
							i.setClass(this, PathChooserActivity.class);
							this.startActivity(i);
						};
						mainDialog.extraTexts.add(this.getText(R.string.custom_directory));
						mainDialog.extraListeners.add(listener);
						mainDialog.show();
					})),
					new MenuPopup.Item(R.string.night_mode, v -> {
						// Without the "ntmd" flag the premium dialog is shown instead;
						// showProgressDialog returns false when a spinner is already up or the
						// activity is inactive, and then nothing is toggled.
						if (!AppConfig.getConfigBoolean("ntmd", false))
							this.showPremiumDialog();
						else if (this.showProgressDialog(this.getText(R.string.data_processing))) {
							// The stored flag is flipped before syncing; message 7 recreates the
							// activity so onCreate applies it, and message 8 reports failure.
							AppConfig.putLocal("dm", String.valueOf(!AppConfig.getLocalBoolean("dm", false)));
							try {
								// A null sync result counts as failure and posts 8; a thrown
								// exception is reported and also posts 8.
								AppConfig.sync(true, b -> this.postMessage(b == null ? 8 : 7, null));
							} catch (Exception e) {
								AppConfig.tracker.reportError(e);
								this.postMessage(8, null);
							}
						}
					}, true, AppConfig.getLocalBoolean("dm", false)),
					new MenuPopup.Item(R.string.autoload_original_image, v -> AppConfig.putLocal("aloi", String.valueOf(!AppConfig.getLocalBoolean("aloi", false))), true,
							AppConfig.getLocalBoolean("aloi", false)), // 常规的普通设置
					new MenuPopup.Item(R.string.clear_all_data, v -> {
						// Confirmation dialog; clearing starts only from its OK button.
						AppDialog cleanDialog = new AppDialog(this, null);
						cleanDialog.positiveText = this.getText(R.string.ok);
						cleanDialog.negativeText = this.getText(R.string.cancel);
						cleanDialog.showTitle = false;
						cleanDialog.message = this.getText(R.string.confirm_clear_all_data);
						cleanDialog.onPositive = (dialog, whichButton) -> {
							// 清除数据
							this.webController.urlLoader.stopLoading();
							// Loading is stopped before storage is wiped; when the creator holds
							// no WebView only the web storage is cleared.
							WebAgent controller = this.webController;
							WebView webview = controller.webCreator.webView;
							if (webview != null)
								WebDataCleaner.clearWebView(controller.activity, webview);
							else
								WebDataCleaner.clearWebStorage(controller.activity);
							// Cached files in the app cache directory are removed as well.
							ImageDownloader.clearDirectory(this.getCacheDir());
							// 清除后退
							this.minBackIndex = 1;
							// 强制首页
							this.openHomePage();
						};
						cleanDialog.show();
					}),
					new MenuPopup.Item(R.string.user_agent_qr_code, v -> this.applyUserAgent(true)), // 切换UA
					new MenuPopup.Item(R.string.q_and_a, v -> this.openUrl(AppConfig.getConfig("faq"))),
					new MenuPopup.Item(R.string.homepage, v -> this.openUrl(AppConfig.getConfig("hp"))),
					new MenuPopup.Item(R.string.click_to_update_settings, v -> this.refreshSettings(true, false)), // 重新加载设置
					new MenuPopup.Item(R.string.about_app, v ->
							this.openUrl(
									new StringBuilder("file:///android_asset/")
											.append(this.getString(R.string.about_url_appended)).toString()
							))
			));
			MenuPopup.Item mi1 = new MenuPopup.Item(R.string.more_settings, null);
			mi1.children = miList;
			menus.add(mi1);
			menus.add(new MenuPopup.Item(R.string.premium, v -> this.openActivity(PremiumActivity.class)));
			// QuitTask is posted 500 ms later on the handler rather than run right away.
			menus.add(new MenuPopup.Item(R.string.quit, v -> this.handler.postDelayed(new QuitTask(this), 500)));
			this.popupMenu = new MenuPopup(this, toolbar, menus);
		});
		this.setSupportActionBar(this.toolbar);
		AppWebView wv;
		try {
			// If constructing the WebView throws a RuntimeException, the user is told, the error
			// is reported, exit is scheduled in 5000 ms, and onCreate stops before anything uses
			// the WebView.
			wv = new AppWebView(this);
		} catch (RuntimeException e) {
			Toast.makeText(this, R.string.data_deleted, Toast.LENGTH_LONG).show();
			AppConfig.tracker.reportError(e);
			exitApp(5000);
			this.refreshSettings(false, false);
			return;
		}
		wv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		CoordinatorLayout.LayoutParams wvParams = new CoordinatorLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// ScrollingViewBehavior lets the WebView scroll under the AppBarLayout inside the
		// coordinator layout.
		wvParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
		WebAgent.Builder webControllerBuilder = WebAgent.with(this);
		webControllerBuilder.parent = this.coordinatorLayout;
		webControllerBuilder.layoutParams = wvParams;
		webControllerBuilder.index = 1;
		webControllerBuilder.useIndicator = true;
		webControllerBuilder.webView = wv;
		webControllerBuilder.webViewClient = new MainWebViewClient(this, wv);
		webControllerBuilder.chromeClient = new MainChromeClient(this);
		webControllerBuilder.openMode = AgentWebClient.OpenMode.DERECT;
		if (webControllerBuilder.tag == 1 && webControllerBuilder.parent == null)
			throw new NullPointerException("ViewGroup is null,Please check your parameters .");
		// prepare is called a second time when the first call did not leave the agent ready.
		WebAgent.Prepared prepared = new WebAgent.Prepared(new WebAgent(webControllerBuilder, null));
		prepared.prepare();
		if (!prepared.ready)
			prepared.prepare();
		WebAgent controller = prepared.agent;
		// The local start page is loaded first; setupSession later raises minBackIndex to 1 so
		// back navigation cannot return to it.
		controller.urlLoader.loadUrl("file:///android_asset/pages/start.html", null);
		if (!TextUtils.isEmpty("file:///android_asset/pages/start.html")) {
			IndicatorHolder indicatorHolder = controller.indicatorHolder;
			if (indicatorHolder != null) {
				Indicator indicator = indicatorHolder.indicator;
				if (indicator != null)
					indicator.show();
			}
		}
		this.webController = controller;
		// Long-pressing an image offers image options only when its URL starts with one of
		// AppConfig.imagePrefixes; other targets and null URLs get nothing.
		wv.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
			WebView.HitTestResult hitTestResult = wv.getHitTestResult();
			if ((hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
					hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
				final String url = hitTestResult.getExtra();
				if (url == null)
					return;
				boolean valid = false;
				for (String prefix : AppConfig.imagePrefixes)
					if (url.startsWith(prefix))
						valid = true;
				if (!valid)
					return;
				this.showImageOptions(url);
			}
		});
		// View.setOnScrollChangeListener exists from Android M; older versions listen through the
		// ViewTreeObserver instead, and both enable pull-to-refresh only at scrollY 0 while
		// trackScroll is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			wv.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
				if (wv.trackScroll)
					this.refreshLayout.setEnableRefresh(scrollY == 0);
			});
		} else {
			wv.getViewTreeObserver().addOnScrollChangedListener(() -> {
				if (wv.trackScroll)
					this.refreshLayout.setEnableRefresh(wv.getScrollY() == 0);
			});
		}

		WebSettings settings = wv.getSettings();
		settings.setDomStorageEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDisplayZoomControls(false);
		settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
		// Captured before applyUserAgent runs, because it may replace the string and later falls
		// back to this value.
		this.defaultUserAgent = settings.getUserAgentString();
		this.applyUserAgent(false);

		// 替换WebView的证书校验
		if (AppConfig.proxyEnabled && !CertPatch.installed) {
			// Runs at most once per process when the proxy is enabled; the static flag is set
			// first, so a failure below is not retried. By reflection it finds WebView's internal
			// certificate utility class and wraps the trust manager extensions stored in its
			// static fields with TrustManagerWrapper.
			CertPatch.installed = true;
			try {
				Field mProviderField = WebView.class.getDeclaredField("mProvider");
				mProviderField.setAccessible(true);
				Object mProvider = mProviderField.get(wv);
				ClassLoader classLoader = mProvider.getClass().getClassLoader();
				Class<?> utilClass = null;
				// 通过调用栈找到实际处理证书的类
				try {
					// addTestRootCertificate is called with an empty byte array and is expected to
					// throw; the frame recorded just before the first AndroidNetworkLibrary frame
					// in that stack is the class it called into, which becomes utilClass. If the
					// call does not throw, utilClass stays null.
					Class<?> libraryClass = Class.forName("org.chromium.net.AndroidNetworkLibrary", false, classLoader);
					Method addRootMethod = libraryClass.getDeclaredMethod("addTestRootCertificate", byte[].class);
					addRootMethod.invoke(null, new Object[]{new byte[0]});
				} catch (InvocationTargetException e) {
					StackTraceElement[] stackTrace = e.getTargetException().getStackTrace();
					String callerName = null;
					for (StackTraceElement stackTraceElement : stackTrace) {
						if ("org.chromium.net.AndroidNetworkLibrary".equals(stackTraceElement.getClassName())) {
							if (callerName != null)
								utilClass = Class.forName(callerName, true, classLoader);
							break;
						}
						callerName = stackTraceElement.getClassName();
					}
				} catch (Exception ignored) {
				}
				// Fallback: X509Util is loaded by name and its static method returning
				// AndroidCertVerifyResult with (byte[][], String, String) parameters is invoked
				// once with one empty certificate and null strings, its result discarded; an
				// exception here goes to the outer catch and ends the patch.
				if (utilClass == null) {
					utilClass = Class.forName("org.chromium.net.X509Util", true, classLoader);
					for (Method m : utilClass.getDeclaredMethods())
						if (Modifier.isStatic(m.getModifiers()) &&
								"org.chromium.net.AndroidCertVerifyResult".equals(m.getReturnType().getCanonicalName())) {
							Class<?>[] paramTypes = m.getParameterTypes();
							if (paramTypes.length == 3 &&
									byte[][].class.equals(paramTypes[0]) &&
									String.class.equals(paramTypes[1]) &&
									String.class.equals(paramTypes[2])) {
								m.invoke(null, (Object) (new byte[][]{new byte[0]}), null, null);
								break;
							}
						}
				}
				// Each static non-final field whose type has a List-returning (X509Certificate[],
				// String, String) method is treated as a verifier; its X509TrustManagerExtensions
				// field is replaced, and fields without one are skipped.
				for (Field field : utilClass.getDeclaredFields()) {
					int modifier = field.getModifiers();
					if (Modifier.isStatic(modifier) && !Modifier.isFinal(modifier)) {
						Method checkMethod = null;
						for (Method m : field.getType().getDeclaredMethods())
							if (List.class.equals(m.getReturnType())) {
								Class<?>[] paramTypes = m.getParameterTypes();
								if (paramTypes.length == 3 && X509Certificate[].class.equals(paramTypes[0]) &&
										String.class.equals(paramTypes[1]) &&
										String.class.equals(paramTypes[2])) {
									checkMethod = m;
									break;
								}
							}
						if (checkMethod != null) {
							field.setAccessible(true);
							final Object instance = field.get(null);
							Field ext = null;
							for (Field field0 : instance.getClass().getDeclaredFields())
								if (X509TrustManagerExtensions.class.equals(field0.getType())) {
									ext = field0;
									break;
								}
							if (ext == null)
								continue;
							ext.setAccessible(true);
							final X509TrustManagerExtensions trustManagerExtensions = (X509TrustManagerExtensions) ext.get(instance);
							// The wrapped trust manager comes from the extension's "mDelegate"
							// field when it exists and is an X509TrustManager; otherwise a
							// FallbackTrustManager is used.
							Object mDelegate = null;
							try {
								Field mDelegateField = X509TrustManagerExtensions.class.getDeclaredField("mDelegate");
								mDelegateField.setAccessible(true);
								mDelegate = mDelegateField.get(trustManagerExtensions);
							} catch (NoSuchFieldException ignored) {
							}
							final X509TrustManager x509TrustManager = mDelegate instanceof X509TrustManager ? (X509TrustManager) mDelegate : new FallbackTrustManager();
							ext.set(instance, new TrustManagerWrapper(x509TrustManager, trustManagerExtensions));
						}
					}
				}
			} catch (Exception e) {
				// Any failure in the patch is only reported; the WebView keeps working with
				// whatever state was reached.
				AppConfig.tracker.reportError(e);
			}
		}
		// This bridge is added for every page, unlike "JOJO", which updateJsBridge adds only on
		// internal pages.
		wv.addJavascriptInterface(new PageBridge(this, wv), "__PIXIV_CRUSADER");
		this.webView = wv;

		// Sync runs last because its callback reaches webView through applyUserAgent and posts
		// message 5.
		this.refreshSettings(false, false);
	}

	// 应用UA
	public final void applyUserAgent(boolean reload) {
		// Chooses the user agent: the "ua_d" config value when the stored toggle is on, otherwise
		// the WebView default unless useConfigUserAgent is set, and config "ua" whenever that
		// choice is null. With reload true the stored toggle is flipped first; for example, toggle
		// false and useConfigUserAgent false gives defaultUserAgent.
		boolean alternateUa = AppConfig.getLocalBoolean("ua_d", false);
		if (reload) {
			alternateUa = !alternateUa;
			AppConfig.putLocal("ua_d", Boolean.toString(alternateUa));
		}

		String ua = null;
		if (alternateUa)
			ua = AppConfig.getConfig("ua_d");
		else if (!AppConfig.useConfigUserAgent)
			ua = this.defaultUserAgent;

		AppConfig.userAgent = ua != null ? ua : AppConfig.getConfig("ua");
		// Zoom controls are turned on only together with the alternate user agent.
		final boolean zoomControl = alternateUa;
		// 应用设置
		this.handler.post(() -> {
			// Posting moves the settings change onto the main thread when called from sync
			// callbacks, and during onCreate it also defers it until webView has been assigned.
			WebView wv = this.webView;
			if (wv == null)
				return;
			WebSettings s = wv.getSettings();
			if (s == null)
				return;

			s.setUserAgentString(AppConfig.userAgent);
			s.setBuiltInZoomControls(zoomControl);
			s.setSupportZoom(zoomControl);

			if (reload)
				this.reloadPage(true);
		});
	}

	// 添加保存/分享按钮
	public final void addSaveShareButtons(final AppDialog.Builder imgDialog, final String artworkUrl, final String imageUrl) {
		// The share button is always added; the two copy buttons need a resolved image URL and are
		// left out when it is null.
		imgDialog.addButton(R.string.share_link, (dialog, which) ->
				NetworkUtils.shareLink(this, artworkUrl, this.titleOf(this.webView)));

		if (imageUrl == null)
			return;
		imgDialog.addButton(R.string.copy_image_link, (dialog, which) -> {
			// 复制图片链接
			NetworkUtils.copyToClipboard(this, this.getText(R.string.copy_image_link), imageUrl);
			this.showToast(this.getString(R.string.link_copied_to_clipboard), Toast.LENGTH_SHORT);
		});
		imgDialog.addButton(R.string.copy_image, (dialog, which) -> {
			// 复制图片
			AppConfig.Callback<String> callback = file -> this.handler.post(() -> {
				NetworkUtils.copyToClipboard(this, this.getText(R.string.copy_image), file);
				this.showToast(this.getString(R.string.image_copied_to_clipboard), Toast.LENGTH_SHORT);
			});
			ImageDownloader.client.fetch(imageUrl, new ImageDataCallback(callback));
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 添加菜单项
		this.getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	/**
	 * The hardware menu key opens the action bar's options menu and is consumed; other keys go to
	 * the default handling.
	 */
	@SuppressLint("RestrictedApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 显示菜单
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (this.getSupportActionBar() != null)
				this.getSupportActionBar().openOptionsMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public final void openUrl(String url) {
        this.updateJsBridge(url, false);
        if ("pxvr://prem-act/".equals(url))
        	this.openActivity(PremiumActivity.class);
        else
		    this.webController.urlLoader.loadUrl(url, null);
	}

	/**
	 * Before the web controller exists, back behaves as usual; afterwards history comes first, and
	 * without history two presses within 2000 ms are needed to exit.
	 */
	@Override
	public void onBackPressed() {
		if (this.webController == null)
            super.onBackPressed();
		else {
			// Leaving history resets the double-press state so a later press at the start again
			// only shows the toast.
			if (this.canNavigateHistory(true)) {
				this.backPressedOnce = false;
				this.navigateHistory(true);
			} else if (this.backPressedOnce)
				this.exitApp(2000L);
			else {
				this.showToast(this.getString(R.string.double_tap_to_exit_the_app), Toast.LENGTH_SHORT);
				this.backPressedOnce = true;
				// The flag resets after 2000 ms, so a second press after that shows the toast
				// again instead of exiting.
				this.handler.postDelayed(() -> this.backPressedOnce = false, 2000);
			}
		}
	}

	/**
	 * Every finish goes through exitApp, which also schedules a process exit; exitApp calls
	 * super.finish, so this does not recurse.
	 */
	@Override
	public void finish() {
		this.exitApp(2000);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// While a progress dialog is up the link stays pending and dismissProgress opens it once
		// the dialog closes.
		if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
			this.pendingUri = intent.getData();
			if (this.progressDialog == null)
				this.handlePendingUri();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// 界面结束后dismissProgress只丢弃对话框而不关闭，所以在这里关闭
		if (this.progressDialog != null)
			this.progressDialog.dismiss();
		// Clears the progressDialog field even though it returns false for an inactive activity.
		this.dismissProgress();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 打开或关闭弹出菜单
		int id = item.getItemId();
		// The menu button toggles the popup between shown and hidden.
		if (id == R.id.menu_btn) {
			if (this.popupMenu.isShowing())
				this.popupMenu.dismiss();
			else
				this.popupMenu.show();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Extras are read once here; data is null when the launched activity returned no Intent.
		Bundle extras = data == null ? null : data.getExtras();

		// Request 27 is the image picker for a web file chooser; a cancelled or empty result still
		// calls the callback with null, so the page's file input is released.
		if(requestCode == 27) {
			if (this.filePathCallback == null)
				return;

			// The paths are used only with RESULT_OK and a non-null Intent; in every other case
			// picturePaths stays null.
			ArrayList<String> picturePaths = null;
			if (data != null && resultCode == RESULT_OK) {
				picturePaths = data.getStringArrayListExtra(ImagePicker.RESULT_PATHS);
			}

			if (picturePaths == null) {
				// resultCode取消或data无效
				this.filePathCallback.onReceiveValue(null);
				this.filePathCallback = null;
			} else {
				// 文件路径转Uri
				final List<Uri> contentUris = new ArrayList<>();
				// Each path is scanned separately and the per-file callbacks may arrive on other
				// threads, so the list is locked and the callback fires once the count is reached;
				// for three paths it is called when the third Uri is added.
				final int picturePathCount = picturePaths.size();
				MediaScannerConnection.scanFile(this, picturePaths.toArray(new String[0]),
						null, (path, uri) -> {
							synchronized (contentUris) {
								contentUris.add(uri);
								// 处理完毕
								if (contentUris.size() == picturePathCount) {
									this.filePathCallback.onReceiveValue(contentUris.toArray(new Uri[0]));
									this.filePathCallback = null;
								}
							}
						});
			}
		} else if (requestCode == 8080 && resultCode == RESULT_OK) {
			// Request 8080 comes from openActivity and the premium dialog; a returned "u" extra is
			// opened in the WebView.
			if (extras != null) {
				String openUrl = extras.getString("u");
				if (openUrl != null)
					this.openUrl(openUrl);
			}
		}
	}

	/**
	 * Forwarded so a queued permission-gated action can run once access is granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		this.permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onPause() {
		super.onPause();

		// pauseTimers pauses JavaScript timers for all WebViews in the process, not only this one.
		WebAgent c = this.webController;
		if (c != null) {
			WebLifecycle wc = c.lifecycle;
			if (wc.webView != null) {
				wc.webView.onPause();
				wc.webView.pauseTimers();
			}
		}

		// 启动延迟停止线程
		if (idleThread == null || !idleThread.isAlive()) {
			// After 10000 ms without a resume, image loading and AppConfig.active are switched
			// off; onResume interrupts the sleep, and the interrupted thread returns without
			// switching anything off.
			idleThread = new Thread(() -> {
				try {
					// 十秒后停止
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					return;
				}
				ImageLoader.enabled.set(false);
				AppConfig.active.set(false);
			});
			idleThread.start();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// 取消延迟停止
		if (idleThread != null) {
			// Cancels a pending delayed stop so a quick pause and resume keeps loading enabled.
			if (idleThread.isAlive())
				idleThread.interrupt();
			idleThread = null;
		}
		// Set unconditionally, which also restores the flags if the delayed stop already ran.
		ImageLoader.enabled.set(true);
		AppConfig.active.set(true);

		WebAgent c = this.webController;
		if (c != null) {
			WebLifecycle wc = c.lifecycle;
			// Resumes what onPause paused, including the process-wide JavaScript timers.
			if (wc.webView != null) {
				wc.webView.onResume();
				wc.webView.resumeTimers();
			}

			// 识别剪贴板中的链接
			try {
                ClipboardManager cm = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    ClipData clip = cm.getPrimaryClip();
                    if (clip != null) {
                        // Only the first clip item is read; a non-text clip makes getText() null,
                        // and the resulting exception is swallowed, so nothing is offered.
                        final String text = clip.getItemAt(0).getText().toString();
                        // lastClipboardUrl keeps the same link from being offered again on every
                        // resume; only links matching both URL patterns are offered.
                        if (AppConfig.urlPattern != null && Patterns.WEB_URL.matcher(text).matches() &&
                                AppConfig.urlPattern.matcher(text).matches() && !text.equals(this.lastClipboardUrl)) {
                            this.lastClipboardUrl = text;
                            // 打开剪贴板链接
                            AppDialog linkDialog = new AppDialog(this, null);
                            linkDialog.positiveText = this.getText(R.string.ok);
                            linkDialog.negativeText = this.getText(R.string.cancel);
                            linkDialog.showTitle = false;
                            linkDialog.message = this.getString(R.string.open_clipboard_url);
                            linkDialog.onPositive = (dialog, whichButton) -> {
                                // Goes through pendingUri so a progress dialog that is still
                                // showing defers the link until it closes.
                                this.pendingUri = Uri.parse(text);
                                if (this.progressDialog == null)
                                    this.handlePendingUri();
                            };
                            linkDialog.show();
                        }
                    }
                }
            } catch (Exception ignored) {
            }
		}
	}

	public String getCurrentUrl() {
		return this.webView.getUrl();
	}

	public final void exitApp(long delay) {
        // 清除缓存和资源回收
		if (ImageLoader.instance != null) {
			// Clears the loader cache and closes the loader before shutting down.
			ImageLoader.cache.evictAll();
			ImageLoader.instance.close();
		}

		// 延时数毫秒
		this.handler.postDelayed(() -> System.exit(0), delay);
		// The activity finishes now while System.exit runs later on the handler after delay ms;
		// this calls super.finish directly because finish is overridden to come here.
		super.finish();
	}

	public void openHomePage() {
		// 用户设置的主页，没有则用配置的
		this.openUrl(AppConfig.getLocal("mp", AppConfig.getConfig("mp")));
	}

	public void reloadPage(boolean refresh) {
		// refresh true re-enables pull-to-refresh, which scroll tracking may have turned off away
		// from the top, so autoRefresh can run.
		if (refresh)
			this.refreshLayout.setEnableRefresh(true);
		// A refresh already loading is not restarted.
		if (this.refreshLayout == null || this.refreshLayout.getState() == RefreshState.Loading)
			return;
		// autoRefresh fires the refresh listener set in onCreate, which performs the actual
		// reload.
		this.refreshLayout.autoRefresh();
	}

    public void navigateHistory(boolean back) {
	    // canNavigateHistory also takes the backForwardList snapshot that the index lookups below
	    // rely on, so it must run first.
	    if (!this.canNavigateHistory(back))
            return;

		// The JS bridge is switched for the target entry before navigating, with page tracking
		// tied to proxyEnabled.
		int index = this.backForwardList.getCurrentIndex();
	    if (back) {
            this.updateJsBridge(this.backForwardList.getItemAtIndex(index - 1).getUrl(), AppConfig.proxyEnabled);
            WebAgent controller = this.webController;
            // The BackNavigator is built on first use and reused; its handler comes from the
            // controller or, failing that, from an interceptor that is a BackAwareInterceptor.
            if (controller.backNavigator == null) {
                WebView creatorView = controller.webCreator.webView;
                BackHandler backHandler = controller.backHandler;
                if (backHandler == null) {
                    WebInterceptor interceptor = controller.interceptor;
                    if (interceptor instanceof BackAwareInterceptor) {
                        backHandler = (BackHandler) interceptor;
                        controller.backHandler = backHandler;
                    }
                }
                controller.backNavigator = new BackNavigator(creatorView, backHandler);
            }
            BackNavigator navigator = controller.backNavigator;
            BackHandler navigatorHandler = navigator.backHandler;
            // The back handler gets the first chance to consume back; only when it is missing or
            // returns false does the WebView go back itself.
            if (navigatorHandler == null || !navigatorHandler.handleBack()) {
                WebView navigatorView = navigator.webView;
                if (navigatorView != null && navigatorView.canGoBack())
                    navigator.webView.goBack();
            }
        } else {
            this.updateJsBridge(this.backForwardList.getItemAtIndex(index + 1).getUrl(), AppConfig.proxyEnabled);
            this.webView.goForward();
        }
		// The snapshot is dropped so a later call cannot act on stale history.
		this.backForwardList = null;
    }

    public boolean canNavigateHistory(boolean back) {
        // A fresh copy is taken on every call, so the result reflects the current history.
        this.backForwardList = this.webView.copyBackForwardList();
        int index = this.backForwardList.getCurrentIndex();
        // Back needs an index above minBackIndex; forward needs a next entry. With size 3 and
        // index 1, forward is allowed since 2 < 3, and back is allowed only while minBackIndex is
        // 0.
        return index >= 0 && ((back && index > this.minBackIndex) ||
                (!back && index + 1 < this.backForwardList.getSize()));
    }

	public final void verifyAccount() {
		// The return value is not checked, so sync starts even when no spinner could be shown.
		this.showProgressDialog(this.getText(R.string.loading_account_information));
		try {
			// Message 3 needs both a user result and a user id; anything else, including a thrown
			// exception, posts 4 and offers a retry.
			AppConfig.sync(false, user ->
					this.postMessage(user == null || AppConfig.userId == null ? 4 : 3, null));
		} catch (Exception e) {
			AppConfig.tracker.reportError(e);
			this.postMessage(4, null);
		}
	}

	/**
	 * 显示下载链接
	 * @param message  消息内容
	 * @param forced   为true时对话框不可取消
	 * @param url      下载/打开的url
	 */
	public void showLinkDialog(String message, boolean forced, String url) {
		//显示对话框
		AppDialog closeMessageDialog = new AppDialog(this, null);
		// An empty url hides the OK button, and then forced has no effect; with a url, OK opens it
		// and forced makes the dialog non-cancelable.
		closeMessageDialog.positiveText = this.getText(R.string.ok);
		closeMessageDialog.negativeText = this.getText(R.string.cancel);
		closeMessageDialog.title = this.getString(R.string.upgrade_now);
		closeMessageDialog.message = message;

		if (url.isEmpty())
			closeMessageDialog.showPositive = false;
		else {
			closeMessageDialog.onPositive = (dialog, whichButton) -> this.openUrl(url);
			if (forced)
				closeMessageDialog.cancelable = false;
		}
		closeMessageDialog.show();
	}

	public void refreshSettings(boolean reCheckUpdate, boolean incrementOnly) {
		try {
			// incrementOnly is passed to sync unchanged; a null user result does nothing, and
			// exceptions are only reported.
			AppConfig.sync(incrementOnly, user -> {
				if (user == null)
					return;
				this.applyUserAgent(false);
				// Message 5 starts the server message fetch and the update check, with
				// reCheckUpdate deciding whether a "latest version" dialog appears when no update
				// exists.
				this.postMessage(5, reCheckUpdate);
			});
		} catch (Exception e) {
			AppConfig.tracker.reportError(e);
		}
	}

	public void showNetworkUnavailable() {
		this.showToast(this.getString(R.string.network_not_available),
				Toast.LENGTH_LONG);
	}

	public final String sanitizeTitle(final String title) {
		String newTitle = this.getString(R.string.pixiv);
		if (!(title == null || title.isEmpty() || "about:blank".equals(title) || "...".equals(title))) {
			for (String scheme : AppConfig.schemes) {
				if (title.startsWith(scheme + "://"))
					return newTitle;
			}
			return title;
		}
		return newTitle;
	}

	public final String titleOf(final WebView v) {
		String t;
		try {
			// Any exception from getTitle is treated like a missing title.
			t = v.getTitle();
		} catch (Exception e) {
			t = null;
		}
		return this.sanitizeTitle(t);
	}

	public void showInputDialog(String message, final String baseUrl) {
        AppDialog inputDialog = new AppDialog(this, null);
        inputDialog.positiveText = this.getText(R.string.ok);
        inputDialog.negativeText = this.getText(R.string.cancel);
        inputDialog.showInput = true;
        inputDialog.showTitle = false;
        inputDialog.message = message;
        inputDialog.inputKind = AppDialog.InputKind.NUMBER;
        // The typed number is appended directly to baseUrl, so "123" after ".../artworks/" opens
        // ".../artworks/123", and empty input opens baseUrl itself.
        inputDialog.onPositive = (dialog, whichButton) -> this.openUrl(new StringBuilder(baseUrl).append(dialog.getInput()).toString());
        inputDialog.show();
    }

	// 设置下载路径
	public void setDownloadDirectory(String path) {
		// The chosen public directory gets a "Pixiv" subfolder; the path is stored under "dp" and
		// shown in a toast.
		final String downloadDir = Environment.getExternalStoragePublicDirectory(path).getAbsolutePath() + File.separatorChar + "Pixiv";
		AppConfig.putLocal("dp", downloadDir);
		Toast.makeText(this, this.getText(R.string.save_path) + downloadDir, Toast.LENGTH_SHORT).show();
	}

	// 显示图片选项
	public final void showImageOptions(final String imgUrl) {
		// 获取当前URL
		final String artworkUrl = this.getCurrentUrl();
		// The plain save button is always offered; high-resolution save, wallpaper and share/copy
		// buttons appear only when parseImageUrl recognises the URL.
		AppDialog.Builder imgDialog = new AppDialog.Builder(this);
		AppDialog dialogView = imgDialog.dialog;
		dialogView.showNegative = false;
		dialogView.showPositive = false;
		dialogView.showTitle = false;
		dialogView.showMessage = false;

		// 保存
		imgDialog.addButton(R.string.save, (dialog, whichButton) -> this.permissionHelper.runWithPermission(() -> {
			// The file name comes from the current time, "download_<millis>.jpg"; success posts
			// message 0 without the wallpaper flag, and failure posts message 1.
			this.showToast(this.getString(R.string.downloading_image), Toast.LENGTH_SHORT);
			ImageDownloader.download(new String[]{imgUrl}, new String[]{artworkUrl},
					new String[]{new StringBuilder("download_").append(System.currentTimeMillis()).append(".jpg").toString()},
					path -> this.notifyFileSaved(path, false), () -> this.postMessage(1, null), false, null);
		}));

		// The current page URL serves as referer for the plain save, while share and copy use the
		// page and image URLs parsed from the image URL.
		final ImageDownloader.ImageInfo info = ImageDownloader.parseImageUrl(imgUrl);
		if (info != null) {
			// 高分辨率图像
			AppConfig.Callback<Boolean> hiResCallback = wallpaper -> {
				// The "epd" config flag, true by default, gates original downloads; without it the
				// premium dialog appears, while the toast above has already been shown.
				this.showToast(this.getString(R.string.downloading_image), Toast.LENGTH_SHORT);
				if (AppConfig.getConfigBoolean("epd", true))
					this.permissionHelper.runWithPermission(() -> {
						// The wallpaper flag is passed through into the saved-file Bundle, and
						// message 0 then launches the wallpaper picker.
						ImageDownloader.downloadOriginal(info, imgFile -> this.notifyFileSaved(imgFile, wallpaper.booleanValue()), () -> this.postMessage(1, null));
                    });
				else
					this.showPremiumDialog();
			};
			// 保存高分辨率图像
			imgDialog.addButton(R.string.save_large_image, (dialog, whichButton) -> hiResCallback.onResult(false));
			// 设为壁纸
			imgDialog.addButton(R.string.set_as_wallpaper, (dialog, whichButton) -> hiResCallback.onResult(true));

			// 分享和复制按钮
			this.addSaveShareButtons(imgDialog, info.pageUrl, info.imageUrl);
		}
		// 显示对话框
		imgDialog.dialog.show();
	}

	// 添加进度
	public final boolean showProgressDialog(CharSequence message) {
		// Returns false when the activity is inactive or a spinner already exists, so callers know
		// whether this dialog is theirs to dismiss.
		if (NetworkUtils.isInactive(this) || this.progressDialog != null)
			return false;
		this.progressDialog = new ProgressDialog(this);
		ProgressDialog p = this.progressDialog;
		p.setTitle(this.getText(R.string.wait));
		p.setMessage(message);
		p.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// 不允许界面响应
		p.setOnKeyListener(MainActivity::consumeKey);
		// Together with consumeKey this makes the spinner impossible to close from the UI; only
		// dismissProgress removes it.
		p.setCancelable(false);
		p.setCanceledOnTouchOutside(false);
		p.show();
		return true;
	}

	public final boolean dismissProgress() {
		ProgressDialog p = this.progressDialog;
		// The field is cleared before the checks, so after any call no dialog is tracked even when
		// false is returned.
		this.progressDialog = null;
		// Returns true only when a dialog existed and the activity is still active; callers use
		// this to decide whether to continue their flow.
		if (p == null || NetworkUtils.isInactive(this))
			return false;
		p.dismiss();
		// Closing the spinner releases any link that was held back while it was showing.
		this.handlePendingUri();
		return true;
	}

	public final void showConfirm(final CharSequence message, final Runnable onConfirm) {
		final AppDialog b = new AppDialog(this, null);
		b.positiveText = this.getText(R.string.ok);
		b.negativeText = this.getText(R.string.cancel);
		b.title = this.getText(R.string.exit_confirmation_no);
		b.message = message;
		final CharSequence ok = this.getText(R.string.ok);
		// The dialog is non-cancelable, so OK running onConfirm is the only way out.
		final AppDialog.ClickListener okListener = (dialog, whichButton) -> onConfirm.run();
		b.positiveText = ok;
		b.onPositive = okListener;
		b.cancelable = false;
		b.show();
	}

	// 结果为空时执行runnable，否则只设置一次会话
	public void postRunnableOnce(final Runnable r, final AtomicBoolean atomicBoolean, Boolean result) {
		// A null result posts r every time; a non-null result posts setupSession, and the
		// AtomicBoolean lets that happen at most once.
		if (result == null) {
			this.handler.post(r);
		} else if (!atomicBoolean.getAndSet(true)) {
			this.handler.post(this::setupSession);
		}
	}

	// 设置会话
	public void setupSessionOnce(final AtomicBoolean atomicBoolean) {
		// 只设置一次
		if (atomicBoolean.getAndSet(true))
			return;
		// getAndSet makes this atomic, so with concurrent callers sharing the flag only the first
		// runs setupSession.
		this.setupSession();
	}

    // 仅在内部页面注入JOJO接口
    public final void updateJsBridge(final String url, final boolean trackPage) {
	    // Registers "JOJO" only for internal pages and removes it elsewhere; WebView applies
	    // interface changes on the next page load, which is why callers invoke this before loading
	    // the target.
	    if (AppConfig.isInternalPage(url)) {
	        if (!this.jsBridgeAdded) {
	            this.webView.addJavascriptInterface(this.scriptBridge, "JOJO");
	            this.jsBridgeAdded = true;
            }
        } else {
            if (this.jsBridgeAdded) {
                this.webView.removeJavascriptInterface("JOJO");
                this.jsBridgeAdded = false;
            }
        }

	    // The loader tracks the URL as current page only when trackPage is true; otherwise the
	    // tracked page is cleared.
	    ImageLoader.setCurrentPage(!trackPage ? null : url);
    }

	// 启动活动
	public void openActivity(final Class<?> clazz) {
	    final Intent i = new Intent();
		i.setClass(this, clazz);
		// Request code 8080 lets onActivityResult open a URL that the started activity returns in
		// a "u" extra.
		this.startActivityForResult(i, 8080);
	}

	// 设置会话
	public final void setupSession() {
		// The crash reporter is tagged with the user id before anything else so later reports
		// carry it.
		FirebaseCrashlytics bugreport = FirebaseCrashlytics.getInstance();
		bugreport.setCustomKey("u", AppConfig.userId);
		bugreport.setUserId(AppConfig.userId);

		// 通知WebView使用本地代理
		if (!AppConfig.proxyInstalled) {
			AppConfig.proxyInstalled = true;
			final int port = ImageLoader.instance.port;
			try {
				final Context c = this.getApplicationContext();
				Field mLoadedApkField = c.getClass().getField("mLoadedApk");
				mLoadedApkField.setAccessible(true);
				Object mLoadedApk = mLoadedApkField.get(c);//LoadedApk
				Field mReceiversField = Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
				mReceiversField.setAccessible(true);
				Object receivers = mReceiversField.get(mLoadedApk);
				Object proxyChangeListener = null;
				// Receivers are stored as a map of maps; every receiver is inspected, and each
				// matching one gets the intent, with the last match kept.
				for (Object receiverMap : ((ArrayMap) receivers).values()) {
					for (Object rec : ((ArrayMap) receiverMap).keySet()) {
						Class cls = rec.getClass();
						String clsName = cls.getName();
						if (clsName.contains("ProxyChangeListener")) {
							if (rec instanceof BroadcastReceiver) {
								// 调用方法 proxyChangeListener.onReceive中
								Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
								Bundle bundle = new Bundle();
								// A direct proxy with an empty exclusion list, so all traffic goes
								// through the local port.
								bundle.putParcelable("android.intent.extra.PROXY_INFO", ProxyInfo.buildDirectProxy("127.0.0.1", port, new ArrayList(1)));
								intent.putExtras(bundle);
								((BroadcastReceiver) rec).onReceive(c, intent);
								proxyChangeListener = rec;
							}
						}
					}
				}

				// The listener's outer object is found through "this$0", or failing that a field
				// whose type name ends in ProxyChangeListener; a no-arg "stop" on it is then run
				// through its void(Runnable) method.
				if (proxyChangeListener != null) {
					Class<?> clazz = proxyChangeListener.getClass();
					Object mDelegate = null;
					try {
						Field mDelegateField = clazz.getDeclaredField("this$0");
						mDelegateField.setAccessible(true);
						mDelegate = mDelegateField.get(proxyChangeListener);
					} catch (NoSuchFieldException ignored) {
						for (Field field : clazz.getDeclaredFields()) {
							Class<?> fieldType = field.getType();
							String typeName = fieldType.getName();
							if (typeName.endsWith("ProxyChangeListener")) {
								field.setAccessible(true);
								mDelegate = field.get(proxyChangeListener);
								break;
							}
						}
					}

					if (mDelegate != null) {
						Class<?> delegateClass = mDelegate.getClass();
						Method runOnThread = null;
						Method stop = null;
						for (Method method : delegateClass.getDeclaredMethods()) {
							if (void.class.equals(method.getReturnType())) {
								Class<?>[] parameterType = method.getParameterTypes();
								// When several void(Runnable) methods exist, the last one found is
								// used.
								if (parameterType.length == 1 && Runnable.class.equals(parameterType[0])) {
									method.setAccessible(true);
									runOnThread = method;
								}

								if (parameterType.length == 0 && "stop".equals(method.getName())) {
									stop = method;
								}
							}
						}

						if (runOnThread != null && stop != null) {
							final Method finalStop = stop;
							final Object finalObj = mDelegate;
							// invokeQuietly runs stop inside the Runnable, so errors there do not
							// reach this thread.
							runOnThread.invoke(mDelegate, (Runnable) () -> ImageLoader.invokeQuietly(finalStop, finalObj));
						}
					}
				}
			} catch (Exception e) {
				// 这里异常 是因为没有成功设置
				AppConfig.tracker.reportError(e);
			}
		}

		// Loading is enabled here in case the delayed stop from onPause switched it off.
		ImageLoader.enabled.set(true);
		ImageDownloader.prepareDirectory();
		// start.html is not a page to go back to
		this.minBackIndex = 1;
		// 处理待打开的链接
		if (!this.handlePendingUri())
			// 先打开主页
			this.openHomePage();

		// 定时检查订阅情况
		this.scheduleCheck();

		// 廣告一下
		AppConfig.whenPromotionDue(() -> this.handler.post(() -> {
			// The promotion dialog's OK starts PremiumActivity with action "b" under request code
			// 8080.
			AppDialog premiumDialog = new AppDialog(this, null);
			premiumDialog.positiveText = this.getText(R.string.ok);
			premiumDialog.negativeText = this.getText(R.string.cancel);
			premiumDialog.title = this.getText(R.string.upgrade_now);
			premiumDialog.message = this.getText(R.string.premium_message);
			premiumDialog.onPositive = (dialog, whichButton) -> {
				Intent intent = new Intent();
				intent.setClass(this, PremiumActivity.class);
				intent.setAction("b");
				this.startActivityForResult(intent, 8080);
			};
			premiumDialog.show();
		}));

		// 判断升级条件是否满足
		if (!AppConfig.getConfigBoolean("pl_sm", false))
			return;
		// When the configured prompt version "pl_v" changes, the stored "don't show again" flag is
		// reset so the new version prompts again.
		String version = AppConfig.getConfigString("pl_v", "0");
		String sVersion = AppConfig.getLocal("pl_v", "0");
		if (!sVersion.equals(version)) {
			AppConfig.putLocal("pl_v", version);
			AppConfig.putLocal("pl_ns", "false");
		}
		// A set "pl_ns" flag from showPremiumPrompt suppresses prompts until the version changes.
		if (AppConfig.getLocalBoolean("pl_ns", false))
			return;

		// Count mode takes priority: with uc 5, a stored count of 4 becomes 5, which reaches uc,
		// so the prompt shows and 0 is stored. Time mode applies only when uc is 0 or less.
		final int uc = Integer.parseInt(AppConfig.getConfigString("pl_uc", "5"));
		final long ut = Long.parseLong(AppConfig.getConfigString("pl_ut", "-1"));
		if (uc > 0) {
			String s = AppConfig.getLocal("pl_uc", "0");
			int c = Integer.parseInt(s);
			if (++c >= uc) {
				this.showPremiumPrompt();
				c = 0;
			}
			AppConfig.putLocal("pl_uc", Integer.toString(c));
		} else if (ut > 0) {
			// Times are in seconds: with ut 3600, a last prompt at 1000 and now 5000, the gap of
			// 4000 reaches 3600, so the time is stored and the prompt shows.
			long time = System.currentTimeMillis() / 1000;
			long lastUsage = Long.parseLong(AppConfig.getLocal("pl_ut", "0"));
			if (time - lastUsage >= ut) {
				AppConfig.putLocal("pl_ut", Long.toString(time));
				this.showPremiumPrompt();
			}
		}
	}

	// 处理待打开的链接
	public final boolean handlePendingUri() {
		// Consumes the pending link whether or not it opens; it opens only when its scheme is in
		// AppConfig.schemes, and true is returned only then.
		Uri uri = this.pendingUri;
		if (uri == null)
			return false;
		this.pendingUri = null;
		if (AppConfig.schemes.contains(uri.getScheme())) {
			this.openUrl(uri.toString());
			return true;
		}
		return false;
	}

	// 定时检查订阅情况
	public final void scheduleCheck() {
		// Each call schedules one one-shot task after verificationDelay; on the timer thread it
		// either posts checkSubscription to the main thread or schedules the next check, so the
		// chain continues until a check comes due.
		App.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (AppConfig.isVerificationDue())
					MainActivity.this.handler.post(MainActivity.this::checkSubscription);
				else
					MainActivity.this.scheduleCheck();
			}
		}, AppConfig.verificationDelay());
	}

	public static void ignoreUris(Uri[] o) {
	}

	// 进度对话框消耗所有按键
	public static boolean consumeKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Returning true marks every key, including back, as handled, so the spinner cannot be
		// dismissed by keys.
		return true;
	}

	// 显示升级提示
	public final void showPremiumPrompt() {
		// Cancel stores the checkbox state in "pl_ns", which setupSession reads to stop later
		// prompts.
		AppDialog premiumDialog = new AppDialog(this, null);
		premiumDialog.positiveText = this.getText(R.string.ok);
		premiumDialog.negativeText = this.getText(R.string.cancel);
		premiumDialog.title = this.getString(R.string.upgrade_now);
		premiumDialog.message = this.getString(R.string.premium_prompt);
		premiumDialog.onPositive = (dialog, whichButton) -> this.openUrl("pxvr://prem-act/");
		premiumDialog.showCheckBox = true;
		premiumDialog.onNegative = (dialog, whichButton) -> {
			CheckBox cb = dialog.checkBox;
			AppConfig.putLocal("pl_ns", Boolean.toString(cb != null && cb.isChecked()));
		};
		premiumDialog.show();
	}

	public final void showPremiumDialog() {
		AppDialog premiumDialog = new AppDialog(this, null);
		premiumDialog.positiveText = this.getText(R.string.ok);
		premiumDialog.negativeText = this.getText(R.string.cancel);
		premiumDialog.title = this.getString(R.string.upgrade_now);
		premiumDialog.message = this.getString(R.string.unlocking_message);
		premiumDialog.onPositive = (dialog, whichButton) -> this.openUrl("pxvr://prem-act/");
		premiumDialog.show();
	}

	// 检查订阅情况
	public void checkSubscription() {
		// When no spinner can be shown (busy or inactive), the check is deferred by scheduling the
		// next one instead.
		if (!this.showProgressDialog(this.getString(R.string.validating_subscription))) {
			this.scheduleCheck();
			return;
		}
		// The sync result may arrive off the main thread, so handling is posted; if
		// dismissProgress returns false the activity is inactive and the chain stops here.
		AppConfig.Callback<Boolean> cb = user -> this.handler.post(() -> {
			if (!this.dismissProgress())
				return;
			// Failure shows a non-cancelable dialog whose OK runs this check again; success
			// schedules the next check.
			if (user == null)
				this.showConfirm(this.getString(R.string.persistent_server_error), this::checkSubscription);
			else
				this.scheduleCheck();
		});
		try {
			AppConfig.sync(true, cb);
		} catch (Exception e) {
			AppConfig.tracker.reportError(e);
			// A thrown exception is handled like a null sync result, so the retry dialog appears.
			cb.onResult(null);
		}
	}

	// 显示作品选项
	public static void showArtworkOptions(MainActivity activity, String artworkId) {
		// 复制按钮要图片地址：作品第一页的，从作品详情中查得（查不到时不显示复制按钮）
		HistoryActivity.findThumbnail(artworkId, imageUrl -> activity.handler.post(() -> {
			// The thumbnail lookup may answer on another thread, so the dialog is built on the
			// handler; a null imageUrl leaves out the copy buttons.
			AppDialog.Builder artworkDialog = new AppDialog.Builder(activity);
			AppDialog dialogView = artworkDialog.dialog;
			dialogView.showNegative = false;
			dialogView.showPositive = false;
			dialogView.showTitle = false;
			dialogView.showMessage = false;
			artworkDialog.addButton(R.string.download_all_pages, (dialog, view) -> activity.downloadArtworkPages(artworkId, dialog, view));
			activity.addSaveShareButtons(artworkDialog, "https://www.pixiv.net/artworks/" + artworkId, imageUrl);
			artworkDialog.dialog.show();
		}));
	}

	// 下载作品的所有图片
	public void downloadArtworkPages(String artworkId, AppDialog artworkDialog, View view) {
		// pendingIds marks artworks being downloaded, so a second request for the same id only
		// shows a toast.
		if (ImageDownloader.pendingIds.contains(artworkId)) {
			this.showToast(this.getString(R.string.already_downloading), Toast.LENGTH_SHORT);
			return;
		}
		// The "egd" config flag gates this feature; without it the premium dialog is shown.
		if (AppConfig.getConfigBoolean("egd", false)) {
			this.permissionHelper.runWithPermission(() -> {
				// The id is marked before any network call, so repeat taps during the details
				// fetch are also rejected.
				ImageDownloader.pendingIds.add(artworkId);
				this.showToast(this.getString(R.string.downloading_image), Toast.LENGTH_SHORT);
				// Each saved file posts message 0 without a wallpaper flag, so it is only
				// announced and registered as media.
				AppConfig.Callback<File> onSaved = file -> {
					Bundle bundle = new Bundle();
					bundle.putString("pa", file.getAbsolutePath());
					bundle.putParcelable("u", Uri.fromFile(file));
					this.postMessage(0, bundle);
				};
				// Failure removes the id from pendingIds, so the artwork can be requested again.
				Runnable onFailed = () -> {
					ImageDownloader.pendingIds.remove(artworkId);
					this.postMessage(1, null);
				};
				// A null details object is handled as failure before any page is downloaded.
				AppConfig.Callback<JSONObject> onDetails = details -> {
					if (details == null)
						onFailed.run();
					else
						ImageDownloader.downloadArtwork(this, artworkId, onSaved, onFailed, details);
				};
				ImageDownloader.client.fetch(artworkId, new DetailsCallback(onDetails));
				AppConfig.tracker.logEvent("gd", null);
			});
		} else
			this.showPremiumDialog();
	}

	// 打开图片查看器
	public static void openPhotoViewer(MainActivity activity, String imageUrl) {
		// URLs that parseImageUrl does not recognise open nothing; otherwise the original image
		// URL is resolved before the viewer starts.
		ImageDownloader.ImageInfo info = ImageDownloader.parseImageUrl(imageUrl);
		if (info != null) {
			AppConfig.Callback<String> callback = originalUrl -> activity.showPhotoViewer(info, imageUrl, originalUrl);
			ImageDownloader.client.fetch(info.imageUrl, new OriginalUrlCallback(callback, info));
		}
	}

	/**
	 * May be called off the main thread, so the failure toast is posted.
	 */
	public void showPhotoViewer(ImageDownloader.ImageInfo info, String imageUrl, String originalUrl) {
		if (originalUrl == null)
			this.handler.post(() -> this.showToast(this.getString(R.string.original_url_failed), Toast.LENGTH_SHORT));
		else {
			try {
				// The viewer gets the original URL as "u", the referer as "s" and the clicked
				// image URL as "p".
				Intent intent = new Intent(this, PhotoViewer.class);
				intent.putExtra("u", originalUrl);
				intent.putExtra("s", info.referer);
				intent.putExtra("p", imageUrl);
				this.startActivityForResult(intent, 1);
			} catch (Exception e) {
				AppConfig.tracker.reportError(e);
			}
		}
	}

	// 检查更新
	public static void checkUpdate(MainActivity activity, boolean notifyLatest) {
		// The configured "u_vc" code is compared as an integer with the code 20200504 built into
		// this method; a configured code at or below it means no update.
		if (Integer.parseInt(AppConfig.getConfigString("u_vc", "0")) <= 20200504) {
			if (notifyLatest) {
				AppDialog latestDialog = new AppDialog(activity, null);
				latestDialog.positiveText = activity.getText(R.string.ok);
				latestDialog.negativeText = activity.getText(R.string.cancel);
				latestDialog.showPositive = false;
				latestDialog.title = activity.getText(R.string.latest_version);
				latestDialog.show();
			}
		} else {
			// "u_ct" decides whether the update dialog can be cancelled by back or by touching
			// outside.
			boolean cancelable = Boolean.parseBoolean(AppConfig.getConfigString("u_ct", "false"));
			String updateUrl = AppConfig.getConfig("u_u");
			if (updateUrl != null) {
				String versionName = AppConfig.getConfig("u_vn");
				// The release note is looked up by language first, for example "u_nt_en", then the
				// generic "u_nt".
				String localizedNote = AppConfig.getConfig("u_nt_" + Locale.getDefault().getLanguage());
				String note = localizedNote == null ? AppConfig.getConfig("u_nt") : localizedNote;
				AppDialog updateDialog = new AppDialog(activity, null);
				updateDialog.positiveText = activity.getText(R.string.ok);
				updateDialog.negativeText = activity.getText(R.string.cancel);
				updateDialog.title = new StringBuilder().append(activity.getString(R.string.update_available)).append(" ")
						.append(activity.getString(R.string.app_name)).append(" v").append(versionName).toString();
				updateDialog.message = note;
				updateDialog.cancelable = cancelable;
				updateDialog.cancelOnTouchOutside = cancelable;
				updateDialog.onPositive = (dialog, view) -> activity.startUpdate(updateUrl, versionName, dialog, view);
				updateDialog.show();
			}
		}
	}

	// 下载并安装更新
	public void startUpdate(String updateUrl, String versionName, AppDialog updateDialog, View view) {
		// From Android O the update URL opens in another app and the process exits after 2000 ms;
		// older versions download the APK here after permission is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			this.openUri(Uri.parse(updateUrl));
			this.exitApp(2000L);
			return;
		}
		this.permissionHelper.runWithPermission(() -> {
			File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			if (downloadDir.isDirectory() || downloadDir.mkdirs()) {
				// The APK goes to the public Downloads folder as "<app name>_<version>.apk".
				File apkFile = new File(downloadDir, this.getString(R.string.app_name) + "_" + versionName + ".apk");
				try {
					OutputStream stream = new FileOutputStream(apkFile);
					// The dialog turns into a progress view: the bar is shown, and the yes/no
					// buttons and options are hidden.
					View progressView = updateDialog.progressBar;
					if (progressView != null)
						progressView.setVisibility(View.VISIBLE);
					((LinearLayout) updateDialog.findViewById(ViewIds.ll_dlg_btn_yorn)).setVisibility(View.GONE);
					LinearLayout optionLayout = updateDialog.optionLayout;
					if (optionLayout != null)
						optionLayout.setVisibility(View.GONE);
					// The listener receives a negative count on failure, downloaded equal to total
					// on completion, and otherwise progress; returning false when the activity is
					// inactive stops the download.
					ImageLoader.ProgressListener listener = (downloaded, total) -> {
						if (NetworkUtils.isInactive(this))
							return false;
						if (downloaded < 0L) {
							this.handler.post(updateDialog::dismiss);
							this.postMessage(6, null);
						} else if (downloaded == total) {
							// The dialog is dismissed on the main thread before the result message
							// is posted.
							this.handler.post(updateDialog::dismiss);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								try {
									StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
								} catch (Exception e) {
									this.postMessage(6, null);
									return true;
								}
							}
							this.postMessage(6, Uri.fromFile(apkFile));
						} else if (total > 0L) {
							this.handler.post(() -> {
								// The multiplication is done in long before the int cast; for
								// example, 2500000 of 10000000 bytes gives 25.
								int percent = (int) (downloaded * 100L / total);
								if (!NetworkUtils.isInactive(updateDialog.owner)) {
									NumberProgressBar npb = updateDialog.progressBar;
									if (npb != null)
										npb.setProgress(percent);
								}
							});
						}
						return true;
					};
					// The download runs on the shared executor so the stream is written off the
					// main thread.
					ImageLoader.executor.execute(() -> ImageLoader.download(updateUrl, listener, stream));
				} catch (Exception ignored) {
				}
			}
		});
	}

	public void showToast(String text, int duration) {
		Toast.makeText(this, text, duration).show();
	}

	/**
	 * Can be called from any thread; messages come from the recycled pool and are handled in order
	 * by ActivityHandler on the main thread.
	 */
	public final void postMessage(int what, Object obj) {
		Message message = Message.obtain();
		message.what = what;
		message.obj = obj;
		this.handler.sendMessage(message);
	}

	/**
	 * Builds the message 0 Bundle: path, wallpaper flag and file Uri.
	 */
	public final void notifyFileSaved(File file, boolean wallpaper) {
		Bundle bundle = new Bundle();
		bundle.putString("pa", file.getAbsolutePath());
		bundle.putBoolean("wp", wallpaper);
		bundle.putParcelable("u", Uri.fromFile(file));
		this.postMessage(0, bundle);
	}

	public final void openUri(Uri uri) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			this.startActivity(intent);
		} catch (Exception e) {
			// Any exception from starting the activity, such as no app handling the link, shows a
			// toast instead.
			this.showToast(this.getString(R.string.no_app_for_link), Toast.LENGTH_SHORT);
		}
	}
}
