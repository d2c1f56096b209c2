// Stand-in for Firebase App Indexing (not the library).
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

public final class DigitalDocumentBuilder {
    DigitalDocumentBuilder() {
    }

    /**
     * Ignores the name; the library keeps it.
     */
    public DigitalDocumentBuilder setName(String name) {
        return this;
    }

    public DigitalDocumentBuilder setUrl(String url) {
        return this;
    }

    public Indexable build() {
        return new Indexable();
    }
}
