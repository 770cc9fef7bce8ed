/*
 * Builds a player record from a SmartFoxServer object and serializes part of it to a JSON string.
 * getAccountFromSFSObject is the only shown code that fills the fields, and toJson reads a subset
 * of them back.
 */
package com.galsatix.tournaments_sfs.models;

import com.galsatix.tournaments_sfs.utils.Utils;
import com.smartfoxserver.v2.entities.data.ISFSObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {
    public int id;
    public String username;
    public String imagePreview;
    public String imageUrl;
    public int win;
    public int loss;
    public int score;
    public int place;
    public int reward;
    public Integer leage;

    /**
     * The int keys id, win, loss, score, place and reward are unboxed at once, so each must be
     * present; only "leage" is optional and leaves the field null when absent.
     */
    public static Account getAccountFromSFSObject(ISFSObject obj){
        Account a = new Account();
        a.id = obj.getInt("id");
        a.username = obj.getText("username");
        a.imagePreview = obj.getText("image_preview");
        a.imageUrl = Utils.getImageUrl(obj.getText("image_path"));
        a.win = obj.getInt("win");
        a.loss = obj.getInt("loss");
        a.score = obj.getInt("score");
        a.place = obj.getInt("place");
        a.reward = obj.getInt("reward");
        if (obj.containsKey("leage")) {
            a.leage = obj.getInt("leage");
        }
        return a;
    }

    /**
     * Writes the id as a string under "google_api" and leaves out the images, reward and leage;
     * returns null if a put fails.
     */
    public String toJson() {
        JSONObject jsObject = new JSONObject();
        try {
            jsObject.put("google_api", ""+id);
            jsObject.put("name", username);
            jsObject.put("win", win);
            jsObject.put("loss", loss);
            jsObject.put("score", score);
            jsObject.put("place", place);
            return jsObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
