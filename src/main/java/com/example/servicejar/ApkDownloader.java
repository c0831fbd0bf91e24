/*
 * Downloads an APK through the system DownloadManager into a fixed folder on external storage,
 * then opens the package installer on it. An instance builds the download URL and either installs
 * a file already in that folder or enqueues a download whose file name carries a temporary suffix.
 * The static onDownloadComplete is called from a broadcast receiver; it strips that suffix, marks
 * the record finished, sends a stats event and launches the installer. Download records live in a
 * static map keyed by app id, which every instance and the receiver share; it is loaded lazily
 * from ObjectStore and rewritten whole on each change.
 */
package com.example.servicejar;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.example.servicejar.sdk.channel.util.ChannelUtil;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ApkDownloader {
	
	/**
	 * Added to the file name while the download runs. onDownloadComplete only renames and installs
	 * files that end with it, so a partial APK is never handed to the installer under its final
	 * name.
	 */
	public static String TEMP_SUFFIX = ".brtemp";
	public static String DOWNLOADING_TAG = "downloading";
	
	/**
	 * Raw map from app id to DownloadInfo. It stays null until loadDownloadRecords finds a stored
	 * copy or a save creates one.
	 */
	public static HashMap downloadRecords;
	
	private Context context;
	private DownloadManager downloadManager;
	private String appId;
	private String downloadUrl;
	private String apkName;
	private String appName;
	private String category = "game";
	/**
	 * This is 0 until the constructor sets it to 1. The install and download paths only write
	 * records for types 1 and 2, so any other value skips record keeping.
	 */
	private int downloadType = 0;
	
	/**
	 * Query parameters are appended with "&", so the incoming URL is expected to already hold a
	 * "?". The APK is saved as appId plus "_0", for example "123_0.apk"; onDownloadComplete gets
	 * "123" back by cutting at the last underscore.
	 */
	public ApkDownloader(Context context, String downloadUrl, String appId, String appName, String category) {
		this.context = context;
		downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		this.downloadUrl = downloadUrl + "&imei=" + DeviceInfo.imei + "&channelId=" + DeviceInfo.channelId + "&version=" + CoreService.VERSION;
		this.appendChannelId();
		this.appId = appId;
		this.apkName = appId + "_0";
		this.appName = appName;
		this.downloadType = 1;
		this.category = category;
	}
	
	/**
	 * The stored map is read only once per process, and later calls reuse the copy in memory. A
	 * missing stored object, or one that is not a HashMap, leaves the field null.
	 */
	public static void loadDownloadRecords(Context context) {
		if(downloadRecords == null) {
			Serializable temp = ObjectStore.readObject(ObjectStore.downloadRecordsKey, context);
			if(temp != null && temp instanceof HashMap) {
				downloadRecords = (HashMap)temp;
			}
		}
	}
	
	// 供外部查询
	public static HashMap getDownloadRecords(Context context) {
		loadDownloadRecords(context);
		return downloadRecords;
	}
	
	public static void onDownloadComplete(Context context, Intent intent) {
		Log.e("download", "1");
		DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		// This is -1 when the extra is absent. The query then matches no row, filePath stays null,
		// and the method does nothing.
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
  
		String filePath = null;
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor c = downloadManager.query(query);
		if(c != null) {
			if (c.moveToFirst()) {
				if(Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB){
					filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
					LogUtil.info("ApiClient", "COLUMN_LOCAL_FILENAME--->"+filePath);
				}else {
					filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					LogUtil.info("ApiClient", "COLUMN_LOCAL_URI--->"+filePath);
				}
			}
			c.close();
		}
		
		// 去掉临时后缀并记录下载状态
		if(filePath != null && filePath.length() > 4) {
			if(filePath.endsWith(TEMP_SUFFIX)) {
				String tempName = filePath.substring(filePath.lastIndexOf("/") + 1);
				
				if(tempName.endsWith(TEMP_SUFFIX)) {
					// The rename uses only the file name and rebuilds the path in the fixed
					// download folder, not the path DownloadManager reported.
					File file = new File(Environment.getExternalStorageDirectory().toString() + "/jalvaza_download/SingleSpirit/" + tempName);
					if(file.exists()) {
						String realName = tempName.substring(0, tempName.length() - TEMP_SUFFIX.length());
						File renameFile = new File(Environment.getExternalStorageDirectory().toString() + "/jalvaza_download/SingleSpirit/" + realName);
						if(file.renameTo(renameFile)) {
							// Strips ".apk" and then keeps what comes before the last underscore:
							// "123_0.apk" becomes "123_0" and then the id "123".
							if(realName.length() > 4) {
								String realNameTemp = realName.substring(0, realName.length() - 4);
								int temp = realNameTemp.lastIndexOf("_");
								if(temp != -1) {
									String id = realNameTemp.substring(0, temp);
																		
									String flag = null;
									DownloadInfo downloadInfo = (DownloadInfo) getDownloadRecords(context).get(id);
									// An existing record keeps its flag and is set to status 2.
									// With no record, a new status-2 record is saved and the flag
									// is taken from TopActivity.gameType.
									if(downloadInfo != null) {
										flag = downloadInfo.flag;
										downloadInfo.status = 2;
										putDownloadRecord(context, id, downloadInfo);
									} else {
										flag = TopActivity.gameType;
										saveRecord(context, id, 
												new DownloadInfo(downloadId, 2, id));
									}
									
									// Sends a stats event of type "12" that reports the finished
									// id and its flag.
									Map map = new HashMap();
									map.put("type", "12");
									map.put("p", id);
									map.put("from", "spirit_game_top");
									map.put("flag", flag);
									ObjectStore.sendStats(context, map);
								}
							}
						}
					}
				}
			} else {
				return;
			}
		}

		if(filePath != null) {
			if(filePath.endsWith(TEMP_SUFFIX)) {
				filePath = filePath.substring(0, filePath.length() - TEMP_SUFFIX.length()); 
			}
			
			if(filePath.startsWith("file://")) {
				filePath = filePath.substring(7);
			}
			
			File file = new File(filePath);
			// The installer opens only if the file exists, and the DownloadManager entry is
			// removed after that.
			if(file.exists()) {
				installApk(file,context);
				downloadManager.remove(downloadId);
			}
		}
	}
	
	/**
	 * Adds or replaces the record for id and writes the whole map back. The two branches differ
	 * only in that the first creates the map.
	 */
	public static void saveRecord(Context context, String id, DownloadInfo downloadInfo) {
		loadDownloadRecords(context);
		if(downloadRecords == null) {
			downloadRecords = new HashMap();
			downloadRecords.put(id, downloadInfo);
			ObjectStore.writeObject(downloadRecords, ObjectStore.downloadRecordsKey, context);
		} else {
			downloadRecords.put(id, downloadInfo);
			ObjectStore.writeObject(downloadRecords, ObjectStore.downloadRecordsKey, context);
		}
	}
	
	/**
	 * Behaves exactly like saveRecord.
	 */
	public static void putDownloadRecord(Context context, String id, DownloadInfo downloadInfo) {
		loadDownloadRecords(context);
		if(downloadRecords == null) {
			downloadRecords = new HashMap();
			downloadRecords.put(id, downloadInfo);
			ObjectStore.writeObject(downloadRecords, ObjectStore.downloadRecordsKey, context);
		} else {
			downloadRecords.put(id, downloadInfo);
			ObjectStore.writeObject(downloadRecords, ObjectStore.downloadRecordsKey, context);
		}
	}
	
	/**
	 * Adds xbzCH only when ChannelUtil returns a non-empty id. It appends to downloadUrl, so it
	 * must run after the constructor builds that URL.
	 */
	private void appendChannelId(){
		String xbzchannelid = ChannelUtil.getChannelId(context);
		if(!TextUtils.isEmpty(xbzchannelid)){
			this.downloadUrl = downloadUrl+"&xbzCH="+xbzchannelid;
		}
	}
	
	/**
	 * Creates the download folder first and gives up if that throws. A finished APK already in the
	 * folder gets a status-2 record and goes straight to the installer; otherwise a toast is shown
	 * and a download starts.
	 */
	public void installOrDownload() {
		try {
			File file = new File(Environment.getExternalStorageDirectory(), "/jalvaza_download/SingleSpirit/");
			if (!file.exists()) {
				file.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		File file = new File(Environment.getExternalStorageDirectory().toString() 
				+ "/" + "jalvaza_download/SingleSpirit/", apkName + ".apk");
		
		if(file.exists()) {
			// When this app id equals the assistant package name, CoreService.enabled is cleared
			// before the install.
			boolean isAssistant =  CoreService.assistantPackageName.equals(appId);
			if (isAssistant) {
				CoreService.enabled = false;
			}
			if(downloadType == 1) {
				saveRecord(context, appId, 
						new DownloadInfo(-1L, 2, appId, category));
			}
			if(downloadType == 2) {
				saveRecord(context, appId, 
						new DownloadInfo(-1L, 2, appId));
			}
			
			installApk(file, context);
		} else {
			if(downloadType == 2) {
				Toast.makeText(context, "亲，开始下载星趣游戏助手完整版了！", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "亲，开始下载" + appName + "了！", Toast.LENGTH_SHORT).show();
			}
			
			startDownload();
		}
	}
	
	/**
	 * Deletes any leftover temp file so the download writes under the same name. The request
	 * allows Wi-Fi or mobile data but not roaming, and it shows a notification and appears in the
	 * downloads list. A status-1 record with the download id is saved only if enqueue succeeded;
	 * an exception shows a toast and saves nothing.
	 */
	public void startDownload() {
		boolean downloadManagerOk = false;
		File file = new File(Environment.getExternalStorageDirectory().toString() 
				+ "/" + "jalvaza_download/SingleSpirit/", apkName + ".apk" + TEMP_SUFFIX);
		if(file.exists()) {
			file.delete();
		}
		long downloadId = 0L;
		Uri uri = Uri.parse(downloadUrl);
		try {
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
			request.setAllowedOverRoaming(false);
			 
			request.setShowRunningNotification(true);  //显示下载中通知
			
			request.setVisibleInDownloadsUi(true);  //在系统下载界面中可见
			
			request.setDestinationInExternalPublicDir("/jalvaza_download/SingleSpirit/", apkName + ".apk" + TEMP_SUFFIX);
			request.setTitle(appName);  //设置下载中通知的名称
			downloadId = downloadManager.enqueue(request);
			downloadManagerOk = true;
		} catch (Exception e) {
			Toast.makeText(context, "请打开应用列表中下载及下载管理器程序，以确保正常下载！", Toast.LENGTH_SHORT).show();
		}
		
		if(downloadManagerOk) {
			if(downloadType == 1) {
				saveRecord(context, appId, 
						new DownloadInfo(downloadId, 1, appId, category));
			}
			if(downloadType == 2) {
				saveRecord(context, appId, 
						new DownloadInfo(downloadId, 1, appId));
			}
		}
	}

	/**
	 * Opens the system installer with ACTION_VIEW and the APK MIME type. FLAG_ACTIVITY_NEW_TASK is
	 * required because the context may be a service or an application context, not an activity.
	 */
	public static void installApk(File file, Context context) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}
	
}
