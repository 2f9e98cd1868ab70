package fun.dalvelor.home;

/**
 * Address record built from the address list response. Type 1 displays as home, 2 as work, and any
 * other value as other.
 */
class Address {
    private final String token;
    private final String address;
    private final String landmark;
    private final String name;
    private final String mobile;
    private final int type;

    Address(String token, String address, String landmark, String name, String mobile, int type) {
        this.token = token;
        this.address = address;
        this.landmark = landmark;
        this.name = name;
        this.mobile = mobile;
        this.type = type;
    }

    String getToken() {
        return token;
    }

    String getAddress() {
        return address;
    }

    String getLandmark() {
        // An empty landmark stays empty, so the edit form prefilled from this getter sends it back
        // unchanged. The list shows it as "N/A".
        return landmark;
    }

    String getName() {
        return name;
    }

    String getMobile() {
        return mobile;
    }

    int getType() {
        return type;
    }
}
