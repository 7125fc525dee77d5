package com.obvovia.rss.reader.youtube;

public class DeveloperKey 
{
    /**
     * Developer Key from the Google Developer Console
     */
    public static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";
}
