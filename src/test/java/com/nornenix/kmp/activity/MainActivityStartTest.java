/*
 * Checks that the launcher intent opens MainActivity, and that once the list loads the adapter's
 * groups and channels match the service's data. The expected lines come from serviceData(): the
 * "featured" group first, then "groups" in order, each group's channel ids turned into titles
 * through the "channels" array. Both sides are written as "Title: A B" strings, so a mismatch
 * shows as a list diff.
 */
package com.nornenix.kmp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.widget.ExpandableListAdapter;

import com.nornenix.kmp.KmpTestBase;
import com.nornenix.kmp.R;
import com.nornenix.kmp.api.model.Channel;
import com.nornenix.kmp.api.model.Group;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class MainActivityStartTest extends KmpTestBase
{
    @Test
    public void startShowsTheGroupsAndChannelsOfTheServiceFeaturedFirst() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // The package's launch intent, which must resolve to MainActivity.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // The activity is built with that same intent, as a launcher would start it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The boolean from waitFor is not asserted; a list that never loads fails in the
        // comparison below.
        waitFor(() -> activity.getChannelHelper().isChannelListLoaded());
        idle(100);

        assertFalse(activity.findViewById(R.id.activity_main_loading).isShown());

        JSONObject data = serviceData();
        JSONArray channels = data.getJSONArray("channels");
        List<String> expected = new ArrayList<String>();
        // The featured group goes first, ahead of the service's ordered groups.
        expected.add(describe(data.getJSONObject("featured"), channels));
        JSONArray groups = data.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++)
        {
            expected.add(describe(groups.getJSONObject(i), channels));
        }

        ExpandableListAdapter adapter = activity.getChannelHelper().getAdapter();
        List<String> shown = new ArrayList<String>();
        for (int g = 0; g < adapter.getGroupCount(); g++)
        {
            // Same format as describe: the title, a colon, then each channel title after a space.
            String line = ((Group) adapter.getGroup(g)).getTitle() + ":";
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
            {
                line += " " + ((Channel) adapter.getChild(g, c)).getTitle();
            }
            shown.add(line);
        }
        assertEquals(expected, shown);
    }

    private static String describe(JSONObject group, JSONArray channels) throws Exception
    {
        // Each id in the group's order is looked up by a full scan of channels. An id with no
        // channel adds nothing, and an id held twice adds its title twice; ids [1, 3] give "News:
        // <title of 1> <title of 3>".
        String line = group.getString("title") + ":";
        JSONArray ids = group.getJSONArray("channels");
        for (int i = 0; i < ids.length(); i++)
        {
            for (int c = 0; c < channels.length(); c++)
            {
                if (channels.getJSONObject(c).getInt("id") == ids.getInt(i))
                {
                    line += " " + channels.getJSONObject(c).getString("title");
                }
            }
        }
        return line;
    }
}
