/*
 * Splash screen that gets the shared Norsalia instance, then plays R.anim.intro_animation on an
 * image view. When the animation ends, a listener picks the next screen from the "hasSeenTutorial"
 * flag in the private "Norsalia" shared preferences. The listener then starts that screen with a
 * fade transition and finishes this one, so back never returns to the splash.
 */
package com.norsalia.norsalia_android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.norsalia.norsalia_android.Controllers.Login;
import com.norsalia.norsalia_android.Controllers.Tutorial;
import com.norsalia.norsalia_android.Models.Norsalia;

public class NorsaliaSmileAnimation extends AppCompatActivity {

    //Plays the norsalia smile intro animation, then opens the tutorial or the login screen

    public Norsalia norsalia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_norsalia_smile_animation);
        // Ensures the shared Norsalia instance exists with the application context before any later
        // screen calls Norsalia.getInstance() without arguments.
        norsalia = Norsalia.getInstance(getApplicationContext());
        startAnimation();
    }

    private void startAnimation(){
        final ImageView animationView = (ImageView)findViewById(R.id.animationView);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.intro_animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the image as soon as the animation ends, so it is not visible behind the
                // fade into the next screen.
                animationView.setAlpha(0f);
                if(hasSeenTutorial()){
                    Intent intent = new Intent(getApplicationContext(), Login.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    finish();
                } else {
                    Intent intent = new Intent(getApplicationContext(), Tutorial.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    finish();
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animationView.startAnimation(animation);
    }

    /**
     * Returns false when the key has never been written, so a first launch goes to the tutorial.
     * Otherwise it returns the stored value.
     */
    private boolean hasSeenTutorial(){
        SharedPreferences prefs = this.getSharedPreferences("Norsalia", MODE_PRIVATE);
        if(prefs.contains("hasSeenTutorial")){
            return prefs.getBoolean("hasSeenTutorial", false);
        } else {
            return false;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Asks the runtime for a garbage collection after the splash is destroyed; Runtime.gc is
        // only a request and may not run a collection immediately.
        Runtime.getRuntime().gc();
    }
}
