package com.appyet.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.football.news.magazine.R;

import app.forum.account.ForumBrowseFragment;
import app.main.callback.FragmentAttachCallback;

/** The program's start: shows the forum module that the settings name. */
public class MainActivity extends AppCompatActivity {
	public FragmentAttachCallback fragmentAttachCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			showModule(getResources().getInteger(R.integer.forum_module_id));
		}
	}

	public void setFragmentAttachCallback(FragmentAttachCallback callback) {
		fragmentAttachCallback = callback;
	}

	/** Replaces the page now shown with a fresh one for the module, which loads anew. */
	public void reloadModule(boolean refresh, boolean animate, long moduleId) {
		showModule(moduleId);
	}

	public void showModule(long moduleId) {
		ForumBrowseFragment fragment = new ForumBrowseFragment();
		Bundle arguments = new Bundle();
		arguments.putLong("ModuleId", moduleId);
		fragment.setArguments(arguments);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}
}
