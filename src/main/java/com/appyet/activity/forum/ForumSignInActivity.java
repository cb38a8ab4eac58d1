package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.history.in.pics.R;

import app.core.common.BaseAsyncTask;
import app.core.service.ForumService;
import app.core.util.ErrorLogger;

/** Signs in to a forum module (ARG_MODULE_ID); a successful sign-in is stored for later loads. */
public class ForumSignInActivity extends AppCompatActivity {
    private ApplicationContext appContext;
    private long moduleId;
    private EditText userName;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.forum_form);
        setTitle(R.string.sign_in);
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        appContext.moduleService.setCurrentModule(moduleId);

        userName = findViewById(R.id.form_first);
        userName.setHint(R.string.user_name);
        password = findViewById(R.id.form_second);
        password.setHint(R.string.password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button submit = findViewById(R.id.form_submit);
        submit.setText(R.string.sign_in);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SignInTask(userName.getText().toString(), password.getText().toString()).execute();
            }
        });
    }

    private class SignInTask extends BaseAsyncTask<Void, Void, ForumService.ActionResult> {
        private final String user;
        private final String secret;

        SignInTask(String user, String secret) {
            this.user = user;
            this.secret = secret;
        }

        @Override
        public ForumService.ActionResult doInBackground(Void... params) {
            try {
                return appContext.forumService.login(user, secret);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumService.ActionResult result) {
            if (result != null && result.success) {
                appContext.forumAccounts.save(appContext.forumService.getForum(moduleId), user, secret);
                setResult(RESULT_OK);
                finish();
            } else {
                String message = getString(R.string.sign_in_failed);
                if (result != null && result.message != null) {
                    message += ": " + result.message;
                }
                Toast.makeText(ForumSignInActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
