/*
 * Coordinates the upload application's life cycle. It chooses between a foreground start with
 * screens and a background start without any, sets up the shared stores, upload manager and local
 * server, and tears them down on exit or when moving to the background. Launch parameters can
 * arrive from another thread through notifyParameters; they reach initForeground through
 * launchLock, which picks the first screen from the launch mode and the number of accounts. Screen
 * commands arrive as numeric ids in handleAction, which drives the viewHandler view stack, and
 * upload events return through onProgress. handleAction, onProgress and releaseResources all
 * synchronize on this instance, so none of them runs while another is running.
 */
package com.nokia.mid.appl.sa.upload;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

import unnamed.AccountItem;
import unnamed.AppPreferences;
import unnamed.Attachment;
import unnamed.BorderRenderer;
import unnamed.DisplayController;
import unnamed.GalleryItem;
import unnamed.ItemList;
import unnamed.ItemListScreen;
import unnamed.LaunchConfig;
import unnamed.Log;
import unnamed.Notes;
import unnamed.PhotoListForm;
import unnamed.ProfileForm;
import unnamed.ProgressAnimation;
import unnamed.ProgressListener;
import unnamed.RecordForm;
import unnamed.ServerProfile;
import unnamed.Settings;
import unnamed.SizeSelectForm;
import unnamed.SortModeList;
import unnamed.SplashScreen;
import unnamed.StringListView;
import unnamed.TagStore;
import unnamed.TextInputForm;
import unnamed.UploadEntry;
import unnamed.UploadItemView;
import unnamed.UploadManager;
import unnamed.UploadProgressForm;
import unnamed.UrlListForm;
import unnamed.UserProfile;
import unnamed.VersionListForm;
import unnamed.ViewCommand;
import unnamed.ViewHandler;

public final class UploadControl implements ProgressListener {
	/**
	 * Minimum time in milliseconds the splash stays up, and also the longest time initForeground
	 * waits for launch parameters.
	 */
	private static final int STARTUP_TIME = 2000;

	/**
	 * Starts at 2, the mode that opens the per-account progress screen in selectAccount;
	 * exitOrToBackground resets it to 2 after each use.
	 */
	private int launchMode = 2;
	private LaunchConfig launchParams;
	private UploadEntry pendingEntry;
	private AccountStore accountStore;
	private FlickrAuthHandler uploadWorker;
	private FileBrowserControl fileSelector;
	private ViewHandler viewHandler;
	private UploadServer server;
	private DisplayController bgHandler;
	private LocaleListener localeListener;
	private UploadProgressForm accountProgressView;
	private AppPreferences settings;
	private ActiveStandbyHandler activeStandby;
	private StatusIndicatorHandler statusIndicator;
	private UploadManager uploadManager;
	/**
	 * Set when an upload failed on authentication before a progress screen could show it;
	 * resumeAfterAuthError clears it once the alert is shown.
	 */
	private boolean authPending;
	/**
	 * True only when a DisplayController exists and the BgModeEnabled property is "true"; it
	 * decides whether leaving the app keeps uploads running in the background.
	 */
	private boolean bgModeEnabled;
	private UploadApp midlet;
	/**
	 * Guards launchParams and launchMode between notifyParameters and initForeground, and is the
	 * monitor initForeground waits on.
	 */
	private final Object launchLock = new Object();

	UploadControl(UploadApp midlet) {
		if (midlet == null) {
			throw new NullPointerException();
		}
		this.midlet = midlet;
		launchParams = null;
		this.authPending = false;
	}

	/**
	 * Rejects the call once any view is on screen, so parameters are only taken during startup or
	 * while running in the background. Modes 0 to 2 are stored under the lock, and notifyAll wakes
	 * initForeground if it is still waiting for them.
	 */
	protected final boolean notifyParameters(LaunchConfig launchParams) {
		if (this.viewHandler != null && this.viewHandler.peekView() != null) {
			Log.error("[Control.notifyParameters] ignoring notify parameters - already in foreground");
			return false;
		}

		switch (launchParams.getLaunchMode()) {
		case 0:
		case 1:
		case 2:
			synchronized (this.launchLock) {
				this.launchParams = launchParams;
				this.launchMode = launchParams.getLaunchMode();
				this.launchLock.notifyAll();
			}

			// When the display is inactive, the app is running in the background, and the new
			// parameters need screens to act on.
			if (this.bgHandler != null && !this.bgHandler.isDisplayActive()) {
				// upload in background mode is running,
				// let's bring app to foreground
				this.bringToForeground();
			}
			return true;

		default:
			Log.error("[Control.notifyParameters] invalid launch mode", launchParams.getLaunchMode());
			return false;
		}

	}

	/**
	 * splashShown is the time the splash appeared, or -1 if none is shown yet, in which case
	 * initForeground shows one itself.
	 */
	final void initialize(long splashShown) {
		Log.debug("[Control.initialize] begin");
		final Display display = Display.getDisplay(this.midlet);
		if (this.bgHandler == null) {
			this.initBgMode(display);
		}

		Settings.loadSettings(this.midlet);
		// The background branch builds only the shared services without any views. With
		// ExitWhenFinished set and no pending uploads there is nothing to do, so the app exits at
		// once.
		if (this.bgModeEnabled && this.bgHandler != null && !this.bgHandler.isDisplayActive()) {
			Log.debug("[Control.initBackground] called");
			this.initCommon();
			if (this.isPropertyTrue("ExitWhenFinished")) {
				if (!uploadManager.hasPendingUploads()) {
					this.exitMidlet();
				}
			}
		} else {

			this.initForeground(display, splashShown);
		}
	}

