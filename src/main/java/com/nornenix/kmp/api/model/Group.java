/*
 * Describes one channel group: id, sort weight, declared channel count, title, logo, description,
 * and a raw Vector of channels, plus a UI expanded flag. All fields have plain getters and setters
 * and nothing keeps them consistent with each other.
 */
package com.nornenix.kmp.api.model;

import java.util.Vector;

public class Group
{
    // Properties of the GROUP:
    private int id;
    /**
     * Weight is stored as given; any ordering by weight happens in the caller.
     */
    private int weight;
    /**
     * Kept separately from the channels Vector and never derived from its size, so the two can
     * disagree.
     */
    private int channelCount;
    private String title;
    private String logo;
    private String description;
    /**
     * Raw Vector, so the element type is not checked here and callers cast the elements
     * themselves.
     */
    private Vector channels;
    
    /**
     * Expansion state for display; both constructors start it collapsed (false by default in the
     * no-argument one).
     */
    private boolean isExpanded;
    
    public Group() {}
    
    public Group(int _id, int _weight, int _channelCount, String _title, String _logo, String _description, Vector _channels)
    {
        id = _id;
        weight = _weight;
        channelCount = _channelCount;
        title = _title;
        logo = _logo;
        description = _description;
        channels = _channels;
        
        isExpanded = false;
    }
    
    public int getId() 
    {
        return id;
    }
    
    public int getWeight() 
    {
        return weight;
    }
    
    public int getChannelCount() 
    {
        return channelCount;
    }
    
    public String getTitle() 
    {
        return title;
    }
    
    public String getLogo() 
    {
        return logo;
    }
    
    public String getDescription() 
    {
        return description;
    }
    
    /**
     * Returns the stored Vector itself, so edits made by callers affect this group.
     */
    public Vector getChannels() 
    {
        return channels;
    }
    
    public void setId(int id) 
    {
        this.id = id;
    }
    
    public void setWeight(int weight) 
    {
        this.weight = weight;
    }
    
    public void setChannelCount(int channelCount) 
    {
        this.channelCount = channelCount;
    }
    
    public void setTitle(String title)
    {
        this.title = title;
    }
    
    public void setLogo(String logo) 
    {
        this.logo = logo;
    }
    
    public void setDescription(String description) 
    {
        this.description = description;        
    }
    
    public void setChannels(Vector channels) 
    {
        this.channels = channels;        
    }
    
    public void setExpanded(boolean isExpanded)
    {
        this.isExpanded = isExpanded;        
    }
    
    public boolean isExpanded()
    {
        return this.isExpanded;        
    }
}
