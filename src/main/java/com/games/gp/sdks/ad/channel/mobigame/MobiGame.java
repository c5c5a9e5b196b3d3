/*
 * Static ad source shared by all callers. InitAd stores the listener and context, then either
 * fetches the ad list from the server through ADNet on a worker thread or restarts image loading
 * for ads already held. Parsed items whose app is not installed go into Ads. A main-looper Handler
 * then drives LoadNextImage, which downloads one pending image per step on a new thread and posts
 * the next step. OnAdReady fires the first time any image is ready. ShowAd picks a random ready
 * item and opens MobiAdGamePage, and failed fetches report OnNoFill and schedule up to three
 * delayed reloads in total.
 */
package com.games.gp.sdks.ad.channel.mobigame;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;

import com.games.gp.sdks.Logger;
import com.games.gp.sdks.Sysgetter;
import com.games.gp.sdks.account.ImageDownloader;
import com.games.gp.sdks.account.Utils;
import com.games.gp.sdks.ad.models.PushType;
import com.games.gp.sdks.ad.net.ADNet;
import com.games.gp.sdks.ad.util.JsonUtils;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GMG SDK 接口类
 *
 */
public class MobiGame {
    /**
     * Message codes handled on the main thread by GetHandler: report no fill, run the next image
     * step, and retry the fetch.
     */
    private static final int MSG_DATA_NO_FILL  = 1;
    
    private static final int MSG_LOAD_IMAGE  = 2;
    private static final int MSG_RELOAD_DATA  = 3;
    
    /** 上下文 对象 **/
	private static Context mContext = null;
	// 是否有通知准备就绪过
	private static boolean hasNotifyAdReady = false;
	/**图片下载器**/
	private static ImageDownloader downloader=null;
	/**广告数据**/
	private static ArrayList<MobiGameAdItem> Ads = new ArrayList<MobiGameAdItem>();
	/**是否正在加载数据**/
	private static boolean isLoading = false;
	/**是否已获得服务器端的广告数据**/
	private static boolean isAlreadyGetServerData=false;
	
	/**
	 * Counts the delayed reloads scheduled after failed fetches. It is never reset, so at most
	 * three happen in the process's life.
	 */
	private static int ReloadTimes=0;
	/**GMG广告回调事件**/
	public interface MobiAdListener  {
        /**
         * 广告加载完毕
         */
		void OnAdReady();
		/**
         * 没有可填充的广告
         */
		void OnNoFill();
		/**
         * 广告加载失败（一般是异常情况）
         */
		void OnAdFail(String reason);
        /**
         * 开始展示广告
         */
		void OnAdStart();
        /**
         * 广告展示完毕
         */
		void OnAdClose();
        /**
         * 广告被点击了
         */
		void OnAdClick();
        /**
         * 图片还没有加载到本地,请再次尝试
         */
		void ImageNotLoaded();
	}
	
	private static MobiAdListener mAdListener=null;
	
	/**
	 * 初始化广告
	 */
	public static void InitAd(Context context,MobiGame.MobiAdListener _adListener) {
		mAdListener=_adListener;
        mContext = context;
        downloader=new ImageDownloader(context);
        // With no ads and a completed fetch, the answer is no fill; with no ads otherwise, a fetch
        // starts. With ads held, the image loop restarts unless a step is already queued.
        if(Ads == null || Ads.size() == 0) {
            if(isAlreadyGetServerData) {
            	// 已经拿到服务器端的数据，没有填充的广告（预加载中取不到广告）
                if(mAdListener!=null)
                    mAdListener.OnNoFill();
            }else {
                LoadData();
            }
        }else {
            if(!GetHandler().hasMessages(MSG_LOAD_IMAGE))
                GetHandler().sendEmptyMessage(MSG_LOAD_IMAGE);
        }
	}
	
	private static boolean isInstalledByUrl(String pkgName){
		
		if(pkgName.startsWith("http")){
			//如果是 URL
			
			pkgName = pkgName.substring(pkgName.lastIndexOf("/") + 1) ;
		}
 		return Utils.isInstall(mContext, pkgName);
				
	}
	/**判断广告是否准备就绪，如果是false，需要等待 OnAdReady 事件回调**/
	public static boolean IsAdReady() {
        return GetItemByImageStatus(true) != null;
	}
	
