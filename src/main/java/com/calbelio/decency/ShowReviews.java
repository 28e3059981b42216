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
 * Lists the reviews of one review request, read from the owner's ratings node. Each row shows
 * the reviewer's email, the comment and the rating as "N/5".
 */
public class ShowReviews extends AppCompatActivity {
    private ArrayList<ChatData> contactsList = new ArrayList<>();
    private ChatAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_reviews);

        Intent mintent = getIntent();
        String uid = mintent.getStringExtra("uid");
        String messageid = mintent.getStringExtra("messageid");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Reviews");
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
                .child("users").child(uid).child("ratings").child(messageid)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        contactsList.clear();
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            // ChatAdapter splits the name, so a missing one must not be null.
                            contactsList.add(new ChatData(
                                    String.valueOf(snapshot.child("reviewed_by_email").getValue()),
                                    String.valueOf(snapshot.child("comment").getValue()),
                                    snapshot.child("rating").getValue() + "/5",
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
