/*
 * Applies the theme saved in settings to an activity and keeps the chosen style id and color
 * resource ids in static fields that the rest of the app can read. onActivityCreateSetTheme fills
 * these fields, so isDarkTheme and isDefaultTheme only give a meaningful answer after it has run.
 * changeToTheme restarts the activity with its own intent so that it is created again.
 */
package com.obvovia.rss.reader.theme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Window;

import com.obvovia.rss.reader.PreferenceHandler;
import com.news.mma.R;

public class ThemeUtils 
{
	// INTENTS
    public static final String INTENT_CHANGE_THEME = "changeTheme";

	// PUBLIC STATIC VARIABLES
	public static int styleId;

	/**
	 * Holds an R.color resource id, not a resolved color value; the same holds for the two fields
	 * below.
	 */
	public static int primaryColor;

	public static int primaryColorDark;

	public static int windowBackground;

	/**
	 * Changes to theme by restarting the activity.
	 * @param activity
	 */
	public static void changeToTheme(Activity activity) 
	{
		changeToTheme(activity, true);
	}

	/**
	 * Changes to theme by restarting the activity.
	 * @param activity
	 * @param animateTransition
	 */
	public static void changeToTheme(Activity activity, boolean animateTransition)
	{
		activity.finish();

		Intent intent = activity.getIntent();
		// The extra lets the new activity instance tell that it was started by a theme change.
		intent.putExtra(INTENT_CHANGE_THEME, true);
		activity.startActivity(intent);

		// Passing 0 for both animations turns off the transition, so the restart looks instant.
		if (!animateTransition)
			activity.overridePendingTransition(0, 0);
	}

	public static int getThemeColor(Activity activity, int resId) {
		TypedValue typedValue = new TypedValue();
		activity.getTheme().resolveAttribute(resId, typedValue, true);
		return typedValue.data;
	}

	public static boolean isDarkTheme() {
		return styleId == R.style.myPreferenceThemeDark
				|| styleId == R.style.myAppThemeDark;
	}

	/** Whether the theme stored in the settings is the dark one. */
	public static boolean isDarkThemeChosen(Context context) {
		// equals is called on the resource string, so a null stored theme gives false instead of
		// an exception.
		return context.getString(R.string.theme_dark_value).equals(PreferenceHandler.getTheme(null, context));
	}

	public static boolean isDefaultTheme() {
		return styleId == R.style.myPreferenceThemeDefault
				|| styleId == R.style.myAppThemeDefault;
	}

	public static void onActivityCreateSetTheme(Activity activity, boolean preference) 
	{
		String theme = PreferenceHandler.getTheme(null, activity);

		if (theme.equals(activity.getString(R.string.theme_default_value))) {
			styleId = preference ? R.style.myPreferenceThemeDefault
					: R.style.myAppThemeDefault;
		}
		else if (theme.equals(activity.getString(R.string.theme_dark_value)))
		{
			styleId = preference ? R.style.myPreferenceThemeDark
					: R.style.myAppThemeDark;

			primaryColor = R.color.primaryColorBlack;
			primaryColorDark = R.color.primaryColorDarkBlack;
			windowBackground = R.color.windowBackgroundDark;

			Window window = activity.getWindow();
			window.setBackgroundDrawableResource(windowBackground);

			activity.setTheme(styleId);

			// Returning here skips the default color assignments below, which would otherwise
			// overwrite the dark ones.
			return;
		}
		else
		{
			// Any stored value that matches neither theme falls back to the default style.
			styleId = preference ? R.style.myPreferenceThemeDefault
					: R.style.myAppThemeDefault;
		}

		primaryColor = R.color.primaryColor;
		primaryColorDark = R.color.primaryColorDark;
		windowBackground = R.color.windowBackgroundDefault;

		Window window = activity.getWindow();
		window.setBackgroundDrawableResource(windowBackground);

		activity.setTheme(styleId);
	}
}
