/*
 * Shows one class's chat room from the Firebase Realtime Database and lets the signed-in user post
 * text messages, replies, picked images and, for admins, a review request. The class id `cid`,
 * name and tag come from the launching intent. `cid` keys the chatroom node, the per-message
 * replies node, the student status node and the messaging topic. A listener on the user's own
 * record fills `username`, `imageurl` and `ifAdmin`, which later sends copy into each message. A
 * second listener rebuilds `contactsList` from the whole chatroom on every change. Swipes fill the
 * reply fields that the send button reads and clears, and every text send also posts a topic
 * notification through Volley.
 */
package com.calbelio.decency;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps class identity, the pending reply draft and the user's profile in fields, because several
 * callbacks that run at different times share them: the database listeners, the swipe actions, the
 * click handlers and the activity result.
 */
public class ChatActivity extends AppCompatActivity {

    public void setClassname(String classname) {
        this.classname = classname;
    }
    public void setClasstag(String classtag) {
        this.classtag = classtag;
    }

    /**
     * Set in onCreate from the intent extras, shown in the toolbar, forwarded to ClassLibrary and
     * ClassStudents, and copied into the notification payload.
     */
    String classname;
    String classtag;

    public String getClassname() {
        return classname;
    }

    public String getClasstag() {
        return classtag;
    }

    /**
     * Reply draft. A left swipe sets all of these together, and the cancel icon or a sent reply
     * clears them. isReplyActive alone decides which branch the send button takes.
     */
    String replysender;
    String replymessage;
    boolean isReplyActive;
    String replyimage;

    public String getReplysender() {
        return replysender;
    }

    public void setReplysender(String replysender) {
        this.replysender = replysender;
    }

    public String getReplymessage() {
        return replymessage;
    }

    public void setReplymessage(String replymessage) {
        this.replymessage = replymessage;
    }

    public boolean isReplyActive() {
        return isReplyActive;
    }

    public void setReplyActive(boolean replyActive) {
        isReplyActive = replyActive;
    }

    public String getReplyimage() {
        return replyimage;
    }

    public void setReplyimage(String replyimage) {
        this.replyimage = replyimage;
    }

    public String getReplymessageid() {
        return replymessageid;
    }

    public void setReplymessageid(String replymessageid) {
        this.replymessageid = replymessageid;
    }

    String replymessageid;

    /**
     * Filled from the user record by the first user snapshot. Until that callback arrives these
     * are null, so a message sent earlier carries a null username.
     */
    private String username;
    private String imageurl;
    FloatingActionButton fab;
    FirebaseAuth fAuth;
    FirebaseUser fUser;
    DatabaseReference db;
    /**
     * Kept so onDestroy can detach both listeners; either stays null when its registration is
     * skipped.
     */
    ValueEventListener userListener, chatListener;

    TextView chatContent;
    RecyclerView recycler;
    Toolbar toolbar;
    ImageView sendButton, imageButton;
    EditText typeMessage;

    /**
     * Backing list shared by reference with listAdapter. ReadChats clears and refills it, and the
     * swipe callbacks index it by adapter position, so positions must match the list order.
     */
    private ArrayList<ChatData> contactsList = new ArrayList<>();
    private MultiViewTypeAdapter listAdapter;

    ProgressDialog pd;
    ProgressBar progressBar;
    LinearLayout nochatavailable;

    HttpURLConnection con;

    /**
     * Class id from the intent extra "cid"; it replaces this "" and may be null. It is the key
     * under chatroom, replies and classes/students, and it is the messaging topic name.
     */
    String cid = "";

    Uri filePath;
    /**
     * Request code that onActivityResult checks to recognise the image picker's result.
     */
    int PICK_IMAGE_REQUEST = 111;
    /**
     * ifAdmin mirrors the user record's adminaccess flag; it controls fab visibility and the
     * adminverified flag on sent messages. adminchatconsole comes from an intent extra and changes
     * how ReadChats types admin-authored messages.
     */
    boolean ifAdmin = false;
    Boolean adminchatconsole = false;
    Boolean ifRating = false;

    LinearLayout send_reply_layout;
    TextView send_reply_name;
    TextView send_reply_text;
    ImageView imageCancel;
    /**
     * Raw intent extras, copied into classtag and classname through the setters.
     */
    String class_tag;
    String class_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        fAuth = FirebaseAuth.getInstance();
        fUser = fAuth.getCurrentUser();
        progressBar = findViewById(R.id.login_progress_database);
        fab = findViewById(R.id.fab);

