package app.main.callback;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

/** The module page that MainActivity shows now; reloadModule replaces it. */
public class FragmentAttachCallback {
	public MainActivity activity;
	public Fragment fragment;

	public FragmentAttachCallback(MainActivity activity, Fragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}
}
