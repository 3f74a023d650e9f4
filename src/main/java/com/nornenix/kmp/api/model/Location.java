/*
 * Holds one latitude and longitude pair that may be written and read on different threads. Callers
 * should check isValid() first, since both coordinates read 0.0 before any set; toString() still
 * prints them then, adding an invalid mark.
 */
package com.nornenix.kmp.api.model;

/**
 * The device's last known position. Invalid until the first set.
 */
public class Location
{
    private volatile double _latitude;
    private volatile double _longitude;
    private volatile boolean _valid;

    public boolean isValid()
    {
        return _valid;
    }

    public double getLatitude()
    {
        return _latitude;
    }

    public double getLongitude()
    {
        return _longitude;
    }

    public void set(double latitude, double longitude)
    {
        _latitude = latitude;
        _longitude = longitude;
        _valid = true;
    }

    @Override
    public String toString()
    {
        return "LOCATION: " + getLatitude() + ", " + getLongitude() + (isValid() ? "" : " (invalid)");
    }
}
