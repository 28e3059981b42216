// Stands in for com.google.firebase.auth.AuthResult (firebase-auth): the result of a sign-in or
// of making an account.
package com.google.firebase.auth;

public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
