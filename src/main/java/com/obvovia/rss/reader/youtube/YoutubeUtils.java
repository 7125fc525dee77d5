package com.obvovia.rss.reader.youtube;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.youtube.player.YouTubeStandalonePlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class YoutubeUtils
{
	/**
	 * Play a Youtube video.
	 * @param context
	 * @param videoTitle
	 * @param videoId
	 * @param startTimeMillis
	 * @param autoplay
	 * @param lightboxMode
	 */
	public static void playYoutubeVideo(Activity context, String videoTitle, String videoId, int startTimeMillis, boolean autoplay, boolean lightboxMode)
	{
		// EXTERNAL PLAYER - TRY YOUTUBE APP FIRST.
		Intent intent = YouTubeStandalonePlayer.createVideoIntent(context, videoTitle, videoId, startTimeMillis, autoplay, lightboxMode);
		// If no intent is produced, nothing happens at all, and no browser fallback is attempted.
		if (intent != null)
		{
			if (canResolveIntent(context, intent))
			{      
				// Request code 1 is used when the result comes back to this activity.
				context.startActivityForResult(intent, 1); 
			}else 
			{
				// OPEN URL FROM WEB BROWSER INSTEAD
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.youtube.com/watch?v=" + videoId)));
			}    
		}
	}
	
	
	private static boolean canResolveIntent(Activity context, Intent intent) {
	    // An empty or null result means no app can handle the intent, and starting it would throw
	    // ActivityNotFoundException.
	    List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent, 0);
	    return resolveInfo != null && !resolveInfo.isEmpty();
	}
	
	/**
	 * Extracts video Id for the URL.
	 * @param url
	 * @return
	 */
	public static String getVideoId(String url)
	{
		// All we are looking for is what follows:
		// http://www.youtube.com/watch?v=ncrJlMQSo34
		if (url.contains("youtube.com/watch?v="))
		{
			try
			{
				// Decoding first turns encoded separators such as %26 into '&' so the end search
				// below finds them.
				url = URLDecoder.decode(url, "utf-8");
			} catch (UnsupportedEncodingException e)
			{
			}

			int start = url.indexOf("watch?v=");
			if (start < 0)
			{
				return null;
			}

			start += 8; // 'watch?v=' is 8 characters long

			// Example: "...watch?v=abc123&list=x" gives start just after "v=" and end at '&', so
			// the result is "abc123".
			int end = url.indexOf("&", start); // if the video has a parameter &list=...
			end = end > 0 ? end : url.length();

			return url.substring(start, end);
		}
		// Or what follows:
		else if (url.contains("youtube.com/embed/"))
		{
			try
			{
				url = URLDecoder.decode(url, "utf-8");
			} catch (UnsupportedEncodingException e)
			{
			}

			int start = url.indexOf("youtube.com/embed/");
			if (start < 0)
			{
				return null;
			}

			// The end is the first '?'; if there is none, the first '&'; otherwise the end of the
			// string.
			start += 18; // 'youtube.com/embed/' is 18 characters long
			int end = url.indexOf("?", start);
			end = end > 0 ? end : url.indexOf("&", start);
			end = end > 0 ? end : url.length();

			return url.substring(start, end);
		} else
			return null;
	}

	public static String fixEmbeddedVideoSource(String contents)
	{
		// Null returns "" so callers can pass the result straight into a web view.
		if (contents == null)
		{
			return "";
		}

		try
		{
			// Protocol-relative sources are made absolute with http so they still load when the
			// page has no http base URL.
			contents = contents.replace("src=\"//www.youtube.com/",
					"src=\"http://www.youtube.com/")
							.replace("src=\"//instagram.com/", 
									"src=\"http://instagram.com/")
							.replace("src=\"//player.vimeo.com/", 
									"src=\"http://player.vimeo.com/");
		} catch (Throwable ignore)
		{
		}

		return contents;
	}

	/**
	 * Creates javascript fix for the embedded Youtube Player in web view.
	 * It places an invisible link on top of each embedded Youtube iframe.
	 * Which means, when you click on it the Youtube player will open.
	 * @return
	 */
	public static String createJavascriptForEmbededYoutubePlayer()
	{
		// The "javascript:" prefix makes the string usable as a URL passed to a web view.
		StringBuilder htmlBuilder = new StringBuilder();
		htmlBuilder.append("javascript:");
		htmlBuilder.append("var iframes = document.getElementsByTagName('iframe');");
		// Each YouTube iframe gets an invisible anchor of the same size layered over it, so a tap
		// follows the embed URL instead of reaching the iframe.
		htmlBuilder.append("for (var i = 0, l = iframes.length; i < l; i++) {");
			htmlBuilder.append("   var iframe = iframes[i];");
			htmlBuilder.append("   if (iframe.src.indexOf('youtube.com/embed/') != -1) {");
			htmlBuilder.append("   \ta = document.createElement('a');");
			htmlBuilder.append("   \ta.setAttribute('href', iframe.src);");
			htmlBuilder.append("   \td = document.createElement('div');");
			htmlBuilder.append("   \td.style.width = iframe.offsetWidth + 'px';");
			htmlBuilder.append("   \td.style.height = iframe.offsetHeight + 'px';");
			htmlBuilder.append("   \td.style.top = iframe.offsetTop + 'px';");
			htmlBuilder.append("   \td.style.left = iframe.offsetLeft + 'px';");
			htmlBuilder.append("   \td.style.position = 'absolute';");
			htmlBuilder.append("   \td.style.opacity = '0';");
			htmlBuilder.append("   \td.style.filter = 'alpha(opacity=0)';");
			htmlBuilder.append("   \td.style.background = 'black';");
			htmlBuilder.append("   \ta.appendChild(d);");
			// The overlay uses offsetTop and offsetLeft, so it lines up only because it is
			// appended to the iframe's offsetParent.
			htmlBuilder.append("   \tiframe.offsetParent.appendChild(a);");
			htmlBuilder.append("   }");
		htmlBuilder.append("}");
		return htmlBuilder.toString();
	}
}
