/*
 * Loads a directory listing off the UI thread for a FileBrowserControl. Mode 0 opens newDir, mode
 * 1 goes back to the entry below the top of the path stack, and other modes reload the top entry.
 * It shows a progress alert, refills the file list through initListFor, and pushes or pops the
 * stack only on success. The owner's lock and its opening and cancel flags keep loads from
 * overlapping.
 */
package com.nokia.mid.appl.sa.upload;

import javax.microedition.lcdui.Item;

import unnamed.ViewHandler;

/**
 * a thread for loading a directory listing.
 */
final class UpdateThread extends Thread {

	private final FileBrowserControl owner;

	/**
	 * previous directory.
	 */
	private final String previousDir;

	/**
	 * load mode.
	 */
	private final int mode;

	/**
	 * directory to open.
	 */
	private final String newDir;
	
	UpdateThread(final FileBrowserControl fb, final int command, final String newDir, final String prevDir) {
		this.owner = fb;
		this.mode = command;
		this.newDir = newDir;
		this.previousDir = prevDir;
	}

	public final void run() {
		final String cwd;
		final String prev;
		// Returns early if a cancel is pending or another load is running; setting the flag inside
		// the lock stops two threads loading at once.
		synchronized (FileBrowserControl.getLock(owner)) {
			if (FileBrowserControl.isCancelRequested(owner)) {
				return;
			} else if (FileBrowserControl.isDirOpening(owner)) {
				return;
			}
			FileBrowserControl.setDirOpening(owner, true);
		}

	    switch (mode) {
	    case 0: // open
	    	FileBrowserControl.setLoadingPath(owner, newDir);
			cwd = newDir;
	    	prev = null;
	    	break;
	    case 1: // back
	        // Back needs at least two stack entries; the directory being left becomes prev for
	        // initListFor.
	        cwd = (String) FileBrowserControl.getPathStack(owner).elementAt(FileBrowserControl.getPathStack(owner).size()-2);
	        prev = (String) FileBrowserControl.getPathStack(owner).peek();
	        break;
	    default:
	    	cwd = (String) FileBrowserControl.getPathStack(owner).peek();
	    	prev = previousDir;
	    }
	    
	    FileBrowserControl.setCurrentDirectory(owner, cwd);
	    
		// An empty stack gives the alert cancel command 1, otherwise 49.
		final int cancelCommand = FileBrowserControl.getPathStack(owner).size() == 0 ? 1 : 49;
		final ViewHandler handler = ViewHandler.getInstance();
        handler.showProgressAlert(null, Messages.getString(51), (short)cancelCommand);

	    switch (mode) {
	    case 0:
	    	// Each mode tests the stack size it will have after a successful load, needing more
	    	// than one entry. For example, back from 3 entries leaves 2, so mode 1 tests size > 2.
	    	FileBrowserControl.getFileList(owner).setHasParent(FileBrowserControl.getPathStack(owner).size() > 0);
	    	break;
	    case 1:
	    	FileBrowserControl.getFileList(owner).setHasParent(FileBrowserControl.getPathStack(owner).size() > 2);
	    	break;
	    case 2:
	    	FileBrowserControl.getFileList(owner).setHasParent(FileBrowserControl.getPathStack(owner).size() > 1);
	    	break;
	    default:
	    }
	    FileBrowserControl.getFileList(owner).clearItems();
	    FileBrowserControl.getFileList(owner).resetFocus();
	    final Object[] loadResult = FileBrowserControl.initListFor(owner, prev);
	    final boolean success = ((Boolean) loadResult[1]).booleanValue();
		final Item selectItem = (Item) loadResult[0];
	    
	    if (success) {
	        switch (mode) {
	        case 0:
	        	FileBrowserControl.getPathStack(owner).push(cwd);
	            break;
	        case 1:
	        	FileBrowserControl.getPathStack(owner).pop();
	        	break;
	        default:
	        }
	    }
	    
	    // Falls back to a full redisplay when there is no item to select or focusing it fails.
	    if (selectItem == null || !handler.focusItem(selectItem)) {
            handler.redisplay();
	    }
	    
	    synchronized (FileBrowserControl.getLock(owner)) {
	    	FileBrowserControl.setDirOpening(owner, false);
	    	FileBrowserControl.getLock(owner).notifyAll();
	    	// A failed load sets the cancel flag, so later threads return early, and loadingPath
	    	// is kept.
	    	FileBrowserControl.setCancelRequested(owner, !success);
	    	if (!FileBrowserControl.isCancelRequested(owner))
	    		FileBrowserControl.setLoadingPath(owner, null);
	    }
	}

}