	/**
	 * Synchronized with ParseAd so Ads is not cleared mid-scan. Passing true returns items whose
	 * image is loaded; passing false returns items still unloaded and worth trying. Installed apps
	 * are filtered on every call, so an app installed after parsing drops out.
	 */
	private static synchronized MobiGameAdItem GetItemByImageStatus(boolean isImageLoaded){
		 ArrayList<MobiGameAdItem> items=new ArrayList<MobiGameAdItem>();
	        for(int i=0;i<Ads.size();i++){
	            MobiGameAdItem item=Ads.get(i);
	            if(item!=null && !isInstalledByUrl(item.value)){
	                if(isImageLoaded){
	                    if(item.isImageLoaded){
	                        items.add(item);
	                    }
	                }else{
	                    if ( !item.isImageLoaded && item.needTryLoadImage ) {
	                        items.add(item);
	                    }

	                }
	            }
	        }
	        // Picks uniformly among the matches, or returns null when none match.
	        return items.size()==0?null:items.get(new Random().nextInt(items.size()));
	}
	
	/**播放广告动画，必须是IsAdReady()返回true的时候才调用**/
	public static void ShowAd() {
        MobiGameAdItem item = GetItemByImageStatus(true);
        if(item==null) {
            if(mAdListener!=null){
                // No ready item. An empty list starts a fetch and reports no fill; otherwise
                // images are still pending. Neither step runs without a listener.
                if( Ads.size() == 0 ) {
                    LoadData();
                    mAdListener.OnNoFill();
                } else {
                    mAdListener.ImageNotLoaded();
                }
            }
        }else {
            if(!item.isImageLoaded){
                if(mAdListener!=null)
                    mAdListener.ImageNotLoaded();
            }else{

                // OnAdStart is reported only after show() returns.
                MobiAdGamePage dialog=new MobiAdGamePage(mContext,item,mAdListener);
                dialog.show();

                if(mAdListener!=null)
                    mAdListener.OnAdStart();
            }
        }
    }
	