	private boolean isPropertyTrue(String propertyName) {
		String property;
		// The comparison ignores case, so "TRUE" counts as true; a missing property counts as
		// false.
		if ((property = this.midlet.getAppProperty(propertyName)) != null && property.equalsIgnoreCase("true")) {
			return true;
		}
		return false;
	}

	private final void initBgMode(Display display) {
		// With the Emulator property set, no DisplayController is created, and background mode is
		// then always off.
		if (this.isPropertyTrue("Emulator")) {
			this.bgHandler = null;
		} else {
			this.bgHandler = new DisplayController(display, this);

			if (this.isPropertyTrue("BgModeEnabled")) {
				this.bgModeEnabled = true;
				return;
			}
		}

		this.bgModeEnabled = false;
	}

	/**
	 * Each service is created only when its field is null, so this can run again on every return
	 * to the foreground without making duplicates. UploadSession.initialize and TagStore.loadTags
	 * still run on every call.
	 */
	private final void initCommon() {
		if (this.settings == null) {
			this.settings = AppPreferences.getInstance();
		}

		if (this.accountStore == null) {
			this.accountStore = AccountStore.createInstance();
		}

		if (this.uploadManager == null) {
			this.uploadManager = UploadManager.getInstance();
			this.uploadManager.setListener(this);
		}

		if (this.bgModeEnabled && this.localeListener == null) {
			this.localeListener = new LocaleListener();
		}

		if (this.bgModeEnabled && this.activeStandby == null && this.isPropertyTrue("UseActiveStandby")) {
			this.activeStandby = new ActiveStandbyHandler(this);
		}

		if (this.bgModeEnabled && this.statusIndicator == null && this.isPropertyTrue("UseStatusIndicator")) {
			this.statusIndicator = new StatusIndicatorHandler(this.uploadManager);
		}

		UploadSession.initialize();
		TagStore.loadTags();
		if (this.server == null) {
			// The server is skipped when ContentUploadDisabled is present with any value. If it
			// fails to open, startup aborts with IllegalStateException rather than going on
			// without it.
			if (this.midlet.getAppProperty("ContentUploadDisabled") == null) {
				try {
					this.server = new UploadServer(this);
					this.server.open();
					Log.debug("[Control.initialize] UploadServer opened");
				} catch (IOException ex) {
					Log.error("[Control.initCommon] failed to open UploadServer", ex);
					throw new IllegalStateException("Failed to start");
				}
			} else {
				Log.debug("[Control.initialize] UploadServer disabled");
				this.server = null;
			}

		}
	}

	private final void initForeground(Display display, long splashShown) {
		Log.debug("[Control.initForeground] called, splashShown", splashShown);
		if (null == this.viewHandler) {
			ViewHandler.init(display, this);
			this.viewHandler = ViewHandler.getInstance();
		} else {
			this.viewHandler.setDisplay(display);
		}
		// No splash yet: one is shown now, and its start time becomes the reference for the
		// minimum splash time below.
		if (splashShown == -1L) {
			splashShown = System.currentTimeMillis();
			this.enterForeground(false);
		}

		this.initCommon();
		
		// Example: with a splash shown 500 ms ago, waitMillis is 2000 - 500 = 1500. It is computed
		// before the wait below, so any time spent waiting does not reduce the sleep that follows.
		final long waitMillis = STARTUP_TIME - (System.currentTimeMillis() - splashShown);

		// give the server a chance to deliver launch parameters
		synchronized(this.launchLock) {
			// The wait applies only when a server exists to deliver parameters and none have
			// arrived yet. A notifyAll from notifyParameters ends it early; otherwise it times out
			// after STARTUP_TIME.
			if(this.server != null && this.launchParams == null) {
				try {
					this.launchLock.wait(STARTUP_TIME);
				} catch (InterruptedException ex) {
				}
			}
		}
		if(waitMillis > 0) {
			try {
				Thread.sleep(waitMillis);
			} catch(InterruptedException ex) {
			}
		}

		synchronized(this.launchLock) {
			// No parameters arrived, so a default configuration is made and launchMode is forced
			// to 2.
			if (this.launchParams == null) {
				this.launchParams = new LaunchConfig(this.launchMode = 2, null);
			}
			
			Log.debug("[Control.handleLaunchParameters] called, launchMode", this.launchMode);
	
			synchronized(this.launchLock) {
				// Mode 1 carries file paths. Each file whose details read successfully is added to
				// one new entry, unreadable files are logged and dropped, and selectAccount later
				// opens that entry in a RecordForm.
				if(this.launchMode == 1) {
					final String[] fileList = this.launchParams.getFiles();
					final UploadEntry entry = new UploadEntry();
					for (int i = 0; i < fileList.length; i++) {
						final String currentFile = fileList[i];
						final Attachment file = new Attachment(currentFile);
		
						if (file.readDetails()) {
							entry.addFile(new UserProfile(file));
						} else {
							Log.error("[Control.createUploadEntry] failed to read details. Ignoring.");
						}
					}
					this.pendingEntry = entry;
				}
	
				// The first screen depends on the account count: none shows the account setup view
				// (or the debug account view), exactly one is selected directly, and more than one
				// opens the chooser as the root view.
				if (this.accountStore.getAccountCount() == 0) {
					if(Settings.isDebugEnabled()) {
						this.showAccountView();
					} else {
						this.viewHandler.show(new ViewCommand((short) 2), true);
					}
				} else if (this.accountStore.getAccountCount() == 1) {
					this.selectAccount(this.accountStore.getAccounts()[0]);
				} else {
					this.showAccountChooser(false);
				}
	
				// Cleared so that a later startup does not act on the same parameters again.
				this.launchParams = null;
			}

		}

		// Uploads start only after the first screen has been chosen.
		if (this.uploadManager != null) {
			this.uploadManager.startUploads();
		}
	}

