/*
 * Plays the engine's side of the game's MainActivity for Start's engine step. It sets Omniata's
 * prefix and uid, queues thirty analysis events, and prints the device values the engine reads. It
 * then opens the head dialog and the camera and gallery pickers. Between these stages it calls
 * Start.settle, so queued work, permission prompts and the screens the pickers start are handled
 * before the next call.
 */
package host;

import android.app.Activity;

import com.galrolor.domination.MainActivity;
import com.galrolor.domination.Omniata;

import java.io.File;

/**
 * Plays the Unity engine's part for the start's "engine" step, and no more: it calls the public
 * methods of the game's MainActivity that the engine calls.
 */
class UnityEngine {

    private final Start start;

    UnityEngine(Start start) {
        this.start = start;
    }

    void run(Activity activity) throws Exception {
        // Any other activity means the game screen has not been reached yet, so the step does
        // nothing.
        if (!(activity instanceof MainActivity)) {
            System.out.println("engine: the game's MainActivity is not showing: step skipped");
            return;
        }
        MainActivity game = (MainActivity) activity;
        Omniata omniata = game.GetOmniata();
        omniata.SetPrefixURLString("http://api.example/");
        omniata.SetUID(700001);
        // i % 3 != 0 marks battles 3, 6 and so on up to 30 as losses, which gives 20 wins and 10
        // losses.
        for (int i = 1; i <= 30; i++) {
            omniata.GetOneAnalysisEvent("{\"event\":\"battle_end\",\"battle\":" + i + ",\"win\":" + (i % 3 != 0) + "}");
        }
        System.out.println("engine: 30 analysis events for uid 700001 to http://api.example/");
        System.out.println("engine: getDeviceID() = " + game.getDeviceID());
        System.out.println("engine: getAppMemoryInfo() = " + game.getAppMemoryInfo());
        System.out.println("engine: getSDAvailableSize() = " + game.getSDAvailableSize());
        System.out.println("engine: isVoicePermission() = " + game.isVoicePermission());
        start.settle();
        // Read again after settle, so a permission request answered in between is reflected.
        System.out.println("engine: isVoicePermission() = " + game.isVoicePermission());
        game.mGameUIHandler.sendMessage(game.mGameUIHandler.obtainMessage(MainActivity.MSG_OPEN_HEAD_DIALOG));
        start.settle();
        // The same files/head folder that GameTest uses as the picture cache path.
        String cachePath = new File(game.getFilesDir(), "head").getPath();
        System.out.println("engine: CallOpenCamera(" + cachePath + ")");
        game.CallOpenCamera(cachePath);
        start.settle();
        System.out.println("engine: CallChoosePhonePhoto(" + cachePath + ")");
        game.CallChoosePhonePhoto(cachePath);
    }
}
