// Stands in for com.google.firebase.auth.AuthResult (firebase-auth): the result of a sign-in or
// of making an account; the app reads nothing from it.
package com.google.firebase.auth;

public class AuthResult {
}
