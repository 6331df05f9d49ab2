package com.nokia.mid.appl.sa.upload;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

import unnamed.AppPreferences;
import unnamed.AtomEntryParser;
import unnamed.AuthCommunicator;
import unnamed.HttpOperations;
import unnamed.ProviderDescriptor;
import unnamed.aj;
import unnamed.Settings;
import unnamed.TokenResponse;
import unnamed.UploadItemView;
import unnamed.UploadProgressForm;
import unnamed.Log;

/** Handles the Flickr authentication flow. */
final class FlickrAuthHandler implements Runnable {

    /** <code>true</code> if this worker is not doing anything. */
    private boolean idle;

    /** <code>true</code> if the login has been cancelled. */
    private boolean cancelled;

    /** <code>false</code> if authentication has finished. */
    private boolean pending;

    /** The account in question. */
    private aj account;

    /** Are we dealing with a new account? */
    private boolean isNewAccount;

    private final UploadControl controller;

    /**
     * Creates a Flickr authentication worker for a new account.
     *
     * @param uploadControl the controller
     */
    FlickrAuthHandler(UploadControl uploadControl) {
        this(uploadControl, null);
    }

    /**
     * Creates a Flickr authentication worker.
     *
     * @param existing re-authenticate this account, or <code>null</code> to enter a new account.
     */
    FlickrAuthHandler(UploadControl uploadControl, aj existing) {
        controller = uploadControl;
        isNewAccount = (existing == null);
        if (existing == null) {
            existing = new aj(Settings.nextUploadId());
        }
        account = existing;
        cancelled = false;
        pending = true;
        idle = true;
    }

    /**
     * Cancels the authentication flow.
     *
     * @return <code>true</code> if the flow was cancelled, <code>false</code> if it is not running or has finished.
     */
    final synchronized boolean cancel() {
        if (idle || (!pending)) {
            return false;
        }
        cancelled = true;
        UploadControl.getViewHandler(controller).hideProgress();
        return true;
    }

    /**
     * Opens the login page for the account in the browser.
     *
     * @return <code>true</code> if the browser was launched, <code>false</code> if the action was cancelled
     * or     the browser launch failed.
     */
    private final boolean openLoginUrl() {
        UploadControl.getViewHandler(controller).showStatus(null, Messages.getString(17), (short) 21);
        String loginLink = AuthCommunicator.createLoginLink(account);
        UploadControl.getViewHandler(controller).hideProgress();
        if (cancelled) {
            return false;
        }
        Log.debug("[FlickrAuthHandler.openLoginUrl] " + loginLink);
        try {
            if (UploadControl.getApp(controller).platformRequest(loginLink)) {
                controller.exitMidlet();
            }
            return true;
        } catch (ConnectionNotFoundException cnfe) {
            Log.error("[FlickrAuthHandler] browser launch failed", cnfe);
            UploadControl.getViewHandler(controller).hideProgress();
            return false;
        }
    }

    /**
     * Adds a numbered suffix to the login name until no other account uses it.
     *
     * @param originalName the login name before authentication
     */
    private final void ensureUniqueName(String originalName) {
        // make sure we don't confuse two accounts with same user name
        if ((originalName == null) || (!originalName.equals(account.getLogin()))) {
            String username = account.getLogin();
            int tries = 1;
            int accountId = account.getId();
            while (!UploadControl.getAccountStore(controller).isAccountNameFree(username,accountId)) {
                // current user name is taken, try adding suffix "username (1)", etc.
                username = new StringBuffer().append(username).append(" (").append(tries++).append(")").toString();
                account.setLogin(username);
            }
            account.setLogin(username);
        }
    }

