/*
 * Lists the registered members of one class. ReadStudents listens to
 * decencydata/classes/students/<cid>, and on each change it clears contactsList. For every member
 * it reads the status and last-seen time from the member entry, then starts a one-shot lookup of
 * that member's user record for the name and profile image. Each lookup appends one
 * ClassStudentData row and notifies ClassStudentsAdapter, which renders the same list instance.
 * The signed-in user's own entry shows status "none" and no last-seen time, onResume closes the
 * screen once no user is signed in, and onDestroy detaches the students listener.
 */
package com.calbelio.decency;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ClassStudents extends AppCompatActivity {
    String cid;
    String classname;
    Toolbar toolbar;
    FirebaseUser fUser;
    FirebaseAuth fAuth;

    RecyclerView recycler;
    private ArrayList<ClassStudentData> contactsList = new ArrayList<>();
    private ClassStudentsAdapter listAdapter;
    DatabaseReference students;
    /**
     * Kept so onDestroy can detach it from students.
     */
    ValueEventListener listener;

    @Override
    public void onResume() {
        super.onResume();
        fAuth = FirebaseAuth.getInstance();
        // Checked each time the screen resumes, so a sign-out while it was hidden closes it on
        // return.
        if (fAuth.getCurrentUser() == null) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_students);

        fAuth = FirebaseAuth.getInstance();
        // fUser is compared against each member's uid below. With no user, onResume closes the
        // screen and no row is taken as one's own.
        fUser = fAuth.getCurrentUser();

        Intent mintent = getIntent();
        // Must be set before ReadStudents, which builds the students path from it.
        cid = mintent.getStringExtra("cid");
        classname = mintent.getStringExtra("classname");

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Registered Members");
        toolbar.setSubtitle(classname);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Called once; the listener it attaches keeps the list current after that.
        ReadStudents();
    }

    private void ReadStudents() {

        recycler = findViewById(R.id.recyclerviewstudents);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        listAdapter = new ClassStudentsAdapter(contactsList, this);
        recycler.setAdapter(listAdapter);

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        students = database.getReference().child("decencydata").child("classes")
                .child("students").child(cid);

        // Removed in onDestroy.
        listener = students.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Cleared on every change, and rows are added back as the user lookups below
                // answer.
                contactsList.clear();
                recycler.setVisibility(View.VISIBLE);

                if (dataSnapshot.exists()) {
                    String chatstatus = "";
                    String lastseen = "";

                    for (DataSnapshot postsnapshot : dataSnapshot.getChildren()) {
                        // String.valueOf gives the text "null" when the uid child is missing, and
                        // that text then becomes the key of the user lookup.
                        String uid = String.valueOf(postsnapshot.child("uid").getValue());

                        if(fUser != null && uid.equals(fUser.getUid())){
                            chatstatus = "none";
                            // A null lastseen means the row carries no last-seen time.
                            lastseen = null;
                        }else{
                            // 12-hour time followed by an AM/PM marker.
                            SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy - hh:mma");
                            // Reset for each member, so a time from the previous member is never
                            // reused.
                            lastseen = null;
                            try {
                                // String.valueOf gives the text "null" when status is absent.
                                chatstatus = String.valueOf(postsnapshot.child("status").getValue());
                                // lastseen must be stored as a Long. If it is missing or of
                                // another type, this throws and lastseen stays null, while any
                                // status already read is kept.
                                Long time =(Long) postsnapshot.child("lastseen").getValue();
                                lastseen = formatter.format(new Date(time));

                            } catch (Exception e) {
                            }
                        }
                        // The member's record under decencydata/users.
                        DatabaseReference user = FirebaseDatabase.getInstance().getReference("decencydata/users").
                                child(uid);

                        // chatstatus and lastseen are reassigned in the loop, so the listener
                        // captures these final copies.
                        String finalChatstatus = chatstatus;
                        String finalLastseen = lastseen;
                        user.addValueEventListener(new ValueEventListener() {
                            // These keep "" only if reading throws; a missing child still becomes
                            // the text "null" through String.valueOf.
                            String profileimageurl = "";
                            String username = "";
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                try {
                                    profileimageurl = String.valueOf(dataSnapshot.child("imageurl").getValue());
                                    username = String.valueOf(dataSnapshot.child("username").getValue());
                                } catch (Exception e) {
                                }
                                // Rows appear in the order the user lookups complete, not in the
                                // order of the students node. Each lookup answers once, so a later
                                // change of the user record adds no second row; the next change of
                                // the students node reads it again.
                                user.removeEventListener(this);
                                // Arguments in order: uid, image URL, status, username, last-seen
                                // text.
                                contactsList.add(new ClassStudentData(
                                        uid,
                                        profileimageurl, finalChatstatus, username, finalLastseen
                                ));

                                listAdapter.notifyDataSetChanged();
                            }
                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                            }
                        });
                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the students listener is removed here; each user lookup detaches itself after its
        // first answer.
        students.removeEventListener(listener);
    }
}
