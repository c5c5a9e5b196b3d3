/*
 * Hosts the game inside the Unity-based GameMainActivity and answers its native requests: a device
 * ID, free storage, memory figures and the microphone permission. onCreate starts a background
 * thread that posts a device report, initialises the Norvofen SDK, registers with NetGameApp and
 * obtains the shared Omniata, which onPause and onResume then forward to. Picking a head picture
 * runs as a chain of activity results: camera or gallery, then a crop activity, then a PNG written
 * to clip.jpg. Each outcome reaches Unity through SendMessage("OnTakePicture"), with null marking
 * failure. The chosen cache path lives in Utils.AppPath and is carried across recreation through
 * the saved instance state.
 */
package com.galrolor.domination;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.norvofen.union.GameMainActivity;
import com.norvofen.union.NorvofenUnity;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends GameMainActivity {

	public static final int RC_REQUEST = 10001;
	/**
	 * Request codes for startActivityForResult; onPictureActivityResultOk switches on them to run
	 * camera or gallery into crop, then crop into clip.jpg.
	 */
	public static final int TAKE_PICTURE = 10002;
	public static final int CHOOSE_PICTURE = 10003;
	public static final int CLIP_PICTURE = 10004;
	/**
	 * GameObject that SendMessage addresses, so a Unity object with this name must be in the scene
	 * to receive OnTakePicture.
	 */
	public final String UNITY_OBJ_NAME = "SDKLinkUI";

	public static final String TAG = "com.yu.warofempire";
	private static final int RECORD_PERMISSION_REQUEST_CODE= 20001;

	/**
	 * Crop output location, set by ClipPicture and read back when CLIP_PICTURE returns, so both
	 * steps must happen in the same activity instance.
	 */
	private Uri uritempFile;

	private String[] recordPermissions = {
			Manifest.permission.RECORD_AUDIO
	};

	private Omniata mOmniate;
	private ActivityManager activityManager;

	/**
	 * Of these codes, mGameUIHandler reacts only to MSG_OPEN_HEAD_DIALOG.
	 */
	public static final int MSG_QUERY 				= 101;
	public static final int MSG_CONSUMER 			= 102;
	public static final int MSG_OPEN_HEAD_DIALOG 	= 201;

	// 收到打开头像选择框的消息时弹出图片来源选择
	public Handler mGameUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is created while the activity is constructed, so it binds to the main
			// looper and the dialog is shown on the UI thread; any other what value is ignored.
			if (msg.what == MSG_OPEN_HEAD_DIALOG) {
				showPicturePicker();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Kept for getAppMemoryInfo, which reads system memory through it.
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// runPost sends the report on its own thread; network calls may not run on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				runPost();
			}
		}).start();

		super.onCreate(savedInstanceState);
		NorvofenUnity.init(this, true, true, "SDKInitCallback");

		// Paired with delActivity in onDestroy, so NetGameApp.finishApp only finishes activities
		// that are still alive.
		NetGameApp.getInstance().addActivity(this);
		Log.e("J.DOE", "Prepare to check permission");
		
		// Init hands back the process-wide Omniata and restarts its buffer and send thread.
		mOmniate = Omniata.Init(this);

		Log.e(TAG ,"Reset create activity");
	}

	@Override
	protected void onDestroy() {
		NetGameApp.getInstance().delActivity(this);
		super.onDestroy();
	}

	/**
	 * check free space on the data partition
	 * @return free space size in MB
	 */
	public int getSDAvailableSize()
	{
		String dirPath = Environment.getDataDirectory().getAbsolutePath();
		// Available bytes are reduced to whole MB by integer division; for example 1,000,000
		// blocks of 4096 bytes is 4,096,000,000 bytes, which gives 3906.
		long blockSize = getAvailSpace(dirPath) / 1024 / 1024;
		return (int)blockSize;
	}

	private long getAvailSpace(String filePath)
	{
		StatFs stat = new StatFs(filePath);
		// Both counts are held as long before multiplying, so free space above 2 GB does not
		// overflow.
		long blockSize = stat.getBlockSize();
		long blocks = stat.getAvailableBlocks();

		return (blocks * blockSize);
	}

	/**
	 * get imei
	 * @return imei string
	 */
	private String getImei(){
		TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		String imei="";
		// Without READ_PHONE_STATE this returns an empty string and the TelephonyManager is never
		// queried.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
		{
			imei = tm.getDeviceId();
		}

		return imei;
	}

	private String getUuid(){
		// Returned unchanged when any step throws, so callers always receive a UUID-formatted
		// string.
		String m_szUniqueID="00000000-0000-0000-ffff-000000000000";
		try {
			TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

			// 得到设备的ID号
			String m_szImei = "" + getImei();

			// 得到手机的序列号
			String m_szSim="";
			// Without READ_PHONE_STATE both the SIM serial and the IMEI stay empty, so the
			// generated ID then varies only with ANDROID_ID.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
			{
				m_szSim += tm.getSimSerialNumber();
			}

			// 获得ANDROID_ID的值
			String m_szAndroidId = "" + Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

			// 产生唯一的DeviceID
			UUID uuid = new UUID(m_szAndroidId.hashCode(), m_szImei.hashCode() << 32 | m_szSim.hashCode());

			// 返回唯一的ID
			m_szUniqueID = uuid.toString();

			// ANDROID_ID's hash fills the UUID's high 64 bits and the IMEI and SIM hashes fill the
			// low 64 bits, so the same inputs yield the same ID on every launch.
			return m_szUniqueID;
		}
		catch (Exception e)
		{
			// failed to generate UUID, then return default
			return m_szUniqueID;
		}
	}

	/**
	 * get uuid with imei + simcode + androidId
	 * @return string type of uuid
	 */
	public String getDeviceID(){
		// runPost also reports this value as its deviceid field.
		return getUuid();
	}

	/**
	 * get memory Info
	 * @return memory Info
	 */
	public String getAppMemoryInfo(){
		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(outInfo);
		long availMem = outInfo.availMem / (1024*1024);  //System Availe memory in MB
		boolean isMemLow = outInfo.lowMemory;
		long Threshold = outInfo.threshold / (1024*1024);

		Debug.MemoryInfo debugInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(debugInfo);
		// getTotalPss reports KB, so dividing by 1024 gives MB to match the other figures, which
		// are converted from bytes.
		int totalPss = debugInfo.getTotalPss() / 1024;

		// Produces one line such as "[System Memory
		// Info]TotalPss=120;AwailMem=900;IsLowMem=false;Threshold=200;", all figures in MB.
		StringBuilder builder = new StringBuilder();
		builder.append("[System Memory Info]");
		builder.append("TotalPss=" + totalPss);
		builder.append(";");
		builder.append("AwailMem="+availMem);
		builder.append(";");
		builder.append("IsLowMem="+isMemLow);
		builder.append(";");
		builder.append("Threshold="+Threshold);
		builder.append(";");

		return builder.toString();
	}

	/**
	 * isVoicePermission
	 * @return true if the app has a permission to use voice, otherwise false
	 */
	public boolean isVoicePermission(){
		// Like isHasPermission, this can start a permission request or show a toast as a side
		// effect.
		return isHasPermission();
	}

	/**
	 * 判断是否具有开启语音的权限
	 * @return true表示打开，否则没有话筒权限
	 */
	public boolean isHasPermission(){
		boolean bRet= false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int audio = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
			if (audio !=PackageManager.PERMISSION_GRANTED){
				// The request is asynchronous: this call returns false at once, and the user's
				// answer arrives later in onRequestPermissionsResult, so the caller has to ask
				// again after granting.
				ActivityCompat.requestPermissions(this, recordPermissions, RECORD_PERMISSION_REQUEST_CODE);
				bRet = false;
			}else{
				bRet=true;
			}
		}else {
			// Before Android M no runtime grant exists, so CheckAudioPermission makes the decision
			// and a refusal shows the tip immediately.
			bRet = CheckAudioPermission.isHasPermission(this);
			if (!bRet){
				ShowNoRecordPermissionTip();
			}
		}
		return bRet;
	}

	/**
	 * 权限回调
	 * @param requestCode 请求码
	 * @param permissions 权限列表
	 * @param grantResults 结果列表
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode){
			case RECORD_PERMISSION_REQUEST_CODE:
			{
				// An empty grantResults array, as given when the request is cancelled, leaves this
				// true, so no tip is shown.
				boolean bAllGranted = true;
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						bAllGranted = false;
						break;
					}
				}
				if (!bAllGranted){
					ShowNoRecordPermissionTip();
				}

				break;
			}
		}
	}

	private void ShowNoRecordPermissionTip(){
		// The tip text is fetched by resource name through Utils rather than by resource ID.
		Toast toast = Toast.makeText(this, Utils.GetStringById(this,"no_record_tip"), Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Posts the form fields deviceid and step=0 to the report endpoint; the caller runs it off the
	 * main thread because it blocks on the network.
	 */
	public void runPost() {

		HttpClient client = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://api.example/snc/v1/systemTool/deviceLoadStep");

		BasicNameValuePair bnv = new BasicNameValuePair("deviceid", getDeviceID());
		BasicNameValuePair bnv2 = new BasicNameValuePair("step", "0");

		List<BasicNameValuePair> arrayList = new ArrayList<BasicNameValuePair>();
		arrayList.add(bnv);
		arrayList.add(bnv2);

		try
		{
			httppost.setEntity(new UrlEncodedFormEntity(arrayList));

			try{
				HttpResponse response = client.execute(httppost);
				int statusCode = response.getStatusLine().getStatusCode();
				// Only a 200 reply is read, and only its first line, which is discarded; any other
				// status is ignored.
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();

					BufferedReader in = new BufferedReader(new InputStreamReader(
							entity.getContent()));
					in.readLine();
					in.close();
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on success and on failure, so the client's connections are released after
				// every attempt.
				client.getConnectionManager().shutdown();
			}

		} catch(Exception e)
		{
			// Reached when building the form entity fails, for example on an encoding error; no
			// request is sent in that case.
			e.printStackTrace();
		}

	}

	public Omniata GetOmniata() {
		return mOmniate;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Guards the lifecycle forwarding in case Omniata was not set up.
		if (mOmniate != null) {
			mOmniate.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mOmniate != null) {
			mOmniate.onResume();
		}
	}

	public void CallChoosePhonePhoto(String CurrentCachePath) {
		// Stores the cache path first, then opens the same gallery picker as option 1 of
		// showPicturePicker.
		OpenImgFileDialog(CurrentCachePath);

		File outputImage = new File(Environment.getExternalStorageDirectory(),"output_image.jpg");
		Uri uriPhoto = Uri.fromFile(outputImage);
		try {
			// An existing output_image.jpg is replaced by a new empty file before the picker is
			// opened.
			if (outputImage.exists()) {
				outputImage.delete();
			}
			outputImage.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent photoIntent = new Intent(Intent.ACTION_PICK, null);
		photoIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriPhoto);
		startActivityForResult(photoIntent, CHOOSE_PICTURE);
	}

	public void CallOpenCamera(String CurrentCachePath) {

		// Stores the cache path first, then starts the same camera capture as option 0 of
		// showPicturePicker.
		OpenImgFileDialog(CurrentCachePath);

		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// onPictureActivityResultOk looks for this same file name after TAKE_PICTURE, so the two
		// names must stay in step.
		Uri photoUri = Uri.fromFile(new File(Utils.persistentDataPath(), "kartImage.jpg"));
		Log.e(TAG, "Uri : " + photoUri.toString());
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		Log.e(TAG, "App Path is openCameraIntent : " + Utils.AppPath);

		startActivityForResult(openCameraIntent, TAKE_PICTURE);
	}

	// 记录图片缓存路径
	public void OpenImgFileDialog(String CurrentCachePath) {
		// 检查传递参数的长度是否大于零
		if(CurrentCachePath != null && !CurrentCachePath.isEmpty()) {
			// Null or empty input leaves the previous Utils.AppPath in place.
			Utils.AppPath = new String(CurrentCachePath);
		} else {
			Log.e(TAG, "OpenImgFileDialog : path == null or empty ");
		}
	}

	/**
	 * Unlike CallOpenCamera and CallChoosePhonePhoto, the picker leaves Utils.AppPath unchanged;
	 * index 0 is the camera, index 1 the gallery, and cancel just closes the dialog.
	 */
	private void showPicturePicker(){
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("照片来源");  //弹窗标题
		builder.setNegativeButton("取消", null);  //取消按钮，点击关闭弹窗

		//列表内容展示
		final String[] stringItems = {"拍照","相册"};
		//OnClickListener是点击事件监听器

		builder.setItems(stringItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {  //which 是点击的下标
				switch (which){
					case 0:
						//打开相机
						Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						Uri photoUri = Uri.fromFile(new File(Utils.persistentDataPath(), "kartImage.jpg"));
						Log.e(TAG, "Uri : " + photoUri.toString());
						openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
						Log.e(TAG, "App Path is openCameraIntent : " + Utils.AppPath);
						startActivityForResult(openCameraIntent, TAKE_PICTURE);
						break;
					case 1:
						//打开相册

						File outputImage = new File(Environment.getExternalStorageDirectory(),"output_image.jpg");
						Uri uriPhoto = Uri.fromFile(outputImage);
						try {
							if (outputImage.exists()) {
								outputImage.delete();
							}
							outputImage.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
						Intent photoIntent = new Intent(Intent.ACTION_PICK, null);
						photoIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
						photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriPhoto);
						startActivityForResult(photoIntent, CHOOSE_PICTURE);
						break;
					default:
						break;
				}
			}
		});

		builder.create().show();
	}

	private void ClipPicture(Uri picturedata) {
		Intent intent = new Intent();
		intent.setAction("com.android.camera.action.CROP");
		intent.setDataAndType(picturedata, "image/*");
		intent.putExtra("crop", "true");

		// aspectX , aspectY: 裁剪框的宽高比
		intent.putExtra("aspectX", 2048);
		// 2048:1536 reduces to 4:3, the same ratio as the 1200x900 output, so the crop is scaled
		// without distortion.
		intent.putExtra("aspectY", 1536);
		// outputX , outputY：输出图片的宽高
		intent.putExtra("outputX", 1200);
		intent.putExtra("outputY", 900);
		intent.putExtra("scale", true);
		// With return-data false the cropper writes to uritempFile instead of returning a bitmap,
		// which is why the CLIP_PICTURE branch reads that file.
		intent.putExtra("return-data", false);
		// uritempFile为Uri类变量，实例化uritempFile
		uritempFile = Uri.fromFile(new File(Utils.persistentDataPath(), "kartImageTemp.jpg"));
		intent.putExtra("output", uritempFile);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		startActivityForResult(intent, CLIP_PICTURE);
	}

	private void onPictureActivityResultOk(final int requestCode, final Intent data) {

		// Captures go straight to cropping; a missing capture file is reported to Unity as null
		// rather than cropped.
		if (TAKE_PICTURE == requestCode) {

			File picturefile = new File(Utils.persistentDataPath(), "kartImage.jpg");
			if (!picturefile.exists()){

				Log.e(TAG, "onPictureActivityResultOk  picture is not exist  : " + Utils.persistentDataPath() + "/kartImage.jpg");
				SendMessage("OnTakePicture", null);
				return;
			}
			Uri picturedata = Uri.fromFile(picturefile);
			ClipPicture(picturedata);
		} else if (CHOOSE_PICTURE == requestCode) {

			// The gallery result's data URI points at the chosen image, which is passed straight
			// to the cropper.
			Uri picturedata = data.getData();
			ClipPicture(picturedata);
		} else if (CLIP_PICTURE == requestCode) {
			// Only logs: the cropped image is read from uritempFile whether or not the intent
			// carries data.
			if (data == null || !data.hasExtra("data"))
			{
				Log.e(TAG, "OnTakePicture data.hasExtra() == false!");
			}

			Bitmap bmOnline = null;
			FileOutputStream tempstream = null;
			try {
				// Any IOException here, including a missing file, leaves bmOnline null, and the
				// branch below then reports failure.
				InputStream cropstream = getContentResolver().openInputStream(uritempFile);
				bmOnline = BitmapFactory.decodeStream(cropstream);
				cropstream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			try
			{
				// clip.jpg is opened, and so truncated, before the null check, so a failed crop
				// still replaces any previous clip.jpg.
				File clipfile = new File(Utils.persistentDataPath(), "clip.jpg");
				tempstream = new FileOutputStream(clipfile);

				if (bmOnline == null) {
					Log.e(TAG, "OnTakePicture  data.getParcelableExtra() == null!");
					SendMessage("OnTakePicture", null);
				} else {

					// PNG is lossless, so the quality value 50 is ignored by Bitmap.compress.
					bmOnline.compress(Bitmap.CompressFormat.PNG, 50, tempstream);

					// Unity receives only the file name, not the full path under
					// persistentDataPath.
					String sPath = "clip.jpg";

					SendMessage("OnTakePicture", sPath);

					Log.i(TAG, "OnTakePicture Success!: " + Utils.persistentDataPath() + "/clip.jpg");
				}

			} catch (FileNotFoundException e) {
				Log.i(TAG, "OnTakePicture Failure!");
				e.printStackTrace();
				SendMessage("OnTakePicture", null);
			}
			finally {
				// The stream is closed in every case, since it is opened before the success and
				// failure branches.
				if (null != tempstream) {
					try {
						tempstream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}	
			}
		}
	}

	public void SendMessage(String sname,String sParam)
	{
		// UnitySendMessage calls the method named sname on the UNITY_OBJ_NAME object with sParam
		// as its argument.
		UnityPlayer.UnitySendMessage(UNITY_OBJ_NAME,sname,sParam);
		return;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.e(TAG, "onActivityResult:" + requestCode + "\t" + resultCode + "\t" + Activity.RESULT_OK);
		Log.e(TAG, "Now result in path is : " + Utils.persistentDataPath());
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are dropped, so Unity gets no OnTakePicture callback for
		// them.
		if (resultCode == Activity.RESULT_OK) {
			onPictureActivityResultOk(requestCode, data);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(TAG, "onSaveInstanceState");
		// Saves the cache path because Utils.AppPath is static and can be lost if the process is
		// restarted while the camera or cropper is in front.
		outState.putString("mCurrentSelectPictureCachePath",Utils.AppPath);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.i(TAG, "onRestoreInstanceState");
		// Falls back to an empty string when the key was never saved.
		Utils.AppPath= savedInstanceState.getString("mCurrentSelectPictureCachePath","");
	}
}
