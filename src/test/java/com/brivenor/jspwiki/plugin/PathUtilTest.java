/*
 * Pins down how PathUtil turns folder paths into wiki page names and readable titles, swaps a
 * collection prefix for an alias, and cleans and joins path strings.
 */
package com.brivenor.jspwiki.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class PathUtilTest {

	@Test
	public void pathsBecomeWikiNamesAndTitles() {
		// Segments are joined by capitalising each one. An underscore separates them where the
		// next starts with a digit (2019) or the previous ends in capitals (ABC), so the title can
		// split them back.
		assertEquals("PhotosTrip_2019", PathUtil.toCamelCase("photos/trip/2019"));
		assertEquals("ABC_Def", PathUtil.toCamelCase("ABC/Def"));
		assertEquals("Photos Trip 2019", PathUtil.pageNameToTitle("PhotosTrip_2019"));
		// Input that already holds a space comes back unchanged, underscores included.
		assertEquals("ABCTest a_b", PathUtil.pageNameToTitle("ABCTest a_b"));
		assertEquals("Photos Beach.Big Photo", PathUtil.pageNameToTitle("PhotosBeach.Big Photo"));
		assertEquals("Photos Travel Beach", PathUtil.pathToTitle("/photos//travel/beach"));
		// The brief title keeps only the last word.
		assertEquals("Year", PathUtil.titleToBriefTitle("Happy New Year"));
	}

	@Test
	public void aliasReplacesThePrefixInTitles() {
		assertEquals("Gallery 2019", PathUtil.pageNameToTitle("Photos2019", "photos", "gallery"));
		assertEquals("Gallery Travel", PathUtil.pageNameToTitle("PhotosTravel", "photos", "gallery"));
		assertEquals("Gallery Beach", PathUtil.pathToTitle("photos/beach", "photos", "gallery"));
	}

	@Test
	public void collectionRootPageIsTitledByTheAlias() {
		assertEquals("Gallery", PathUtil.pageNameToTitle("Photos", "photos", "gallery"));
		// With a trailing underscore the name is more than the bare prefix, yet only the prefix is
		// replaced.
		assertEquals("Gallery_", PathUtil.pageNameToTitle("Photos_", "photos", "gallery"));
	}

	@Test
	public void pathsAreSanitisedAndJoined() {
		// Backslashes turn into slashes and surrounding blanks and the trailing slash go. The
		// leading slash stays because the second argument is true. A path of only slashes, or
		// null, is rejected.
		assertEquals("/a/b", PathUtil.sanitisePath(" \\a\\b\\ ", true, "test"));
		assertEquals("photos/Travel", PathUtil.derivePath("photos/", "/Travel"));
		assertEquals("/Travel", PathUtil.derivePath(null, "/Travel/"));
		assertThrows(IllegalArgumentException.class, () -> PathUtil.sanitisePath("///", true, "test"));
		assertThrows(IllegalArgumentException.class, () -> PathUtil.sanitisePath(null, true, "test"));
	}
}
