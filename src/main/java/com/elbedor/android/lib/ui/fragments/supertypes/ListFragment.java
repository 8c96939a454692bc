/*
 * Shows a ListView of rows, each described by a Detail with an optional icon, label, indent, link
 * and checkbox. Subclasses fill the shared settings list by calling addDetail from createDetails,
 * which runs once when the activity is created and again on every invalidate. The adapter holds
 * the same list object, so a refresh just clears, refills and notifies it. Row clicks and checkbox
 * toggles both reach handleItemClick, and a row whose Detail has a non-empty url also opens it
 * with an ACTION_VIEW intent.
 */
package com.elbedor.android.lib.ui.fragments.supertypes;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;

import java.util.List;
import java.util.Vector;

public abstract class ListFragment extends ElbedorFragment {

    /**
     * Data for one row. iconRes 0 hides the icon; a labelRes above 0 wins over labelStr; indent is
     * in dp and is added to the label's left padding; a null checked hides the checkbox, while
     * true or false shows it in that state.
     */
    public class Detail {
        public int iconRes;
        public int labelRes;
        public int indent;
        public String url;
        public String labelStr;
        public Boolean checked;

        public Detail(int iconRes, int labelRes, String url, String labelStr, int indent, Boolean checked) {
            this.iconRes = iconRes;
            this.labelRes = labelRes;
            this.indent = indent;
            this.url = url;
            this.labelStr = labelStr;
            this.checked = checked;
        }
    }

    /**
     * Shared with the adapter by reference, so refilling it in place is enough for the list to
     * pick up changes.
     */
    public List<Detail> settings;
    public DetailAdapter adapter;
    private ListView list;
    private LayoutInflater inflater;

    public abstract void createDetails();
    /**
     * Receives checked as null for a row click and as the new state for a checkbox toggle.
     */
    public abstract void handleItemClick(Detail detail, Boolean checked);

    private class DetailAdapter extends BaseAdapter {
        private List<Detail> details;
        /**
         * Label padding captured from the first label bound, so indentation is always added to the
         * layout's padding and never piles up on recycled rows.
         */
        private Integer originalLabelPaddingLeft;
        private Integer originalLabelPaddingRight;
        private Integer originalLabelPaddingTop;
        private Integer originalLabelPaddingBottom;

        public DetailAdapter(List<Detail> details) {
            this.details = details;
        }

        @Override
        public int getCount() {
            return details.size();
        }

        @Override
        public Object getItem(int position) {
            return details.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled, so each property below is set on every call, in both
                // branches, leaving nothing from a previous row.
                convertView = inflater.inflate(R.layout.view_list_item, null);
            }
            Detail detail = details.get(position);

            TextView label = (TextView) convertView.findViewById(R.id.list_item_label);
            if (detail.labelRes > 0) {
                label.setText(getResources().getString(detail.labelRes));
            } else {
                label.setText(detail.labelStr);
            }

            CheckBox cb = (CheckBox) convertView.findViewById(R.id.list_item_checkbox);
            if (detail.checked == null) {
                cb.setVisibility(View.GONE);
            } else {
                // a recycled view may still carry the listener of another detail
                cb.setOnCheckedChangeListener(null);
                // With no listener attached, this setChecked triggers no onCheckedChanged, so
                // binding a row never reports a toggle.
                cb.setChecked(detail.checked);
                cb.setOnCheckedChangeListener(new ToggleListener(detail));
                cb.setVisibility(View.VISIBLE);
            }

            if (originalLabelPaddingLeft == null) {
                originalLabelPaddingLeft = label.getPaddingLeft();
                originalLabelPaddingRight = label.getPaddingRight();
                originalLabelPaddingTop = label.getPaddingTop();
                originalLabelPaddingBottom = label.getPaddingBottom();
            }
            if (detail.indent > 0) {
                // Converts indent from dp to pixels with the display density: indent 10 at density
                // 2.0 gives 20 px, so a label with 16 px original left padding ends up with 36 px.
                int indent = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, detail.indent, ListFragment.this.getResources().getDisplayMetrics());
                label.setPadding(originalLabelPaddingLeft + indent, originalLabelPaddingTop, originalLabelPaddingRight, originalLabelPaddingBottom);
            } else {
                label.setPadding(originalLabelPaddingLeft, originalLabelPaddingTop, originalLabelPaddingRight, originalLabelPaddingBottom);
            }

            ImageView img = (ImageView) convertView.findViewById(R.id.list_item_image);
            if (detail.iconRes == 0) {
                img.setVisibility(View.GONE);
            } else {
                img.setVisibility(View.VISIBLE);
                img.setImageResource(detail.iconRes);
            }

            return convertView;
        }

    }

    private class OnSettingsClickListenter implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // getItemAtPosition returns the adapter's Detail for that position.
            Detail detail = (Detail) list.getItemAtPosition(position);
            // A null checked marks a row click, as opposed to a checkbox toggle.
            handleItemClick(detail, null);
            if (StringHelper.isNotEmpty(detail.url)) {
                // Opens the url in whatever activity handles ACTION_VIEW for it.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(detail.url));
                startActivity(intent);
            }
        }

    }

    private class ToggleListener implements CompoundButton.OnCheckedChangeListener {

        private Detail detail;

        public ToggleListener(Detail detail) {
            this.detail = detail;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only reports the new state; detail.checked is not updated here.
            handleItemClick(detail, isChecked);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        // Kept for the adapter, which inflates each new row with it.
        this.inflater = inflater;
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getLifecycleActivity();
        // Looks the list up among the activity's views, not in rootView. If it is missing, the
        // method returns early and settings and adapter stay null, so invalidate and addDetail
        // must not be called in that case.
        list = (ListView) activity.findViewById(R.id.list);
        if (list == null) {
            Logger.e("ListFragment.onActivityCreated: list view was not found");
            return;
        }

        // settings must exist before createDetails runs, since subclasses add to it through
        // addDetail.
        settings = new Vector<Detail>();
        createDetails();

        adapter = new DetailAdapter(settings);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new OnSettingsClickListenter());
    }

    /**
     * Rebuilds every row from createDetails and tells the adapter to redraw; requires
     * onActivityCreated to have found the list.
     */
    public void invalidate() {

        settings.clear();
        createDetails();

        adapter.notifyDataSetChanged();
    }

    /**
     * A plain row: no link, no label string, no indent and no checkbox.
     */
    public void addDetail(int iconRes, int labelRes) {
        addDetail(iconRes, labelRes, null);
    }

    public void addDetail(int iconRes, int labelRes, String url, String labelStr, int indent, Boolean checked) {
        settings.add(new Detail(iconRes, labelRes, url, labelStr, indent, checked));
    }

    public void addDetail(int iconRes, int labelRes, String url) {
        settings.add(new Detail(iconRes, labelRes, url, null, 0, null));
    }
}
