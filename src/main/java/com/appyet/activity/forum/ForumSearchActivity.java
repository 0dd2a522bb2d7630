package com.appyet.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

/** Opened from the forum screens; its own content is not part of this app yet. */
public class ForumSearchActivity extends AppCompatActivity {
}
