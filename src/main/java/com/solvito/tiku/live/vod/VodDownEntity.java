package com.solvito.tiku.live.vod;

import java.io.Serializable;

/**
 * One entry of the download list as the service broadcasts it.
 */
public class VodDownEntity implements Serializable {
	public int getnStatus;
	public String getVodSubject;
	public int getnPercent;
	public String getDownloadId;
	public long getnLength;
}
