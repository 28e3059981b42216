package com.calbelio.decency;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Lists the reviews of one review request, read from the owner's ratings node. Each row shows
 * the reviewer's email, the comment and the rating as "N/5".
 */
public class ShowReviews extends SavedMessages {

    @Override
    void ShowList() {
        setContentView(R.layout.activity_saved_messages);
        ShowList("Reviews", FirebaseDatabase.getInstance().getReference("decencydata/users")
                .child(getIntent().getStringExtra("uid")).child("ratings").child(getIntent().getStringExtra("messageid")));
    }

    @Override
    ChatData Row(DataSnapshot snapshot) {
        return Row(snapshot, "reviewed_by_email", "comment", snapshot.child("rating").getValue() + "/5");
    }
}
