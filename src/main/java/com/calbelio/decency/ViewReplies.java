package com.calbelio.decency;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shows one chat message with its sender and lists the replies to it, as ChatActivity's reply
 * writes them under replies/<cid>/<messageid>.
 */
public class ViewReplies extends AppCompatActivity {
    private ArrayList<ChatData> contactsList = new ArrayList<>();
    private ChatAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_replies);

        Intent mintent = getIntent();
        String cid = mintent.getStringExtra("cid");
        String messageid = mintent.getStringExtra("messageid");
        ((TextView) findViewById(R.id.replied_message)).setText(mintent.getStringExtra("message"));
        ((TextView) findViewById(R.id.replied_sender)).setText(mintent.getStringExtra("sender"));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Replies");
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
                .child("replies").child(cid).child(messageid)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        contactsList.clear();
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            // The server fills timestamp in as a Long, formatted here as ChatActivity does.
                            Long timestamp = (Long) snapshot.child("timestamp").getValue();
                            // ChatAdapter splits the name, so a missing one must not be null.
                            contactsList.add(new ChatData(
                                    String.valueOf(snapshot.child("username").getValue()),
                                    String.valueOf(snapshot.child("message").getValue()),
                                    new SimpleDateFormat("EEE - hh:mma").format(new Date(timestamp)),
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
