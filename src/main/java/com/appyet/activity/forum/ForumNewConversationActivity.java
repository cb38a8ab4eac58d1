package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.history.in.pics.R;

import java.util.Arrays;

import app.core.common.BaseAsyncTask;
import app.core.service.ForumService;
import app.core.util.ErrorLogger;

/** Sends a new conversation (recipients, subject, body) in ARG_MODULE_ID; result code 1 when sent. */
public class ForumNewConversationActivity extends AppCompatActivity {
    private ApplicationContext appContext;
    private EditText recipients;
    private EditText subject;
    private EditText body;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.forum_form);
        setTitle(R.string.new_conversation);

        recipients = findViewById(R.id.form_first);
        recipients.setHint(R.string.recipients);
        subject = findViewById(R.id.form_second);
        subject.setHint(R.string.subject);
        body = findViewById(R.id.form_third);
        body.setHint(R.string.message);
        body.setVisibility(View.VISIBLE);
        Button submit = findViewById(R.id.form_submit);
        submit.setText(R.string.send);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SendTask().execute();
            }
        });
    }

    private class SendTask extends BaseAsyncTask<Void, Void, ForumService.ActionResult> {
        private final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        private final String to = recipients.getText().toString();
        private final String title = subject.getText().toString();
        private final String text = body.getText().toString();

        @Override
        public ForumService.ActionResult doInBackground(Void... params) {
            try {
                return appContext.forumService.newConversation(moduleId, Arrays.asList(to.trim().split("\\s*,\\s*")), title, text);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumService.ActionResult result) {
            if (result != null && result.success) {
                setResult(1);
                finish();
            } else {
                String message = result != null && !TextUtils.isEmpty(result.message) ? result.message : getString(R.string.standard_error_message);
                Toast.makeText(ForumNewConversationActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
