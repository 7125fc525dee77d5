/*
 * Checks that stripImgTags removes img tags, both self-closing and paired, while keeping the text
 * and other tags around them, and that containsIFrame finds an iframe on a later line.
 */
package com.obvovia.rss.reader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HtmlUtilsTest {

	@Test
	public void imageTagsGoAloneAndIFramesAreFoundOverLines() {
		assertEquals("Before  between <br/> after",
				HtmlUtils.stripImgTags("Before <img src=\"http://localhost/a.png\"/> between <br/> after"));
		assertEquals("a  b", HtmlUtils.stripImgTags("a <img src=\"http://localhost/b.png\"></img> b"));
		assertTrue(HtmlUtils.containsIFrame("<p>Video</p>\n<iframe src=\"http://localhost/v\"></iframe>"));
	}
}
