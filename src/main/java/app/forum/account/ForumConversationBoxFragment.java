/*
 * Shows a forum module's conversations page by page, with endless scrolling, refresh and a menu
 * entry for starting a new conversation. ConversationLoadTask fetches page pageIndex + 1 of
 * pageSize rows through forumManager. On success onResult advances pageIndex, appends the rows to
 * ConversationAdapter and drops the loading footer after a short page. The scroll listener starts
 * the next task only when the last item is visible and the previous task has finished. Refresh and
 * a returned new conversation reset pageIndex to -1 and hasMore to true before reloading.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.football.news.magazine.R;

import app.core.helper.BaseAsyncTask;
import app.core.helper.IconTinter;
import app.main.data.forum.Conversation;
import app.main.data.forum.ConversationPage;
import app.core.data.model.ForumModule;
import app.main.service.forum.ServiceResult;
import app.core.util.ColorUtils;
import app.main.util.DateUtils;
import app.main.util.DisplayUtils;
import app.core.util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {

	/**
	 * The hosting activity implements this, and onAttach checks that. openConversation reports
	 * each tapped row's conversation id together with the module id.
	 */
	public interface OnConversationSelectedListener {
		public void onConversationSelected(Long moduleId, String conversationId);
	}

	private static final String ARG_MODULE_ID = "ARG_MODULE_ID";
	public ApplicationContext appContext;
	public ForumModule moduleInfo;
	public long moduleId;
	public View footerView;
	/**
	 * Index of the last page loaded successfully. -1 means none has loaded yet, so the next
	 * request asks for page 0.
	 */
	public int pageIndex;
	public int pageSize;
	/**
	 * Cleared when a page brings fewer than pageSize rows. While it is false the scroll listener
	 * starts no more loads.
	 */
	public boolean hasMore;
	public boolean loading;
	public TextView emptyView;
	public ListView listView;
	/**
	 * A non-null task tells onActivityCreated that a load was already started for this fragment
	 * instance.
	 */
	public ConversationLoadTask loadTask;

	public ConversationAdapter adapter;
	public OnConversationSelectedListener listener;

	public ForumConversationBoxFragment() {
		pageIndex = -1;
		pageSize = 20;
		hasMore = true;
		loading = false;
	}

	/**
	 * Resolves the theme's actionBarSize attribute into pixels. It returns -1, the default passed
	 * to getDimensionPixelSize, when the attribute yields no dimension.
	 */
	public int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		int[] actionBarSizeAttr = new int[] { androidx.appcompat.R.attr.actionBarSize };
		TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
		int actionBarSize = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return actionBarSize;

	}

	/**
	 * The progress bar is hidden only after the fade-out animation ends, through
	 * HideProgressListener. When the fragment has no view, nothing happens.
	 */
	public final void fadeOutProgress() {
		try {
			if (getView() != null) {
				final ProgressBar progressBarView = getView().findViewById(R.id.progress);
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				animation.setAnimationListener(new HideProgressListener(progressBarView));
				progressBarView.startAnimation(animation);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	public final void openConversation(int position) {
		// the list has a header view, so list positions are shifted by one; the loading footer
		// after the last row holds no conversation
		if (position > adapter.getCount()) {
			return;
		}
		// Example: a tap on the first conversation arrives as position 1 and reads adapter item 0.
		Conversation conversation = adapter.getItem(position - 1);
		// The whole conversation is kept in the application-wide selectionHolder, while the
		// listener receives only its id.
		appContext.selectionHolder.selectedConversation = conversation;
		listener.onConversationSelected(moduleId, conversation.id);
	}

	public final void showProgressBar() {
		try {
			ProgressBar progressBarView = getView().findViewById(R.id.progress);
			progressBarView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	public class ConversationLoadTask extends
			BaseAsyncTask<Void, Void, ServiceResult<ConversationPage>> {

		@Override
		public void onStart() {
			// Runs before the background work. It hides any earlier empty message and shows the
			// progress bar.
			emptyView.setVisibility(View.GONE);
			showProgressBar();
		}

		@Override
		public void onUpdate(Void... progress) {

		}

		@Override
		public ServiceResult<ConversationPage> runInBackground(Void... params) {
			try {
				// pageIndex only advances in onResult on success, so a failed page is
				// requested again on the next load.
				int pageNr = pageIndex + 1;
				return appContext.forumManager.getConversations(moduleId, pageNr, pageSize);
			} catch (Exception e) {
				ErrorLogger.log(e);
				// A null result sends onResult down the error branch.
				return null;
			}
		}

		@Override
		public void onResult(ServiceResult<ConversationPage> result) {
			if (!isAdded()) {
				return;
			}

			// Any non-null conversation list counts as success, including an empty one. A null
			// result, a failed result or missing data goes to the error branch.
			if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
				// increase page index
				pageIndex++;
				// The first successful page creates the adapter with the card layout for the
				// current theme and attaches it. Later pages append to the same adapter.
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
					}
					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.data.conversations);

					// The adapter can exist while the list has none attached, so it is attached
					// here when missing.
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}

				}

				// Example: with pageSize 20, a page of 7 rows means the end was reached, so the
				// footer is removed and the scroll listener stops loading.
				if (result.data.conversations.size() < pageSize) {
					hasMore = false;
				}

				if (!hasMore) {
					listView.removeFooterView(footerView);
				}

				// The empty message replaces the list when no rows are held after appending, as
				// when the very first page is empty.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				// After the first page, the list is positioned on the row just below the header
				// spacer.
				if (pageIndex == 0) {
					listView.setSelectionAfterHeaderView();
				}

				// loading is cleared here, which satisfies the scroll listener's guard for the
				// next page.
				loading = false;
				fadeOutProgress();
			} else {
				// On failure the list is hidden and the server's message, or the standard one when
				// none is given, is shown as a toast. pageIndex stays unchanged.
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);

				String errorMessage;
				if (result != null && result.errorMessage != null && result.errorMessage.length() > 0) {
					errorMessage = result.errorMessage;
				} else {
					errorMessage = getString(R.string.standard_error_message);
				}

				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			}

			fadeOutProgress();
		}

	}

	/**
	 * Rows are inflated from cardViewRes, which is stored in layoutRes, rather than from the
	 * layout handed to ArrayAdapter. items is the same list given to ArrayAdapter, so addAll and
	 * clear in the fragment change what getView reads.
	 */
	public class ConversationAdapter extends ArrayAdapter<Conversation> {

		public ApplicationContext appContext;
		public List<Conversation> items;
		public int layoutRes;
		public LayoutInflater inflater;

		public ConversationAdapter(Context context, int layoutRes, List<Conversation> items,
				int cardViewRes) {
			super(context, layoutRes, items);

			appContext = (ApplicationContext) context.getApplicationContext();
			this.items = items;
			this.layoutRes = cardViewRes;
			this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			try {
				ViewHolder holder;
				// A recycled row carries its ViewHolder as its tag, so the child views are looked
				// up only when a row is first inflated.
				if (view == null) {
					view = inflater.inflate(layoutRes, null, false);

					holder = new ViewHolder();
					holder.authorView = view.findViewById(R.id.conversationauthor);
					holder.timeView = view.findViewById(R.id.conversationtime);
					holder.titleView = view.findViewById(R.id.conversationtitle);
					holder.contentView = view.findViewById(R.id.shortcontent);
					holder.avatarView = view.findViewById(R.id.usericon);
					view.setTag(holder);
				} else {
					holder = (ViewHolder) view.getTag();
				}

				Conversation conversation = items.get(position);
				String avatarUrl = null;
				String displayName = null;
				// authorInfo maps author ids to inner maps. Each inner map holds icon_url as a
				// String and username as bytes, which are turned into a String with the platform
				// default charset.
				if (conversation.authorInfo != null) {
					if (conversation.authorInfo.containsKey(conversation.authorId)) {
						HashMap<String, Object> authorInfo = (HashMap<String, Object>) conversation.authorInfo.get(conversation.authorId);
						if (authorInfo.containsKey("icon_url")) {
							avatarUrl = (String) authorInfo.get("icon_url");
						}

						if (authorInfo.containsKey("username")) {
							displayName = new String((byte[])authorInfo.get("username"));
						}
					}

					// Rows with author info but no icon URL fall back to the theme's default
					// avatar. setOldController lets Fresco reuse the recycled row's controller.
					if (avatarUrl != null && avatarUrl.length() > 0) {
						Uri uri = Uri.parse(avatarUrl);
						DraweeController controller = Fresco.newDraweeControllerBuilder()
								.setUri(uri)
								.setAutoPlayAnimations(true)
								.setOldController(holder.avatarView.getController()).build();
						holder.avatarView.setController(controller);
					} else {
						if (appContext.themeManager.isDarkTheme()) {
							holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
						} else {
							holder.avatarView.setImageResource(R.drawable.default_avatar_light);
						}
					}
				} else if (appContext.themeManager.isDarkTheme()) {
					// without author info a recycled row would keep the previous author's avatar
					holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
				} else {
					holder.avatarView.setImageResource(R.drawable.default_avatar_light);
				}

				// Without a username, the raw author id is shown.
				if (displayName == null) {
					displayName = conversation.authorId;
				}
				holder.authorView.setText(displayName);

				// Dates from today show a relative time, older ones a full date and time, both in
				// the device's default time zone. With no date the text is emptied, so a recycled
				// row shows no old time.
				if (conversation.date != null) {
					holder.timeView.setVisibility(View.VISIBLE);
					if (DateUtils.isToday(conversation.date, new Date())) {
						holder.timeView.setText(DateUtils.formatRelativeTime(appContext, conversation.date, TimeZone.getDefault()));
					} else {
						holder.timeView.setText(DateUtils.formatDateTime(appContext, conversation.date, TimeZone.getDefault()));
					}
				} else {
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}

				// Text colours are applied on every bind, using the theme that is current at that
				// moment.
				if (appContext.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}

				// A missing or empty title hides the title view instead of leaving a blank line.
				if (conversation.title != null && conversation.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(conversation.title);
				} else {
					holder.titleView.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return view;
		}
	}

	public class ViewHolder {
		public TextView authorView;
		public TextView timeView;
		public TextView titleView;
		public TextView contentView;
		public SimpleDraweeView avatarView;
	}

	/**
	 * Keeps the progress bar visible while it fades and hides it once the fade-out animation ends.
	 */
	public class HideProgressListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View view = getView();
		try {
			ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);

			// The module id arrives under ARG_MODULE_ID. moduleInfo is later used to check sign-in
			// before a new conversation is started.
			moduleId = getArguments().getLong(ARG_MODULE_ID);
			moduleInfo = appContext.forumManager.getModule(moduleId);

			emptyView = view.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			Resources resources = getResources();
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(resources.getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(resources.getColor(R.color.main_text_light));
			}

			listView = view.findViewById(R.id.list);
			listView.setVisibility(View.GONE);
			// header spacer so the first row is not covered by the action bar
			View padding = new View(getActivity());
			// The header spacer is the action bar height plus 2 dp in pixels. Example: a 56 px
			// action bar on a screen where 2 dp is 4 px gives a 60 px spacer.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, 2.0F));
			padding.setLayoutParams(lp);
			padding.setMinimumHeight(getActionBarHeight());
			padding.setClickable(true);
			listView.addHeaderView(padding);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openConversation(position);
				}
			});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
					// Example: a full first page of 20 rows gives 22 list items once the header
					// and footer are counted. When the visible range ends at item 22 and the
					// previous task has finished, the next page is requested. Requiring a
					// non-null, finished task means scrolling never starts a load before the first
					// one or alongside a running one.
					if (hasMore) {
						if (visibleItemCount > 0
								&& totalItemCount > 0
								&& (firstVisibleItem + visibleItemCount) == totalItemCount
								&& !loading
								&& loadTask != null
								&& loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
							loadTask = new ConversationLoadTask();
							loadTask.execute();
						}
					}
				}
			});

			// The loading footer is added only while more pages may follow, and onResult removes
			// it after the last page.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}

			// A retained task means data is already held. The adapter is reattached instead of
			// reloaded. A task still running attaches the adapter itself in onResult.
			if (loadTask != null) {
				if (loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
					// A finished task with a missing or empty adapter shows the empty message
					// instead of the list.
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// No task exists yet, so the first page is loaded.
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Request code 8 is the one used to start the new-conversation screen, and result code 1
		// reports that a conversation was created. The list is then cleared and reloaded from page
		// 0.
		case 8:
			if (resultCode == 1) {
				// new conversation is added
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}

				pageIndex = -1;
				hasMore = true;
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The hosting activity must implement OnConversationSelectedListener. Otherwise
			// attaching fails with a ClassCastException that names the activity.
			listener = (OnConversationSelectedListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnConversationSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
			MenuItem newConversationMenuItem = menu.findItem(R.id.menu_new_conversation);

			int color = ColorUtils.parseColor(appContext.themeManager.getThemeConfig().ActionBarBgColor);
			// Every action bar colour but an exact Color.WHITE picks the white tint. A white bar
			// gets grey600.
			if (color != Color.WHITE) {
				refreshMenuItem.setIcon(R.drawable.refresh);
				IconTinter.tint(appContext, refreshMenuItem, R.color.white);
				newConversationMenuItem.setIcon(R.drawable.pencil_outline);
				IconTinter.tint(appContext, newConversationMenuItem, R.color.white);
			} else {
				refreshMenuItem.setIcon(R.drawable.refresh);
				IconTinter.tint(appContext, refreshMenuItem, R.color.grey600);
				newConversationMenuItem.setIcon(R.drawable.pencil_outline);
				IconTinter.tint(appContext, newConversationMenuItem, R.color.grey600);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_new_conversation:
			// A user who is not signed in to the module is sent to the sign-in screen instead.
			// That screen is started without a result, so no reload follows.
			if (!moduleInfo.isSignedIn()) {
				Intent loginIntent = new Intent(appContext, ForumSignInActivity.class);
				loginIntent.putExtra(ARG_MODULE_ID, moduleId);
				getActivity().startActivity(loginIntent);
			} else {
				Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
				intent.putExtra(ARG_MODULE_ID, moduleId);
				getActivity().startActivityForResult(intent, 8);
			}
			break;
		case R.id.menu_refresh:
			// Refresh does nothing while a load is running. Otherwise the rows are cleared, and
			// pageIndex and hasMore are reset so the new task requests page 0.
			if ((this.loadTask == null || this.loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED)) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				pageIndex = -1;
				hasMore = true;
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
		// The refresh entry is enabled again each time the menu is prepared.
		refreshItem.setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
