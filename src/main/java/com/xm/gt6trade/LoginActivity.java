/*
 * Login screen that runs as a child of a HostActivity. On creation it restores the switch states
 * from a private preferences file and, when the saved remember flag is on, also fills the account,
 * password and regcode fields. If the host's stored account list has more than one entry, a picker
 * can fill the fields from any of them. Pressing login reads the three fields, starts AppSession's
 * login with a listener and shows an indeterminate progress dialog; cancelling that dialog runs
 * cancelLogin on a worker thread and waits for it. The listener closes the dialog, then
 * onLoginFinished either stores the credentials and tells the host, or passes the failure reason
 * to the host.
 */
package com.xm.gt6trade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.xm.gt6trade.core.AppSession;
import com.xm.gt6trade.widgets.Switcher;

import java.util.List;

/**
 * getParent() is cast to HostActivity and used in both onCreate and onLoginFinished, so this
 * activity expects to be hosted by one.
 */
public class LoginActivity extends Activity {

    /**
     * Views are kept as fields so onPause and onLoginFinished can read the current text and switch
     * states long after onCreate.
     */
    private EditText mEditAccount;
    private EditText mEditPassword;
    private EditText mEditRegCode;
    private Switcher mSwitchAuto;
    private Switcher mSwitchRemember;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        mEditAccount = (EditText) findViewById(R.id.editAccount);
        mEditPassword = (EditText) findViewById(R.id.editPassword);
        mEditRegCode = (EditText) findViewById(R.id.editRegCode);
        final Button buttonLogin = (Button) findViewById(R.id.buttonLogin);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginButtonClicked();
            }
        });

        mSwitchAuto = (Switcher) findViewById(R.id.switchAuto);
        mSwitchRemember = (Switcher) findViewById(R.id.switchRemember);

        // 从preference中读取用户之前保存的帐号密码等，
        // 并载入到界面上
        final SharedPreferences pref = getSharedPreferences("com.xm.gt6trade.PREF_LOGIN_HXY", MODE_PRIVATE);
        // saveAccount decides both whether stored credentials are loaded and the starting state of
        // the remember switch; when it is false the fields are emptied even though older stored
        // values stay in the preferences.
        boolean saveAccount = pref.getBoolean("saveAccount", false);
        if (saveAccount) {
            mEditAccount.setText(pref.getString("account", ""));
            mEditPassword.setText(pref.getString("password", ""));
            mEditRegCode.setText(pref.getString("regcode", ""));
        } else {
            mEditAccount.setText("");
            mEditPassword.setText("");
            mEditRegCode.setText("");
        }

        mSwitchRemember.setOnOff(saveAccount);
        // The auto-login switch is restored on its own, independent of saveAccount.
        mSwitchAuto.setOnOff(pref.getBoolean("autoLogin", false));

        // 账号列表
        final Button accountListButton = (Button) findViewById(R.id.accountListButton);
        final HostActivity host = (HostActivity)getParent();
        final List<HostActivity.AccountInfo> accountList = host.loadAccountInfoList();
        // The picker is offered only for two or more saved accounts; with zero or one entry the
        // button is hidden with GONE.
        if (accountList.size() > 1) {
            accountListButton.setVisibility(View.VISIBLE);
            accountListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    // Dialog labels are the account names in list order, which is what lets the
                    // click index map back to the list.
                    CharSequence[] items = new CharSequence[accountList.size()];
                    for (int i=0; i<accountList.size(); ++i) {
                        items[i] = accountList.get(i).account;
                    }
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which indexes accountList directly because items were filled from
                            // accountList in the same order.
                            HostActivity.AccountInfo sel = accountList.get(which);
                            // Choosing an entry only fills the fields; nothing is sent until the
                            // login button is pressed.
                            mEditAccount.setText(sel.account);
                            mEditPassword.setText(sel.password);
                            mEditRegCode.setText(sel.regcode);
                        }
                    });
                    builder.create().show();
                }
            });
        } else {
            accountListButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume(){
        System.out.println("onResume: "+this);
        super.onResume();
    }

    @Override
    protected void onPause(){
        System.out.println("onPause: "+this);
        super.onPause();

        // 将用户选择的配置项保存
        final SharedPreferences pref = getSharedPreferences("com.xm.gt6trade.PREF_LOGIN_HXY", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Writing on pause keeps the switch choices even when no login is attempted.
        editor.putBoolean("saveAccount", mSwitchRemember.isOn());
        editor.putBoolean("autoLogin", mSwitchAuto.isOn());
        // 退出时并没有保存帐号密码，因为那是后验保存的，而不是当前输入框中的信息
        editor.commit();
    }

    /**
     * The field text is captured once here and handed to startLogin, while onLoginFinished reads
     * the fields again when it stores them.
     */
    private void onLoginButtonClicked() {
        String account = mEditAccount.getText().toString();
        String password = mEditPassword.getText().toString();
        String regcode = mEditRegCode.getText().toString();

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getText(R.string.login_wait));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // 在单独的线程中取消登录，并等待其结束
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AppSession.getInstance().cancelLogin();
                    }
                });
                thread.start();
                try {
                    // join holds the cancel callback until cancelLogin returns; an interrupt while
                    // waiting is turned into an AssertionError.
                    thread.join();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        dialog.setIndeterminate(true);
        // The listener is set before show(), and it dismisses only if the dialog is still showing,
        // since the user may already have cancelled it.
        AppSession.getInstance().startLogin(account, password, regcode, new AppSession.LoginListener() {
            @Override
            public void onLoginFinished(boolean succeeded, String reason) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                LoginActivity.this.onLoginFinished(succeeded, reason);
            }
        });
        dialog.show();
    }

    /**
     * Runs from the login listener after the dialog is closed; all storing and host notification
     * for a login attempt happens here.
     */
    private void onLoginFinished(boolean succeeded, String reason) {
        final HostActivity host = (HostActivity)getParent();

        if (succeeded) { //    成功

            // if 且仅if登陆成功，则更新SharedPreferences、AccountInfoList
            if (mSwitchRemember.isOn()) {
                final SharedPreferences pref = getSharedPreferences("com.xm.gt6trade.PREF_LOGIN_HXY", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("account", mEditAccount.getText().toString());
                editor.putString("password", mEditPassword.getText().toString());
                editor.putString("regcode", mEditRegCode.getText().toString());
                editor.commit();
                // Credentials go to two places: the preferences file, whose single set onCreate
                // reloads, and the host's account list, which feeds the picker.
                host.saveAccountInfo(mEditAccount.getText().toString(), mEditPassword.getText().toString(), mEditRegCode.getText().toString());
            }
            // The host is told of success only after the credentials have been stored.
            host.onLoginSucceeded();

        } else {

            // 失败
            host.onLoginFailed(reason);
        }
    }
}
