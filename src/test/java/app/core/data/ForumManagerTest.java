/*
 * Checks ForumManager against a forum started for each test: how config flags map to ForumModule
 * checks, how a session is restored and ended, and how getConversations pages and tells forum
 * faults from connection failures.
 */
package app.core.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.xmlrpc.XmlRpcException;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.core.data.model.ForumModule;
import app.forum.account.ForumConversationBoxFragmentTest;
import app.forum.account.ForumTestBase;
import app.main.data.forum.Conversation;
import app.main.data.forum.ConversationPage;
import app.main.service.forum.ServiceResult;

public class ForumManagerTest extends ForumTestBase {

	@Test
	public void eachFlagIsReadFromItsOwnKey() throws Exception {
		// The flags alternate true and false, so reading any flag from a neighbour's key would
		// flip an assertion.
		startForum("config|guest_search=true|sign_up=false|messages=true|conversations=false|people=true|statistics=false\n");
		ForumModule module = app.forumManager.getModule(1);
		// Before loadForumConfig the config is null, so every flag reads false.
		assertFalse(module.isGuestSearchEnabled());
		app.forumManager.loadForumConfig(1);
		assertTrue(module.isGuestSearchEnabled());
		assertFalse(module.isSignUpEnabled());
		assertTrue(module.isMessagesEnabled());
		assertFalse(module.isConversationsEnabled());
		assertTrue(module.isPeopleEnabled());
		assertFalse(module.isStatisticsEnabled());
	}

	@Test
	public void sessionIsRestoredOnlyFromStoredUrlsAndEndsOnce() throws Exception {
		startForum(USERS);
		ForumManager manager = app.forumManager;
		// Null URLs store no session, so the user-info call goes out as a guest and yields no
		// account.
		manager.logIn(null, null);
		assertFalse(manager.isLoggedIn());
		manager.loadAccount(1);
		assertNull(manager.getModule(1).account);

		signIn("bob", "hunter2");
		manager.logIn(forumUrl, "/");
		manager.loadAccount(1);
		assertEquals("9", manager.getModule(1).account.userId);
		assertEquals("bob", manager.getModule(1).account.userName);
		assertTrue(manager.signOut(1));
		// The session is already over, so the second sign-out reports false.
		assertFalse(manager.signOut(1));
		manager.reset();
		assertFalse(manager.isLoggedIn());
	}

	@Test
	public void pagesAreInclusiveSlicesAndFaultsBecomeMessages() throws Exception {
		startForum(USERS + ForumConversationBoxFragmentTest.conversations(1, 25));
		ForumManager manager = app.forumManager;
		ServiceResult<ConversationPage> guest = manager.getConversations(1, 0, 10);
		// Without a session the forum answers with a fault, which becomes the error message.
		assertFalse(guest.success);
		assertEquals("Sign in to read your conversations.", guest.errorMessage);

		signIn("alice", "secret");
		manager.logIn(forumUrl, "/");
		List<String> ids = new ArrayList<>();
		for (Conversation conversation : manager.getConversations(1, 1, 10).data.conversations) {
			ids.add(conversation.id);
		}
		// Page 1 of size 10 asks for items 10 to 19, which are conversations 11 to 20 because ids
		// start at 1.
		assertEquals("[11, 12, 13, 14, 15, 16, 17, 18, 19, 20]", ids.toString());

		// With the forum stopped the failure has a cause, so it is thrown rather than returned.
		forum.stop();
		try {
			manager.getConversations(1, 0, 10);
			fail("an unreachable forum throws");
		} catch (XmlRpcException expected) {
		}
	}
}
