package com.brivenor.jspwiki.plugin;

import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import org.apache.wiki.WikiContext;
import org.apache.wiki.WikiEngine;
import org.apache.wiki.api.exceptions.PluginException;
import org.apache.wiki.api.exceptions.ProviderException;
import org.apache.wiki.api.plugin.WikiPlugin;
import org.apache.wiki.util.TextUtil;

/**
 * This plugin will create HTML code that displays small images that are
 * associated with ordinary wiki pages in either a "full path" or "external
 * alias" format. <br>
 * <b>Example:</b><br>
 * select files that end with jpg, gif and png, looking for thumbnails in the 'dia' subdir
 * <pre>
 *     [{INSERT PhotoCollectionPlugin photodir='/src/Travel' thumbsdir='dia' thumbspfx='xv_' thumbssfx=',-thumb' phototype='jpg gif png'}]
 * </pre>
 * <b>Example:</b> thumbnails taken from an absolute path, select jpg
 * <pre>
 *     [{ INSERT PhotoCollectionPlugin photodir='/src/Misc' thumbsdir='/dia/real'}]
 * </pre>
 * Notes for the plugin:
 * <ul>
 * <li>Images are matched by filetype.</li>
 * </ul>
 */
public class PhotoCollectionPlugin implements WikiPlugin {
    public static final String PROP_PHOTO_PREFIX           = "photoCollection.";
    public static final String PROP_PHOTO_COLLECTION_BASE  = PROP_PHOTO_PREFIX + "collection.base";
    public static final String PROP_COLLECTION_ALIAS       = PROP_PHOTO_PREFIX + "collection.alias";
    public static final String PROP_DEFAULT_PHOTO_TYPE     = PROP_PHOTO_PREFIX + "default.phototype";
    public static final String PROP_DEFAULT_SORT_METHOD    = PROP_PHOTO_PREFIX + "default.sortmethod";
    public static final String PROP_PHOTO_DEFAULT_THUMBS_PATH   = PROP_PHOTO_PREFIX + "default.thumbspath";
    public static final String PROP_PHOTO_DEFAULT_THUMBS_PREFIX = PROP_PHOTO_PREFIX + "default.thumbspfx";
    public static final String PROP_PHOTO_DEFAULT_THUMBS_SUFFIX = PROP_PHOTO_PREFIX + "default.thumbssfx";

    public static final String PARAM_PHOTO_DIR   = "photodir";
    public static final String PARAM_SORT_METHOD = "sortmethod";
    public static final String PARAM_SHOW_HIDDEN = "showhidden";
    public static final String PARAM_PHOTO_TYPE  = "phototype";

    public static final String WIKIPAGE_TEMPLATE_TITLE       = "%PAGETITLE%";
    public static final String WIKIPAGE_TEMPLATE_TITLE_BRIEF = "%BRIEFTITLE%";
    public static final String WIKIPAGE_TEMPLATE_URL         = "%PAGEURL%";
    public static final String PARENT_TEXT                   = "%PARENT_TEXT%";
    public static final String TEMPLATE_TEXT                 = "%WIKI_TEXT%";
    /**
     * This is appended to an Edit.jsp URL, so a new page starts with a link back to the parent
     * page and an INSERT tag for the child folder. The Java literal yields two backslashes in the
     * seeded text.
     */
    public static final String NEW_PAGE_SEED = "&_editedtext=Go [up | " + PARENT_TEXT +
            "] to the parent wiki page.\\\\[{INSERT PhotoCollectionPlugin photodir='" +
            TEMPLATE_TEXT + "'}]";

    public static final String WIKI_NAME_MARKER = "%WEBAPP_NAME%";

    /**
     * Links are built as absolute paths under the webapp name, which replaces WIKI_NAME_MARKER
     * once per entry.
     */
    public static final String TEMPLATE_PROLOGUE_WIKIPAGE_EXISTS =
            "<p><a class=\"wikipage\" href=\"/" + WIKI_NAME_MARKER + "/Wiki.jsp?page=";

    public static final String TEMPLATE_PROLOGUE_WIKIPAGE_MISSING =
            "<p><a class=\"createpage\" href=\"/" + WIKI_NAME_MARKER + "/Edit.jsp?page=";

    public static final String SUBDIR_WIKIPAGE_EXISTS_TEMPLATE =
            TEMPLATE_PROLOGUE_WIKIPAGE_EXISTS + WIKIPAGE_TEMPLATE_URL + "\"" +
            ">" + WIKIPAGE_TEMPLATE_TITLE + " (Click to view the contents of this folder)" +
            "</a>.";

    public static final String SUBDIR_WIKIPAGE_MISSING_TEMPLATE =
            TEMPLATE_PROLOGUE_WIKIPAGE_MISSING + WIKIPAGE_TEMPLATE_URL + NEW_PAGE_SEED +
            "\" title=\"Create &apos;" + WIKIPAGE_TEMPLATE_TITLE + "&apos;\"" +
            ">" + WIKIPAGE_TEMPLATE_TITLE_BRIEF + "</a>.";

    public static final String WRAP_START_IMAGE_LIST  = "<div class=\"photobox\">";
    public static final String WRAP_STOP_IMAGE_LIST   = "</div>";
    public static final String WRAP_START_IMAGE_ENTRY = "<div class=\"photo\">";
    public static final String WRAP_STOP_IMAGE_ENTRY  = "</div>";

