// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat): a location message's content.
package com.hyphenate.chat;

import com.google.gson.JsonObject;

public class EMLocationMessageBody extends EMMessageBody {
    private final String address;
    private final double latitude, longitude;

    public EMLocationMessageBody(String locationName, double latitude, double longitude) {
        this.address = locationName;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("address", address);
        o.addProperty("lat", latitude);
        o.addProperty("lng", longitude);
        return o;
    }
}
