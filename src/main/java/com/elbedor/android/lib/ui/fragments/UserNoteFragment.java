/*
 * Edits a user note and shows a live "length/400" counter, passing each change to the host
 * activity. The host must implement OnUserNoteChangedListener, which onAttach checks, and must be
 * a UserNoteActivity, which supplies the old note in onActivityCreated. When the view is
 * destroyed, a tracking event records the lengths before and after editing and whether the text
 * changed.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.ui.activities.UserNoteActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

public class UserNoteFragment extends ElbedorFragment {

    /**
     * Used only in the counter text. Nothing here stops typing past it.
     */
    private static final int MAX_COUNT = 400;

    View rootView;
    EditText etUserNote;
    Context mContext;

    private String noteEditingChannel;
    TextView tvMaxNoteCount;
    /**
     * Length of the note when editing started, reported as length_before_edit.
     */
    int startCount = 0;
    String oldNote="";
    public interface OnUserNoteChangedListener {
        public void onUserNoteChanged(String userNote);
    }

    OnUserNoteChangedListener onUserNoteChangedListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_user_note, null);
        etUserNote= (EditText) rootView.findViewById(R.id.et_user_note);
        tvMaxNoteCount = (TextView) rootView.findViewById(R.id.tv_max_note_count);

        etUserNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Also runs for the setText in onActivityCreated, so the counter and the host show
                // the old note right away.
                setNoteMaxCount();
                onUserNoteChangedListener.onUserNoteChanged(etUserNote.getText().toString());
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws if the host is not a UserNoteActivity. onAttach only checks for the
        // listener interface.
        UserNoteActivity activity = (UserNoteActivity)mContext;
        // Retrieve the old user note from the UserNoteActivity
        oldNote = activity.getOldUserNote();
        startCount = oldNote.length();
        etUserNote.setText(oldNote);
        // Puts the cursor at the end of the restored text.
        etUserNote.setSelection(startCount);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        if (context instanceof UserNoteActivity) {
            UserNoteActivity activity = (UserNoteActivity)context;
            // Left null when the host is not a UserNoteActivity, and then reported as null in the
            // tracking event.
            noteEditingChannel = activity.getNoteEditingChannel();
        }

        // Fails at attach time, so the listener call in afterTextChanged never sees a null
        // listener.
        if (mContext instanceof OnUserNoteChangedListener)
            onUserNoteChangedListener = (OnUserNoteChangedListener) mContext;
        else
            throw new ClassCastException(mContext.getClass() + " must implement OnUserNoteChangedListener");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // note_changed is YES whenever the final text differs from the old note by exact string
        // comparison, even when the length is the same.
        TrackingManager.getInstance().tagEvent(
                "Note_edited",
                "length_before_edit", startCount,
                "length_after_edit", etUserNote.getText().length(),
                "note_editing_channel", noteEditingChannel,
                "note_changed", oldNote.equals(etUserNote.getText().toString()) ? "NO" : "YES");

    }

    private void setNoteMaxCount() {
        // For example, a 12-character note shows "12/400".
        tvMaxNoteCount.setText(String.format("%d/%d", etUserNote.getText().length(), MAX_COUNT));
    }

}
