/*
 * Describes one ad slot: its kind, id and pixel size. Instances come only from makeBanner, because
 * the constructor is private. makeBanner returns null instead of throwing when its input is
 * missing or bad.
 */
package com.nornenix.kmp.api.model;

import android.text.TextUtils;

import java.util.Locale;

public class Banner {
	public enum BannerType {
		HEADER, FOOTER, CHANNELS_TOP, FULLSCREEN
	};

	private BannerType mType;
	private String mId;
	private int mWidth;
	private int mHeight;

	private Banner() {
	};

	public static Banner makeBanner(String bannerType, String id, int width, int height) {
		Banner banner = null;

		if (!TextUtils.isEmpty(bannerType) && !TextUtils.isEmpty(id)) {
			try {
				banner = new Banner();
				// The type string becomes an enum name: dashes turn into underscores and the text
				// is upper-cased, so "channels-top" becomes CHANNELS_TOP. An unknown name makes
				// valueOf throw, and the catch then returns null.
				banner.mType = BannerType.valueOf(bannerType.replace("-", "_").toUpperCase(Locale.US));
				// A width or height of zero or less is stored as -1, so 0 becomes -1.
				width = width <= 0 ? -1 : width;
				height = height <= 0 ? -1 : height;
				banner.mId = id;
				banner.mWidth = width;
				banner.mHeight = height;
			} catch (Exception e) {
				banner = null;
			}
		}

		return banner;
	}

	public BannerType getType() {
		return mType;
	}

	public String getId() {
		return mId;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	@Override
	public String toString() {
		return "Banner: " + getId() + " [type: " + getType().toString() + "]";
	}
};
