// Stand-in for Amazon Publisher Services' AdMob custom event (the adapter class the extras are for).
package com.amazon.admob_adapter;

public class APSAdMobCustomEvent {
}
