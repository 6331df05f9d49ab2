package com.nokia.mid.appl.sa.upload;

import java.util.Vector;

import unnamed.aj;
import unnamed.StreamUtil;

/**
 * Object that manages an account setup.
 */
public final class AccountStore {

    /** The singleton instance of thie class. */
    private static AccountStore instance;

    /** Persisted list of account settings. */
    private Vector accounts;

    /**  Index of the currently selected account, or "-1" when nothing is selected. */
    private int selectedIndex = -1;

    private static Class accountClass;

    /**
     * Creates static instance of <code>AccountStore</code> class.
     *
     * @return an instance of this class.
     * @throws IllegalStateException if an instance of this class has already
     * been created.
     */
    public static AccountStore createInstance() {
        if (instance != null) {
            throw new IllegalStateException();
        }
        instance = new AccountStore();
        instance.loadAccounts();
        return instance;
    }

    /**
     * Gets an instance of this singleton class.
     *
     * @return a resolved instance of this class.
     */
    public static AccountStore getInstance() {
        return instance;
    }

    /**
     * Standard constructor.
     */
    private AccountStore() {
        accounts = new Vector();
    }

    /**
     * Releases internal references of this instance.
     */
    public final synchronized void release() {
        accounts = null;
        instance = null;
    }

    /**
     * Selects account for use.
     *
     * @param account the account to be used, or <code>null</code> to clear the selection
     * @throws IllegalArgumentException if the given account was not handled by this store
     */
    public final synchronized void selectAccount(aj account) {
        if (account == null) {
            selectedIndex = -1;
            return;
        }
        int idx = findIndex(account.getId(), null);
        if (idx == -1) {
            throw new IllegalArgumentException();
        }
        selectedIndex = idx;
    }

    /**
     * Gets current selected account.
     *
     * @return a currently selected account, or <code>null</code> of no accounts have been selected
     */
    public final synchronized aj getSelectedAccount() {
        return (selectedIndex == -1 ? null : (aj) accounts.elementAt(selectedIndex));
    }

    /** Loads accounts from storage; keeps the current list if reading fails. */
    private synchronized void loadAccounts() {
        Vector data = new Vector();
        if (StreamUtil.readVector("accounts.dat", data, (accountClass != null ? accountClass : (accountClass = classForName("aj"))))) {
            accounts = data;
        }
    }

    /** Saves accounts into storage. If save fails, fallback to loaded values. */
    private boolean saveAccounts() {
        if (!StreamUtil.writeVector("accounts.dat", accounts)) {
            // save failed, restore data
            loadAccounts();
            return false;
        }
        return true;
    }

    /**
     * Checks that given user name is not already being used by other account.
     *
     * @param login check if the given username is already being used.
     * @param except the ID of an account that should not be taken into account
     * @return <code>true</code> if the name is not taken
     */
    public final synchronized boolean isAccountNameFree(String login, int except) {
        for (int i = 0; i < accounts.size(); i++) {
            aj acc = (aj) accounts.elementAt(i);
            if ((acc.getId() != except) && acc.getLogin().equalsIgnoreCase(login)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the selection, adds a new account into the model and persists it into the storage.
     *
     * @param account the account to be added into store
     * @return <code>true</code> if the account was successfully saved into storage
     */
    public final synchronized boolean addAccount(aj account) {
        selectAccount(null);
        accounts.addElement(account);
        boolean saved = saveAccounts();
        if (!saved) {
            // the reload in saveAccounts may have dropped it already
            accounts.removeElement(account);
        }
        return saved;
    }

    /**
     * Finds account with given ID.
     *
     * @param id the Uplaod ID to search with
     * @return account with given Upload ID, or <code>null</code> if not found
     */
    public final synchronized aj getAccountById(int id) {
        int idx = findIndex(id, null);
        if (idx != -1) {
            return (aj) accounts.elementAt(idx);
        }
        return null;
    }

    /**
     * Finds the index of given account.
     *
     * @param id the Upload integer ID to search with (if <code>account</code> param is <code>null</code>)
     * @param account the account to search for, or <code>null</code>
     *            to search with ID param
     */
    private final int findIndex(int id, aj account) {
        if (account != null) {
            id = account.getId();
        }
        for (int i = 0; i < accounts.size(); i++) {
            aj acc = (aj) accounts.elementAt(i);
            if ((account != null && acc == account) || acc.getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces an existing account.
     *
     * @param account the account to be written into permanent storage
     * @return <code>true</code> if the account was successfully saved into storage
     */
    public final synchronized boolean replaceAccount(aj account) {
        int idx = findIndex(account.getId(), account);
        if (idx != -1) {
            // backup the old account
            aj backup = (aj) accounts.elementAt(idx);
            // try to store the new account
            accounts.setElementAt(account, idx);
            boolean saved = saveAccounts();
            // put the old instance back and update it if the save was successful
            accounts.setElementAt(backup, idx);
            if (saved) {
                backup.copyFrom(account);
            }
            return saved;

        } else {
            return false;
        }
    }

    /**
     * Removes an account.
     *
     * @param account remove the given account from this store
     * @return <code>true</code> if the account was successfully saved into storage
     */
    public final synchronized boolean removeAccount(aj account) {
        selectAccount(null);
        int idx = findIndex(account.getId(), account);
        if (idx != -1) {
            Object backup = accounts.elementAt(idx);
            accounts.removeElementAt(idx);
            boolean saved = saveAccounts();
            if (!saved) {
                // the reload in saveAccounts may have put it back already
                if (findIndex(account.getId(), null) == -1) {
                    accounts.insertElementAt(backup, idx);
                }
                selectAccount(account);
            }
            return saved;
        } else {
            return false;
        }
    }

    /**
     * Gets the number of accounts in this object.
     *
     * @return the count of accounts available
     */
    public final synchronized int getAccountCount() {
        return accounts.size();
    }

    /**
     * Gets all accounts in this object.
     *
     * @return all accounts stored in this object
     */
    public final synchronized aj[] getAccounts() {
        aj[] array = new aj[accounts.size()];
        accounts.copyInto(array);
        return array;
    }

    /**
     * Resolves a class by name.
     *
     * @param className name of the class that was not supposed to be missing
     * @return <code>Class</code> resolved
     * @throws NoClassDefFoundError thrown if class is absent
     */
    private static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
