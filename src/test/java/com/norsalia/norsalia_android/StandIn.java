package com.norsalia.norsalia_android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.norsalia.norsalia_android.Controllers.Login;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.User;
import com.norsalia.norsalia_android.Models.SupportModels.ApiSettings;
import com.norsalia.norsalia_android.Models.SupportModels.VolleySingleton;
import com.norsalia.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared test helper: the stand-in server, a fresh app state, and waiting on the main looper. */
public final class StandIn {

    /** Starts the server once, reloads its seed, points the app at it and forgets the app's singletons. */
    public static Norsalia fresh() {
        StandInServer.start();
        StandInServer.reset();
        ApiSettings.getInstance().currentlyPointing = ApiSettings.ApiServer.Local;
        VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().cancelAll(request -> true);
        setStatic(Norsalia.class, "norsalia");
        setStatic(User.class, "user");
        return Norsalia.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until done is true, for up to thirty seconds. */
    public static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("timed out waiting", done.getAsBoolean());
    }

    /** Signs in through the Login screen and returns the intent it starts (the main tabs). */
    public static Intent signIn(String email, String password) {
        Login login = Robolectric.buildActivity(Login.class, new Intent().putExtra("shouldAutoLogin", false)).setup().get();
        ((EditText) login.findViewById(R.id.emailField)).setText(email);
        ((EditText) login.findViewById(R.id.textField)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Opens the activity an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
