package com.calbelio.decency;

import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows one chat message with its sender and lists the replies to it, as ChatActivity's reply
 * writes them under replies/<cid>/<messageid>.
 */
public class ViewReplies extends SavedMessages {

    @Override
    void ShowList() {
        setContentView(R.layout.activity_view_replies);
        Intent mintent = getIntent();
        ((TextView) findViewById(R.id.replied_message)).setText(mintent.getStringExtra("message"));
        ((TextView) findViewById(R.id.replied_sender)).setText(mintent.getStringExtra("sender"));
        ShowList("Replies", FirebaseDatabase.getInstance().getReference("decencydata/replies")
                .child(mintent.getStringExtra("cid")).child(mintent.getStringExtra("messageid")));
    }

    // The server fills timestamp in as a Long, formatted here as ChatActivity does.
    @Override
    ChatData Row(DataSnapshot snapshot) {
        Long timestamp = (Long) snapshot.child("timestamp").getValue();
        return Row(snapshot, "username", "message", new SimpleDateFormat("EEE - hh:mma").format(new Date(timestamp)));
    }
}
