/*
 * Lists subscribed classes from ClassData rows inflated from classitem. For each row, the days
 * left are validfor minus the whole days since the join time, worked out by GetTimeDiff. A
 * negative result gives the expired look, and a click then opens the WebViewer dialog; zero or
 * more keeps the row active, and a click opens ChatActivity for that class. Each bind resets
 * colours, visibility and the click listener, so recycled holders carry nothing over from an
 * earlier row.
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

public class ClassAdapter extends RecyclerView.Adapter<ClassAdapter.ContactHolders> {
    private ArrayList<ClassData> contactsList;
    private Context mContext;
    public ClassAdapter(ArrayList<ClassData> contactsList, Context mContext) {
        this.contactsList = contactsList;
        this.mContext = mContext;
    }

    @NonNull
    @Override
    public ContactHolders onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.classitem, parent, false);
        return new ContactHolders(view);
    }
    public class ContactHolders extends RecyclerView.ViewHolder{
        private TextView className,classDetail;
        private ImageView classImage,imageView2;
        private ConstraintLayout constraitid;
        public ContactHolders(View itemView){
            super(itemView);
            className = itemView.findViewById(R.id.classTitle);
            classDetail = itemView.findViewById(R.id.classDetail);
            classImage = itemView.findViewById(R.id.classImage);
            constraitid = itemView.findViewById(R.id.constraitid);
            imageView2 = itemView.findViewById(R.id.imageView2);
        }
        public void setclassName(String name){
            className.setText(name);
        }
        public void setclassDetail(String detail){
            classDetail.setText(detail);
        }
    }

    @Override
    public int getItemCount() {
        return(contactsList==null)?0:contactsList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ContactHolders holder, int position) {
        final ClassData contact = contactsList.get(position);
        holder.setclassName(contact.getClassname());
        // The month abbreviation in "dd-MMM-yyyy" follows the device's default locale.
        final SimpleDateFormat mdformat = new SimpleDateFormat("dd-MMM-yyyy");

        // getJoined is a millisecond epoch time, shown here as the start date in the detail text.
        String dateString = mdformat.format(new Date(contact.getJoined()));
        String result = "";
        Boolean expired = true;
        // If GetTimeDiff throws, ValidUntil stays 0 and result stays empty, so the row falls into
        // the "Expires Today" branch and remains clickable.
        int ValidUntil = 0;
        try {
             // For validfor 30 and a join 36 hours ago, GetTimeDiff gives 1, so ValidUntil is 29
             // and the text reads "29day(s) remaining, since" plus the date.
             ValidUntil = contact.getValidfor()-(int)GetTimeDiff(contact.getJoined());
             result = ValidUntil +"day(s) remaining, since "+dateString;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        holder.setclassDetail(result);
        // The active look first, so a recycled holder keeps no expired look; an expired row sets
        // its own below.
        holder.constraitid.setBackgroundColor(Color.TRANSPARENT);
        holder.imageView2.setVisibility(View.VISIBLE);
        // Negative once the whole days since joining exceed validfor; for validfor 30, that
        // happens from day 31.
        if (ValidUntil < 0) {
            holder.setclassDetail("NO ACTIVE SUBSCRIPTION");
            // The class image is shown only on expired rows; both active branches hide it.
            holder.classImage.setVisibility(View.VISIBLE);
            holder.constraitid.setBackgroundColor(Color.parseColor("#FFF6F6F6"));
            holder.imageView2.setVisibility(View.GONE);
        } else if(ValidUntil == 0){
            holder.setclassDetail("Expires Today, since "+dateString);
            holder.classImage.setVisibility(View.GONE);
            expired = false;
        }
        else {
            expired = false;
            holder.setclassDetail(result);
            holder.classImage.setVisibility(View.GONE);
        }

        // The anonymous listener can only capture a final value, and replacing the listener on
        // every bind ties a recycled holder to the current row.
        final Boolean finalExpired = expired;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!finalExpired) {
                    Intent intent = new Intent(mContext, ChatActivity.class);
                    // ChatActivity receives a fixed class tag, the class name, and the classdetail
                    // field under the key "cid".
                    intent.putExtra("classtag", "NCLEX Class");
                    intent.putExtra("classname", contact.getClassname());
                    intent.putExtra("cid", contact.classdetail);
                    mContext.startActivity(intent);
                } else{
                    WebViewer classHistory = new WebViewer(mContext);
                    classHistory.show();
                }
            }
        });
    }
                // Whole days elapsed between the given timestamp and now
                public long GetTimeDiff(Long startDate)throws ParseException {
                    // Formatting and parsing with a seconds-only pattern in the same default time
                    // zone returns the same instant without its milliseconds.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    Date date = formatter.parse(formatter.format(new Date(startDate)));
                    Date date2 = new Date();
                    // Each division truncates toward zero, so 47 hours 59 minutes counts as 1 day,
                    // and a start 36 hours in the future gives -1; both branches return that same
                    // value.
                    Long diff = date2.getTime() - date.getTime();
                    Long seconds = diff / 1000;
                    Long minutes = seconds / 60;
                    Long hours = minutes / 60;
                    long days = hours / 24;


                    if (date.before(date2)) {
                        return (days);
                    } else {
                        return (days);
                    }
                }
                }
