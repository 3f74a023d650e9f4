/*
 * Opens the subscriptions screen for a result under MainActivity's subscriptions request code. The
 * context must be an Activity; otherwise the cast fails and the exception is only logged.
 */
package com.nornenix.kmp.activity.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.MainActivity;
import com.nornenix.kmp.activity.SubscriptionsActivity;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.widget.ActionBar;

public class SubscriptionsAction extends ActionBar.AbstractAction {
	private Context mContext;

	public SubscriptionsAction(Context context) {
		super(context.getString(R.string.subscriptions_title),
				R.drawable.actionbar_subscriptions);

		mContext = context;
	}

	@Override
	public void performAction(View view) {
		if (mContext != null) {
			try {
				// Any failure, including a context that is not an Activity, ends in the catch
				// below with nothing started.
				Activity activity = (Activity) mContext;
				Intent intent = new Intent(mContext,
						SubscriptionsActivity.class);
				activity.startActivityForResult(intent, MainActivity.ACTIVITY_REQUEST_SUBSCRIPTIONS);
			} catch (Exception e) {
				Log.d("SubscriptionsAction: " + e.getMessage());
			}
		}
	}
}