	public final void displayActive() {
		Log.debug("[Control.displayActive]");
		// Acts only while running in the background, meaning no views and a DisplayController
		// present. The foreground switch is started on its own thread instead of running inside
		// this display callback.
		if (this.viewHandler == null && this.bgHandler != null) {
			Log.debug("[Control.bringToForeground] begin");
			new DisplayActiveTask(this).start();
		}
	}

	public final void bringToForeground() {
		Log.debug("[Control.bringToForeground] begin");
		if (this.viewHandler == null && this.bgHandler != null) {
			this.enterForeground(true);
		} else {
			Log.debug("[Control.displayInactive] already in fg or bg mode not supported!?");
		}

	}

	/**
	 * keepRunning true means the app is coming back from the background, so the DisplayController
	 * shows the splash. Otherwise bgHandler is rebuilt, and the splash is set only when there is
	 * no handler or the display is active.
	 */
	final void enterForeground(boolean keepRunning) {
		if (keepRunning && this.bgHandler != null) {
			this.bgHandler.displaySplashScreen();
		} else {
			final SplashScreen splash = new SplashScreen();
			final Display display = Display.getDisplay(this.midlet);
			this.initBgMode(display);
			if (this.bgHandler == null || this.bgHandler.isDisplayActive()) {
				display.setCurrent(splash);
			}
		}
	}

	/**
	 * The display going inactive drops only the screens; uploads, accounts and the server stay
	 * alive.
	 */
	public final void displayInactive() {
		Log.debug("[Control.displayInactive]");
		this.releaseResources(false);
	}

	/**
	 * With stack true the chooser is pushed on top of the current views; otherwise it replaces
	 * them as the root.
	 */
	private final void showAccountChooser(boolean stack) {
		final ServerProfile[] accounts = this.accountStore.getAccounts();
		final ItemListScreen view = new ItemListScreen();
		view.setItems(accounts);

		if (stack) {
			this.viewHandler.pushView(view);
		} else {
			this.viewHandler.show(view, true);
		}
	}

	/**
	 * exit false frees only screens and caches, which is enough for background mode. exit true
	 * also closes the server, upload manager, account store, settings and the background helpers.
	 * The shared caches below are cleared in both cases.
	 */
	private synchronized void releaseResources(boolean exit) {
		Log.debug("[Control.releaseResources] begin");
		if (this.fileSelector != null) {
			this.releaseUploadTask();
		}

		// Nulling viewHandler marks the app as having no screens; displayActive and
		// bringToForeground test for exactly that.
		if (this.viewHandler != null) {
			this.viewHandler.reset();
			this.viewHandler = null;
		}

		if (exit) {
			if (this.server != null) {
				try {
					this.server.close();
				} catch (IOException ex) {
					Log.error("[Control.releaseResources] closing UploadServer failed", ex);
				}
			}

			if (this.uploadManager != null) {
				this.uploadManager.release();
				this.uploadManager = null;
			}

			UploadSession.shutdown();
			if (this.accountStore != null) {
				this.accountStore.release();
				this.accountStore = null;
			}

			if (this.settings != null) {
				this.settings.close();
				this.settings = null;
			}

			if (this.bgHandler != null) {
				this.bgHandler.releaseDisplayListener();
				this.bgHandler = null;
			}

			if (this.localeListener != null) {
				this.localeListener.close();
			}

			if (this.activeStandby != null) {
				this.activeStandby.stop();
			}

			if (this.statusIndicator != null) {
				this.statusIndicator.shutdown();
			}
		}

		ProgressAnimation.stop();
		final TagStore cache;
		if ((cache = TagStore.getInstance()) != null) {
			cache.reset();
		}

		Messages.reset();
		BorderRenderer.clearCache();
		UploadSession.clear();
		this.accountProgressView = null;
		Log.debug("[Control.releaseResources] end");
	}

	/**
	 * Exceptions from shutting down the log are ignored so that notifyDestroyed is always reached.
	 */
	final void exitMidlet() {
		Log.debug("[Control.exitMidlet] called");
		this.releaseResources(true);
		try {
			Log.shutdown(false, null);
		} catch (Exception ex) {
		}

		this.midlet.notifyDestroyed();
	}

	/**
	 * Without background mode, an active upload first asks for confirmation (command 2 exits, 46
	 * redisplays). In background mode the app stays alive when uploads are pending or
	 * ExitWhenFinished is not set; otherwise it exits.
	 */
	private final void exitOrToBackground() {
		if (!this.bgModeEnabled) {
			if (this.uploadManager.isUploading()) {
				this.viewHandler.showConfirm(null, Messages.getString(40), (short) 2, (short) 46);
			} else {
				this.exitMidlet();
			}
		} else if (this.bgHandler != null && (this.uploadManager.hasPendingUploads() || !this.isPropertyTrue("ExitWhenFinished"))) {
			// Screens are released and garbage collected before backgrounding, and free, total and
			// used memory are logged before and after the collection.
			this.releaseResources(false);
			final Runtime rt = Runtime.getRuntime();
			Log.debug("[Control.exitOrToBackground] BG MODE PREPARATIONS DONE: " + rt.freeMemory() + "/" + rt.totalMemory() + "/" + (rt.totalMemory() - rt.freeMemory()));
			System.gc();
			Log.debug("[Control.exitOrToBackground] AFTER GC: " + rt.freeMemory() + "/" + rt.totalMemory() + "/" + (rt.totalMemory() - rt.freeMemory()));
			this.bgHandler.enterBackgroundMode();
		} else {
			this.exitMidlet();
		}

		this.launchMode = 2;
	}

