/*
 * Orders upload entries by state, highest first, so a RecordSorter brings the entry with the
 * largest state to the front, where getActiveEntry reads it.
 */
package com.nokia.mid.appl.sa.upload.bgserver;

import unnamed.KeyComparator;
import unnamed.UploadEntry;
import unnamed.RecordCursor;

final class EntryStateComparator implements KeyComparator {
	public final int compareKeys( Object first, Object second ){
		Integer firstState = (Integer)first;
		Integer secondState = (Integer)second;
		
		return secondState.intValue() - firstState.intValue(); 
	} 
	
	public final Object extractKey( RecordCursor rec ){
		// extract the priority from the record
		UploadEntry entry = (UploadEntry)(rec );
		return new Integer( entry.getState() );
	}
}
