/*
 * Splash screen that hands itself to the SDK's startLogo and reacts through its callback. The
 * callback first draws the supplied logo, then moves on to MainActivity.
 */
package com.norvofen.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norvofen.union.LogoCallBack;
import com.norvofen.union.Norvofen;

public class LogoActivity extends Activity {

	private Activity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;

		Norvofen.getInstance().startLogo(mActivity, new LogoCallBack() {

			@Override
			public void showLogo(int imgId, int bgColor) {
				ImageView imgView = new ImageView(mActivity);
				imgView.setImageResource(imgId);

				// The image is clickable, so taps land on the logo instead of passing through to
				// views underneath.
				imgView.setClickable(true);
				imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				RelativeLayout layout = new RelativeLayout(mActivity);
				layout.setBackgroundColor(bgColor);
				RelativeLayout.LayoutParams laParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				laParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				layout.addView(imgView, laParams);
				RelativeLayout.LayoutParams laParamsTotal = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				// addContentView layers the full-screen overlay on top of any existing content
				// rather than replacing it.
				mActivity.addContentView(layout, laParamsTotal);
			}

			@Override
			public void endLogo() {
				Intent intent = new Intent(mActivity, MainActivity.class);
				mActivity.startActivity(intent);
				// finish removes the splash from the back stack, so pressing Back in MainActivity
				// does not return here.
				mActivity.finish();
			}

		});
	}

}