    public static final String SMALL_IMAGE_MARKER = "%SMALLPATH%";
    public static final String LARGE_IMAGE_MARKER = "%IMAGEPATH%";
    /**
     * LARGE_IMAGE_MARKER is the link target and SMALL_IMAGE_MARKER the displayed image. Both must
     * be replaced in every template that includes this one.
     */
    public static final String PREVIEW_THUMB_OR_SMALL_IMAGE =
            "<div class=\"photoimage\">" +
            "<a href=\"" + LARGE_IMAGE_MARKER + "\"/>" +
            "<img class=\"smallphoto\" src=\"" + SMALL_IMAGE_MARKER + "\"" +
            " alt=\"Click to enlarge this image\"/>" +
            "</a></div><br/>";

    public static final String DISPLAY_IMAGE_CAPTION_START = "<div class=\"photocaption\">";
    public static final String DISPLAY_IMAGE_CAPTION_STOP  = "</div>";
    public static final String IMAGE_WIKIPAGE_EXISTS_TEMPLATE =
            PREVIEW_THUMB_OR_SMALL_IMAGE +
            DISPLAY_IMAGE_CAPTION_START + TEMPLATE_PROLOGUE_WIKIPAGE_EXISTS + WIKIPAGE_TEMPLATE_URL + "\""+
            ">" + WIKIPAGE_TEMPLATE_TITLE_BRIEF + "</a>" + DISPLAY_IMAGE_CAPTION_STOP;

    public static final String IMAGE_WIKIPAGE_MISSING_TEMPLATE =
            PREVIEW_THUMB_OR_SMALL_IMAGE +
            DISPLAY_IMAGE_CAPTION_START + TEMPLATE_PROLOGUE_WIKIPAGE_MISSING + WIKIPAGE_TEMPLATE_URL + NEW_PAGE_SEED +
            "\" title=\"Create &apos;" + WIKIPAGE_TEMPLATE_TITLE + "&apos;\"" +
            ">" + WIKIPAGE_TEMPLATE_TITLE_BRIEF + "</a>" + DISPLAY_IMAGE_CAPTION_STOP;

    public static final String DISPLAY_SINGLE_THUMB_OR_SMALL_IMAGE =
            "<div class=\"photoleft\"><a href=\"" + LARGE_IMAGE_MARKER + "\"" +
            " title=\"" + WIKIPAGE_TEMPLATE_TITLE + "\"><img class=\"smallphoto\" src=\"" +
            SMALL_IMAGE_MARKER + "\" alt=\"" + WIKIPAGE_TEMPLATE_TITLE + "\"/></a></div>";

    public static final String PARAM_THUMBS_DIR    = "thumbsdir";
    public static final String PARAM_THUMBS_PREFIX = "thumbspfx";
    public static final String PARAM_THUMBS_SUFFIX = "thumbssfx";

    public static final String[] DEFAULT_PHOTO_TYPE  = { "JPG" };
    public static final String DEFAULT_THUMB_PATH   = "";
    public static final String DEFAULT_THUMB_PREFIX = "";
    public static final String DEFAULT_THUMB_SUFFIX = "";

    public static final String FILEPATH_TEMPLATE_FIELD = "%FILEPATH%";

    public static final String REAL_SPACE = " ";
    public static final String HTML_SPACE = "%20";
    public static final String HTML_PATH  = "/";

    // this is needed for jUnit testing since ServletContext is not available in that environment.
    private Boolean[] simulateExistence         = null;
    private int       existenceIndex            = 0;
    private String    simulateRootPath = "";

    public PhotoCollectionPlugin() { }

    /**
     * This constructor is for tests without a servlet context. The existence array is consumed in
     * call order by wikiPageExists. A null root path leaves the simulated root as the empty
     * string.
     */
    public PhotoCollectionPlugin(String webappRootPath, Boolean[] existence) {
        simulateExistence = existence;
        if (webappRootPath != null) {
            String cleanPath = PathUtil.sanitisePath(webappRootPath, PathUtil.CAN_BE_EMPTY, "jUnit simulated webapp root path");
            simulateRootPath = cleanPath;
        }
    }
    /**
     * Implements the INSERT method for the PhotoCollectionPlugin.
     *
     * @param p_context The WikiContext, already set up to the point we want to start inserting our divs.
     * @param p_params  Map containing all parameters for this plugin.
     * @return Replacement html code.
     * @throws PluginException if something goes wrong
     *
     * @see org.apache.wiki.api.plugin.WikiPlugin#execute(org.apache.wiki.WikiContext, java.util.Map)
     */
    public String execute(WikiContext p_context, Map p_params) throws PluginException {
        // All settings are resolved here before any file access. Tag parameters override install
        // properties where a getter supports both.
        Properties props = p_context.getEngine().getWikiProperties();
        String photoCollectionBase = getCollectionBase(props);
        String collectionAlias     = getCollectionAlias(props);
        String thumbsDir    = getThumbsDir(props, p_params);
        String thumbsPrefix = getThumbsPrefix(props, p_params);
        String thumbsSuffix = getThumbsSuffix(props, p_params);
        String[] photoTypes = getPhotoTypes(props, p_params);
        CollectionLevelManager.SortMethod sortMethod = getSortMethod(props, p_params);
        String photoDir = getPhotoDir(p_params);
        boolean showHidden = getShowHidden(p_params);

        return makeHTML(p_context, photoCollectionBase, collectionAlias, photoDir, thumbsDir, thumbsPrefix, thumbsSuffix,
                photoTypes, sortMethod, showHidden);
    }

