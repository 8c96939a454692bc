/*
 * A full-screen dialog fragment for editing a place's user note. newInstance stores the Place in
 * the arguments, and onCreateView reads it back and pre-fills the field. The save button writes
 * the edited text into the place, persists it through the content resolver, notifies the target
 * fragment and closes the dialog.
 */
package com.elbedor.android.lib.ui.views;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.poi.entities.Place;

public class UserNoteInputDialogView extends DialogFragment implements
		android.view.View.OnClickListener {

    private static final String EXTRA_PLACE = "EXTRA_PLACE";

    EditText etUserNote;
	Button btnSave;
    Place place;

	Context mContext;

	public static UserNoteInputDialogView newInstance(Place place) {

        UserNoteInputDialogView f = new UserNoteInputDialogView();

		Bundle args = new Bundle();
		args.putParcelable(EXTRA_PLACE, place);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.view_user_note_dialog, container);

		view.setFitsSystemWindows(true);

		btnSave = (Button) view.findViewById(R.id.btn_user_note_save);
		etUserNote = (EditText) view.findViewById(R.id.et_user_note);
		btnSave.setOnClickListener(this);

        place = getArguments().getParcelable(EXTRA_PLACE);

        etUserNote.setText(place.getUserNote());
        // Places the cursor after the existing note so that typing appends to it.
        etUserNote.setSelection(etUserNote.getText().length());

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for onClick, which uses it as the source of the content resolver and casts it to
		// Activity to get its intent.
		mContext = activity;
	}

	@Override
	public void onResume() {
		super.onResume();

		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

	}

	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.btn_user_note_save) {
			place.setUserNote(etUserNote.getText().toString());
            place.persist(mContext.getContentResolver());
			// Requires the creator to have called setTargetFragment. The target receives the
			// target request code and the hosting activity's intent.
			getTargetFragment().onActivityResult(getTargetRequestCode(),
					Activity.RESULT_CANCELED,
					((Activity) mContext).getIntent());
			dismiss();
		}
	}
}
