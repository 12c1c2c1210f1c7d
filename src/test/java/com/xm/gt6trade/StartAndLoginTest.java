/*
 * Starts the app from its launcher intent and checks the login screen's paths. These are a good
 * login reaching the five-tab main screen, a server-given failure shown as a toast, auto-login
 * from saved preferences, the new-version prompt, cancelling the wait dialog and picking a
 * remembered account. Each test uses UiTestBase's launch and login helpers against the shared stub
 * servers. Each then checks the screen on top of the host and whether AppSession reports a
 * connection.
 */
package com.xm.gt6trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.xm.gt6trade.core.AppSession;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartAndLoginTest extends UiTestBase {

    @Test
    public void startShowsTheLoginScreen() {
        launch();
        assertTrue(current(mHost) instanceof LoginActivity);
    }

    @Test
    public void loginReachesTheTabs() throws Exception {
        MainActivity main = login("mn001", "111111", "1001");
        assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
        assertTrue(AppSession.getInstance().isConnected());
    }

    @Test
    public void wrongPasswordShowsTheServersReason() throws Exception {
        launch();
        submitLogin("mn001", "bad", "1001");
        // The toast text is the stub server's failure reason, shown unchanged while the login
        // screen stays on top.
        waitFor(() -> "Wrong password".equals(toast()));
        assertTrue(current(mHost) instanceof LoginActivity);
    }

    @Test
    public void rememberedAutoLoginLogsInAtStart() throws Exception {
        // The preferences are written before launch so the login screen finds saveAccount and
        // autoLogin set with stored credentials and logs in by itself. commit writes
        // synchronously, so the values are present when the activity reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.xm.gt6trade.PREF_LOGIN_HXY", Context.MODE_PRIVATE).edit()
                .putBoolean("saveAccount", true).putBoolean("autoLogin", true)
                .putString("account", "mn002").putString("password", "222222").putString("regcode", "2002").commit();
        launch();
        waitFor(() -> current(mHost) instanceof MainActivity);
        assertTrue(AppSession.getInstance().isConnected());
    }

    @Test
    public void newerVersionShowsTheNewVersionDialog() throws Exception {
        // Raises the version the stub serves above the app's own. The finally block restores it
        // because sStubs is shared by every test in the class.
        sStubs.setServedVersion(Constants.APP_VERSION_DOUBLE + 1);
        try {
            launch();
            // pressLogin runs no looper work, so the waitFor below is what drives the login until
            // the prompt appears.
            pressLogin("mn001", "111111", "1001");
            final String prompt = mHost.getString(R.string.new_version_available);
            waitFor(() -> prompt.equals(message(alert())));
            assertTrue(alert().isShowing());
            assertFalse(AppSession.getInstance().isConnected());
            alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            // Pressing the positive button starts an activity whose intent data has an https
            // scheme.
            assertEquals("https", shadowOf((Activity) mHost).getNextStartedActivity().getData().getScheme());
        } finally {
            sStubs.setServedVersion(Constants.APP_VERSION_DOUBLE);
        }
    }

    @Test
    public void cancelWhileWaitingStaysOnTheLoginScreen() throws Exception {
        launch();
        pressLogin("mn001", "111111", "1001");
        // The latest dialog is the one shown by the login press. Cancelling it must leave the user
        // on the login screen, unconnected.
        ShadowDialog.getLatestDialog().cancel();
        settle();
        assertTrue(current(mHost) instanceof LoginActivity);
        assertFalse(AppSession.getInstance().isConnected());
    }

    @Test
    public void rememberedAccountsCanBePicked() throws Exception {
        launch();
        final View remember = loginScreen().findViewById(R.id.switchRemember);
        // Sends a down and then an up touch at (5, 5) to the remember switch, so the logins that
        // follow save their account, password and code.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
            remember.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5, 5, 0));
        submitLogin("mn001", "111111", "1001");
        waitFor(() -> current(mHost) instanceof MainActivity);
        logOff();
        // With a single remembered account, the account list button stays hidden.
        assertEquals(View.GONE, loginScreen().findViewById(R.id.accountListButton).getVisibility());
        submitLogin("mn002", "222222", "2002");
        waitFor(() -> current(mHost) instanceof MainActivity);
        logOff();
        final LoginActivity login = loginScreen();
        // With two accounts saved, the button opens a list dialog. Item 0 fills all three fields
        // with the first account's values.
        click(login, R.id.accountListButton);
        shadowOf(alert()).clickOnItem(0);
        assertEquals("mn001", text(login.getWindow().getDecorView(), R.id.editAccount));
        assertEquals("111111", text(login.getWindow().getDecorView(), R.id.editPassword));
        assertEquals("1001", text(login.getWindow().getDecorView(), R.id.editRegCode));
    }

    /** Types the account and presses login without letting the main looper run. */
    private void pressLogin(String account, String password, String regcode) {
        final LoginActivity login = loginScreen();
        type(login, R.id.editAccount, account);
        type(login, R.id.editPassword, password);
        type(login, R.id.editRegCode, regcode);
        assertTrue(login.findViewById(R.id.buttonLogin).performClick());
    }
}
