/*
 * Holds one tournament entrant's record and builds it three ways: parsed from a JSON object,
 * parsed element by element from a JSON array, or assembled from given values with zero wins and
 * losses. Every builder leaves place at -1 unless the JSON supplies it, and empty() also sets
 * score and tournamentID to -1.
 */
package com.galsatix.tournaments;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Card {
    public String uuid;
    public String name;
    public int score;
    public int win;
    public int loss;
    public int place;
    public String img;
    public int tournamentID;

    /**
     * Every key except place is required, so a missing or mistyped one throws JSONException; the
     * "image" key fills img.
     */
    static public Card getCardFromJSON(JSONObject json) throws JSONException {
        Card card = new Card();
        card.uuid = json.getString("uuid");
        card.name = json.getString("name");
        card.score = json.getInt("score");
        card.win = json.getInt("win");
        card.loss = json.getInt("loss");
        card.img = json.getString("image");
        card.tournamentID = json.getInt("tournament_id");
        // Place is optional: when getInt fails for a missing or non-numeric value the parse
        // carries on with -1 instead of throwing.
        try {
            card.place = json.getInt("place");
        } catch (JSONException e) {
            card.place = -1;
        }
        return card;
    }

    static public List<Card> getCardFromArray(JSONArray jsonList) throws JSONException {
        List<Card> cardList = new ArrayList<Card>();
        // One bad element throws and discards the whole list; no element is skipped.
        for (int i = 0; i < jsonList.length(); i++) {
            Card card = getCardFromJSON(jsonList.getJSONObject(i));
            cardList.add(card);
        }
        return cardList;
    }

    public static Card newCard(String uuid, String name, String img, int score, int tournament_ID) {
        Card card = new Card();
        card.uuid = uuid;
        card.name = name;
        card.score = score;
        card.img = img;
        card.win = 0;
        card.loss = 0;
        card.place = -1;
        card.tournamentID = tournament_ID;
        return card;
    }

    /**
     * Win and loss keep their Java default of 0 here.
     */
    public static Card empty() {
        Card card = new Card();
        card.uuid = null;
        card.name = null;
        card.place = -1;
        card.score = -1;
        card.img = null;
        card.tournamentID = -1;
        return card;
    }

}
