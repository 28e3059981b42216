/*
 * Turns a list of chat items into RecyclerView rows of four kinds: bold admin messages, messages
 * with the sender's name and initials, messages whose sender name is hidden, and review cards.
 * getItemViewType maps each item's chat type to a view type. onCreateViewHolder inflates the
 * matching layout into a holder, and onBindViewHolder fills that holder and wires its taps to an
 * image viewer, the replies screen or the sender's profile. Review cards keep a live Firebase
 * Realtime Database listener on decencydata/users/<uid>/ratings/<messageid> to show the average
 * rating and review count. A signed-in user who is not the card's sender can write a rating and
 * comment to a child of that node keyed by their own uid.
 */
package com.calbelio.decency;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;

public class MultiViewTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list, held by reference and not copied. getItemCount and every bind read it at
     * call time, so the caller's later changes show once the adapter is notified.
     */
    private ArrayList<ChatData> dataSet;
    /**
     * Used for Glide loads, toasts, the image viewer, the popup menu and startActivity, so it must
     * be a context that can start activities.
     */
    Context mContext;
    /**
     * Holds the list size taken once in the constructor. Unlike getItemCount, it does not follow
     * later changes to the list.
     */
    int total_types;

    /**
     * Holder for the chatitems layout. It caches the message, sender, time and image views plus
     * the reply box and its two text views, so each bind avoids repeated findViewById calls.
     */
    public static class TypeAdmin extends RecyclerView.ViewHolder {
        private TextView chat_text, chat_sender, chat_Time, chat_replymessage, chat_replysender;
        private ImageView chat_image;
        private LinearLayout chat_replybox;
        public TypeAdmin(View itemView) {
            super(itemView);
            chat_text = itemView.findViewById(R.id.chat_text);
            chat_sender = itemView.findViewById(R.id.chat_sender);
            chat_Time = itemView.findViewById(R.id.chat_Time);
            chat_image = itemView.findViewById(R.id.chat_image);
            chat_replybox = itemView.findViewById(R.id.chat_replybox);
            chat_replysender = itemView.findViewById(R.id.chat_replysender);
            chat_replymessage = itemView.findViewById(R.id.chat_replymessage);
        }
    }

    /**
     * Holder for the chatitemswhite layout. It caches the same set of views as TypeAdmin under
     * white-suffixed ids, plus nameShort for the sender's initials.
     */
    public static class TypeStudent extends RecyclerView.ViewHolder {
        private TextView chat_text_white, chat_sender_white, chat_Time_white, chat_replymessage_white, chat_replysender_white, nameShort;
        private ImageView chat_image_white;
        private LinearLayout chat_replybox_white;
        public TypeStudent(View itemView) {
            super(itemView);

            chat_text_white = itemView.findViewById(R.id.chat_Text_White);
            chat_sender_white = itemView.findViewById(R.id.chat_Sender_White);
            chat_Time_white = itemView.findViewById(R.id.chat_Time_White);
            chat_image_white = itemView.findViewById(R.id.chat_Image_White);
            chat_replybox_white = itemView.findViewById(R.id.chat_replybox_white);
            chat_replysender_white = itemView.findViewById(R.id.chat_replysender_white);
            chat_replymessage_white = itemView.findViewById(R.id.chat_replymessage_white);
            nameShort = itemView.findViewById(R.id.nameShort);
        }
    }

    /**
     * Holder for the chatitemsred layout, with the same set of views as TypeAdmin under
     * red-suffixed ids. Bind hides its sender name.
     */
    public static class TypeStudentSender extends RecyclerView.ViewHolder {
        private TextView chat_text_red, chat_sender_red, chat_Time_red, chat_replymessage_red, chat_replysender_red;
        private ImageView chat_image_red;
        private LinearLayout chat_replybox_red;
        public TypeStudentSender(View itemView) {
            super(itemView);

            chat_text_red = itemView.findViewById(R.id.chat_text_red);
            chat_sender_red = itemView.findViewById(R.id.chat_sender_red);
            chat_Time_red = itemView.findViewById(R.id.chat_Time_red);
            chat_image_red = itemView.findViewById(R.id.chat_image_red);
            chat_replybox_red = itemView.findViewById(R.id.chat_replybox_red);
            chat_replysender_red = itemView.findViewById(R.id.chat_replysender_red);
            chat_replymessage_red = itemView.findViewById(R.id.chat_replymessage_red);
        }
    }

    /**
     * Holder for the rating layout. ratingBarshow displays the average of all ratings and
     * ratingBar takes the viewer's input. reviewedRating, reviewedtext, ratingPreview and
     * reviewedEmail sit inside reviewedLayout and show a review the viewer has already submitted.
     */
    public static class TypeReview extends RecyclerView.ViewHolder {
        RatingBar ratingBarshow, ratingBar, reviewedRating;
        ImageView reviewImage, submitRating, viewReviews;
        TextView reviewName, reviewRating, reviewTime, reviewedtext, ratingPreview, reviewedEmail;
        EditText addComment;
        LinearLayout reviewedLayout;
        // The ratings node this holder listens to and its listener, removed on the next bind.
        DatabaseReference ratingsRef;
        ValueEventListener ratingsListener;
        public TypeReview(View itemView) {
            super(itemView);
            reviewImage = itemView.findViewById(R.id.reviewImage);
            reviewName = itemView.findViewById(R.id.reviewName);
            reviewRating = itemView.findViewById(R.id.reviewRating);
            reviewTime = itemView.findViewById(R.id.reviewTime);
            submitRating = itemView.findViewById(R.id.submitRating);
            ratingBar = itemView.findViewById(R.id.ratingBar);
            addComment = itemView.findViewById(R.id.addComment);
            ratingBarshow = itemView.findViewById(R.id.ratingBarshow);
            reviewedLayout = itemView.findViewById(R.id.reviewedLayout);
            reviewedtext = itemView.findViewById(R.id.reviewedText);
            reviewedRating = itemView.findViewById(R.id.reviewedRatingBar);
            ratingPreview = itemView.findViewById(R.id.ratingPreview);
            reviewedEmail = itemView.findViewById(R.id.reviewedEmail);
            viewReviews = itemView.findViewById(R.id.viewReviews);
        }
    }

    /**
     * Stores the list and context without copying; dataSet must be non-null because its size is
     * read here.
     */
    public MultiViewTypeAdapter(ArrayList<ChatData>data, Context context) {
        this.dataSet = data;
        this.mContext = context;
        total_types = dataSet.size();
    }

    /**
     * Each case must use a value that getItemViewType can return, because onBindViewHolder later
     * casts the holder by the item's chat type and expects the class created here. A view type
     * matching no case returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        switch (viewType) {
            case ChatData.TYPE_ADMIN:
                // Every layout is inflated with attachToRoot false, so the RecyclerView attaches
                // the row itself while the parent still supplies layout params.
                return new TypeAdmin(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chatitems, viewGroup, false));
            case ChatData.TYPE_STUDENT:
                return new TypeStudent(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chatitemswhite, viewGroup, false));
            case ChatData.TYPE_STUDENT_SENDER:
                return new TypeStudentSender(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chatitemsred, viewGroup, false));
            case ChatData.REVIEW:
                return new TypeReview(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rating, viewGroup, false));
        }
        return null;
    }

    /**
     * Returns the item's own chat type when it is one of the four known constants and -1 for any
     * other value, for which onCreateViewHolder has no layout.
     */
    @Override
    public int getItemViewType(int position) {

        switch (dataSet.get(position).getChatType()) {
            case ChatData.TYPE_ADMIN:
                return ChatData.TYPE_ADMIN;
            case ChatData.TYPE_STUDENT:
                return ChatData.TYPE_STUDENT;
            case ChatData.TYPE_STUDENT_SENDER:
                return ChatData.TYPE_STUDENT_SENDER;
            case ChatData.REVIEW:
                return ChatData.REVIEW;
            default:
                return -1;
        }
    }

    /**
     * Holders are recycled across items, so every branch sets both the shown and the hidden state
     * of optional views and replaces or clears click listeners. Otherwise a row would keep the
     * image, reply box or tap action of the item it showed before. The switch uses the same chat
     * type as getItemViewType, so each cast matches the holder created for this position.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int listPosition) {

        // Both are final because the click and database listeners created below capture them.
        // fUser is the signed-in user at bind time and is dereferenced without a null check in the
        // review branch.
        final ChatData object = dataSet.get(listPosition);
        final FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();

        if (object != null) {
            // Upper-cases only the first character of the chat name, so "ab cd" becomes "Ab cd".
            // The name must be non-empty, or charAt(0) throws.
            StringBuilder senderName = new StringBuilder(object.getChatName());
            senderName.setCharAt(0, Character.toUpperCase(senderName.charAt(0)));
            switch (object.getChatType()) {
                case ChatData.TYPE_STUDENT:
                    ((TypeStudent) holder).chat_sender_white.setText(senderName.toString());
                    // Builds initials from the capitalised name by taking the first character of
                    // each space-separated word. For example, "Ab cd" gives "Ac"; only the first
                    // initial is upper-cased, because the later words are left as stored.
                    String[] array = senderName.toString().split(" ");
                    String name = "";
                    for(int i=0;i<array.length;i++) {
                        // consecutive spaces yield empty parts without an initial
                        if (!array[i].isEmpty()) {
                            name += array[i].charAt(0);
                        }
                    }
                    ((TypeStudent) holder).nameShort.setText(name);
                    ((TypeStudent) holder).chat_text_white.setText(object.getChatText());
                    ((TypeStudent) holder).chat_Time_white.setText(object.getChatTime());
                    // An empty image string hides the image view. Any other value is loaded by
                    // Glide, center-cropped, with the logo as a placeholder while it loads.
                    if (!object.getChatImage().equals("")) {
                        ((TypeStudent) holder).chat_image_white.setVisibility(View.VISIBLE);
                        Glide.with(mContext)
                                .load(object.getChatImage())
                                .centerCrop()
                                .placeholder(R.drawable.logowhite)
                                .into(((TypeStudent) holder).chat_image_white);
                    } else {
                        ((TypeStudent) holder).chat_image_white.setVisibility(View.GONE);
                    }
                    ((TypeStudent) holder).chat_image_white.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The tap listener is attached even when the image is hidden, since a
                            // GONE view receives no taps. It opens the viewer on this item's image
                            // URL.
                            ImageViewerFragment imageViewerFragment = new ImageViewerFragment(mContext);
                            imageViewerFragment.setImageUrl(object.getChatImage());
                            imageViewerFragment.show();

                        }
                    });
                    // getReplyActive is compared by equals(true), so it must return a non-null
                    // Boolean. When replies exist, the reply box is shown and the whole row opens
                    // the replies screen. Otherwise the row's listener is set to null, so a
                    // recycled holder does not keep a previous item's tap.
                    if(object.getReplyActive().equals(true)) {
                        ((TypeStudent) holder).chat_replybox_white.setVisibility(View.VISIBLE);
                        ((TypeStudent) holder).chat_replymessage_white.setText(object.getReplyMessage());
                        ((TypeStudent) holder).chat_replysender_white.setText(object.getReplySender());
                        Glide.with(mContext)
                                .load(object.getChatImage())
                                .centerCrop()
                                .placeholder(R.drawable.logowhite)
                                .into(((TypeStudent) holder).chat_image_white);
                        ((TypeStudent) holder).itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // ViewReplies receives the chat id, message id and the reply's
                                // message and sender as string extras named cid, messageid,
                                // message and sender.
                                Intent intent = new Intent(mContext, ViewReplies.class);
                                intent.putExtra("cid", object.getCid());
                                intent.putExtra("messageid", object.getMessageid());
                                intent.putExtra("message", object.getReplyMessage());
                                intent.putExtra("sender", object.getReplySender());
                                mContext.startActivity(intent);
                            }
                        });
                    } else {
                        ((TypeStudent) holder).chat_replybox_white.setVisibility(View.GONE);
                        ((TypeStudent) holder).itemView.setOnClickListener(null);
                    }
                    ((TypeStudent) holder).chat_sender_white.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tapping the sender name opens MyProfile for the message's sender
                            // uid, passed as the uid extra.
                            Intent intent = new Intent(mContext, MyProfile.class);
                            intent.putExtra("uid", object.getChatSender());
                            mContext.startActivity(intent);
                        }
                    });
                    break;
                // Admin rows follow the same steps as the named-student rows. They have no
                // initials and render the message text in bold.
                case ChatData.TYPE_ADMIN:
                    ((TypeAdmin) holder).chat_sender.setText(senderName.toString());
                    ((TypeAdmin) holder).chat_text.setText(object.getChatText());
                    ((TypeAdmin) holder).chat_Time.setText(object.getChatTime());
                    ((TypeAdmin) holder).chat_text.setTypeface(((TypeAdmin) holder).chat_text.getTypeface(), Typeface.BOLD);
                    if (!object.getChatImage().equals("")) {
                        ((TypeAdmin) holder).chat_image.setVisibility(View.VISIBLE);
                        Glide.with(mContext)
                                .load(object.getChatImage())
                                .centerCrop()
                                .placeholder(R.drawable.logowhite)
                                .into(((TypeAdmin) holder).chat_image);
                    } else {
                        ((TypeAdmin) holder).chat_image.setVisibility(View.GONE);
                    }
                    ((TypeAdmin) holder).chat_image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ImageViewerFragment imageViewerFragment = new ImageViewerFragment(mContext);
                            imageViewerFragment.setImageUrl(object.getChatImage());
                            imageViewerFragment.show();

                        }
                    });
                    if(object.getReplyActive().equals(true)) {
                        ((TypeAdmin) holder).chat_replybox.setVisibility(View.VISIBLE);
                        ((TypeAdmin) holder).chat_replymessage.setText(object.getReplyMessage());
                        ((TypeAdmin) holder).chat_replysender.setText(object.getReplySender());
                        Glide.with(mContext)
                                .load(object.getChatImage())
                                .centerCrop()
                                .placeholder(R.drawable.logowhite)
                                .into(((TypeAdmin) holder).chat_image);
                        ((TypeAdmin) holder).itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(mContext, ViewReplies.class);
                                intent.putExtra("cid", object.getCid());
                                intent.putExtra("messageid", object.getMessageid());
                                intent.putExtra("message", object.getReplyMessage());
                                intent.putExtra("sender", object.getReplySender());
                                mContext.startActivity(intent);
                            }
                        });
                    } else {
                        ((TypeAdmin) holder).chat_replybox.setVisibility(View.GONE);
                        ((TypeAdmin) holder).itemView.setOnClickListener(null);
                    }
                    ((TypeAdmin) holder).chat_sender.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mContext, MyProfile.class);
                            intent.putExtra("uid", object.getChatSender());
                            mContext.startActivity(intent);
                        }
                    });
                    break;
                // Rows of this kind never show the sender name. The profile listener set below
                // sits on that hidden view.
                case ChatData.TYPE_STUDENT_SENDER:
                    ((TypeStudentSender) holder).chat_sender_red.setVisibility(View.GONE);
                    ((TypeStudentSender) holder).chat_text_red.setText(object.getChatText());
                    ((TypeStudentSender) holder).chat_Time_red.setText(object.getChatTime());
                    if (!object.getChatImage().equals("")) {
                        ((TypeStudentSender) holder).chat_image_red.setVisibility(View.VISIBLE);
                        Glide.with(mContext)
                                .load(object.getChatImage())
                                .centerCrop()
                                .placeholder(R.drawable.logowhite)
                                .into(((TypeStudentSender) holder).chat_image_red);
                    } else {
                        ((TypeStudentSender) holder).chat_image_red.setVisibility(View.GONE);
                    }
                    ((TypeStudentSender) holder).chat_image_red.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ImageViewerFragment imageViewerFragment = new ImageViewerFragment(mContext);
                            imageViewerFragment.setImageUrl(object.getChatImage());
                            imageViewerFragment.show();

                        }
                    });
                    if(object.getReplyActive().equals(true)) {
                        ((TypeStudentSender) holder).chat_replybox_red.setVisibility(View.VISIBLE);
                        ((TypeStudentSender) holder).chat_replymessage_red.setText(object.getReplyMessage());
                        // When the reply's sender equals this message's chat name, the reply box
                        // labels it ME instead of the name.
                        if(object.getReplySender().equals(object.getChatName())) {
                            ((TypeStudentSender) holder).chat_replysender_red.setText("ME");
                        } else {
                            ((TypeStudentSender) holder).chat_replysender_red.setText(object.getReplySender());
                        }
                        Glide.with(mContext)
                                .load(object.getChatImage())
                                .centerCrop()
                                .placeholder(R.drawable.logowhite)
                                .into(((TypeStudentSender) holder).chat_image_red);
                        ((TypeStudentSender) holder).itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(mContext, ViewReplies.class);
                                intent.putExtra("cid", object.getCid());
                                intent.putExtra("messageid", object.getMessageid());
                                intent.putExtra("message", object.getReplyMessage());
                                intent.putExtra("sender", object.getReplySender());
                                mContext.startActivity(intent);
                            }
                        });
                    } else {
                        ((TypeStudentSender) holder).chat_replybox_red.setVisibility(View.GONE);
                        ((TypeStudentSender) holder).itemView.setOnClickListener(null);
                    }
                    ((TypeStudentSender) holder).chat_sender_red.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mContext, MyProfile.class);
                            intent.putExtra("uid", object.getChatSender());
                            mContext.startActivity(intent);
                        }
                    });
                    break;
                // Review cards read and write ratings under the card sender's uid and this message
                // id. The viewer's own uid decides whether input controls are offered.
                case ChatData.REVIEW:
                    // uid is the card sender whose ratings node is used, and messageid picks the
                    // node under that sender. Both are final because the listeners and click
                    // handlers below capture them.
                    final String uid = object.getChatSender();
                    final String messageid = object.getMessageid();
                    ((TypeReview) holder).reviewName.setText(object.getChatName());
                    ((TypeReview) holder).reviewTime.setText(object.getChatTime());
                    // Detaches the listener left by this holder's previous bind before a new one
                    // is attached. Without this, a recycled card would keep being redrawn by
                    // another item's ratings. On a holder's first bind the listener is still null,
                    // so nothing is removed.
                    if (((TypeReview) holder).ratingsListener != null) {
                        ((TypeReview) holder).ratingsRef.removeEventListener(((TypeReview) holder).ratingsListener);
                    }
                    // When the viewer is the card's sender, every input control and the reviewed
                    // panel are hidden. The listener then only fills the average bar and the
                    // review count.
                    if(uid.equals(fUser.getUid())) {
                        ((TypeReview) holder).addComment.setVisibility(View.GONE);
                        ((TypeReview) holder).submitRating.setVisibility(View.GONE);
                        ((TypeReview) holder).ratingBar.setVisibility(View.GONE);
                        ((TypeReview) holder).reviewedLayout.setVisibility(View.GONE);
                        ((TypeReview) holder).ratingsRef = FirebaseDatabase.getInstance().getReference("decencydata/users")
                                .child(uid)
                                .child("ratings")
                                .child(messageid);
                        ((TypeReview) holder).ratingsListener = ((TypeReview) holder).ratingsRef
                                .addValueEventListener(new ValueEventListener() {
                                    @SuppressLint("RestrictedApi")
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        try {
                                            Float total = 0f;
                                            // Each child of the ratings node is one reviewer's
                                            // entry, keyed by their uid as written by
                                            // submitRating. The child count is therefore the
                                            // number of reviews and the divisor for the average.
                                            int count = (int) dataSnapshot.getChildrenCount();
                                            ((TypeReview) holder).addComment.setVisibility(View.GONE);
                                            ((TypeReview) holder).ratingBarshow.setRating(0);
                                            for(DataSnapshot snap : dataSnapshot.getChildren()) {
                                                // Ratings are stored as strings, as written by
                                                // submitRating, so each is parsed back to a float. A
                                                // child whose rating is missing or not numeric makes
                                                // parseFloat throw. The empty catch then ends this
                                                // update before the review count is written.
                                                String rating = String.valueOf(snap.child("rating").getValue());
                                                total = total + Float.parseFloat(rating);
                                                // The average is recomputed on every pass, and only
                                                // the last pass's value stays on the bar. For
                                                // ratings 4 and 5 with count = 2, the bar shows 2.0
                                                // after the first pass and 4.5 after the second.
                                                // With no children the loop never runs and the bar
                                                // stays at the 0 set above.
                                                Float rate = total/count;
                                                ((TypeReview) holder).ratingBarshow.setRating(rate);
                                            }
                                            ((TypeReview) holder).reviewRating.setText(count + " reviews");
                                        } catch (Exception e) {

                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });
                    } else {
                        ((TypeReview) holder).ratingsRef = FirebaseDatabase.getInstance().getReference("decencydata/users")
                                .child(uid)
                                .child("ratings")
                                .child(messageid);
                        ((TypeReview) holder).ratingsListener = ((TypeReview) holder).ratingsRef
                                .addValueEventListener(new ValueEventListener() {
                                    @SuppressLint("RestrictedApi")
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        // Viewers other than the card's sender get the same
                                        // average and count, and then the card switches between
                                        // input mode and the viewer's own submitted review.
                                        try {
                                            Float total = 0f;
                                            int count = (int) dataSnapshot.getChildrenCount();
                                            ((TypeReview) holder).addComment.setVisibility(View.VISIBLE);
                                            ((TypeReview) holder).ratingBarshow.setRating(0);
                                            for(DataSnapshot snap : dataSnapshot.getChildren()) {
                                                String rating = String.valueOf(snap.child("rating").getValue());
                                                total = total + Float.parseFloat(rating);
                                                // The average is recomputed on each pass, and only
                                                // the last pass's value stays on the bar. With no
                                                // children, the bar keeps the 0 set just above.
                                                Float rate = total/count;
                                                ((TypeReview) holder).ratingBarshow.setRating(rate);
                                            }
                                            ((TypeReview) holder).reviewRating.setText(count + " reviews");
                                            // Reads the child keyed by the viewer's uid, the same
                                            // place submitRating writes, and treats the card as
                                            // reviewed when its reviewed_by equals the viewer's
                                            // uid. A missing child yields null, which fails the
                                            // equals check and leads to input mode.
                                            if(fUser.getUid().equals(dataSnapshot.child(fUser.getUid()).child("reviewed_by").getValue())) {
                                                //User has already submitted a review
                                                ((TypeReview) holder).addComment.setVisibility(View.GONE);
                                                ((TypeReview) holder).reviewedtext.setText(dataSnapshot.child(fUser.getUid()).child("comment").getValue() + "");
                                                ((TypeReview) holder).submitRating.setVisibility(View.GONE);
                                                ((TypeReview) holder).ratingBar.setVisibility(View.GONE);
                                                ((TypeReview) holder).reviewedLayout.setVisibility(View.VISIBLE);
                                                // The stored string is shown both on the
                                                // indicator-only bar and as text. A submitted 4.0f,
                                                // for example, was stored as "4.0" and appears as
                                                // "4.0/5".
                                                String rating = String.valueOf(dataSnapshot.child(fUser.getUid()).child("rating").getValue());
                                                ((TypeReview) holder).reviewedRating.setRating(Float.parseFloat(rating));
                                                ((TypeReview) holder).reviewedRating.invalidate();
                                                ((TypeReview) holder).reviewedRating.setIsIndicator(true);
                                                ((TypeReview) holder).ratingPreview.setText(rating + "/5");
                                                ((TypeReview) holder).reviewedEmail.setText(fUser.getEmail());
                                            } else {
                                                //Allow user to submit a review
                                                ((TypeReview) holder).reviewedLayout.setVisibility(View.GONE);
                                                ((TypeReview) holder).submitRating.setVisibility(View.VISIBLE);
                                                ((TypeReview) holder).ratingBar.setVisibility(View.VISIBLE);
                                                ((TypeReview) holder).ratingBar.setIsIndicator(false);
                                                ((TypeReview) holder).addComment.setVisibility(View.VISIBLE);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });
                    }
                    // The card image comes from the item's image string and uses the same
                    // placeholder as message rows. This load runs for both the sender and other
                    // viewers.
                    Glide.with(mContext)
                            .load(object.getChatImage())
                            .centerCrop()
                            .placeholder(R.drawable.logowhite)
                            .into(((TypeReview) holder).reviewImage);
                    ((TypeReview) holder).submitRating.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Submission needs a nonzero rating, a non-empty comment and a viewer
                            // other than the card's sender. The first two failures show a toast,
                            // and the third does nothing.
                            float ratingValue = ((TypeReview) holder).ratingBar.getRating();
                            String commentValue = ((TypeReview) holder).addComment.getText().toString();
                            if(ratingValue == 0) {
                                Toast.makeText(mContext, "Select a rating", Toast.LENGTH_SHORT).show();
                            } else if(commentValue.equals("")) {
                                Toast.makeText(mContext, "Write a review", Toast.LENGTH_SHORT).show();
                            } else if(uid.equals(fUser.getUid())) {

                            } else {
                                // Writes to decencydata/users/<uid>/ratings/<messageid>/<viewer
                                // uid>. Keying by the viewer's uid gives one entry per viewer per
                                // message, and setValue replaces a previous entry whole. The live
                                // listener on the same node then fires and switches the card to
                                // the reviewed panel.
                                DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
                                HashMap<Object, Object> hashMap = new HashMap<>();
                                hashMap.put("messageid", messageid);
                                hashMap.put("reviewed_by", fUser.getUid());
                                hashMap.put("reviewed_by_email", fUser.getEmail());
                                // classid is filled from this item's chat text.
                                hashMap.put("classid", object.getChatText());
                                // The rating is stored as the float's string form, so 3.5f becomes
                                // "3.5". Every read in this file parses it back with
                                // Float.parseFloat.
                                hashMap.put("rating", String.valueOf(ratingValue));
                                hashMap.put("comment", commentValue);
                                // ServerValue.TIMESTAMP is a placeholder that the Firebase server
                                // replaces with its own time in milliseconds when the write lands.
                                hashMap.put("timestamp", ServerValue.TIMESTAMP);
                                databaseReference.child("decencydata")
                                        .child("users")
                                        .child(uid)
                                        .child("ratings")
                                        .child(messageid)
                                        .child(fUser.getUid())
                                        .setValue(hashMap);
                            }
                        }
                    });
                    ((TypeReview) holder).viewReviews.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The popup is anchored to the viewReviews icon and built from the
                            // review menu on each tap. Its showReviews item opens ShowReviews with
                            // the same uid and messageid that the card reads.
                            PopupMenu popupMenu = new PopupMenu(mContext, ((TypeReview) holder).viewReviews);
                            popupMenu.inflate(R.menu.review);
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    switch(menuItem.getItemId()) {
                                        case R.id.showReviews:
                                            Intent intent = new Intent(mContext, ShowReviews.class);
                                            intent.putExtra("uid", uid);
                                            intent.putExtra("messageid", messageid);
                                            mContext.startActivity(intent);
                                    }
                                    // Returns false for every item, so the click is reported as
                                    // not consumed, even after ShowReviews has been started.
                                    return false;
                                }
                            });

                            popupMenu.show();
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts the live list, so adding or removing items in the caller's list changes the row
        // count once the adapter is notified.
        return dataSet.size();
    }
}
