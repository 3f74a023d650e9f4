/*
 * Narrows grouped channel lists by matching the typed text against each channel's tags and hands
 * the result back to the adapter it was built with. performFiltering builds a new list of groups,
 * keeping one entry per original group even when that group ends up empty. publishResults then
 * pushes that list into the adapter and chooses between the empty view and re-expanding groups.
 * Both the adapter and the source list are fixed at construction.
 */
package com.nornenix.kmp.filter;

import android.widget.Filter;

import com.nornenix.kmp.adapter.ChannelsAdapter;
import com.nornenix.kmp.api.model.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Under Android's Filter, performFiltering runs on a worker thread and publishResults on the UI
 * thread.
 */
public class ChannelFilter extends Filter {

    private Object mLock = new Object();
    private ChannelsAdapter mAdapter;
    private List<List<Channel>> mChannels;

    public ChannelFilter(ChannelsAdapter adapter, List<List<Channel>> groupsList) {
        this.mAdapter = adapter;
        this.mChannels = groupsList;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        synchronized (this.mLock) {
            results.values = mChannels;
            results.count = 0;
        }

        // An empty or null query leaves values as the original list with count 0. For groups
        // [[A,B],[C]] where only B matches, values become [[B],[]] and count becomes 1.
        if (constraint != null && constraint.length() != 0) {
            List<List<Channel>> filtered = new ArrayList<List<Channel>>();
            for (List<Channel> group : mChannels) {
                List<Channel> gl =  new ArrayList<Channel>();
                for (Channel channel : group) {
                    if (isFiltered(constraint, channel)) {
                        gl.add(channel);
                        results.count++;
                    }
                }
                // Empty groups are still added, so group positions stay aligned with the
                // unfiltered list.
                filtered.add(gl);
            }
            synchronized (this.mLock) {
                results.values = filtered;
            }

        }
        return results;
    }

    /**
     * Matching is a case-insensitive substring test in the default locale: the query "News"
     * matches the tags "world news".
     */
    private boolean isFiltered(CharSequence query, Channel item) {
        String searchTerm = query.toString().toLowerCase(Locale.getDefault());
        String valueText = item.getTags().toLowerCase(Locale.getDefault());

        return valueText.contains(searchTerm);
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        mAdapter.setChannelsData((List<List<Channel>>) results.values);
        mAdapter.notifyDataSetChanged();

        // Count is 0 for an empty query too, so the constraint check keeps an empty query from
        // showing the empty view.
        if (constraint != null && constraint.toString().length() > 0 && results.count == 0) {
            mAdapter.setEmptyView(true);
        } else {
            mAdapter.setEmptyView(false);
            if (constraint != null && constraint.length() != 0) {
                mAdapter.expandSaved(true);
            } else {
                mAdapter.expandSaved();
            }

        }
    }
}
