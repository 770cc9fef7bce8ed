/*
 * Holds one leaderboard entry (account key, name, score, win and loss counts, image path and
 * place) and builds it from server JSON, from a JSON array, or with starting values for a new or
 * blank user.
 */
package com.galsatix.ratings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Card {

	public String googleApi;
	public String name;
	public int score;
	public int win;
	public int loss;
	public String img;
	public int place;
	
	
	public static Card getCardFromJSON( JSONObject json ) throws JSONException {
		Card c = new Card();
		c.googleApi = json.getString("google_api");
		c.name = json.getString("name");
		c.score = json.getInt("score");
		c.win = json.getInt("win");
		c.loss = json.getInt("loss");
		c.img = json.getString("image");
		
		// Place is optional in the JSON; when it is absent or not an integer, -1 marks it as
		// unknown.
		try {
			c.place = json.getInt("place");
		} catch (JSONException e) {
			c.place = -1;
		}
		
		
		return c;
	}
	
	/**
	 * Converts in array order; a malformed element throws, so no partial list is returned.
	 */
	public static List<Card> getCardFromArray( JSONArray arr ) throws JSONException {
		List<Card> list = new ArrayList<Card>();
		for (int i = 0; i < arr.length(); i++) {
			list.add( getCardFromJSON( arr.getJSONObject(i) ) );
		}
		return list;
	}
	
	
	public static Card newUser( String googleApi, String name, int score ) {
		
		Card c = new Card();
		c.googleApi = googleApi;
		c.name = name;
		c.score = score;
		c.img = null;
		c.win = 0;
		c.loss = 0;
		c.place = -1;
		
		return c;
	}

	/**
	 * Score and place are -1 here, and win and loss keep the int default of 0.
	 */
	public static Card empty() {
		Card c = new Card();
		c.googleApi = null;
		c.name = null;
		c.place = -1;
		c.score = -1;
		c.img = null;
		
		return c;
	}
	
	
	
	
}
