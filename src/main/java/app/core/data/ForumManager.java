/*
 * Talks to the forum over XML-RPC. Each call builds a new client aimed at the session URL when
 * logIn has stored one, and otherwise at the module's configured URL. A session call also sends,
 * as a Cookie header, whatever cookie the WebView holds for the session's base URL. Modules are
 * created on first lookup and keep the config and account that loadForumConfig and loadAccount
 * fetch; ForumModule's flag and sign-in checks read those. getConversations turns a forum fault
 * into a failed ServiceResult and rethrows connection failures, and reset drops the session so
 * later calls go out as a guest.
 */
package app.core.data;

import android.content.Context;
import android.webkit.CookieManager;

import com.football.news.magazine.R;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;
import org.apache.xmlrpc.client.XmlRpcTransport;
import org.apache.xmlrpc.client.XmlRpcTransportFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.core.data.model.ForumAccount;
import app.core.data.model.ForumModule;
import app.core.util.ErrorLogger;
import app.main.data.forum.Conversation;
import app.main.data.forum.ConversationPage;
import app.main.service.forum.ServiceResult;

/**
 * The app's one client of the forum's XML-RPC interface. Signing in happens on the forum's web
 * page, which leaves a session cookie in CookieManager; logIn restores that session.
 */
public class ForumManager {
	public Context context;
	/**
	 * One ForumModule per id, created by getModule; the loaders store their results on these same
	 * instances.
	 */
	public HashMap<Long, ForumModule> modules = new HashMap<>();
	// the restored session: calls go to sessionUrl and carry the cookie held for sessionBaseUrl
	public volatile String sessionBaseUrl;
	public volatile URL sessionUrl;

	public ForumManager(Context context) {
		this.context = context;
	}

	/**
	 * Synchronized so that two first lookups of the same id can't each store their own module and
	 * lose the data loaded into the other.
	 */
	public synchronized ForumModule getModule(long moduleId) {
		ForumModule module = modules.get(moduleId);
		if (module == null) {
			module = new ForumModule();
			module.id = moduleId;
			module.url = context.getString(R.string.forum_url);
			modules.put(moduleId, module);
		}
		return module;
	}

	@SuppressWarnings("unchecked")
	public void loadForumConfig(long moduleId) throws XmlRpcException {
		// Each load replaces the whole map, so a flag the forum stops sending reads as off
		// afterwards.
		getModule(moduleId).forumConfig = (Map<String, Object>) call(moduleId, "get_config");
	}

	public boolean isLoggedIn() {
		return sessionUrl != null;
	}

	public void logIn(String baseUrl, String url) throws MalformedURLException {
		// nothing stored: the manager stays a guest on the module's URL
		if (baseUrl == null || url == null) {
			return;
		}
		// The page URL may be relative: it is resolved against baseUrl, so "/" gives the root of
		// baseUrl's host. If either URL fails to parse, the throw comes before any field changes
		// and the earlier session stays.
		sessionUrl = new URL(new URL(baseUrl), url);
		sessionBaseUrl = baseUrl;
	}

	public void reset() {
		sessionUrl = null;
		sessionBaseUrl = null;
	}

	@SuppressWarnings("unchecked")
	public void loadAccount(long moduleId) throws XmlRpcException {
		Map<String, Object> info = (Map<String, Object>) call(moduleId, "get_user_info");
		ForumAccount account = null;
		// a guest gets an empty struct
		if (info.containsKey("user_id")) {
			account = new ForumAccount();
			account.userId = (String) info.get("user_id");
			// The name arrives as a byte array and is decoded with the platform default charset.
			account.userName = new String((byte[]) info.get("username"));
			account.avatarUrl = (String) info.get("icon_url");
		}
		// Storing null for a guest also clears an account left from an earlier session.
		getModule(moduleId).account = account;
	}

	/** Whether the forum ended a session. */
	public boolean signOut(long moduleId) {
		try {
			// A fault, a failed connection or a non-Boolean answer all end in the catch, which
			// reports false.
			return (Boolean) call(moduleId, "logout_user");
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public ServiceResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws XmlRpcException {
		ServiceResult<ConversationPage> result = new ServiceResult<>();
		Map<String, Object> answer;
		try {
			// Bounds are inclusive: page 1 with size 10 asks for items 10 to 19, and page 0 for
			// items 0 to 9.
			int start = page * pageSize;
			answer = (Map<String, Object>) call(moduleId, "get_conversations", start, start + pageSize - 1);
		} catch (XmlRpcException ex) {
			// a fault sent by the forum has no cause; a failed connection has one and is thrown on
			if (ex.getCause() != null) {
				throw ex;
			}
			result.errorMessage = ex.getMessage();
			return result;
		}
		result.data = new ConversationPage();
		result.data.conversations = new ArrayList<>();
		for (Object item : (Object[]) answer.get("list")) {
			Map<String, Object> struct = (Map<String, Object>) item;
			Conversation conversation = new Conversation();
			conversation.id = (String) struct.get("conv_id");
			conversation.authorId = (String) struct.get("start_user_id");
			conversation.title = new String((byte[]) struct.get("conv_subject"));
			conversation.date = (Date) struct.get("start_conversation_time");
			conversation.authorInfo = (HashMap<String, Object>) struct.get("participants");
			result.data.conversations.add(conversation);
		}
		result.success = true;
		return result;
	}

	public Object call(long moduleId, String method, Object... params) throws XmlRpcException {
		// The session URL is read once here and used for both the cookie decision and the server
		// choice; a guest sends no cookie.
		final URL url = sessionUrl;
		final String cookie = url == null ? null : CookieManager.getInstance().getCookie(sessionBaseUrl);
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			config.setServerURL(url != null ? url : new URL(getModule(moduleId).url));
		} catch (MalformedURLException ex) {
			// The bad URL is kept as the cause, so getConversations rethrows it instead of showing
			// it as a forum message.
			throw new XmlRpcException("Bad forum URL", ex);
		}
		final XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		// Every transport this client makes adds the captured cookie after the default headers are
		// set.
		client.setTransportFactory(new XmlRpcTransportFactory() {
			@Override
			public XmlRpcTransport getTransport() {
				return new XmlRpcSunHttpTransport(client) {
					@Override
					protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException {
						super.initHttpHeaders(request);
						if (cookie != null) {
							setRequestHeader("Cookie", cookie);
						}
					}
				};
			}
		});
		return client.execute(method, params);
	}
}
