// Stands in for the annotation com.google.firebase.database.IgnoreExtraProperties
// (firebase-database); DataSnapshot.getValue(Class) ignores extra children anyway.
package com.google.firebase.database;

public @interface IgnoreExtraProperties {
}
