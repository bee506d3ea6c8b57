// Stand-in for Firebase Authentication's failure (see FirebaseAuth.java).
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    public FirebaseAuthException(String message) { super(message); }
}
