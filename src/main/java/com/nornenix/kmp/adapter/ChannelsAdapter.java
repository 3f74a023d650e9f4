/*
 * Feeds an ExpandableListView with channel groups and their channel rows, keeping each group's
 * open or closed state both in its Group and in private SharedPreferences. setListView must be
 * called first, because the expand, collapse, position and empty-view calls act on that list and
 * the expand calls do nothing without it. It also wires row taps to MainActivity and restores the
 * saved groups. Expand and collapse callbacks from the list save the new state unless a search
 * expansion is active. A filter built over the full channel lists swaps the shown lists in through
 * setChannelsData, while selection marks are set on the full lists.
 */
package com.nornenix.kmp.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.MainActivity;
import com.nornenix.kmp.api.model.Channel;
import com.nornenix.kmp.api.model.Group;
import com.nornenix.kmp.filter.ChannelFilter;
import com.nornenix.kmp.util.ImageLoader;

import java.util.List;

/**
 * Channel groups and their channels for the main screen's list. The expanded state of each group
 * is kept in Group and saved in SharedPreferences by group id, so it survives list reloads. While
 * a search shows its matches, the groups holding matches are expanded and nothing is saved.
 */
public class ChannelsAdapter extends BaseExpandableListAdapter implements Filterable {
    /**
     * Name of the preferences file; inside it each group has its own boolean key built by
     * getExpandedKey.
     */
    private static final String PREFERENCES_NAME = "channels_list";

    private final LayoutInflater mInflater;
    private final ImageLoader mImageLoader;
    private final SharedPreferences mPreferences;
    private final int mSelectedColor;
    private final List<Group> mGroups;
    /** All channels, one list per group; the filter reads these. */
    private final List<List<Channel>> mAllChannels;
    /** The channels shown, one list per group (the filtered ones during a search). */
    private List<List<Channel>> mChannels;
    private ExpandableListView mListView;
    private ChannelFilter mFilter;
    /**
     * True while expansion follows search matches; saveExpanded reads it so those expansions do
     * not overwrite the saved state. Only expandSaved changes it.
     */
    private boolean mSearchExpanded;

    public ChannelsAdapter(Context context, List<Group> groups, List<List<Channel>> channels) {
        mInflater = LayoutInflater.from(context);
        mImageLoader = new ImageLoader(context);
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        mSelectedColor = context.getResources().getColor(R.color.channels_list_item_selected);
        mGroups = groups;
        mAllChannels = channels;
        mChannels = channels;

        for (Group group : mGroups) {
            // A group with no saved value starts collapsed.
            group.setExpanded(mPreferences.getBoolean(getExpandedKey(group), false));
        }
    }

