/*
 * Carries the user's id, email, country and two flags as the service sends them. All but the
 * subscriber flag are fixed at construction, and toString() prints the id, email and both flags
 * for the log.
 */
package com.nornenix.kmp.api.model;

/**
 * The logged-in user as the service returns it. Located means the user's country is known.
 */
public class User
{
    private int _id;
    private String _email;
    private String _country;
    /**
     * False when the country is unknown; the country string itself is stored as given either way.
     */
    private boolean _located;
    private boolean _subscriber;

    public User(int id, String email, String country, boolean located, boolean subscriber)
    {
        _id = id;
        _email = email;
        _country = country;
        _located = located;
        _subscriber = subscriber;
    }

    public int getId()
    {
        return _id;
    }

    public String getEmail()
    {
        return _email;
    }

    public String getCountry()
    {
        return _country;
    }

    public boolean isLocated()
    {
        return _located;
    }

    public boolean isSubscriber()
    {
        return _subscriber;
    }

    public void setSubscriber(boolean subscriber)
    {
        _subscriber = subscriber;
    }

    @Override
    public String toString()
    {
        return "USER: " + getId() + " " + getEmail() + " [located: " + isLocated() + ", subscriber: " + isSubscriber() + "]";
    }
}