	/**
	 * id is the command number chosen on screen. item is the focused item, if any, and subView is
	 * the view that raised the command; most cases act on the view at the top of viewHandler.
	 */
	public synchronized final void handleAction(short id, Item item, Displayable subView) {
		Log.debug(new StringBuffer().append("[Control.handleAction] id=").append(id).toString());
		String[] tags;
		switch (id) {
		case 1:
			this.goBack();
			break;

		case 2:
			this.exitMidlet();
			break;

		case 3:
			this.exitOrToBackground();
			break;

		case 4:
			// The cast assumes the sort command is only offered from ItemList views; views without
			// sort modes are logged and ignored.
			final ItemList view = (ItemList) this.viewHandler.peekView();
			final short[] sortModes;
			if ((sortModes = view.getSortModes()) != null) {
				final SortModeList list = new SortModeList(view.getTitle(), sortModes);
				this.viewHandler.show(list, true);
			} else {
				Log.error("[Control.handleAction] view doesn't support sorting");
			}

			return;

		case 5:
			// The chosen mode is applied to the list that returnToPrevious shows again once the
			// sort screen is gone.
			final short sortMode = ((SortModeList) this.viewHandler.peekView()).getSelectedSortMode();
			((ItemList) this.viewHandler.returnToPrevious()).setSortMode(sortMode);
			break;

		case 6:
			if ((tags = ((ItemList) this.viewHandler.peekView()).getTags()) != null) {
				final StringListView listView = new StringListView(tags);
				this.viewHandler.show(listView, true);
			}
			break;

		case 9:
			final Displayable view2;
			// Select all and select none work for both ItemList and UrlListForm; any other view is
			// ignored.
			if ((view2 = this.viewHandler.peekView()) instanceof ItemList) {
				((ItemList) view2).selectAll();
			} else if (view2 instanceof UrlListForm) {
				((UrlListForm) view2).selectAll();
			}
			break;
		case 10:
			final Displayable view3;
			if ((view3 = this.viewHandler.peekView()) instanceof ItemList) {
				((ItemList) view3).selectNone();
			} else if (view3 instanceof UrlListForm) {
				((UrlListForm) view3).selectNone();
			}
			break;

		case 11:
			this.fileSelector.openSelected();
			break;

		case 12:
			this.fileSelector.goUp();
			break;

		case 13:
			Settings.enableDebug();
			this.showAccountView();
			break;

		case 15:
			final ItemListScreen list1 = (ItemListScreen) this.viewHandler.peekView();
			this.selectAccount(((AccountItem) list1.getSelectedItem()).getAccount());
			break;

		case 16:
			this.returnToMain();
			break;

		case 17:
			// Removing an account also removes its queued uploads. The success alert chains to
			// command 2, which exits the app.
			final ServerProfile account = this.accountStore.getSelectedAccount();
			if (this.accountStore.removeAccount(account)) {
				this.uploadManager.removeUploads(account);
				this.viewHandler.showAlert(null, Messages.getString(56), AlertType.CONFIRMATION, (short) 2);
			} else {
				this.viewHandler.showSimpleAlert(null, Messages.getString(19), AlertType.ERROR);
			}
			break;

		case 19:
			this.viewHandler.show(new ViewCommand((short) 3), true);
			break;

		case 21:
			// The worker reference is cleared only when cancel reports success, so a worker that
			// cannot be cancelled still blocks starting a new one.
			if (this.uploadWorker != null && this.uploadWorker.cancel()) {
				this.uploadWorker = null;
			}
			break;

		case 22:
			this.openItemDetails(item);
			break;

		case 23:
			final ServerProfile server3;
			if ((server3 = this.accountStore.getSelectedAccount()) != null) {
				final String uri = server3.getUrl();
				if (uri != null) {
					try {
						// When the platform needs the app closed to open the URL, platformRequest
						// returns true and the app exits. An unsupported URL returns quietly.
						if (this.midlet.platformRequest(uri)) {
							this.exitMidlet();
						}
					} catch (ConnectionNotFoundException cnfx) {
						return;
					}
				}
			}
			break;

		case 24:
			final ServerProfile server2 = this.accountStore.getSelectedAccount();
			final PhotoListForm form = new PhotoListForm(this.uploadManager.getEntries(server2));
			this.viewHandler.show(form, true);
			this.resumeAfterAuthError();
			break;

		case 25:
			final ServerProfile server4 = this.accountStore.getSelectedAccount();
			// Falls back to two -1 entries when ImageSizes is not configured.
			final int[] sizes = Settings.getIntArrayProperty("ImageSizes", ',', new int[] { -1, -1 });
			final SizeSelectForm sizeView = new SizeSelectForm(server4, sizes, false);
			this.viewHandler.show(sizeView, true);
			break;

		case 26:
			this.viewHandler.show(new ViewCommand((short) 1), true);
			break;

		case 27:
			this.viewHandler.show(new TextInputForm(null), true);
			break;

		case 29:
			final TagStore cache = TagStore.getInstance();
			final TextInputForm form3 = (TextInputForm) this.viewHandler.peekView();
			final String sourceTag = form3.getValue();
			final String newtag = form3.getText();
			// A null source value means the form was opened for a new tag (case 27 passes null);
			// otherwise the old tag is renamed.
			if (sourceTag == null) {
				cache.addTag(newtag);
			} else {
				cache.replaceTag(sourceTag, newtag);
			}

			// The tag list under the input form is refilled from the store and shown again without
			// being pushed a second time.
			final UrlListForm form5 = (UrlListForm) this.viewHandler.popView();
			form5.setItems(cache.getTags());
			this.viewHandler.show(form5, false);
			break;

		case 30:
			final UrlListForm form2 = (UrlListForm) this.viewHandler.peekView();
			final String[] selected = form2.getSelected();
			final TagStore tagStore = TagStore.getInstance();
			tagStore.removeTags(selected);
			form2.setItems(tagStore.getTags());
			break;

		case 31:
			final UrlListForm form4 = (UrlListForm) this.viewHandler.peekView();
			final String[] groups = form4.getSelected();
			// Tags chosen in the list are added to the RecordForm beneath it, which is then shown
			// again.
			final RecordForm form1 = (RecordForm) this.viewHandler.popView();
			form1.addGroups(groups);
			this.viewHandler.show(form1, false);
			break;

		case 32:
			final RecordForm form6 = (RecordForm) this.viewHandler.peekView();
			final String[] allTags = TagStore.getInstance().getTags();
			this.viewHandler.show(new UrlListForm(allTags, form6.getGroups()), true);
			break;

		case 33:
			this.showFileBrowser();
			break;

		case 34:
			final RecordForm currentForm = (RecordForm) this.viewHandler.peekView();
			currentForm.removeSelected();
			break;

		case 35:
			final Displayable currentView = this.viewHandler.peekView();
			UploadEntry task = null;
			// task stays null when the top view is not a RecordForm, and startUpload then throws
			// IllegalStateException.
			if (currentView instanceof RecordForm) {
				final RecordForm form7 = (RecordForm) currentView;
				task = form7.commit();
			}

			this.startUpload(task);
			break;

		case 36:
			final Attachment[] files = this.fileSelector.getFiles();
			final Displayable previous = this.viewHandler.popView();
			RecordForm recordForm;
			// Files chosen in the browser join the RecordForm beneath it; if there is none, a new
			// empty form is pushed. The browser is closed in both cases.
			if (previous != null && previous instanceof RecordForm) {
				recordForm = (RecordForm) previous;
			} else {
				recordForm = new RecordForm(null);
				this.viewHandler.pushView(recordForm);
			}

			recordForm.addItems(files, true);
			this.releaseUploadTask();
			this.viewHandler.show(recordForm, false);
			break;

		case 37:
			final RecordForm currentForm2 = (RecordForm) this.viewHandler.peekView();
			final Attachment file;
			if ((file = currentForm2.getSelectedAttachment()) != null) {
				FileBrowserControl.openImage(file);
			}
			break;

		case 38:
			this.viewHandler.popView();
			// Only one authentication worker runs at a time; while one is still set, a repeated
			// command does nothing.
			if (this.uploadWorker == null) {
				this.uploadWorker = new FlickrAuthHandler(this);
				new Thread(this.uploadWorker).start();
			}
			break;

		case 39:
			// Cancelling from the progress screen asks for confirmation first (51 cancels, 52
			// keeps going), while a gallery item is cancelled at once.
			if (subView != null && subView instanceof VersionListForm) {
				this.viewHandler.showConfirm(null, Messages.getString(40), (short) 51, (short) 52);
			} else if (item != null && item instanceof GalleryItem) {
				final UploadEntry entry2 = (UploadEntry) ((GalleryItem) item).getEntry();
				if (!this.uploadManager.cancel(entry2)) {
					this.viewHandler.showSimpleAlert(null, Messages.getString(13), AlertType.ERROR);
				}
			}
			break;

		case 40:
			Log.debug("[Control.hideUpload] launchMode", this.launchMode);
			// Mode 1 leaves the app after hiding the upload, mode 2 returns to the previous
			// screen, and mode 0 is not expected here.
			switch (this.launchMode) {
			case 1:
				this.exitOrToBackground();
				break;
			case 2:
				this.goBack();
				break;
			default:
				throw new IllegalStateException();
			}
			break;
		case 43:
			final GalleryItem item2 = (GalleryItem) item;
			final UploadEntry entry3 = (UploadEntry) item2.getEntry();
			if (!this.uploadManager.remove(entry3)) {
				this.viewHandler.showSimpleAlert(null, Messages.getString(20), AlertType.ERROR);
			}
			break;
		case 44:
			
			final GalleryItem item3 = (GalleryItem) item;
			final UploadEntry entry4 = (UploadEntry) item3.getEntry();
			// Entries in state -10 or -5 do nothing, states 5, 9 and 10 show progress, and any
			// other state opens the edit form.
			switch (entry4.getState()) {
			case -10:
			case -5:
				break;
			case 5:
			case 9:
			case 10:
				this.showUploadProgress(entry4);
				break;
			default:
				this.openItemDetails(item3);
			}
			break;

		case 53:
			final UploadEntry entry5 = (UploadEntry) ((GalleryItem) item).getEntry();
			switch (entry5.getState()) {
			case 5:
			case 9:
			case 10:
				this.showUploadProgress(entry5);
				break;

			case -10:
			case -5:
				break;
			// Unlike case 44, an entry in state 0 is started here instead of being opened for
			// editing.
			case 0:
				this.startUpload(entry5);
				break;

			default:
				this.openItemDetails(item);
			}
			break;

		case 54:
			if (this.uploadWorker == null) {
				this.uploadWorker = new FlickrAuthHandler(this, this.accountStore.getSelectedAccount());
				new Thread(this.uploadWorker).start();
			}
			break;

		// After authentication the flag is dropped and the paused uploads resume.
		case 55:
			this.authPending = false;
			this.viewHandler.redisplay();
			this.uploadManager.resumeUploads();
			break;
		case 46:
			this.viewHandler.redisplay();
			break;

		case 47:
			final ServerProfile account2 = this.accountStore.getSelectedAccount();
			final String template = Messages.getString(59);
			// %U in the template is replaced by the account name, and confirming sends command 17,
			// which removes the account.
			final String noteText = TextFormatter.replace(new String[] { "%U", account2.getName() }, template);
			this.viewHandler.showConfirm(null, noteText, (short) 17, (short) 46);
			break;

		case 48:
			final Displayable previousView = this.viewHandler.peekPrevious();
			final RecordForm editForm = (RecordForm) this.viewHandler.peekView();
			boolean checkAll = true;
			// When the edit form was opened from a screen other than the photo list, an untouched
			// form just closes, and the change check below uses checkAll false. Launch mode 1
			// always asks before leaving.
			if (previousView != null && !(previousView instanceof PhotoListForm)) {
				if (editForm.isUnchanged(true)) {
					this.goBack();
					return;
				}
				checkAll = false;
			}
			if (this.launchMode == 1 || editForm.hasChanges(checkAll)) {
				this.viewHandler.showConfirm(null, Messages.getString(63), (short) 42, (short) 41);
			} else {
				this.goBack();
			}
			break;

		case 49:
			if (this.fileSelector != null) {
				this.fileSelector.refresh();
			}
			break;

		case 50:
			final SizeSelectForm sizeForm = (SizeSelectForm) this.viewHandler.peekView();
			final ServerProfile chosenAccount = sizeForm.getAccount();
			// After a successful save in launch mode 0 the app leaves; otherwise the view under
			// the size form is shown again.
			if (!this.accountStore.saveAccount(chosenAccount)) {
				this.viewHandler.showSimpleAlert(null, Messages.getString(2), AlertType.ERROR);
			} else if (this.launchMode == 0) {
				this.exitOrToBackground();
			} else {
				final Displayable returnView = this.viewHandler.popView();
				this.viewHandler.show(returnView, false);
			}
			break;

		case 41:
		case 42:
		case 51:
		case 52:
			this.handleConfirm(id);
			break;
		default:
			Log.error(new StringBuffer().append("[Control.handleAction] unsupported action: ").append(id).toString());
		}
	}