    /**
     * Returns the HTML that makes up the definition.
     *
     * @param p_context     The JSPWiki context.
     * @param p_photoCollectionBase    The base of the photo collection, e.g. shared/wiki.
     * @param p_collectionAlias The alias an external path maps to. Default is no alias.
     * @param p_photoDir    The directory that is used when photos are the
     *                      context, e.g. '/Misc'.
     * @param p_thumbsDir   The directory where thumbnails are located, e.g. '/photos/thumbs'.
     *                      A relative directory is relative to the current photo directory;
     *                      if it starts with a /, it is used as given.
     * @param p_thumbsPrefix Optional prefix prepended to a photo file name to create
     *                      the path in thumbsDir to the thumbnail.
     * @param p_thumbsSuffix Optional suffix appended to a photo file name (in front of the
     *                      existing suffix) to create the path in thumbsDir to the thumbnail.
     * @param p_photoTypes   Array of Strings which identify the file types to look for when
     *                      listing images, e.g. ["JPG", "GIF"].
     * @param sortMethod   Method of sorting filenames that will be presented to user.
     * @param showHidden   If true, allow display of hidden folders when fully specified.
     * @return HTML that we want to use to replace the INSERT tag.
     *
     * @throws PluginException if something goes wrong
     */
    private String makeHTML(WikiContext p_context, String p_photoCollectionBase, String p_collectionAlias, String p_photoDir,
                            String p_thumbsDir, String p_thumbsPrefix, String p_thumbsSuffix, String[] p_photoTypes,
                            CollectionLevelManager.SortMethod sortMethod, boolean showHidden) throws PluginException {
        CollectionLevelManager collection = null;
        try {
            collection = new CollectionLevelManager(getWebappRootPath(p_context), p_photoCollectionBase, p_photoDir,
                    p_collectionAlias, showHidden);
            // The PluginException thrown here is not an IllegalArgumentException, so it passes the
            // catch below unchanged.
            if (!collection.exists())
                throw new PluginException("photo collection path " + collection.getWholePath() + " does not exist!");
        } catch (IllegalArgumentException iae) {
            // Path validation errors from the collection manager reach the wiki as a
            // PluginException that carries only the original message.
            throw new PluginException(iae.getMessage());
        }

        final StringBuffer htmlOutput = new StringBuffer();
        // a directory gives a subdir list and a small image list, a single file gives one image
        makeHTML(p_context, htmlOutput, collection, p_thumbsDir, p_thumbsPrefix, p_thumbsSuffix, p_photoTypes, sortMethod);

        // This is what we will give back
        return htmlOutput.toString();
    }

    /**
     * Server side creation of the HTML link that should replace the INSERT tag.
     * A folder lists its subfolders and its small images; a single file is shown as one image.
     *
     * @param p_context          the WikiContext to operate in
     * @param htmlOutput         The stringbuffer that we will add to, HTML in progress.
     * @param p_collection       Path of the currently active collection.
     * @param p_thumbsDir        The directory where thumbnails are located, relative to the current context
     * @param p_thumbsPrefix     The prefix used when adding the path of a photo to this path
     * @param p_thumbsSuffix     The suffix used ...
     * @param p_photoTypes       Array of containing image-type filename extensions, e.g. {"JPG","GIF"}.
     * @param p_sortMethod       Method of sorting the listed names.
     *
     * @throws PluginException if something goes wrong
     * @see com.brivenor.jspwiki.plugin.CollectionLevelManager
     */
    public void makeHTML(WikiContext p_context, StringBuffer htmlOutput, CollectionLevelManager p_collection,
                         String p_thumbsDir, String p_thumbsPrefix, String p_thumbsSuffix,
                         String[] p_photoTypes, CollectionLevelManager.SortMethod p_sortMethod)
        throws PluginException {
        // A folder gets its subfolder links first and then its image list. Anything else is
        // treated as a single file, and linkToSingleImageHtml rejects it if it is not one.
        if (p_collection.isDirectory()) {
            linkToSubdirsHtml(p_context, htmlOutput, p_collection, p_thumbsDir, p_sortMethod);

            // now also add an image list, if there are any
            linkToSmallImagesHtml(p_context, htmlOutput, p_collection, p_thumbsDir, p_thumbsPrefix, p_thumbsSuffix,
                    p_photoTypes, p_sortMethod);
        } else
            linkToSingleImageHtml(p_context, htmlOutput, p_collection, p_thumbsDir, p_thumbsPrefix, p_thumbsSuffix);
    }

