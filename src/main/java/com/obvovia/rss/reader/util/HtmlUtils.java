package com.obvovia.rss.reader.util;

import android.text.Html;

public class HtmlUtils 
{

	/**
	 * Converts HTML to plain text view.
	 * @param html Page content with HTML.
	 * @return Converted content to plain text.
	 */
	public static String htmlAsPlainText(String html)
	{
		String text = "";
		// Both null and empty input return "".
		if (html != null && html.length() != 0)
		{
			// Images are removed before conversion so that no image placeholders end up in the
			// plain text.
			html = stripImgTags(html);
			text = Html.fromHtml(html).toString();
		}
		return text;
	}

	/**
	 * Strips Image Tags from HTML Content.
	 * @param html HTML Content with Image Tags to strip.
	 * @return HTML Content without Image Tags.
	 */
	public static String stripImgTags(String html) 
	{
		String text = "";
		if (html != null) 
		{
			text = html.replaceAll("<img[^>]*>(</img>)?", "");
		}
		return text;
	}

	/**
	 * Strips all HTML tags.
	 * @param html HTML Content with Tags to strip.
	 * @return HTML Content without tags.
	 */
	public static String stripTags(String html) 
	{
		// Null input returns "", and any failure returns the input unchanged.
		String text = "";
		if (html != null)
		{
			// Order matters: style and script blocks go first. If generic tag removal ran first,
			// their inner CSS or JS would remain as visible text.
			try
			{
				// Removes <style ...>style content</style> and <script ...>javascript content</script>,
				// also across lines
				text = html.replaceAll("(?is)<(style|script)[^>]*>.*?</(style|script)>", "");
				// Remove tags
				text = text.replaceAll("<.*?>","");
				// Trim whitespace
				text = text.trim();
			} catch (Throwable ignore)
			{
				// Keep the original content if stripping fails.
				text = html;
			}
		}			
		return text;
	}

	/**
	 * Strips script elements only. The alternation skips over quoted attribute values so a '>'
	 * inside quotes does not end the match.
	 */
	public static String stripScriptTags(String html)
	{
		String text = "";
		if (html != null)
		{
			try
			{
				// Removes <script>javascript content</script>
				text = html.replaceAll("<script([^'\"]|\"[^\"]*\"|'[^']*')*?</script>", "");
				// Trim whitespace
				text = text.trim();
			} catch (Throwable ignore)
			{
				// Keep the original content if stripping fails.
				text = html;
			}
		}
		return text;
	}

	/**
	 * Strips tags that cannot be shown: some embedded video iframes,
	 * scripts, objects and embed BBCodes.
	 * @param html
	 * @return
	 */
	public static String stripUnhandledTags(String html)
	{
		// Applies several replacements in a fixed chain. Both raw and HTML-escaped forms of the
		// iframe markup are matched, so escaped feed content is stripped too.
		String text = "";
		if (html != null)
		{
			try
			{
				// STRIP embedded video iframes
				text = html
				.replaceAll("(?i)(<|&lt;)iframe src=(.|&#39;|&#x27;)http:(//|&#x2F;&#x2F;)www\\.sbnation\\.com(/|&#x2F;)videos(/|&#x2F;)iframe.+(/|&#x2F;)(iframe)*(>|&gt;)","")
				.replaceAll("(?i)(<|&lt;)iframe src=(.|&#39;|&#x27;)http:(//|&#x2F;&#x2F;)new\\.livestream\\.com(/|&#x2F;)accounts.+(/|&#x2F;)(iframe)*(>|&gt;)","")
				// STRIP TAGS: <script></script>, <object> Flash </object>, BBCODES embed
				.replaceAll("<script([^'\"]|\"[^\"]*\"|'[^']*')*?</script>", "")
				.replaceAll("<object([^'\"]|\"[^\"]*\"|'[^']*')*?</object>", "")
				.replaceAll("\\[embed\\].*?\\[/embed\\]", "")
				// Trim whitespace
				.trim();
			} catch (Throwable ignore)
			{
				// Keep the original content if stripping fails.
				text = html;
			}
		}
		return text;
	}

	public static boolean containsImg(String html)
	{
		if (html == null)
		{
			return false;
		}

		// A space is required after "img", so a bare "<img>" or "<img/>" does not count.
		if (html.contains("<img "))
		{
			return true;
		}

		return false;
	}

	public static boolean containsIFrame(String html)
	{
		if (html == null)
		{
			return false;
		}

		if (html.matches("(?s).*<iframe.+/(iframe)*>.*"))
		{
			return true;
		}

		return false;
	}

}
