/*
 * Uses the shared form for a user name and a password and tries forumService.login with them. On
 * success it saves both in forumAccounts and returns RESULT_OK.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.history.in.pics.R;

import app.core.service.ForumService;

/** Signs in to a forum module (ARG_MODULE_ID); a successful sign-in is stored for later loads. */
public class ForumSignInActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setUpForm comes first so appContext and moduleId are set; the second field is then
        // switched to masked password input.
        setUpForm(R.string.sign_in, R.string.sign_in, R.string.user_name, R.string.password, 0);
        ((EditText) findViewById(R.id.form_second)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Marks the module current before any login, since login is called with only the name and
        // password.
        appContext.moduleService.setCurrentModule(moduleId);
    }

    @Override
    protected ForumService.ActionResult send(String userName, String password, String unused) throws Exception {
        return appContext.forumService.login(userName, password);
    }

    @Override
    protected void onSent(String userName, String password, String unused) {
        appContext.forumAccounts.save(appContext.forumService.getForum(moduleId), userName, password);
        setResult(RESULT_OK);
    }

    @Override
    protected String failureMessage(ForumService.ActionResult result) {
        // The sign_in_failed text always comes first; a non-null result message is appended after
        // a colon.
        String message = getString(R.string.sign_in_failed);
        return result != null && result.message != null ? message + ": " + result.message : message;
    }
}
