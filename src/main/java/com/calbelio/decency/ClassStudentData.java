/*
 * Holds one class member's uid, image URL, chat status, username and last-seen text, set once by
 * the constructor and returned unchanged by the getters; the fields have no access modifier, so
 * classes in this package can also read or reassign them directly.
 */
package com.calbelio.decency;

/**
 * Holder for one class member row.
 */
public class ClassStudentData {
    String uid;
    String imageurl;
    String chatstatus;
    String username;
    String lastseen;

    public ClassStudentData(String uid, String imageurl, String chatstatus, String username, String lastseen) {
        this.uid = uid;
        this.imageurl = imageurl;
        this.chatstatus = chatstatus;
        this.username = username;
        this.lastseen = lastseen;
    }

    public String getUid() {
        return uid;
    }

    public String getImageurl() {
        return imageurl;
    }

    public String getChatstatus() {
        return chatstatus;
    }

    public String getUsername() {
        return username;
    }

    public String getLastseen() {
        return lastseen;
    }

}
