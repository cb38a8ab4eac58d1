/*
 * Gives forum actions one shared form screen. A subclass calls setUpForm from onCreate, the user
 * fills up to three fields, and the button hands their text to the subclass's send through a
 * SendTask. A result with success true leads to onSent and then the screen closing. A null or
 * failed result, including one from a thrown exception, keeps the screen open and shows a toast
 * from failureMessage.
 */
package com.appyet.activity.forum;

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

/** A forum screen with a small form for ARG_MODULE_ID: up to three fields and a button that sends them. */
public abstract class ForumFormActivity extends AppCompatActivity {
    /**
     * Field ids in order; index i of hints and of text() refers to FIELDS[i].
     */
    private static final int[] FIELDS = {R.id.form_first, R.id.form_second, R.id.form_third};
    /**
     * appContext and moduleId are set only in setUpForm, so they stay null and 0 until a subclass
     * calls it.
     */
    protected ApplicationContext appContext;
    protected long moduleId;

    /** Shows the fields whose hint is not 0, in order, and the button. */
    protected void setUpForm(int title, int button, int... hints) {
        appContext = (ApplicationContext) getApplicationContext();
        // A missing ARG_MODULE_ID gives 0.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_form);
        setTitle(title);
        for (int i = 0; i < FIELDS.length; i++) {
            EditText field = findViewById(FIELDS[i]);
            // hints needs at least three entries; for example, (subject, 0, message) hides the
            // middle field.
            field.setVisibility(hints[i] == 0 ? View.GONE : View.VISIBLE);
            if (hints[i] != 0) {
                field.setHint(hints[i]);
            }
        }
        Button submit = findViewById(R.id.form_submit);
        submit.setText(button);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at tap time, including the text of hidden fields, and each tap
                // starts a new task.
                new SendTask(text(0), text(1), text(2)).execute();
            }
        });
    }

    private String text(int field) {
        return ((EditText) findViewById(FIELDS[field])).getText().toString();
    }

    protected abstract ForumService.ActionResult send(String first, String second, String third) throws Exception;

    protected abstract void onSent(String first, String second, String third);

    protected String failureMessage(ForumService.ActionResult result) {
        return result != null && !TextUtils.isEmpty(result.message) ? result.message : getString(R.string.standard_error_message);
    }

    private class SendTask extends BaseAsyncTask<Void, Void, ForumService.ActionResult> {
        private final String first;
        private final String second;
        private final String third;

        SendTask(String first, String second, String third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }

        @Override
        public ForumService.ActionResult doInBackground(Void... params) {
            try {
                return send(first, second, third);
            } catch (Exception ex) {
                // Any exception becomes a null result, which onPostExecute treats as a failure.
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumService.ActionResult result) {
            if (result != null && result.success) {
                // onSent runs before finish, so a result it sets reaches the caller.
                onSent(first, second, third);
                finish();
            } else {
                Toast.makeText(ForumFormActivity.this, failureMessage(result), Toast.LENGTH_LONG).show();
            }
        }
    }
}
