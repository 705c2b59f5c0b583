package com.brivenor.jspwiki.plugin;

import java.util.StringTokenizer;

public class PathUtil {

	private PathUtil() {
		
	}
	
	public static final char REAL_SPACE = ' ';
	public static final char UNDERSCORE = '_';
	public static final char DOT = '.';
	public static final String HTML_PATH= "/";
	public static final String HTML_SPACE= "%20";
	public static final boolean MUST_BE_PRESENT=true;
	public static final boolean CAN_BE_EMPTY=false;
	
	/**
	 * Replace each "/" in the path with the given replacement characters and
	 * return the result. If the path string is empty it returns an empty
	 * string. @param path The string to process: it must have no spaces in it
	 * else you may get a broken URL! @param repChars The string to insert in
	 * place of the "/" in the path.
	 */
	public static String pathReplaceDelims(String path, String repChars) {
		// Empty segments are dropped, so leading, trailing and doubled slashes vanish: "/a//b/"
		// with "%20" gives "a%20b".
		StringBuffer url = new StringBuffer();
		StringTokenizer parser = new StringTokenizer(path, HTML_PATH);
		int count = parser.countTokens();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				String temp = parser.nextToken();
				url.append(temp);
				if (parser.hasMoreTokens()) {
					url.append(repChars);
				}
			}
		} else {
			url.append("");
		}
		return url.toString();
	}

	/**
	 * Calculates a URL path from two given paths (strings). It cleans off
	 * leading and trailing spaces, and replaces "\" with "/" in each of the
	 * two given strings. Either string may be null or empty. If both strings
	 * are non-empty and the second has no leading "/", a single "/" is added
	 * between the two strings for the derived path. @return The derived URL
	 * path as String, empty if both given paths are null or empty.
	 */
	public static String derivePath(String path, String morePath) {
		// Take off leading or trailing spaces:
		String wholePath="";
		
		//Deal with null other path:
		boolean gotFirstPath=false;
		// Only the first argument's presence decides whether a separator is added.
		if (path != null && path.length() > 0) {
			gotFirstPath = true;
			wholePath = sanitisePath(path,CAN_BE_EMPTY,"derivePath arg1");
		}
		if (morePath != null) {
			String secondPath = sanitisePath(morePath,CAN_BE_EMPTY,"derivePath arg2");
			// E.g. ("uploads", "beach") and ("uploads", "/beach") both give "uploads/beach". With
			// an empty first path the second is kept as is, leading "/" included.
			if ((secondPath.length() > 0 && gotFirstPath) && (!secondPath.startsWith(HTML_PATH))) {
				wholePath = wholePath + HTML_PATH;
			}
			wholePath = wholePath + secondPath;
		}
		// The result never ends in "/" and has every "\" turned into "/".
		wholePath=sanitisePath(wholePath,CAN_BE_EMPTY,"derivePath arg1 and arg2");
		return wholePath;
	}

	/**
     * Convert a file system path to a human readable title.
     * 
     * @see #pageNameToTitle(String)
     * @param path
     *            The path we wish to convert: each "/" separated part of the
     *            path becomes a word of the title, with a leading letter
     *            capitalised, and the words are separated by a space.
     * @return String The wiki page title (ala JSPWiki)
     * @see PathUtil#pageNameToTitle(String)
     */
	public static String pathToTitle(String path) {
		// E.g. "uploads/holidays/beach" gives "Uploads Holidays Beach". Empty segments are
		// skipped, so no double spaces appear.
		StringBuffer title = new StringBuffer();
		StringTokenizer parser = new StringTokenizer(path, HTML_PATH);
		int count = parser.countTokens();

		// Loop over the words found:
		boolean notFirstWord = false;
		for (int i = 0; i < count; i++) {

			// Get the next word:
			String temp = parser.nextToken();
			int num = temp.length();

			// should always be at least one character
			if (num > 0) {

				// If not the first word, we need to separate with
				// a space in the end-result:
				if (notFirstWord) {
					title.append(REAL_SPACE);
				}

				// Capitalise the word being processed. Note that
				// camel capper will already have capitalised the start
				// of a camelled word. Japanese etc characters will not
				// move if toUpperCase is applied to them.
				char firstCharacter = temp.charAt(0);
				// Only a leading letter is uppercased. The rest of the word, and a word starting
				// with a digit, are kept as they are.
				if (Character.isLetter(firstCharacter)) {
					char capitalCharacter = Character.toUpperCase(firstCharacter);
					title.append(capitalCharacter);
					String residue = temp.substring(1);
					title.append(residue);
				} else
					title.append(temp);

				notFirstWord = true;
			}
		}// end for loop over words in string

		return title.toString();
	}

	
    /**
     * Two things happen:- First, We (always) convert a file system path to a
     * human readable title, and we fix paths beginning with a directory prefix,
     * i.e. it fixes paths below a given directory prefix name for a group.
     * 
     * @see #pageNameToTitle(String,String,String)
     * @param path
     *            The path we wish to convert, as for {@link #pathToTitle(String)}.
     * @param prefix
     *            The bit of the directory path to be pruned from path; if the
     *            path does not have this prefix it will be untouched.
     * @param alias
     *            The replacement prefix to be used if prefix matched the
     *            path prefix.
     * @return String The wiki page title (ala JSPWiki)
     * @see PathUtil#pageNameToTitle(String)
     */
	public static String pathToTitle(String path, String prefix, String alias) {
		String title = "";

		if (path != null && path.length() > 0) {
			String aliasPath = path;
			// The prefix is compared as plain text at the start of path. E.g. "uploads/beach"
			// with prefix "uploads" and alias "Our Photos": residue "/beach" gives "Our
			// Photos/beach" and the title "Our Photos Beach".
			if (prefix != null && prefix.length() > 0 && path.startsWith(prefix)
					&& alias != null) {
				String residue = path.substring(prefix.length());
				aliasPath = derivePath(alias, residue);
			}
			
			// Use the underlying method to format the name:
			title = pathToTitle(aliasPath);
		}

		return title;
	}

	public static String pageNameToTitle(String pageName) {
		StringBuffer title = new StringBuffer();
		int count = pageName == null ? 0 : pageName.length();
		if (count > 0) {

			// Word-split the given pageName:
			char[] input = pageName.toCharArray();

			// Loop over the characters found:
			boolean notFirstWord = false;
			// Examples: "HolidaysBeach" gives "Holidays Beach". "ABCTest" stays "ABCTest" because
			// a run of capitals is not split. "Trip_2" gives "Trip 2". Everything after the first
			// "." is copied unchanged.
			boolean lastWasCapital = false;
			boolean gotDot = false; // once a dot is met, the rest is copied as is
			int lastCharOffset = count - 1; // saves on calculations in loop
			for (int i = 0; i < count; i++) {

				// Get the next character:
				char next = input[i];
				
				// if we have not yet met a dot
				if (!gotDot) {

					// If capital, we must insert a blank character
					// unless it follows immediately on the preceeding
					// capital character or it is the last in the string
					// of characters to display:
					if (Character.isUpperCase(next)) {
						if (notFirstWord && // we are not starting
								(i < lastCharOffset) && // not the last char to
							// display
								(!lastWasCapital)) { // preceded by camel char
							title.append(REAL_SPACE);
						}
						lastWasCapital = true;
					}

					// Not capitalised - so see if we should either substitute
					// space, or just leave the next case as is.
					else {
						
						// Only an underscore followed by a digit becomes a space, so "a_b" keeps
						// its underscore.
						if (next == UNDERSCORE) {
							// if underscore followed by a digit, then replace
							// the underscore with a space
							if ((i + 1 < count && Character.isDigit(input[i + 1]))) {
								
								next = REAL_SPACE;
							
								// any other underscore case just leave it as
								// is.
								
							}// end if we saw an underscore followed by digit
						
						} else if (next == DOT) {
							gotDot = true;
						}
						// not a capital
						lastWasCapital = false;

					}// was-not-capitalised else part
				}// end if not gotDot
				
				// Now we have dealt with any blankery, and have
				// next set to the next character to append to title.
				// Do so:
				title.append(next);
				notFirstWord = true;
			}// end for loop over chars in string

		}

		return title.toString();
	}

	/**
	 * Two things happen:- First, We (always) convert a file system path to a
	 * human readable title, and we fix paths beginning with a directory prefix,
	 * i.e. it fixes paths below a given directory prefix name for a group.
	 */
	public static String pageNameToTitle(String pageName, String prefix, String alias) {
		String title = "";

		if (pageName != null && pageName.length() > 0) {
			String aliasPath = pageName;
			if (prefix != null && prefix.length() > 0) {
				// The prefix is camel-cased first because pageName is a wiki name, not a path.
				String prefixCamel = PathUtil.toCamelCase(prefix);
				if (pageName.startsWith(prefixCamel) && alias != null) {
					String residue = pageName.substring(prefixCamel.length());

					// now get the alias in CamelCase format
					String aliasCamel = PathUtil.toCamelCase(alias);

					boolean prefixEndsInDigit = Character.isDigit(prefixCamel.charAt(prefixCamel
							.length() - 1));
					boolean aliasEndsInDigit = Character.isDigit(aliasCamel
							.charAt(aliasCamel.length() - 1));
					
					// If the residue starts with a digit (and not with an
					// underscore) then we need to add an underscore
					// so that the digits are separated from the alias
					// when the title is formed.
					// An empty residue (the page is the prefix itself) leaves just the alias.
					boolean residueStartsUnderscore = residue.length() > 0 && residue.charAt(0) == UNDERSCORE;
					boolean residueNeedsUnderscore = residueStartsUnderscore ? residue.length() > 1 && Character
							.isDigit(residue.charAt(1)) : residue.length() > 0 && Character.isDigit(residue.charAt(0));
					// The underscore keeps a digit residue apart from the alias: alias "trips" and
					// residue "2019" give "Trips_2019", shown as "Trips 2019".
					if (residueNeedsUnderscore && !residueStartsUnderscore) {

						aliasCamel = aliasCamel + UNDERSCORE;

					}// if we need an underscore, since the residue does
					// not already have an underscore

					// Set up a new pageName that is the reference alias portion
					// (inserted/deleted
					// as appropriate) with the residue:
					aliasPath = aliasCamel + residue;

				}// if page name matches prefix

			}// if prefix is non-empty

			// Use the underlying method to format the name:
			title = pageNameToTitle(aliasPath);

		}// end if pageName is non-null and non empty

		return title;
	}

	
	/**
	 * Convert a file system path representation of a page to a wiki page name.
	 * This method does NOT perform any URL decoding on keywords.
	 * @param path
	 *            The path we wish to convert: each "/" separated word has its
	 *            first character changed to its uppercase variant and the words
	 *            are joined without separators. A word starting with a digit,
	 *            or starting with a capital after a word that ended with a
	 *            capital, is instead prefixed by an underscore and kept as is.
	 *            Characters are only ever uppercased - they are never moved or
	 *            broken up.
	 * @return String The wiki page name (ala JSPWiki)
	 */
	public static String toCamelCase(String path) {
		// Examples: "uploads/holidays/beach" gives "UploadsHolidaysBeach", "trip/2019" gives
		// "Trip_2019" and "ABC/Def" gives "ABC_Def".
		StringBuffer camelName = new StringBuffer();
		StringTokenizer parser = new StringTokenizer(path, HTML_PATH);
		int count = parser.countTokens();

		// did the last word end with a digit?
		boolean lastWordEndedWithDigit = false;
		
		// If the previous word ended with a capital letter:
		boolean lastWordEndedWithCapital = false;

		// Loop over the tokens (i.e. the words) in the path:
		if (count > 0) {
			for (int i = 0; i < count; i++) {

				// Replace next word with standardised form:
				String temp = parser.nextToken();
				int num = temp.length();

				// should always be at least one character
				if (num > 0) {
					// extract the first character
					char firstCharacter = temp.charAt(0);
					
					// did the next word start with a digit? ...
					boolean wordStartsWithDigit = Character.isDigit(firstCharacter);
					
					// did the next word start with a capital letter?
					boolean wordStartsWithCapital = Character.isUpperCase(firstCharacter);

					// If the next word starts with a digit, then insert an
					// escaping underscore to protect us. Similarly
					// protect a word that starts with upper case if the previous
					// word ends with an upper case character:
					if (wordStartsWithDigit || (wordStartsWithCapital && lastWordEndedWithCapital)) {
						camelName.append(UNDERSCORE);
						camelName.append(temp);
					} else {
						// Capitalise the word being processed. 
						// Can safely do for any input, even
						// Japanese etc.
						char camelCharacter = Character.toUpperCase(firstCharacter);
						camelName.append(camelCharacter);
						String residue = temp.substring(1);
						camelName.append(residue);
					}
					
					// Now save the state for the last word:
					// did this word end with a digit?
					int lastLen = temp.length();
					char lastChar = temp.charAt(lastLen - 1);
					lastWordEndedWithDigit = Character.isDigit(lastChar);
					lastWordEndedWithCapital = Character.isUpperCase(lastChar);
				}
			}// end for loop
		}// end if there were any words

		// but if there were no words there could not have been any capitals, so
		// we can return an empty string:
		else {
			camelName.append("");
		}

		return camelName.toString();
	}


	/**
	 * Reduce a full title like the name of a wiki page (ala JSPWiki) to a
	 * brief title, which is the last space separated word of the title. For
	 * example "My Head's Garden's Happy New Year" would become "Year". A title
	 * with no words gives "Brief Title".
	 */
	public static String titleToBriefTitle(String fullTitle) {
		// Will be the result of the compaction:
		String briefTitle = "Brief Title";
		StringTokenizer parser = new StringTokenizer(fullTitle, " ");
		while (parser.hasMoreTokens()) {
			briefTitle = parser.nextToken();
		}
		return briefTitle;
	}
	/**
	 * The steps run in order: trim, reject blank, turn "\" into "/", strip trailing "/", then
	 * reject again. So " \a\b\ " gives "/a/b", and "///" fails only at the second check. A leading
	 * "/" and inner doubled slashes are kept. Null gives "" unless mustBeNonTrivial is set.
	 */
	public static final String sanitisePath(String path, boolean mustBeNonTrivial,String diagnosticString)
	throws IllegalArgumentException {
		
		// null path is OK unless it is mandatory to be non-trivial:
		if (path == null) {
			if (mustBeNonTrivial) {
				throw new IllegalArgumentException(diagnosticString+" path is null");
			} else {
				return "";
			}
		}

		// clean the path to remove leading and trailing blanks and replace any wrong slashes:
		String cleanPath = path.trim();
		if (mustBeNonTrivial && cleanPath.length() < 1) {
			throw new IllegalArgumentException(diagnosticString+" required path is empty");
		}
		cleanPath = cleanPath.replace('\\', '/');
		
		// remove any trailing slashes:
		while (cleanPath.endsWith("/")) {
			cleanPath = cleanPath.substring(0, cleanPath.length() - 1);
		}
		if (mustBeNonTrivial && cleanPath.length() < 1) {
			throw new IllegalArgumentException(diagnosticString+" required path was trimmed to empty");
		}
		
		return cleanPath;
	}

}
