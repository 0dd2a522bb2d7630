/*
 * Base for Robolectric tests that run MainActivity against a local ForumServer. startForum writes
 * the test's records to a temporary file and starts the server on the port of the forum_url
 * resource, and stopForum shuts it down after each test. signIn fetches the server's login page
 * and hands its session cookie and URLs to the app, so startForum must run first. openMain pumps
 * the main looper until the account fragment's load task has finished; rows, tap and title then
 * read and drive the cards that fragment shows.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.football.news.magazine.R;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.data.model.ForumModule;
import app.core.helper.BaseAsyncTask;
import forum.ForumServer;
import it.gmariotti.cardslib.library.view.CardViewNative;

/** Starts the stand-in forum on the port the settings name, with data the test gives. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
	/**
	 * Two user records, ids 7 and 9; the trailing "|" gives each an empty avatar field rather than
	 * a missing one.
	 */
	public static final String USERS = "user|7|alice|secret|\nuser|9|bob|hunter2|\n";
	public ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
	/**
	 * This URL must carry an explicit port, because startForum binds to that port. It must also
	 * end with "/", because signIn appends "login?" to it directly.
	 */
	public String forumUrl = app.getString(R.string.forum_url);
	public ForumServer forum;

	public void startForum(String data) throws Exception {
		Path file = Files.createTempFile("forum", ".txt");
		Files.write(file, data.getBytes("UTF-8"));
		forum = new ForumServer(Uri.parse(forumUrl).getPort(), file);
	}

	@After
	public void stopForum() {
		if (forum != null) {
			forum.stop();
		}
	}

	/** Signs in on the forum's web page, as the sign-in screen leaves it: a cookie and stored URLs. */
	public void signIn(String user, String password) throws Exception {
		HttpURLConnection page = (HttpURLConnection) new URL(forumUrl + "login?username=" + user + "&password=" + password).openConnection();
		// ForumServer answers 403 when no user matches both name and password, so a wrong password
		// fails the test here.
		assertEquals(200, page.getResponseCode());
		CookieManager.getInstance().setCookie(forumUrl, page.getHeaderField("Set-Cookie"));
		ForumModule module = app.forumManager.getModule(1);
		app.preferences.setBaseUrl(module, forumUrl);
		app.preferences.setUrl(module, "/");
	}

	public static void await(BooleanSupplier done) throws InterruptedException {
		// At most 1000 rounds of idling the main looper and sleeping 5 ms, roughly 5 seconds in
		// all. The check after the loop also passes a condition that came true during the last
		// round.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	public static boolean finished(BaseAsyncTask<?, ?, ?> task) {
		// A null task, before the fragment has created one, counts as not finished, so await keeps
		// polling.
		return task != null && task.getStatus() == BaseAsyncTask.TaskStatus.FINISHED;
	}

	public static ForumAccountFragment accountScreen(MainActivity activity) {
		// Idling first lets pending fragment transactions commit, so the child fragment can be
		// found.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment browse = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		return (ForumAccountFragment) browse.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
	}

	/** The program's start, run until the account screen has loaded. */
	public MainActivity openMain() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> finished(accountScreen(activity).loadTask));
		return activity;
	}

	public static List<String> rows(CardViewNative card) {
		List<String> labels = new ArrayList<>();
		// Index 1 assumes the header view sits at 0 and the row list at 1.
		ViewGroup list = (ViewGroup) card.getChildAt(1);
		for (int i = 0; i < list.getChildCount(); i++) {
			labels.add(((TextView) list.getChildAt(i).findViewById(R.id.row_label)).getText().toString());
		}
		return labels;
	}

	public static void tap(CardViewNative card, String label) {
		ViewGroup list = (ViewGroup) card.getChildAt(1);
		// An unknown label gives index -1, for which getChildAt returns null, so the click throws.
		// A known label runs that row's click listener.
		list.getChildAt(rows(card).indexOf(label)).performClick();
	}

	public static String title(CardViewNative card) {
		return ((TextView) card.findViewById(R.id.card_header_title)).getText().toString();
	}
}
