/*
 * Holds a requested recording window for a slot and checks it against a minimum length. Start and
 * stop begin at -1 and are set through setters; getError classifies the window and isValid is true
 * only for ERROR_OK.
 */
package com.nornenix.kmp.api.model;

public class RecordingRequest
{
    public static final int ERROR_OK = 1;
    public static final int ERROR_TOO_SMALL = 2;
    public static final int ERROR_PAST = 3;
    
    private String mSlot;
    private long mMinRecordTime;
    private long mStartTime;
    private long mStopTime;
    private String mTitle;
    private String mDescription;
    
    public RecordingRequest(String slot, long minRecordTime)
    {
        mSlot = slot;
        mMinRecordTime = minRecordTime;
        // A minimum of zero or less becomes 1, so a zero-length window always fails as too small.
        if (mMinRecordTime <= 0)
        {
            mMinRecordTime = 1;
        }
        
        // -1 marks an unset time; with both unset the running time is 0 and getError returns
        // ERROR_TOO_SMALL.
        mStartTime = -1;
        mStopTime = -1;
        mTitle = "";
        mDescription = "";
    }
    
    public String getSlot()
    {
        return mSlot;
    }
    
    public boolean isValid()
    {
        return getError() == ERROR_OK;
    }
    
    public int getError()
    {
        // The length is taken as an absolute value, so a reversed window passes this check if it
        // is long enough.
        long runningTime = Math.abs(getStopTime() - getStartTime());
        // Length is checked before order: start 100, stop 105, minimum 10 gives ERROR_TOO_SMALL,
        // while start 100, stop 50, minimum 10 gives ERROR_PAST.
        if (runningTime < mMinRecordTime)
        {
            return ERROR_TOO_SMALL;
        }
        else if (getStopTime() <= getStartTime())
        {
            return ERROR_PAST;
        }
        return ERROR_OK;
    }
    
    public long getStartTime() 
    {
        return mStartTime;
    }

    public void setStartTime(long startTime) 
    {
        mStartTime = startTime;
    }

    public long getStopTime() 
    {
        return mStopTime;
    }

    public void setStopTime(long stopTime) 
    {
        mStopTime = stopTime;
    }
    
    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }
    
    public String getDescription()
    {
        return mDescription;
    }

    public void setDescription(String description)
    {
        mDescription = description;
    }
    
    @Override
    public String toString()
    {
        return getSlot() + " [" + getStartTime() + " - " + getStopTime() + "] " 
        		+ getTitle() + " | " + getDescription();
    }
}
