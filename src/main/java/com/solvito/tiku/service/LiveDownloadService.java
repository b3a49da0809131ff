/*
 * Keeps a queue of video-on-demand downloads running in the background through one VodDownLoader
 * and sends its progress to the rest of the app. Commands arrive as broadcasts handled by
 * LiveReceiver. The loader's callbacks update the matching LiveVod row through DatabaseUtil and
 * then call notifyData, which rebuilds the whole download list and broadcasts it. On creation the
 * service restarts entries that are still active or queued. The loader and the receiver live from
 * onCreate until onDestroy.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Passed as the loader's listener in onCreate, so every download callback below runs on this
 * instance.
 */
public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener{

	private static final String TAG = "DownloadService";
	private VodDownLoader mVodDownLoader;
	private LiveReceiver receiver;
	private IntentFilter filter;
	private DatabaseUtil baseUtil;
	private static final int DURTIME = 2000;
	private String currentVodId;

	/**
	 * Static, so the counter keeps rising for as long as the class stays loaded, even when the
	 * service is created again. Each broadcast sends its current value and then increments it.
	 */
	private static int index = 0; 
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Each command makes one loader call and then broadcasts the list. The add action goes through
	 * download() to get user feedback, while begin calls the loader directly and ignores its
	 * result. The notifylist action only rebroadcasts the list.
	 */
	protected class LiveReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("LiveLoad", "action: " + action);
			if ("com.solvito.zhengquan.tiku.live.vod.add".equals(action)) {  //下载
				download(intent.getStringExtra("vodId"));
			} else if ("com.solvito.zhengquan.tiku.live.vod.delete".equals(action)) {  //删除课程
				mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));  
				notifyData(1); 
			} else if ("com.solvito.zhengquan.tiku.live.vod.begin".equals(action)) {   //开始
				mVodDownLoader.download(intent.getStringExtra("vodId"));
				notifyData(2); 
			} else if ("com.solvito.zhengquan.tiku.live.vod.stop".equals(action)) {  //暂停
				mVodDownLoader.stop(intent.getStringExtra("vodId"));
				notifyData(3);
			} else if ("com.solvito.zhengquan.tiku.live.vod.notifylist.service".equals(action)) {
				notifyData(4);  
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		baseUtil = new DatabaseUtil(this);
		ChatResource.initChatResource(this); // 项目初始化
		mVodDownLoader = VodDownLoader.instance(this, this, null); // 初始化一次VodDownLoader对象
		mVodDownLoader.setAutoDownloadNext(true);
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		// Calls download again for every entry whose status is START, BEGIN, WAIT or DENY. Entries
		// in any other status are left as they are.
		for(int i=0;i<downloadList.size();i++){
			if(downloadList.get(i).getnStatus()==VodDownLoadStatus.START.getStatus()
					||downloadList.get(i).getnStatus()==VodDownLoadStatus.BEGIN.getStatus()
					||downloadList.get(i).getnStatus()==VodDownLoadStatus.WAIT.getStatus()
					||downloadList.get(i).getnStatus()==VodDownLoadStatus.DENY.getStatus()
				){
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			}
		}
		receiver = new LiveReceiver();
		filter = new IntentFilter();
		filter.addAction("com.solvito.zhengquan.tiku.live.vod.add"); // 添加
		filter.addAction("com.solvito.zhengquan.tiku.live.vod.delete");
		filter.addAction("com.solvito.zhengquan.tiku.live.vod.begin");
		filter.addAction("com.solvito.zhengquan.tiku.live.vod.stop");
		filter.addAction("com.solvito.zhengquan.tiku.live.vod.notifylist.service");
		// The permission argument limits delivery to senders that hold that permission. The
		// matching unregister is in onDestroy.
		registerReceiver(receiver, filter, "com.solvito.custom.permission", null);  //注册消息
	}

	@Override
	public void onDLFinish(String downLoadId, String localPath) {  //下载完成后的回调
		// Each callback follows the same steps: read the row for the id, overwrite its status
		// (here also localPath), write it back, then broadcast the list.
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "" + VodDownLoadStatus.FINISH.getStatus();
		vodBean.localPath = localPath;
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(5); 
		Log.v("LiveLoad", "vodBean.status -- " + vodBean.status + ", localPath= " + localPath);
	}

	@Override
	public void onDLPosition(String downLoadId, int percent) {  //下载中的回调
		notifyData(6);
	}

	@Override
	public void onDLPrepare(String downLoadId) {  //单条课开始下载的回调
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
		currentVodId = downLoadId;
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// Prepare writes the literal string "100" as the status rather than a VodDownLoadStatus
		// value.
		vodBean.status = "100";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(7);
	}

	@Override
	public void onDLStart(String downLoadId) { // 正在下载课程的开始回调
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "" + VodDownLoadStatus.START.getStatus();
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(8);
	}

	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// If the stored status is empty, the row is not touched and no broadcast is sent. Any
		// other status is replaced by STOP.
		if (!"".equals(vodBean.status)) {
			vodBean.status = "" + VodDownLoadStatus.STOP.getStatus();
			baseUtil.UpdateVodId(vodBean, downLoadId);
		} else {
			return;
		}
		notifyData(9);
	}

	@Override
	public void onDLError(String downLoadId, int errorCode) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "" + VodDownLoadStatus.FAILED.getStatus();
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(10);
	}

	@Override
	public void onDestroy() {
		// Unregistering first means no further command can reach the loader after it has been
		// released and set to null.
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}

	private void download(String vodId) {
		// Auto-advance is turned on again for each add before the id is queued.
		mVodDownLoader.setAutoDownloadNext(true);  // 是否自动触发队列中的下一个
		synchronized (this) {
			// The loader's return code picks a toast. Codes 1, 3, 4, 5 and 6 each show a message,
			// and any other code shows nothing. DURTIME is passed as the toast duration.
			switch (mVodDownLoader.download(vodId)) {
			case 1:
				Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
				break;
			case 5:
				Toast.makeText(this, "传入参数为空", DURTIME).show();
				break;
			case 3:
				Toast.makeText(this, "SD卡异常", DURTIME).show();
				break;
			case 4:
				Toast.makeText(this, "目标不存在", DURTIME).show();
				break;
			case 6:
				Toast.makeText(this, "下载地址为空", DURTIME).show();
				break;
			default:
				break;
			}
		}
	}
	
	private void notifyData(int tag){
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();

		// The tag only decides whether the extra name logging runs (5, sent from onDLFinish). The
		// broadcast content is the same for every caller.
		if(tag==5){
			Log.v("LiveLoad", "downloadList : "+downloadList.size());
		for(int i=0;i<downloadList.size();i++){
			Log.e("LiveLoadDownload", "downloadList : "+downloadList.get(i).getNickName());
		}
		}
		// Copies five fields of each loader entry into a VodDownEntity, and the ArrayList is sent
		// as a Serializable extra.
		for(int i=0;i<downloadList.size();i++){
			VodDownEntity ve = new VodDownEntity();
			Log.e("LiveLoadDownload", "downloadList : "+downloadList.get(i).getNickName());
			ve.getnStatus=downloadList.get(i).getnStatus(); 
			ve.getVodSubject=downloadList.get(i).getVodSubject(); 
			ve.getnPercent = downloadList.get(i).getnPercent();   //课程进度
			ve.getDownloadId = downloadList.get(i).getDownLoadId();  
			ve.getnLength = downloadList.get(i).getnLength();
			downlist.add(ve);
		}
		Intent intent = new Intent("com.solvito.zhengquan.tiku.live.vod.notifyWTKlist");
		intent.putExtra("vodentity", (Serializable)downlist);
		// flag is always 0 here. index carries the static counter's value from before the
		// increment.
		intent.putExtra("flag", 0);
		intent.putExtra("index", index++);
		sendBroadcast(intent);
	}

}