    /**
     * Server side creation of the HTML link that should replace the INSERT tag.
     * This method adds a link to the wiki page of each subfolder.
     *
     * @param p_context      the WikiContext to operate in
     * @param htmlOutput     Previous HTML in progress.
     * @param p_collection   Path of the currently active collection.
     * @param p_thumbsDir    The directory where thumbnails are located; it is not listed as a subfolder
     * @param p_sortMethod   Method of sorting the subfolder names.
     * @throws PluginException on bad directory names or wiki page lookup failure
     * @see com.brivenor.jspwiki.plugin.CollectionLevelManager
     */
    public void linkToSubdirsHtml(WikiContext p_context, StringBuffer htmlOutput, CollectionLevelManager p_collection,
                                  String p_thumbsDir, CollectionLevelManager.SortMethod p_sortMethod) throws PluginException {
        // This must run before getSubDirs so the thumbnail folder is excluded from the listing and
        // gets no folder link of its own.
        p_collection.registerInvisible(p_thumbsDir);

        String[] dirNames = p_collection.getSubDirs(p_sortMethod);
        int i = 0;
        try {
            for (; i < dirNames.length; i++) {
                String nextSubdir = PathUtil.sanitisePath(dirNames[i], PathUtil.MUST_BE_PRESENT, "makeSubdirsHtml");
                CollectionLevelManager subdir = p_collection.getChildCollection(nextSubdir);
                String subdirUrl   = subdir.getWebappOffset();
                String subdirWikiName = PathUtil.toCamelCase(subdirUrl);
                String subdirTitle = p_collection.makeCollectionChildTitle(nextSubdir);
                String briefTitle  = PathUtil.titleToBriefTitle(subdirTitle);

                String htmlSection = null;
                // The lookup uses the same CamelCase name that is put into the link, so the
                // exists/create choice matches the page the link targets.
                if (wikiPageExists(p_context, p_collection, subdirWikiName)) {
                    htmlSection = SUBDIR_WIKIPAGE_EXISTS_TEMPLATE.replaceAll(WIKIPAGE_TEMPLATE_URL, htmlValue(subdirWikiName));
                    htmlSection = htmlSection.replaceAll(WIKIPAGE_TEMPLATE_TITLE, htmlValue(subdirTitle));
                } else {
                    htmlSection = SUBDIR_WIKIPAGE_MISSING_TEMPLATE.replaceAll(WIKIPAGE_TEMPLATE_URL, htmlValue(subdirWikiName));
                    htmlSection = htmlSection.replaceAll(WIKIPAGE_TEMPLATE_TITLE, htmlValue(subdirTitle));
                    htmlSection = htmlSection.replaceAll(WIKIPAGE_TEMPLATE_TITLE_BRIEF, htmlValue(briefTitle));
                    htmlSection = htmlSection.replaceAll(PARENT_TEXT, htmlValue(getMyPageName(p_context, p_collection)));
                    String subdirPhotodir = subdir.getCollectionOffset();
                    htmlSection = htmlSection.replaceAll(TEMPLATE_TEXT, htmlValue(subdirPhotodir));
                }

                // This runs after the branch because both subdir templates start with a prologue
                // that holds WIKI_NAME_MARKER. Skipping it would leave the literal "%WEBAPP_NAME%"
                // in the link.
                htmlSection = htmlSection.replaceAll(WIKI_NAME_MARKER, htmlValue(subdir.getWebappName()));

                htmlOutput.append(htmlSection);
            }
        } catch (IllegalArgumentException iae) {
            // The catch is reached only from inside the loop, so the array has at least one entry
            // and members always ends with a comma to trim. For example, {"a", null} gives
            // "a,null".
            String members = "";
            for (int j = 0; j < dirNames.length; j++)
                members += (dirNames[j] == null ? "null," : dirNames[j] + ",");
            members = members.substring(0, members.length() - 1);
            throw new PluginException(iae.getMessage() + " failure for " +
                    p_collection.toString() + " on subdir index "+ i +
                    ", [" + members + "]");
        }
    }

