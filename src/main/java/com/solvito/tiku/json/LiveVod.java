package com.solvito.tiku.json;

/**
 * One row of the live recordings table. Empty strings stand for a row that is not there.
 */
public class LiveVod {
	public String status = "";
	public String localPath = "";
}
