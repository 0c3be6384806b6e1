/*
 * Shows the user's notifications by building a TabBundle for the "notifications" path and calling
 * its onCreateView directly, adding the returned view to the page layout rather than attaching the
 * fragment through a transaction. Opening the page also clears the notification red dot on the tab
 * root. Any exception there, for example when no tab root is set, is swallowed so the page still
 * opens.
 */
package com.norsalia.norsalia_android.Controllers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.TabBundle;
import com.norsalia.norsalia_android.R;

public class NotificationsPage extends AppCompatActivity {

    FrameLayout backView;
    LinearLayout tabBundleView;
    TabBundle tabBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_page);

        backView = (FrameLayout) findViewById(R.id.backView);
        backView.setOnClickListener(v -> this.finish());

        tabBundleView = (LinearLayout) findViewById(R.id.tabBundleView);
        tabBundle = new TabBundle();

        Bundle arguments = new Bundle();
        // The same value is used for both the request path and the content type.
        arguments.putString("path", "notifications");
        arguments.putString("type", "notifications");

        tabBundle.setArguments(arguments);

        View v = tabBundle.onCreateView(LayoutInflater.from(this), tabBundleView, savedInstanceState);

        tabBundleView.addView(v);

        try {
            Norsalia.getInstance().tabRoot.setNotificationRedDotActive(false);
        } catch (Exception e) {
            // Do nothing
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Runtime.getRuntime().gc();
    }
}
