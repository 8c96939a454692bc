/*
 * Lets the user name and save a new private list, either by typing a name or by tapping one
 * suggested for the place and message that the hosting CreateListActivity provides. onCreateView
 * wires up the text field and the suggestion list, and onResume raises the soft keyboard after a
 * short delay. Both the Enter key and the save menu item lead to saveList. didSelectNameSuggestion
 * is set by a suggestion tap and cleared by later edits, so the tracking event can report whether
 * the saved name came from a suggestion. On save, the new list's id is returned to the caller as
 * the activity result and the activity finishes.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.CreateListActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.List;

public class CreateListFragment extends ElbedorFragment implements View.OnKeyListener, AdapterView.OnItemClickListener{
    /**
     * Extra key under which the new list's id is put in the result intent.
     */
    private static final String LIST_ID = "LIST_ID";

    private EditText etListName;
    private List<String> suggestions;
    /**
     * True only while the field holds a name picked from the suggestions; any later text change or
     * non-Enter key resets it.
     */
    private boolean didSelectNameSuggestion;
    /**
     * Read from the host activity and passed unchanged into the tracking event; stays null when
     * the host is not a CreateListActivity.
     */
    private String listCreationChannel;

    public CreateListFragment() {
        super();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 final FragmentActivity activity = getLifecycleActivity();
        LayoutInflater factory = LayoutInflater.from(activity);
        View view = factory.inflate(R.layout.fragment_create_list, container, false);

        etListName = (EditText) view.findViewById(R.id.et_listName);
        etListName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, including the setText and append calls made by
                // onItemClick.
                didSelectNameSuggestion = false;
            }
        });
        etListName.setOnKeyListener(this);

        // Suggestions and the channel come only from a CreateListActivity host. In any other host,
        // suggestions stays null and no adapter or click listener is attached, so onItemClick
        // cannot run.
        if (activity instanceof  CreateListActivity) {
            CreateListActivity createListActivity = (CreateListActivity) activity;
            Place place = createListActivity.getPlace();
            HubMessage message = createListActivity.getMessage();
            listCreationChannel = createListActivity.getListCreationChannel();
            suggestions = HubList.getNameSuggestions(activity, place, message);
            if (!suggestions.isEmpty()) {
                ListView listView = (ListView) view.findViewById(R.id.ll_list_name_suggestions);
                listView.setAdapter(new ArrayAdapter<>(activity, R.layout.list_name_suggestion_item, R.id.tv_list_name_suggestion, suggestions));
                listView.setOnItemClickListener(this);
            } else {
                // With no suggestions, both the title and the card that holds the list are hidden.
                view.findViewById(R.id.tv_list_name_suggestions_title).setVisibility(View.GONE);
                view.findViewById(R.id.cv_list_name_suggestions).setVisibility(View.GONE);
            }
        }

        // Required for onOptionsItemSelected to receive the save button.
        setHasOptionsMenu(true);
		return view;
	}

    @Override
    public void onResume() {
    super.onResume();

        final Activity activity = getLifecycleActivity();
        if(activity != null) {
            // The keyboard is requested 300 ms after resume rather than at once. The runnable
            // checks isFinishing first because the activity may be closing by the time it runs.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (activity.isFinishing()) {
                        return;
                    }

                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(etListName, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }, 300);
        }

    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Only Enter on key down saves. The matching key up, every other key, and any key while
        // detached fall through: they clear the suggestion flag and return false, so the EditText
        // still handles them.
        if (getLifecycleActivity() != null) {
            if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                saveList();
                return true;
            }
        }
        didSelectNameSuggestion = false;
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String listName = suggestions.get(position);
        etListName.setText("");
        etListName.append(listName);
        // Set only after both text calls above, because each of them triggers afterTextChanged,
        // which clears the flag.
        didSelectNameSuggestion = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.btn_save) {
            saveList();
            return true;
        } else {
            return false;
        }
    }

    private void saveList() {
        final Activity activity = getLifecycleActivity();
        // An empty name is ignored: nothing is saved and the screen stays open.
        String listName = etListName.getText().toString();
        if (listName.length()>0 && activity != null) {
            HubList list = new HubList(activity, HubList.ListType.PRIVATE, listName);
            // The list is written through the content resolver before its id is read for the
            // result intent below.
            list.persist(activity.getContentResolver());
            Toast.makeText(activity, getString(R.string.list_created, listName), Toast.LENGTH_LONG).show();
            // Key-value pairs follow the list's own params. For example, list_name_type is
            // "from_suggestion" only when the last change to the field was a suggestion tap.
            TrackingManager.getInstance().tagEvent("List_created", list.getTrackingParams(),
                    "list_name_type", didSelectNameSuggestion ? "from_suggestion" : "custom",
                    "list_creation_channel", listCreationChannel);

            // The caller receives RESULT_OK with the new list id under LIST_ID. finish closes the
            // whole host activity, not just this fragment.
            Intent returnIntent = new Intent();
            returnIntent.putExtra(LIST_ID, list.getId());
            activity.setResult(Activity.RESULT_OK, returnIntent);
            activity.finish();
        }
    }
}