	private static void LoadNextImage(){
		
		Logger.d("LoadNextImage");
        // hasNotifyAdReady is never cleared, so OnAdReady fires once per process. A listener
        // passed to a later InitAd never receives it. The ready check runs on the step after a
        // download succeeds.
        if(!hasNotifyAdReady) {
            MobiGameAdItem _item = GetItemByImageStatus(true);
            if (_item != null) {
                if (mAdListener != null)
                    mAdListener.OnAdReady();
                hasNotifyAdReady = true;
            }
        }
		// One download per step. Its thread posts MSG_LOAD_IMAGE when done, and the loop stops
		// when no item is left to try.
		final MobiGameAdItem item=GetItemByImageStatus(false);
		if(item!=null){
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					Logger.d("LoadNextImage start:"+item.imageUrl);
					Bitmap bitmap=downloader.getAdPic(item.imageUrl);
					Logger.d("LoadNextImage start:"+item.imageUrl+" , "+(bitmap!=null));
					if(bitmap!=null)
						item.isImageLoaded=true;
					else{
						// A failed download while online marks the item as not worth retrying.
						// While offline the item stays pending and may be picked again on the next
						// step.
						if(Sysgetter.isNetWorking())
							item.needTryLoadImage=false;
					}
					GetHandler().sendEmptyMessage(MSG_LOAD_IMAGE);
				}
			}).start();
			
		}
	}
	
	
	//-----------------------------------------广告数据解析-------------------------------------------
	private static synchronized void ParseAd(ArrayList<MobiGameAdItem> list){
		if(list==null || list.size()==0)
			return;
		try{
			
			// Runs only for a non-empty list, replacing Ads. Images already on disk are marked
			// loaded and skip the download, and the loop starts only when a listener is set.
			Ads.clear();
			for(int i=0;i<list.size();i++){
				MobiGameAdItem item=list.get(i);
				if(!isInstalledByUrl(item.value)){
					item.isGameToShow=false;
					if(downloader.isHasFile(item.imageUrl))
						item.isImageLoaded=true;
					Ads.add(item);
				}
			}
			
			if(mAdListener!=null){
	           
	            GetHandler().sendEmptyMessage(MSG_LOAD_IMAGE);
	        }
		
			
			
		}catch(Exception e){
			Logger.printStackTrace(e);
		}
	}
	
	/**Load Mobi 的广告数据，并解析，解析存储 list **/
	private static void LoadData(){
		
		// Offline calls return without scheduling a retry, so a retry that finds the network down
		// ends the retry chain.
		if(!Sysgetter.isNetWorking() || isLoading)
			return;
		// Set before the thread starts, so a second call right after this one does not fetch too.
		isLoading=true;
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				boolean isHorizontal = true;
				String json;
				try {
					// If mContext is not an Activity the cast throws and is swallowed, so
					// landscape stays the default.
					Activity activity = (Activity) mContext;
					if (activity != null){
						DisplayMetrics dm =  activity.getResources().getDisplayMetrics();
						isHorizontal = dm.widthPixels > dm.heightPixels;
					}
				} catch (Exception e){
				}
				
				json = ADNet.getInstance().LoadGMGAd(isHorizontal);
				
				try {
					JSONObject json_value=new JSONObject(json);
					if(json_value!=null){
						JSONArray json_array=json_value.optJSONArray("data");
						// A missing or empty "data" array leaves isAlreadyGetServerData unchanged.
						// Once an earlier fetch has set it, later failed fetches neither report no
						// fill nor retry.
						if(json_array!=null && json_array.length()!=0){
							ArrayList<MobiGameAdItem> AdTmps = new ArrayList<MobiGameAdItem>();
							for(int i=0;i<json_array.length();i++){
								// Only image and issue_link are carried into the ad item.
								ServerDataItem item=ServerDataItem.Parse(json_array.getJSONObject(i));
								MobiGameAdItem ad = new MobiGameAdItem();
								ad.imageUrl = item.image;
								ad.value = item.issue_link;
								ad.isGameToShow = false;
								AdTmps.add(ad);
							}
							ParseAd(AdTmps); 
							isAlreadyGetServerData = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if(!isAlreadyGetServerData) {
					GetHandler().sendEmptyMessage(MSG_DATA_NO_FILL);
					if(ReloadTimes<3){
						ReloadTimes++;
						GetHandler().sendEmptyMessageDelayed(MSG_RELOAD_DATA,10*1000);
					}
				}
				isLoading=false;
			}
		}).start();
		
	}
	
	private static Handler mHandler = null;
	
	/**获取Handler实例**/
	private static Handler GetHandler(){
		if (mHandler == null) {
			// Created lazily on first use and bound to the main looper, so the image loop, reloads
			// and no-fill reports all run on the UI thread whichever thread posts them.
			mHandler = new Handler(Looper.getMainLooper()){

				@Override
				public void handleMessage(Message msg) {

					switch (msg.what) {
					case MSG_LOAD_IMAGE:
						LoadNextImage();
						break;
					case MSG_RELOAD_DATA:
						LoadData();
						break;
						 case MSG_DATA_NO_FILL:
					            if(mAdListener != null)
					                mAdListener.OnNoFill();
					            break;
					}
					super.handleMessage(msg);
				}
				
			};
		}
		return mHandler;
	}
	
	//-----------------------------服务器端的json解析---------------------------------------------
	static class ServerDataItem{
        // 文案
        public String remark;
        // 截图
        public String image;
        // 作为图
        public String banner;
        // 预览视频
        public String video_link;
        // 正式链接
        public String issue_link;
        // 推送类型
        public PushType ad_type;
        // 唤醒链接
        public String url_scheme;
        
        /**
         * Missing fields default to an empty string, and ad_type defaults to PushType.Parse(0).
         */
        public static ServerDataItem Parse(JSONObject json){
            if(json==null)
                return null;
            ServerDataItem item=new ServerDataItem();
            item.remark= JsonUtils.GetString(json,"remark","");
            item.image=JsonUtils.GetString(json,"image","");
            item.banner=JsonUtils.GetString(json,"banner","");
            item.video_link=JsonUtils.GetString(json,"video_link","");
            item.issue_link=JsonUtils.GetString(json,"issue_link","");
            item.ad_type=PushType.Parse(JsonUtils.GetInt(json,"ad_type",0));
            item.url_scheme=JsonUtils.GetString(json,"url_scheme","");
            return item;
        }
    }
	
}
