/*
 * Describes one package on sale with a Joda-Money price; its identity rests on the integer id
 * alone.
 */
package com.nornenix.kmp.api.model;

import org.joda.money.Money;

/**
 * A subscription package. Two packages are equal when their ids are, so a Cart holds each id once.
 */
public class Subscription
{
    private int _id;
    private String _title;
    private String _description;
    private Money _price;

    public Subscription(int id, String title, String description, Money price)
    {
        _id = id;
        _title = title;
        _description = description;
        _price = price;
    }

    public int getId()
    {
        return _id;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getDescription()
    {
        return _description;
    }

    public Money getPrice()
    {
        return _price;
    }

    /**
     * Only ids are compared: package 5 "Sport" at 4.99 and package 5 "Movies" at 9.99 count as
     * equal. hashCode returns the id, so hash-based collections agree with equals.
     */
    @Override
    public boolean equals(Object o)
    {
        return (o instanceof Subscription) && ((Subscription) o).getId() == getId();
    }

    @Override
    public int hashCode()
    {
        return getId();
    }

    @Override
    public String toString()
    {
        return getId() + ": " + getTitle() + " (" + getPrice() + ")";
    }
}
