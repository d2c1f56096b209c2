// Stand-in for Firebase App Indexing (not the library): a page to index. There is no index to add
// it to, so what it names is not kept.
package com.google.firebase.appindexing;

public final class Indexable {
}
