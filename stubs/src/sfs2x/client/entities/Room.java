// Stand-in for the SmartFox 2X client's room: its name and the clients in it.
package sfs2x.client.entities;

import java.util.ArrayList;
import java.util.List;

import sfs2x.client.SmartFox;

/**
 * The library's Room is an interface whose members are User objects, not SmartFox clients.
 */
public class Room {
    private final String name;
    public final List<SmartFox> users = new ArrayList<>();

    public Room(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getUserCount() {
        return users.size();
    }
}
