/*
 * Drives the conversation list inside ForumConversationActivity against a forum started for each
 * test. It checks how rows show authors and titles and how failures are reported. It also checks
 * how scrolling to the end fetches pages of 20 until a short page, how refresh starts over, and
 * how a tap hands the conversation to the message screen. Last, a new conversation needs sign-in
 * and makes the list reload from its first page.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.football.news.magazine.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ForumConversationBoxFragmentTest extends ForumTestBase {
	/**
	 * All features are on, so the account screen shows the Conversations row these tests tap.
	 */
	static final String CONFIG = "config|guest_search=true|sign_up=true|messages=true|conversations=true|people=true|statistics=true\n";

	public ForumConversationActivity activity;
	public ForumConversationBoxFragment box;

	/** Opens the list as the program does: from the account screen's Conversations row. */
	public void openFromAccountScreen() throws Exception {
		// A guest's list load fails with the forum's fault, so this helper signs in first.
		signIn("alice", "secret");
		ForumAccountFragment account = accountScreen(openMain());
		tap(account.accountCardView, "Conversations");
		open(shadowOf(app).getNextStartedActivity());
	}

	public void open(Intent intent) throws Exception {
		// setup takes the activity through create, start and resume, so the fragment is in place;
		// open then waits for its load task to finish.
		activity = Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
		box = (ForumConversationBoxFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		await(() -> finished(box.loadTask));
	}

	public static String conversations(int from, int to) {
		StringBuilder data = new StringBuilder();
		// Line i gives conversation i by author 9, titled Topic i, with participants 9 and 7;
		// conversations(1, 25) gives 25 lines.
		for (int i = from; i <= to; i++) {
			data.append("conv|").append(i).append("|9|2026-01-02T10:00:00Z|Topic ").append(i).append("|9,7\n");
		}
		return data.toString();
	}

	public String text(int position, int id) {
		View row = box.adapter.getView(position, null, box.listView);
		TextView view = row.findViewById(id);
		// A hidden view reads as null, so asserts can tell a hidden title from a shown one.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void firstPageShowsAuthorsAndTitles() throws Exception {
		// The second conversation's author 42 is shown by id, and its empty title is hidden.
		startForum(CONFIG + USERS + "conv|1|9|2026-01-02T10:00:00Z|Kick-off|9,7\nconv|2|42|2026-01-03T10:00:00Z||42,7\n");
		openFromAccountScreen();
		assertEquals(2, box.adapter.getCount());
		assertEquals(View.VISIBLE, box.listView.getVisibility());
		assertEquals("bob", text(0, R.id.conversationauthor));
		assertEquals("Kick-off", text(0, R.id.conversationtitle));
		assertEquals("42", text(1, R.id.conversationauthor));
		assertEquals(null, text(1, R.id.conversationtitle));
	}

	@Test
	public void failuresShowTheForumsMessageOrTheStandardOne() throws Exception {
		startForum(CONFIG + USERS + conversations(1, 3));
		Intent intent = new Intent(app, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", 1L);
		open(intent);
		// Opened without signing in, the forum's fault text appears as a toast over the empty
		// view.
		assertEquals("Sign in to read your conversations.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, box.emptyView.getVisibility());

		forum.stop();
		open(intent);
		// With the forum stopped, the connection failure shows the app's standard message instead.
		assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scrollingToTheEndPagesOnUntilAShortPageAndRefreshStartsOver() throws Exception {
		startForum(CONFIG + USERS + conversations(1, 25));
		openFromAccountScreen();
		ListView list = box.listView;
		assertEquals(20, box.adapter.getCount());
		// List positions run one ahead of adapter indices, as the tap test shows with position 2
		// giving item 1. Position 21 is therefore past the last of 20 rows and opens nothing.
		list.performItemClick(null, 21, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// First visible 2 plus 20 visible reaches the total of 22, so the end is in view and page
		// 1 is fetched. That page asks for items 20 to 39, conversations 21 to 40, but only 21 to
		// 25 exist.
		shadowOf(list).getOnScrollListener().onScroll(list, 2, 20, 22);
		await(() -> finished(box.loadTask));
		assertEquals(25, box.adapter.getCount());
		assertEquals("Topic 21", text(20, R.id.conversationtitle));
		// Five rows is fewer than 20, so there are no more pages and the footer row is removed.
		assertFalse(box.hasMore);
		assertEquals(0, list.getFooterViewsCount());

		ForumConversationBoxFragment.ConversationLoadTask last = box.loadTask;
		shadowOf(list).getOnScrollListener().onScroll(list, 6, 20, 26);
		// With no more pages, reaching the end again starts no task.
		assertSame(last, box.loadTask);

		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		await(() -> finished(box.loadTask));
		// Refresh starts over at page 0, so the list is back to 20 rows beginning with Topic 1.
		assertEquals(20, box.adapter.getCount());
		assertEquals("Topic 1", text(0, R.id.conversationtitle));
		shadowOf(list).getOnScrollListener().onScroll(list, 1, 20, 21);
		await(() -> finished(box.loadTask));
		assertEquals(25, box.adapter.getCount());
	}

	@Test
	public void tappingAConversationHoldsItAndOpensItsMessages() throws Exception {
		startForum(CONFIG + USERS + conversations(1, 3));
		openFromAccountScreen();
		box.listView.performItemClick(null, 2, 0);
		// Position 2 is adapter item 1; it is handed over through selectionHolder, and only the
		// module id travels in the intent.
		assertSame(box.adapter.getItem(1), app.selectionHolder.selectedConversation);
		Intent messages = shadowOf(activity).getNextStartedActivity();
		assertEquals(ForumMessageActivity.class.getName(), messages.getComponent().getClassName());
		assertEquals(1L, messages.getLongExtra("ARG_MODULE_ID", 0));
	}

	@Test
	public void newConversationNeedsSignInAndReloadsFromTheFirstPage() throws Exception {
		startForum(CONFIG + USERS + conversations(1, 2));
		open(new Intent(app, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", 1L));
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(0, menu);
		// the settings' action bar is dark, so its icons are white
		assertEquals(new PorterDuffColorFilter(app.getColor(R.color.white), PorterDuff.Mode.SRC_IN), menu.findItem(R.id.menu_new_conversation).getIcon().getColorFilter());
		shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
		// As a guest, the new-conversation item opens sign-in instead.
		assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		openFromAccountScreen();
		shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ForumNewConversationActivity.class.getName(), started.intent.getComponent().getClassName());
		// Request code 8 is the one ForumConversationActivity passes on to the fragment.
		assertEquals(8, started.requestCode);

		// Conversation 3 goes to the front of the forum's list, so it must show first after the
		// reload.
		forum.conversations.add(0, new String[] {"3", "7", "2026-01-04T10:00:00Z", "Fresh topic", "7"});
		// Result code 1 on request 8 reloads the list from its first page: three rows, with the
		// new one on top.
		shadowOf(activity).receiveResult(started.intent, 1, null);
		await(() -> finished(box.loadTask));
		assertEquals(3, box.adapter.getCount());
		assertEquals("Fresh topic", text(0, R.id.conversationtitle));
	}
}
