/*
 * Top-level container that shows the login or main screen as an embedded child activity, swapping
 * them through switchActivity. The constructor installs a process-wide uncaught-exception handler
 * that saves a stack trace with device details to preferences, then passes the crash to the
 * previous handler. On the next launch checkError finds that trace and opens ErrorReportActivity,
 * and startup continues in onActivityResult when it closes. Startup either logs in with saved
 * credentials or shows login. A successful login switches to main, and LOGOUT broadcasts from
 * AppSession return to login. Saved accounts are also kept in preferences.
 */
package com.xm.gt6trade;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.xm.gt6trade.core.AppSession;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class HostActivity extends ActivityGroup implements AppSession.BroadcastReceiver {
	/**
	 * Id of the child now shown, "login" or "main". Checks against it ignore case.
	 */
	private String mCurrentId;
	private View mCurrentView;
	private ViewGroup mRootLayout;
	private final Thread.UncaughtExceptionHandler mSaveHandler;	
	
	public HostActivity()
	{
		mCurrentId = null;
		mCurrentView = null;
		// Captured before the replacement is installed, so the new handler passes crashes on to
		// the earlier one instead of calling itself.
		mSaveHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				ex.printStackTrace(ps);				
				
				String report = String.format("MODEL: %s\r\nMANUFACTURER: %s\r\nPRODUCT: %s\r\nDEVICE: %s\r\nBOARD: %s\r\nBRAND: %s\r\nCODENAME: %s\r\nINCREMENTAL: %s\r\nRELEASE: %s\r\nSDK: %d\r\n\r\nAPP VERSION:%s\r\n\r\n%s",
						  Build.MODEL, 
						  Build.MANUFACTURER, 
						  Build.PRODUCT,
						  Build.DEVICE, 
						  Build.BOARD,
						  Build.BRAND,
						  Build.VERSION.CODENAME,
						  Build.VERSION.INCREMENTAL,
						  Build.VERSION.RELEASE,
						  Build.VERSION.SDK_INT,
						  Constants.APP_VERSION_STRING,
						  baos.toString());
				// commit writes synchronously, so the trace is stored before the previous handler
				// runs.
				saveError(report);
				
				if (mSaveHandler != null) {
					mSaveHandler.uncaughtException(thread, ex);
				}
			}});
	}
	
	private void saveError(String bt) {
		try {
			SharedPreferences pref = getSharedPreferences("com.xm.gt6trade.BT", MODE_PRIVATE);		 
			SharedPreferences.Editor editor = pref.edit();
			// Clearing first means only the latest crash is kept.
			editor.clear();
			editor.putString("bt", bt);
			editor.putLong("dt", Calendar.getInstance().getTimeInMillis());
			editor.commit();		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void clearError() {
		try {
			SharedPreferences pref = getSharedPreferences("com.xm.gt6trade.BT", MODE_PRIVATE);	 
			SharedPreferences.Editor editor = pref.edit();
			editor.clear();
			editor.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	private boolean checkError() {
		try {
			SharedPreferences pref = getSharedPreferences("com.xm.gt6trade.BT", MODE_PRIVATE);
			String bt = pref.getString("bt", null);
			long dt = pref.getLong("dt", 0);
			// A zero timestamp counts as no report, the same as a missing trace.
			if (bt == null || dt == 0) {
				return false;
			}
			
			Intent intent = new Intent(getApplicationContext(), ErrorReportActivity.class);
			intent.putExtra("bt", bt);
			intent.putExtra("dt", dt);		
			// Request code 100 is what onActivityResult matches to resume startup. Returning true
			// makes onCreate skip startupCommon for now.
			startActivityForResult(intent, 100);
			
			return true;		
		} catch (Exception ex) {
			return false;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100) {
			// The report is cleared whether it was sent or rejected, so it is offered only once.
			clearError();
			startupCommon();
		} else {		
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void startupCommon() {
		// load saved account		
		SharedPreferences pref = getSharedPreferences("com.xm.gt6trade.PREF_LOGIN_HXY", 0);
		// Auto-login needs both flags set. Missing credentials default to empty strings.
		if (pref.getBoolean("saveAccount", false) && pref.getBoolean("autoLogin", false)) {
			String account = pref.getString("account", "");
			String password = pref.getString("password", "");
			String regcode = pref.getString("regcode", "");			
			doLogin(account, password, regcode);
		} else {
			switchActivity("login", LoginActivity.class);	
		}				
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        
        mRootLayout = (ViewGroup)findViewById(R.id.rootLayout);
        
        startService(new Intent(this, MainService.class));
        
        if (!checkError()) {
        	startupCommon();
        }
        
    }
    
    @Override
    public void onDestroy() {
    	stopService(new Intent(this, MainService.class));
    	super.onDestroy();
    }

    @Override
    protected void onResume() {
    	System.out.println("onResume: " + this);    	
    	super.onResume();
    	AppSession.getInstance().registerBroadcastReceiver(this);
    	// If main is showing but the session has dropped while paused, fall back to login.
    	if (mCurrentId != null && mCurrentId.equalsIgnoreCase("main")) {
    		if (!AppSession.getInstance().isConnected()) {
    			switchActivity("login", LoginActivity.class);        	
    		}
    	}    	
    }
	
    @Override
    protected void onPause() {
    	System.out.println("onPause: " + this);    	
    	// This activity is registered with AppSession only between onResume and onPause.
    	AppSession.getInstance().unregisterBroadcastReceiver(this);
    	super.onPause();
    }
    
    @Override
    public void finishFromChild(Activity child) {
    	// While main is shown, a finishing child triggers a quit prompt, and Yes finishes the host
    	// itself. Otherwise ActivityGroup's default applies.
    	if (mCurrentId != null && mCurrentId.equalsIgnoreCase("main")) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(R.string.really_quit);
    		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				realFinish();
    			}});
    		builder.setNegativeButton(R.string.no, null);
    		AlertDialog dialog = builder.create();
    		dialog.show();
    	} else {
    		super.finishFromChild(child);
    	}
    }
    
    private void realFinish() {
    	finish();
    }
    
    /**
     * Removes the old view and every local activity before starting the new one, so at most one
     * child exists. The id also serves as the local activity id.
     */
    private void switchActivity(String id, Class<?> clz) {    	
    	if (mCurrentView != null) {
    		if (mCurrentView.getParent() != null) {
    			mRootLayout.removeView(mCurrentView);
    		}
    	}
    	getLocalActivityManager().removeAllActivities();    
    	
        Window w = getLocalActivityManager().startActivity(id,
        		new Intent(this, clz));
        mCurrentView = (w != null) ? w.getDecorView() : null;
        if (mCurrentView != null) {
        	mCurrentView.setVisibility(View.VISIBLE);        	
        	mCurrentView.setFocusableInTouchMode(true);
        	((ViewGroup)mCurrentView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);    		
        	mRootLayout.addView(mCurrentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));    			
    		mCurrentView.requestFocus();        	
        }
        mCurrentId = id;
    }
    
    public void onLoginSucceeded() {
    	switchActivity("main", MainActivity.class);
    }
		
	@Override
	public void onBroadcastMessage(AppSession session, Object msg) {
		if (msg instanceof Map<?, ?>) {
			Map<?, ?> map = (Map<?, ?>)msg;
			// Only LOGOUT is handled. Reason DISCONNECTED or KICKED shows a prompt first, and both
			// OK and cancel then switch to login. Any other or non-string reason switches at once.
			if (map.get("messageType").toString().equalsIgnoreCase("LOGOUT")) {
    			Object reason = map.get("reason");
    			CharSequence prompt = null;
    			if (reason instanceof String) {
    				String reasonText = (String)reason;
    				if (reasonText.equalsIgnoreCase("DISCONNECTED")) {
    					prompt = getText(R.string.logout_reason_disconnect);
    				} else if (reasonText.equalsIgnoreCase("KICKED")) {
    					prompt = getText(R.string.logout_reason_other_in);
    				}
    			}
    			if (prompt != null) {
    				AlertDialog.Builder builder = new AlertDialog.Builder(this);
    				builder.setMessage(prompt);
    				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						switchActivity("login", LoginActivity.class);        	        						
    					}});    
    				builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
    					@Override
    					public void onCancel(DialogInterface dialog) {
    						switchActivity("login", LoginActivity.class);            			
    					}});
    				builder.create().show();
    			} else { 			
    				switchActivity("login", LoginActivity.class);
    			}
    		}
		}
	}
	
	private void doLogin(String account, String password, String regcode) {		
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getText(R.string.login_wait));
		// The progress dialog is left cancelable. Cancelling aborts the login and shows the login
		// screen.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				AppSession.getInstance().cancelLogin();
				switchActivity("login", LoginActivity.class);
			}});
		dialog.setIndeterminate(true);
		AppSession.getInstance().startLogin(account, password, regcode, new AppSession.LoginListener() {
			@Override
			public void onLoginFinished(boolean succeeded, String reason) {
				// Dismissed only if still showing, since the cancel path may already have closed
				// it. Errors from dismiss are ignored.
				if (dialog.isShowing()) {
					try { dialog.dismiss(); } catch (Exception ex) {};
				}
				HostActivity.this.onLoginFinished(succeeded, reason);				
			}});
		dialog.show();
	}

	private void onLoginFinished(boolean succeeded, String reason) {
		if (succeeded) {
			onLoginSucceeded();
		} else {
			// The login screen is shown first so the message that follows appears over it.
			switchActivity("login", LoginActivity.class);
			onLoginFailed(reason);			
		}		
	}    	

	public void onLoginFailed(String reason) {
		// Reason "$NEW_VERSION_AVAILABLE" opens the download URL and finishes the host, and
		// dismissing the dialog also finishes. Other reasons appear as toast text, with null
		// replaced by the generic failure text.
		if (reason != null && reason.equalsIgnoreCase("$NEW_VERSION_AVAILABLE")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getText(R.string.new_version_available));
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				@SuppressWarnings("synthetic-access")
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent promptInstall = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.APP_DOWNLOAD_URL));
					startActivity(promptInstall);
					dialog.dismiss();
					finish();
				}});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@SuppressWarnings("synthetic-access")
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}});
			AlertDialog dialog = builder.create();
			dialog.show();		
		} else {
			Toast.makeText(this, (reason == null) ? getText(R.string.login_failed) : reason, Toast.LENGTH_LONG).show();				
		}
	}
	
	public static class AccountInfo {
		String account;
		String password;
		String regcode;		
	}
	
	/**
	 * Stored as "count" plus indexed keys Account0, Password0, Regcode0 and so on. An index
	 * missing any of the three is skipped, so the list can be shorter than count.
	 */
	public List<AccountInfo> loadAccountInfoList() {
		List<AccountInfo> accountList = new ArrayList<AccountInfo>(); 
		
		SharedPreferences pref = getSharedPreferences("com.xm.gt6trade.PREF_ACCOUNT_LIST", 0);
		int count = pref.getInt("count", 0);
		for (int i = 0; i < count; i++) {
			String account = pref.getString(String.format("Account%d", i), null);
			if (account == null)
				continue;
			String password = pref.getString(String.format("Password%d", i), null);
			if (password == null)
				continue;
			String regcode = pref.getString(String.format("Regcode%d", i), null);
			if (regcode == null)
				continue;
			AccountInfo info = new AccountInfo();
			info.account = account;
			info.password = password;
			info.regcode = regcode;
			accountList.add(info);
		}
		
		return accountList;
	}
	
	public void saveAccountInfoList(List<AccountInfo> accountList) {
		SharedPreferences pref = getSharedPreferences("com.xm.gt6trade.PREF_ACCOUNT_LIST", 0);	 
		SharedPreferences.Editor editor = pref.edit();
		
		// Clearing first drops keys beyond the new count, so a shorter list leaves no stale
		// entries.
		editor.clear();
		editor.putInt("count", accountList.size());
		for (int i = 0; i < accountList.size(); i++) {
			AccountInfo info = accountList.get(i);
			editor.putString(String.format("Account%d", i), info.account);
			editor.putString(String.format("Password%d", i), info.password);
			editor.putString(String.format("Regcode%d", i), info.regcode);
		}
		
		editor.commit();		
	}
	
	/**
	 * Updates by exact account match or appends, then rewrites the whole list. Saving existing
	 * account "a" with a new password keeps its index, while a new account goes last.
	 */
	public void saveAccountInfo(String account, String password, String regcode) {
		List<AccountInfo> accountList = loadAccountInfoList();
		
		AccountInfo info = null;
		for (AccountInfo e : accountList) {
			if (e.account.equals(account)) {
				info = e;
				break;
			}
		}
		
		if (info == null) {
			info = new AccountInfo();
			info.account = account;
			accountList.add(info);
		}
		
		info.password = password;
		info.regcode = regcode;
		
		saveAccountInfoList(accountList);
	}
}
