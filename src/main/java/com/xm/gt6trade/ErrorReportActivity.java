/*
 * Shows a saved crash trace and, if the user accepts, uploads it on a worker thread behind a
 * progress dialog that cannot be cancelled. The worker records success in mUploadFinished and
 * posts mUploadFinishOp to the UI handler. onSendReportFinished then joins the thread, reports the
 * outcome and clears the shared fields. onDestroy cancels a running upload and removes a queued
 * callback. Back is ignored, so the user must accept or reject.
 */
package com.xm.gt6trade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.xm.gt6trade.core.AppSession;
import com.xm.gt6trade.core.ErrorReportUploadOp;

/**
 * mUploadFinished is written on the worker and read on the UI thread only after join, and the join
 * orders the two.
 */
public class ErrorReportActivity extends Activity {
	private Thread mSendThread = null;
	private ErrorReportUploadOp mUploadOp = null;	
	private Runnable mUploadFinishOp = null;
	private final Handler mHandler = new Handler();
	private ProgressDialog mUploadProgressDialog = null;
	private boolean mUploadFinished;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error_report);
		
		TextView stackTraceView = (TextView)findViewById(R.id.stackTraceView);
		stackTraceView.setText(getIntent().getExtras().getString("bt"));
		
		findViewById(R.id.acceptButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendErrorReport();				
			}});
		
		findViewById(R.id.rejectButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}});
	}
	
	@Override
	protected void onDestroy() {
		abortSendReport();
		if (mUploadProgressDialog != null) {
			mUploadProgressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// do not support quit by back key event
	}		
	
    private void sendErrorReport() {
		// The path holds the app version twice, the crash time in ms from extra "dt", and a random
		// 64-bit value in hex. That value keeps reports with the same crash time apart.
		String filename = String.format("crashreport/gt6trade_hxy/%s/gt6trade_%s_%d_%X.log",
				Constants.APP_VERSION_STRING, 
				Constants.APP_VERSION_STRING, 
				getIntent().getExtras().getLong("dt"),
				AppSession.getInstance().getRandom().nextLong());
		
		// The host can be overridden with the gt6trade.ftpHost system property; otherwise the
		// constant is used.
		mUploadOp = new ErrorReportUploadOp(getIntent().getExtras().getString("bt"), 
				System.getProperty("gt6trade.ftpHost", Constants.ERROR_REPORT_FTP_HOST),
				Constants.ERROR_REPORT_FTP_USER,
				Constants.ERROR_REPORT_FTP_PASSWORD,
				filename,
				10000);
		
		mUploadFinishOp = new Runnable() {
			@Override
			public void run() {
				onSendReportFinished(mUploadOp);
			}};
			
		mSendThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Reset before execute, so a thrown exception leaves false. Only a normal return
				// sets true.
				mUploadFinished = false;
				try {
					mUploadOp.execute();
					mUploadFinished = true;
				} catch (Exception e) {
					e.printStackTrace();
				}				
				// Posted on success or failure, so the UI always gets the result unless
				// abortSendReport removes it.
				mHandler.post(mUploadFinishOp);				
			}});
		
		mUploadProgressDialog = new ProgressDialog(this);
		mUploadProgressDialog.setMessage(getResources().getText(R.string.error_prompt_sending));
		mUploadProgressDialog.setCancelable(false);
		mUploadProgressDialog.show();
				
		mSendThread.start();
	}

	private void onSendReportFinished(ErrorReportUploadOp op) {
		try {
			// The worker posts this callback as its last step, so join returns promptly and makes
			// mUploadFinished visible here.
			mSendThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		mUploadProgressDialog.dismiss();
		
		// Success closes the screen. On failure the alert's button does nothing, so the activity
		// stays open to retry or reject.
		if (mUploadFinished) {
			finish();
			Toast.makeText(this, R.string.error_prompt_sending_ok, Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error_sending_failed_title);
			builder.setMessage(R.string.error_prompt_sending_failed);
			builder.setPositiveButton(R.string.error_accept, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}});
			builder.show();
		}
		
		mSendThread = null;
		mUploadFinishOp = null;
		mUploadOp = null;
	}

	/**
	 * Cancels the op and waits for the worker before removing the callback, so any result the
	 * worker has already posted is dropped too.
	 */
	private void abortSendReport() {
		if (mSendThread != null) {
			if (mUploadOp != null) {
				mUploadOp.cancel();
			}			
			try {
				mSendThread.join();
			} catch (InterruptedException e) {		
				e.printStackTrace();
			}
		}		
		if (mUploadFinishOp != null) {
			mHandler.removeCallbacks(mUploadFinishOp);
			mUploadFinishOp = null;
		}
		mSendThread = null;
		mUploadOp = null;
	}	
}
