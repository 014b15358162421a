package com.quadarix.app.mono.occurrences;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;

/**
 * Note of an occurrence. It opens with the text IncidentActivity put under "CommentToAdd" and
 * saves the note under "NotesToSave", which IncidentActivity sends with the incident.
 */
public class WriteNote extends BaseActivity
{
    EditText note;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_note);

        TextView username = findViewById(com.quadarix.app.R.id.user);
        username.setText(PrefManager.getInstance().getStringWithDefault("UserSet", "User"));
        note = findViewById(R.id.note_text);
        note.setText(PrefManager.getInstance().getStringWithDefault("CommentToAdd", ""));

        findViewById(R.id.save_note).setOnClickListener(v -> {
            PrefManager.getInstance().setString("NotesToSave", note.getText().toString());
            finish();
        });
    }
}
