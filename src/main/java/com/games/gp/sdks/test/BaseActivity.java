/*
 * Base screen that builds a scrolling vertical list of buttons in code. Subclasses fill it by
 * calling addButton from dealAddButtons, which runs during onCreate.
 */
package com.games.gp.sdks.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public abstract class BaseActivity extends Activity {
	protected LinearLayout content = null;
	LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	protected Activity mContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mContext must be set before init, because init creates every view with it.
		mContext = this;
		init();
	}

	private ScrollView root = null;

	private void init() {
		LinearLayout viewRoot = new LinearLayout(mContext);
		viewRoot.setOrientation(LinearLayout.VERTICAL);
		root = new ScrollView(mContext);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A weight of 1 lets the scroll view take the remaining height of the vertical root.
		param.weight = 1;
		root.setLayoutParams(param);

		FrameLayout.LayoutParams c_param = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		content = new LinearLayout(mContext);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setLayoutParams(c_param);

		// Runs after content exists but before it is attached; a call to addButton earlier than
		// this would hit a null content.
		dealAddButtons();

		root.addView(content);

		viewRoot.addView(root);

		setContentView(viewRoot);
	}

	protected Button addButton(String label, View.OnClickListener l) {
		Button b = new Button(this);
		b.setText(label);
		// Uses the field param (full width, wrapped height), not the weighted local one from init.
		b.setLayoutParams(param);
		b.setOnClickListener(l);
		content.addView(b);
		return b;
	}

	protected abstract void dealAddButtons();
}
