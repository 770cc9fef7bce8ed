/*
 * Holds one page of a tournament leaderboard with paging markers next and prev.
 * tournamentPageFromSFSObj reads the markers and the "results" rows into AccountPreview entries,
 * and toJson writes them out, omitting markers that are negative.
 */
package com.galsatix.tournaments_sfs.models;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TournamentPage {
    public int next;
    public int prev;
    public List<AccountPreview> list;

    public TournamentPage() {
        list = new ArrayList<>();
    }

    /**
     * next and prev use -1 for an absent key and 0 for a key with a null value; toJson writes only
     * values of 0 or more.
     */
    public static TournamentPage tournamentPageFromSFSObj(ISFSObject obj){
        TournamentPage page = new TournamentPage();
        if (obj.containsKey("next")) {
            Integer next = obj.getInt("next");
            page.next = next != null? next : 0;
        } else {
            page.next = -1;
        }
        if (obj.containsKey("prev")) {
            Integer prev = obj.getInt("prev");
            page.prev = prev != null? prev : 0;
        } else {
            page.prev = -1;
        }

        // "results" must be present; each row keeps only the fields AccountPreview reads, so level
        // and sub stay 0.
        SFSArray accounts = (SFSArray) obj.getSFSArray("results");
        for (int i=0; i<accounts.size(); ++i){
            ISFSObject accountSFSObject = accounts.getSFSObject(i);
            AccountPreview a = AccountPreview.getAccountPreviewFromSFSObject(accountSFSObject);
            page.list.add(a);
        }
        return page;
    }

    public List<AccountPreview> getList() {
        return list;
    }

    /**
     * Compares only with 0, the value stored for a key sent with a null value.
     */
    public boolean hasNext() {
        return next != 0;
    }

    public int getNext() {
        return next;
    }

    public int getPrev() {
        return prev;
    }

    /**
     * The markers are written before the loop, so changes to prev made inside it show up only in
     * later calls and in getPrev, not in this output.
     */
    public String toJson() {
        JSONObject jsObject = new JSONObject();
        try {
            if (next>=0) jsObject.put("next", next);
            if (prev>=0) jsObject.put("prev", prev);

            JSONArray jsaResult = new JSONArray();
            for (AccountPreview a: getList()) {
                JSONObject ja = new JSONObject();
                ja.put("image", a.imagePreview != null ? a.imagePreview : "");
                ja.put("score", a.score);
                ja.put("place", a.place);
                ja.put("name", a.username);
                // Lowers prev to the smallest place among the rows; for example, prev 40 with rows
                // at places 31 to 40 ends as 31.
                if (a.place<prev) prev = a.place;
                jsaResult.put(ja);
            }
            jsObject.put("result", jsaResult);
            return jsObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void sort() {
    }
}
