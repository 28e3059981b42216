// Stands in for com.google.firebase.database.DatabaseError (firebase-database); the in-memory
// database never cancels a listener, so none is ever made.
package com.google.firebase.database;

public class DatabaseError {
}
