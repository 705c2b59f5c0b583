/*
 * Prints the current wiki page's title, escaped for HTML: a title from PhotoCollectionPlugin if it
 * returns one, otherwise the attachment's file name or the engine's beautified page name, and
 * nothing at all when the context has no page.
 */
package com.brivenor.jspwiki.tags;

import com.brivenor.jspwiki.plugin.PhotoCollectionPlugin;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

import org.apache.wiki.WikiEngine;
import org.apache.wiki.WikiPage;
import org.apache.wiki.attachment.Attachment;
import org.apache.wiki.tags.WikiTagBase;
import org.apache.wiki.util.TextUtil;

public class PhotoPageNameTag extends WikiTagBase {

	private static final long serialVersionUID = 0L;

	@Override
	public void initTag() {
		super.initTag();
	}

	public final int doWikiStartTag() throws IOException {
		WikiPage page = m_wikiContext.getPage();
		String pageTitle;
		if (page != null) {
			String wikiPageName = page.getName();
			WikiEngine engine = m_wikiContext.getEngine();
			Properties props = engine.getWikiProperties();
			pageTitle = PhotoCollectionPlugin.ifCollectionMakePrettyTitle(props, wikiPageName);
			// A null result means the plugin gave no collection title, so the name is titled here
			// instead.
			if (pageTitle == null)
				if (page instanceof Attachment) {
					pageTitle = ((Attachment) page).getFileName();
				}
				else {
					pageTitle = engine.beautifyTitle(wikiPageName);
				}
			JspWriter out = pageContext.getOut();

			out.print(TextUtil.replaceEntities(pageTitle));
		}
		// The tag body is skipped whether or not a title was printed.
		return SKIP_BODY;
	}
}
