package com.nokia.mid.appl.sa.upload.fgclient;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

import unnamed.AuthComm;
import unnamed.ConfigurationManager;
import unnamed.Credentials;
import unnamed.FeedParser;
import unnamed.HttpOperations;
import unnamed.ImageStateHandler;
import unnamed.Log;
import unnamed.ProviderInfo;
import unnamed.ServerConfig;
import unnamed.SettingsStore;
import unnamed.UploadForm;

/**
 * Thread handling the progress (open in browser, call back).
 */
final class FlickrAuthTask implements Runnable {

    /**
     * Reference to access other lazy objects.
     */
    private final UploadControl owner;

    /**
     * Account under configuration.
     */
    private ServerConfig account;

    /**
     * True if new account should be added to database.
     */
    private boolean newAccount;

    /**
     * True if the session has been cancelled.
     */
    private boolean cancelRequested;

    /**
     * True while the session may still be cancelled.
     */
    private boolean cancellable;

    /**
     * True if the main method isn't running.
     */
    private boolean idle;

    /**
     * Creates a new thread for a new account.
     * 
     * @param owner
     *            reference to lazy object access
     */
    FlickrAuthTask(UploadControl owner) {
        this(owner, null);
    }

    /**
     * Creates a new thread.
     * 
     * @param owner
     *            reference to lazy object access
     * @param account
     *            account instance in the model; null if it's a new account
     */
    FlickrAuthTask(UploadControl owner, ServerConfig account) {
        // A new account gets a fresh ServerConfig from SettingsStore.nextSeq(). newAccount later
        // decides between addAccount and updateAccount.
        this.owner = owner;
        // Computed from the parameter before it is replaced by the new ServerConfig.
        newAccount = account == null;
        if (account == null) {
            account = new ServerConfig(SettingsStore.nextSeq());
        }
        this.account = account;
        cancelRequested = false;
        cancellable = true;
        idle = true;
    }

    /**
     * Cancels the connection establishing procedure.
     * 
     * @return true if cancel took effect, false if the task is idle or can no
     *         longer be cancelled
     */
    synchronized final boolean cancel() {
        // Cancel takes effect only while run is active and before the last checkpoint clears
        // cancellable. It only sets a flag, and run checks that flag at fixed points and returns.
        if (!idle && cancellable) {
            Log.debug("[FlickrAuthHandler.cancel] cancelling connection progress "); //$NON-NLS-1$
            cancelRequested = true;
            UploadControl.getViewHandler(owner).redisplay();

            return true;
        } else {
            Log.debug("[FlickrAuthHandler.cancel] failed to cancel connection, canBeCancelled=" //$NON-NLS-1$
                    + cancellable);
            return false;
        }

    }

    /**
     * Opens a platform browser with provider login page.
     * 
     * @return true if platform browser was managed to initiated, false if
     *         launch failed for some reason
     */
    private final boolean openLoginUrl() {
        UploadControl.getViewHandler(owner).showProgressAlert(
            null,
            TextResources.getString(36),
            (short) 21);

        String url = AuthComm.createLoginLink(account);

        UploadControl.getViewHandler(owner).redisplay();

        // Checked after building the link, so a cancel made while the progress alert was shown
        // stops the browser launch.
        if (cancelRequested) {
            return false;
        }

        Log.debug("[FlickrAuthHandler.openLoginUrl] " + url); //$NON-NLS-1$

        try {
            // In MIDP, platformRequest returns true when the MIDlet must exit before the request
            // can be served. The launch still counts as successful.
            if (UploadControl.getApp(owner).platformRequest(url)) {
                owner.exitMidlet();
            }
            return true;
        } catch (ConnectionNotFoundException e) {
            Log.error("[FlickrAuthHandler] browser launch failed", e); //$NON-NLS-1$
            UploadControl.getViewHandler(owner).redisplay();
            return false;
        }
    }