	private final void showAccountView() {
		this.showAccountChooser(true);
		this.returnToMain();
	}

	/**
	 * Commands 42 and 51 act on the form; 41 performs no action and only closes it; 52 only
	 * redisplays. Afterwards, mode 1 leaves the app (straight away when there is no message,
	 * otherwise through the alert's command 3), and other modes return to the view underneath.
	 */
	private void handleConfirm(short commandId) {
		short nextCommand = 46;
		String message = null;
		AlertType type = AlertType.CONFIRMATION;
		final Displayable currentView = this.viewHandler.peekView();

		if (currentView instanceof RecordForm) {
			final RecordForm form = (RecordForm) currentView;

			switch (commandId) {
			case 42:
				final UploadEntry entry = form.commit();
				// An entry without a server takes the currently selected account before it is
				// saved.
				if (entry.getServer() == null) {
					entry.setServer(this.accountStore.getSelectedAccount());
				}
				final String[] tags = entry.getAllTags();
				TagStore.getInstance().addTags(tags);

				if (this.uploadManager.update(entry)) {
					message = Messages.getString(62);
				} else {
					message = Messages.getString(64);
					type = AlertType.ERROR;
				}

				// The progress screen's pending count is refreshed because update may have changed
				// the queue.
				if (this.accountProgressView != null) {
					this.accountProgressView.setPendingCount(this.uploadManager.getPendingCount(this.accountStore.getSelectedAccount()));
				}
				break;
			}
		} else if (currentView instanceof VersionListForm) {
			final VersionListForm progressView = (VersionListForm) currentView;
			final UploadEntry entry = progressView.getModel();
			switch (commandId) {
			case 51:
				if (this.uploadManager.cancel(entry)) {
					message = Messages.getString(62);
				} else {
					message = Messages.getString(64);
					type = AlertType.ERROR;
				}
				break;

			case 52:
				this.viewHandler.redisplay();
				return;
			}

		}

		Displayable nextView = null;

		if (this.launchMode == 1) {
			if (message == null) {
				this.exitOrToBackground();
				return;
			}

			nextCommand = 3;
		} else {
			nextView = this.viewHandler.popView();
			// Returning to the photo list reloads its entries so that the edit or cancel is
			// visible.
			if (nextView instanceof PhotoListForm) {
				this.refreshAccountPage(nextView);
			}
		}

		if (message != null) {
			this.viewHandler.showAlert(null, message, type, nextCommand);
		} else {
			this.viewHandler.show(nextView, false);
		}
	}