    /**
     * Server side creation of the HTML link that should replace the INSERT tag.
     * This method lists the small images (all of them).
     *
     * @param p_context      the WikiContext to operate in
     * @param htmlOutput     The stringbuffer that we will add to, HTML in progress.
     * @param p_collection   Collection manager at current photo directory
     * @param p_thumbsDir    The directory where thumbnails are located, relative to the current context
     * @param p_thumbsPrefix The prefix used when adding the path of a photo to this path
     * @param p_thumbsSuffix The suffix used ...
     * @param p_photoTypes   Array of image-type filename extensions, e.g. {"JPG","GIF"}.
     * @param sortMethod     Method of sorting the image names.
     * @throws PluginException on bad file names or wiki page lookup failure
     * @see com.brivenor.jspwiki.plugin.CollectionLevelManager
     */
    public void linkToSmallImagesHtml(WikiContext p_context, StringBuffer htmlOutput, CollectionLevelManager p_collection,
                                      String p_thumbsDir, String p_thumbsPrefix, String p_thumbsSuffix, String[] p_photoTypes,
                                      CollectionLevelManager.SortMethod sortMethod) throws PluginException {
        // a relative thumbsDir is derived relative to the current collection
        String thumbCollectionPath = getThumbCollectionPath(p_collection, p_thumbsDir);

        String[] imageFileNames = p_collection.filterImages(p_photoTypes, sortMethod); // go get an array of file names!

        htmlOutput.append(WRAP_START_IMAGE_LIST);  // start everything
        int i = 0;
        try {
            for (; i < imageFileNames.length; i++) {
                String nextImage = PathUtil.sanitisePath(imageFileNames[i], PathUtil.MUST_BE_PRESENT, "makeImagesHtml");
                CollectionLevelManager image = p_collection.getChildCollection(nextImage);
                String imageUrl     = image.getWebappOffset();
                String imageWikiName   = PathUtil.toCamelCase(imageUrl);
                String imageTitle   = image.getCollectionTitle();
                String briefTitle   = PathUtil.titleToBriefTitle(imageTitle);

                String urlToThumb   = getThumbUrl(p_collection, thumbCollectionPath, p_thumbsPrefix, p_thumbsSuffix, nextImage);

                boolean wikiPageExists = wikiPageExists(p_context, p_collection, imageWikiName);
                String template = wikiPageExists ? IMAGE_WIKIPAGE_EXISTS_TEMPLATE : IMAGE_WIKIPAGE_MISSING_TEMPLATE;

                // Each replaceAll scans the whole string, including values put in by earlier
                // steps. If a title or URL holds the text of a marker that is replaced later (for
                // example "%WEBAPP_NAME%"), that text is substituted as well. Keep the markers
                // distinct and mutually exclusive, and keep WIKI_NAME_MARKER last.
                String htmlSection = template.replaceAll(WIKIPAGE_TEMPLATE_URL, htmlValue(imageWikiName));
                htmlSection = htmlSection.replaceAll(WIKIPAGE_TEMPLATE_TITLE, htmlValue(imageTitle));
                htmlSection = htmlSection.replaceAll(WIKIPAGE_TEMPLATE_TITLE_BRIEF, htmlValue(briefTitle));
                htmlSection = htmlSection.replaceAll(LARGE_IMAGE_MARKER, htmlValue(imageUrl));
                // PARENT_TEXT and TEMPLATE_TEXT occur only in the missing-page template, through
                // NEW_PAGE_SEED, so they are replaced only there.
                if (!wikiPageExists) {
                    htmlSection = htmlSection.replaceAll(PARENT_TEXT, htmlValue(getMyPageName(p_context, p_collection)));
                    String imagePhotodir = image.getCollectionOffset();
                    htmlSection = htmlSection.replaceAll(TEMPLATE_TEXT, htmlValue(imagePhotodir));
                }

                // without a thumbnail the image itself is used as the small image
                if (urlToThumb != null)
                    htmlSection = htmlSection.replaceAll(SMALL_IMAGE_MARKER, htmlValue(urlToThumb));
                else
                    htmlSection = htmlSection.replaceAll(SMALL_IMAGE_MARKER, htmlValue(imageUrl));
                htmlSection = htmlSection.replaceAll(WIKI_NAME_MARKER, htmlValue(image.getWebappName()));

                htmlOutput.append(WRAP_START_IMAGE_ENTRY);
                htmlOutput.append(htmlSection);
                htmlOutput.append(WRAP_STOP_IMAGE_ENTRY);
            }
        } catch (IllegalArgumentException iae) {
            String members = "";
            for (int j = 0; j < imageFileNames.length; j++)
                members += (imageFileNames[j] == null ? "null," : imageFileNames[j] + ",");
            members = members.substring(0, members.length() - 1);
            throw new PluginException(iae.getMessage() + " failure for " +
                    p_collection.toString() + " on subdir index "+ i +
                    ", [" + members + "]");
        } finally {
            // The list div is closed even when an exception leaves the loop, so a caller-owned
            // buffer always gets a matching close tag.
            htmlOutput.append(WRAP_STOP_IMAGE_LIST);  // stop everything
        }
    }

    private String getThumbCollectionPath(CollectionLevelManager p_collection, String p_thumbsDir) {
        // An empty or null thumbsDir returns null, which turns off the thumbnail lookup entirely.
        boolean explicitThumbsDir = p_thumbsDir != null && p_thumbsDir.length() > 0;
        String thumbCollectionPath = null;
        if (explicitThumbsDir) {
            // A leading slash means the path is taken as given from the webapp root, not joined to
            // the photo folder.
            if (p_thumbsDir.startsWith("/"))  // we are given an absolute path from the ROOTPATH
                thumbCollectionPath = p_thumbsDir;
            else {
                String collectionPath = null;
                // For a single file, a relative thumbsDir is resolved against the folder that
                // holds the file, so the same tag value finds the same thumbnails in both modes.
                if (p_collection.isFile())
                    collectionPath = p_collection.getParentWebappOffset();  // a relative path is relative to current photodir
                else
                    collectionPath = p_collection.getWebappOffset();  // a relative path is relative to current photodir
                thumbCollectionPath = PathUtil.derivePath(collectionPath, p_thumbsDir);
            }
            // The check looks at the given thumbsDir, not the derived path, and a slash is added
            // only when the caller did not end with one. For example, "/dia/real" becomes
            // "/dia/real/".
            if (!p_thumbsDir.endsWith("/"))   // avoid any fencepost/trailing slash errors
                thumbCollectionPath += "/";   // this signifies that a folder is specified
        }
        return thumbCollectionPath;
    }

    private String getThumbUrl(CollectionLevelManager imageCollection, String thumbCollectionPath,
                               String p_thumbsPrefix, String p_thumbsSuffix, String imageFileName) throws PluginException {
        String rootPath = imageCollection.getWebappRootPath();
        String imageAlias = imageCollection.getCollectionAlias();

        // optional - look for a thumbnail. Then we can use the thumb as a tiny image link (prefer actually)
        boolean thumbExists = false;
        String urlToThumb = null;
        // A null path means no thumbnail folder is configured, so no lookup is made and null is
        // returned. The caller then uses the image itself as the small image.
        if (thumbCollectionPath != null) {
            try {
                String imageStem = imageFileName;
                String imageType = "";
                // The split is at the first dot, so everything after it counts as the type.
                // "beach.jpg" gives stem "beach" and type ".jpg", while "a.b.jpg" gives stem "a"
                // and type ".b.jpg". A name with no dot keeps the whole name as the stem and an
                // empty type.
                int dotIndex = imageFileName.indexOf('.');
                if (dotIndex > -1) {
                    imageStem = imageFileName.substring(0, dotIndex);
                    imageType = imageFileName.substring(dotIndex);
                }

                // With prefix "xv_" and suffix ",-thumb", "beach.jpg" becomes
                // "xv_beach,-thumb.jpg". With both empty, the thumbnail name equals the image name
                // and is looked up in the thumbnail folder.
                String thumbName = p_thumbsPrefix + imageStem + p_thumbsSuffix + imageType;
                /* we pass an explicit ROOT PATH because the thumbnail folder may lie
                   outside the path of the image collection. */
                CollectionLevelManager thumbnail = new CollectionLevelManager(rootPath, thumbCollectionPath, thumbName, imageAlias, imageCollection.willRevealHidden());
                thumbExists = thumbnail.exists();
                // Null is also returned when the thumbnail file does not exist.
                if (thumbExists)
                    urlToThumb = thumbnail.getWebappOffset();
            } catch (IllegalArgumentException iae) {
                throw new PluginException("thumbnail search: " + iae.getMessage());
            }
        }
        return urlToThumb;
    }


