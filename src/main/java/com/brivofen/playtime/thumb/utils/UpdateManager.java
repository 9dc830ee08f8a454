/*
 * Checks a LeanCloud table for a newer app version, prompts the user, then downloads the APK while
 * showing its progress in an ongoing notification and launches the package installer when it
 * finishes. The order is checkLeanCloud, whose query callback stores the version record and the
 * download URL, then checkState on a worker thread, then updateDialog on the handler's thread,
 * then showDownloadDialog, which builds the notification and starts mHttpStart. Download state
 * (mContext, apkurl, mHttp, downloadHandler, mBuilder, percent, all) is static so that
 * StopDownLoadReceiver and the static callbacks can reach it. The constructor must therefore run
 * before any static method, and createNotification must run before showProgress.
 */
package com.brivofen.playtime.thumb.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.GetCallback;
import com.brivofen.playtime.thumb.BaseActivity;
import com.brivofen.playtime.thumb.MainActivity;
import com.brivofen.playtime.thumb.R;
import com.brivofen.playtime.thumb.discover.DiscDialog;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

/**
 * 
    * @ClassName: UpdateManager
    * @Description: 自动检测更新，并且实现下载功能
    * 原理：每周检查一次
    * NO_UPDATE 0 没有更新 
      HAVE_UPDATE 1 有更新
      ERROR -1 运行错误
    * <br>
    *
 */
public class UpdateManager {
	// 下载状态
    protected static final int DOWNLOAD = 0;
    // 取消下载
    protected static final int DOWN_CANCLE = 1;
    /**
     * Result code stored in mResult when the device has no network, so no query is sent.
     */
    private static final int NET_DISCON = 2;

    // 显示下载对话框
    protected static final int SHOW_UPDATE_DIALOG = 2;
    // 服务器错误
    protected static final int SER_IN_ERROR = 3;
    
    /**
     * The weekly reminder fires only when the current day of the week equals this value.
     */
    int CHECK_DAY_OF_WEEK = Calendar.WEDNESDAY;
   
    
    public static final int NO_UPDATE = 0;
    public static final int HAVE_UPDATE = 1;
    public static final int ERROR = -1;
    /**
     * Outcome of the most recent check; it is static, so every instance shares it.
     */
    public static int mResult = ERROR;
    
    /**
     * Action of the broadcast sent by tapping the download notification, which
     * StopDownLoadReceiver uses to pause or resume.
     */
    public static final String DOWNLOAD_CONTRO_BROADCAST = "DOWNLOAD_CONTRO_BROADCAST";

	
	private ProgressBar mProgress;

	private AVObject mVerObject;

	// 是否取消下载
	boolean cancelUpdate = false;
	// 服务器返回错误
	boolean isServerError = false;

	// 记录上个更新版本的字符串
	private String mSavedVersion;
	
	/**
	 * Static so the static download callbacks can start the install activity and clear
	 * notifications.
	 */
	private static Context mContext;
	
	/**
	 * A Handler built without a Looper binds to the thread that constructs this object, so
	 * updateDialog runs there rather than on checkState's worker thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_UPDATE_DIALOG:
				// 更新dialog显示
				updateDialog(msg.obj);
				break;
			}
		}
	};

	// 存储URL
	private static String apkurl;
	// SharePer
	SharedPreferences mShared;
	SharedPreferences.Editor mEditor;
	/**
	 * Bytes received and total size, both in megabytes, written by the active download's onLoading
	 * and read again by its onFailure.
	 */
	private static float percent,all;

	/**
	 * 初始化偏好存储、通知管理和下载工具
	 * 
	 */
	public UpdateManager(Context context, String saveVersion) {
		mContext = context;
		// The "muji" preferences hold app_version and app_checkdate, written by
		// saveDateAndVersion.
		mShared = mContext.getSharedPreferences("muji", Context.MODE_PRIVATE);
		mEditor = mShared.edit();
		mSavedVersion = saveVersion;
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mHttp = new FinalHttp();
	}

