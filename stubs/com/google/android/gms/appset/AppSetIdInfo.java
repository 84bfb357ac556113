/* Stand-in for Google Play services' AppSetIdInfo (outside code, not served here): an App Set ID. */
package com.google.android.gms.appset;

public final class AppSetIdInfo {
    private final String id;

    public AppSetIdInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
