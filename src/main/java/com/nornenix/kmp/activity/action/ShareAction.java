/*
 * Builds a plain-text share chooser from the API's share configuration, with one pinned intent for
 * each installed app that accepts ACTION_SEND. Some packages get adjusted text or are dropped.
 * performAction shares only when the configuration exists and is enabled, and otherwise shows a
 * toast.
 */
package com.nornenix.kmp.activity.action;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.nornenix.kmp.R;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.model.Share;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

public class ShareAction extends ActionBar.AbstractAction {
	private final Context mContext;

	public ShareAction(Context context) {
		super(context.getString(R.string.share_title),
				R.drawable.actionbar_share);

		mContext = context;
	}

	@Override
	public void performAction(View view) {
		if (mContext != null) {
			Share share = API.getInstance().getShare();
			if ((share != null) && share.isEnabled()) {
				Log.d("Share action performed!");
				share(share);
			} else {
				Toast.makeText(mContext,
						mContext.getString(R.string.feature_disabeld),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private void share(Share config) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, config.getTitle());
		shareIntent.putExtra(Intent.EXTRA_TEXT, config.getDescription());

		// One copy of the base intent per resolved activity, limited to that package, so text can
		// be changed per app.
		List<Intent> targets = new ArrayList<Intent>();
		List<ResolveInfo> resInfo = mContext.getPackageManager()
				.queryIntentActivities(shareIntent, 0);
		if (!resInfo.isEmpty()) {
			for (ResolveInfo resolveInfo : resInfo) {
				String packageName = resolveInfo.activityInfo.packageName;
				Intent targetIntent = new Intent(shareIntent);
				targetIntent.setPackage(packageName);
				// Facebook packages get the link as their text in place of the description, but
				// only when a link is set. Otherwise they keep the description.
				if (isFacebookPackage(packageName)) {
					if (!TextUtils.isEmpty(config.getLink())) {
						targetIntent
								.putExtra(Intent.EXTRA_TEXT, config.getLink());
					}
				}
				// PrintHand packages get the link as text, or are left out of the list entirely
				// when there is no link.
				if (isPrintHandPackage(packageName)) {
					if (!TextUtils.isEmpty(config.getLink())) {
						targetIntent
								.putExtra(Intent.EXTRA_TEXT, config.getLink());
					} else {
						continue;
					}
				}
				// SugarSync packages are always left out, even after the checks above.
				if (isSugarSyncPackage(packageName)) {
					continue;
				}
				targets.add(targetIntent);
			}
			// The first kept intent becomes the chooser's main intent, or the base intent when none
			// is kept. The rest go in as EXTRA_INITIAL_INTENTS so the chooser lists every pinned target.
			Intent chooserIntent = Intent.createChooser(targets.isEmpty() ? shareIntent : targets.remove(0),
					mContext.getString(R.string.share_title));
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					targets.toArray(new Parcelable[] {}));
			mContext.startActivity(chooserIntent);
		} else {
			// When no activity resolves, the unpinned base intent goes straight to the chooser.
			Intent chooserIntent = Intent.createChooser(shareIntent,
					mContext.getString(R.string.share_title));
			mContext.startActivity(chooserIntent);
		}
	}

	private boolean isPrintHandPackage(String packageName) {
		// A substring match, so any package name containing this text counts.
		return packageName.contains("com.dynamixsoftware.printhand");
	}

	private boolean isFacebookPackage(String packageName) {
		return packageName.contains("com.facebook");
	}

	private boolean isSugarSyncPackage(String packageName) {
		return packageName.contains("com.sharpcast.sugarsync");
	}
}
