/*
 * Binds a list of ClassStudentData to rows of the classtsudentlayout layout. Each row shows a
 * username, a profile picture loaded with Glide, and a coloured status dot with last-seen text
 * taken from the chat status. Tapping a row opens MyProfile for that entry's uid. The list is kept
 * by reference, so the owner changes it and then calls a notify method to refresh the rows.
 */
package com.calbelio.decency;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class ClassStudentsAdapter extends RecyclerView.Adapter<ClassStudentsAdapter.ContactHolders> {
    /**
     * The reference passed to the constructor is stored as is; a null list is shown as empty.
     */
    private ArrayList<ClassStudentData> contactsList;
    private Context mContext;

    public ClassStudentsAdapter(ArrayList<ClassStudentData> contactsList, Context mContext){
        this.contactsList = contactsList;
        this.mContext = mContext;
    }
    @NonNull
    @Override
    public ContactHolders onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        ContactHolders holder;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View listItem = layoutInflater.inflate(R.layout.classtsudentlayout, parent, false);
        holder = new ContactHolders(listItem);
        return holder;

    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so onBindViewHolder is never called for it.
        return (contactsList == null) ? 0:contactsList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ContactHolders holders, int position) {

        // Made final so the click listener below can capture this row's entry.
        final ClassStudentData contact = contactsList.get(position);

        holders.setUsername(contact.getUsername());

        // The literal "default" means there is no uploaded photo, so the app logo is shown; either
        // way the logo is the placeholder while loading.
        if (contact.getImageurl().equals("default")) {
            Glide.with(mContext).load(R.drawable.logowhite).centerCrop()
                    .placeholder(R.drawable.logowhite).into(holders.profileImage);

        } else {

            Glide.with(mContext).load(contact.getImageurl()).centerCrop()
                    .placeholder(R.drawable.logowhite).into(holders.profileImage);

        }

        // The listener is set again on every bind because holders are reused for other positions;
        // each one captures the contact bound here.
        holders.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent2  = new Intent(mContext, MyProfile.class);
                intent2.putExtra("uid", contact.getUid());
                mContext.startActivity(intent2);

            }
        });

        // Chat status is matched as text. The last-seen text is cleared first, so "null" shows
        // only the offline dot. "offline" adds the last-seen value, and "online" and "none"
        // both show as online.
        holders.lastseen.setText("");
        if (contact.getChatstatus().equals("null")){

            holders.profileImage2.setImageResource(R.color.offline);

        }else {

            // A status other than the four strings checked leaves the dot as an earlier bind of
            // this recycled holder set it, with empty last-seen text.
            if (contact.getChatstatus().equals("offline")){

                holders.profileImage2.setImageResource(R.color.offline);
                holders.lastseen.setText("Last seen: "+contact.getLastseen());

            }else if (contact.getChatstatus().equals("online")){

                holders.profileImage2.setImageResource(R.color.online);
                holders.lastseen.setText("Online");


            }else if (contact.getChatstatus().equals("none")){

                holders.profileImage2.setImageResource(R.color.online);
                holders.lastseen.setText("Online");

            }

        }
    }

    /**
     * Looks up the row's views once when the row is inflated, so binding only sets values.
     */
    public class ContactHolders extends RecyclerView.ViewHolder{

        private TextView username;
        /**
         * profileImage2 holds the status colour, set from R.color.online or R.color.offline during
         * binding.
         */
        private ImageView profileImage, profileImage2;
        private TextView lastseen;


        public ContactHolders(View itemView) {
            super(itemView);

            username = itemView.findViewById(R.id.username);
            profileImage = itemView.findViewById(R.id.profileImage);
            profileImage2 = itemView.findViewById(R.id.profileImage2);
            lastseen = itemView.findViewById(R.id.lastseen);

        }
        
        public void setUsername(String name){
            username.setText(name);

        }
    }
}
