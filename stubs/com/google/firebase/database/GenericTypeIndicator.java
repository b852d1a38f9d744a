// Stand-in for Firebase's GenericTypeIndicator: callers subclass it anonymously so that
// DataSnapshot.getValue can read the generic type argument.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
