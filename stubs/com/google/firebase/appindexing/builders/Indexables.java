// Stand-in for Firebase App Indexing (not the library).
package com.google.firebase.appindexing.builders;

public final class Indexables {
    private Indexables() {
    }

    public static DigitalDocumentBuilder digitalDocumentBuilder() {
        return new DigitalDocumentBuilder();
    }
}
