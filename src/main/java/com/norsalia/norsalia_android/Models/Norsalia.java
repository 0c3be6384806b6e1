/*
 * Application-wide singleton holding the shared services: networker, location manager, user, two
 * asset fonts, a Pusher client and the current Activity. getInstance(Context) creates the shared
 * instance on first use with the context constructor, and later calls made with an Activity record
 * it as currActivity. getInstance() only returns the stored instance, so it gives null until
 * getInstance(Context) has run. The no-arg constructor does not set the static field, so an
 * instance built that way has null services and is not the one getInstance returns.
 */
package com.norsalia.norsalia_android.Models;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.norsalia.norsalia_android.Controllers.TabRoot;
import com.norsalia.norsalia_android.Models.SupportModels.MyLocationManager;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.pusher.android.PusherAndroid;

public class Norsalia extends Application {

    private static Norsalia norsalia = null;

    public Networker networker = null;
    public MyLocationManager myLocationManager;
    public PusherAndroid pusher;
    public User user = null;
    public Typeface norsaliaFont;
    public Typeface fontAwesome;
    public int numTabsUpdated = 2;
    public TabRoot tabRoot = null;
    public Activity currActivity;

    public Norsalia() {

    }

    public Norsalia(Context context) {
        // The networker must be built before the Pusher client, because the Pusher app key is read
        // from it.
        this.networker = new Networker(context);
        this.myLocationManager = new MyLocationManager(context);
        this.user = User.getInstance();
        norsaliaFont = Typeface.createFromAsset(context.getAssets(), "norsalia-font.ttf");
        fontAwesome = Typeface.createFromAsset(context.getAssets(), "font-awesome.ttf");
        pusher = new PusherAndroid(this.networker.getPusherAppKey());
    }

    /**
     * The call that creates the instance does not set currActivity; only later calls with an
     * Activity context update it.
     */
    public static Norsalia getInstance(Context context) {
        if (norsalia == null) {
            norsalia = new Norsalia(context);
        } else if (context instanceof Activity) {
            norsalia.updateActivity((Activity) context);
        }
        return norsalia;
    }

    public static Norsalia getInstance() {
        return norsalia;
    }

    private void updateActivity(Activity activity) {
        currActivity = activity;
    }
}
