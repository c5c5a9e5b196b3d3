/*
 * Stand-in for Google's AdMob SDK (not rebuilt here): the reward handed to onRewarded.
 */
package com.google.android.gms.ads.reward;

public class RewardItem {
}
