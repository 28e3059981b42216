/*
 * Shows a list of ClassData_2 subscriptions as rows, each with a class name and a line saying how
 * many days of access remain. onBindViewHolder takes validfor and subtracts the whole days that
 * GetTimeDiff counts since the joined time. It then picks one of three looks: expired, expiring
 * today, or active. Tapping an active or expiring row opens ChatActivity with the class name and
 * the record's classdetail as the cid extra, while tapping an expired row shows a WebViewer
 * instead. ContactHolders keeps the row's views, so binding only sets text, colours and
 * visibility.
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

public class ClassAdapter_2 extends RecyclerView.Adapter<ClassAdapter_2.ContactHolders> {

    private ArrayList<ClassData_2> contactsList;
    private Context mContext;

    public ClassAdapter_2(ArrayList<ClassData_2> contactList, Context context) {
        this.contactsList = contactList;
        this.mContext = context;
    }

    @Override
    public ContactHolders onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.classitem2, parent, false);
        return new ContactHolders(itemView);
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty one rather than failing.
        return (null != contactsList ? contactsList.size() : 0);
    }

    @Override
    public void onBindViewHolder(@NonNull ContactHolders holder, int position) {
        final ClassData_2 contact = contactsList.get(position);
        holder.setclassName(contact.getClassname());

        String remaining = "";

        SimpleDateFormat smp = new SimpleDateFormat("EEE dd-MMM-yyyy");
        String joinDate = smp.format(new Date(contact.getJoined()));
        // Stays 0 if GetTimeDiff throws, so a failed date parse lands in the "Expires Today"
        // branch.
        int daysremaining = 0;
        try {
            // Example: validfor 30 with 31 whole days since joining gives -1, so the row shows as
            // expired; 30 days gives 0, which means it expires today.
            daysremaining = contact.getValidfor() - (int) GetTimeDiff(contact.getJoined());
            remaining = daysremaining + "day(s) remaining, since " + joinDate;

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Final so the click listener below can capture it. Each bind installs a new listener, so
        // a recycled holder gets the value for its new position.
        final Boolean restrict;
        // The active look first, so a recycled holder keeps no expired look; an expired row sets
        // its own below.
        holder.constraitid.setBackgroundColor(Color.TRANSPARENT);
        holder.imageView2.setVisibility(View.VISIBLE);
        if (daysremaining < 0) {
            restrict = true;
            holder.setclassDetail("NO ACTIVE SUBSCRIPTION");
            holder.classImage.setVisibility(View.VISIBLE);
            holder.constraitid.setBackgroundColor(Color.parseColor("#FFF6F6F6"));
            holder.imageView2.setVisibility(View.GONE);

        } else if (daysremaining == 0) {
            restrict = false;
            holder.setclassDetail("Expires Today, since " + joinDate);
            holder.classImage.setVisibility(View.GONE);
        } else {
            restrict = false;
            holder.setclassDetail(remaining);
            holder.classImage.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!restrict) {
                    Intent chatIntent = new Intent(mContext, ChatActivity.class);
                    // The class tag is the same fixed string for every row.
                    chatIntent.putExtra("classtag", "IELTS");
                    chatIntent.putExtra("classname", contact.getClassname());
                    // The record's classdetail field is what ChatActivity receives as the class
                    // id.
                    chatIntent.putExtra("cid", contact.classdetail);
                    mContext.startActivity(chatIntent);
                } else {
                    new WebViewer(mContext).show();
                }
            }
        });
    }

    // Whole days elapsed since the given time (seconds precision)
    public long GetTimeDiff(Long joined) throws ParseException {
        // Formatting to seconds and parsing back drops the milliseconds of the joined time. Both
        // steps use the default time zone, so the round trip keeps the instant.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date mDate = new Date(joined);
        String str = format.format(mDate);
        Date date = format.parse(str);
        Date cDate = new Date();

        long diff = cDate.getTime() - date.getTime();
        long seconds = diff / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        // Integer division truncates, so 36 hours gives 1 day. A joined time in the future gives a
        // negative diff, which truncates toward zero, so 36 hours ahead gives -1.
        long days = hours / 24;

        if (date.before(cDate)) {
            return days;
        }
        return days;
    }

    /**
     * The enclosing adapter reads and writes these fields directly, for example constraitid and
     * imageView2 in onBindViewHolder.
     */
    public class ContactHolders extends RecyclerView.ViewHolder {

        private TextView className;
        private TextView classDetail;
        private ConstraintLayout constraitid;
        private ImageView classImage;
        private ImageView imageView2;

        public ContactHolders(View itemView) {
            super(itemView);

            this.className = itemView
                    .findViewById(R.id.classTitle2);
            this.classDetail = itemView
                    .findViewById(R.id.classDetail2);
            this.classImage = itemView.findViewById(R.id.classImage2);
            this.constraitid = itemView.findViewById(R.id.constraitid);
            this.imageView2 = itemView.findViewById(R.id.imageView2);
        }

        public void setclassName(String name) {
            className.setText(name);
        }

        public void setclassDetail(String detail) {
            classDetail.setText(detail);
        }

    }
}
