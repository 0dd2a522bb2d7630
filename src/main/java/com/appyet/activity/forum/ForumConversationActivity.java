/*
 * Screen for one module's conversations. It places the list fragment with the module id from its
 * intent and opens the message screen when a conversation is picked. It also passes the
 * new-conversation result back to that fragment so the list can reload.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.forum.account.ForumConversationBoxFragment;

/** Hosts the conversation list of the module in its ARG_MODULE_ID extra. */
public class ForumConversationActivity extends AppCompatActivity implements ForumConversationBoxFragment.OnConversationSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Fragment fragment = new ForumConversationBoxFragment();
			Bundle arguments = new Bundle();
			// A missing extra gives module 0.
			arguments.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public void onConversationSelected(Long moduleId, String conversationId) {
		// the conversation itself waits in selectionHolder
		Intent intent = new Intent(this, ForumMessageActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId.longValue());
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the fragment started the new conversation screen through this activity
		if (requestCode == 8) {
			// Only request code 8 is passed on; the fragment at content is the list placed in
			// onCreate.
			getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(requestCode, resultCode, data);
		}
	}
}
