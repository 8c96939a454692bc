package com.elbedor.android.lib.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.UserNoteFragment;

/**
 * Edits the user's note on a place (UserNoteFragment). When the screen is left (save, up or back) the result is
 * RESULT_OK with the note as it is then under "EXTRA_NOTE".
 */
public class UserNoteActivity extends ElbedorActivity implements UserNoteFragment.OnUserNoteChangedListener {

    private static final String EXTRA_PLACE_NAME = "EXTRA_PLACE_NAME";
    private static final String EXTRA_NOTE = "EXTRA_NOTE";
    private static final String EXTRA_NOTE_EDITING_CHANNEL = "EXTRA_NOTE_EDITING_CHANNEL";

    public static Intent getDefaultIntent(Context context, String placeName, String userNote, String noteEditingChannel) {
        Intent intent = new Intent(context, UserNoteActivity.class);
        intent.putExtra(EXTRA_PLACE_NAME, placeName);
        intent.putExtra(EXTRA_NOTE, userNote);
        intent.putExtra(EXTRA_NOTE_EDITING_CHANNEL, noteEditingChannel);
        return intent;
    }

    private String oldUserNote;
    private String userNote;
    private String noteEditingChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        Intent intent = getIntent();
        String note = intent.getStringExtra(EXTRA_NOTE);
        oldUserNote = note != null ? note : "";
        userNote = oldUserNote;
        noteEditingChannel = intent.getStringExtra(EXTRA_NOTE_EDITING_CHANNEL);

        setContentView(R.layout.activity_user_note);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            String placeName = intent.getStringExtra(EXTRA_PLACE_NAME);
            actionBar.setTitle(placeName != null ? placeName : getString(R.string.parts_note));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.only_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.btn_save) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @return the note the place had when the screen was opened, "" for none
     */
    public String getOldUserNote() {
        return oldUserNote;
    }

    public String getNoteEditingChannel() {
        return noteEditingChannel;
    }

    @Override
    public void onUserNoteChanged(String userNote) {
        this.userNote = userNote;
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra(EXTRA_NOTE, userNote);
        setResult(Activity.RESULT_OK, data);
        super.finish();
    }
}
