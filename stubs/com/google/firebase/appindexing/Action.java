// Stand-in for Firebase App Indexing (not the library): a user action on a page. There is no index
// to report it to, so what it names is not kept.
package com.google.firebase.appindexing;

public final class Action {
}
