/*
 * Holds one signed-in session as six immutable strings. SqLite builds it from the stored row in
 * getLogin and writes it back in login. SoftProtocol sends its sk and did values as request
 * headers.
 */
package fun.dalvelor.core;

/**
 * The stored session: the server's session key (sk) and device id (did), and the user's details.
 */
public class Login {
    private final String sk;
    private final String name;
    private final String photo;
    private final String number;
    private final String email;
    private final String did;

    public Login(String sk, String name, String photo, String number, String email, String did) {
        this.sk = sk;
        this.name = name;
        this.photo = photo;
        this.number = number;
        this.email = email;
        this.did = did;
    }

    public String getSk() {
        return sk;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    /**
     * This returns the field named number, which SqLite stores in its number column.
     */
    public String getMobile() {
        return number;
    }

    public String getEmail() {
        return email;
    }

    public String getDid() {
        return did;
    }
}
