package com.nokia.mid.appl.sa.upload.bgserver;

import unnamed.KeyComparator;
import unnamed.UploadEntry;
import unnamed.RecordCursor;

final class EntryStateComparator implements KeyComparator {
	public final int compareKeys( Object first, Object second ){
		Integer c1 = (Integer)(first );
		Integer c2 = (Integer)(second );
		
		// Second minus first gives descending order. Comparing states 10 and 5 gives -5, so 10
		// sorts first.
		return c2.intValue() - c1.intValue(); 
	} 
	
	public final Object extractKey( RecordCursor rec ){
		// extract the priority from the record
		UploadEntry entry = (UploadEntry)(rec );
		Integer priority = new Integer( entry.getState() );
		return priority;
	}
}
