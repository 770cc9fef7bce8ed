// Stand-in for the SmartFox 2X client's request to leave a room.
package sfs2x.client.requests;

import sfs2x.client.entities.Room;

public class LeaveRoomRequest implements IRequest {
    public final Room room;

    public LeaveRoomRequest(Room room) {
        this.room = room;
    }
}
