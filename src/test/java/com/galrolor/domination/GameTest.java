/*
 * Robolectric tests for the game's PermissionActivity gate and MainActivity. Before each test
 * StubServer is started through Host, and game() builds MainActivity and records its head folder.
 * The tests act as the launcher, the Unity engine and the outside screens, and feed results back
 * through receiveResult. Helpers read the next started intent, answer the camera permission with a
 * refusal, write a picture or non-image bytes to a URI, and look in the UnityPlayer log for
 * OnTakePicture messages. The checks cover dialog texts, intents and output paths, what reaches
 * Unity, and device readings under set memory and storage figures.
 */
package com.galrolor.domination;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import host.AppRunner;
import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The game shell's features other than analytics, as the launcher and the Unity engine drive it. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
    /**
     * Filled by game(); head is the files/head folder that the tests pass to the game as its
     * picture cache path.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity game;
    private String head;

    @Before
    public void startServer() {
        // Runs before every test, so the server is up before any activity starts and sends
        // requests.
        Host.server();
    }

    private MainActivity game() {
        // setup runs create, start and resume, so the game's startup work has begun when this
        // returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        game = controller.get();
        head = new File(game.getFilesDir(), "head").getPath();
        return game;
    }

    private Intent started(Activity activity, String action) {
        // Consumes the next started intent, so a second call sees the one started after it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }

    private static String entered(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static AlertDialog refuse(PermissionActivity gate) {
        // Delivers the result directly to the gate; the dialog it raises is fetched as the latest
        // AlertDialog.
        gate.onRequestPermissionsResult(1001, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void write(Uri uri, boolean picture) throws Exception {
        File file = new File(uri.getPath());
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // Writes a real 40 by 30 JPEG when picture is true; otherwise writes text bytes that no
        // image decoder reads, for the cases that must send null.
        if (picture) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } else {
            out.write("no picture".getBytes());
        }
        out.close();
    }

    private static boolean toUnity(String param) {
        // True when the UnityPlayer log holds the game's OnTakePicture message to SDKLinkUI with
        // exactly this parameter.
        return Host.logged("UnityPlayer", "UnitySendMessage(SDKLinkUI, OnTakePicture, " + param + ")");
    }

    /** Answers the crop the game asked for with a picture (or not) at its output, and no Intent. */
    private void crop(Uri from, boolean picture) throws Exception {
        Intent crop = started(game, "com.android.camera.action.CROP");
        assertEquals(from, crop.getData());
        // The file goes wherever the crop's own output extra points, so the test follows the path
        // the game chose.
        write((Uri) crop.getParcelableExtra("output"), picture);
        shadowOf(game).receiveResult(crop, Activity.RESULT_OK, null);
    }

    @Test
    public void gateEntersTheGameAndARefusalEndsTheApp() throws Exception {
        PermissionActivity gate = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // Right after setup the gate has already finished and started MainActivity.
        assertTrue(gate.isFinishing());
        assertEquals(MainActivity.class.getName(), entered(gate));
        game();

        // The refusal reaches the gate after it has finished, and it still raises the dialog with
        // both buttons.
        AlertDialog dialog = refuse(gate);
        assertEquals("游戏需要的权限未开启，请在设置中开启后再进入游戏", shadowOf(dialog).getMessage().toString());
        assertEquals("去设置", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The negative button must try to end the process, and the game activity must be finishing
        // as well.
        assertTrue(Host.exits(() -> dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()));
        assertTrue(game.isFinishing());
    }

    @Test
    public void gateSendsARefusalToTheAppSettingsAndEntersOnReturn() throws Exception {
        PermissionActivity gate = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        entered(gate);
        refuse(gate).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = started(gate, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals("package:com.galrolor.domination", settings.getDataString());
        // Even a cancelled return from the settings screen enters the game.
        shadowOf(gate).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(MainActivity.class.getName(), entered(gate));
    }

    @Test
    public void sdkInitAnswersUnityAndTheBackKeyAsksToQuit() throws Exception {
        game();
        // The init answer comes asynchronously, so Host.until polls for it; the back key's answer
        // is checked at once and must not finish the game.
        assertTrue(Host.until(() -> Host.logged("UnityPlayer", "UnitySendMessage(SDKInitCallback, OnSDKCallBack, {\"code\":100,")));
        game.onBackPressed();
        assertTrue(Host.logged("UnityPlayer", "UnitySendMessage(SDKInitCallback, OnSDKCallBack, {\"code\":133,"));
        assertFalse(game.isFinishing());
    }

    @Test
    public void startingTheGameReportsTheDeviceLoad() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // StubServer reports each request it gets on System.out, so output is captured; it is
        // restored in finally so later tests print normally.
        System.setOut(new PrintStream(seen, true));
        try {
            game();
            assertTrue(Host.until(() -> seen.toString().contains("stub server: api.example /snc/v1/systemTool/deviceLoadStep" + System.lineSeparator())));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void headDialogOffersCameraAndAlbum() {
        game();
        // MSG_QUERY must open no dialog; only MSG_OPEN_HEAD_DIALOG opens the source chooser.
        game.mGameUIHandler.sendEmptyMessage(MainActivity.MSG_QUERY);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        game.mGameUIHandler.sendEmptyMessage(MainActivity.MSG_OPEN_HEAD_DIALOG);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("照片来源", dialog.getTitle().toString());
        assertArrayEquals(new CharSequence[] {"拍照", "相册"}, dialog.getItems());
        // Setting the cache path before the camera item is clicked makes the capture output land
        // under head.
        game.OpenImgFileDialog(head);
        dialog.clickOnItem(0);
        Intent camera = started(game, MediaStore.ACTION_IMAGE_CAPTURE);
        assertEquals(head + "/kartImage.jpg", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    @Test
    public void cameraPictureIsCroppedIntoClipJpgForUnity() throws Exception {
        game().CallOpenCamera(head);
        Intent camera = started(game, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(head + "/kartImage.jpg", shot.getPath());
        // The test plays the camera app by writing a JPEG where the game asked for it.
        write(shot, true);
        shadowOf(game).receiveResult(camera, Activity.RESULT_OK, null);
        // A readable crop result reaches Unity as clip.jpg, and the file in head must decode as an
        // image.
        crop(shot, true);
        assertTrue(toUnity("clip.jpg"));
        byte[] clip = Files.readAllBytes(new File(head, "clip.jpg").toPath());
        assertNotNull(BitmapFactory.decodeByteArray(clip, 0, clip.length));
    }

    @Test
    public void galleryPickIsCroppedAndAnUnreadableCropSendsNull() throws Exception {
        game().CallChoosePhonePhoto(head);
        Intent pick = started(game, Intent.ACTION_PICK);
        assertEquals("image/*", pick.getType());
        // The picked picture sits in the cache folder, and its file URI comes back as the pick
        // result's data.
        Uri picked = Uri.fromFile(new File(game.getCacheDir(), "gallery.jpg"));
        write(picked, true);
        shadowOf(game).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The crop output holds no image, so Unity receives null.
        crop(picked, false);
        assertTrue(toUnity("null"));
    }

    @Test
    public void cameraCancelledTellsNothingAndNoPictureSendsNull() throws Exception {
        game().CallOpenCamera(head);
        Intent camera = started(game, MediaStore.ACTION_IMAGE_CAPTURE);
        // A cancelled camera sends nothing to Unity. RESULT_OK with no picture file sends null and
        // starts no crop.
        shadowOf(game).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertFalse(Host.logged("UnityPlayer", "OnTakePicture"));
        shadowOf(game).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(toUnity("null"));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void voicePermissionIsAskedForAndARefusalShowsTheTip() {
        game();
        assertFalse(game.isVoicePermission());
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        String tip = "没有录音权限，请在设置中开启";
        // A grant shows no tip and a denial does. isVoicePermission turns true only once the
        // shadow application grants RECORD_AUDIO, not through these callbacks.
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(ShadowToast.showedToast(tip));
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.showedToast(tip));
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(game.isVoicePermission());
    }

    @Test
    public void deviceIdMemoryAndFreeSpaceAsUnityReadsThem() {
        game();
        String id = game.getDeviceID();
        // The id must be a well-formed UUID, must differ from that fixed value, and must stay the
        // same across calls.
        assertEquals(id, UUID.fromString(id).toString());
        assertNotEquals("00000000-0000-0000-ffff-000000000000", id);
        assertEquals(id, game.getDeviceID());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 900 << 20 and 216 << 20 are 900 and 216 MiB. getAppMemoryInfo prints them in MiB as 900
        // and 216, while GetAvailMemory returns bytes, 943718400.
        memory.availMem = 900L << 20;
        memory.threshold = 216L << 20;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        String info = game.getAppMemoryInfo();
        assertTrue(info, info.matches("\\[System Memory Info\\]TotalPss=\\d+;AwailMem=900;IsLowMem=false;Threshold=216;"));
        assertEquals(String.valueOf(900L << 20), Utils.GetAvailMemory(game));

        // The arguments are block count, free blocks and available blocks. With ShadowStatFs'
        // block size of 4096 bytes, 262144 available blocks make 1073741824 bytes, which
        // getSDAvailableSize reports as 1024, that is MiB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 300000, 262144, 262144);
        assertEquals(1024, game.getSDAvailableSize());
    }

    @Test
    public void utilsReadMemoryCpuAppsMarketAndPaths() {
        game();
        long total = Long.parseLong(Utils.GetTotalMemory(game));
        assertTrue(total > 0 && total % 1024 == 0);
        assertEquals("N/A", Utils.GetMaxCpuFreq());
        assertTrue(Utils.IsHaveApp(game, "com.galrolor.domination"));
        assertFalse(Utils.IsHaveApp(game, "com.example.none"));

        Utils.OpenMarket(game, "com.example.other");
        // OpenMarket starts an ACTION_VIEW for a market: URI naming the given package.
        assertEquals("market://details?id=com.example.other", started(game, Intent.ACTION_VIEW).getDataString());

        assertEquals(Environment.getDataDirectory() + "/data/com.galrolor.domination/files", Utils.persistentDataPath(game));
        // With AppPath cleared, persistentDataPath() is null until OpenImgFileDialog sets it to
        // head and creates that folder.
        Utils.AppPath = "";
        assertNull(Utils.persistentDataPath());
        game.OpenImgFileDialog(head);
        assertEquals(head, Utils.persistentDataPath());
        assertTrue(new File(head).isDirectory());
    }

    @Test
    public void cachePathSurvivesRecreation() {
        game();
        game.CallOpenCamera(head);
        // CallOpenCamera(head) has set the path, and OpenImgFileDialog with an empty string runs
        // before the state is saved. After AppPath is cleared, restoring from the Bundle must
        // bring head back.
        game.OpenImgFileDialog("");
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        Utils.AppPath = "";
        Robolectric.buildActivity(MainActivity.class).setup(state);
        assertEquals(head, Utils.AppPath);
    }
}
