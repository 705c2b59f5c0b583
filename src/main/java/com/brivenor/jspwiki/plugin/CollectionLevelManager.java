package com.brivenor.jspwiki.plugin;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * One level of an upload collection: a file or directory at webapp root + collection base +
 * collection offset. Existence, type and child counts are read once here in the constructor, so
 * later file system changes do not show in exists(), isDirectory(), size() or sizeAll().
 */
public class CollectionLevelManager {

	// Needed to locate the root of web application:
	private final String fsWebappRoot;
	// Base path relative to the web application root
	private final String fsCollectionBase;
	// Path relative to the collection base:
	private final String fsCollectionOffset;
	// Offset of the collection root relative to the webapp root:
	private final String collectionWebappOffset;
	private final File file;
	private final String fsWholePath;
	private final boolean isDirectory;
	private final boolean exists;
	private final boolean showHiddenObjects;
	private final String webappName;
	private final String collectionAlias;
	/**
	 * Counts are taken in the constructor, before registerInvisible can be called, so this name
	 * only affects the listings from filterImages and getSubDirs, not size().
	 */
	private String invisibleName; // if not null, it must match a simple file name (or directory) and that object must not display or be counted in this collection.
	// counts for this directory:
	private int numAllChildren;
	private int numHiddenChildren;
	private int numVisibleChildren;
	private boolean hasVisibleChildren;
	private File[] children;

	// Define the sort methods which we can use to sort the upload collection.
	// This is the value for the sort method when the method is by name.
	private static final int NAME_CASE= 1;
	public static final SortMethod NAME_ORDER= new SortMethod("name", NAME_CASE);
	// This is the value for the sort method when the method is name order for the youngest files first.
	private static final int YOUNGEST_FIRST_CASE= 2;
	public static final SortMethod YOUNGEST_FIRST_ORDER= new SortMethod("newdate", YOUNGEST_FIRST_CASE);
	// This is the value for the sort method when the method is name order for the oldest files first:
	private static final int OLDEST_FIRST_CASE= 3;
	public static final SortMethod OLDEST_FIRST_ORDER= new SortMethod("date", OLDEST_FIRST_CASE);
	// Choose one as the default sort method:
	public static final SortMethod DEFAULT_SORT_METHOD= OLDEST_FIRST_ORDER;
	// Cache an array of the supported sort methods so we do not have to recreate this all the time:
	public static final SortMethod KNOWN_SORT_METHODS[] = new SortMethod[] {
		YOUNGEST_FIRST_ORDER,
		NAME_ORDER,
		OLDEST_FIRST_ORDER};
	public static final String[] EMPTY = new String[0];
	private boolean ignoreCVS = true; // set true to ignore CVS directories

	/**
	 * Create a collection with no collection offset, e.g. to hold the root or user files
	 */
	public CollectionLevelManager(String webappRootPath, String collectionBase)
	throws IllegalArgumentException
	{
		this(webappRootPath, collectionBase, "");
	}

	/**
	 * Create the collection, its offset value, the webapp root path
	 */
	public CollectionLevelManager(String webappRootPath, String collectionBase, String collectionOffset)
	throws IllegalArgumentException
	{
		this(webappRootPath, collectionBase, collectionOffset,null,false);
	}

	/**
	 * Create the collection, its offset value and its alias value
	 */
	public CollectionLevelManager(String webappRootPath, String collectionBase, String collectionOffset, String collectionAlias)
	throws IllegalArgumentException
	{
		this(webappRootPath, collectionBase, collectionOffset,collectionAlias,false);
	}

