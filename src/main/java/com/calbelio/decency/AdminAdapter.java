/*
 * RecyclerView adapter that lists admin chatrooms and shows how many days each has left. For each
 * ClassData it subtracts the whole days since the join time, from GetTimeDiff, from the validity
 * in days, then styles the row as expired, expiring today or active. Tapping an active or expiring
 * row opens ChatActivity in admin mode; tapping an expired one shows a WebViewer dialog. The list
 * is the caller's own ArrayList, so changes the caller makes show once it notifies the adapter.
 */
package com.calbelio.decency;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AdminAdapter extends  RecyclerView.Adapter<AdminAdapter.ContactHolders> {

    /**
     * Held by reference, not copied; a null list reports zero items.
     */
    private ArrayList<ClassData> contactsList;

    private Context mContext;

    public AdminAdapter(ArrayList<ClassData> contactsList, Context mContext) {
        this.contactsList = contactsList;
        this.mContext = mContext;
    }

    @NonNull
    @Override
    public ContactHolders onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.classitem, viewGroup, false);
        return new ContactHolders(itemView);
    }

    @Override
    public int getItemCount() {
        return (null != contactsList ? contactsList.size() : 0);
    }

    @Override
    public void onBindViewHolder(@NonNull AdminAdapter.ContactHolders contactHolders, int i) {

        final ClassData contact = contactsList.get(i);
        contactHolders.setclassName(contact.getClassname());
        // Formatted in the device's default time zone and locale, as day, short month name and
        // year.
        String joinDate = new SimpleDateFormat("dd-MMM-yyyy").format(new Date(contact.getJoined()));

        //finally get the time difference
        String display = "";
        Boolean ifExpire = true;
        int diff=0;

        try {
            // E.g. validfor 365 and joined 400 days ago gives -35, an expired row; joined 365 days
            // ago gives 0, expiring today.
            diff = contact.getValidfor() - (int)GetTimeDiff(contact.getJoined()) ;
            display = diff + "day(s) remaining, since "+joinDate;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        contactHolders.setclassDetail(display);


        // The active look first, so a recycled holder keeps no expired look; an expired row sets
        // its own below.
        contactHolders.constraitid.setBackgroundColor(Color.TRANSPARENT);
        contactHolders.imageView2.setVisibility(View.VISIBLE);
        if (diff < 0 ){
            //Class INACTIVE
            contactHolders.setclassDetail("NO ACTIVE SUBSCRIPTION");
            ifExpire = true;
            contactHolders.classImage.setVisibility(View.VISIBLE);
            contactHolders.constraitid.setBackgroundColor(Color.parseColor("#FFF6F6F6"));
            contactHolders.imageView2.setVisibility(View.GONE);
        }else if( diff == 0 ){
            //Class will expire today
            contactHolders.setclassDetail("Expires Today, since "+joinDate);
            ifExpire = false;
            contactHolders.classImage.setVisibility(View.GONE);
        }else{
            contactHolders.setclassDetail(display);
            ifExpire = false;
            contactHolders.classImage.setVisibility(View.GONE);
        }

        // Captured as final so the click listener, which runs later, sees this row's state.
        final Boolean finalIsClassExpired = ifExpire;
        contactHolders.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
            public void onClick(View v) {

                // Expiring-today rows still open the chat; only rows with a negative count go to
                // WebViewer.
                if(finalIsClassExpired == false){
                    Intent intent =new Intent(mContext, ChatActivity.class);
                    intent.putExtra("classtag", "ADMIN");
                    intent.putExtra("classname",contact.getClassname());
                    intent.putExtra("adminchatconsole",true);
                    intent.putExtra("cid",contact.classdetail);
                    mContext.startActivity(intent);
                }else{
                    WebViewer dialog_webviewer = new WebViewer(mContext);
                    dialog_webviewer.show();
                }

        }
    });

    }

    /**
     * Whole days elapsed since joinDate in epoch millis, by integer division: 36 hours gives 1.
     * Formatting to seconds and parsing back drops the milliseconds of joinDate. Both branches
     * return the same value, so a join time in the future gives zero or below, truncated toward
     * zero.
     */
    public long GetTimeDiff(Long joinDate) throws ParseException {
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = myFormat.format(new Date(joinDate));
        Date dateJoined = myFormat.parse(dateString);
        Date datenow = new Date();//get current date time
        long diff = datenow.getTime() - dateJoined.getTime();
        long seconds = diff / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        if (dateJoined.before(datenow)) {
            return days;
        }
        else {
            return days;
        }
    }

    /**
     * Looks up the row's views once per inflated item, so binding does not repeat findViewById.
     */
    public class ContactHolders extends RecyclerView.ViewHolder {

        private TextView className;
        private TextView classDetail;
        private ImageView classImage;
        private ConstraintLayout constraitid;
        private ImageView imageView2;

        public ContactHolders(View itemView) {
            super(itemView);
            className = itemView.findViewById(R.id.classTitle);
            classDetail = itemView.findViewById(R.id.classDetail);
            classImage = itemView.findViewById(R.id.classImage);
            constraitid = itemView.findViewById(R.id.constraitid);
            imageView2 = itemView.findViewById(R.id.imageView2);
        }

        public void setclassName(String className) {
            this.className.setText(className);
        }

        public void setclassDetail(String classDetail) {
            this.classDetail.setText(classDetail);
        }
    }

}
