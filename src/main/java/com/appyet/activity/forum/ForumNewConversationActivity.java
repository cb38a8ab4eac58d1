/*
 * Starts a private conversation from the shared form, turning the comma-separated recipients field
 * into a list for forumService.newConversation.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.history.in.pics.R;

import java.util.Arrays;

import app.core.service.ForumService;

/** Sends a new conversation (recipients, subject, body) in ARG_MODULE_ID; result code 1 when sent. */
public class ForumNewConversationActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.string.new_conversation, R.string.send, R.string.recipients, R.string.subject, R.string.message);
    }

    @Override
    protected ForumService.ActionResult send(String recipients, String subject, String body) throws Exception {
        // After trimming, the text is split on commas with any spaces around them: " ann , bob "
        // becomes [ann, bob], and an empty field gives one empty name.
        return appContext.forumService.newConversation(moduleId, Arrays.asList(recipients.trim().split("\\s*,\\s*")), subject, body);
    }

    @Override
    protected void onSent(String recipients, String subject, String body) {
        setResult(1);
    }
}
