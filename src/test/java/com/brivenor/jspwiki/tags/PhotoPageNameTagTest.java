/*
 * Checks that PhotoPageNameTag prints readable titles for collection pages and honours the alias
 * setting. Attachments, ordinary pages and any page when no base is set get the wiki's own title.
 * The engine mock and props are shared across title calls, so settings changed mid-test apply to
 * the calls after them.
 */
package com.brivenor.jspwiki.tags;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Properties;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.wiki.WikiContext;
import org.apache.wiki.WikiEngine;
import org.apache.wiki.WikiPage;
import org.apache.wiki.attachment.Attachment;
import org.apache.wiki.tags.WikiTagBase;
import org.apache.wiki.util.TextUtil;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

import com.brivenor.jspwiki.plugin.PhotoCollectionPlugin;

/**
 * Runs the tag as a JSP page does: the page context holds the WikiContext, and the title goes to
 * the page's writer.
 */
public class PhotoPageNameTagTest {

	private final Properties props = new Properties();
	private final WikiEngine engine = mock(WikiEngine.class);

	@Before
	public void setUp() {
		props.setProperty(PhotoCollectionPlugin.PROP_PHOTO_COLLECTION_BASE, "photos");
		when(engine.getWikiProperties()).thenReturn(props);
		// Delegating to TextUtil makes ordinary titles match JSPWiki's formatting, e.g. MainPage
		// gives Main Page.
		when(engine.beautifyTitle(anyString())).thenAnswer(call -> TextUtil.beautifyString(call.getArgument(0)));
	}

	private String title(WikiPage page) throws Exception {
		WikiContext context = mock(WikiContext.class);
		when(context.getEngine()).thenReturn(engine);
		when(context.getPage()).thenReturn(page);
		PageContext pageContext = mock(PageContext.class);
		JspWriter out = mock(JspWriter.class);
		// The tag looks up the WikiContext under ATTR_CONTEXT in request scope; other lookups on
		// the mock return null.
		when(pageContext.getAttribute(WikiTagBase.ATTR_CONTEXT, PageContext.REQUEST_SCOPE)).thenReturn(context);
		when(pageContext.getOut()).thenReturn(out);

		PhotoPageNameTag tag = new PhotoPageNameTag();
		tag.setPageContext(pageContext);
		// verify demands exactly one print, so printing nothing or printing twice fails.
		assertEquals(PhotoPageNameTag.SKIP_BODY, tag.doStartTag());
		ArgumentCaptor<String> printed = ArgumentCaptor.forClass(String.class);
		verify(out).print(printed.capture());
		return printed.getValue();
	}

	private String title(String pageName) throws Exception {
		return title(new WikiPage(engine, pageName));
	}

	@Test
	public void collectionPagesGetReadableTitles() throws Exception {
		assertEquals("Photos Travel Beach", title("PhotosTravelBeach"));
		// The underscore before a digit segment becomes a space.
		assertEquals("Photos Trip 2019", title("PhotosTrip_2019"));

		props.setProperty(PhotoCollectionPlugin.PROP_COLLECTION_ALIAS, "Gallery");
		assertEquals("Gallery Travel Beach", title("PhotosTravelBeach"));
		// The alias replaces the leading Photos in each title.
		assertEquals("Gallery 2019", title("Photos2019"));
	}

	@Test
	public void otherPagesKeepTheWikiTitle() throws Exception {
		// The attachment name is HTML-escaped, so & becomes &amp;, and it is not split as a
		// collection name.
		assertEquals("beach &amp; sea.jpg", title(new Attachment(engine, "Main", "beach & sea.jpg")));
		assertEquals("Main Page", title("MainPage"));

		props.remove(PhotoCollectionPlugin.PROP_PHOTO_COLLECTION_BASE);
		// Without the base, the underscore is kept, as in the wiki's own title.
		assertEquals("Photos Trip_2019", title("PhotosTrip_2019"));
	}
}
