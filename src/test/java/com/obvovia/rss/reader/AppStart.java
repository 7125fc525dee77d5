/*
 * Robolectric test that seeds one feed with three articles, launches the main activity as the
 * launcher would, and prints the text of each laid-out row in the article list and both drawers.
 * It then writes a PNG of the whole window. The printing walks each row's views depth first and
 * joins the visible TextView texts with " | ".
 */
package com.obvovia.rss.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.news.mma.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric (see README): launches MainActivity through the launcher
 * intent, prints the first screen and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		long feed = TestData.feed(context, "Local news", "http://localhost/feed");
		TestData.article(context, feed, "Local news", "Library opens on Sunday", 30, false, false);
		TestData.article(context, feed, "Local news", "New bike lanes in town", 90, false, true);
		TestData.article(context, feed, "Local news", "Market moves to the square", 200, true, false);

		MainActivity activity = TestData.launchFromLauncher(context);

		System.out.println("== " + activity.getTitle());
		print("Articles", activity.findViewById(R.id.container));
		print("Feeds drawer", activity.findViewById(R.id.left_drawer));
		print("Websites drawer", activity.findViewById(R.id.right_drawer));

		View root = activity.getWindow().getDecorView();
		// The decor view already has its size from the launch; NATIVE graphics mode makes draw
		// render real pixels into this bitmap.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and FileOutputStream throws if
		// the target directory does not exist.
		File file = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void print(String title, View panel) {
		System.out.println("== " + title);
		ListView list = panel.findViewById(android.R.id.list);
		// getChildCount covers only the rows the list has laid out, so rows off screen are not
		// printed.
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder row = new StringBuilder();
			texts(list.getChildAt(i), row);
			System.out.println("  " + row.toString().trim());
		}
	}

	private static void texts(View view, StringBuilder out) {
		// Visibility is checked only on TextViews; the children of a hidden ViewGroup are still
		// walked.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			out.append(((TextView) view).getText()).append(" | ");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
