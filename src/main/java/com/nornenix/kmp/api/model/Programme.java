/*
 * An immutable guide entry: the constructor stores the title, the description and the start and
 * end times, and only getters follow. The times are kept and printed as given, with no check that
 * the start comes before the end.
 */
package com.nornenix.kmp.api.model;

/**
 * One TV guide entry. Times are epoch seconds.
 */
public class Programme
{
    private String _title;
    private String _description;
    private long _startTime;
    private long _endTime;

    public Programme(String title, String description, long startTime, long endTime)
    {
        _title = title;
        _description = description;
        _startTime = startTime;
        _endTime = endTime;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getDescription()
    {
        return _description;
    }

    public long getStartTime()
    {
        return _startTime;
    }

    public long getEndTime()
    {
        return _endTime;
    }

    @Override
    public String toString()
    {
        // Prints the raw epoch seconds, e.g. an item titled News from 3600 to 7200 gives "News
        // [3600 - 7200]".
        return getTitle() + " [" + getStartTime() + " - " + getEndTime() + "]";
    }
}
