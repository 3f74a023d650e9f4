/*
 * Runs the login screen, where the user can sign in either with an email and password or through a
 * Facebook session. Text, focus and keyboard listeners re-run isLoginValidated, which marks field
 * errors and enables the login button. A login click saves the credentials and queues a
 * LoginCommand. A Facebook click opens a session whose status callback queues a
 * FacebookLoginCommand with the access token. Both tasks come back through onTaskComplete, and on
 * success setLogged returns a result and may open LocationActivity first. The lifecycle methods
 * switch the AsyncTaskManager and the Facebook callback on and off, and intent extras read in
 * initData shape the result extras.
 */
package com.nornenix.kmp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.nornenix.kmp.R;
import com.nornenix.kmp.ScreenHelper;
import com.nornenix.kmp.activity.action.HomeAction;
import com.nornenix.kmp.activity.action.RegisterAction;
import com.nornenix.kmp.activity.helper.AccountHelper;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.model.User;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.model.AuthSetting;
import com.nornenix.kmp.util.AsyncTaskManager.AsyncTaskManager;
import com.nornenix.kmp.util.AsyncTaskManager.Command.FacebookLoginCommand;
import com.nornenix.kmp.util.AsyncTaskManager.Command.LoginCommand;
import com.nornenix.kmp.util.AsyncTaskManager.OnTaskCompleteListener;
import com.nornenix.kmp.util.AsyncTaskManager.Task;
import com.nornenix.kmp.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends Activity implements OnTaskCompleteListener {

	/**
	 * Result code that this screen sets and checks for on RegisterActivity and LocationActivity
	 * results; sharing the value 1 with the register request code is harmless because request and
	 * result codes arrive as separate arguments.
	 */
	public final static int ACTIVITY_RESULT_OK = 1;
	public final static int ACTIVITY_REQUEST_REGISTER = 1;
	public final static int ACTIVITY_REQUEST_LOCATION = 2;
	/**
	 * These two switches are only read, by initView, initActionBar and isLoginValidated; nothing
	 * here assigns them after initialisation.
	 */
	private boolean isRegistrationEnabled = true;
	private boolean isNeedValidEmail = false;
	/**
	 * Set by initData from the launching intent's extras and read only by setLogged; a channel
	 * value of 0 means no channel to return to.
	 */
	private boolean mReturnToSubscription;
	private int mReturnToFreeChannel;
	
	private EditText mEmail;
	private EditText mPassword;
	private CheckBox mStayLogged;
	private Button mLoginButton;
	private Button mLoginFacebookButton;
	private ActionBar mActionBar;
	private AsyncTaskManager mAsyncTaskManager;
	private LinearLayout mForm;
	private Intent mRegisterIntent;
	private View mRootView;
	/**
	 * Last non-zero root width seen; it starts at 0, so the first real layout pass always triggers
	 * updateLoginForm.
	 */
	private int mCurrentScreenWidth;
	private Session.StatusCallback mFacebookStatusCallback = new SessionStatusCallback();

	/**
	 * Global layout callbacks fire on every layout pass, including the one caused by
	 * setLayoutParams in updateLoginForm. The zero and unchanged-width guards make resizing happen
	 * once per width change, such as a rotation, instead of on every pass.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mRootView == null) return;

            int currentWidth = mRootView.getWidth();
            if (currentWidth == 0) return;
            if (currentWidth == mCurrentScreenWidth) return;
            mCurrentScreenWidth = currentWidth;

            updateLoginForm();
        }
    };
    
	private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The Done key takes the same path as tapping the button, but only when validation
			// passes. Returning false leaves the keyboard's own handling of the action in place.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				if (isLoginValidated()) {
					// The click listener ignores its view argument, so null is passed.
					mLoginButtonClickListener.onClick(null);
				}
			}
	        return false;
	    }
	};
	
	private TextWatcher mTextChangeTextListener = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Validates on every keystroke, so field error markers update while typing and the
			// button state tracks the input.
			setStatus(isLoginValidated());
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	private OnFocusChangeListener mTextChangeFocusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Re-validates when a field loses focus, so errors also show after the user leaves a
			// field without typing.
			if (!hasFocus) setStatus(isLoginValidated());
		}
	};

	private OnClickListener mStayLoggedTitleClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mStayLogged != null) {
				mStayLogged.setChecked(!mStayLogged.isChecked());
			}
		}
	};
	
	private OnClickListener mLoginButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String login = mEmail.getText().toString();
			String password = mPassword.getText().toString();
			boolean stayLogged = mStayLogged.isChecked();
			
			// The credentials are handed to AccountHelper first so that the background save in
			// saveAuthSettings has them to write; then the keyboard is hidden and the request is
			// queued.
			AccountHelper.setAuthSetting(login, password, stayLogged);
			saveAuthSettings();
			hideActiveKeyboard();
			sendLoginRequest(login, password);
		}
	};
	
	private OnClickListener mRegisterLinkClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivityForResult(getRegisterIntent(), ACTIVITY_REQUEST_REGISTER);
		}
	};
	
	private OnClickListener mRemindLinkClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(getContext(), RemindActivity.class));
		}
	};
	
	private Runnable mSaveAuthRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				AccountHelper.saveAuth(getContext());
			} catch (Exception e) {
				Log.d("saveAuth: " + e.getMessage());
			}
		}
	};
	
	private OnClickListener mFacebookLoginButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reuses the process-wide active session, or creates one and registers it as active so
			// later clicks and onActivityResult find the same session.
			Session session = Session.getActiveSession();
			
			if (session == null) {
				session = new Session(LoginActivity.this);
				Session.setActiveSession(session);
			}
			
			// facebook opening
			if (session.getState() == SessionState.OPENING) {
				// While a session is still opening, a second open attempt is refused and the user
				// only gets a busy message.
				Toast.makeText(getContext(), getString(R.string.facebook_login_busy), Toast.LENGTH_LONG).show();
			} else {
				// try to open active session
				if (session.isOpened() || session.isClosed() 
					|| session.getState() == SessionState.CREATED_TOKEN_LOADED) {
					// The false argument asks for no login UI, so a cached or previously opened
					// session is reopened silently. If it comes back opened, the status callback
					// delivers the token and the interactive login below is skipped.
					Session openedSession = Session.openActiveSession(LoginActivity.this, false, mFacebookStatusCallback);
					if (openedSession != null && openedSession.isOpened()) {
						return;
					}
				}
				
				// facebook login
				try {
					// Interactive login requesting the permissions from getFacebookPermissions;
					// the result arrives in mFacebookStatusCallback, partly routed through
					// onActivityResult.
					session.openForRead(new Session.OpenRequest(LoginActivity.this)
						.setPermissions(getFacebookPermissions())
						.setCallback(mFacebookStatusCallback));
				} catch (Exception e)  {
					Toast.makeText(getContext(), getString(R.string.facebook_login_failed) + "!!", Toast.LENGTH_LONG).show();
					// Resets the shared session after a failed open so the next click starts from
					// a new one.
					closeFacebookSession();
				}
			}
		}
	};
	
	public Context getContext() {
		return this;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		init();
	}
	
	/**
	 * Only the email permission is requested for reading.
	 */
	private List<String> getFacebookPermissions() {
		List<String> permissions = new ArrayList<String>();
		permissions.add("email");
		return permissions;
	}
	
	public static boolean isFacebookEnabled() {
		// Facebook login needs both an SDK level above ECLAIR_MR1 and the flag in the API
		// settings; every Facebook branch in this class is guarded by this check.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 && API.getInstance().getSetting().isFacebookLoginEnabled();
	}
	
	/**
	 * Created lazily. handleRetainedTask takes over any task passed through
	 * onRetainNonConfigurationInstance, so a login in progress continues in the new instance after
	 * a configuration change.
	 */
	private AsyncTaskManager getAsyncTaskManager() {
		if(mAsyncTaskManager == null) {
			mAsyncTaskManager = new AsyncTaskManager(this, this);
			mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
		}
		return mAsyncTaskManager;
	}
	
	private void init() {
		initView();
		initData();
	}
	
	private void initView() {
		// The window's root view supplies the width that mLayoutListener tracks and
		// updateLoginForm uses.
		mRootView = findViewById(android.R.id.content).getRootView();
		mActionBar = (ActionBar) findViewById(R.id.actionbar);
		mForm = (LinearLayout) findViewById(R.id.loginform_container);
		
		if (mForm != null) {
			ViewTreeObserver observer = mForm.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(mLayoutListener);
		}
		
		mEmail = (EditText) findViewById(R.id.loginform_email_text);
		if (mEmail != null) {
			mEmail.addTextChangedListener(mTextChangeTextListener);
			mEmail.setOnFocusChangeListener(mTextChangeFocusListener);
			mEmail.setOnEditorActionListener(mEditorActionListener);
		}
		
		mPassword = (EditText) findViewById(R.id.loginform_password_text);
		if (mPassword != null) {
			mPassword.addTextChangedListener(mTextChangeTextListener);
			mPassword.setOnFocusChangeListener(mTextChangeFocusListener);
			mPassword.setOnEditorActionListener(mEditorActionListener);
		}
		
		mStayLogged = (CheckBox) findViewById(R.id.loginform_staylogged_checkbox);
		
		TextView stayLoggedTitle = (TextView) findViewById(R.id.loginform_staylogged_title);
		if (stayLoggedTitle != null) {
			stayLoggedTitle.setOnClickListener(mStayLoggedTitleClickListener);
		}
		
		mLoginButton = (Button) findViewById(R.id.loginform_login_button);
		if (mLoginButton != null) {
			// Starts disabled; only setStatus, driven by isLoginValidated, enables it.
			mLoginButton.setEnabled(false);
			mLoginButton.setOnClickListener(mLoginButtonClickListener);
		}
		
		RelativeLayout loginFacebookButtonHolder = (RelativeLayout) findViewById(R.id.loginform_login_facebook_button_holder);
		if (loginFacebookButtonHolder != null) {
			// show facebook button only when enabled
			if (isFacebookEnabled()) {
				loginFacebookButtonHolder.setVisibility(View.VISIBLE);
			} else {
				loginFacebookButtonHolder.setVisibility(View.GONE);
			}
		}
		
		mLoginFacebookButton = (Button) findViewById(R.id.loginform_login_facebook_button);
		if (mLoginFacebookButton != null) {
			mLoginFacebookButton.setOnClickListener(mFacebookLoginButtonClickListener);
		}

		Button registerButton = (Button) findViewById(R.id.loginform_register_button);
		if (registerButton != null) {
			registerButton.setOnClickListener(mRegisterLinkClickListener);
			if (!isRegistrationEnabled) registerButton.setVisibility(View.GONE);
		}
		
		TextView remindButton = (TextView) findViewById(R.id.loginform_remind_button);
		if (remindButton != null) {
			remindButton.setOnClickListener(mRemindLinkClickListener);
		}
		
		initActionBar();
	}
	
	private void initActionBar() {
		// Unlike the other views, the action bar is used without a null check, so the layout must
		// contain R.id.actionbar.
		mActionBar.setTitle(getString(R.string.login_title));
		mActionBar.setHomeAction(new HomeAction(this));
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		if (isRegistrationEnabled) {
			mActionBar.addAction(new RegisterAction(getContext(), getRegisterIntent()));
		}
	}
	
	/**
	 * Sizes the form from mCurrentScreenWidth. On a large screen in landscape, a width of 1200
	 * gives 600; on a large screen in portrait, 900 gives 900 - 300 = 600; on any other screen the
	 * form takes the full width.
	 */
	private void updateLoginForm() {
		if (mForm != null) {
			ViewGroup.LayoutParams params = mForm.getLayoutParams();
			
			if (ScreenHelper.isLargeScreen()) {
				if (ScreenHelper.isLandScape()) {
					params.width = mCurrentScreenWidth / 2;
				} else {
					params.width = mCurrentScreenWidth - mCurrentScreenWidth / 3;
				}
			}
			
			if (!ScreenHelper.isLargeScreen()) {
				params.width = mCurrentScreenWidth;
			}
			
			mForm.setLayoutParams(params);
		}
	}
	
	private void initData() {
		AuthSetting auth = AccountHelper.getAuthSetting(getContext());
		
		// Prefills only the saved login. If a password was stored, the returned setting has its
		// password blanked and stay-logged turned off, and the setting is persisted again, so the
		// user must always type the password.
		if (auth != null) {
			mEmail.setText(auth.getLogin());
			if (auth.getPassword() != null && auth.getPassword().length() > 0) {
				auth.setPassword("");
				auth.setStayLogged(false);
				saveAuthSettings();
			}
		}
		
		mReturnToSubscription = false;
		mReturnToFreeChannel = 0;
		
		Intent recIntent = getIntent();
		if (recIntent != null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				// needSubscription only shows a message. beforeSubscription also sets the flag
				// that makes setLogged request a redirect to subscriptions.
				if (bundle.getBoolean("needSubscription", false)) {
					Toast.makeText(getContext(), getContext().getString(R.string.videoplayer_watchtimeout_login), Toast.LENGTH_LONG).show();
				}
				if (bundle.getBoolean("beforeSubscription", false)) {
					Toast.makeText(getContext(), getContext().getString(R.string.subscriptions_login), Toast.LENGTH_LONG).show();
					mReturnToSubscription = true;
				}
				// A positive needFreeSD channel is kept so that setLogged can pass it back as
				// redirectToFreeChannel.
				int channel = bundle.getInt("needFreeSD", 0);
				if (channel > 0) {
					Toast.makeText(getContext(), getContext().getString(R.string.videoplayer_freesdmode_return), Toast.LENGTH_LONG).show();
					mReturnToFreeChannel = channel;
				}
			}
		}
	}
	
	/**
	 * One cached intent is shared by the register button and the action bar's RegisterAction.
	 */
	private Intent getRegisterIntent() {
		if (mRegisterIntent == null) {
			mRegisterIntent = new Intent(getContext(), RegisterActivity.class);
		}
		return mRegisterIntent;
	}
	
	/**
	 * Returns true only when both fields are non-empty and, if isNeedValidEmail is set, the email
	 * passes AccountHelper.checkEmail. As a side effect it sets or clears field errors. For
	 * example, an empty email with password "x" marks only the email field and returns false.
	 */
	private boolean isLoginValidated() {
		String email = mEmail.getText().toString();
		String password = mPassword.getText().toString();
		boolean result = false;
		
		if (email.length() != 0 && password.length() != 0) {
			// check email
			if (isNeedValidEmail) {
				if (AccountHelper.checkEmail(email)) {
					mEmail.setError(null);
					mPassword.setError(null);
					result = true;
				} else {
					mEmail.setError(getString(R.string.validate_login_email_notvalid));
				}
			} else {
				// success
				mEmail.setError(null);
				mPassword.setError(null);
				result = true;
			}
		} else {
			// check email
			if (email.length() == 0) {
				mEmail.setError(getString(R.string.validate_login_email_empty));
			} else if (isNeedValidEmail) {
				if (!AccountHelper.checkEmail(email)) {
					mEmail.setError(getString(R.string.validate_login_email_notvalid));
				}
			}
			
			// check password
			if (password.length() == 0) {
				mPassword.setError(getString(R.string.validate_login_password_empty));
			}
		}
		return result;
	}
	
	private void setStatus(boolean isValidated) {
		mLoginButton.setEnabled(isValidated);
	}
	
	private void hideActiveKeyboard() {
		View view = getCurrentFocus();
		// Only hides the keyboard when an EditText holds focus; otherwise there is nothing to
		// dismiss.
		if (view != null && view instanceof EditText) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);	
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A registration result logs the user in only when the returned intent carries
		// registered=true.
		if (requestCode == ACTIVITY_REQUEST_REGISTER && resultCode == ACTIVITY_RESULT_OK && data != null) {
			boolean registered = data.getBooleanExtra("registered", false);
			if (registered) setLogged();
		} else if (requestCode == ACTIVITY_REQUEST_LOCATION && resultCode == ACTIVITY_RESULT_OK) {
			finish();
		} else if (isFacebookEnabled()) {
			Session session = Session.getActiveSession();
			if (session != null) {
				session.onActivityResult(this, requestCode, resultCode, data);
			}
		}
	}
	
	/**
	 * Builds the result for the caller. A subscription redirect takes precedence over a
	 * free-channel redirect, and a channel is added only when it is greater than 0.
	 */
	private void setLogged() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("logged", true);
		
		if (mReturnToSubscription) {
			resultIntent.putExtra("redirectToSubscription", true);
		} else if (mReturnToFreeChannel > 0) {
			resultIntent.putExtra("redirectToFreeChannel", mReturnToFreeChannel);
		}
		
		setResult(ACTIVITY_RESULT_OK, resultIntent);
		
		// If the signed-in user has no location yet, LocationActivity is opened, and this screen
		// closes only when that activity returns ACTIVITY_RESULT_OK.
		if (!API.getInstance().getUser().isLocated()) {
			startActivityForResult(new Intent(getContext(), LocationActivity.class), ACTIVITY_REQUEST_LOCATION);
		} else {
			finish();
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the running task to the next instance, where getAsyncTaskManager picks it up.
		return getAsyncTaskManager().retainTask();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The task manager is enabled from onStart and onResume and disabled in onPause and
		// onStop, so task results are delivered only while the screen is visible.
		getAsyncTaskManager().setEnabled(true);
		
		if (isFacebookEnabled()) {
			Session session = Session.getActiveSession();
			if (session != null) {
				// The status callback is attached only while started, so session changes do not
				// reach a stopped screen.
				session.addCallback(mFacebookStatusCallback);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		getAsyncTaskManager().setEnabled(false);
		
		if (isFacebookEnabled()) {
			Session session = Session.getActiveSession();
			if (session != null) {
				session.removeCallback(mFacebookStatusCallback);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getAsyncTaskManager().setEnabled(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getAsyncTaskManager().setEnabled(false);
	}
	
	@Override
	public void onTaskComplete(Task task) {
		if (task == null) {
			Log.d("Login onTaskComplete: null");
			return;
		}
		// Dispatches on the command name, so these strings must match the names that LoginCommand
		// and FacebookLoginCommand report.
		if (task.getCommandName().equals("Login")) onLogin(task);
		if (task.getCommandName().equals("FacebookLogin")) onFacebookLogin(task);
	}
	
	private void onLogin(Task task) {
		// A cancelled task is dropped silently. Otherwise any exception from get leaves result
		// null, which, like any non-User result, shows the error dialog.
		if (task == null || task.isCancelled()) return;
		Object result = null;
		
		try {
			result = task.get();
		} catch (Exception e) {
			Log.d("onLogin: " + e.getMessage());
		}
		
		if (result != null && result instanceof User) {
			setLogged();
		} else {
			showLoginErrorDialog();
		}
	}
	
	private void onFacebookLogin(Task task) {
		// Same handling as onLogin: only a User result counts as success.
		if (task == null || task.isCancelled()) return;
		Object result = null;
		
		try {
			result = task.get();
		} catch (Exception e) {
			Log.d("onFacebookLogin: " + e.getMessage());
		}
		
		if (result != null && result instanceof User) {
			setLogged();
		} else {
			showLoginErrorDialog();
		}
	}
	
	private void sendLoginRequest(String login, String password) {
		Task task = new Task(new LoginCommand(login, password));
		task.setMessage(getContext().getString(R.string.loading_login));
		// Lets the user dismiss the progress dialog of the queued login, if the manager has a
		// dialog.
		setAsyncDialogCancelable(true);
		getAsyncTaskManager().setupTask(task);
	}
	
	private void sendFacebookLoginRequest(String token) {
		Task task = new Task(new FacebookLoginCommand(token));
		task.setMessage(getContext().getString(R.string.loading_login));
		setAsyncDialogCancelable(true);
		getAsyncTaskManager().setupTask(task);
	}
	
	private void setAsyncDialogCancelable(boolean cancelable) {
		if (getAsyncTaskManager() != null) {
			ProgressDialog dialog = getAsyncTaskManager().getDialog();
			if (dialog != null) {
				dialog.setCancelable(cancelable);
			}
		}
	}
	
	private void saveAuthSettings() {
		// Starts a new thread for each call, so every save runs off the UI thread.
		new Thread(mSaveAuthRunnable).start();
	}
	
	private void showLoginErrorDialog() {
		// The dialog is not cancelable and can only be closed with OK; any exception from building
		// or showing it is only logged.
		try {
			new AlertDialog.Builder(getContext())
				.setTitle(R.string.api_error_login_title)
					.setMessage(R.string.api_error_login_message)
						.setPositiveButton(R.string.buttons_ok, null)
							.setCancelable(false)
								.show();
		} catch (Exception e) {
			Log.d("showLoginErrorDialog(): " + e.getMessage());
		}
	}
	
	/**
	 * Static so it can be called from elsewhere. It clears the stored token, closes the session
	 * and unsets the active session, so the next Facebook click creates a new one; it does nothing
	 * when Facebook is disabled.
	 */
	public static void closeFacebookSession() {
		if (isFacebookEnabled()) {
			Session session = Session.getActiveSession();
			if (session != null) {
				session.closeAndClearTokenInformation();
				session.close();
			}
			Session.setActiveSession(null);
		}
	}
	
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Log.d("Facebook session call: " + session.toString());
			if (exception != null) Log.d("Facebook exception: " + exception.getMessage());
			
			// Both a fresh open and a token update send the token to the backend, so each token
			// refresh while the callback is attached queues another FacebookLoginCommand. States
			// other than these and CLOSED_LOGIN_FAILED are ignored.
			if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
				if (session != null && session.getAccessToken() != null) {
					String token = session.getAccessToken();
					Log.d("Facebook login compete");
					sendFacebookLoginRequest(token);
				}
			} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
				// A failed login shows a message and resets the shared session, so the next
				// attempt does not reuse the failed one.
				Toast.makeText(getContext(), getString(R.string.facebook_login_failed), Toast.LENGTH_LONG).show();
				closeFacebookSession();
			}
		}
	}
}
