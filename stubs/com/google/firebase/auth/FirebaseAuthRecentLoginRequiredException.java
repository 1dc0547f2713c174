// Stand-in for Firebase Auth's FirebaseAuthRecentLoginRequiredException (not served).
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends Exception {
}