	/**
	 * Create the collection, its base path, its offset value and a hint to show or hide candidates
	 */
	public CollectionLevelManager(String webappRootPath, String collectionBase,String collectionOffset,
			String collectionAlias, boolean showHidden)
			throws IllegalArgumentException {

		// classify the root path, collection base offset and collection offset.
		this.showHiddenObjects = showHidden;

		/* Work out where the files live: */
		this.fsWebappRoot = PathUtil.sanitisePath(webappRootPath, PathUtil.CAN_BE_EMPTY, "webapp root path");
		// The base is mandatory: null, blank or slash-only values throw here, whereas the root and
		// offset may be empty.
		this.fsCollectionBase = PathUtil.sanitisePath(collectionBase, PathUtil.MUST_BE_PRESENT, "collection root offset");
		this.fsCollectionOffset = PathUtil.sanitisePath(collectionOffset, PathUtil.CAN_BE_EMPTY, "collection offset path");
		// Checked after sanitising, so "\" separators have already become "/" and a padded segment
		// such as " .. " is caught too. "a..b" is allowed because only whole segments are
		// compared.
		if (hasParentSegment(this.fsCollectionOffset)) {
			throw new IllegalArgumentException("collection offset path must not leave the collection base: " + collectionOffset);
		}
		// work out the noise word in the webapp root name, and the
		// webapp-offset:
		String name = "";
		if (this.fsWebappRoot != null) {
			// lastIndexOf gives -1 for a root without "/", so the whole root becomes the name.
			// E.g. "/srv/webapps/wiki" gives "wiki".
			int ix = this.fsWebappRoot.lastIndexOf("/");
			name = this.fsWebappRoot.substring(ix + 1);
		}
		this.webappName = name;
		// E.g. base "uploads" and offset "holidays/beach" give "uploads/holidays/beach". An empty
		// offset leaves just the base.
		this.collectionWebappOffset = PathUtil.derivePath(this.fsCollectionBase,this.fsCollectionOffset);
		/* The whole path is given by the webappRoot offset appended by the collection (webapp) offset */
		this.fsWholePath = PathUtil.derivePath(this.fsWebappRoot,this.collectionWebappOffset);
		/* Save the File for this path, and classify the file: */
		this.file = new File(this.fsWholePath);
		this.exists = this.file.exists();
		this.isDirectory = this.file.isDirectory();

		// For a missing path, a plain file or a folder that cannot be listed, all counts stay zero.
		// The listing methods rely on numAllChildren being zero so they never touch children.
		if (this.isDirectory) {
			/* Find how many children: */
			this.children = this.file.listFiles();
			this.numAllChildren = children == null ? 0 : children.length;
			/* For each file, work out if its visible: */
			for (int i = 0; i < this.numAllChildren; i++) {
				File tfile = children[i];
				String filename = tfile.getName();
				if (isVisible(filename)) {
					this.numVisibleChildren++;
				}
				else {
					this.numHiddenChildren++;
				}
			}
			// Also true when the only visible children are directories, so filterImages may still
			// return an empty array after passing its early exit.
			this.hasVisibleChildren = this.numVisibleChildren > 0;
		}

		this.collectionAlias = collectionAlias;

	}