	private final void refreshAccountPage(Displayable currentView) {
		final ServerProfile server = this.accountStore.getSelectedAccount();
		((PhotoListForm) currentView).setItems(this.uploadManager.getEntries(server));
	}

	/**
	 * entry must not be null. An entry with no files is refused with an alert. An entry without a
	 * server gets the selected account; when no account is selected this is only logged, and the
	 * entry is still queued.
	 */
	private boolean startUpload(UploadEntry entry) {
		if (entry == null) {
			throw new IllegalStateException();
		}

		String errMessage = null;
		final String[] tags = entry.getAllTags();
		TagStore.getInstance().addTags(tags);

		if (entry.getFilesTotal() == 0) {
			errMessage = Messages.getString(4);
		} else if (entry.getServer() == null) {
			final ServerProfile account;
			if ((account = this.accountStore.getSelectedAccount()) != null) {
				entry.setServer(account);
			} else {
				Log.error("[Control.startUpload] no account selected");
			}
		}

		if (errMessage == null && !this.uploadManager.enqueue(entry)) {
			errMessage = Messages.getString(64);
		}

		if (errMessage != null) {
			this.viewHandler.showSimpleAlert(null, errMessage, AlertType.ERROR);
			return false;
		} else {
			final Displayable currentView = this.viewHandler.peekView();
			// The editing form is removed before the progress view is pushed, unless the photo
			// list is on top.
			if (!(currentView instanceof PhotoListForm)) {
				this.viewHandler.popView();
			}

			this.showUploadProgress(entry);
			return true;
		}
	}

