/*
 * Drives the subscriptions screen. The constructor wires the list, the total and the checkout
 * button, then starts loading packages through the activity's task manager; the result arrives in
 * onSubscriptions. A successful load replaces the package list, keeps earlier picks that are still
 * listed, and refreshes the rows and the total. Any failure opens a blocking dialog that offers
 * retry or closes the screen. Tapping a row toggles its package in the cart, and checkout either
 * asks a guest to log in or opens the checkout page in a browser with the chosen package ids.
 */
package com.nornenix.kmp.activity.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.SubscriptionsActivity;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.model.Cart;
import com.nornenix.kmp.api.model.Session;
import com.nornenix.kmp.api.model.Subscription;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.util.AsyncTaskManager.Command.SubscriptionsCommand;
import com.nornenix.kmp.util.AsyncTaskManager.Task;

import java.util.Vector;

import org.joda.money.Money;

/**
 * SubscriptionsActivity helper class: the packages list, the cart and the checkout.
 */
public class SubscriptionsHelper {
	private SubscriptionsActivity mActivity;
	private Context mContext;
	private ListView mListView;
	private TextView mListEmptyHolder;
	private TextView mTotal;
	private Button mCheckoutButton;
	private SubscriptionsAdapter mAdapter;
	/**
	 * Starts empty so the adapter and updateCart work before the first load; show replaces it
	 * whole rather than changing it in place.
	 */
	private Vector<Subscription> mSubscriptions = new Vector<Subscription>();
	/**
	 * Every change to the cart is followed by notifyDataSetChanged and updateCart, which keeps the
	 * checkboxes, the total and the button in step.
	 */
	private Cart mCart = new Cart();
	/**
	 * Set only after a successful load; a reload started by update leaves it true while the new
	 * request runs.
	 */
	private boolean mIsLoaded;