    /**
     * Binds the list: a channel tap plays it (a VOD channel opens its library), and the saved
     * groups are expanded once the list has this adapter.
     */
    public void setListView(ExpandableListView listView) {
        mListView = listView;
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition, long id) {
                Channel channel = (Channel) getChild(groupPosition, childPosition);
                if (channel.isVod()) {
                    MainActivity.getInstance().showVod(channel);
                } else {
                    MainActivity.getInstance().playChannel(channel.getId());
                }
                // Returning true marks the tap as handled by this listener.
                return true;
            }
        });
        // Posted so it runs after the caller finishes setting up the list; if the list got another
        // adapter meanwhile, expanding by this adapter's group positions would act on the wrong
        // data, so the check skips it.
        mListView.post(new Runnable() {
            public void run() {
                if (mListView.getExpandableListAdapter() == ChannelsAdapter.this) {
                    expandSaved();
                }
            }
        });
    }

    public void expandAll() {
        for (int i = 0; i < mGroups.size(); i++) {
            mListView.expandGroup(i);
        }
    }

    public void expandSaved() {
        expandSaved(false);
    }

    /**
     * @param search true to expand the groups holding search matches instead of the saved ones
     */
    public void expandSaved(boolean search) {
        if (mListView != null) {
            // Set before the loop because each expandGroup or collapseGroup call reaches
            // onGroupExpanded or onGroupCollapsed, which read this flag; in restore mode they only
            // write back the values already stored.
            mSearchExpanded = search;
            for (int i = 0; i < mGroups.size(); i++) {
                // In search mode a group opens exactly when its shown list is non-empty, e.g. a
                // search matching only in the third group leaves just that group open.
                if (search ? !mChannels.get(i).isEmpty() : mGroups.get(i).isExpanded()) {
                    mListView.expandGroup(i);
                } else {
                    mListView.collapseGroup(i);
                }
            }
        }
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        saveExpanded(groupPosition, true);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        saveExpanded(groupPosition, false);
    }

    private void saveExpanded(int groupPosition, boolean expanded) {
        if (!mSearchExpanded) {
            Group group = mGroups.get(groupPosition);
            group.setExpanded(expanded);
            // apply() writes the preference in the background, so this callback does not block on
            // storage.
            mPreferences.edit().putBoolean(getExpandedKey(group), expanded).apply();
        }
    }

    private static String getExpandedKey(Group group) {
        // Keyed by group id rather than position, so a group keeps its state if the groups come
        // back in another order.
        return "group_expanded_" + group.getId();
    }

    /**
     * Highlights the channel with this id (in every group holding it).
     */
    public void setSelected(int channelId) {
        // Walks the full lists, not the shown ones, so marks stay right when a search ends; every
        // other channel is unmarked, so only channels with this id are highlighted.
        for (List<Channel> channels : mAllChannels) {
            for (Channel channel : channels) {
                channel.setSelected(channel.getId() == channelId);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * @return the list position of the channel's first row, its group's row when that group is
     *         collapsed, or 0 when no group holds it
     */
    public int getChannelPosition(int channelId) {
        int position = 0;
        for (int i = 0; i < mGroups.size(); i++) {
            List<Channel> channels = mChannels.get(i);
            // Without a list, every group counts as collapsed.
            boolean expanded = mListView != null && mListView.isGroupExpanded(i);
            for (int j = 0; j < channels.size(); j++) {
                if (channels.get(j).getId() == channelId) {
                    // Example: groups of 3 and 2 channels, first expanded, second collapsed; the
                    // third channel of the first group gives 0 + 1 + 2 = 3, and any channel of the
                    // second group gives its header position 4.
                    return expanded ? position + 1 + j : position;
                }
            }
            // Skips this group's header plus its rows when expanded; a collapsed group adds only
            // its header, so the next group's header is at the sum so far.
            position += 1 + (expanded ? channels.size() : 0);
        }
        // No match also yields 0, the same as the first group's header.
        return 0;
    }

    /**
     * Shows the text "no channel found" in place of the list, or the list again.
     */
    public void setEmptyView(boolean show) {
        if (mListView != null && mListView.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) mListView.getParent();
            View emptyView = parent.findViewById(R.id.channels_list_empty);
            // An existing view with that id in the list's parent is reused; one is inflated and
            // added only when none exists and it is to be shown, so hiding never creates it.
            if (emptyView == null && show) {
                emptyView = mInflater.inflate(R.layout.channels_list_empty, parent, false);
                parent.addView(emptyView);
            }
            if (emptyView != null) {
                emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            mListView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    public void setChannelsData(List<List<Channel>> channels) {
        // Must hold one list per group in mGroups order, since child counts, getChild and
        // getChannelPosition index it by group position.
        mChannels = channels;
    }

    public Filter getFilter() {
        if (mFilter == null) {
            // Created once and given the full lists, so each search filters every channel rather
            // than the previous result.
            mFilter = new ChannelFilter(this, mAllChannels);
        }
        return mFilter;
    }

    public int getGroupCount() {
        return mGroups.size();
    }

    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    public long getGroupId(int groupPosition) {
        // Group ids are just positions and hasStableIds returns false, so the list does not rely
        // on ids surviving data changes.
        return groupPosition;
    }

    public int getChildrenCount(int groupPosition) {
        return mChannels.get(groupPosition).size();
    }

    public Object getChild(int groupPosition, int childPosition) {
        return mChannels.get(groupPosition).get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        // A child's id is its channel id.
        return ((Channel) getChild(groupPosition, childPosition)).getId();
    }

    public boolean hasStableIds() {
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.channels_list_group, parent, false);
        }
        TextView title = (TextView) view.findViewById(R.id.channels_list_group_title);
        title.setText(mGroups.get(groupPosition).getTitle());
        return view;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.channels_list_item, parent, false);
        }
        Channel channel = (Channel) getChild(groupPosition, childPosition);
        ImageView logo = (ImageView) view.findViewById(R.id.channels_list_item_image);
        TextView title = (TextView) view.findViewById(R.id.channels_list_item_title);

        // The logo loads into the row's image, with the default logo drawable as fallback.
        mImageLoader.displayImage(channel.getLogo(), logo, R.drawable.channels_list_item_logo);
        title.setText(channel.getTitle());
        // Set on every bind because rows are recycled; otherwise a reused row would keep another
        // channel's highlight.
        view.setBackgroundColor(channel.isSelected() ? mSelectedColor : Color.TRANSPARENT);
        return view;
    }
}
