/*
 * Holds one library item's name, URL and type as given to the constructor; the getters return them
 * as stored, and same-package code can reach the fields directly.
 */
package com.calbelio.decency;

/**
 * Holder for one class library item.
 */
public class LibraryData {
    String bookname;
    String bookurl;
    String booktype;

    public LibraryData(String bookname, String bookurl, String booktype) {
        this.bookname = bookname;
        this.bookurl = bookurl;
        this.booktype = booktype;
    }

    public String getBookname() {
        return bookname;
    }

    public String getBookurl() {
        return bookurl;
    }

    public String getBooktype() {
        return booktype;
    }

}
