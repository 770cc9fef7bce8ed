// Stand-in for the reward of a Yandex rewarded ad.
package com.yandex.mobile.ads.rewarded;

public class Reward {
}
