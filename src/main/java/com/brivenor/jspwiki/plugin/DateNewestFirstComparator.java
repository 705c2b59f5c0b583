package com.brivenor.jspwiki.plugin;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by last-modified time, newest first: the oldest-first order reversed, so files that
 * are missing or unreadable report 0 from lastModified and sort last.
 */
public class DateNewestFirstComparator implements Comparator<File>
{
	private final DateOldestFirstComparator oldestFirst= new DateOldestFirstComparator();

	/**
	 * Compare two File objects, so that younger files are first.
	 * Returns -1 if f1 is younger than (after) f2, 0 if f1=f2, and 1 if
	 * f1 is older (before) f2.
	 */
	@Override
	public int compare(File f1, File f2) {
		return oldestFirst.compare(f2, f1);
	}
}
