package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * Picks a sort order (SortByFragment shows {@link #getAdapter()}): either of the places in one list
 * ({@link #getIntraListSortIntent}, stored in the list) or of the user's lists ({@link #getListSortIntent}, stored in
 * the preferences). A tap applies the order and closes the screen.
 */
public class SortByActivity extends ElbedorActivity {

    private static final String EXTRA_LIST_ID = "EXTRA_LIST_ID";

    public static Intent getIntraListSortIntent(Context context, long listId) {
        Intent intent = new Intent(context, SortByActivity.class);
        intent.putExtra(EXTRA_LIST_ID, listId);
        return intent;
    }

    public static Intent getListSortIntent(Context context) {
        return new Intent(context, SortByActivity.class);
    }

    private static final HubList.ListPlaceSort[] LIST_PLACE_SORTS = {
            HubList.ListPlaceSort.DATE_ADDED, HubList.ListPlaceSort.DISTANCE,
            HubList.ListPlaceSort.ALPHABETICAL, HubList.ListPlaceSort.POPULAR};
    private static final int[] LIST_PLACE_SORT_LABELS = {
            R.string.parts_sort_date_added, R.string.parts_sort_distance,
            R.string.parts_sort_alphabetical, R.string.parts_sort_popular};
    private static final String[] LIST_PLACE_SORT_TRACKING = {"date_added", "distance", "a-z", "popular"};

    private static final HubList.ListSort[] LIST_SORTS = {
            HubList.ListSort.LAST_INTERACTION, HubList.ListSort.DATE_ADDED, HubList.ListSort.NAME_ALPHABETICAL,
            HubList.ListSort.BOUNDARY_ALPHABETICAL, HubList.ListSort.DISTANCE};
    private static final int[] LIST_SORT_LABELS = {
            R.string.parts_sort_last_interaction, R.string.parts_sort_date_added, R.string.parts_sort_alphabetical,
            R.string.parts_sort_boundary, R.string.parts_sort_distance};
    private static final String[] LIST_SORT_TRACKING = {
            "last_interaction", "creation_date", "a-z_list_titles", "a-z_destination", "distance"};

    /** the list whose places are sorted; null when the lists themselves are sorted */
    private HubList list;
    private SortOptionsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_LIST_ID)) {
            list = HubList.queryByLocalId(getContentResolver(), intent.getLongExtra(EXTRA_LIST_ID, -1L));
            if (list == null) {
                finish();
                return;
            }
            adapter = new SortOptionsAdapter(LIST_PLACE_SORT_LABELS, indexOf(LIST_PLACE_SORTS, list.getListPlaceSort()));
        } else {
            adapter = new SortOptionsAdapter(LIST_SORT_LABELS,
                    indexOf(LIST_SORTS, PreferenceHelper.getInstance(this).getListSort()));
        }

        setContentView(R.layout.activity_sort_by);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.parts_sort_by);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public RecyclerView.Adapter<?> getAdapter() {
        return adapter;
    }

    private void onSortSelected(int position) {
        if (list != null) {
            list.setListPlaceSort(LIST_PLACE_SORTS[position]);
            list.persist(getContentResolver());
            TrackingManager.getInstance().tagEvent("Sort_applied_to_list", list.getTrackingParams(),
                    "sort_type", LIST_PLACE_SORT_TRACKING[position]);
        } else {
            PreferenceHelper.getInstance(this).setListSort(LIST_SORTS[position]);
            TrackingManager.getInstance().tagEvent("Sort_applied_to_my_lists", "sort_type", LIST_SORT_TRACKING[position]);
        }
        setResult(RESULT_OK);
        finish();
    }

    private static int indexOf(Object[] values, Object value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    private class SortOptionsAdapter extends RecyclerView.Adapter<SortOptionsAdapter.ViewHolder> {

        private final int[] labels;
        private final int checkedPosition;

        SortOptionsAdapter(int[] labels, int checkedPosition) {
            this.labels = labels;
            this.checkedPosition = checkedPosition;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_single_choice, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.text.setText(labels[position]);
            holder.text.setChecked(position == checkedPosition);
        }

        @Override
        public int getItemCount() {
            return labels.length;
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private final CheckedTextView text;

            ViewHolder(View itemView) {
                super(itemView);
                text = itemView.findViewById(android.R.id.text1);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onSortSelected(position);
                }
            }
        }
    }
}
