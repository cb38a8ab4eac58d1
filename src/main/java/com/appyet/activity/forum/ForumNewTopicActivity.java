/*
 * Fills in the shared form with only a subject and a body, and posts them as a topic through
 * forumService.newTopic.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.history.in.pics.R;

import app.core.service.ForumService;

/** Posts a new topic (subject and body) to ARG_FORUM_ID; result code 1 when it is posted. */
public class ForumNewTopicActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hint 0 hides the middle field, so the second value send receives is never used.
        setUpForm(R.string.new_topic, R.string.post, R.string.subject, 0, R.string.message);
    }

    @Override
    protected ForumService.ActionResult send(String subject, String unused, String body) throws Exception {
        // The forum id is read from the intent at send time, not stored when the screen is
        // created.
        return appContext.forumService.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), subject, body);
    }

    @Override
    protected void onSent(String subject, String unused, String body) {
        setResult(1);
    }
}
