/*
 * Drives the forum account screen that MainActivity opens. It checks which rows the account and
 * extras cards show for a guest and for a signed-in user under different forum flags, and which
 * screen each row, the menu and the search box start. It also covers how refresh and activity
 * results reload the screen, and how signing out clears the stored session and reloads as a guest.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.football.news.magazine.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import app.core.data.model.ForumModule;

public class ForumAccountFragmentTest extends ForumTestBase {
	/**
	 * Every feature is on except guest search; tests turn single flags off by replacing text.
	 */
	static final String ALL_ON = "config|guest_search=false|sign_up=true|messages=true|conversations=true|people=true|statistics=true\n";

	@Test
	public void startShowsTheAccountScreenOfTheModuleOnTheSampleForum() throws Exception {
		// The sample forum's config is read from a file; the asserts expect a guest screen for
		// module 1 with both sign-in rows and two extras.
		startForum(new String(Files.readAllBytes(Paths.get("stubs/forum/sample-forum.txt")), "UTF-8"));
		ForumAccountFragment screen = accountScreen(openMain());
		assertEquals(1L, screen.moduleId);
		assertEquals(Arrays.asList("Sign in", "Sign up"), rows(screen.accountCardView));
		assertEquals(Arrays.asList("People", "Statistics"), rows(screen.extrasCardView));
	}

	@Test
	public void guestRowsFollowTheForumFlagsAndOpenTheirScreens() throws Exception {
		// Sign-up and statistics are off, so a guest sees only Sign in and People; messages and
		// conversations stay hidden until sign-in.
		startForum("config|guest_search=false|sign_up=false|messages=true|conversations=true|people=true|statistics=false\n" + USERS);
		MainActivity activity = openMain();
		ForumAccountFragment screen = accountScreen(activity);
		assertEquals("Account", title(screen.accountCardView));
		assertEquals(Arrays.asList("Sign in"), rows(screen.accountCardView));
		assertEquals(Arrays.asList("People"), rows(screen.extrasCardView));

		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(0, menu);
		// Guest search is off and nobody is signed in, so the search item is hidden.
		assertFalse(menu.findItem(R.id.menu_search).isVisible());

		tap(screen.accountCardView, "Sign in");
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ForumSignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
		// Sign in is started for a result with request code 3 and carries the module id as an
		// extra.
		assertEquals(3, signIn.requestCode);
		assertEquals(1L, signIn.intent.getLongExtra("ARG_MODULE_ID", 0));
		tap(screen.extrasCardView, "People");
		assertEquals(ForumPeopleActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refreshRestoresTheStoredSessionButNotWhileALoadRuns() throws Exception {
		// Conversations are off, so the signed-in rows leave that entry out.
		startForum(ALL_ON.replace("conversations=true", "conversations=false") + USERS);
		MainActivity activity = openMain();
		ForumAccountFragment screen = accountScreen(activity);
		signIn("alice", "secret");

		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		ForumAccountFragment.LoadAccountTask running = screen.loadTask;
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		// A second refresh while the first load runs keeps the same task instead of starting
		// another.
		assertSame(running, screen.loadTask);
		await(() -> finished(screen.loadTask));
		// Signing in after the screen opened shows only once the refresh has reloaded the account;
		// the card title then becomes the user's name.
		assertEquals("alice", title(screen.accountCardView));
		assertEquals(Arrays.asList("Messages", "Profile", "Sign out"), rows(screen.accountCardView));

		// An activity result with request code 111 starts a new load task.
		screen.onActivityResult(111, 0, null);
		assertNotSame(running, screen.loadTask);
		await(() -> finished(screen.loadTask));
	}

	@Test
	public void signedInRowsAndSearchOpenTheirScreens() throws Exception {
		startForum(ALL_ON + USERS);
		signIn("alice", "secret");
		MainActivity activity = openMain();
		ForumAccountFragment screen = accountScreen(activity);
		// Signed in with every account feature on, four rows appear in this order.
		assertEquals(Arrays.asList("Messages", "Conversations", "Profile", "Sign out"), rows(screen.accountCardView));

		tap(screen.accountCardView, "Profile");
		Intent profile = shadowOf(app).getNextStartedActivity();
		assertEquals(ForumProfileActivity.class.getName(), profile.getComponent().getClassName());
		// The profile screen gets the signed-in user's name and id as extras.
		assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
		assertEquals("7", profile.getStringExtra("ARG_USER_ID"));
		tap(screen.accountCardView, "Messages");
		assertEquals(ForumMessageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		tap(screen.accountCardView, "Conversations");
		assertEquals(ForumConversationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		tap(screen.extrasCardView, "Statistics");
		assertEquals(ForumStatisticsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(0, menu);
		// Signed in, the search item shows even though guest search is off.
		assertTrue(menu.findItem(R.id.menu_search).isVisible());
		// Menu icons are tinted white in SRC_IN mode, the filter IconTinter applies.
		assertEquals(new PorterDuffColorFilter(app.getColor(R.color.white), PorterDuff.Mode.SRC_IN), menu.findItem(R.id.menu_refresh).getIcon().getColorFilter());
		// Submitting a query opens the search screen with the module id and the query.
		screen.searchView.setQuery("derby", true);
		Intent search = shadowOf(app).getNextStartedActivity();
		assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(1L, search.getLongExtra("ARG_MODULE_ID", 0));
		assertEquals("derby", search.getStringExtra("ARG_SEARCH_QUERY"));
	}

	@Test
	public void signOutEndsTheSessionAndReloadsAsGuest() throws Exception {
		startForum(ALL_ON + USERS);
		signIn("alice", "secret");
		MainActivity activity = openMain();
		ForumAccountFragment screen = accountScreen(activity);
		ForumModule module = app.forumManager.getModule(1);

		tap(screen.accountCardView, "Sign out");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper delivers the sign-out task's result; after that the account and
		// both stored URLs are cleared.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(module.account);
		assertNull(app.preferences.getBaseUrl(module));
		assertNull(app.preferences.getUrl(module));
		// The reload puts a new account screen in place. Once its load finishes, the forum holds
		// no sessions and the manager is a guest again.
		await(() -> accountScreen(activity) != screen && finished(accountScreen(activity).loadTask));
		assertTrue(forum.sessions.isEmpty());
		assertFalse(app.forumManager.isLoggedIn());
		assertEquals(Arrays.asList("Sign in", "Sign up"), rows(accountScreen(activity).accountCardView));
	}
}
