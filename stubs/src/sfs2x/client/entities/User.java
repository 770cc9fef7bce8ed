// Stand-in for the SmartFox 2X client's user, as one client sees it.
package sfs2x.client.entities;

public class User {
    private final String name;
    private final boolean itMe;

    public User(String name, boolean itMe) {
        this.name = name;
        this.itMe = itMe;
    }

    public String getName() {
        return name;
    }

    public boolean isItMe() {
        return itMe;
    }
}
