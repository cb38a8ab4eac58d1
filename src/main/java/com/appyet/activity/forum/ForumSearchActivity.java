/*
 * Runs a forum search in its own screen by hosting a ForumTopicFragment in Search mode, and opens
 * a chosen topic through the application's openTopic.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.history.in.pics.R;

import app.core.common.enums.DisplayMode;
import app.forum.conversation.ForumTopicFragment;

/** A forum's search results (ARG_MODULE_ID, ARG_SEARCH_QUERY): a topic list in Search mode. */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_browse_root);
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        // After recreation the fragment manager restores the fragment itself, so it is added only
        // on first creation.
        if (savedInstanceState == null) {
            ForumTopicFragment fragment = new ForumTopicFragment();
            // All intent extras, including ARG_MODULE_ID and ARG_SEARCH_QUERY, are passed on to
            // the fragment, with the display mode added.
            Bundle args = new Bundle(getIntent().getExtras());
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_browse_root_frame, fragment).commit();
        }
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        ((ApplicationContext) getApplicationContext()).openTopic(moduleId, forumId, topicId);
    }
}
