/*
 * Checks the collection level manager against real folders built under a JUnit temporary folder.
 * It covers which subfolders and images one level lists, how a child level derives its offsets,
 * wiki name and title from its parent, and how sort method names map to the shared comparators.
 */
package com.brivenor.jspwiki.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CollectionLevelManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void hiddenCvsAndRegisteredFoldersAreNotListed() throws Exception {
		File root = tmp.getRoot();
		// The folders are made out of order (b before a), so the NAME_ORDER result proves sorting.
		// CVS, the dot folder .x and the registered dia are all expected to drop out of the
		// default listing.
		for (String dir : new String[] { "photos/b", "photos/a", "photos/CVS", "photos/.x", "photos/dia" })
			new File(root, dir).mkdirs();
		new File(root, "photos/one.jpg").createNewFile();

		CollectionLevelManager collection = new CollectionLevelManager(root.getPath(), "photos");
		// Registration happens on this instance before getSubDirs, so only this manager hides dia.
		collection.registerInvisible("dia");
		assertArrayEquals(new String[] { "a", "b" }, collection.getSubDirs(CollectionLevelManager.NAME_ORDER));
		assertArrayEquals(new String[] { "one.jpg" }, collection.filterImages(null, CollectionLevelManager.NAME_ORDER));
		// A filter holding an empty string and "jpg" still yields only one.jpg; folders never
		// count as images.
		assertArrayEquals(new String[] { "one.jpg" }, collection.filterImages(new String[] { "", "jpg" }, CollectionLevelManager.NAME_ORDER));
		assertEquals(4, collection.size());

		// The last constructor argument set to true reveals .x, and dia shows because nothing
		// registered it here. CVS stays excluded even then.
		CollectionLevelManager revealing = new CollectionLevelManager(root.getPath(), "photos", "", null, true);
		assertArrayEquals(new String[] { ".x", "a", "b", "dia" }, revealing.getSubDirs(CollectionLevelManager.NAME_ORDER));
	}

	@Test
	public void childrenAndParentsOfALevel() throws Exception {
		File root = tmp.getRoot();
		new File(root, "photos/travel").mkdirs();
		new File(root, "photos/travel/beach.jpg").createNewFile();

		CollectionLevelManager travel = new CollectionLevelManager(root.getPath(), "photos", "travel", "Our Pictures");
		CollectionLevelManager beach = travel.getChildCollection("beach.jpg");
		assertEquals("photos/travel/", beach.getParentWebappOffset());
		// The path photos/travel/beach.jpg becomes one camel-cased name, while the title swaps the
		// leading Photos for the given collection title.
		assertEquals("PhotosTravelBeach.jpg", beach.getCollectionWikiName());
		assertEquals("Our Pictures Travel Beach.jpg", beach.getCollectionTitle());
		// beach.jpg is a file, so asking it for a child is expected to throw.
		assertThrows(IllegalArgumentException.class, () -> beach.getChildCollection("x"));

		// A child folder named like its parent must keep both offsets intact rather than
		// collapsing the repeated segment.
		new File(root, "photos/travel/travel").mkdirs();
		CollectionLevelManager repeated = travel.getChildCollection("travel");
		assertEquals("photos/travel/", repeated.getParentWebappOffset());
		assertEquals("travel/", repeated.getParentCollectionOffset());
	}

	@Test
	public void sortMethodNamesIgnoreCaseAndFallBackToOldestFirst() {
		// Matching ignores case, and unknown or null names fall back to oldest first.
		assertSame(CollectionLevelManager.YOUNGEST_FIRST_ORDER, CollectionLevelManager.getSortMethod("NewDate"));
		assertSame(CollectionLevelManager.OLDEST_FIRST_ORDER, CollectionLevelManager.getSortMethod("bogus"));
		assertSame(CollectionLevelManager.OLDEST_FIRST_ORDER, CollectionLevelManager.getSortMethod(null));
	}
}
