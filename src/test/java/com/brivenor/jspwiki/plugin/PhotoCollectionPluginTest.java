/*
 * Drives PhotoCollectionPlugin.execute over files made under a temporary webapp root and checks
 * the HTML it returns. Settings live in the shared props and existing page names in pages. insert
 * builds fresh mocks on every call that read both of these, so a test can change a setting between
 * calls and see the new result. Files get fixed modification times so the date orders come out the
 * same on every run.
 */
package com.brivenor.jspwiki.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.wiki.PageManager;
import org.apache.wiki.WikiContext;
import org.apache.wiki.WikiEngine;
import org.apache.wiki.api.exceptions.PluginException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the plug-in as JSPWiki does: execute with a WikiContext whose engine gives the settings,
 * the webapp root (a temporary folder named JSPWiki) and page existence.
 */
public class PhotoCollectionPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Recreated for each test by setUp; the expected links begin with /JSPWiki/, matching this
     * folder's name.
     */
    private File root;
    private final Properties props = new Properties();
    /**
     * Page names the mocked page manager reports as existing, which decides between a plain page
     * link and a create-page link.
     */
    private final Set<String> pages = new HashSet<String>();

    @Before
    public void setUp() throws IOException {
        root = tmp.newFolder("JSPWiki");
        // Every path given to make lands under root/photos because of this base.
        props.setProperty(PhotoCollectionPlugin.PROP_PHOTO_COLLECTION_BASE, "photos");
    }

    /** Makes a file under the collection base (a folder where the path ends in "/"). */
    private void make(String path, long modifiedSeconds) throws IOException {
        File f = new File(root, "photos/" + path);
        f.getParentFile().mkdirs();
        // Fails the test if the entry already exists or could not be created; a trailing slash
        // asks for a folder.
        assertTrue(path.endsWith("/") ? f.mkdir() : f.createNewFile());
        // setLastModified takes milliseconds. The long literal keeps 1200000000 * 1000 from
        // overflowing int.
        f.setLastModified(modifiedSeconds * 1000L);
    }

    private void make(String... paths) throws IOException {
        // All such files share one time, so only name order is predictable among them.
        for (String path : paths)
            make(path, 1000000000L);
    }

    private String insert(String... params) throws Exception {
        WikiEngine engine = mock(WikiEngine.class);
        PageManager pageManager = mock(PageManager.class);
        when(engine.getWikiProperties()).thenReturn(props);
        when(engine.getRootPath()).thenReturn(root.getPath());
        when(engine.getPageManager()).thenReturn(pageManager);
        // The answer reads pages at call time, so names added before insert are seen.
        when(pageManager.pageExists(anyString())).thenAnswer(call -> pages.contains(call.getArgument(0)));
        WikiContext context = mock(WikiContext.class);
        when(context.getEngine()).thenReturn(engine);
        // PhotosTravel is the page hosting the plugin; create-page links point back up to it.
        when(context.getName()).thenReturn("PhotosTravel");

        Map<String, String> map = new HashMap<String, String>();
        // Parameters come as name, value pairs; an odd count runs past the array end.
        for (int i = 0; i < params.length; i += 2)
            map.put(params[i], params[i + 1]);
        return new PhotoCollectionPlugin().execute(context, map);
    }

    /** Asserts that the pictures stand in the page in the given order. */
    private static void assertOrder(String html, String... names) {
        // Starting at -1 makes a missing first name fail, since indexOf then gives -1. Any later
        // missing name fails against a larger last index.
        int last = -1;
        for (String name : names) {
            // Matches the src attribute, so it only suits pictures shown without a separate
            // thumbnail.
            int at = html.indexOf("src=\"photos/Travel/" + name + "\"");
            assertTrue(name + " in order in " + html, at > last);
            last = at;
        }
    }

    @Test
    public void folderListsSubfolderLinksThenPicturesWithThumbnails() throws Exception {
        // Alps has a page and Beach does not, so the expectations are one wikipage link and one
        // Edit link. The Edit link's text carries a link up and the plugin tag for the subfolder.
        // dia is the thumbnail folder, so it is not listed, and its a.jpg becomes a's small
        // picture. b.jpg has no thumbnail and shows itself.
        make("Travel/Alps/", "Travel/Beach/", "Travel/dia/a.jpg", "Travel/a.jpg", "Travel/b.jpg");
        pages.add("PhotosTravelAlps");

        String html = insert("photodir", "Travel", "thumbsdir", "dia");

        assertTrue(html, html.contains("<p><a class=\"wikipage\" href=\"/JSPWiki/Wiki.jsp?page=PhotosTravelAlps\">"
                + "Photos Travel Alps (Click to view the contents of this folder)</a>."));
        assertTrue(html, html.contains("<p><a class=\"createpage\" href=\"/JSPWiki/Edit.jsp?page=PhotosTravelBeach"
                + "&_editedtext=Go [up | PhotosTravel] to the parent wiki page.\\\\"
                + "[{INSERT PhotoCollectionPlugin photodir='Travel/Beach'}]\" title=\"Create &apos;Photos Travel Beach&apos;\">Beach</a>."));
        assertFalse("the thumbnail folder is no subfolder", html.contains("PhotosTravelDia"));
        // Subfolder links must come before the box of pictures.
        assertTrue(html.indexOf("PhotosTravelBeach") < html.indexOf("<div class=\"photobox\">"));
        assertTrue(html, html.contains("<a href=\"photos/Travel/a.jpg\"/><img class=\"smallphoto\" src=\"photos/Travel/dia/a.jpg\""));
        assertTrue(html, html.contains("<a href=\"photos/Travel/b.jpg\"/><img class=\"smallphoto\" src=\"photos/Travel/b.jpg\""));
    }

    @Test
    public void photodirNamingAFileShowsThatPictureWithItsThumbnail() throws Exception {
        make("Travel/dia/a.jpg", "Travel/a.jpg", "Travel/b.jpg");

        // Naming a single file yields one photoleft block instead of a folder listing.
        String html = insert("photodir", "Travel/a.jpg", "thumbsdir", "dia");

        assertEquals("<div class=\"photoleft\"><a href=\"photos/Travel/a.jpg\" title=\"Photos Travel A.jpg\">"
                + "<img class=\"smallphoto\" src=\"photos/Travel/dia/a.jpg\" alt=\"Photos Travel A.jpg\"/></a></div>", html);
    }

    private void makeSortable() throws IOException {
        // b is oldest and a newest, so name order a,b,c, oldest first b,c,a and newest first a,c,b
        // are all distinct.
        make("Travel/b.jpg", 1000000000L);
        make("Travel/c.jpg", 1100000000L);
        make("Travel/a.jpg", 1200000000L);
    }

    @Test
    public void sortsByNameDateAndNewdate() throws Exception {
        makeSortable();
        assertOrder(insert("photodir", "Travel", "sortmethod", "name"), "a.jpg", "b.jpg", "c.jpg");
        assertOrder(insert("photodir", "Travel", "sortmethod", "date"), "b.jpg", "c.jpg", "a.jpg");
        assertOrder(insert("photodir", "Travel", "sortmethod", "newdate"), "a.jpg", "c.jpg", "b.jpg");
    }

    @Test
    public void sortMethodFromTagOverSettingOverOldestFirst() throws Exception {
        makeSortable();
        // With neither tag nor setting, the order is oldest first. The setting then changes the
        // default, and the tag overrides the setting.
        assertOrder(insert("photodir", "Travel"), "b.jpg", "c.jpg", "a.jpg");

        props.setProperty(PhotoCollectionPlugin.PROP_DEFAULT_SORT_METHOD, "newdate");
        assertOrder(insert("photodir", "Travel"), "a.jpg", "c.jpg", "b.jpg");
        assertOrder(insert("photodir", "Travel", "sortmethod", "name"), "a.jpg", "b.jpg", "c.jpg");
    }

    @Test
    public void phototypeFilterAndShowhidden() throws Exception {
        // By default only jpg is shown and the dot folder is hidden. The png setting swaps the
        // shown type. The tag list "gif,JPG", split on commas and matched regardless of case,
        // overrides the setting.
        make("Travel/.secret/", "Travel/a.jpg", "Travel/b.png", "Travel/c.gif");

        String html = insert("photodir", "Travel");
        assertTrue(html.contains("photos/Travel/a.jpg") && !html.contains("b.png") && !html.contains(".secret"));

        props.setProperty(PhotoCollectionPlugin.PROP_DEFAULT_PHOTO_TYPE, "png");
        html = insert("photodir", "Travel");
        assertTrue(html.contains("photos/Travel/b.png") && !html.contains("a.jpg"));

        html = insert("photodir", "Travel", "phototype", "gif,JPG", "showhidden", "false");
        assertTrue(html, html.contains("photos/Travel/a.jpg") && html.contains("photos/Travel/c.gif") && !html.contains("b.png"));
        assertTrue(html, html.contains("page=PhotosTravel.secret"));
    }

    @Test
    public void thumbnailSettingsUnderTagParameters() throws Exception {
        // A thumbnail name is prefix, base name, suffix, then extension: xv_ + a + ,-thumb + .jpg.
        // thumbssfx replaces only the suffix, keeping dia and xv_; its comma is taken literally.
        // thumbsdir replaces only the folder, giving small/xv_a-s.jpg.
        make("Travel/a.jpg", "Travel/dia/xv_a,-thumb.jpg", "Travel/small/xv_a-s.jpg");
        props.setProperty(PhotoCollectionPlugin.PROP_PHOTO_DEFAULT_THUMBS_PATH, "dia");
        props.setProperty(PhotoCollectionPlugin.PROP_PHOTO_DEFAULT_THUMBS_PREFIX, "xv_");
        props.setProperty(PhotoCollectionPlugin.PROP_PHOTO_DEFAULT_THUMBS_SUFFIX, "-s");

        String html = insert("photodir", "Travel", "thumbssfx", ",-thumb");
        assertTrue(html, html.contains("src=\"photos/Travel/dia/xv_a,-thumb.jpg\""));

        html = insert("photodir", "Travel", "thumbsdir", "small");
        assertTrue(html, html.contains("src=\"photos/Travel/small/xv_a-s.jpg\""));
    }

    @Test
    public void rejectsMissingOrEscapingPhotodirAndMissingBase() throws Exception {
        // secret.jpg sits directly under the base, so the ".." path resolves to an existing file
        // inside the base yet is still expected to be refused.
        make("Travel/a.jpg", "secret.jpg");

        PluginException e = assertThrows(PluginException.class, () -> insert("photodir", "Nowhere"));
        assertTrue(e.getMessage(), e.getMessage().contains("does not exist"));

        e = assertThrows(PluginException.class, () -> insert("photodir", "Travel/../secret.jpg"));
        assertTrue(e.getMessage(), e.getMessage().contains("must not leave the collection base"));

        // Clearing props removes the base setting itself.
        props.clear();
        e = assertThrows(PluginException.class, () -> insert("photodir", "Travel"));
        assertTrue(e.getMessage(), e.getMessage().contains("collection root offset"));
    }
}
