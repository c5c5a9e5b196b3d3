/*
 * Shows one ad as a full-screen translucent dialog. The constructor stores the item and listener,
 * reads the display size and gets the ad bitmap through ImageDownloader. show() then builds the
 * layout and wires the events. The image is scaled to fit the screen with its aspect ratio kept,
 * and a close button sits in a square at the top-left. Tapping the image opens the item's link,
 * reports OnAdClick and dismisses. Once setFunction has run, every dismissal reports OnAdClose,
 * and each new page overwrites the static Instance.
 */
package com.games.gp.sdks.ad.channel.mobigame;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.games.gp.sdks.Logger;
import com.games.gp.sdks.account.ImageDownloader;
import com.games.gp.sdks.account.SDKDrawableUtil;
import com.games.gp.sdks.account.Utils;
import com.games.gp.sdks.ad.AdSDKApi;

/**
 * GMG广告显示类
 */
public class MobiAdGamePage extends Dialog {
	/** 当前对象实例 **/
	public static MobiAdGamePage Instance = null;
	/** 上下文对象 **/
	private Context context = null;
	/** 广告数据 **/
    private MobiGameAdItem mData = null;
    /** ImageView 关闭按钮 **/
  	private ImageView ivClose = null;
  	protected SDKDrawableUtil util = null;
  	/** RelativeLayout 根 **/
  	private RelativeLayout root = null;
  	/** ImageView 背景图片 **/
  	private ImageView ivBackground = null;
  	/**
  	 * Loaded in init and read in initUI. A null bitmap throws a NullPointerException at getWidth,
  	 * which show() catches by dismissing and posting OnAdClose.
  	 */
  	private Bitmap bmBackground = null;
  	/**
  	 * Scaled image size set in initUI, used for the root and background layout params and for the
  	 * close-button margins.
  	 */
  	private int width, height;
  	/**RelativeLayout layoutParam 参数 **/
  	private int RL_WP = ViewGroup.LayoutParams.WRAP_CONTENT;//-2
  	private DisplayMetrics dm = null;
  	
  	/** 广告点击和关闭的回调 **/
  	private MobiGame.MobiAdListener mListener = null;

	public MobiAdGamePage(Context context,MobiGameAdItem _data,MobiGame.MobiAdListener _listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.mData = _data;
    	Instance = this;
    	mListener = _listener;
		init(context);
	}

	private void init(Context context) {
		this.context=context;
		util = SDKDrawableUtil.getInstance(context);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// The bitmap is fetched at construction. MobiGame builds this page only for items whose
		// isImageLoaded flag is set, which it sets only after a successful download or when
		// ImageDownloader.isHasFile reports the file.
		bmBackground = new ImageDownloader(context).getAdPic(mData.imageUrl);
	}
	@Override
	public void show() {
		// super.show() comes first so the window exists. If any later step throws, the dialog is
		// dismissed before setFunction has attached the close listener, so OnAdClose is posted
		// here, to follow the OnAdStart that MobiGame.ShowAd reports after show().
		super.show();
		try {
			getWindow().setBackgroundDrawable( util.getDrawable("assets/translate.png"));
			initUI();
			setFunction(); 
				
		} catch (Exception e) {
			e.printStackTrace();
			dismiss();
			if(mListener!=null)
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						mListener.OnAdClose();
					}
				});
		}
	}
	
	/**
	 * 填充UI
	 */
	private void initUI() {
		//获得缩放比例
		float widthScale = (dm.widthPixels * 1.0f / bmBackground.getWidth());
		float heightScale = (dm.heightPixels * 1.0f / bmBackground.getHeight());
		// Takes the smaller ratio so the image fits both ways. For example, a 1000x1000 image on a
		// 1080x1920 screen gives 1.08 and 1.92, so the scale is 1.08 and the size is 1080x1080.
		float scale = widthScale > heightScale ? heightScale : widthScale;
		width = (int) (bmBackground.getWidth() * scale);
		height = (int) (bmBackground.getHeight() * scale);
		
		RelativeLayout.LayoutParams param =
	            new RelativeLayout.LayoutParams(width, height);
			
		root = new RelativeLayout(context);
		root.setBackgroundColor(0xFF000000);
		root.setLayoutParams(param);
		ivBackground=new ImageView(context);
		RelativeLayout.LayoutParams ivBackgroundParam=new RelativeLayout.LayoutParams(width, height);
		ivBackgroundParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		ivBackground.setLayoutParams(ivBackgroundParam);
		ivBackground.setImageBitmap(bmBackground);
		ivClose=new ImageView(context);
		RelativeLayout.LayoutParams ivCloseParam=new RelativeLayout.LayoutParams(RL_WP, RL_WP);
		ivCloseParam.addRule(RelativeLayout.CENTER_IN_PARENT);	
			
		Drawable imgClose =util.getDrawable("assets/chacha.png");	
			
		// Offset from the screen edge to the centred image's corner, plus 20 px. With the example
		// above, left = 0 + 20 = 20 and top = (1920 - 1080) / 2 + 20 = 440.
		int left = (dm.widthPixels - width) / 2 + 20;
		int top = (dm.heightPixels - height) / 2 + 20;
		Logger.d("left:" + left);
		Logger.d("top:" + top);
		ivCloseParam.setMargins(left, top, 0, 0);
		
		ivClose.setLayoutParams(ivCloseParam);
		ivClose.setBackgroundDrawable(imgClose);	
				
			
		RelativeLayout rlClose = new RelativeLayout(context);
		// A fraction of the shorter side: one sixth of the height in landscape, one eighth of the
		// width in portrait. For example, 1920x1080 gives 180 and 1080x1920 gives 135.
		int  closeWidth = dm.widthPixels > dm.heightPixels ? dm.heightPixels / 6 : dm.widthPixels / 8;
		
		RelativeLayout.LayoutParams rlCloseParam = new RelativeLayout.LayoutParams(closeWidth, closeWidth);
		rlCloseParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlCloseParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlClose.setLayoutParams(rlCloseParam);
		rlClose.addView(ivClose);
		// The tap target is the whole rlClose square, not just the icon. Dismissing here reaches
		// the dismiss listener from setFunction, which reports OnAdClose.
		rlClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		root.addView(ivBackground);
		root.addView(rlClose);
		setContentView(root);
	}
	
	/**
	 * 设置事件监听
	 */
	private void setFunction() {
		// Covers both exits, the close square and the image click, so a click yields OnAdClick
		// followed by OnAdClose.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(mListener!=null)
					mListener.OnAdClose();
			}
		});
		
		ivBackground.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				
				try {
					if (mData.value.startsWith("http")) {
						Utils.callWebBrowser(getContext(), mData.value);
					} else if (mData.value.startsWith("www")) {
						Utils.callWebBrowser(AdSDKApi.GetContext(), mData.value);
					} else {
						Uri uri = Uri.parse("market://details?id=" + mData.value);
						Utils.startIntent(getContext(), uri, "com.android.vending");
					}
				} catch (Exception e) {
					
				}
				// Reached even if opening the link threw, since the catch swallows it. The click
				// is reported before dismiss, so listeners see it before the close.
				if(mListener!=null)
					mListener.OnAdClick();
				dismiss();
			}
		});
	}

}
