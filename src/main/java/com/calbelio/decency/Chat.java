/*
 * Chat message record read from and written to the Firebase database through its public fields;
 * IgnoreExtraProperties skips stored keys that have no matching field.
 */
package com.calbelio.decency;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class Chat {
    public String username;
    public String message;
    public String sender;
    public String image;
    /**
     * Primitive, so a record without a timestamp reads as 0, while the Boolean fields read as
     * null.
     */
    public long timestamp;
    public String reply_message;
    public String reply_sender;
    public Boolean adminverified,reply;
    public Chat(String sender, String message, String username,Boolean adminverified,String image,long timestamp,Boolean reply,String reply_message,String reply_sender) {
        this.sender = sender;
        this.message = message;
        this.username = username;
        this.adminverified = adminverified;
        this.image = image;
        this.timestamp = timestamp;
        this.reply = reply;
        this.reply_message=reply_message;
        this.reply_sender = reply_sender;
    }

    /**
     * Firebase needs this no-argument constructor to build instances from stored data.
     */
    public Chat() {

    }

}
