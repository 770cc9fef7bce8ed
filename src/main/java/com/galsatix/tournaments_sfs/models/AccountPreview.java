/*
 * One row of a ranking page, filled from a SmartFoxServer object whose id arrives under "user_id";
 * level and sub are not read here, and MagicPage sets them after this factory returns.
 */
package com.galsatix.tournaments_sfs.models;

import com.smartfoxserver.v2.entities.data.ISFSObject;

public class AccountPreview {
    public int id;
    public String username;
    public int score;
    public int place;
    public int level;
    public int sub;
    public String imagePreview;

    public static AccountPreview getAccountPreviewFromSFSObject(ISFSObject obj){
        AccountPreview a = new AccountPreview();
        a.id = obj.getInt("user_id");
        a.username = obj.getText("username");
        a.imagePreview = obj.getText("image_preview");
        a.score = obj.getInt("score");
        a.place = obj.getInt("place");
        return a;
    }
}