        // With no signed-in user, fUser is null and getUid throws here; the empty catch then
        // leaves userListener null, which onDestroy checks before removing it.
        try {
            db = FirebaseDatabase.getInstance().getReference("decencydata/users").child(fUser.getUid());
            userListener = db.addValueEventListener(new ValueEventListener() {
                @SuppressLint("RestrictedApi")
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    UserData userData = dataSnapshot.getValue(UserData.class);
                    username = userData.username;
                    imageurl = userData.imageurl;
                    ifAdmin = userData.adminaccess;
                    // The review fab is visible only to admins, so only they can reach SendRating.
                    if (ifAdmin) {
                        fab.setVisibility(View.VISIBLE);
                    } else {
                        fab.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });
        } catch (Exception e) {

        }

        // Extras must be read before InitiateFirebase and ReadChats, which both depend on cid.
        Intent intent = getIntent();
        class_tag = intent.getStringExtra("classtag");
        class_name = intent.getStringExtra("classname");
        cid = intent.getStringExtra("cid");
        // Subscribes this device to the topic named by cid, the same topic that sendvolleypost
        // addresses as "/topics/" + cid, so this device can receive pushes for this class.
        InitiateFirebase(cid);
        setClassname(class_name);
        setClasstag(class_tag);

        try {
            // getBooleanExtra returns false when the extra is absent, so a plain launch gives the
            // normal view.
            adminchatconsole = intent.getBooleanExtra("adminchatconsole", false);
        } catch (Exception e) {

        }
        toolbar = findViewById(R.id.toolbar);
        sendButton = findViewById(R.id.sendButton);
        imageButton = findViewById(R.id.clickbuttonimage);
        // Opens the system picker; the chosen image returns through onActivityResult.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectImage();
            }
        });
        typeMessage = findViewById(R.id.typeMessage);
        nochatavailable = findViewById(R.id.nochatavailable);
        recycler = findViewById(R.id.recyclerViewchat);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // The adapter gets the same list instance, so clearing and refilling contactsList and then
        // calling notifyDataSetChanged is enough to refresh the view.
        listAdapter = new MultiViewTypeAdapter(contactsList, this);
        recycler.setAdapter(listAdapter);
        // The list stays hidden and the progress bar stays visible until the first chatroom
        // snapshot arrives in ReadChats.
        recycler.setVisibility(View.GONE);
        // Swipe handling is attached after the adapter is set, because its callbacks index
        // contactsList by adapter position.
        AddAnimation();

        send_reply_layout = findViewById(R.id.send_reply_layout);
        send_reply_text = findViewById(R.id.send_reply_text);
        send_reply_name = findViewById(R.id.send_reply_name);
        // The reply preview stays hidden until a left swipe fills it.
        send_reply_layout.setVisibility(View.GONE);

        imageCancel = findViewById(R.id.imageCancel);
        imageCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears every reply field, so the next send posts a plain message.
                setReplyActive(false);
                setReplymessage("");
                setReplysender("");
                setReplyimage("");
                setReplymessageid("");
                send_reply_layout.setVisibility(View.GONE);
            }
        });

        // Title shows the class tag and subtitle the class name; both are null if the extras were
        // missing.
        toolbar.setTitle(getClasstag());
        toolbar.setSubtitle(getClassname());

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The toolbar's up arrow finishes at once, without the confirmation dialog that
        // onBackPressed shows.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ask for confirmation before requesting a review
                AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                builder.setMessage("CAUTION! Do you wish to get the students review about your lecture?");
                builder.setCancelable(true);

                builder.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Posts the review marker entry and then closes the dialog.
                                SendRating();
                                dialog.cancel();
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

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a zero-length text is refused; whitespace-only text passes, because the
                // check does not trim.
                if (typeMessage.getText().toString().isEmpty()) {
                    Toast.makeText(ChatActivity.this, "You cannot send an empty message", Toast.LENGTH_SHORT).show();
                }
                else{
                    //It is a reply
                    if (isReplyActive) {
                        // A reply is written twice with the same map: once under a new push key in
                        // the chatroom, and once under replies/cid/<replied message id>, so
                        // replies are grouped by the message they answer.
                        String msg = typeMessage.getText().toString();
                        DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
                        HashMap<String, Object> hashMap = new HashMap<>();
                        hashMap.put("sender", fUser.getUid());
                        hashMap.put("username", username);
                        // For replies, the image field carries the replied-to message's image, not
                        // the sender's avatar.
                        hashMap.put("image",getReplyimage());
                        hashMap.put("message", msg);
                        // The server substitutes its own time for this placeholder; ReadChats
                        // reads the result back as a Long.
                        hashMap.put("timestamp", ServerValue.TIMESTAMP);
                        hashMap.put("adminverified", ifAdmin);
                        hashMap.put("reply", true);

                        hashMap.put("reply_sender", getReplysender());
                        hashMap.put("reply_message", getReplymessage());
                        hashMap.put("review", false);
                        hashMap.put("replymessageid", getReplymessageid());
                        reference.child("decencydata").child("chatroom").child(cid).push().setValue(hashMap);
                        reference.child("decencydata").child("replies").child(cid).child(getReplymessageid()).push().setValue(hashMap);
                        // The notification title quotes the replied text. For example, username
                        // "u1" replying to "hi" gives "(u1)RE: hi", and the body is the new
                        // message.
                        sendvolleypost("(" + username + ")RE: " + getReplymessage(), msg);
                        typeMessage.setText("");
                        setReplyActive(false);
                        setReplymessage("");
                        setReplysender("");
                        setReplymessageid("");
                        send_reply_layout.setVisibility(View.GONE);
                    }
                    else {
                        // Plain messages write empty reply fields and no replymessageid key;
                        // ReadChats reads that key only when reply is true.
                        String msg = typeMessage.getText().toString();
                        DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
                        HashMap<String, Object> hashMap = new HashMap<>();
                        hashMap.put("sender", fUser.getUid());
                        hashMap.put("username", username);
                        hashMap.put("image", "");
                        hashMap.put("message", msg);
                        hashMap.put("timestamp", ServerValue.TIMESTAMP);
                        hashMap.put("adminverified", ifAdmin);
                        hashMap.put("reply", false);
                        hashMap.put("reply_sender", "");
                        hashMap.put("reply_message", "");
                        hashMap.put("review", false);
                        reference.child("decencydata").child("chatroom").child(cid).push().setValue(hashMap);
                        typeMessage.setText("");
                        sendvolleypost("New message from " + username, msg);
                    }
                }
            }
        });

        // Without a class id no chat listener is added, chatListener stays null, and onDestroy
        // skips its removal.
        if (cid == null) {
            Toast.makeText(ChatActivity.this, "Can't read chat messages", Toast.LENGTH_SHORT).show();
        } else {
            ReadChats();
        }
    }

    /**
     * Pushes a marker entry with review true, an empty message and adminverified fixed to true.
     * ReadChats turns it into a REVIEW item, and the swipe actions refuse such items. No
     * notification is sent for it.
     */
    private void SendRating() {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("sender", fUser.getUid());
        hashMap.put("username", username);
        hashMap.put("image", imageurl);
        hashMap.put("message", "");
        hashMap.put("timestamp", ServerValue.TIMESTAMP);
        hashMap.put("adminverified", true);
        hashMap.put("reply", false);
        hashMap.put("reply_sender", "");
        hashMap.put("reply_message", "");
        hashMap.put("review", true);
        reference.child("decencydata").child("chatroom").child(cid).push().setValue(hashMap);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the class menu, which has the items checked in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.main3, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both menu items pass cid and classname on. The library item reports the event as
        // handled; the students item starts its screen and then still falls through to super.
        if (id == R.id.notifications) {
            Intent mainintent = new Intent(ChatActivity.this, ClassLibrary.class);
            mainintent.putExtra("cid", cid);
            mainintent.putExtra("classname", getClassname());
            startActivity(mainintent);
            return true;
        } else if (id == R.id.students) {
            Intent mainintent = new Intent(ChatActivity.this, ClassStudents.class);
            mainintent.putExtra("cid", cid);
            mainintent.putExtra("classname", getClassname());
            startActivity(mainintent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A value listener on the whole chatroom node receives the full snapshot on every change, so
     * the list is rebuilt from scratch each time. Children are read in key order, and for push
     * keys that is creation order.
     */
    private void ReadChats() {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
        chatListener = reference.child("decencydata").child("chatroom").child(cid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                contactsList.clear();
                progressBar.setVisibility(View.GONE);
                recycler.setVisibility(View.VISIBLE);
                // A missing node shows the empty-chat view and adds nothing.
                if (dataSnapshot.exists() == false) {
                    nochatavailable.setVisibility(View.VISIBLE);
                } else {
                    nochatavailable.setVisibility(View.GONE);
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        // Each child is parsed in its own try block. A missing field or one of the
                        // wrong type (for example, a null timestamp unboxed for Date) throws, and
                        // only that message is skipped.
                        try {
                            String username = (String) snapshot.child("username").getValue();
                            String message = (String) snapshot.child("message").getValue();
                            String image = (String) snapshot.child("image").getValue();
                            Boolean admin = (Boolean) snapshot.child("adminverified").getValue();
                            String sender = (String) snapshot.child("sender").getValue();
                            Boolean reply = (Boolean) snapshot.child("reply").getValue();
                            String replymessage = (String) snapshot.child("reply_message").getValue();
                            String replysender = (String) snapshot.child("reply_sender").getValue();
                            Long timestamp = (Long) snapshot.child("timestamp").getValue();
                            String messageid = snapshot.getKey();
                            Boolean ifReview = (Boolean) snapshot.child("review").getValue();
                            // Gives an abbreviated weekday and a 12-hour time, for example "Mon -
                            // 03:15PM", in the device's default locale and time zone.
                            String time = new SimpleDateFormat("EEE - hh:mma").format(new Date(timestamp));
                            if (ifReview.equals(true)) {
                                // Review entries use the REVIEW type; cid goes in the text slot,
                                // and true in the flag that getIfReview later returns to the swipe
                                // actions.
                                contactsList.add(new ChatData(username, cid, time, image, ChatData.REVIEW, sender, false, "", "", messageid, true, cid));
                            } else {
                                // Choosing the view type: admin messages outside the console show
                                // as TYPE_ADMIN. Inside the console, and for every non-admin
                                // message, the type is TYPE_STUDENT_SENDER when the sender is the
                                // current uid and TYPE_STUDENT otherwise.
                                if (admin.equals(true)) {
                                    if (adminchatconsole.equals(false)) {
                                        if (reply.equals(true)) {
                                            // For a reply, the item's id becomes the id of the
                                            // message it answers. A swipe-save of a reply
                                            // therefore stores it under that original id, and
                                            // replying to a reply threads it under the original
                                            // message.
                                            messageid = (String) snapshot.child("replymessageid").getValue();
                                            contactsList.add(new ChatData(username, message, time, image, ChatData.TYPE_ADMIN, sender, reply, replymessage, replysender, messageid, false, cid));
                                        } else {
                                            contactsList.add(new ChatData(username, message, time, image, ChatData.TYPE_ADMIN, sender, reply, replymessage, replysender, messageid, false, cid));
                                        }
                                    } else {
                                        if (adminchatconsole.equals(true)) {
                                            if (sender.equals(FirebaseAuth.getInstance().getUid())) {
                                                if (reply.equals(true)) {
                                                    messageid = (String) snapshot.child("replymessageid").getValue();
                                                    contactsList.add(new ChatData(username, message, time, image, ChatData.TYPE_STUDENT_SENDER, sender, reply, replymessage, replysender, messageid, false, cid));
                                                } else {
                                                    contactsList.add(new ChatData(username, message, time, image, ChatData.TYPE_STUDENT_SENDER, sender, reply, replymessage, replysender, messageid, false, cid));
                                                }
                                            } else {
                                                if (reply.equals(true)) {
                                                    messageid = (String) snapshot.child("replymessageid").getValue();
                                                    contactsList.add(new ChatData(username, message, time, image, ChatData.TYPE_STUDENT, sender, reply, replymessage, replysender, messageid, false, cid));
                                                } else {
                                                    contactsList.add(new ChatData(username, message, time, image, ChatData.TYPE_STUDENT, sender, reply, replymessage, replysender, messageid, false, cid));
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (sender.equals(FirebaseAuth.getInstance().getUid())) {
                                        if (reply.equals(true)) {
                                            messageid = (String) snapshot.child("replymessageid").getValue();
                                            contactsList.add(new ChatData(username, message, time, image, ChatData.TYPE_STUDENT_SENDER, sender, reply, replymessage, replysender, messageid, false, cid));
                                        } else {
                                            contactsList.add(new ChatData(username, message, time, image, ChatData.TYPE_STUDENT_SENDER, sender, reply, replymessage, replysender, messageid, false, cid));
                                        }
                                    } else {
                                        if (reply.equals(true)) {
                                            messageid = (String) snapshot.child("replymessageid").getValue();
                                            contactsList.add(new ChatData(username, message, time, image, ChatData.TYPE_STUDENT, sender, reply, replymessage, replysender, messageid, false, cid));
                                        } else {
                                            contactsList.add(new ChatData(username, message, time, image, ChatData.TYPE_STUDENT, sender, reply, replymessage, replysender, messageid, false, cid));
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {

                        }
                        // Runs after each child, and ends scrolled to the last item so the newest
                        // message is in view.
                        listAdapter.notifyDataSetChanged();
                        recycler.scrollToPosition(listAdapter.getItemCount() - 1);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on this screen's picker code with an OK result and a non-null URI;
        // cancellations and other requests are ignored.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            filePath = data.getData();
            try {
                // Decodes the full image from the content URI. A read or decode failure falls to
                // the catch and shows a toast instead of opening the dialog.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), filePath);
                // Hands the image, uid, username, admin flag and class id to AddImageFragment
                // before show(), so the fragment has everything it needs.
                AddImageFragment addImageFragment = new AddImageFragment(this);
                addImageFragment.setFilePath(filePath);
                addImageFragment.setImagebit(bitmap);
                addImageFragment.setUid(fUser.getUid());
                addImageFragment.setUsername(username);
                addImageFragment.setIfAdmin(ifAdmin);
                addImageFragment.setCid(cid);
                addImageFragment.show();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(ChatActivity.this, "Unable to read this image", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uses ACTION_PICK limited to image MIME types, wrapped in a chooser, with the request code
     * that onActivityResult expects.
     */
    public void SelectImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "Select Image"), PICK_IMAGE_REQUEST);
    }

    /**
     * Right swipe saves a message to the user's saved list, and left swipe starts a reply to it.
     * Both receive the adapter position, which indexes contactsList directly.
     */
    public void AddAnimation() {
        final SwipeController swipeController = new SwipeController(new SwipeControllerActions() {
            @Override
            public void onRightClicked(int position) {
                // Review markers cannot be saved or replied to; both directions only show a
                // refusal snackbar.
                if(contactsList.get(position).getIfReview().equals(true)){
                    Snackbar snackbar = Snackbar.make(recycler, "DECLINED!!! Unable to save", Snackbar.LENGTH_SHORT);
                    snackbar.show();
                }else {
                    recycler.scrollToPosition(listAdapter.getItemCount() - 1);
                    DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("sender", contactsList.get(position).getChatSender());
                    hashMap.put("username", contactsList.get(position).getChatName());
                    hashMap.put("image", contactsList.get(position).getChatImage());
                    hashMap.put("message", contactsList.get(position).getChatText());
                    // Stores the formatted display time string, not the server's numeric
                    // timestamp, and always sets adminverified to false.
                    hashMap.put("timestamp", contactsList.get(position).getChatTime());
                    hashMap.put("adminverified", false);
                    hashMap.put("reply", contactsList.get(position).getReplyActive());
                    hashMap.put("reply_sender", contactsList.get(position).getReplySender());
                    hashMap.put("reply_message", contactsList.get(position).getReplyMessage());
                    hashMap.put("class_id", cid);
                    // Saved under the message's id with updateChildren, so saving the same message
                    // twice overwrites the same entry instead of adding a second one.
                    reference.child("decencydata").child("users").child(fUser.getUid()).child("savedmessages").child(contactsList.get(position).getMessageid()).updateChildren(hashMap);
                    final Snackbar snackbar = Snackbar.make(recycler, "Message Saved", Snackbar.LENGTH_SHORT);
                    snackbar.setAction("VIEW MESSAGE", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            snackbar.dismiss();
                            // The snackbar action opens SavedMessages for the current uid.
                            Intent intent = new Intent(ChatActivity.this, SavedMessages.class);
                            intent.putExtra("uid", fUser.getUid());
                            startActivity(intent);
                        }
                    });
                    snackbar.show();
                }
            }

            @Override
            public void onLeftClicked(int position) {
                if(contactsList.get(position).getIfReview().equals(true)){
                    Snackbar snackbar = Snackbar.make(recycler, "DECLINED!!! Unable to reply", Snackbar.LENGTH_SHORT);
                    snackbar.show();
                }
                else {
                    // Fills the reply draft that the send button reads on the next tap.
                    setReplyActive(true);
                    setReplymessage(contactsList.get(position).chatText);
                    setReplysender(contactsList.get(position).chatName);
                    setReplyimage(contactsList.get(position).chatImage);
                    setReplymessageid(contactsList.get(position).getMessageid());
                    send_reply_layout.setVisibility(View.VISIBLE);
                    recycler.scrollToPosition(position);
                    send_reply_text.setText(contactsList.get(position).getChatText());
                    // Own messages show "You" as the reply target instead of the stored username.
                    if (contactsList.get(position).getChatSender().equals(FirebaseAuth.getInstance().getUid())) {
                        send_reply_name.setText("You");
                    } else {
                        send_reply_name.setText(contactsList.get(position).getChatName());
                    }
                }
            }
        });
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeController);
        itemTouchhelper.attachToRecyclerView(recycler);

        // Forwards each list draw to swipeController so it can paint on the RecyclerView canvas.
        recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                swipeController.onDraw(c);
            }
        });
    }

    /**
     * Any error thrown while starting the subscription is caught and ignored; a subscription that
     * fails later only shows a toast.
     */
    public void InitiateFirebase(String cid) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(cid)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (!task.isSuccessful()) {
                                Toast.makeText(ChatActivity.this, "Could not register this device for notifications", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } catch (Exception e) {

        }

    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation first; only "Yes" finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("CAUTION! -> Do you wish to close this class?");
        builder.setCancelable(true);
        builder.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                        dialog.cancel();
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

    /**
     * Builds a new RequestQueue for every call, with a 1 MiB (1024 * 1024 byte) disk cache in the
     * app cache directory, and stops it in both the success and error callbacks, so the queue
     * lasts for one request.
     */
    public void sendvolleypost(String title, String text) {
        BasicNetwork network = new BasicNetwork(new HurlStack());
        DiskBasedCache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024);
        final RequestQueue rq = new RequestQueue(cache, network);
        rq.start();
        JSONObject object = new JSONObject();
        JSONObject objectnamed = new JSONObject();
        // Payload shape is {"to": "/topics/<cid>", "data": {cid, classname, classtag, title, text,
        // sender}}, where sender is the user's email. If a put throws, the exception is only
        // printed and the request is still sent.
        try {
            object.put("cid", cid);
            object.put("classname", getClassname());
            object.put("classtag", getClasstag());
            object.put("title", title);
            object.put("text", text);
            object.put("sender", fUser.getEmail());

            objectnamed.put("to", "/topics/" + cid);
            objectnamed.put("data", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener rpcallback = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                rq.stop();
            }
        };
        Response.ErrorListener rpcallbackerror = new Response.ErrorListener()  {
            @Override
            public void onErrorResponse(VolleyError error) {
                rq.stop();
            }
        };
        // Posts to the URL in the push_send_url string resource; the response body is ignored, and
        // the only result handling is stopping the queue.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, getString(R.string.push_send_url), objectnamed, rpcallback
                , rpcallbackerror
        ) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "key=" + "YOUR_FCM_SERVER_KEY");
                return headers;
            }
        };
        rq.add(jsonObjectRequest);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks auth again on each resume. A signed-out user closes the screen; otherwise the
        // class status is set to online.
        fAuth = FirebaseAuth.getInstance();
        if (fAuth.getCurrentUser() != null) {
            MyStatus("online");
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, so the status reads offline whenever the screen is not in the
        // foreground.
        MyStatus("offline");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes both listeners so they stop updating this screen after it is destroyed. The chat
        // listener is removed through a new reference to the same chatroom path.
        if (userListener != null) {
            db.removeEventListener(userListener);
        }
        if (chatListener != null) {
            FirebaseDatabase.getInstance().getReference().child("decencydata").child("chatroom").child(cid).removeEventListener(chatListener);
        }
    }

    /**
     * Writes status, uid and a server lastseen time to classes/students/<cid>/<uid>.
     * updateChildren leaves any other fields in that node untouched. It uses the fUser captured in
     * onCreate.
     */
    public void MyStatus(String status) {
            // no signed-in user (onResume then finishes) or no class id: no status to write
            if (fUser == null || cid == null) {
                return;
            }
            DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("status", status);
            hashMap.put("uid", fUser.getUid());
            hashMap.put("lastseen", ServerValue.TIMESTAMP);
            reference.child("decencydata").child("classes").child("students").child(cid).child(fUser.getUid()).updateChildren(hashMap);
    }
}
