/*
 * Creates a persona through CreatePersona and then edits it, checking each result by reading the
 * persona back from the server with StandIn.call. The gallery and crop steps are played by feeding
 * Robolectric results to the activity: the gallery's pick leads to a uCrop intent, and the test
 * writes a real JPEG before returning it as the crop's output. The edit run opens CreatePersona
 * with the saved persona as extras, checks that a cancelled camera capture deletes its MediaStore
 * row, and verifies that the headshot survives a rename.
 */
package com.norsalia.norsalia_android;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.norsalia.norsalia_android.Controllers.CreatePersona;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;

import static com.norsalia.norsalia_android.StandIn.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new persona with a gallery headshot cropped by uCrop (multipart POST), then renamed (multipart PUT). */
@RunWith(RobolectricTestRunner.class)
public class CreatePersonaTest {

    @Test
    public void createsAPersonaWithACroppedHeadshotThenEditsIt() throws Exception {
        StandIn.fresh();
        StandIn.signIn("player@example.com", "password1");
        // Granting both permissions up front lets the activity's permission checks pass, so no
        // request dialog interrupts the gallery or camera buttons.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        CreatePersona create = Robolectric.buildActivity(CreatePersona.class).setup().get();

        // an empty name is refused and nothing is sent
        create.findViewById(R.id.createPersonaButton).performClick();
        // The progress spinner staying invisible is the sign that no request started.
        assertEquals(View.INVISIBLE, create.findViewById(R.id.spinner).getVisibility());
        assertFalse(create.isFinishing());

        ((EditText) create.findViewById(R.id.personaNameField)).setText("Morgan");
        ((Spinner) create.findViewById(R.id.genderPicker)).setSelection(1);
        // The typed name is mirrored into personaNameText with no further action.
        assertEquals("Morgan", ((TextView) create.findViewById(R.id.personaNameText)).getText().toString());

        // the gallery's pick goes to uCrop, whose square crop becomes the headshot
        create.findViewById(R.id.galleryButton).performClick();
        IntentForResult gallery = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The gallery result carries a media content URI as the picked image, which the activity
        // must pass on to uCrop.
        shadowOf(create).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        IntentForResult crop = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // Robolectric does not run uCrop, so the test itself writes an 8x8 JPEG into the cache
        // file croppedHeadshot.jpg and returns its URI as the crop's output.
        File cropped = new File(create.getCacheDir(), "croppedHeadshot.jpg");
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // EXTRA_OUTPUT_URI is the key uCrop's result is read by, so the activity takes this file
        // as the headshot.
        shadowOf(create).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(cropped)));

        create.findViewById(R.id.createPersonaButton).performClick();
        StandIn.waitFor(create::isFinishing);
        // The new persona becomes the user's current one, so its id is read from there.
        JSONObject made = call("GET", "personas/" + Norsalia.getInstance().user.getCurrentPersonaId());
        assertEquals("Morgan", made.getString("name"));
        assertEquals("female", made.getString("gender"));
        assertTrue(made.getString("headshot").startsWith("http://localhost:3001/uploads/"));
        // Downloading the headshot URL and getting bytes proves the multipart body carried the
        // image, not only the name.
        assertTrue(read(made.getString("headshot")).length > 0);

        // editing, as Personas opens it: a new name and gender, the headshot kept
        CreatePersona edit = StandIn.open(new Intent(RuntimeEnvironment.getApplication(), CreatePersona.class)
                .putExtra("persona", made.toString()).putExtra("editMode", true));
        EditText name = edit.findViewById(R.id.personaNameField);
        assertEquals("Morgan", name.getText().toString());
        name.setText("Morgan Lee");
        ((Spinner) edit.findViewById(R.id.genderPicker)).setSelection(2);
        // the camera opened and cancelled: its empty MediaStore row is removed, not sent
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // The package manager gets a camera activity with an IMAGE_CAPTURE filter in the default
        // category, so the capture intent resolves and the camera button can start it.
        shadowOf(edit.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(edit.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        edit.findViewById(R.id.cameraButton).performClick();
        IntentForResult capture = shadowOf(edit).getNextStartedActivityForResult();
        // The capture is cancelled with no data, as a camera does when the user backs out.
        shadowOf(edit).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        // The single deleted URI must be the EXTRA_OUTPUT the activity gave the camera, so exactly
        // that empty row was removed.
        assertEquals(Collections.singletonList(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), shadowOf(edit.getContentResolver()).getDeletedUris());
        edit.findViewById(R.id.createPersonaButton).performClick();
        StandIn.waitFor(edit::isFinishing);
        JSONObject edited = call("GET", "personas/" + made.getInt("id"));
        assertEquals("Morgan Lee", edited.getString("name"));
        assertEquals("neutral", edited.getString("gender"));
        // The headshot URL is unchanged, since no new image was picked in the edit.
        assertEquals(made.getString("headshot"), edited.getString("headshot"));
    }

    private static byte[] read(String url) throws Exception {
        // Reads the whole resource at url; readAllBytes needs Java 9 or later.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
