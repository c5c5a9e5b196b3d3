/*
 * Forwards each lifecycle callback to the SDK singleton after calling the framework's version, and
 * onResume also passes the activity itself. Norvofen.init must run before the first onStart,
 * because every forward calls the adapter that init creates.
 */
package com.norvofen.union;

import android.app.Activity;
import android.content.Intent;

/**
 * The game's activity base: it hands its lifecycle, results, new intents and the back key to the
 * SDK.
 */
public class GameMainActivity extends Activity {

	@Override
	protected void onStart() {
		super.onStart();
		Norvofen.getInstance().start();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Norvofen.getInstance().restart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Norvofen.getInstance().resume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Norvofen.getInstance().pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Norvofen.getInstance().stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Norvofen.getInstance().destroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Norvofen.getInstance().activityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Norvofen.getInstance().newIntent(intent);
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so back does not finish the activity unless the SDK's
		// handler does.
		Norvofen.getInstance().backPressed();
	}
}
