/*
 * Serializable record of one download, stored in a map keyed by package name; its status is what
 * GameTop.stateOf reports.
 */
package com.example.servicejar;

import java.io.Serializable;

public class DownloadInfo implements Serializable {

	/**
	 * Fixed so that records already written still deserialize after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	public long downloadId;
	// 1 下载中，2 已下载
	public int status;
	public String packageName;
	// 分类
	public String flag;

	public DownloadInfo(long downloadId, int status, String packageName) {
		// flag defaults to null.
		this(downloadId, status, packageName, null);
	}

	public DownloadInfo(long downloadId, int status, String packageName, String flag) {
		this.downloadId = downloadId;
		this.status = status;
		this.packageName = packageName;
		this.flag = flag;
	}
}
