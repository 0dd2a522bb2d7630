package app.core.data.model;

import java.util.Map;

/** One forum module: its URL, the forum's config once loaded and the signed-in account. */
public class ForumModule {
	public long id;
	public String url;
	// get_config's struct of feature flags; null until loaded
	public Map<String, Object> forumConfig;
	// null while nobody is signed in
	public ForumAccount account;

	public boolean isSignedIn() {
		return account != null;
	}

	public boolean isGuestSearchEnabled() {
		return isEnabled("guest_search");
	}

	public boolean isSignUpEnabled() {
		return isEnabled("sign_up");
	}

	public boolean isMessagesEnabled() {
		return isEnabled("messages");
	}

	public boolean isConversationsEnabled() {
		return isEnabled("conversations");
	}

	public boolean isPeopleEnabled() {
		return isEnabled("people");
	}

	public boolean isStatisticsEnabled() {
		return isEnabled("statistics");
	}

	public boolean isEnabled(String flag) {
		return forumConfig != null && Boolean.TRUE.equals(forumConfig.get(flag));
	}
}
