/*
 * Shows a user profile: the signed-in user's, or another user's when a non-empty uid extra is
 * passed, with ifmyprofile recording which. onCreate wires the buttons and hides account controls
 * for other users, then calls RetrieveUser. RetrieveUser attaches a live database listener that
 * fills the name, email, phone, role, image and saved-message count, and, through CountClasses and
 * GetTimeDiff, the number of classes still open. On one's own profile, tapping the image runs
 * SelectImage. onActivityResult then uploads the picked file to storage, and SaveImageUrl writes
 * its download URL back to the same user node, so the listener redraws the image. onDestroy
 * detaches the listener.
 */
package com.calbelio.decency;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MyProfile extends AppCompatActivity {
    FirebaseAuth fAuth;
    FirebaseUser fUser;
    DatabaseReference db;
    ImageView backbutton, settingbutton, profile_image;
    Uri filePath;
    /**
     * Latest imageurl from the listener; it is handed to ImageViewerFragment when another user's
     * image is tapped, and stays null until the first update arrives.
     */
    String imagetoenlarge;
    /**
     * Request code that links SelectImage's chooser to the matching branch in onActivityResult.
     */
    int PICK_IMAGE_REQUEST = 111;
    ProgressDialog pd;
    RelativeLayout imgUser, mySavedStories;
    TextView userEmail, userName, userType, countClass, text_saved, text_phone, logouttext;
    ConstraintLayout changemypassword;
    /**
     * Holds the remaining-day values of classes still open; its size is the shown class count.
     */
    ArrayList arrayList;
    /**
     * true shows the signed-in user's profile with its edit controls; false shows the profile of
     * uid, read only.
     */
    Boolean ifmyprofile = true;
    String uid;
    View noview;
    /**
     * Kept so onDestroy can detach this same listener from db.
     */
    ValueEventListener listener;

    public String getImagetoenlarge() {
        return imagetoenlarge;
    }

    public void setImagetoenlarge(String imagetoenlarge) {
        this.imagetoenlarge = imagetoenlarge;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        Intent intent = getIntent();
        // With no uid extra, getStringExtra returns null and isEmpty throws; the empty catch
        // swallows that, so ifmyprofile stays true. An empty uid also keeps it true, and the
        // signed-in user's profile is shown.
        try {
            uid = intent.getStringExtra("uid");
            if (!uid.isEmpty()){
                ifmyprofile = false;
            }
        }
        catch (Exception e){}

        arrayList = new ArrayList();

        try {
            fAuth = FirebaseAuth.getInstance();
            fUser = fAuth.getCurrentUser();
        }
        catch (Exception e){}


        profile_image = findViewById(R.id.profile_image);
        userName = findViewById(R.id.tv_name);
        userEmail = findViewById(R.id.emailAddress);
        userType = findViewById(R.id.tv_address);
        countClass = findViewById(R.id.countClass);
        text_saved = findViewById(R.id.text_saved);
        text_phone = findViewById(R.id.text_phone);

        backbutton = findViewById(R.id.backbutton);
        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        settingbutton = findViewById(R.id.settingbutton);
        settingbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(MyProfile.this);
                builder.setMessage("CAUTION! -> Do you wish to Log Out?");
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Sign-out happens before AppLauncher starts, so the next screen
                                // finds no current user; finish drops this profile from the back
                                // stack.
                                dialog.cancel();
                                fAuth = FirebaseAuth.getInstance();
                                fAuth.signOut();

                                finish();
                                Intent intent = new Intent(MyProfile.this, AppLauncher.class);
                                startActivity(intent);
                            }
                        });

                builder.setNegativeButton(
                        "No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        });

        changemypassword = findViewById(R.id.changemypassword);
        changemypassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MyProfile.this, ChangePassword.class);
                startActivity(intent);

            }
        });


        imgUser = findViewById(R.id.imgUser);
        imgUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // On another user's profile, the image opens in a viewer; on one's own, tapping it
                // starts picking a replacement.
                if (ifmyprofile.equals(false)){
                    ImageViewerFragment fragment = new ImageViewerFragment(MyProfile.this);
                    fragment.setImageUrl(getImagetoenlarge());
                    fragment.show();

                }
                else {
                    SelectImage();
                }
            }
        });

        mySavedStories = findViewById(R.id.mySavedStories);
        mySavedStories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // SavedMessages gets whichever uid this profile is showing.
                if (ifmyprofile.equals(false)){
                    Intent intent = new Intent(MyProfile.this, SavedMessages.class);
                    intent.putExtra("uid", uid);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(MyProfile.this, SavedMessages.class);
                    intent.putExtra("uid", fUser.getUid());
                    startActivity(intent);
                }

            }
        });

        // For another user, the password, logout and related views are hidden before loading that
        // user's data.
        if (ifmyprofile.equals(false)){

            changemypassword.setVisibility(View.GONE);
            settingbutton.setVisibility(View.GONE);
            logouttext = findViewById(R.id.logouttext);
            logouttext.setVisibility(View.GONE);
            noview = findViewById(R.id.noview);
            noview.setVisibility(View.GONE);
            RetrieveUser(uid);

        }
        else {
            RetrieveUser(fUser.getUid());
        }

    }

    /**
     * This is a live listener. onDataChange runs once with the current data and again on every
     * change under the user node, so all fields refresh, until onDestroy removes it. A missing
     * child becomes the text "null" through String.valueOf.
     */
    public void RetrieveUser(final String uid){
        db = FirebaseDatabase.getInstance().getReference("decencydata/users").child(uid);
        listener = db.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // Cleared before CountClasses refills it, so each update counts from scratch
                // instead of adding to the previous count.
                arrayList.clear();
                String username = String.valueOf(dataSnapshot.child("username").getValue());
                String imageurl = String.valueOf(dataSnapshot.child("imageurl").getValue());

                setImagetoenlarge(imageurl);

                String phone = String.valueOf(dataSnapshot.child("phone").getValue());
                Boolean adminaccess = (Boolean) dataSnapshot.child("adminaccess").getValue();


                CountClasses(dataSnapshot.child("classroom"));

                // Email and phone show only when the loaded uid is the signed-in user's own; other
                // users see "Hidden".
                if (fUser.getUid().equals(uid)){
                    userEmail.setText("" + dataSnapshot.child("email").getValue());
                    text_phone.setText(phone);
                }
                else {
                    userEmail.setText("Hidden");
                    text_phone.setText("Hidden");
                }
                userName.setText(username);
                // Boolean.TRUE.equals treats a missing or false adminaccess as a student.
                if (Boolean.TRUE.equals(adminaccess)){
                    userType.setText(" A D M I N");
                }
                else {
                    userType.setText(" S T U D E N T");
                }
                // A stored "default" loads the bundled logo; any other value, including the text
                // "null" from a missing child, is given to Glide as a URL, with the logo as
                // placeholder.
                if (imageurl.equals("default")) {
                    Glide.with(getApplicationContext()).load(R.drawable.logowhite).centerCrop().placeholder(R.drawable.logowhite).into(profile_image);
                } else {
                    Glide.with(getApplicationContext()).load(imageurl).centerCrop().placeholder(R.drawable.logowhite).into(profile_image);
                }

                DataSnapshot savedmessages = dataSnapshot.child("savedmessages");
                // The count is the number of children under savedmessages, and it is 0 when that
                // child is absent.
                text_saved.setText(""+savedmessages.getChildrenCount());

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Counts classes joined within the last 30 days. For each classroom child, GetTimeDiff turns
     * its joined time into whole elapsed days, remaining = 30 - days, and only a positive
     * remainder is added. For example, a class joined 12 days ago gives 18 and is counted, while
     * one joined 30 or more days ago gives 0 or less and is skipped. The shown count is refreshed
     * after each child.
     */
    public void CountClasses(DataSnapshot dataSnapshot){

        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

            Long joined = (Long) snapshot.child("joined").getValue();
            try {
                long countdays = GetTimeDiff(joined);

              int remainingdays = 30 - (int)countdays;

                if (remainingdays > 0){
                    arrayList.add(remainingdays);
                }
                countClass.setText("" +arrayList.size());
            }
            catch (ParseException e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Returns the whole days from time, in epoch milliseconds, to now; integer division rounds
     * toward zero. The format-then-parse step drops the millisecond part of time. Example: a time
     * 3 days 20 hours ago gives 92 hours, which is 3 days. A future time gives zero or a negative
     * value.
     */
    public long GetTimeDiff(Long time) throws ParseException{

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = dateFormat.format(new Date(time));
        Date past = dateFormat.parse(dateString);
        Date now = new Date();

        long diffInMiliSec = now.getTime() - past.getTime();
        long seconds = diffInMiliSec/1000;
        long minutes = seconds/60;
        long hours = minutes/60;
        long days = hours/24;

        if (past.before(now)){
            return days;
        } else{
            return days;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on a successful pick from SelectImage that carries a content URI.
        if (requestCode==PICK_IMAGE_REQUEST && resultCode==RESULT_OK && data != null && data.getData() != null) {

            filePath = data.getData();
            FirebaseStorage storage = FirebaseStorage.getInstance();
            StorageReference storageReference = storage.getReferenceFromUrl("gs://YOUR_BUCKET.appspot.com"); //change the url according to your firebase app

            try {
                //getting image from gallery
                MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);

                final ProgressDialog pd = new ProgressDialog(MyProfile.this);
                pd.setMessage("Uploading....");
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The dialog cannot be cancelled by the user; only completion, failure or
                // cancellation of the upload dismisses it.
                pd.setCancelable(false);
                pd.setProgress(0);
                pd.show();

                // A timestamped name gives each upload its own storage object, so earlier pictures
                // are not overwritten.
                StorageReference imageReference = storageReference.child(System.currentTimeMillis() + "_image.jpg");
                UploadTask uploadTask = imageReference.putFile(filePath);

                uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        // Percentage of bytes sent: 250 KB of 1000 KB gives 25.0, shown as 25.
                        double progressPer = ((100.0 * taskSnapshot.getBytesTransferred())/taskSnapshot.getTotalByteCount());
                        pd.setProgress((int)progressPer);
                    }
                });

                uploadTask.addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
                        Toast.makeText(MyProfile.this, "Uploading Paused!!!", Toast.LENGTH_SHORT).show();
                    }
                });

                uploadTask.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                        if (task.isSuccessful()) {
                            // The code waits for the download-URL task to finish before reading
                            // its result, dismissing the dialog and saving the URL.
                            Task<Uri> uriTask = task.getResult().getStorage().getDownloadUrl();
                            while (!uriTask.isComplete());
                            Uri url = uriTask.getResult();

                            pd.dismiss();

                            // Writing the URL to the user node triggers the RetrieveUser listener,
                            // which loads the new picture into profile_image.
                            SaveImageUrl(url.toString());
                        }
                    }
                });


                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        pd.dismiss();
                        Toast.makeText(MyProfile.this, "Unable to upload file, " +e.getMessage() , Toast.LENGTH_SHORT).show();
                    }
                });


                uploadTask.addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        pd.dismiss();
                        Toast.makeText(MyProfile.this, "Unable Cancelled", Toast.LENGTH_SHORT).show();
                    }
                });

            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * updateChildren changes only imageurl and leaves the user's other fields as they are.
     */
    private void SaveImageUrl(String url){
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("imageurl", url);
        databaseReference.child("decencydata").child("users").child(fUser.getUid()).updateChildren(hashMap);
    }

    /**
     * Opens a chooser for picking an image; the result returns to onActivityResult under
     * PICK_IMAGE_REQUEST.
     */
    public void SelectImage(){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "Select Image"), PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching stops database updates from writing into the views of a destroyed activity.
        db.removeEventListener(listener);
    }

}