    /**
     * Shows a single image, using its thumbnail as the small image when one exists.
     *
     * @param p_context      the WikiContext to operate in
     * @param htmlOutput     The stringbuffer that we will add to, HTML in progress.
     * @param p_collection   Collection manager at the single image file
     * @param p_thumbsDir    directory to look for the thumbnail files, relative to collection path
     * @param p_thumbsPrefix prefix to filepath
     * @param p_thumbsSuffix suffix to filepath
     * @throws PluginException if the collection is not a single file
     */
    public void linkToSingleImageHtml(WikiContext p_context, StringBuffer htmlOutput, CollectionLevelManager p_collection,
                                      String p_thumbsDir, String p_thumbsPrefix, String p_thumbsSuffix) throws PluginException {
        // A path that is neither a folder nor a file ends here with an error instead of producing
        // output.
        if (!p_collection.isFile())
            throw new PluginException("cannot process collection, expected single file: " + p_collection.toString());

        String imageWikiName = p_collection.getWebappOffset();
        String imageUrl = p_collection.getWebappOffset();
        String imageName = p_collection.getName();
        String imageTitle   = p_collection.getCollectionTitle();

        // a relative thumbsDir is derived relative to the parent collection of the image
        String thumbCollectionPath = getThumbCollectionPath(p_collection, p_thumbsDir);

        // optional - look for a thumbnail. Then we can use the thumb as a tiny image link (prefer actually)
        String urlToThumb = getThumbUrl(p_collection, thumbCollectionPath, p_thumbsPrefix, p_thumbsSuffix, imageName);
        boolean thumbExists = urlToThumb != null;

        // With our path, we can now compose the link!
        String htmlSection = DISPLAY_SINGLE_THUMB_OR_SMALL_IMAGE.replaceAll(WIKIPAGE_TEMPLATE_URL, htmlValue(imageWikiName));

        htmlSection = htmlSection.replaceAll(WIKIPAGE_TEMPLATE_TITLE, htmlValue(imageTitle));
        htmlSection = htmlSection.replaceAll(LARGE_IMAGE_MARKER, htmlValue(imageUrl));
        if (thumbExists)
            htmlSection = htmlSection.replaceAll(SMALL_IMAGE_MARKER, htmlValue(urlToThumb));
        else
            htmlSection = htmlSection.replaceAll(SMALL_IMAGE_MARKER, htmlValue(imageUrl));
        htmlOutput.append(htmlSection);
    }

    /**
     * Encode a value for use in HTML text or attributes and as a literal replacement.
     */
    private static String htmlValue(String value) {
        // Matcher.quoteReplacement is needed because every substituted value goes through
        // String.replaceAll, where a '$' or '\' in a file or folder name would otherwise be taken
        // as a group reference or escape and could throw or corrupt the output. The entity step
        // runs first so the text inserted into the HTML is already encoded.
        return Matcher.quoteReplacement(TextUtil.replaceEntities(value));
    }

    /**
     * Return true if the page with wikiTitle as its name exists
     * in the specified webapp. May raise a PluginException which
     * was originally a ProviderException.
     * Without a context the simulated existence values are used in turn.
     */
    private boolean wikiPageExists(WikiContext p_context, CollectionLevelManager p_collection, String wikiPath)
            throws PluginException {
        boolean exists = false;

        if (p_context != null) {
            WikiEngine engine = p_context.getEngine();
            try {
                exists = engine.getPageManager().pageExists(wikiPath);
            } catch (ProviderException pe) {
                // The provider error is wrapped so the page shows which collection and page name
                // failed.
                throw new PluginException(pe.getMessage() + " failure for " +
                        p_collection.toString() + " on wikiPage "+ wikiPath);
            }
        } else {
            // Without a context (jUnit only), each call uses the next simulated answer in order.
            // Subfolders are checked before images, so the test array must follow that call order.
            // When the array is exhausted or empty, every page counts as missing.
            if ((simulateExistence != null) && (simulateExistence.length > 0) &&
                    (existenceIndex < simulateExistence.length))
                exists = simulateExistence[existenceIndex++];
            // else defaults to false
        }
        return exists;
    }

    /**
     * Return the webapp-dependent wikipage name of the page that contains the
     * insert tag. (This is never a pretty collection title).
     * @param p_context   WikiContext of the current page. When run under JSPwiki,
     *   this field must be not be missing/null.
     * @param p_collection   Collection manager at current photo directory
     */
    private String getMyPageName(WikiContext p_context, CollectionLevelManager p_collection)
            throws PluginException {
        String myWikiPageName = null;

        if (p_context != null)
            myWikiPageName = p_context.getName();
        else
            myWikiPageName = p_collection.getCollectionWikiName();
        return myWikiPageName;
    }

