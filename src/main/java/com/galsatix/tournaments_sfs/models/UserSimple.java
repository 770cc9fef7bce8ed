/*
 * Minimal user record filled from a SmartFoxServer object, with a toString for logging that
 * shortens the image preview.
 */
package com.galsatix.tournaments_sfs.models;

import com.smartfoxserver.v2.entities.data.ISFSObject;

public class UserSimple {
    public int id;
    public String username;
    public String imagePreview;
    public String imageUrl;
    public int version = 1;

    public static UserSimple getUserSimpleFromSFSObject(ISFSObject obj){
        UserSimple a = new UserSimple();
        a.id = obj.getInt("id");
        a.username = obj.getText("username");
        a.imagePreview = obj.getText("image_preview");
        a.imageUrl = obj.getText("image_path");
        // version stays 1 unless the key is present.
        if (obj.containsKey("version")) {
            a.version = obj.getInt("version");
        }
        return a;
    }

    @Override
    public String toString() {
        // Previews of 10 or more characters are cut to their first 8, so a 12-character preview
        // shows 8 while a 9-character one shows whole; null prints as "null".
        return "UserSimple{" +
                "id=" + id +
                ", username='" + username + '\'' +
                ", imagePreview='" + (imagePreview != null && imagePreview.length()>=10 ? imagePreview.substring(0, 8) : imagePreview) + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", version=" + version +
                '}';
    }
}
