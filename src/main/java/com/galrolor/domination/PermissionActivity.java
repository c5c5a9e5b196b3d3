/*
 * Launch gate that checks the app's runtime permissions and starts MainActivity only once all of
 * them are granted. onCreate registers with NetGameApp and calls requestPermission, which asks for
 * the missing permissions in one system prompt. Any permission refused there brings up a dialog
 * that either opens the app's settings page or exits the app through NetGameApp. Coming back from
 * settings runs the check again, so the loop ends either in enterGame or in exit.
 */
package com.galrolor.domination;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends Activity {
    private static final String TAG = "PermissionActivity";
    /**
     * Static reference set in onCreate; onDestroy does not clear it.
     */
    public static PermissionActivity currentActivity = null;

    /**
     * With no entries, the check finds nothing to request and the activity moves straight to
     * enterGame.
     */
    private String[] permissions = new String[]{};
    /**
     * Static, so it is shared across instances; it is cleared at the start of each check and each
     * result, then holds the permissions still missing.
     */
    private static List<String> ungetPermissionsList = new ArrayList<String>();

    /**
     * Request codes that tell the permission prompt's result apart from the return from the
     * settings page.
     */
    private static final int LT_REQUEST_PERMISSIONS = 1001;
    private static final int LT_BACK_FROM_SETTING = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        currentActivity = this;
        super.onCreate(savedInstanceState);
        NetGameApp.getInstance().addActivity(currentActivity);
        Log.e(TAG, "onCreate Call");
        requestPermission();
    }
    @Override
    protected void onDestroy() {
        // Unregisters from NetGameApp, pairing with the addActivity call in onCreate.
        NetGameApp.getInstance().delActivity(this);
        super.onDestroy();
    }
    /**
     * 请求权限
     */
    private void requestPermission() {
        requestPermission(permissions);
    }
    /**
     * 请求权限
     */
    private void requestPermission(String[] permissions) {
        ungetPermissionsList.clear();
        for (int i = 0; i < permissions.length; i++) {
            //判断权限是否已经授予
            if (ActivityCompat.checkSelfPermission(this, PermissionActivity.this.permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                //若没有授权，加入请求列表
                ungetPermissionsList.add(permissions[i]);
            }
        }
        //请求权限列表不为空，则请求权限
        if (!ungetPermissionsList.isEmpty() && ungetPermissionsList.size() > 0) {
            // 一键请求权限
            ActivityCompat.requestPermissions(this, ungetPermissionsList.toArray(new String[ungetPermissionsList.size()]),
                    LT_REQUEST_PERMISSIONS);
        } else {
            //无需请求权限
            Log.i(TAG, "Get all permissions");
            enterGame();
        }
    }
    /**
     * 返回到请求权限结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == LT_REQUEST_PERMISSIONS) {
            //返回权限请求结果，保存被拒绝的权限
            ungetPermissionsList.clear();
            // grantResults and permissions are parallel arrays; an empty grantResults leaves the
            // list empty and leads to enterGame.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ungetPermissionsList.add(permissions[i]);
                }
            }
            //有被拒绝的权限，弹出对话框
            if (!ungetPermissionsList.isEmpty() && ungetPermissionsList.size() > 0) {
                showPermissionDialog();
            } else {
                //无拒绝的权限，即取得所有权限
                enterGame();
            }
        }
    }
    //弹出权限提示框
    private void showPermissionDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // GetStringById returns a resource id, which this setMessage overload resolves to the
        // text.
        builder.setMessage(Utils.GetStringById(this, "start_permission_message"));
        builder.setPositiveButton(Utils.GetStringById(this, "start_permission_ok_button"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //手动显示权限请求界面
                Uri packageURI = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                Log.e(TAG, "GOTO");
                // Started for a result so that onActivityResult, seeing LT_BACK_FROM_SETTING,
                // rechecks whatever the user changed.
                startActivityForResult(intent, LT_BACK_FROM_SETTING);
            }
        });
        builder.setNegativeButton(Utils.GetStringById(this, "start_permission_cancel_button"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //某些权限被拒，退出游戏
                NetGameApp.getInstance().finishApp();
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //返回请求结果
        if (requestCode == LT_BACK_FROM_SETTING) {
            Log.e(TAG, "onActivityResult Call");
            // resultCode is ignored; the recheck relies only on the current permission state.
            requestPermission();
            return;
        }
    }

    private void enterGame() {
        // Ends this activity, so going back from MainActivity does not return to the permission
        // gate.
        finish();
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(),MainActivity.class);
        startActivity(intent);
    }
}