	private final void showUploadProgress(UploadEntry entry) {
		this.closeAccountPage(this.viewHandler.peekView());
		// The progress view is modal except when launched in mode 1 without background mode.
		final boolean modal = this.bgModeEnabled || this.launchMode != 1;
		final VersionListForm view = new VersionListForm(entry, modal);
		this.viewHandler.show(view, true);
		this.resumeAfterAuthError();
	}

	private final void releaseUploadTask() {
		this.fileSelector.close();
		this.fileSelector = null;
	}

	/**
	 * currentView is read before popping so that leaving the file browser can close its selector.
	 * Otherwise a returned photo list is reloaded first.
	 */
	private void goBack() {
		final Displayable currentView = this.viewHandler.peekView();
		final Displayable nextView = this.viewHandler.popView();
		if (currentView instanceof ProfileForm && this.fileSelector != null) {
			this.releaseUploadTask();
		} else if (nextView != null && nextView instanceof PhotoListForm) {
			this.refreshAccountPage(nextView);
		}

		if (nextView != null) {
			this.viewHandler.show(nextView, false);
			// Reaching a progress screen is the chance to show a waiting authentication error.
			this.resumeAfterAuthError();
		}
	}

	private void showFileBrowser() {
		final ProfileForm folders = new ProfileForm();
		// Any earlier selector is closed before it is replaced, so only one browser stays open.
		if (null != this.fileSelector) {
			this.fileSelector.close();
		}
		this.fileSelector = new FileBrowserControl(folders);
		this.fileSelector.open((String) null);
		this.viewHandler.show(folders, true);
	}

	private void openItemDetails(Item selectedTarget) {
		final Displayable currentView = this.viewHandler.peekView();
		UploadEntry currentTarget = null;
		if (selectedTarget != null && selectedTarget instanceof GalleryItem) {
			currentTarget = (UploadEntry) ((GalleryItem) selectedTarget).getEntry();
		}
		this.closeAccountPage(currentView);
		// Without a gallery item there is no entry to edit, so the file browser opens to start a
		// new one.
		if (currentTarget == null) {
			this.showFileBrowser();
		} else {
			this.viewHandler.show(new RecordForm(currentTarget), true);
		}
	}

	private static void closeAccountPage(Displayable currView) {
		if (currView instanceof PhotoListForm) {
			((PhotoListForm) currView).close();
		}
	}

	private void selectAccount(ServerProfile account) {
		this.accountStore.selectAccount(account);
		// Mode 0 opens the size settings for the account, and the third argument is true when at
		// most one account exists. Mode 1 opens the entry built from the launch files and clears
		// it so it is used once. Other modes show the account's upload progress.
		if (this.launchMode == 0) {
			final int[] sizes = Settings.getIntArrayProperty("ImageSizes", ',', new int[] { -1, -1 });
			final SizeSelectForm sizeView = new SizeSelectForm(account, sizes, this.accountStore.getAccountCount() <= 1);
			this.viewHandler.show(sizeView, true);
		} else if (this.launchMode == 1) {
			this.viewHandler.show(new RecordForm(this.pendingEntry), true);
			this.pendingEntry = null;
		} else {
			this.accountProgressView = new UploadProgressForm(account);
			this.accountProgressView.setPendingCount(this.uploadManager.getPendingCount(account));
			final UploadEntry entry = this.uploadManager.getCurrentEntry();
			if (entry != null) {
				this.updateProgress(entry);
			}

			this.viewHandler.show(this.accountProgressView, true);
			this.resumeAfterAuthError();
		}
	}

	private final void returnToMain() {
		this.viewHandler.show(new ViewCommand((short) 4), true);
	}

	private void sendLatestURIs(ServerProfile account) {
		// Sends the account URL through the local server, if both exist; the result is only
		// logged.
		if (this.server != null && account != null) {
			if (this.server.send(null, account.getUrl())) {
				Log.debug("[Control.sendLatestURIs] OK");
			} else {
				Log.debug("[Control.sendLatestURIs] FAILED");
			}

		}
	}