    /** Runs the authentication flow. */
    public final void run() {
        idle = false;
        String originalName = account.getLogin();
        try {
            // start Flickr auth flow
            UploadControl.getViewHandler(controller).hideProgress();
            if (!openLoginUrl()) {
                return;
            }

            // get Bg handler and pass display handle
            Displayable displayable = UploadControl.getViewHandler(controller).getDisplayable();
            if (UploadControl.getBgHandler(controller) != null) {
                UploadControl.getBgHandler(controller).setDisplayable(displayable);
            } else {
                // no handler available: poll until the display is visible again
                Log.debug("[FlickrAccountAdder] emulator workaround - poll visibility");
                while (!displayable.isShown()) {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ie) { }
                }
                Log.debug("[FlickrAccountAdder] emulator workaround - back to visibility");
            }

            // check if there is a cancel request, to avoid new requests in the same thread
            TokenResponse response = null;
            synchronized (this) {
                if (cancelled) {
                    return;
                }
                UploadControl.getViewHandler(controller).showStatus(null, Messages.getString(17), (short) 21);
            }
            try {
                response = AuthCommunicator.fetchToken(AuthCommunicator.getCachedFrob());
            } catch (IOException ioe) {
                Log.debug("[FlickrAuthHandler.run] getToken(): " + ioe);
                // leave response as null
            }
            AuthCommunicator.clearCachedFrob(null);

            // check if there is a cancel request, to avoid new requests in the same thread
            synchronized (this) {
                if (cancelled) {
                    return;
                }
            }
            // get the token as the account password
            if (response == null) {
                Log.debug("[FlickrAuthHandler.run] token=null!");
            } else {
                account.setLogin(response.getUsername() );
                account.setPasswd(response.getToken());
            }
            // try to fix collisions between account names
            ensureUniqueName(originalName);
            String errMsg = null;

            // -- validate the account: 0 = ok, -1 = authentication failed, -2 = communication failed
            int status = 0;
            AtomEntryParser serviceDocument = null;
            try {
                AtomEntryParser serviceDoc;
                if (account == null) {
                    Log.debug("[UploadHandler.validateAccount] account=null!");
                    serviceDoc = null;
                } else {
                    String passwd;
                    if ((passwd = account.getPasswd()) == null) {
                        Log.debug("[UploadHandler.validateAccount] pwd=null!");
                        serviceDoc = null;
                    } else {
                        AppPreferences cfgManager;
                        if ((cfgManager = AppPreferences.getInstance()) == null) {
                            Log.debug("[UploadHandler.validateAccount] cfgManager=null!");
                            serviceDoc = null;
                        } else {
                            ProviderDescriptor cfg;
                            if ((cfg = cfgManager.getProvider()) == null) {
                                Log.debug("[UploadHandler.validateAccount] cfg=null!");
                                serviceDoc = null;
                            } else {
                                String endpointPath;
                                if ((endpointPath = cfg.getEndpointPath()) != null && endpointPath.length() != 0) {
                                    account.setEndpoint(endpointPath);
                                    AtomEntryParser fetched;
                                    if ((fetched = HttpOperations.fetchServiceDocument(endpointPath, passwd)) == null) {
                                        Log.error("[UploadHandler.validateAccount] no service document - abort!");
                                    }
                                    serviceDoc = fetched;
                                } else {
                                    Log.debug("[UploadHandler.validateAccount] endpointPath=null!");
                                    serviceDoc = null;
                                }
                            }
                        }
                    }
                }
                serviceDocument = serviceDoc;
                if (serviceDoc == null) {
                    status = -1;
                }
            } catch (IOException ioe) {
                status = -2;
            }
            synchronized (this) {
                if (cancelled) {
                    return;
                }
                pending = false;
            }
            if (status != 0) {
                Log.debug("[FlickrAuthHandler.run] status=" + status);
                switch (status) {
                    case -1:
                        Log.debug("[FlickrAuthHandler.run] case UploadStatusListener.ERR_AUTHENTICATION");
                        errMsg = Messages.getString(35);
                        break;
                    default:
                        Log.debug("[FlickrAuthHandler.run] case UploadStatusListener.ERR_COMMUNICATION");
                        errMsg = Messages.getString(36);
                        break;
                }
            } else {
                // auth succesful, persist it
                account.setBaseUrl(serviceDocument.getCollection());
                account.setLabel(serviceDocument.getLink());
                account.setTimestamp(System.currentTimeMillis());
                boolean saved;
                // add/replace the account into permanent storage
                if (isNewAccount) {
                    saved = UploadControl.getAccountStore(controller).addAccount(account);
                } else {
                    saved = UploadControl.getAccountStore(controller).replaceAccount(account);
                }
                if (saved) {
                    UploadControl.invokeSendLatestURIs(controller, account);
                } else {
                    errMsg = Messages.getString(2);
                }
            }
            if (errMsg != null) {
                Log.debug("[FlickrAuthHandler.run] displayNote, errMsg=" + errMsg);
                UploadControl.getViewHandler(controller).showAlert(null, errMsg, AlertType.ERROR);
            } else {
                // auth was succesful, select the account
                Displayable d = UploadControl.getViewHandler(controller).getCurrentDisplayable();
                if (d instanceof UploadProgressForm || d instanceof UploadItemView) {
                    UploadControl.getAccountStore(controller).selectAccount(account);
                    if (UploadControl.getStatusView(controller) != null) {
                        UploadControl.getStatusView(controller).updateSummary(account,UploadControl.getUploadManager(controller).findAccountIndex(account));
                    }
                    UploadControl.getViewHandler(controller).hideProgress();
                } else {
                    UploadControl.invokeSelectAccount(controller, account);
                }
            }
        } finally {
            idle = true;
            UploadControl.clearUploadWorker(controller, null);
        }
    }
}
