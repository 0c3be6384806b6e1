package com.norsalia.norsalia_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.norsalia.norsalia_android.Controllers.Login;
import com.norsalia.norsalia_android.Controllers.TabRoot;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.User;
import com.norsalia.norsalia_android.Models.SupportModels.ApiSettings;
import com.norsalia.norsalia_android.Models.SupportModels.VolleySingleton;
import com.norsalia.standin.StandInServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared test helpers: the stand-in server, a fresh app state, waiting on the main looper, and finding and tapping what is shown. */
public final class StandIn {

    /** Starts the server once, reloads its seed, points the app at it and forgets the app's singletons. */
    public static Norsalia fresh() {
        // reset reloads the seed, so every test starts from the same server data.
        StandInServer.start();
        StandInServer.reset();
        ApiSettings.getInstance().currentlyPointing = ApiSettings.ApiServer.Local;
        // Requests left from an earlier test are cancelled so their replies cannot land in this
        // one.
        VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().cancelAll(request -> true);
        // Nulling these statics makes getInstance build a new Norsalia and User, so no sign-in or
        // persona carries over. The API server is set first so the new instance points at the
        // local server.
        setStatic(Norsalia.class, "norsalia");
        setStatic(User.class, "user");
        return Norsalia.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until done is true, for up to thirty seconds. */
    public static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // idle runs the tasks posted to the main looper, such as Volley deliveries, and the
            // sleep gives network threads time.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // The condition is checked once more so that one met on the last pass still counts, and a
        // timeout fails instead of hanging.
        assertTrue("timed out waiting", done.getAsBoolean());
    }

    /** Signs in through the Login screen and returns the intent it starts (the main tabs). */
    public static Intent signIn(String email, String password) {
        Login login = Robolectric.buildActivity(Login.class, new Intent().putExtra("shouldAutoLogin", false)).setup().get();
        ((EditText) login.findViewById(R.id.emailField)).setText(email);
        ((EditText) login.findViewById(R.id.textField)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        // peek does not consume the intent, so waiting leaves it for getNextStartedActivity.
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

    /**
     * Opens the main tabs, holding the network until they are laid out: TabRoot.setDashboardActive fails on
     * tabs not yet attached when the live-events reply comes first, which the quick local server makes likely.
     */
    public static TabRoot openTabs(Intent intent) {
        RequestQueue queue = VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        // Stopping the queue holds replies while the tabs are laid out by idle. start then
        // releases them.
        queue.stop();
        TabRoot root = open(intent);
        shadowOf(Looper.getMainLooper()).idle();
        queue.start();
        return root;
    }

    /** The next screen of that class the app started. */
    public static Intent started(Class<? extends Activity> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Other started screens are consumed on the way. If none of that type was started, next
        // becomes null and this throws.
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(type.getName()));
        return next;
    }

    /** Hands the result of a finished screen back to the one that started it. */
    public static void answer(Activity caller, Intent started, Activity done) {
        shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** The whole window of a screen. */
    public static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The first fragment of that class the activity holds. */
    public static <T> T find(FragmentActivity activity, Class<T> type) {
        // get throws NoSuchElementException when no fragment of that class is held.
        return type.cast(activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    /** The shown text view with exactly that text, or null. */
    public static View find(View view, String text) {
        // Hidden views are skipped along with all their children. The search is depth-first, and
        // the first match wins.
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        // The ViewGroup test in the condition makes the loop run zero times for plain views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts shown in a view, one a line. */
    public static String shown(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.isShown()) {
            if (view instanceof TextView) texts.append(((TextView) view).getText()).append('\n');
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** The text of a text view of the screen. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of a view in a row of a list, once the list has laid out its items. */
    public static String text(RecyclerView list, int row, int id) {
        waitFor(() -> list.getChildAt(row) != null && !list.isLayoutRequested() && !list.hasPendingAdapterUpdates());
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Taps the shown text, through the nearest view that takes taps. */
    public static void click(View root, String text) {
        waitFor(() -> find(root, text) != null);
        View view = find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the latest dialog, or "" if none was shown. */
    public static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null message into "null", not "".
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Whether a dialog with exactly that message has been shown. */
    public static boolean shown(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only AlertDialogs are compared, and the message must match in full.
            if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    /** Presses a button of the latest dialog (its click arrives through the main looper) and returns the dialog. */
    public static AlertDialog press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Waits for the dialog whose message starts with the text and presses one of its buttons. */
    public static void press(String message, int button) {
        // Only the latest dialog is checked, by prefix.
        waitFor(() -> message().startsWith(message));
        press(button);
    }

    /** Picks a date and then an hour in the pickers SelectDates shows. */
    public static void pickDate(int year, int month, int day, int hour) {
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, as Android's DatePicker takes it.
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time picker appears only after the date is confirmed. The minute is always 0.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A v2 call to the stand-in server as the signed-in user. */
    public static JSONObject call(String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:3001/v2/" + path).openConnection();
        User user = Norsalia.getInstance().user;
        connection.setRequestMethod(method);
        // These are the signed-in user's token headers, so call works only after signIn.
        connection.setRequestProperty("access-token", user.getAuthenticationToken());
        connection.setRequestProperty("uid", user.getUid());
        connection.setRequestProperty("client", user.getClient());
        // getInputStream throws on an error status, so a failed call ends the test with an
        // IOException.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void setStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // The field may be private, and nulling it makes the next getInstance build a new
            // object.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
