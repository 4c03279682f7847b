/*
 * Holds the display name, icon, demo URL and store URIs for one downloadable voice, deriving them
 * from its package name. A package name containing the lowercase form of IVONA is used as a full
 * package id: both referral URIs point straight at it and the caller's demo URL is kept. Any other
 * name is appended to fixed prefixes to build the demo URL and both referral URIs, with
 * MY_PACKAGE_NAME as referral source and campaign.
 */
package org.britelin.svoxvoices;

import android.graphics.drawable.Drawable;

public class VoiceTypeObject
{   
    protected String voice_name       = null;
    protected Drawable icon;
    protected String voice_package_name = null;
    protected String demo_url = null;
    protected String trial_referral_url = null;
    protected String referral_url = null; 
    protected final String MP3 = ".mp3";
    protected final String SVOX_DEMO_URL = "http://demo-host.example/~svox/extra/mp3/";
    
    public static final String SVOX = "SVox";
    public static final String IVONA = "Ivona";
    
    final protected String MY_PACKAGE_NAME = "org.britelin.epubreader";
    
    public VoiceTypeObject(String voice_package_name, String voice_name, Drawable icon, String demoURL) 
    {
        this.icon = icon;
        this.voice_package_name = voice_package_name;
        // voice_package_name must not be null, since contains is called on it.
        if(voice_package_name.contains(IVONA.toLowerCase())) 
        {
            referral_url = "market://details?id=" + voice_package_name;
            trial_referral_url = referral_url;
            // The display name is the vendor constant, a space and the given name.
            this.voice_name = IVONA + " " + voice_name;
            demo_url = demoURL;
        }
        else 
        {
            demo_url = SVOX_DEMO_URL + voice_package_name + MP3; 
            this.voice_name = SVOX + " " + voice_name;
            trial_referral_url = "market://details?id=com.svox.classic.langpack." + voice_package_name + "_trial&referrer=utm_source%3D" + MY_PACKAGE_NAME + "%26utm_medium%3Dandroid%26utm_campaign%3D" + MY_PACKAGE_NAME;
            referral_url = "market://details?id=com.svox.classic.langpack." + voice_package_name + "&referrer=utm_source%3D" + MY_PACKAGE_NAME + "%26utm_medium%3Dandroid%26utm_campaign%3D" + MY_PACKAGE_NAME;
        }
    }
}
