/*
 * Reads one Firebase Realtime Database node and lists each of its children as a ChatData row in a
 * ChatAdapter. onCreate calls the no-argument ShowList, which picks the layout and the node, and
 * that passes both on to ShowList(title, node), which wires the toolbar, the list and a value
 * listener. On every change the listener rebuilds the shared contactsList through Row(snapshot),
 * the one hook that decides how a child becomes a row. Subclasses override only ShowList() and
 * Row(snapshot). The layout must be set before ShowList(title, node) runs, because that method
 * looks up the toolbar and the recycler in it.
 */
package com.calbelio.decency;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Lists the messages a user saved from the class chats, as ChatActivity's save writes them.
 * ViewReplies and ShowReviews list their nodes the same way.
 */
public class SavedMessages extends AppCompatActivity {
    /**
     * The adapter is handed this same list object, so refilling it in place and notifying is
     * enough; the list is never replaced.
     */
    private ArrayList<ChatData> contactsList = new ArrayList<>();
    private ChatAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dynamic call, so a subclass's ShowList() decides the layout and the node without
        // overriding onCreate.
        ShowList();
    }

    void ShowList() {
        setContentView(R.layout.activity_saved_messages);
        // Needs a "uid" string extra naming the user whose savedmessages node is listed.
        ShowList("Saved Messages", FirebaseDatabase.getInstance().getReference("decencydata/users")
                .child(getIntent().getStringExtra("uid")).child("savedmessages"));
    }

    // The timestamp of a saved message is already the shown time text.
    ChatData Row(DataSnapshot snapshot) {
        // String.valueOf turns a missing timestamp into the text "null" rather than failing.
        return Row(snapshot, "username", "message", String.valueOf(snapshot.child("timestamp").getValue()));
    }

    /**
     * Each field is looked up by the child name passed in; a missing child becomes the text
     * "null", and the snapshot's key travels with the row.
     */
    ChatData Row(DataSnapshot snapshot, String name, String text, String time) {
        // ChatAdapter splits the name, so a missing one must not be null.
        return new ChatData(String.valueOf(snapshot.child(name).getValue()), String.valueOf(snapshot.child(text).getValue()),
                time, null, ChatData.TYPE_STUDENT, null, false, null, null, snapshot.getKey(), false, null);
    }

    /**
     * Sets the toolbar and lists the children of node, rebuilt on every change.
     */
    void ShowList(String title, DatabaseReference node) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);

        // The null check covers the case where no action bar is set, so the home-button calls are
        // skipped.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The back arrow just closes this screen instead of going to a parent activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Found in the layout chosen by ShowList(), which is why setContentView has to run first.
        RecyclerView recycler = findViewById(R.id.recyclerview);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        listAdapter = new ChatAdapter(contactsList, this);
        recycler.setAdapter(listAdapter);

        // Fires once with the current contents and again after every change under the node, each
        // time with the whole node.
        node.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Clearing first means removed children disappear and existing ones are not added
                // twice.
                contactsList.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    // Row is dynamically dispatched, so a subclass's own field mapping applies
                    // here.
                    contactsList.add(Row(snapshot));
                }
                listAdapter.notifyDataSetChanged();
            }

            // An empty body: a refused or failed read leaves the list as it was, with no message
            // shown.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
}
