package com.eldador.tracker.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * The adapter of the activity log: a group is one user activity, its children are the details
 * stored for it.
 */
public class UserActivityAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<String> userActivities;
    private HashMap<String, List<String>> userActivityDetails;

    public UserActivityAdapter(Context context, List<String> userActivities,
                               HashMap<String, List<String>> userActivityDetails) {
        this.context = context;
        this.userActivities = userActivities;
        this.userActivityDetails = userActivityDetails;
    }

    @Override
    public int getGroupCount() {
        return userActivities.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<String> details = userActivityDetails.get(userActivities.get(groupPosition));
        return details == null ? 0 : details.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return userActivities.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return userActivityDetails.get(userActivities.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        textView.setText((String) getGroup(groupPosition));
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextSize(16);
        textView.setPadding(60, 15, 10, 15);
        return textView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        textView.setText((String) getChild(groupPosition, childPosition));
        textView.setTextSize(14);
        textView.setPadding(80, 10, 10, 10);
        return textView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
