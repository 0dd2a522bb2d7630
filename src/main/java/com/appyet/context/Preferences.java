/*
 * Keeps each module's session URLs in the private "forum" SharedPreferences. Each key is a prefix
 * plus the module id, so module 1 uses base_url_1 and url_1.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.model.ForumModule;

/** The forum session's stored URLs, per module; null when unset. */
public class Preferences {
	public SharedPreferences prefs;

	public Preferences(Context context) {
		prefs = context.getSharedPreferences("forum", Context.MODE_PRIVATE);
	}

	public String getBaseUrl(ForumModule module) {
		return prefs.getString("base_url_" + module.id, null);
	}

	public String getUrl(ForumModule module) {
		return prefs.getString("url_" + module.id, null);
	}

	public void setBaseUrl(ForumModule module, String baseUrl) {
		// apply writes to disk in the background, but the new value can be read from these
		// preferences at once.
		prefs.edit().putString("base_url_" + module.id, baseUrl).apply();
	}

	public void setUrl(ForumModule module, String url) {
		prefs.edit().putString("url_" + module.id, url).apply();
	}
}