    /**
     * Generates an unique name based on current account name by adding
     * successive numbers to the end of the name in parentheses.
     * 
     * @param oldLogin
     *            original state of any possible existing name
     */
    private final void makeNameUnique(String oldLogin) {
        // If the login is the same as before run started, it is kept as is, even if another
        // account uses it.
        if (oldLogin != null
                && oldLogin.equals(account.getLogin())) {
            return;
        }
        // Appends a number in parentheses until the selection model accepts the name for this
        // account's revision.
        int suffix = 1;
        String newName = account.getLogin();
        int revision = account.getRevision();
        while (!UploadControl.getSelectionModel(owner)
                .isNameAvailable(newName, revision)) {
            newName = newName + " (" + (suffix++) + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            account.setLogin(newName);
        }
        account.setLogin(newName);
    }

    /**
     * Steps in order: open the login page, wait until visible again, fetch the token, validate the
     * endpoint, then store the account. Cancel is checked between these steps.
     */
    public void run() {
        idle = false;
        cancellable = true;

        // The login from before the token is applied, so makeNameUnique can tell whether the name
        // changed.
        String oldLogin = account.getLogin();

        try {
            UploadControl.getViewHandler(owner).redisplay();

            // A launch that failed because of cancel shows no error alert.
            if (!openLoginUrl()) {
                if (!cancelRequested) {
                    UploadControl.getViewHandler(owner).showTimedAlert(
                        null,
                        TextResources.getString(53),
                        AlertType.ERROR);
                }
                idle = true;
                return;
            }

            // wait until the application is visible again after the browser
            Displayable view = UploadControl.getViewHandler(owner).currentView();
            // With a background handler, waitForShow waits until the view is shown. Without
            // one, isShown is polled once a second.
            if (UploadControl.getBgHandler(owner) != null)
            {
            UploadControl.getBgHandler(owner).waitForShow(view);
            }
            else
            {
                Log.debug("[FlickrAccountAdder] emulator workaround - poll visibility"); //$NON-NLS-1$

                while (!view.isShown()) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ignore) {
                    }
                }

                Log.debug("[FlickrAccountAdder] emulator workaround - back to visibility"); //$NON-NLS-1$
            }

            Credentials token;

            // exits now if user cancelled the session
            synchronized (this) {
                // Checked under the same monitor as cancel(), so a cancel cannot slip in between
                // this check and the progress alert.
                if (cancelRequested) {
                    return;
                }
                UploadControl.getViewHandler(owner).showProgressAlert(
                    null,
                    TextResources.getString(36),
                    (short) 21);
                token = null;
            }

            try {
                // An IOException leaves token null and the flow continues.
                token = AuthComm.fetchToken(AuthComm.getFrob());
            } catch (IOException ex) {
                Log.debug("[FlickrAuthHandler.run] getToken(): " + ex); //$NON-NLS-1$
            }

            // The frob is cleared whether or not a token was obtained.
            AuthComm.setFrob(null);

            synchronized (this) {
                if (cancelRequested) {
                    return;
                }
            }
            // A null token leaves login and password as they were. Validation then runs with the
            // existing password, and fails with status -1 if that is null.
            if (token == null) {
                Log.debug("[FlickrAuthHandler.run] token=null!"); //$NON-NLS-1$
            } else {
                account.setLogin(token.getUsername());
                account.setToken(token.getToken());
            }

            makeNameUnique(oldLogin);

