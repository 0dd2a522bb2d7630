package com.appyet.context;

import app.main.data.forum.Conversation;

/** Hands the conversation that was tapped on to the screen that opens it. */
public class SelectionHolder {
	public Conversation selectedConversation;
}
