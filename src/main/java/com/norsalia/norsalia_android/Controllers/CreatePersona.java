package com.norsalia.norsalia_android.Controllers;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.ApiSettings;
import com.norsalia.norsalia_android.Models.SupportModels.CustomNetworkImageView;
import com.norsalia.norsalia_android.Models.SupportModels.UserAuthenticator;
import com.norsalia.norsalia_android.R;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * This class creates and edits a persona using the API.
 * If edit mode is true then the persona to edit will be taken in from the
 * persona key in the intent.
 *
 * See the addListeners method for a description on how buttons and various callbacks are handled.
 *
 * See the createPersona method for a description on how the persona is sent to the server.
 *
 */
public class CreatePersona extends AppCompatActivity {
    //Constant
    private final int OPEN_GALLERY = 1;
    /**
     * Request codes for startActivityForResult and requestPermissions.
     */
    private final int OPEN_CAMERA = 2;
    private final int CAMERA_PERMISSION = 3;
    private final int GALLERY_PERMISSION = 4;

    //Data
    private UserAuthenticator authenticator;
    private KeyListener nameKeyListener;
    private Uri imageUri = null;
    /**
     * The MediaStore row the camera writes into; it becomes imageUri only once a photo is taken.
     */
    private Uri cameraUri = null;
    /**
     * Defaults to "male" to match the spinner's position 0, which onCreate selects before any
     * listener is set.
     */
    private String selectedGender = "male";
    private JSONObject persona;
    private boolean inEditMode = false;
    /**
     * Shown in the failure dialog; setupEditModeUI replaces it only when a persona was passed in.
     */
    private String errorAlertMsg = "Unable to create persona";

