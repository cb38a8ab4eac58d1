/*
 * Keeps per-forum sign-in data in the private SharedPreferences file forum_accounts, keyed by the
 * forum's moduleId.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.forum.Forum;

/** The user name and password stored for each forum module after a sign-in. */
public class ForumAccounts {
    private final SharedPreferences preferences;

    public ForumAccounts(Context context) {
        preferences = context.getSharedPreferences("forum_accounts", Context.MODE_PRIVATE);
    }

    public String getUserName(Forum forum) {
        // Null until save has run for this module; for module 5 the keys are 5.user and
        // 5.password.
        return preferences.getString(forum.moduleId + ".user", null);
    }

    public String getPassword(Forum forum) {
        return preferences.getString(forum.moduleId + ".password", null);
    }

    public void save(Forum forum, String userName, String password) {
        // Both keys are written in one edit, and apply writes them to disk in the background.
        preferences.edit().putString(forum.moduleId + ".user", userName).putString(forum.moduleId + ".password", password).apply();
    }
}
