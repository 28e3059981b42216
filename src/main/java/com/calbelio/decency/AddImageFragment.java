/*
 * Dialog that previews a chosen image with an optional caption, uploads the image file to Firebase
 * Storage and posts it as a chat message. The caller sets the bitmap, file Uri, uid, username,
 * admin flag and cid through the setters before showing it: onCreate shows the bitmap, UploadImage
 * reads the Uri, and SendImageWithChat reads the rest. Tapping send runs UploadImage, whose
 * storage listeners drive a progress dialog. On success the download URL is fetched and handed to
 * SendImageWithChat, which pushes the message under the chatroom for cid and closes the dialog.
 */
package com.calbelio.decency;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.util.HashMap;

public class AddImageFragment extends Dialog {

    EditText messagetosend;
    ImageView bitmapImage;
    Button sendButton;

    /**
     * Written into each message as adminverified.
     */
    Boolean ifAdmin;
    /**
     * Chatroom key under decencydata/chatroom that the message is pushed to.
     */
    String cid;

    String username;
    String uid;
    /**
     * Local file that putFile uploads; it must be set before send is tapped.
     */
    Uri filePath;
    /**
     * Only displayed; the upload reads filePath, not this bitmap.
     */
    Bitmap imagebit;

    public AddImageFragment(Context context) {
        super(context);
    }

    public Boolean getIfAdmin() {
        return ifAdmin;
    }

    public void setIfAdmin(Boolean ifAdmin) {
        this.ifAdmin = ifAdmin;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public Bitmap getImagebit() {
        return imagebit;
    }

    public void setImagebit(Bitmap imagebit) {
        this.imagebit = imagebit;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }


    public Uri getFilePath() {
        return filePath;
    }

    public void setFilePath(Uri filePath) {
        this.filePath = filePath;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_chat_addimage);

        // Tapping send starts the upload.
        sendButton = findViewById(R.id.buttonsend);
        sendButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        UploadImage();
                    }
                }
        );
        messagetosend = findViewById(R.id.messagetosend);

        bitmapImage = findViewById(R.id.bitmapImage);

        // Shows whatever setImagebit stored; a null bitmap leaves the view empty.
        bitmapImage.setImageBitmap(getImagebit());
    }

    /**
     * Upload time in epoch millis as text, reassigned on each upload and used only to name the
     * stored object.
     */
    String time;
    public void UploadImage(){
        StorageReference storageRef= FirebaseStorage.getInstance().getReferenceFromUrl("gs://your-project-id.appspot.com");
        //Implement Progress Dialog
        final ProgressDialog pd = new ProgressDialog(getContext());
        pd.setMessage("Uploading....");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so the dialog closes only when a success, failure or cancel path
        // dismisses it.
        pd.setCancelable(false);
        pd.setProgress(0); // set default value to 0
        pd.show();//show dialog

        //set time
        time = String.valueOf(System.currentTimeMillis());
        // The object name is the millis plus a fixed suffix, e.g. 12345_image.jpg.
        StorageReference childRef = storageRef.child(time+"_image.jpg");

        //uploading the image
        UploadTask uploadTask = childRef.putFile(getFilePath());

        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                // E.g. 512 of 2048 bytes gives 25.0, cast to 25. While the total is still zero the
                // double division gives NaN, which the int cast turns into 0.
                double progressPercentage = (100.00 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
                pd.setProgress((int) progressPercentage);
            }
        }).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onPaused(UploadTask.TaskSnapshot snapshot) {
                Toast.makeText(getContext(),"Uploading Paused!!!",Toast.LENGTH_SHORT).show();
            }
        }).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                // Complete fires for success, failure and cancel alike; only success is handled
                // here, since the failure and cancel listeners below dismiss the dialog for the
                // other outcomes.
                if(task.isSuccessful()){
                    Task<Uri> imgurl =task.getResult().getStorage().getDownloadUrl();
                    // continue once the download URL is available, without blocking the main thread
                    imgurl.addOnCompleteListener(new OnCompleteListener<Uri>() {
                        @Override
                        public void onComplete(@NonNull Task<Uri> imgurl) {
                            // getResult needs the URL task to have succeeded, not just completed; a failed
                            // task would make it throw, so a failure is shown instead.
                            if (!imgurl.isSuccessful()) {
                                pd.dismiss();
                                Toast.makeText(getContext(),"Unable to upload file, "+imgurl.getException().getMessage(),Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Uri downloadURL =imgurl.getResult();
                            pd.dismiss();
                            //We run another function
                            SendImageWithChat(downloadURL.toString());
                        }
                    });
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                pd.dismiss();
                Toast.makeText(getContext(),"Unable to upload file, "+e.getMessage(),Toast.LENGTH_SHORT).show();

            }
        }).addOnCanceledListener(new OnCanceledListener() {
            @Override
            public void onCanceled() {
                pd.dismiss();
                Toast.makeText(getContext(),"Unable Cancelled",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the message map and pushes it under a new unique key from push(), so messages never
     * overwrite each other. The reply fields start empty and review starts false.
     */
    public void SendImageWithChat(String downloadURL){
        DatabaseReference db= FirebaseDatabase.getInstance().getReference();
        HashMap<String,Object> data=new HashMap<>();
        data.put("sender",getUid());
        data.put("username",getUsername());
        data.put("image",downloadURL);
        data.put("message",messagetosend.getText().toString());
        // A server-side placeholder that the database replaces with its own epoch-millis time on
        // write.
        data.put("timestamp", ServerValue.TIMESTAMP);
        data.put("adminverified",getIfAdmin());
        data.put("reply",false);
        data.put("reply_sender","");
        data.put("reply_message","");
        data.put("review",false);
        // setValue runs asynchronously and its result is not awaited; the caption has already been
        // read into the map, so dismissing right after does not lose it.
        db.child("decencydata").child("chatroom").child(getCid()).push().setValue(data);

        dismiss();
    }

}