    /**
     * Return the webapp root path of the wiki engine, or the simulated one
     * when there is no context.
     * @param p_context   WikiContext of the current page. When run under JSPwiki,
     *   this field must be not be missing/null.
     */
    private String getWebappRootPath(WikiContext p_context) {
        // A real context always wins, and the simulated root is used only when p_context is null.
        String name = simulateRootPath; // jUnit saved value or ""

        if (p_context != null) {
            WikiEngine engine = p_context.getEngine();
            name = engine.getRootPath();
        }
        return name;
    }

    /**
     * Return the chosen collection base. By default this is an empty String.
     *
     * @return Base of the photo collection, e.g. shared/wiki
     */
    public static String getCollectionBase(Properties p_props) {
        String base = TextUtil.getStringProperty(p_props, PROP_PHOTO_COLLECTION_BASE, "" );
        return base;
    }

    /**
     * Return the chosen collection alias. By default this is an empty String.
     *
     * @return Aliased photo collection topic
     */
    public static String getCollectionAlias(Properties p_props) {
        String alias = TextUtil.getStringProperty(p_props, PROP_COLLECTION_ALIAS, "" );
        return alias;
    }

    /**
     * Return the chosen thumbnail directory, e.g. "dia".
     * The precedence is as follows:
     * <ol>
     * <li>Default is none</li>
     * <li>Take the default chosen for this install from jspwiki-custom.properties</li>
     * <li>Override the previous setting using the current INSERT tag specification (if any).</li>
     * </ol>
     *
     * @param p_props  The properties used in creating this context.
     * @param p_params Map containing all optional/named parameters from INSERT tag.
     *                 This will be never be null.
     * @return See description.
     * @throws PluginException if something goes wrong
     */
    private String getThumbsDir(Properties p_props, Map p_params) throws PluginException {
        // (1)
        String chosenThumbsDir = DEFAULT_THUMB_PATH;

        // (2)
        String defaultThumbsPath = p_props.getProperty(PROP_PHOTO_DEFAULT_THUMBS_PATH, "").trim();
        // The property is trimmed, so a blank property keeps the built-in default.
        if (defaultThumbsPath != null && defaultThumbsPath.length() > 0)
            chosenThumbsDir = defaultThumbsPath;

        // (3)
        String thumbsPath = (String)p_params.get(PARAM_THUMBS_DIR);
        // An empty tag value does not override the install default. A non-empty value is used as
        // given, without trimming, unlike the property value.
        if (thumbsPath != null && thumbsPath.length() > 0)
            chosenThumbsDir = thumbsPath;

        return chosenThumbsDir;
    }

    /**
     * Return the chosen prefix that we is prepended to a filename path
     * to find the corresponding thumbnail path. The precedence is as follows:
     * <ol>
     * <li>Default is an empty String</li>
     * <li>Take the default chosen for this install from jspwiki-custom.properties</li>
     * <li>Override the previous setting using the current INSERT tag specification (if any).</li>
     * </ol>
     *
     * @param p_props  The properties used in creating this context.
     * @param p_params Map containing all optional/named parameters from INSERT tag.
     *                 This will be never be null.
     * @return See description.
     * @throws PluginException if something goes wrong
     */
    private String getThumbsPrefix(Properties p_props, Map p_params) throws PluginException {
        // (1)
        String chosenThumbsPrefix = DEFAULT_THUMB_PREFIX;

        // (2)
        String defaultThumbsPrefix = p_props.getProperty(PROP_PHOTO_DEFAULT_THUMBS_PREFIX, "").trim();
        if (defaultThumbsPrefix != null && defaultThumbsPrefix.length() > 0)
            chosenThumbsPrefix = defaultThumbsPrefix;

        // (3)
        String thumbsPrefix = (String)p_params.get(PARAM_THUMBS_PREFIX);
        if (thumbsPrefix != null && thumbsPrefix.length() > 0)
            chosenThumbsPrefix = thumbsPrefix;

        return chosenThumbsPrefix;
    }

    /**
     * Return the chosen suffix that we is appended to a filename path
     * (in front of the filetype) to find the corresponding thumbnail path.
     * The precedence is as follows:
     * <ol>
     * <li>Default is an empty String</li>
     * <li>Take the default chosen for this install from jspwiki-custom.properties</li>
     * <li>Override the previous setting using the current INSERT tag specification (if any).</li>
     * </ol>
     *
     * @param p_props  The properties used in creating this context.
     * @param p_params Map containing all optional/named parameters from INSERT tag.
     *                 This will be never be null.
     * @return See description.
     * @throws PluginException if something goes wrong
     */
    private String getThumbsSuffix(Properties p_props, Map p_params) throws PluginException {
        // (1)
        String chosenThumbsSuffix = DEFAULT_THUMB_SUFFIX;

        // (2)
        String defaultThumbsSuffix = p_props.getProperty(PROP_PHOTO_DEFAULT_THUMBS_SUFFIX, "").trim();
        if (defaultThumbsSuffix != null && defaultThumbsSuffix.length() > 0)
            chosenThumbsSuffix = defaultThumbsSuffix;

        // (3)
        String thumbsSuffix = (String)p_params.get(PARAM_THUMBS_SUFFIX);
        if (thumbsSuffix != null && thumbsSuffix.length() > 0)
            chosenThumbsSuffix = thumbsSuffix;

        return chosenThumbsSuffix;
    }

