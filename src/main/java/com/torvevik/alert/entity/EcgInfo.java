/*
 * One ECG file record: download URL, type, date, time, status and the local file name, all empty
 * strings until set.
 */
package com.torvevik.alert.entity;

import java.io.Serializable;

public class EcgInfo implements Serializable {

	public String downloadUrl;
	public String type;
	public String date;
	public String time;
	public String status;
	public String savedFileName;

	public EcgInfo() {
		downloadUrl = "";
		type = "";
		date = "";
		time = "";
		status = "";
		savedFileName = "";
	}
}