	/**
	 * Every exception is caught and logged, so a display problem never breaks the upload manager
	 * that calls back. While in the background, only an authentication failure (type 1, status -1)
	 * produces a message.
	 */
	public final synchronized void onProgress(byte type, byte status, UploadEntry entry) {
		try {
			if (this.bgHandler != null && !this.bgHandler.isDisplayActive()) {
				if (this.bgHandler != null && !this.bgHandler.isDisplayActive() && type == 1 && status == -1) {
					this.displayInterruptedNote(status, true);
				}
			} else {
				Displayable currentView = null;
				if (this.viewHandler != null) {
					currentView = this.viewHandler.peekView();
				}

				if (type == 1) {
					if (currentView != null && currentView instanceof VersionListForm) {
						final VersionListForm view = (VersionListForm) currentView;
						// A finished entry in state -10 that matches the shown progress view
						// produces a confirmation. Mode 1 then leaves through command 3, while
						// other modes first go back and then redisplay through command 46.
						if (entry.getState() == -10 && view.getModel().equals(entry)) {
							short command;
							if (this.launchMode == 1) {
								command = 3;
							} else {
								this.goBack();
								command = 46;
							}

							this.viewHandler.showAlert(null, Messages.getString(82), AlertType.CONFIRMATION, command);
							this.sendLatestURIs(entry.getServer());
						}
					}

					// Status -1 is an authentication failure, which is recorded in authPending,
					// and -2 is a communication failure; a note is shown only when a view is on
					// screen.
					if (currentView != null && (status == -1 || status == -2)) {
						if (status == -1) {
							this.authPending = true;
						}

						this.displayInterruptedNote(status, false);
					}

					if (this.accountProgressView != null) {
						this.accountProgressView.setPendingCount(this.uploadManager.getPendingCount(this.accountStore.getSelectedAccount()));
					}
				}

				if (this.accountProgressView != null) {
					this.updateProgress(entry);
				}

				// Progress is forwarded to the top view only when it listens for progress and the
				// display is active.
				if ((this.bgHandler == null || this.bgHandler.isDisplayActive()) && currentView instanceof ProgressListener) {
					final ProgressListener listener = (ProgressListener) currentView;
					listener.onProgress(type, status, entry);
				}
			}

			// The standby and status indicator helpers receive every event, in the foreground and
			// in the background.
			if (this.activeStandby != null) {
				this.activeStandby.onProgress(type, status, entry);
			}

			if (this.statusIndicator != null) {
				this.statusIndicator.onProgress(type, status, entry);
			}

			// In the background with ExitWhenFinished set, the last upload finishing ends the app.
			if (this.bgHandler != null && !this.bgHandler.isDisplayActive() && !this.uploadManager.hasPendingUploads() && this.isPropertyTrue("ExitWhenFinished")) {
				this.exitMidlet();
			}

		} catch (Exception ex) {
			Log.error("[Control.uploadProgress] failed", ex);
		}
	}

	private final void updateProgress(UploadEntry entry) {
		// Only states 9 and 10 report real progress; every other state sets -1.
		switch (entry.getState()) {
		case 9:
		case 10:
			this.accountProgressView.setProgress(entry.getProgress());
			break;
		default:
			this.accountProgressView.setProgress(-1);
		}
	}

	private final void displayInterruptedNote(byte status, boolean bgMode) {
		String text = null;
		Log.debug(new StringBuffer().append("[Control.displayInterruptedNote] bgMode=").append(bgMode).toString());
		// In the background, an authentication failure sets the flag and shows a note. In the
		// foreground it is shown at once on a progress screen, or kept in authPending until one
		// appears. Status -2 falls through to the default message.
		switch (status) {
		case -1:
			Log.debug("[Control.displayInterruptedNote] case UploadStatusListener.ERR_AUTHENTICATION");
			if (bgMode) {
				this.authPending = true;
				text = Notes.getString(41);
			} else if (!this.resumeAfterAuthError()) {
				this.authPending = true;
			}
			break;
		case -2:
			Log.debug("[Control.displayInterruptedNote] case UploadStatusListener.ERR_COMMUNICATION");
		default:
			Log.debug("[Control.displayInterruptedNote] case default");
			text = Messages.getString(39);
		}
		Log.debug(new StringBuffer().append("[Control.displayInterruptedNote] text=").append(text).toString());
		// In the foreground an authentication failure leaves text null, so the alert below is not
		// shown.
		if (text != null) {
			if (bgMode) {
				Log.debug("[Control.displayInterruptedNote] bgHandler.displayIdlePrompt(text)");
				this.bgHandler.showMessage(text);
			} else {
				Log.debug("[Control.displayInterruptedNote] viewHandler.displayNote(null, text, AlertType.ERROR)");
				this.viewHandler.showSimpleAlert(null, text, AlertType.ERROR);
			}

		}
	}

	// shows the pending authentication error once a progress view is on screen
	private final boolean resumeAfterAuthError() {
		Displayable currView;
		// The flag is cleared before the alert so it shows only once. When the top view is not a
		// progress view the flag stays set, and goBack, selectAccount and showUploadProgress try
		// again later.
		if (this.authPending && ((currView = this.viewHandler.peekView()) instanceof UploadProgressForm || currView instanceof UploadItemView)) {
			this.authPending = false;
			this.viewHandler.showErrorAlert(-1, 55, (short) 54, (short) 55);

			return true;
		} else {
			return false;
		}
	}

}
