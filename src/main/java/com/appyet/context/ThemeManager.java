package com.appyet.context;

import android.content.Context;

import com.football.news.magazine.R;

/** The theme the settings give: light or dark, and the action bar colour. */
public class ThemeManager {

	public static class ThemeConfig {
		public String ActionBarBgColor;
	}

	public Context context;

	public ThemeManager(Context context) {
		this.context = context;
	}

	public boolean isDarkTheme() {
		return context.getResources().getBoolean(R.bool.dark_theme);
	}

	public ThemeConfig getThemeConfig() {
		ThemeConfig config = new ThemeConfig();
		config.ActionBarBgColor = context.getString(R.string.action_bar_bg_color);
		return config;
	}
}
