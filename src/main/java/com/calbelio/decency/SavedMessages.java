package com.calbelio.decency;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Lists the messages a user saved from the class chats, as ChatActivity's save writes them.
 * The timestamp there is already the shown time text.
 */
public class SavedMessages extends AppCompatActivity {
    private ArrayList<ChatData> contactsList = new ArrayList<>();
    private ChatAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_messages);

        Intent mintent = getIntent();
        String uid = mintent.getStringExtra("uid");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Saved Messages");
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

        RecyclerView recycler = (RecyclerView) findViewById(R.id.recyclerview);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        listAdapter = new ChatAdapter(contactsList, this);
        recycler.setAdapter(listAdapter);

        FirebaseDatabase.getInstance().getReference("decencydata")
                .child("users").child(uid).child("savedmessages")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        contactsList.clear();
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            // ChatAdapter splits the name, so a missing one must not be null.
                            contactsList.add(new ChatData(
                                    String.valueOf(snapshot.child("username").getValue()),
                                    String.valueOf(snapshot.child("message").getValue()),
                                    String.valueOf(snapshot.child("timestamp").getValue()),
                                    null, ChatData.TYPE_STUDENT, null, false, null, null, snapshot.getKey(), false, null));
                        }
                        listAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }
}
