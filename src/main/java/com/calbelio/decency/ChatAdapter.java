/*
 * Shows a list of ChatData as rows inflated from replychatitem. Each row gets the sender name,
 * message text, time, and initials taken from the name. viewType is ignored, so every row shares
 * one layout, and the list is kept by reference, so changes to it show after the adapter is
 * notified.
 */
package com.calbelio.decency;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ContactHolder> {
    private ArrayList<ChatData> contactsList;
    private Context mContext;
    public ChatAdapter(ArrayList<ChatData> contactsList, Context mContext) {
        this.contactsList = contactsList;
        this.mContext = mContext;
    	}

    @NonNull
    @Override
    public ContactHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.replychatitem, parent, false);
        return new ContactHolder(view);
    	}
        /**
         * Looks up the four text views once per inflated row, so binding a recycled row does not
         * search the layout again.
         */
        public class ContactHolder extends RecyclerView.ViewHolder{
        private TextView chat_text_white, chat_sender_white,chat_Time_white,nameShort;
        public ContactHolder(View itemView){
            super(itemView);
            chat_text_white = itemView.findViewById(R.id.chat_Text_White);
            chat_sender_white = itemView.findViewById(R.id.chat_Sender_White);
            chat_Time_white = itemView.findViewById(R.id.chat_Time_White);
            nameShort = itemView.findViewById(R.id.nameShort);
        	}
    	}


    	@Override
    public int getItemCount() {
        // A null list shows as zero rows rather than failing.
        return(contactsList==null)?0:contactsList.size();
    	}

    	@Override
    public void onBindViewHolder(@NonNull ContactHolder holder, int position) {
        final ChatData contact = contactsList.get(position);
        holder.chat_sender_white.setText(contact.getChatName());
        holder.chat_text_white.setText(contact.getChatText());
        // Initials built from each word of the sender name
        String[] string = contact.getChatName().split(" ");
        String ShortFormName="";
        // Splitting on single spaces leaves empty pieces for doubled or leading spaces, which are
        // skipped; "Alpha  Beta Gamma" gives "ABG".
        for(int x = 0;x < string.length;x++)
        {
            if(!string[x].isEmpty())
            {
                ShortFormName = ShortFormName + string[x].charAt(0);
            }
        }
        holder.nameShort.setText(ShortFormName);
        holder.chat_Time_white.setText(contact.getChatTime());
    	}
	}
