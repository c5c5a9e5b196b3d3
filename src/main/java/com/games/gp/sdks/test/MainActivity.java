/*
 * Test screen whose buttons call the ad SDK: initialize, show a video, show an interstitial, and
 * run two readiness checks.
 */
package com.games.gp.sdks.test;

import android.view.View;

import com.games.gp.sdks.ad.AdSDKApi;

public class MainActivity extends BaseActivity {

	@Override
	protected void dealAddButtons() {
		addButton("初始化", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AdSDKApi.initAd(mContext, 5000, "");
			}
		});

		addButton("播放视频", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The video and interstitial buttons both call this method and differ only in the
				// first argument: -1 here and 1 below.
				AdSDKApi.ShowWithCallbackName(-1, "");
			}
		});

		addButton("播放插屏", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AdSDKApi.ShowWithCallbackName(1, "");
			}
		});

		addButton("是否有加载好的插屏", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The returned value is not used here.
				AdSDKApi.isAdReadyT(1, "");
			}
		});

		addButton("是否有加载好的视频", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AdSDKApi.isVideoReadyT("");
			}
		});
	}
}
