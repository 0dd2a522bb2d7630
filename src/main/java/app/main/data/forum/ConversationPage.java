/*
 * One page of conversations as getConversations parses them.
 */
package app.main.data.forum;

import java.util.List;

public class ConversationPage {
	public List<Conversation> conversations;
}