	/**
	 * 对象方法：检测更新
	 */
	public void checkState() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				String lastVersion = mVerObject == null ? null : (String) mVerObject.get("version");
				String despcription = mVerObject == null ? null : (String) mVerObject.get("despcription");
				Message msg = Message.obtain();
				// A missing record, a missing version, or a version equal to the installed
				// versionName means no prompt. Otherwise the server version is compared with
				// mSavedVersion as a string, character by character, so "1.3" against "1.2" is
				// positive and prompts at once.
				if (mVerObject == null) {
					mResult = NO_UPDATE;
				} else if (lastVersion == null) {
					mResult = NO_UPDATE;
				} else if (lastVersion.equals(getVersion(mContext))) {
					mResult = NO_UPDATE;
				}
				// 服务器版本最新并且没有比本地版本低
				else if (lastVersion.compareTo(mSavedVersion) > 0) {
					Log.i("checkState", "fxqy");
					// 有更新
					msg.what = SHOW_UPDATE_DIALOG;
					msg.obj = new String[]{lastVersion,despcription};
					handler.sendMessage(msg);

				} else {
					// When the server version is not above the saved one, the prompt still appears
					// once on the check day, until the user confirms it.
					if (isUpdateDate()) {
						Log.i("checkState", "zxqw");
						msg.what = SHOW_UPDATE_DIALOG;
						msg.obj = new String[]{lastVersion,despcription};
						handler.sendMessage(msg);
					}
				}

			}
		}).start();

	}

	/**
	 * 检查leanCloud上的更新信息
	 */
	public void checkLeanCloud() {
		// While offline, no query is sent and only mResult changes.
		if (NetUtil.isNetworkConnected(mContext)) {
			AVQuery<AVObject> query = new AVQuery<AVObject>(
					"app_update_info");
			// Fetches the first row of the app_update_info table in the background; done runs once
			// with either the object or an exception.
			query.getFirstInBackground(new GetCallback<AVObject>() {
				public void done(AVObject verObject, AVException e) {
					if (e == null) {
						// 从avobejct终获取到惟一的object
						mVerObject = verObject;
						// Stored statically so that mHttpStart, which is static, can download from
						// it later.
						apkurl = verObject == null ? null : (String) verObject.get("apkurl");
						checkState();
					} else {
						mResult = SER_IN_ERROR;
						isServerError = true;
						Log.i("失败", "查询失败" + e.getMessage());
					}
				}
			});
		}else {
			mResult = NET_DISCON;
		}

	}

	/**
	 * 
	 * @return 是否到了检测日期
	 */
	public boolean isUpdateDate() {
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));
		
		int week = calendar.get(Calendar.DAY_OF_WEEK);
		
		// 今日日期
		String nowDate = (calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.DAY_OF_MONTH);
		
		// If app_checkdate has never been written, the "0000" default never matches a date, so the
		// check day alone decides.
		return week==CHECK_DAY_OF_WEEK && !mShared.getString("app_checkdate", "0000").equals(nowDate);
	}
	
	/**
	 * 存储检查过的最新版本和改天的日期
	 * @param version
	 */
	private void saveDateAndVersion(String version){
		// Recording today's date makes isUpdateDate return false for the rest of the day, so the
		// weekly prompt cannot repeat after the user confirms it.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));
		// 今日日期
		String nowDate = (calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.DAY_OF_MONTH);
		
		mEditor.putString("app_version", version);
		mEditor.putString("app_checkdate",nowDate);
		mEditor.commit();
	}

	public void updateDialog(Object data) {
		// Expects the String[] built in checkState: the version at index 0 and the description at
		// index 1, joined into the dialog message.
		final String[] info = (String[]) data;
		final DiscDialog dialog = new DiscDialog(mContext,R.style.myDialogStyle);
		dialog.showDialog("温馨提示", info[0]+info[1], null, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Runs only when the dialog listener fires, so dismissing the dialog any other way
				// leaves the date unsaved and the prompt can come back.
				saveDateAndVersion(info[0]);
				dialog.dismiss();
				showDownloadDialog();
			}
		});
	}

	/**
	 * 显示下载dialog
	 */
	public void showDownloadDialog_bak() {
		
		// Progress-dialog variant of the download; the dialog is shown again on every onLoading
		// call, so it appears only once bytes arrive.
		final ProgressDialog pd = new ProgressDialog(mContext);
		pd.setCanceledOnTouchOutside(true);  
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			
			downloadHandler = mHttp.download(apkurl, Environment.getExternalStorageDirectory()+ "/ThumbAndroid.apk", new AjaxCallBack<File>() {

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);						
						}

						// These locals shadow the static fields, so this download does not affect
						// the notification's figures.
						float all,percent;
						@Override
						public void onLoading(long count, long current) {
							super.onLoading(count, current);
							pd.setMax((int)count);
							pd.show();
							DisplayUtil.setDialogwidth(mContext, pd, 0.9f);
							pd.setProgress((int)current);
							all = count/1024f/1024f;
							percent = current/1024f/1024f;
							// For example, count 5242880 and current 2621440 give "2.50M/5.00M".
							pd.setProgressNumberFormat(String.format("%.2fM/%.2fM", percent,all)); 
						}

						@Override
						public void onSuccess(File file) {
					
							pd.dismiss();

							installApk(file);

							super.onSuccess(file);
						}

						private void installApk(File file) {
							
							Intent intent = new Intent();

							// 执行动作
							intent.setAction(Intent.ACTION_VIEW);

							// 执行的数据类型
							intent.setDataAndType(Uri.fromFile(file),
									"application/vnd.android.package-archive");
							mContext.startActivity(intent);
						}
					});
		}
	}
	
	
	public void showDownloadDialog() {
		
		createNotification(mContext);
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Removes any earlier APK at the target path before starting a new download.
			DataUtil.deleteFile(Environment.getExternalStorageDirectory().toString() + "/ThumbAndroid.apk");
			mHttpStart();
		}
	}

	/**
	 * 获取版本号
	 * 
	 * @param context
	 * @return
	 */
	public static String getVersion(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		// Returns an empty string when the package lookup fails, and that never equals a server
		// version.
		String version = "";
		try {
			packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), PackageManager.GET_ACTIVITIES);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	public void createNotification(Context context){
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notify_download);
		contentView.setTextViewText(R.id.tv_Notification_Title, "1232");
		contentView.setTextViewText(R.id.tv_Notification_Percent, "0%");
		contentView.setProgressBar(R.id.pb_Notification_Progress, 100, 0, false);
		
		
		Intent notificationIntent = new Intent(context,MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
		Intent broadcastIntent = new Intent(DOWNLOAD_CONTRO_BROADCAST);
		// This broadcast intent is the notification's content intent, so a tap sends
		// DOWNLOAD_CONTRO_BROADCAST instead of opening an activity.
		PendingIntent contentIntentBroadCast = PendingIntent.getBroadcast(context, 0, broadcastIntent, 0);
		
		mBuilder = new NotificationCompat.Builder(context)    
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle("拇机正在下载")
        .setProgress(100, 0, false)
        .setContentText("触摸可停止下载。下载进度：" + "00" + "%")
        .setContentIntent(contentIntentBroadCast);

		mNotification = mBuilder.build();
		// An ongoing notification cannot be swiped away while the download runs.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;  
		mNotification.icon = R.drawable.ic_launcher;
		mNotification.tickerText = "拇机正在下载更新"; 
		mNotification.defaults = Notification.DEFAULT_SOUND;
		mNotification.when = System.currentTimeMillis();
		// showProgress posts under the same id 110, so each update replaces this notification.
		mNotificationManager.notify(110, mNotification);
	}
	
	private static NotificationCompat.Builder mBuilder;

	public static Notification mNotification;

	public static NotificationManager mNotificationManager;
	
	public static void showProgress(String state,int all, float precent) {
		// precent is a fraction of 1. For example, 0.5 gives 50%, with progress 50 of 100, while
		// 0.995 truncates to 99 and shows the completion text. A 0/0 value is NaN, and it casts to
		// 0.
		if ((int) (precent * 100) < 99) {
			mBuilder.setSmallIcon(R.drawable.ic_launcher)
			        .setProgress(all, (int) (all * precent), false)
			        .setContentText("触摸可" + state + "下载。下载进度：" + (int) (precent * 100) + "%");
		} else {
			mBuilder.setSmallIcon(R.drawable.ic_launcher)
			        .setProgress(all, (int) (all * precent), false)
			        .setContentText("下载完成");
		}
		mNotification = mBuilder.build();
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		mNotification.when = System.currentTimeMillis();
		mNotificationManager.notify(110, mNotification);
	}
	public static FinalHttp mHttp;
	public static HttpHandler downloadHandler;
	//绑定下载按钮	
	public static class StopDownLoadReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Taps before any download has started do nothing, because downloadHandler is still
			// null.
			if(intent.getAction().equals(DOWNLOAD_CONTRO_BROADCAST) && downloadHandler != null){
				if(downloadHandler.isStop()){
					mHttpStart();
				}else{
					downloadHandler.stop();
					}
				}
				
		}
		
	}
	public static void mHttpStart(){
			// The true argument is FinalHttp's resume flag, so a restart from the receiver
			// continues the partial file.
			downloadHandler = mHttp.download(apkurl, Environment.getExternalStorageDirectory()+ "/ThumbAndroid.apk", true, new AjaxCallBack<File>() {
						
						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							// Relabels the notification so a tap reads as continue, keeping the
							// last fraction reached.
							showProgress("继续",100,percent/all);
							super.onFailure(t, errorNo, strMsg);						
						}
						
						@Override
						public void onLoading(long count, long current) {
							super.onLoading(count, current);							
							all = count/1024f/1024f;
							percent = current/1024f/1024f;
							showProgress("暂停",100,percent/all);
							
						}
						
						@Override
						public void onStart() {
							super.onStart();
							
						}
						
						@Override
						public void onSuccess(File file) {
							((BaseActivity)mContext).clearAllNotify();
							installApk(file);
							super.onSuccess(file);
						}
						
						private void installApk(File file) {
							// ACTION_VIEW with the package-archive MIME type hands the downloaded
							// file to the system installer.
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);// 执行动作
							intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
							mContext.startActivity(intent);
						}
					});
	}
}
