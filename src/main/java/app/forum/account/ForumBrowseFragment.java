/*
 * Sets up a nested screen: the view comes from forum_browse_root, and once the activity is ready a
 * ForumAccountFragment is placed in the root frame under the tag ForumBrowseFragment. The module
 * id moves from this fragment's arguments into the child's arguments. onCreateView reads it, and
 * that callback runs before the runnable posted in onActivityCreated, so the value is set in time.
 * On each resume the fragment makes its menu visible and registers a FragmentAttachCallback with
 * the hosting MainActivity.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.football.news.magazine.R;

import app.main.callback.FragmentAttachCallback;
import app.core.util.ErrorLogger;

/**
 * Hosts a single child fragment in forum_browse_root_frame and hands it the ModuleId argument it
 * received, as the child's ARG_MODULE_ID.
 */
public class ForumBrowseFragment extends Fragment {

	public ApplicationContext appContext;
	public long moduleId;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			Handler handler = new Handler();
			// The zero-delay post defers the child transaction until the current lifecycle
			// callback has returned. By then the fragment may be detached, which the isAdded check
			// filters out.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isAdded())
						return;

					Fragment fragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
					// A child that the child fragment manager restored is found by its tag, so the
					// account fragment is created only when none exists yet.
					if (fragment == null) {
						fragment = new ForumAccountFragment();
						Bundle arguments = new Bundle();
						arguments.putLong("ARG_MODULE_ID", moduleId);

						fragment.setArguments(arguments);
						fragment.setRetainInstance(true);

						FragmentTransaction ft = getChildFragmentManager().beginTransaction();
						ft.replace(
								R.id.forum_browse_root_frame,
								fragment,
								"ForumBrowseFragment");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
					}
				}
			}, 0);

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		moduleId = arguments.getLong("ModuleId");
		return inflater.inflate(R.layout.forum_browse_root, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			setMenuVisibility(true);
			MainActivity activity = (MainActivity) getActivity();
			// A host that is not a MainActivity fails this cast, and the exception is only logged.
			activity.setFragmentAttachCallback(new FragmentAttachCallback(activity, this));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

}