    //UI
    private FrameLayout backView;
    private CustomNetworkImageView personaHeadshot;
    private TextView personaNameText;
    private EditText personaNameField;
    private Spinner genderPicker;
    private Button cameraButton;
    private Button galleryButton;
    private Button createPersonaButton;
    private ProgressBar spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_persona);

        backView = findViewById(R.id.backView);
        backView.setOnClickListener(v -> finish());

        personaHeadshot = findViewById(R.id.personaHeadshot);
        personaHeadshot.setDefaultImageResId(R.drawable.default_headshot);
        personaNameText = findViewById(R.id.personaNameText);
        personaNameField = findViewById(R.id.personaNameField);
        genderPicker = findViewById(R.id.genderPicker);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.grammatical_genders, android.R.layout.simple_dropdown_item_1line);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderPicker.setAdapter(adapter);
        genderPicker.setSelection(0);
        // The field's own key listener is kept so enableUI(true) can put it back after
        // enableUI(false) set it to null.
        nameKeyListener = personaNameField.getKeyListener();

        cameraButton = findViewById(R.id.cameraButton);
        galleryButton = findViewById(R.id.galleryButton);

        spinner = findViewById(R.id.spinner);

        createPersonaButton = findViewById(R.id.createPersonaButton);

        authenticator = new UserAuthenticator();

        // A malformed "persona" extra leaves persona null. If editMode was read before the
        // exception it stays true, otherwise it stays false.
        try {
            Intent intent = getIntent();

            if(intent != null){
                String stringPersona = intent.getStringExtra("persona");
                if(stringPersona != null)
                    persona = new JSONObject(stringPersona);

                // Edit mode can be true while persona is null. setupEditModeUI then changes
                // nothing, but createPersona still goes down the edit path and reads persona.
                inEditMode = getIntent().getBooleanExtra("editMode", false);
            }
        } catch (JSONException ignored) { }


        if(inEditMode)
            setupEditModeUI();

        addListeners();
    }

    private void setupEditModeUI(){
        if(persona != null){
            // Only changed when there is a persona to edit, so a failed parse keeps the create
            // wording in the error dialog.
            errorAlertMsg = "Unable to edit persona";

            personaNameField.setText(persona.optString("name"));
            personaNameText.setText(persona.optString("name"));

            createPersonaButton.setText("Edit Persona");
        }
    }

    /*
     * Sends the user's name and gender to the server via a HTTP request.
     * If in edit mode, a put request will be sent, otherwise a post will be sent.
     * The request runs on a background thread while the UI is disabled.
     *
     * When the user is done creating/editing a persona then the newPersona will be set as the
     * current persona, the result set to OK and the activity finished.
     */
    public void createPersona(View v){
        // A failed validation clears the field, so nothing is sent and the user must type the name
        // again.
        if(validations()){
            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(personaNameField.getWindowToken(), 0);

            try {
                String personaType = "individual";

                // When editing, the existing persona type is resent; a new persona is always
                // "individual".
                if(inEditMode)
                    personaType = Norsalia.getInstance().user.getPersonaType(persona);

                //Create request body
                RequestBody requestBody;
                // Without an image only the three text parts are sent. With one, the cropped JPEG
                // is sent as the file part, and every crop value is 0 because uCrop has already
                // made the image square.
                if(imageUri == null){
                    requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("persona[name]", personaNameField.getText().toString())
                            .addFormDataPart("persona[persona_type]", personaType)
                            .addFormDataPart("persona[gender]", selectedGender)
                            .build();

                }
                else{
                    // imageUri here is the MediaStore entry written by getImageUri after a crop.
                    // An earlier gallery or camera URI is also possible if the crop never
                    // returned.
                    File selectedImageFile = new File(getRealPathFromURI(imageUri));

                    requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("persona[name]", personaNameField.getText().toString())
                            .addFormDataPart("persona[persona_type]", personaType)
                            .addFormDataPart("persona[gender]", selectedGender)
                            .addFormDataPart("persona[headshot_attributes][image]", "headshot.jpg",
                                    RequestBody.create(MediaType.parse("image/*"), selectedImageFile))
                            .addFormDataPart("persona[headshot_attributes][crop_x]", "0")
                            .addFormDataPart("persona[headshot_attributes][crop_y]", "0")
                            .addFormDataPart("persona[headshot_attributes][crop_w]", "0")
                            .addFormDataPart("persona[headshot_attributes][crop_h]", "0")
                            .build();

                }

                //Create Request
                Request.Builder request = new Request.Builder()
                        .header("access-token", Norsalia.getInstance().user.getAuthenticationToken())
                        .header("uid", Norsalia.getInstance().user.getUid())
                        .header("client", Norsalia.getInstance().user.getClient());

                if(inEditMode){
                    // optInt gives 0 if the persona has no "id", so the PUT would go to
                    // "personas/0".
                    int persona_id = persona.optInt("id");
                    request.url(ApiSettings.getInstance().getServerIp() + "personas/" + persona_id);
                    request.put(requestBody);
                }else{
                    request.url(ApiSettings.getInstance().getServerIp() + "personas");
                    request.post(requestBody);
                }

                //Create call
                OkHttpClient client = new OkHttpClient();
                final Call call = client.newCall(request.build());

                // call.execute() blocks, so it runs on its own thread. UI work is posted back with
                // runOnUiThread, except setResult and finish, which are called from this thread.
                Thread thread = new Thread(() -> {
                    try {
                        Response response = call.execute();
                        if(!response.isSuccessful()){
                            response.close();
                            runOnUiThread(()-> {
                                enableUI(true);

                                new AlertDialog.Builder(CreatePersona.this)
                                        .setTitle("Error")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setMessage(errorAlertMsg)
                                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {})
                                        .show();

                                enableUI(true);
                            });
                        }
                        else{
                            // A successful response with a body that is not JSON throws here. The
                            // catch below then only re-enables the UI, with no dialog.
                            String jsonData = response.body().string();
                            JSONObject json = new JSONObject(jsonData);
                            JSONObject newPersona = json.optJSONObject("persona");

                            // A response without a "persona" object still finishes with RESULT_OK,
                            // and the current persona stays as it was.
                            if(newPersona != null){
                                Norsalia.getInstance().user.setCurrentPersona(newPersona);
                            }

                            setResult(RESULT_OK);

                            // Resets the shared tab refresh counter on Norsalia after any successful
                            // save.
                            Norsalia.getInstance().numTabsUpdated = 0;

                            finish();
                        }
                    }catch (Exception e){
                        runOnUiThread(() ->enableUI(true));
                        e.printStackTrace();
                    }
                });

                // Input is disabled before the thread starts, so a second tap cannot send a
                // duplicate request while the first is in flight.
                runOnUiThread(() ->enableUI(false));
                thread.start();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /*
     * Returns the URI of where a compressed image was saved.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The JPEG bytes written to this stream are never read. insertImage below compresses the
        // bitmap itself.
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // The image is stored in the shared MediaStore under the title "Title". This needs storage
        // access, which is why the camera button also asks for the gallery permission.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /*
     * Returns the file path backing the content uri supplied to it.
     */
    public String getRealPathFromURI(Uri contentUri) {
        // Assumes the provider has a DATA column and at least one row. A null cursor, an empty
        // cursor or a missing column makes this throw or return null.
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String path = cursor.getString(idx);
        cursor.close();
        return path;
    }

    /*
     * Validates the user's typed in name.
     * Returns true if there were no errors. On error the field is cleared and its hint turned red.
     */
    private boolean validations(){
        int errors = 0;

        if(!authenticator.validatePersonaName(personaNameField.getText().toString())){
            // A red hint shows the error because the text is cleared on the next line.
            personaNameField.setHintTextColor(Color.rgb(240,50, 40));
            personaNameField.setText("");
            errors++;
        }

        return errors == 0;
    }

    /*
     * Adds listeners to views to respond to click events and other various callbacks from
     * those views when certain events take place.
     */
    private void addListeners(){
        personaNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The preview label falls back to "Persona Name" whenever the field is emptied,
                // which also happens when validation clears it.
                if(s.length() != 0)
                    personaNameText.setText(s.toString());
                else
                    personaNameText.setText("Persona Name");
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        genderPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position maps to the order of R.array.grammatical_genders. Any position past 2
                // is sent as "plural", so reordering that array changes the gender that gets sent.
                switch (position){
                    case 0:
                        selectedGender = "male";
                        break;
                    case 1:
                        selectedGender = "female";
                        break;
                    case 2:
                        selectedGender = "neutral";
                        break;
                    default:
                        selectedGender = "plural";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        cameraButton.setOnClickListener(v -> {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The button does nothing when no app can handle image capture.
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                // Storage is checked before the camera. If storage has to be asked for, the
                // request uses CAMERA_PERMISSION, so a grant re-runs this click, which may then
                // ask for the camera permission.
                if (galleryPermissions(CAMERA_PERMISSION)) {
                    if (cameraPermissions()) {
                        ContentValues values = new ContentValues();
                        // An empty MediaStore row is created up front for the camera to write
                        // into. Once a photo is taken, its URI is what cropImage later reads.
                        cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        cameraIntent.putExtra("return-data", true);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                        startActivityForResult(cameraIntent, OPEN_CAMERA);
                    }
                }
            }
        });

        galleryButton.setOnClickListener(v -> {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK);
            galleryIntent.setType("image/*");

            if(galleryPermissions(GALLERY_PERMISSION))
                startActivityForResult(galleryIntent, OPEN_GALLERY);
        });

    }

    public boolean cameraPermissions(){
        boolean go = true;

        // Permissions granted at install need no runtime check below API 23. Otherwise the dialog
        // is shown and false is returned, so the caller stops and onRequestPermissionsResult
        // retries the click.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            go = false;
        }

        return go;
    }

    public boolean galleryPermissions(int requestCode) {
        boolean go = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            go = false;
        }

        return go;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked because each request asks for a single permission. A
        // denial does nothing.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            switch (requestCode){
                case CAMERA_PERMISSION:
                    cameraButton.callOnClick();
                    break;
                case GALLERY_PERMISSION:
                    galleryButton.callOnClick();
                    break;
            }
        }
    }

    /*
     * Will call crop method after user image is pulled up. Also sets image to the selectedImage bitmap.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, camera or crop leaves imageUri as it was.
        if(resultCode == RESULT_OK) {
            switch (requestCode){
                case OPEN_GALLERY:
                    // The gallery hands back a new URI, while the camera already wrote to the
                    // cameraUri set before it was launched.
                    imageUri = data.getData();

                    cropImage();
                    break;
                case OPEN_CAMERA:
                    imageUri = cameraUri;
                    cropImage();
                    break;
                case UCrop.REQUEST_CROP:
                    final Uri resultUri = UCrop.getOutput(data);

                    try {
                        Bitmap selectedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                        // The cropped file sits in the cache directory, so it is copied into
                        // MediaStore to get a content URI that getRealPathFromURI can resolve when
                        // uploading.
                        imageUri = getImageUri(CreatePersona.this, selectedImage);

                        personaHeadshot.setLocalImageBitmap(selectedImage);
                        personaHeadshot.setImageBitmap(selectedImage);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } else if (requestCode == OPEN_CAMERA) {
            // The camera wrote nothing, so its empty MediaStore row is removed.
            getContentResolver().delete(cameraUri, null, null);
        }
    }

    /*
     * This starts the UI for cropping the image to square.
     */
    private void cropImage(){
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        // Every crop overwrites the same cache file, and the 1:1 ratio forces a square headshot.
        UCrop.of(imageUri,  Uri.fromFile(new File(getCacheDir(), "croppedHeadshot.jpg")))
                .withAspectRatio(1f, 1f)
                .withOptions(options)
                .start(this);

    }

    /*
     * Enables/disables the ui depending on argument.
     */
    private void enableUI(boolean shouldEnable){
        if(shouldEnable){
            spinner.setVisibility(View.INVISIBLE);
            personaNameField.setKeyListener(nameKeyListener);
            // The input type is set again when input is restored, since only the key listener was
            // cleared on disable.
            personaNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

        }else{
            spinner.setVisibility(View.VISIBLE);
            personaNameField.setKeyListener(null);
        }

        cameraButton.setEnabled(shouldEnable);
        galleryButton.setEnabled(shouldEnable);
        createPersonaButton.setEnabled(shouldEnable);
    }


}
