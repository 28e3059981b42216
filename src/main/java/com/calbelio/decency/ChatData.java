/*
 * Plain holder for one chat row, built either empty or with all twelve values at once. Its getter
 * and setter pairs name the properties Firebase maps, and IgnoreExtraProperties drops any stored
 * keys without a match. chatType takes one of the four constants declared here.
 */
package com.calbelio.decency;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class ChatData {
    String chatName;
    String chatText;
    String chatTime;
    String chatImage;
    String chatSender,replySender,replyMessage,messageid;
    String cid;
    int chatType;
    /**
     * Boolean objects, so these may be null, including after the no-argument constructor; unboxing
     * them needs a null check.
     */
    Boolean isReplyActive,ifReview;
    /**
     * Values for chatType; a type value is set only through the constructor or setChatType.
     */
    public static final int TYPE_ADMIN = 0;
    public static final int TYPE_STUDENT = 1;
    public static final int TYPE_STUDENT_SENDER = 2;
    public static final int REVIEW = 3;


    /**
     * Firebase needs this no-argument constructor to build instances from stored data.
     */
    public ChatData(){}

    /**
     * Several String parameters sit next to each other, such as replyMessage then replySender, so
     * swapping two arguments still compiles and silently stores values in the wrong fields.
     */
    public ChatData(String chatName, String chatText, String chatTime, String chatImage, int chatType,String chatSender,Boolean isReplyActive,String replyMessage, String replySender,String messageid,Boolean ifReview,String cid) {
        this.chatName = chatName;
        this.chatText = chatText;
        this.chatTime = chatTime;
        this.chatImage = chatImage;
        this.chatType = chatType;
        this.chatSender = chatSender;
        this.isReplyActive = isReplyActive;
        this.replyMessage = replyMessage;
        this.replySender = replySender;
        this.messageid = messageid;
        this.ifReview = ifReview;
        this.cid = cid;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public Boolean getIfReview() {
        return ifReview;
    }

    public void setIfReview(Boolean ifReview) {
        this.ifReview = ifReview;
    }

    public String getMessageid() {
        return messageid;
    }

    public void setMessageid(String messageid) {
        this.messageid = messageid;
    }

    /**
     * Firebase takes the property name from this getter and setter pair, which gives "replyActive"
     * rather than the field name isReplyActive.
     */
    public Boolean getReplyActive() {
        return isReplyActive;
    }

    public void setReplyActive(Boolean replyActive) {
        isReplyActive = replyActive;
    }

    public String getReplySender() {
        return replySender;
    }

    public void setReplySender(String replySender) {
        this.replySender = replySender;
    }

    public String getReplyMessage() {
        return replyMessage;
    }

    public void setReplyMessage(String replyMessage) {
        this.replyMessage = replyMessage;
    }

    public String getChatSender() {
        return chatSender;
    }

    public void setChatSender(String chatSender) {
        this.chatSender = chatSender;
    }

    public String getChatName() {
        return chatName;
    }

    public void setChatName(String chatName) {
        this.chatName = chatName;
    }

    public String getChatText() {
        return chatText;
    }

    public void setChatText(String chatText) {
        this.chatText = chatText;
    }

    public String getChatTime() {
        return chatTime;
    }

    public void setChatTime(String chatTime) {
        this.chatTime = chatTime;
    }

    public String getChatImage() {
        return chatImage;
    }

    public void setChatImage(String chatImage) {
        this.chatImage = chatImage;
    }

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }
}
