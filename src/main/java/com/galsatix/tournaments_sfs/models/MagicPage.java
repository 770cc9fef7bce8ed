/*
 * Parses a magic-event ranking page from a SmartFoxServer object and writes it back as JSON.
 * magicPageFromSFSObj fills the scalar fields and turns every entry of the "results" array into an
 * AccountPreview with level and sub added. toJson then emits those fields and the list under
 * renamed keys.
 */
package com.galsatix.tournaments_sfs.models;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagicPage {
    private int magicId;
    private int seed;
    private String lastUserName;
    private String lastUserImagePreview;
    private int lastUserLevel;
    private int lastUserScore;
    private int lastUserSub;
    private int selfUserId;
    private int endTime;
    private int secToEnd;
    private List<AccountPreview> list;

    public MagicPage() {
        list = new ArrayList<>();
    }

    /**
     * magic_id, seed and the "results" array are required; the other ints are read as Integer and
     * copied only when non-null, so a missing key keeps the field at 0.
     */
    public static MagicPage magicPageFromSFSObj(ISFSObject obj){
        MagicPage page = new MagicPage();
        page.magicId = obj.getInt("magic_id");
        page.seed = obj.getInt("seed");
        page.lastUserName = obj.getUtfString("last_user_name_win");
        page.lastUserImagePreview = obj.getUtfString("last_user_image_win");
        Integer num = obj.getInt("last_user_level_win");
        if (num != null) page.lastUserLevel = num;
        num = obj.getInt("selfUserId");
        if (num != null) page.selfUserId = num;
        num = obj.getInt("last_user_score_win");
        if (num != null) page.lastUserScore = num;
        num = obj.getInt("last_user_sub_win");
        if (num != null) page.lastUserSub = num;
        num = obj.getInt("endTime");
        if (num != null) page.endTime = num;
        num = obj.getInt("secToEnd");
        if (num != null) page.secToEnd = num;

        // The cast assumes the concrete SFSArray type; each entry must also carry int level and
        // sub, which AccountPreview's factory does not read.
        SFSArray accounts = (SFSArray) obj.getSFSArray("results");
        for (int i=0; i<accounts.size(); ++i){
            ISFSObject accountSFSObject = accounts.getSFSObject(i);
            AccountPreview a = AccountPreview.getAccountPreviewFromSFSObject(accountSFSObject);
            a.level = accountSFSObject.getInt("level");
            a.sub = accountSFSObject.getInt("sub");
            page.list.add(a);
        }
        return page;
    }

    public String toJson() {
        JSONObject jsObject = new JSONObject();
        try {
            jsObject.put("magicId", magicId);
            jsObject.put("seed", seed);
            jsObject.put("selfUserId", selfUserId);
            // The last-winner block is written only for a non-empty name, so a page with no
            // previous winner has no User* keys at all.
            if (lastUserName != null && !lastUserName.isEmpty()) {
                jsObject.put("UserName", lastUserName);
                jsObject.put("UserImagePreview", lastUserImagePreview);
                jsObject.put("UserLevel", lastUserLevel);
                jsObject.put("UserScore", lastUserScore);
                jsObject.put("UserSub", lastUserSub);
            }
            // endTime is sent as a string while secToEnd stays a number; a null image preview
            // becomes "" so the image field is always present.
            jsObject.put("endTime", String.valueOf(endTime));
            jsObject.put("secToEnd", secToEnd);

            JSONArray jsaResult = new JSONArray();
            for (AccountPreview a: list) {
                JSONObject ja = new JSONObject();
                ja.put("id", a.id);
                ja.put("image", a.imagePreview != null ? a.imagePreview : "");
                ja.put("score", a.score);
                ja.put("place", a.place);
                ja.put("name", a.username);
                ja.put("level", a.level);
                ja.put("sub", a.sub);
                jsaResult.put(ja);
            }
            jsObject.put("result", jsaResult);
            return jsObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when a put throws JSONException, so callers must handle a null result.
        return null;
    }

    public int getMagicId() {
        return magicId;
    }
}
