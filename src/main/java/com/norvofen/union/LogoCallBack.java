/*
 * Receives the drawable id and ARGB background from startLogo, then the signal to end.
 */
package com.norvofen.union;

public interface LogoCallBack {
	void showLogo(int imgId, int bgColor);

	void endLogo();
}
