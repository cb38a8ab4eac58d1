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

import app.core.common.BaseAsyncTask;
import app.core.service.ForumService;
import app.core.util.ErrorLogger;

/** Posts a new topic (subject and body) to ARG_FORUM_ID; result code 1 when it is posted. */
public class ForumNewTopicActivity extends AppCompatActivity {
    private ApplicationContext appContext;
    private EditText subject;
    private EditText body;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.forum_form);
        setTitle(R.string.new_topic);

        subject = findViewById(R.id.form_first);
        subject.setHint(R.string.subject);
        body = findViewById(R.id.form_third);
        body.setHint(R.string.message);
        body.setVisibility(View.VISIBLE);
        findViewById(R.id.form_second).setVisibility(View.GONE);
        Button submit = findViewById(R.id.form_submit);
        submit.setText(R.string.post);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PostTask().execute();
            }
        });
    }

    private class PostTask extends BaseAsyncTask<Void, Void, ForumService.ActionResult> {
        private final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        private final String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        private final String title = subject.getText().toString();
        private final String text = body.getText().toString();

        @Override
        public ForumService.ActionResult doInBackground(Void... params) {
            try {
                return appContext.forumService.newTopic(moduleId, forumId, title, text);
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
                Toast.makeText(ForumNewTopicActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