	private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes mSubscriptions directly, which holds because the adapter
			// reports the same vector's size and items.
			toggle(mSubscriptions.get(position));
		}
	};

	private View.OnClickListener mCheckoutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			checkout();
		}
	};

	public SubscriptionsHelper(SubscriptionsActivity activity) {
		mActivity = activity;
		mContext = activity.getContext();

		mListView = (ListView) mActivity.findViewById(R.id.subscriptions_list);
		mListEmptyHolder = (TextView) mActivity.findViewById(R.id.subscriptions_list_emptyholder);
		mTotal = (TextView) mActivity.findViewById(R.id.subscriptions_total);
		mCheckoutButton = (Button) mActivity.findViewById(R.id.subscriptions_checkout_button);

		mAdapter = new SubscriptionsAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mOnItemClick);
		mCheckoutButton.setOnClickListener(mCheckoutClickListener);
		// Runs before any packages exist, so the total shows the cart's own empty price and the
		// checkout button starts disabled.
		updateCart();

		mIsLoaded = false;
		sendSubscriptionsRequest();
	}

	/**
	 * Reloads the packages.
	 */
	public void update() {
		sendSubscriptionsRequest();
	}

	public boolean isLoaded() {
		return mIsLoaded;
	}

	private void sendSubscriptionsRequest() {
		Task task = new Task(new SubscriptionsCommand());
		task.setMessage(mContext.getString(R.string.subscriptions_loading));
		mActivity.getAsyncTaskManager().setupTask(task);
	}

	/**
	 * Subscriptions request callback.
	 */
	@SuppressWarnings("unchecked")
	public void onSubscriptions(Task task) {
		try {
			// Only a Vector result counts as success; any other result, including null, or an
			// exception from get, falls through to the error dialog.
			Object result = task.get();
			if (result instanceof Vector) {
				// An unchecked cast: the elements are taken to be Subscription objects.
				show((Vector<Subscription>) result);
				return;
			}
		} catch (Exception e) {
			Log.d("onSubscriptions: " + e.getMessage());
		}
		showErrorDialog();
	}

	private void show(Vector<Subscription> subscriptions) {
		// packages chosen before a reload stay in the cart if they are still on sale
		Cart cart = new Cart();
		// The new cart holds the new list's objects that the old cart reports as subscribed. For
		// example, if package 3 was picked and is missing from the reload, it drops out of the
		// cart and the total.
		for (Subscription subscription : subscriptions) {
			if (mCart.isSubscribed(subscription)) cart.addSubscription(subscription);
		}
		mCart = cart;
		mSubscriptions = subscriptions;
		mAdapter.notifyDataSetChanged();

		// An empty load swaps the list for the placeholder text; otherwise the placeholder is
		// hidden.
		if (mSubscriptions.isEmpty()) {
			mListView.setVisibility(View.GONE);
			mListEmptyHolder.setVisibility(View.VISIBLE);
		} else {
			mListEmptyHolder.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
		// Runs after mSubscriptions is replaced so an empty cart takes its currency from the new
		// list.
		updateCart();
		mIsLoaded = true;
	}

	private void toggle(Subscription subscription) {
		if (mCart.isSubscribed(subscription)) {
			mCart.removeSubscription(subscription);
		} else {
			mCart.addSubscription(subscription);
		}
		mAdapter.notifyDataSetChanged();
		updateCart();
	}

	private void updateCart() {
		Money total = mCart.getPrice();
		// an empty cart is priced in the packages' currency, not the cart's default
		if (mCart.isEmpty() && !mSubscriptions.isEmpty()) {
			// Only the first package's currency is read; when no packages are loaded, the cart's
			// own price is shown unchanged.
			total = Money.zero(mSubscriptions.get(0).getPrice().getCurrencyUnit());
		}
		mTotal.setText(mContext.getString(R.string.subscriptions_total, total.toString()));
		// Checkout stays disabled while nothing is picked, and checkout itself checks the cart
		// again.
		mCheckoutButton.setEnabled(!mCart.isEmpty());
	}

	/**
	 * A guest is asked to log in first; a logged-in user's chosen packages open the checkout page
	 * in the browser.
	 */
	private void checkout() {
		// Returns quietly on an empty cart, before any login prompt or browser launch.
		if (mCart.isEmpty()) return;

		if (!API.getInstance().isLoggedIn()) {
			new AlertDialog.Builder(mContext)
				.setTitle(R.string.subscriptions_login_title)
					.setMessage(R.string.subscriptions_login_message)
						.setPositiveButton(R.string.subscriptions_login_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The dialog leaves the login flow to the activity; the cart is
								// kept as it is.
								mActivity.loginBeforeSubscription();
							}
						})
							.setNegativeButton(R.string.buttons_cancel, null)
								.show();
			return;
		}

		// Ids are joined in list order with commas, so picks 12 and 40 give packages=12,40. Only
		// packages that are both listed and in the cart are sent.
		String packages = "";
		for (Subscription subscription : mSubscriptions) {
			if (mCart.isSubscribed(subscription)) {
				if (packages.length() > 0) packages += ",";
				packages += subscription.getId();
			}
		}
		String url = new Session().getCheckoutUrl() + "?packages=" + packages;
		Log.d("Checkout: " + url);
		// A failed launch, for example when no app handles ACTION_VIEW for the url, is only
		// logged.
		try {
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			Log.d("Checkout: " + e.getMessage());
		}
	}

	private void showErrorDialog() {
		try {
			// Not cancelable: the user must choose retry, which sends a new request, or close,
			// which finishes the activity. Any exception while building or showing the dialog is
			// only logged.
			new AlertDialog.Builder(mContext).setTitle(R.string.subscriptions_error_title).setMessage(R.string.subscriptions_error_message).
					setPositiveButton(R.string.buttons_retry, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							sendSubscriptionsRequest();
						}
					}).setNegativeButton(R.string.buttons_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mActivity.finish();
				}
			}).setCancelable(false).show();
		} catch (Exception e) {
			Log.d("showErrorDialog(): " + e.getMessage());
		}
	}

	/**
	 * Renders mSubscriptions and mCart directly, so it must be notified after every replacement of
	 * the list and every cart change.
	 */
	private class SubscriptionsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mSubscriptions.size();
		}

		@Override
		public Object getItem(int position) {
			return mSubscriptions.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the package's own id, not its position.
			return mSubscriptions.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Rows are recycled, so every field, the checkbox included, is set on each call; a
			// reused row never shows another package's state.
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.subscriptions_list_item, parent, false);
			}
			Subscription subscription = mSubscriptions.get(position);
			((TextView) view.findViewById(R.id.subscriptions_list_item_title)).setText(subscription.getTitle());
			((TextView) view.findViewById(R.id.subscriptions_list_item_description)).setText(subscription.getDescription());
			((TextView) view.findViewById(R.id.subscriptions_list_item_price)).setText(subscription.getPrice().toString());
			((CheckBox) view.findViewById(R.id.subscriptions_list_item_checkbox)).setChecked(mCart.isSubscribed(subscription));
			return view;
		}
	}
}
