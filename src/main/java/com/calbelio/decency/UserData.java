package com.calbelio.decency;

/**
 * A user's record under decencydata/users/<uid>, filled by DataSnapshot.getValue(UserData.class).
 * A user without adminaccess is no admin.
 */
public class UserData {
    public String username;
    public String imageurl;
    public boolean adminaccess;

    public UserData() {
    }
}