            String message = null;
            int status = 0;
            FeedParser storageRoot = null;
            // Any missing piece (password, manager, configuration, endpoint path, service
            // document) gives a null result and status -1. An IOException gives status -2.
            try {
                // validate the account against the configured endpoint
                ServerConfig target;
                FeedParser result;
                if ((target = account) == null) {
                    Log.debug("[UploadHandler.validateAccount] account=null!"); //$NON-NLS-1$
                    result = null;
                } else {
                    String pwd;
                    if ((pwd = target.getToken()) == null) {
                        Log.debug("[UploadHandler.validateAccount] pwd=null!"); //$NON-NLS-1$
                        result = null;
                    } else {
                        ConfigurationManager manager;
                        if ((manager = ConfigurationManager.getInstance()) == null) {
                            Log.debug("[UploadHandler.validateAccount] cfgManager=null!"); //$NON-NLS-1$
                            result = null;
                        } else {
                            ProviderInfo config;
                            if ((config = manager.getConfiguration()) == null) {
                                Log.debug("[UploadHandler.validateAccount] cfg=null!"); //$NON-NLS-1$
                                result = null;
                            } else {
                                String endpointPath;
                                if ((endpointPath = config.getEndpointPath()) != null
                                        && endpointPath.length() != 0) {
                                    // Stored on the account before fetching, so it is kept even if
                                    // the fetch fails.
                                    target.setEndpointPath(endpointPath);
                                    FeedParser serviceDocument;
                                    if ((serviceDocument =
                                            HttpOperations.getServiceDocument(endpointPath, pwd)) == null) {
                                        Log.error("[UploadHandler.validateAccount] no service document - abort!"); //$NON-NLS-1$
                                    }
                                    result = serviceDocument;
                                } else {
                                    Log.debug("[UploadHandler.validateAccount] endpointPath=null!"); //$NON-NLS-1$
                                    result = null;
                                }
                            }
                        }
                    }
                }
                storageRoot = result;
                if (result == null) {
                    status = -1;
                }
            } catch (IOException e) {
                status = -2;
            }

            // This is the last cancel point. After it the result is applied and cancel() returns
            // false.
            synchronized (this) {
                if (cancelRequested) {
                    return;
                }

                // no cancelling from now on
                cancellable = false;
            }

            if (status != 0) {
                Log.debug("[FlickrAuthHandler.run] status=" + status); //$NON-NLS-1$
                // -1 shows the authentication text (52). Any other nonzero status shows the
                // communication text (53).
                switch (status) {
                    case -1:
                        Log.debug("[FlickrAuthHandler.run] case UploadStatusListener.ERR_AUTHENTICATION"); //$NON-NLS-1$
                        message =
                                TextResources
                                        .getString(52);
                        break;

                    default:
                        Log.debug("[FlickrAuthHandler.run] case UploadStatusListener.ERR_COMMUNICATION"); //$NON-NLS-1$
                        message =
                                TextResources
                                        .getString(53);
                        break;
                }
            } else {
                // Status 0 means storageRoot was non-null.
                account.setCallbackUrl(storageRoot.getCollection());
                account.setStoragePath(storageRoot.getLink());
                account.setTimestamp(System.currentTimeMillis());

                // either add or replace the account, depending on user intent
                boolean success =
                        newAccount ? UploadControl.getSelectionModel(owner).addAccount(account)
                                : UploadControl.getSelectionModel(owner).updateAccount(account);
                // A failed add or update shows text 21 and leaves the view stack untouched.
                if (!success) {
                    message =
                            TextResources
                                    .getString(21);
                } else {
                    UploadControl.sendLatestUrisOf(owner, account);
                }
            }

            if (message != null) {
                Log.debug("[FlickrAuthHandler.run] displayNote, errMsg=" + message); //$NON-NLS-1$
                UploadControl.getViewHandler(owner).showTimedAlert(null, message, AlertType.ERROR);
            } else {
                // The popped view decides the follow-up. The upload form and image state views
                // save the selection and redraw, and any other view selects the account through
                // the owner.
                Displayable poppedView = UploadControl.getViewHandler(owner).popView();

                if (poppedView instanceof UploadForm
                    || poppedView instanceof ImageStateHandler) {
                    // update account selection in database
                    UploadControl.getSelectionModel(owner).updateAccount(account);
                    if (UploadControl.getStatusView(owner) != null) {
                    	UploadControl.getStatusView(owner).refresh(account, UploadControl.getUploadQueue(owner).countEntries(account));
                    }

                    UploadControl.getViewHandler(owner).redisplay();
                } else {
                    UploadControl.selectAccountOf(owner, account);
                }
            }
        } finally {
            // mark not busy
            idle = true;

            // The finally block runs on every exit, including early returns after cancel, so idle
            // is reset and the owner drops its reference to this task.
            UploadControl.clearAuthTask(owner, null);
        }
    }
}