    /**
     * Return the chosen photo directory, e.g. "Artwork", as given in the
     * INSERT tag specification.
     *
     * @param p_params Map containing all optional/named parameters from INSERT tag.
     *                 This will be never be null.
     * @return See description; null if the tag does not give one.
     * @throws PluginException if something goes wrong
     */
    private String getPhotoDir(Map p_params) throws PluginException {
        // This can be null when the tag gives no photodir. It is passed on as is to the collection
        // manager.
        String photoDir = (String)p_params.get(PARAM_PHOTO_DIR);
        return photoDir;
    }

    /**
     * Return the chosen photo type or photo types, comprising of a
     * String array of the file types that will be looked for.
     * The precedence is as follows:
     * <ol>
     * <li>Default is JPG</li>
     * <li>Take the default chosen for this install from jspwiki-custom.properties</li>
     * <li>Override the previous setting using the current INSERT tag specification (if any).</li>
     * </ol>
     *
     * @param p_props  The properties used in creating this context.
     * @param p_params Map containing all optional/named parameters from INSERT tag.
     *                 This will be never be null.
     * @return See description.
     */
    private String[] getPhotoTypes(Properties p_props, Map p_params) {
        // (1)
        String[] chosenPhotoTypes = DEFAULT_PHOTO_TYPE;

        // (2)
        String defaultPhotoTypes = p_props.getProperty(PROP_DEFAULT_PHOTO_TYPE, "");
        String[] temp = splitPhotoTypes(defaultPhotoTypes);
        // A null result (missing or blank setting) keeps the previous choice, so the tag overrides
        // the property, which overrides JPG.
        if (temp != null)
            chosenPhotoTypes = temp;

        // (3)
        String photoType = (String)p_params.get(PARAM_PHOTO_TYPE);
        temp = splitPhotoTypes(photoType);
        if (temp != null)
            chosenPhotoTypes = temp;

        return chosenPhotoTypes;
    }

    /**
     * Just split a string e.g. "JPG GIF" or "JPG,GIF" into separate String tokens.
     *
     * @return Can return null if there were no tokens.
     */
    private static String[] splitPhotoTypes(String photoTypeString) {
        String[] photoTypes = null;
        if (photoTypeString != null) {
            // Only spaces and commas separate types. "jpg gif png" gives three entries, "JPG,GIF"
            // gives two, and ", ," gives no tokens, so null is returned.
            StringTokenizer parser = new StringTokenizer(photoTypeString, " ,");
            int num = parser.countTokens();
            if (num > 0) {
                photoTypes = new String[num];
                for (int i = 0; i < num; i++)
                    photoTypes[i] = parser.nextToken();
            }
        }
        return photoTypes;
    }

    /**
     * Return the chosen sort method.
     * The precedence is as follows:
     * <ol>
     * <li>Take the current INSERT tag specification (if any).</li>
     * <li>Otherwise take the setting for this install from jspwiki-custom.properties</li>
     * </ol>
     *
     * @param p_props  The properties used in creating this context.
     * @param p_params Map containing all optional/named parameters from INSERT tag.
     *                 This will be never be null.
     * @return See description.
     */
    private CollectionLevelManager.SortMethod getSortMethod(Properties p_props, Map p_params) {
        String sortMethodName = (String)p_params.get(PARAM_SORT_METHOD);
        // A missing or empty sortmethod in the tag falls back to the property lookup below.
        if (sortMethodName == null || sortMethodName.length() < 1) {
            sortMethodName = p_props.getProperty(PROP_DEFAULT_SORT_METHOD, "").trim();
        }
        CollectionLevelManager.SortMethod chosenSortMethod = CollectionLevelManager.getSortMethod(sortMethodName);
        return chosenSortMethod;
    }

    /**
     * Return choice on whether to display hidden folders.
     *
     * @param p_params Map containing all optional/named parameters from INSERT tag.
     *                 This will be never be null.
     * @return See description.
     */
    private boolean getShowHidden(Map p_params) {
        boolean showHidden = false;
        String choice = (String)p_params.get(PARAM_SHOW_HIDDEN);
        // Only the presence of the key counts. Any value, including "false" or an empty one, turns
        // hidden folders on.
        if (choice != null)
            showHidden = true;
        return showHidden;
    }

    /**
     * Return a pretty page title if the configuration names a collection base
     * and the wiki page belongs to that collection. Otherwise return null.
     * Example of a pretty name:  "Travel 06 Photos"
     */
    public static String ifCollectionMakePrettyTitle(Properties p_props, String wikiPageName) {
        String pageTitle = null;

        String base = getCollectionBase(p_props);
        // An empty collection base means pretty titles are turned off, and null is returned.
        if (!base.equals("")) {
            String alias = getCollectionAlias(p_props);
            boolean wantAliasing = ! alias.equals("");

            String baseCamel = PathUtil.toCamelCase(base);
            // Are we a photo collection?
            boolean isPhotoCollection = wikiPageName.startsWith(baseCamel);
            // Only page names that begin with the CamelCase form of the base get a pretty title.
            // With an alias set, the alias is passed on for the title conversion.
            if (isPhotoCollection) {
                // make the pretty photo title
                if (wantAliasing)
                    pageTitle = PathUtil.pageNameToTitle(wikiPageName, baseCamel, alias);
                else
                    pageTitle = PathUtil.pageNameToTitle(wikiPageName);
            } // else not a photo collection
        } // else we have not been searching for collections
        return pageTitle;
    }

}