	/**
	 * Splits on "/" only, so the argument must already be sanitised.
	 */
	private static boolean hasParentSegment(String path) {
		for (String segment : path.split("/")) {
			if ("..".equals(segment.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A new instance is built so the child gets its own counts and snapshot. It keeps this
	 * collection's root, base, alias and hidden setting. A child name with a ".." segment is
	 * rejected by that constructor.
	 */
	public CollectionLevelManager getChildCollection(String childName)
	throws IllegalArgumentException
	{
		// isFile() is false for a path that does not exist, so a missing collection can still
		// propose children.
		if (this.isFile()) {
			throw new IllegalArgumentException("cannot propose child to a single file collection: "+toString());
		}

		if (childName == null || childName.length() < 1) {
			throw new IllegalArgumentException("cannot propose child without a name!");
		}

		// append the new child path to the current collection path to create the child offset for a new instance:
		String childOffset = PathUtil.derivePath(getCollectionOffset(), childName);

		CollectionLevelManager child = new CollectionLevelManager(getWebappRootPath(), getCollectionBase(), childOffset,
				getCollectionAlias(), this.showHiddenObjects);

		return child;
	}

	/**
	 * Returns true if this collection will display hidden files, else it
	 * returns false.
	 */
	public boolean willRevealHidden() {
		return this.showHiddenObjects;
	}

	/**
	 * By default all files are visible unless they start with a dot
	 */
	private boolean isVisible(String filename) {
		boolean isvisible = false;
		if (filename != null) {
			// Order matters: a dot name is decided by showHiddenObjects alone. With hidden objects
			// shown, a registered invisible name starting with "." still appears. The CVS check is
			// exact and case-sensitive. A null name is never visible.
			if (filename.startsWith(".")) {
				// Dot files are hidden when we are in default mode
				isvisible = this.showHiddenObjects;
			} else if (this.invisibleName != null && filename.equals(this.invisibleName)) {
				isvisible = false;
			} else if (this.ignoreCVS && CVS_DIR_NAME.equals(filename)) {
				isvisible = false;
			} else {
				// all other files are visible
				isvisible = true;
			}
		}
		return isvisible;
	}

	private static final String CVS_DIR_NAME = "CVS";

	/**
	 * Get only the images in this collection, typically for later conversion
	 * into thumbnails for presentation on an index page etc.
	 * @param photoTypes The list of possible file extensions that the client
	 *            wants as the filters; use null if you just want all the things
	 *            you know are visible in the whole collection
	 */
	public String[] filterImages(String[] photoTypes,SortMethod sortMethod) {
		/* A null filter type array means give me all the visibles. */
		boolean withFilter = false;
		int numTypes = 0;
		String[] safePhotoType = null;

		if (photoTypes != null && photoTypes.length > 0) {
			numTypes = photoTypes.length;
			safePhotoType = new String[numTypes];
			for (int i = 0; i < numTypes; i++) {
				// If the extension text is not empty, then we have a filter.
				if (photoTypes[i] != null && photoTypes[i].length() > 0) {
					withFilter = true;
					// Both sides are uppercased, so the suffix match ignores case. No dot is
					// required, so "jpg" matches "photo.JPG" and also "xjpg".
					safePhotoType[i] = photoTypes[i].toUpperCase();
				}
			}
		}

		// if there are no visible files
		if (!hasVisibleChildren) {
			return EMPTY;
		}

		// Create an array of required size for the
		// names of the images as String object references.

		int numImages = 0;
		// Sized for every child. Unused slots stay null and are squeezed out by sortFileNames.
		File[] temp = new File[this.numAllChildren];
		for (int i = 0; i < this.numAllChildren; i++) {
			// Directory status is asked of the file system on each call, not taken from the
			// constructor snapshot.
			if (!children[i].isDirectory()) { // if this child is not a
												// directory
				boolean wanted = false;
				String filename = children[i].getName();
				if (isVisible(filename)) {
					if (withFilter) {
						// If we have a filter, check to see if the
						// file name ends in the correct extension. Use
						// string-ending with matching.
						wanted = false;
						for (int j = 0; j < numTypes && !wanted; j++) {
							wanted = safePhotoType[j] != null && filename.toUpperCase().endsWith(safePhotoType[j]);
						}
					} else {
						// Not filtered - keep if it is not hidden
						wanted = true;
					}

					if (wanted) {
						temp[numImages++] = children[i];
					}
				}// if visible
			}// if the file is not a directory
		}

		// Only simple file names are returned, not paths.
		String[] images = sortFileNames(temp, sortMethod);
		return images;
	}

	public String[] getSubDirs(SortMethod sortMethod) {
		// If there are zero children then return the empty array:
		if (this.numAllChildren < 1) {
			return EMPTY;
		}

		// Create an array of required size for
		// the names of the subdirs (as String object references):
		int numDirs = 0;
		File[] temp = new File[this.numAllChildren];
		for (int i = 0; i < this.numAllChildren; i++) {
			File aFile = children[i];
			if (aFile.isDirectory()) {
				String aFileName = aFile.getName();
				if (isVisible(aFileName)) {
					temp[numDirs++] = aFile;
				}
			}
		}

		String[] dirNames = sortFileNames(temp, sortMethod);
		return dirNames;
	}

	/**
	 * This utility routine will sort the input array on name
	 * or date depending on the sort method, and return the sorted
	 * result as an array of Strings, which are the sorted file names:
	 */
	private String[] sortFileNames(File[] source, SortMethod sortMethod) {

		// Guard against null references etc:
		if (source == null) {
			return EMPTY;
		}
		// After compacting, source holds no nulls, so the null checks below never skip and names
		// has no gaps.
		source= compact(source);// does not change the array in all cases but else will do so
		int num= source.length;
		if (num < 1) {
			return EMPTY;
		}

		// Now make the filenames array as the one we want to return and fill it in
		// with names from the last filtration stage.
		String[] names= new String[num];

		// Now sort on name or date:
		Comparator<File> comp;
		File temp;
		int type= sortMethod.getNumber();

		switch (type) {

		case NAME_CASE :// Name is the simplest case
			for (int i= 0; i < num; i++) {
				temp= source[i];
				if (temp != null)
					names[i]= temp.getName();
			}
			// We have the presorted array of names that we want! Sort them:
			Arrays.sort(names);
			break;

		case YOUNGEST_FIRST_CASE :
			comp= new DateNewestFirstComparator();
			// Arrays.sort on objects is stable, so files with equal modification times keep their
			// listing order. This reorders source, which is either the compacted copy or the
			// caller's temporary array.
			Arrays.sort(source, comp);
			// Now use the sorted list to create the array of corresponding file names:
			// Note that we may have to avoid null file objects in the array, in which case,
			// we need to copy only the real values to the return array of sorted file names:
			int j= 0;
			for (int i= 0; i < num; i++) {
				temp= source[i];
				if (temp != null)
					names[j++]= temp.getName();
			}
			// Done!
			break;

		case OLDEST_FIRST_CASE :
			comp= new DateOldestFirstComparator();
			Arrays.sort(source, comp);
			// Now use the sorted list to create the array of corresponding file names:
			// Note that we may have to avoid null file objects in the array, in which case,
			// we need to copy only the real values to the return array of sorted file names:
			j= 0;
			for (int i= 0; i < num; i++) {
				temp= source[i];
				if (temp != null)
					names[j++]= temp.getName();
			}
			// Done!
			break;

		default :
			// Only reachable if a SortMethod constant is added whose number has no case here.
			throw new IllegalStateException("unknown sort method type " + sortMethod);
		}

		return names;
	}

	/**
	 * Produce a compacted array of Strings by squashing out any nulls which may
	 * have been accidentally left by the methods used when filtering on the file
	 * name. @param The array to compact, which you do not need to modify later
	 * on your side as you will have the new compacted array returned to you!
	 */
	public static final String[] compact(String[] source) {
		// Null array cannot be compacted, but no need to compact any:
		if (source == null) {
			// Returns the input itself when there is nothing to remove, otherwise a new shorter
			// array in the original order. E.g. {"a", null, "b"} gives {"a", "b"}. Callers must
			// use the return value.
			return source;
		}

		// Too short to bother compacting:
		int num= source.length;
		if (num < 1) {
			return source;
		}

		// Let's see how much hole-y we are:
		int numReal= 0;
		for (int i= 0; i < num; i++) {
			String temp= source[i];
			if (temp != null)
				numReal++;
		}
		if (num == numReal) {
			return source;
		}

		// Allocate a new array of the correct length for the compacted array:
		String[] names= new String[numReal];
		// And loop over the old array and transfer the real references in a
		// compacted
		// form to the output array:
		int outIndex= 0;
		for (int i= 0; i < num; i++) {
			String temp= source[i];
			if (temp != null)
				names[outIndex++]= source[i];
		}
		return names;
	}

	/**
	 * Produce a compacted array of Files by squashing out any nulls which may
	 * have been accidentally left by the method used when filtering on the file
	 * name. @param The array to compact, which you do not need to modify later
	 * on your side as you will have the new compacted array returned to you!
	 */
	public static final File[] compact(File[] source) {
		// Null array cannot be compacted, but no need to compact any:
		if (source == null) {
			// Same rules as the String version: same array back if it has no nulls, else a
			// compacted copy.
			return source;
		}

		// Too short to bother compacting:
		int num= source.length;
		if (num < 1) {
			return source;
		}

		// Let's see how much hole-y we are:
		int numReal= 0;
		for (int i= 0; i < num; i++) {
			File temp= source[i];
			if (temp != null)
				numReal++;
		}
		if (num == numReal) {
			return source;
		}

		// Allocate a new array of the correct length for the compacted array:
		File[] files= new File[numReal];
		// And loop over the old array and transfer the real references in a
		// compacted form to the output array:
		int outIndex= 0;
		for (int i= 0; i < num; i++) {
			File temp= source[i];
			if (temp != null)
				files[outIndex++]= source[i];
		}
		return files;
	}

	/**
	 * Holds a single name: a later call replaces it and null clears it. Counts already taken do
	 * not change.
	 */
	public void registerInvisible(String name) {
		this.invisibleName = name;
	}

	/**
	 * Utility routine to allow the client to ask this class for the sort method
	 * that matches a given name. If the name is null, we use the default
	 * order. If the name matches any of the known orders, then that order is
	 * returned to the caller. Otherwise the default is still used as the method
	 * of search. This lets you find a sort order for a client given some text
	 * that you have most likely obtained from the client.
	 * @param str The string or null
	 */
	static public SortMethod getSortMethod(String str) {
		// A null, empty or unknown name falls back to the default, oldest first. Matching ignores
		// case, so "NewDate" selects youngest first.
		SortMethod chosenSortMethod = DEFAULT_SORT_METHOD;
		// for all the known orders:
		for (int i = 0; i < KNOWN_SORT_METHODS.length; i++) {
			// if the given text names the ith sort order:
			if (KNOWN_SORT_METHODS[i].matched(str)) {
				// choose that sort order:
				chosenSortMethod = KNOWN_SORT_METHODS[i];
				break;
			}
		}
		return chosenSortMethod;
	}

	public boolean exists() {
		return this.exists;
	}

	public boolean isDirectory() {
		// Both isDirectory() and isFile() are false when the path did not exist at construction.
		return this.isDirectory && exists();
	}

	public boolean isFile() {
		return (!this.isDirectory) && exists();
	}

	/**
	 * Returns the number of visible (i.e. non-hidden) immediate children
	 */
	public int size() {
		return this.numVisibleChildren;
	}

	/**
	 * Returns the number of all immediate children, hidden ones included
	 */
	public int sizeAll() {
		return this.numAllChildren;
	}

	/**
	 * Get the path relative to the webapp root
	 */
	public String getWebappOffset() {
		return this.collectionWebappOffset;
	}

	/**
	 * Get the path from the web root (i.e. how to find it in the file system).
	 */
	public String getWholePath() {
		return this.fsWholePath;
	}

	public String getAbsolutePath() {
		return this.file.getAbsolutePath();
	}

	public String getName() {
		return this.file.getName();
	}

	/**
	 * Get the name of the webapp root directory (the noise word in the path)
	 */
	public String getWebappName() {
		return this.webappName;
	}

	/**
	 * Get the path which you used to offset to the collection's root level.
	 * @return String the value that you passed to the class when you first created an instance of it, 
	 *         but with leading and trailing spaces removed and "\" replaced by "/".
	 *         Thus, if you like, it is a sanitised version of the value you passed in.
	 */
	public String getCollectionBase() {
		return this.fsCollectionBase;
	}

	/**
	 * Get the path of this collection level relative to the
	 * collection base.
	 * @return String the value that you passed to the class when you first created
	 * an instance of it, but with leading and trailing spaces removed and "\"
	 * replaced by "/".
	 */
	public String getCollectionOffset() {
		return this.fsCollectionOffset;
	}

	/**
	 * This is the name of the current wiki page or group name, derived from
	 * the collection base and offset paths in camel case (without spaces etc).
	 */
	public String getCollectionWikiName() {
		String base=getCollectionBase();
		String offset=getCollectionOffset();
		// E.g. base "uploads" and offset "holidays/beach" give "UploadsHolidaysBeach".
		String wikiPagePath=PathUtil.derivePath(base,offset);
		String pageName=PathUtil.toCamelCase(wikiPagePath);
		return pageName;
	}

	/**
	 * Get the webapp offset path of this collection's parent
	 */
	public String getParentWebappOffset() {
		String myOffset = getWebappOffset();
		if (myOffset == null || myOffset.length() < 1) {
			throw new IllegalStateException("cannot get the parent of the collection root!");
		}
		// Cuts at the last occurrence of this level's name and keeps the trailing "/":
		// "uploads/holidays/beach" gives "uploads/holidays/".
		int ix = myOffset.lastIndexOf(file.getName());
		String parentWebappOffset = myOffset.substring(0, ix);
		return parentWebappOffset;
	}


	/**
	 * Get the collection offset path of this collection's parent
	 */
	public String getParentCollectionOffset() {
		String myOffset = getCollectionOffset();
		if (myOffset == null || myOffset.length() < 1) {
			throw new IllegalStateException("cannot get the parent of the collection root!");
		}
		// Same cut on the collection offset: "holidays/beach" gives "holidays/". A one-segment
		// offset gives "", the collection root.
		int ix = myOffset.lastIndexOf(file.getName());
		String parentCollectionOffset = myOffset.substring(0, ix);
		return parentCollectionOffset;
	}


	/**
	 * Get the path you used as the root of the web application
	 * @return String The sanitised value you originally passed when you created
	 * an instance of this class, or an empty string if that value was null.
	 */
	public String getWebappRootPath() {
		return this.fsWebappRoot;
	}

	/**
	 * Get the string that was the (optional)  alias for this collection.
	 */
	public String getCollectionAlias() {
		return this.collectionAlias;
	}

	private String getCollectionBaseVisibleName() {
		// The alias replaces the base only in titles. File system paths always use the real base.
		// The plug-in passes an unset alias as "", which counts as no alias.
		String baseTitle = (collectionAlias != null && collectionAlias.length() > 0) ? collectionAlias : fsCollectionBase;
		return baseTitle;
	}

	/**
	 * This is the visible name  part for the current collection (e.g. The Example Management Group or
	 * the Foo bar collection).
	 */
	public String getCollectionTitle() {
		String baseVisibleName = getCollectionBaseVisibleName();
		String collectionOffset = getCollectionOffset();
		// E.g. no alias, base "uploads" and offset "holidays/beach" give "Uploads Holidays Beach".
		String friendlyButUnrealPath = PathUtil.derivePath(baseVisibleName, collectionOffset);
		String visibleName = PathUtil.pathToTitle(friendlyButUnrealPath);
		return visibleName;
	}

	/**
	 * This is the visible name  part for a possible child directory  (e.g. The Example Management Group or
	 * the Foo bar collection).
	 * @param name The relative directory offset name of the child.
	 */
	public String makeCollectionChildTitle(String name) {
		String baseVisibleName = getCollectionBaseVisibleName();
		String collectionOffset = getCollectionOffset();
		String friendlyButUnrealPath = PathUtil.derivePath(baseVisibleName, collectionOffset);
		// E.g. alias "Our Photos", empty offset and name "beach" give "Our Photos Beach".
		String friendlyButUnrealChildPath = PathUtil.derivePath(friendlyButUnrealPath, name);
		String visibleName = PathUtil.pathToTitle(friendlyButUnrealChildPath);
		return visibleName;
	}

	/**
	 * Overrides the Java method.
	 */
	@Override
	public String toString() {
		// size() counts visible children only, so hidden ones are left out of the member count.
		String me = "Collection at " + this.collectionWebappOffset + (exists() ? " (exists), " : " (does not exist), ")
				+ (size() < 1 ? " with no contents" : (" with " + size() + " members"));
		return me;
	}


	// Inner class for defining the sort method.
	// Rationale: people can define texts for user-facing labels, and
	// forms values. We should have an object representing the sort methods
	// in case the forms name values are different, they can be matched to the
	// object held inside the collection.
	// We use an inner class so that we do not publicise any constructor for the
	// sort order objects:
	public static class SortMethod {
		/**
		 * Only the three constants above exist, since the constructor is private. number picks the
		 * branch in sortFileNames and name is what getSortMethod matches.
		 */
		private final String name;
		private final int number;

		// forbid construction:
		private SortMethod(String name, int number) {
			if (name == null) {
				throw new NullPointerException("name cannot be null");
			} else {
				// Stored lower case so matched() only has to lowercase the other text.
				this.name = name.toLowerCase();
			}
			this.number = number;
		}

		/*
		 * Matcher: returns true if the other string is not null or empty and is
		 * equal to this sort method's name, ignoring case. @param other The String that
		 * you have and which you would like to check.
		 */
		private boolean matched(String other) {
			boolean hasMatched = false;
			if ((other != null) && (other.length() > 0) && (name.equals(other.toLowerCase()))) {
				hasMatched = true;
			}
			return hasMatched;
		}

		public String getName() {
			return name;
		}

		private int getNumber() {
			return number;
		}

		@Override
		public String toString() {
			return "SortMethod is " + name;
		}
	}
}
