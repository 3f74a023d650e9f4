/*
 * Holds the share settings, an enabled flag with the title, description and link to share,
 * read-only after construction. Defaults are disabled with empty strings; toString prints all four
 * values.
 */
package com.nornenix.kmp.api.model;

public class Share
{
    /**
     * The defaults apply only with the no-argument constructor; the full constructor may store
     * null strings.
     */
    private boolean mEnabled = false;
    private String mTitle = "";
    private String mDescription = "";
    private String mLink = "";

    
    public Share() {}
    
    public Share(boolean enabled, String title, String description, String link)
    {
        mEnabled = enabled;
        mTitle = title;
        mDescription = description;
        mLink = link;
    }
    

    public boolean isEnabled() 
    {
        return mEnabled;
    }

    public String getTitle() 
    {
        return mTitle;
    }

    public String getDescription() 
    {
        return mDescription;
    }

    public String getLink() 
    {
        return mLink;
    }
    
    @Override
    public String toString()
    {
        // Null fields print as the word "null" through string concatenation.
        String result = "SHARE: " 
                        + "[enabled: " + isEnabled() + ", "
                        + "title: " + getTitle() + ", "
                        + "description: " + getDescription() + ", "
                        + "link: " + getLink() + "]";
        
        return result;
    }

}
