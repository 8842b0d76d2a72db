package com.google.android.ump;

/** Stand-in for the User Messaging Platform, which is not served here: only the members the app calls. */
public class FormError {
}
