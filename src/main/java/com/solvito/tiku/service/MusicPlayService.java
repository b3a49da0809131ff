/*
 * Plays a single audio source with one MediaPlayer under broadcast control and reports playback
 * state back by broadcast. InnerReceiver turns PLAY, PAUSE, STOP, SEEKTO and PLAY_STOP_SERVICE
 * into calls to play, pause, stop, seekTo and stopSelf. For a new source it first stores the path
 * and, for fromanaly requests, a duration and a start offset. The player's listeners broadcast the
 * prepared state, completion and buffer percent. A worker thread broadcasts the position each
 * second during playback and otherwise waits until play, seekTo or onPrepared notifies it.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class MusicPlayService extends Service {
	private MediaPlayer player;
	private boolean isLooper;
	private boolean needUpdate;
	private boolean isPause;
	private Thread workThread;
	private InnerReceiver receiver;
	/**
	 * Holds the last percent from onBufferingUpdate. It is reset to 0 for each new source, and
	 * seekTo uses it to cap seeks on http paths.
	 */
	private int bufferedPercent=0;
	private String currentPath="";
	private int totalDuration = 0;
	private boolean isFromAnaly=false;
	/**
	 * When isFromAnaly is set, playback starts at startMills after preparation, and totalDuration
	 * comes from the PLAY intent instead of the player.
	 */
	private int startMills=0;

	/**
	 * If newMedia is false and isPause is set, playback resumes in place. Any other call resets
	 * the player and loads currentPath from the start, so a PLAY without newmedia after stop()
	 * replays from the beginning.
	 */
	public void play(boolean newMedia) {

		if (isPause && !newMedia) {
			player.start();
		} else {
			try {
				player.reset();
				if(currentPath.equals("")){
					// With an empty path the player stays reset and the method returns before
					// isPause is cleared and the worker is woken.
					return;
				}
				bufferedPercent=0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Paths with "http" prepare asynchronously and start in onPrepared. Others
				// prepare and start here, blocking the caller.
				if(currentPath.contains("http")){
					player.prepareAsync();
				}else{
					player.prepare();
					player.start();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		isPause = false;
		// The worker's run method waits on its own monitor, so notifying on workThread wakes it to
		// resume progress broadcasts.
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		// Pausing while not playing does nothing and leaves isPause unchanged.
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		player.stop();
		isPause = false;
	}
	
	public void seekTo(int time){
		// Example: totalDuration 200000 and bufferedPercent 50 give seekLimit 100000, so a seek to
		// 120000 is ignored on an http path. For a path without http the limit becomes the full
		// length, and any time in [0, length) is accepted.
		int seekLimit=totalDuration*bufferedPercent/100;
		int length=totalDuration;
		
		if(isFromAnaly){
			// For fromanaly sources the start offset is added: duration 60000 and startMills 30000
			// give a length of 90000, and at 40 percent buffered a limit of 36000.
			seekLimit=(totalDuration+startMills)*bufferedPercent/100;
			length=(totalDuration+startMills);
		}
		if(!currentPath.contains("http")){
			seekLimit=length;
		}
		if(time>=0&&time<length&&(time<seekLimit)){
			player.seekTo(time);
			// A seek while paused also resumes playback and wakes the worker.
			if(isPause){
				player.start();
				isPause=false;
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {

				Intent intent = new Intent("com.solvito.zhengquan.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				sendBroadcast(intent);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false makes MediaPlayer call the completion listener, so an error is
				// also reported as playState 4.
				return false;
			}
		});
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Only a fromanaly source jumps to its offset, and its duration is kept from the
				// intent. Otherwise the duration is read from the prepared player.
				if(isFromAnaly){
					player.seekTo(startMills);
				}else{
					totalDuration=player.getDuration();
				}
				player.start();
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent("com.solvito.zhengquan.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 1);
				// playduration is sent only when the duration came from the player.
				if(!isFromAnaly){
				intent.putExtra("playduration", totalDuration);
				}
				sendBroadcast(intent);
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Each buffering update is forwarded as secondaryProgress.
			bufferedPercent=percent;
			Intent intent=new Intent("com.solvito.zhengquan.tiku.action.CURRENT_MUSIC_CHANGED");
			intent.putExtra("secondaryProgress", percent);
			sendBroadcast(intent);
			}});
		needUpdate = true;
		isLooper = true;
		workThread = new Thread() {
			public void run() {
				while (isLooper) {
					// Broadcasts currentProgress, the getCurrentPosition value in milliseconds,
					// once a second while needUpdate is set and the player is playing.
					while(needUpdate&&player.isPlaying()){
						 Intent intent=new Intent("com.solvito.zhengquan.tiku.action.PLAY_UPDATE_PROGRESS");
						 intent.putExtra("currentProgress", player.getCurrentPosition());
						 sendBroadcast(intent);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}						
					}
					synchronized (this) {
						try {
							// A notify sent while this thread was not waiting is lost, so it
							// waits only while isLooper is set and there is nothing to report.
							if (isLooper && !(needUpdate && player.isPlaying())) {
								wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
		};
		
		workThread.start();
		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.zhengquan.tiku.action.PAUSE");
		filter.addAction("com.solvito.zhengquan.tiku.action.STOP");
		filter.addAction("com.solvito.zhengquan.tiku.action.PLAY");
		filter.addAction("com.solvito.zhengquan.tiku.action.SEEKTO");
		filter.addAction("com.solvito.zhengquan.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.zhengquan.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.zhengquan.tiku.action.ACTIVITY_STOP");
		registerReceiver(receiver, filter,"com.solvito.custom.permission",null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing isLooper and needUpdate before the notify lets the worker leave both loops once
		// it wakes.
		isLooper = false;
		needUpdate=false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
				// The worker ends before the player that it reads is released.
				workThread.interrupt();
				workThread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		player.release();
		unregisterReceiver(receiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvito.zhengquan.tiku.action.PLAY".equals(action)) {
				boolean newMedia=intent.getBooleanExtra("newmedia", true);
				
				// newmedia defaults to true. A new source always sets isFromAnaly again, and when
				// that is false totalDuration keeps its old value until the player reports it
				// prepared.
				if(newMedia){
					player.reset();
					currentPath  =intent.getStringExtra("newmediapath");
					isFromAnaly=intent.getBooleanExtra("fromanaly", false);
					if(isFromAnaly){
						totalDuration =intent.getIntExtra("playduration", 0);
						startMills=intent.getIntExtra("playstartmills", 0);
					}
				}

				play(newMedia);
			} else if ("com.solvito.zhengquan.tiku.action.PAUSE".equals(action)) {
				pause();
			} else if ("com.solvito.zhengquan.tiku.action.STOP".equals(action)) {
				stop();
			}else if("com.solvito.zhengquan.tiku.action.SEEKTO".equals(action)){
				seekTo(intent.getIntExtra("currentProgress", 0));
			}else if("com.solvito.zhengquan.tiku.action.PLAY_STOP_SERVICE".equals(action)){
				// Clearing needUpdate ends the progress loop before stopSelf leads to onDestroy.
				needUpdate=false;
				stopSelf();
			}
		}
	}

}
