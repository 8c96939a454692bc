/*
 * Lets the user save a place to one of their lists, reading the place, message, save channel and
 * screen source from a hosting AddToListActivity. Lists load on a background task into a ListView.
 * Tapping a row, or creating a list in CreateListActivity, calls savePlaceToList, which may first
 * persist the message and link it to the place, then adds the place and tags a save event.
 * updateUI runs on resume and after loading, and may open the private-name screen or auto-start
 * list creation, with two flags ordering the two. Child screen results come back through
 * onActivityResult under four request codes.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceUtilities;
import com.elbedor.android.lib.ui.activities.AddToListActivity;
import com.elbedor.android.lib.ui.activities.CreateListActivity;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.ui.activities.SetPrivatePlaceNameActivity;
import com.elbedor.android.lib.ui.activities.UserNoteActivity;
import com.elbedor.android.lib.ui.adapters.MyListsAddToAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AddToListFragment extends ElbedorFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Extra key for the new list's local id in a create-list result; onActivityResult reads -1
     * when it is absent.
     */
    private static final String LIST_ID = "LIST_ID";
    /**
     * Auto creation is the one started by updateUI when no lists exist; manual creation comes from
     * the create button, and onActivityResult treats the two differently on cancel.
     */
    private static final int REQUEST_AUTO_CREATE_LIST = 1000;
    private static final int REQUEST_MANUAL_CREATE_LIST = 1001;
    private static final int REQUEST_CODE_USER_NOTE = 1002;
    private static final int REQUEST_CODE_PRIVATE_PIN = 1003;

    private String saveChannel;
    private PoiActivity.ScreenSource poiScreenCameFrom;

    private Place place;
    private HubMessage message;
    /**
     * Becomes true once the note is changed on this screen, and is passed to the save-event tag in
     * savePlaceToList.
     */
    private boolean noteEditedPriorToSaving;

    private ListView listView;
    private MyListsAddToAdapter contentAdapter;
    private List<HubList> lists;
    /**
     * Kept so that a new load can cancel the query still running before it starts another.
     */
    private AsyncTask<Void, Void, List<HubList>> loadingTask;
    private ProgressBar loadingSpinner;
    /**
     * Counts row taps so only the first one saves and finishes; later taps before the host closes
     * are ignored.
     */
    private int listCountSelected;

    /**
     * Opened makes the private-name screen start at most once per fragment instance; returned, set
     * in onActivityResult, lets auto list creation run only after that screen has answered.
     */
    private boolean privatePinActivityOpened;
    private boolean privatePinActivityReturned;

    private TextView placeName;
    private ImageView placeImage;
    private TextView placeCategory;
    private TextView placeDistance;
    private TextView placeLocation;
    private ImageView notesImage;
    private TextView notePlaceholder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_add_to_list, container, false);
        placeName = view.findViewById(R.id.mylist_item_name);
        placeImage = view.findViewById(R.id.my_list_item_image);
        placeCategory = view.findViewById(R.id.mylist_item_category);
        placeDistance = view.findViewById(R.id.mylist_item_distance);
        placeLocation = view.findViewById(R.id.mylist_item_location);
        notesImage = view.findViewById(R.id.mylist_notes);
        notePlaceholder = view.findViewById(R.id.note_placeholder);

        View userNote = view.findViewById(R.id.cv_user_note);
        if (userNote != null) {
            userNote.setOnClickListener(this);
        }

        view.findViewById(R.id.btn_create_new_list).setOnClickListener(this);
        listView = view.findViewById(R.id.available_lists);
        listView.setOnItemClickListener(this);
        loadingSpinner = view.findViewById(R.id.pbLoading);
        // Host data is copied only from an AddToListActivity, and the place is reloaded from the
        // local database before any UI reads it.
        Activity activity = getLifecycleActivity();
        if (activity != null && activity instanceof AddToListActivity) {
            AddToListActivity addToListActivity = (AddToListActivity) activity;

            place = addToListActivity.getPlace();
            message = addToListActivity.getMessage();
            saveChannel = addToListActivity.getSaveChannel();
            poiScreenCameFrom = addToListActivity.getPoiScreenSource();
            place.loadFromLocalDb(activity.getContentResolver());

            // Host result stays false until a save succeeds and sets it to true.
            addToListActivity.setResult(false);  // Set default result data
        }
        // Loading starts before onResume, so the first updateUI may still see lists as null;
        // onPostExecute calls updateUI again when resumed.
        loadLists();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getLifecycleActivity();
        if (activity != null)
            switch (requestCode) {
                case REQUEST_AUTO_CREATE_LIST:
                case REQUEST_MANUAL_CREATE_LIST:
                    if (resultCode == Activity.RESULT_OK) {
                        // The extra is read as a primitive long with -1 as the default, so -1
                        // means no list id was returned.
                        Long listId = data.getLongExtra(LIST_ID, -1);
                        if (listId != -1) {
                            // The new list is looked up by its local id and the place is saved to
                            // it right away, so creating a list here also saves the place.
                            HubList list = HubList.queryByLocalId(activity.getContentResolver(), listId);
                            savePlaceToList(place, list);
                            if (activity instanceof AddToListActivity) {
                                ((AddToListActivity) activity).setResult(true);
                            }
                        }
                    }
                    // Finishes after any successful creation and, for auto creation only, also on
                    // cancel. A cancelled manual creation leaves the user on the list picker; a
                    // cancelled auto creation closes the host.
                    if (resultCode == Activity.RESULT_OK || requestCode == REQUEST_AUTO_CREATE_LIST) {
                        activity.finish();
                    }
                    break;
                case REQUEST_CODE_USER_NOTE:
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        String oldNote = place.getUserNote();
                        String note = data.getStringExtra("EXTRA_NOTE");
                        boolean noteChanged;
                        // True when the note was cleared or its text differs: old "a" and new "a"
                        // gives false, old null and new "" gives true, old "a" and new null gives
                        // true.
                        noteChanged = note == null && oldNote != null || (note != null && !note.equals(oldNote));
                        if (noteChanged) {
                            place.setUserNote(note);
                            // Persisted at once, so the edited note is stored even if no list is
                            // picked afterwards.
                            place.persist(activity.getContentResolver());
                            noteEditedPriorToSaving = true;
                        }
                    }
                    break;
                case REQUEST_CODE_PRIVATE_PIN:
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        // The name screen returns an updated place, which replaces both the
                        // fragment's and the host's copy so later saves use it.
                        Place placeFromName = data.getParcelableExtra("EXTRA_PLACE");
                        if (placeFromName != null) {
                            place = placeFromName;
                            if (activity instanceof AddToListActivity) {
                                ((AddToListActivity) activity).setPlace(placeFromName);
                            }
                        }
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        // Cancelling the name screen closes the whole host without saving.
                        activity.finish();
                    }
                    // Set for every result code, which lets the next updateUI start auto list
                    // creation.
                    privatePinActivityReturned = true;
                    break;
            }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-runs updateUI, so the name prompt and the empty-list check are evaluated
        // again after a child screen returns.
        updateUI();
    }

    private void loadLists() {
        Activity activity = getLifecycleActivity();
        if (activity == null) {
            return;
        }

        // Old rows are cleared and any earlier query is cancelled; onPostExecute checks
        // isCancelled so a stale result is never applied.
        if (contentAdapter != null) {
            contentAdapter.clear();
        }

        if (loadingTask != null)
            loadingTask.cancel(true);

        final ContentResolver cr = activity.getContentResolver();

        // The spinner stays visible until updateUI swaps it back for the list.
        listView.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);

        loadingTask = new AsyncTask<Void, Void, List<HubList>>() {

            @Override
            protected List<HubList> doInBackground(Void... params) {
                // The query result is copied into a new ArrayList before being handed to the
                // adapter and kept in lists.
                List<HubList> result = new ArrayList<>(HubList.queryForUI(cr, HubList.ListSort.LAST_INTERACTION));
                return result;
            }

            @Override
            protected void onPostExecute(List<HubList> result) {
                if (isCancelled())
                    return;
                lists = result;
                // The first load creates the adapter with this fragment passed in; later loads
                // refill the same adapter.
                if (contentAdapter == null) {
                    contentAdapter = new MyListsAddToAdapter(activity, result, AddToListFragment.this);
                    listView.setAdapter(contentAdapter);
                } else {
                    contentAdapter.clear();
                    contentAdapter.addAll(result);
                    contentAdapter.notifyDataSetChanged();
                }

                // When the load finishes before resume, onResume's updateUI covers it; otherwise
                // this refresh lets the empty-list check see the loaded lists.
                if (isResumed())
                    updateUI();
            }
        };
        loadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateUI() {
        // Clears the image to a transparent drawable and hides the note icon and distance before
        // the place's fields are filled in again.
        placeImage.setImageDrawable(new ColorDrawable(0));
        notesImage.setVisibility(View.GONE);
        placeDistance.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        loadingSpinner.setVisibility(View.GONE);

        placeName.setText(place.getLocalizedName());
        placeCategory.setText(place.getPrimaryCategory().getLocalizedName());
        placeLocation.setText(place.getLocalizedLocationDescription());
        int categoryIconDrawableResourceId = place.getPrimaryCategory().getCategoryIconDrawableResourceId();
        placeImage.setImageResource(categoryIconDrawableResourceId);
        String userNote = place.getUserNote();
        if (notePlaceholder != null) {
            if (userNote != null && userNote.length() > 0) {
                notePlaceholder.setText(userNote);
            } else {
                notePlaceholder.setText(R.string.write_a_note);
            }
        }

        Long placeId = place.getUniqueId();
        if (placeId != null) {
            // Asks for a thumbnail cover image; the category icon stays unless a bitmap arrives,
            // which then replaces it center-cropped. Errors are only logged.
            ElbedorImageLoader.getInstance().getCoverImage(placeId, ElbedorImageLoader.Size.THUMB, true, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null) {
                        placeImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        placeImage.setImageBitmap(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.v("AddToListFragment.loadImage", "Image error");
                }
            });
        }

        //check if private and needs name entry
        FragmentActivity activity = getLifecycleActivity();
        if (activity != null) {
            // A private place that is not yet persisted needs a name first. Only when that is not
            // needed, and loaded lists are empty, does list creation start; null lists mean
            // loading has not finished.
            if (place.getType() == Place.Type.PRIVATE && !place.isPersisted() && !privatePinActivityOpened) {
                Intent intent = SetPrivatePlaceNameActivity.getDefaultIntent(activity, place);
                startActivityForResult(intent, REQUEST_CODE_PRIVATE_PIN);
                privatePinActivityOpened = true;
                privatePinActivityReturned = false;
            } else if (lists != null && lists.isEmpty()) {
                // Example: a private place with no lists opens the name screen first (opened true,
                // returned false); after its result, returned is true and the next updateUI opens
                // auto creation. For other places opened stays false, so creation starts at once.
                if (!privatePinActivityOpened || privatePinActivityReturned) {
                    // The "auto_" prefix on the channel, against "manual_" in onClick, records how
                    // list creation was started.
                    Intent intent = CreateListActivity.getDefaultIntent(activity, place, message, "auto_" + saveChannel);
                    startActivityForResult(intent, REQUEST_AUTO_CREATE_LIST);
                }
            }
        }
    }

    /**
     * Returns true when the given list's id equals a non-null id among the place's lists read
     * through the content resolver; false when detached, when the place has no lists, or when none
     * match.
     */
    public boolean isInList(HubList list) {
        Activity activity = getLifecycleActivity();
        if (activity != null) {
            Collection<HubList> tempListofList = place.getLists(activity.getContentResolver());
            if (tempListofList != null) {
                for (HubList alist : tempListofList) {
                    Long listId = alist.getId();
                    if (listId != null && listId.equals(list.getId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // The note card opens the note editor with the place name and current note; its result is
        // handled under REQUEST_CODE_USER_NOTE.
        if (v.getId() == R.id.cv_user_note) {
            Context context = getContext();
            if (context != null) {
                Intent intent = UserNoteActivity.getDefaultIntent(context, place.getLocalizedName(), place.getUserNote(), "save_to_list_screen");
                startActivityForResult(intent, REQUEST_CODE_USER_NOTE);
            }
        }

        if (v.getId() == R.id.btn_create_new_list) {
            Context context = getContext();
            if (context != null) {
                startActivityForResult(CreateListActivity.getDefaultIntent(context, place, message, "manual_" + saveChannel), REQUEST_MANUAL_CREATE_LIST);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Activity activity = getLifecycleActivity();
        if (activity != null) {
            // Counted before the guard, so the first tap saves and finishes while a second tap
            // sees 2 and returns.
            listCountSelected = listCountSelected + 1;
            if (listCountSelected > 1) {
                return;
            }
            HubList list = contentAdapter.getItem(position);
            savePlaceToList(place, list);
            if (activity instanceof AddToListActivity) {
                ((AddToListActivity) activity).setResult(true);
            }
            activity.finish();
        }
    }

    /**
     * Saves using the fragment's message and channel. Both callers pass the field place, so the
     * place checked below and placeParam are the same object.
     */
    private void savePlaceToList(Place placeParam, HubList list) {
        Activity activity = getLifecycleActivity();
        if (activity == null) {
            return;
        }
        ContentResolver cr = activity.getContentResolver();
        // The message is linked only when the place can be persisted, a message exists, and the
        // place has no message id yet.
        if (placeParam.isPersistable() && message != null && place.getMessageId() == null) {
            //save message
            if (!message.isPersisted() && HubMessage.queryByLocalId(cr, message.getId()) == null) {
                message.setTrigger(HubMessage.MessageTrigger.IMPLICIT_BY_POI_SAVE);
                message.persist(cr);
            }

            //set messageId on place
            placeParam.setMessageId(message.getId());
            placeParam.persist(cr);
        }
        list.addPlace(cr, placeParam);

        // The tagged message id falls back to 0 when there is no message or it has no id.
        long messageId = 0L;
        if (message != null) {
            Long id = message.getId();
            if (id != null) {
                messageId = id;
            }
        }

        PlaceUtilities.tagSaveEvent(placeParam, saveChannel, poiScreenCameFrom, messageId, noteEditedPriorToSaving, list);

        // The confirmation toast names the list the place was added to.
        Toast.makeText(activity, getString(R.string.place_saved_to_list, list.getName()), Toast.LENGTH_LONG).show();
    }
}
