package com.nokia.mid.appl.sa.upload.fgclient;

import java.util.Vector;

import unnamed.SerializableUtils;
import unnamed.ServerConfig;

/**
 * Stores list of available account settings (configs).
 * Also manages the currently selected account.
 * Loads accounts into memory from files.
 */
public final class AccountStore {
	//
	// Interface for the rest of the application
	//
	
	/**
	 * Returns the singleton instance, after loading account configs from persistent store.
	 */
	public static AccountStore getInstance() {
		// Only one instance may exist at a time: a second call before release() throws
		// IllegalStateException, so callers must keep the returned reference.
		if (instance != null) {
			throw new IllegalStateException();
		}
		instance = new AccountStore();

		instance.loadAccounts();
		return instance;
	}
	
	/**
	 * Releases the account list and the singleton instance.
	 */
	public final synchronized void release() {
		accounts = null;
		instance = null;
	}

	/**
	 * Sets the selected accounts (from within the accounts list)
	 */
	public final synchronized void setSelected(ServerConfig selectedItem) {
		if (selectedItem == null) {
			selectedIndex = -1;
		}
		else { // validate the given account and change selected index
			// Looks up by revision only, so another instance with the same revision selects the
			// stored entry. An unknown revision throws and keeps the old selection.
			int index = indexOf(selectedItem.getRevision(), null);
			
			if (index != -1) {
				selectedIndex = index;
			} else {
				throw new IllegalArgumentException();
			}
		}
	}

	public final synchronized ServerConfig getSelected() {
		if (selectedIndex == -1) { // none is selected
			return null;
		}
		
		// selectedIndex is a position in accounts; add and remove clear it first so it never
		// points at a shifted element.
		return (ServerConfig) accounts.elementAt(selectedIndex);
	}

	// load accounts from persistent storage

	private synchronized void loadAccounts() {
		Vector loaded = new Vector();
		
		if (SerializableUtils.loadObjects(FILENAME_STORE_ACCOUNTS, loaded, 
				(accountClass == null) ? (accountClass = classForName("unnamed.ServerConfig")) : accountClass
		)) {
			// The list is replaced only when the read succeeds; on failure the in-memory list
			// stays as it was.
			accounts = loaded;
		} // else keep the old list of accounts
	}

	// saveAccounts
	// @return success ?
	
	private boolean saveAccounts() {
		if (!SerializableUtils.saveObjects(FILENAME_STORE_ACCOUNTS, accounts)) {
			// After a failed write the list is re-read from the file. Callers still undo their own
			// change, since that read can fail too and leave the edited list in place.
			loadAccounts(); // reload the stored list to discard the unsaved change
			return false;
		}
		return true;
	}
	
	/**
	 * Checks if the given name can be assigned for the account with given revision number.
	 * (the name may remain unchanged)
	 * 
	 * @param name
	 * @param asForAccount revision number of the account involved
	 */
	public final synchronized boolean isNameAvailable(String name, int asForAccount) {
		// check other accounts
		for (int i = 0; i < accounts.size(); i++) {
			ServerConfig config = (ServerConfig) accounts.elementAt(i);
			
			// Logins compare case-insensitively; the account with the given revision is skipped so
			// it may keep its own name.
			if ((config.getRevision() != asForAccount) && config.getLogin().equalsIgnoreCase(name)) {
				return false;
			}
		}
		return true;
	}

	// addAccount
	// @param account account details

	public final synchronized boolean addAccount(ServerConfig account) {
		setSelected(null); // clear selection
		accounts.addElement(account);
		boolean res = saveAccounts();
		
		if (!res) { // undo add
			// Dropped only if still there, as the reload in saveAccounts may have dropped it.
			accounts.removeElement(account);
		}
		return res;
	}

	// indexOf
	// @param revision_number the identifier of the account
	// @param equalTo_or_null optional. if not null, locates this configuration instance for sure, if exists
	// @return index; -1 if not found

	private final int indexOf(int revision_number, ServerConfig equalTo_or_null) {
		if (equalTo_or_null != null) {
			revision_number = equalTo_or_null.getRevision();
		}

		for (int i = 0; i < accounts.size(); i++) {
			ServerConfig config = (ServerConfig) accounts.elementAt(i);
			
			// For a given instance, an identity match or the first entry with its revision is
			// returned, whichever comes first in the list.
			if (((equalTo_or_null != null) && (config == equalTo_or_null)) || (config.getRevision() == revision_number)) {
				return i;
			}
		}

		return -1;
	}
	
	// updateAccount
	// update the existing account entry and save the new data
	// @return true if the update was made
	
	public final synchronized boolean updateAccount(ServerConfig account) {
		int whichIndex = indexOf(account.getRevision(), account);
		
		if (whichIndex != -1) {
			ServerConfig oldValues = (ServerConfig) accounts.elementAt(whichIndex);
			
			// The new object sits in the list only for the write. The stored instance is then put
			// back so references held elsewhere stay valid, and its fields change only if saving
			// worked.
			accounts.setElementAt(account, whichIndex);
			boolean success = saveAccounts();
			// restore the original instance; it is updated in place below
			accounts.setElementAt(oldValues, whichIndex);

			if (success) { // perform the update in-memory
				oldValues.copyFrom(account);
			}
			return success;
		}
		return false; // account isn't in the list
	}

	// removeAccount
	// (remove also from persistent storage)
	// @param account account details

	public final synchronized boolean removeAccount(ServerConfig account) {
		setSelected(null); // clear so we don't have to care about changing selected index
		int whichIndex = indexOf(account.getRevision(), account);
		
		if (whichIndex != -1) {
			Object removed = accounts.elementAt(whichIndex);
			accounts.removeElementAt(whichIndex);
			
			boolean result = saveAccounts();
			if (!result) {
				// Reinserting at the same index restores the original order after a failed save,
				// unless the reload in saveAccounts has put the account back already.
				if (indexOf(account.getRevision(), null) == -1) {
					accounts.insertElementAt(removed, whichIndex);
				}
				setSelected(account);
			}
			return result;
		}
		return false;
	}

	// getAccountCount
	public final synchronized int getAccountCount() {
		return accounts.size();
	}

	// getAccounts
	// return cloned list of all accounts

	public final synchronized ServerConfig[] getAccounts() {
		ServerConfig[] accountArray = new ServerConfig[accounts.size()];
		// A new array is built on each call, so changing it leaves the list intact; the
		// ServerConfig objects themselves are shared.
		accounts.copyInto(accountArray);
		return accountArray;
	}
	
	//
	// Internals
	//
	
	private AccountStore() {
		accounts = new Vector();
	}

	private static AccountStore instance;
	
	// where the accounts are saved
    private final static String FILENAME_STORE_ACCOUNTS = "accounts.dat";

	private Vector accounts; // contents: ServerConfig
    private int selectedIndex = -1; // pointer to currently selected service
    
    private static Class accountClass;
	private static Class classForName(String className) {
        try {
			return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
        	// A missing class surfaces as an unchecked error, so callers need no checked-exception
        	// handling.
        	throw new NoClassDefFoundError(cnfe.getMessage());
        }
	}
}
