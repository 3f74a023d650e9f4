/*
 * Inflates its layout into itself and keeps every added action in mActions. Each change (add,
 * hide, show, button limit, menu switch) rebuilds the button row and the overflow list from
 * scratch in updateActions. Buttons and menu entries call the action's performAction with the
 * clicked button or with the bar. The overflow button's visibility follows whether any action went
 * to the menu.
 */
package com.nornenix.kmp.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenix.kmp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own action bar: home logo (with an up indicator), title, up to setMaxActionButtons
 * action buttons and a menu holding the other visible actions.
 */
public class ActionBar extends RelativeLayout {
	private final LayoutInflater mInflater;
	private final View mHomeView;
	private final View mHomeUpView;
	private final ImageView mLogoView;
	private final TextView mTitleView;
	private final LinearLayout mActionsView;
	private final ImageButton mMenuButton;

	private final List<AbstractAction> mActions = new ArrayList<AbstractAction>();
	/** Visible actions that did not fit as buttons, in the order they were added. */
	private final List<AbstractAction> mMenuActions = new ArrayList<AbstractAction>();
	/**
	 * Stays null until setHomeAction is called; the home view has no click listener before then.
	 */
	private AbstractAction mHomeAction;
	/**
	 * MAX_VALUE means no limit, so every visible action gets a button.
	 */
	private int mMaxActionButtons = Integer.MAX_VALUE;
	private boolean mMenuEnabled = true;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.widget_actionbar, this);
		// A background given in the layout attributes is kept. The default colour is set only when
		// there is none.
		if (getBackground() == null) {
			setBackgroundResource(R.color.actionbar_background);
		}

		mHomeView = findViewById(R.id.widget_actionbar_home);
		mHomeUpView = findViewById(R.id.widget_actionbar_home_up);
		mLogoView = (ImageView) findViewById(R.id.widget_actionbar_logo);
		mTitleView = (TextView) findViewById(R.id.widget_actionbar_title);
		mActionsView = (LinearLayout) findViewById(R.id.widget_actionbar_actions);
		mMenuButton = (ImageButton) findViewById(R.id.widget_actionbar_menu);
		mMenuButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showMenu();
			}
		});
	}

	public void setHomeAction(AbstractAction action) {
		mHomeAction = action;
		mHomeView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The field is read at click time, so the listener always runs the latest home
				// action.
				mHomeAction.performAction(v);
			}
		});
	}

	public void setDisplayHomeAsUpEnabled(boolean show) {
		mHomeUpView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setHomeLogo(int resId) {
		mLogoView.setImageResource(resId);
		// The logo is made visible only here, and nothing in this class hides it again.
		mLogoView.setVisibility(View.VISIBLE);
	}

	public void setTitle(CharSequence title) {
		mTitleView.setText(title);
	}

	public void setOnTitleClickListener(OnClickListener listener) {
		mTitleView.setOnClickListener(listener);
	}

	public void setMaxActionButtons(int max) {
		mMaxActionButtons = max;
		updateActions();
	}

	/**
	 * With the menu disabled every visible action gets a button and showMenu does nothing.
	 */
	public void setEnabledMenu(boolean enabled) {
		mMenuEnabled = enabled;
		updateActions();
	}

	public void addAction(AbstractAction action) {
		mActions.add(action);
		updateActions();
	}

	public void hideAction(AbstractAction action) {
		// Hiding keeps the action in mActions at its place, so showAction puts it back at the same
		// position in the order.
		action.mHidden = true;
		updateActions();
	}

	public void showAction(AbstractAction action) {
		action.mHidden = false;
		updateActions();
	}

	public void startAction(AbstractAction action) {
		// Runs the action with the bar itself as the view, as menu entries do.
		action.performAction(this);
	}

	/**
	 * Opens the list of the visible actions that have no button.
	 */
	public void showMenu() {
		if (mMenuEnabled && !mMenuActions.isEmpty()) {
			// The dialog works on a copy, so a click still maps to the right action if the bar is
			// laid out again while the dialog is open. "which" indexes both titles and this copy.
			final List<AbstractAction> actions = new ArrayList<AbstractAction>(mMenuActions);
			String[] titles = new String[actions.size()];
			for (int i = 0; i < titles.length; i++) {
				titles[i] = actions.get(i).mTitle;
			}
			new AlertDialog.Builder(getContext())
					.setItems(titles, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							actions.get(which).performAction(ActionBar.this);
						}
					}).show();
		}
	}

	/**
	 * Lays the visible actions out again: buttons first, the rest into the menu.
	 */
	private void updateActions() {
		mActionsView.removeAllViews();
		mMenuActions.clear();
		for (final AbstractAction action : mActions) {
			if (action.mHidden) {
				continue;
			}
			// The child count is the number of buttons made so far, so the first mMaxActionButtons
			// visible actions get buttons and the rest go to the menu. Example: with a limit of 2
			// and visible A, B, C, D, the buttons are A and B and the menu holds C and D. With the
			// menu disabled the limit is ignored.
			if (mMenuEnabled && mActionsView.getChildCount() >= mMaxActionButtons) {
				mMenuActions.add(action);
			} else {
				ImageButton button = (ImageButton) mInflater.inflate(
						R.layout.widget_actionbar_item, mActionsView, false);
				button.setImageResource(action.mDrawable);
				button.setContentDescription(action.mTitle);
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						action.performAction(v);
					}
				});
				mActionsView.addView(button);
			}
		}
		// With the menu disabled mMenuActions stays empty, so the overflow button is hidden.
		mMenuButton.setVisibility(mMenuActions.isEmpty() ? View.GONE : View.VISIBLE);
	}

	/**
	 * An entry of the bar: a title (menu text) and a drawable (button icon).
	 */
	public static abstract class AbstractAction {
		private final String mTitle;
		private final int mDrawable;
		/**
		 * Only ActionBar reads and writes this flag. It is false by default, so a new action is
		 * visible.
		 */
		private boolean mHidden;

		public AbstractAction(String title, int drawable) {
			mTitle = title;
			mDrawable = drawable;
		}

		public abstract void performAction(View view);
	}
}
