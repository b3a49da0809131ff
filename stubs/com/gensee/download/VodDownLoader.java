/*
 * Stand-in for the download SDK's loader, written for this project: the SDK and its recording
 * server are served by no registry here. It downloads for real, one entry at a time, from the
 * base URL in the system property vod.source (file: or http:) with the id appended, into
 * <dir, or files/vod>/<id>. The list is kept in files/vod_downloads and outlives the loader.
 * Callbacks come on the main thread, and none after release().
 */
package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.*;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class VodDownLoader {
	public static final String SOURCE_PROPERTY = "vod.source";

	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);
		void onDLStart(String downLoadId);
		void onDLPosition(String downLoadId, int percent);
		void onDLFinish(String downLoadId, String localPath);
		void onDLStop(String downLoadId);
		void onDLError(String downLoadId, int errorCode);
	}

	private static VodDownLoader instance;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final File listFile;
	private final File folder;
	private List<VodDownLoadEntity> list = new ArrayList<VodDownLoadEntity>();
	private final List<String> waiting = new ArrayList<String>();
	private OnDownloadListener listener;
	private boolean autoNext;
	private boolean released;
	private String current;
	private Thread worker;

	public static synchronized VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
		if (instance == null) {
			instance = new VodDownLoader(context, dir);
		}
		instance.listener = listener;
		return instance;
	}

	@SuppressWarnings("unchecked")
	private VodDownLoader(Context context, String dir) {
		listFile = new File(context.getFilesDir(), "vod_downloads");
		folder = dir != null ? new File(dir) : new File(context.getFilesDir(), "vod");
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(listFile))) {
			list = (List<VodDownLoadEntity>) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			// no stored list yet
		}
	}

	public void setAutoDownloadNext(boolean autoNext) {
		this.autoNext = autoNext;
	}

	public synchronized List<VodDownLoadEntity> getDownloadList() {
		return new ArrayList<VodDownLoadEntity>(list);
	}

	/** 0 queued, 1 already queued or downloading, 5 empty id, 6 no source set, 3 no local folder. */
	public synchronized int download(String id) {
		if (id == null || id.isEmpty()) {
			return 5;
		}
		if (System.getProperty(SOURCE_PROPERTY) == null) {
			return 6;
		}
		if (waiting.contains(id) || id.equals(current)) {
			return 1;
		}
		if (!folder.isDirectory() && !folder.mkdirs()) {
			return 3;
		}
		VodDownLoadEntity entity = find(id);
		if (entity == null) {
			list.add(entity = new VodDownLoadEntity(id));
		}
		entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
		entity.nPercent = 0;
		waiting.add(id);
		save();
		next();
		return 0;
	}

	public synchronized void stop(String id) {
		VodDownLoadEntity entity = find(id);
		if (entity != null) {
			waiting.remove(id);
			cancel(id);
			entity.nStatus = VodDownLoadStatus.STOP.getStatus();
			save();
			post(() -> listener.onDLStop(id));
			next();
		}
	}

	public synchronized void delete(List<String> ids) {
		for (String id : ids) {
			waiting.remove(id);
			cancel(id);
			list.remove(find(id));
			new File(folder, id).delete();
		}
		save();
		next();
	}

	public synchronized void release() {
		released = true;
		waiting.clear();
		cancel(current);
		handler.removeCallbacksAndMessages(null);
		synchronized (VodDownLoader.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	private VodDownLoadEntity find(String id) {
		for (VodDownLoadEntity entity : list) {
			if (entity.downLoadId.equals(id)) {
				return entity;
			}
		}
		return null;
	}

	private void cancel(String id) {
		if (id != null && id.equals(current)) {
			current = null;
			worker = null;
		}
	}

	private void save() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(listFile))) {
			out.writeObject(list);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void post(Runnable callback) {
		handler.post(() -> {
			if (!released) {
				callback.run();
			}
		});
	}

	private synchronized void next() {
		if (!released && current == null && !waiting.isEmpty()) {
			current = waiting.remove(0);
			VodDownLoadEntity entity = find(current);
			worker = new Thread(() -> fetch(entity));
			worker.start();
		}
	}

	/**
	 * Sets the status of the worker's entry; false once it was stopped, deleted or released. A last
	 * status ends the worker's turn and, with auto download on, starts the next entry.
	 */
	private synchronized boolean step(VodDownLoadEntity entity, VodDownLoadStatus status, boolean last) {
		if (worker != Thread.currentThread()) {
			return false;
		}
		entity.nStatus = status.getStatus();
		save();
		if (last) {
			cancel(current);
			if (autoNext) {
				next();
			}
		}
		return true;
	}

	private void fetch(VodDownLoadEntity entity) {
		String id = entity.downLoadId;
		File file = new File(folder, id);
		if (!step(entity, VodDownLoadStatus.BEGIN, false)) {
			return;
		}
		post(() -> listener.onDLPrepare(id));
		try {
			URLConnection connection = new URL(System.getProperty(SOURCE_PROPERTY) + id).openConnection();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				entity.nLength = connection.getContentLengthLong();
				if (!step(entity, VodDownLoadStatus.START, false)) {
					return;
				}
				post(() -> listener.onDLStart(id));
				byte[] buffer = new byte[8192];
				long done = 0;
				for (int n; (n = in.read(buffer)) > 0 && worker == Thread.currentThread();) {
					out.write(buffer, 0, n);
					done += n;
					int percent = (int) (done * 100 / Math.max(entity.nLength, done));
					if (percent != entity.nPercent) {
						entity.nPercent = percent;
						post(() -> listener.onDLPosition(id, percent));
					}
				}
				entity.nLength = Math.max(entity.nLength, done);
			}
			if (step(entity, VodDownLoadStatus.FINISH, true)) {
				post(() -> listener.onDLFinish(id, file.getPath()));
			}
		} catch (IOException e) {
			if (step(entity, VodDownLoadStatus.FAILED, true)) {
				post(() -> listener.onDLError(id, 1));
			}
		}
	}
}
