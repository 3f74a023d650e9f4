/*
 * Checked Exception subclass that adds only constructors with and without a detail message.
 */
package com.nornenix.kmp.service.filedownloader;

public class DownloadException extends Exception {
	private static final long serialVersionUID = -6658652381482777312L;

	public DownloadException() {
		super();
	}
	
	public DownloadException(String detailMessage) {
		super(detailMessage);
	}
}
