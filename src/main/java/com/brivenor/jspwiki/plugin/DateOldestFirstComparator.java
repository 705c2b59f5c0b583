package com.brivenor.jspwiki.plugin;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by last-modified time, oldest first. Files that are missing or unreadable report 0
 * from lastModified and so sort first.
 */
public class DateOldestFirstComparator implements Comparator<File>
{

	/**
	 * Compare two File objects, so that older files are first.
	 * Returns 1 if f1 is younger than (after) f2, 0 if f1=f2, and -1 if
	 * f1 is older (before) f2. Stand-alone simple version: no tie breaks.
	 */
	@Override
	public int compare(File f1, File f2) {
		long f1_Date= f1.lastModified();
		long f2_Date= f2.lastModified();

		// Now calculate the actual difference:
		long difference= f1_Date - f2_Date;

		// Set the result if we know ultimately whether we are younger or older:
		int result= 0;
		// The sign of the long difference is mapped to -1, 0 or 1 rather than cast to int, because
		// a cast could flip the sign for differences beyond the int range.
		if (difference > 0l) {
			result= 1;
		} else if (difference < 0l) {
			result= -1;
		}

		return result;
	}
	
	/**
	 * The comparator holds no state, so every instance equals every other.
	 */
	@Override
	public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof DateOldestFirstComparator))
            return false;
        return true;
    }
	
}
