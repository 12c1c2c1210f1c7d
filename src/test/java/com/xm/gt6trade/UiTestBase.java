/*
 * Provides the base for the screen tests. It starts the Stubs servers once per class, points the
 * app's configuration at them and launches the app through its launcher intent into HostActivity.
 * It also offers helpers that type, click, wait and read views. Robolectric's main looper does not
 * run by itself, so helpers that trigger work call settle or waitFor to idle it, and waitFor also
 * sleeps so replies from server threads can arrive. After each test the AppSession singleton is
 * logged out. The tab helpers cast the host's current activity to MainActivity, so they need a
 * finished login.
 */
package com.xm.gt6trade;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.xm.gt6trade.core.AppSession;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Stubs;
import stubs.TradeServer;

/** Runs the program from its launcher on the stand-ins and drives it through its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class UiTestBase {
    /**
     * Shared by every test of a subclass; started in startStubs and stopped in stopStubs.
     */
    protected static Stubs sStubs;
    /**
     * Both fields are set only by launch, so helpers that read mHost need launch or login to have
     * run first.
     */
    protected ActivityController<HostActivity> mController;
    protected HostActivity mHost;

    @BeforeClass
    public static void startStubs() throws Exception {
        sStubs = Stubs.start(false);
        // Both system properties are set before any test launches the app: the config server
        // property to the stubs' address, and the FTP host to the local machine.
        System.setProperty(AppSession.CONFIG_SERVER_PROPERTY, sStubs.configServer());
        System.setProperty("gt6trade.ftpHost", "127.0.0.1");
    }

    @AfterClass
    public static void stopStubs() {
        sStubs.stop();
    }

    @After
    public void logout() {
        // Ends the session the test left behind and lets the logout's posted work run, so the next
        // test does not start connected.
        AppSession.getInstance().requestLogout();
        settle();
    }

    /** The account emptied of positions and pending orders. */
    protected static TradeServer.Account fresh(String mode, String login) {
        final TradeServer t = sStubs.trade(mode);
        // Clears the lists under the same TradeServer lock that hold takes, so the two helpers
        // never change an account's lists at the same time.
        synchronized (t) {
            final TradeServer.Account a = t.account(login);
            a.mPositions.clear();
            a.mOrders.clear();
            return a;
        }
    }

    protected static TradeServer.Position hold(String mode, String login, int id, String code, boolean buy,
            double number, double price) {
        // Builds the position directly on the server side, so a later login finds it among the
        // account's positions.
        final TradeServer.Position p = new TradeServer.Position();
        p.mId = id;
        p.mCode = code;
        p.mIsBuy = buy;
        p.mNumber = number;
        p.mPrice = price;
        p.mTime = "2026-01-05 10:00:00";
        synchronized (sStubs.trade(mode)) {
            sStubs.trade(mode).account(login).mPositions.add(p);
        }
        return p;
    }

    protected HostActivity launch() {
        final Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.xm.gt6trade");
        // setup drives the activity through create, start and resume, and settle then runs what
        // those steps posted.
        mController = Robolectric.buildActivity(HostActivity.class, intent).setup();
        mHost = mController.get();
        settle();
        return mHost;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20000 ms and fails with "timed out" once the deadline
        // passes. The condition is checked before any idling, so a condition that is already true
        // returns at once.
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Each round runs the main looper's due tasks, which lets results posted by background
            // threads reach the UI and the listeners.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets posted work and view animations finish. */
    protected static void settle() {
        // Advances the paused looper's clock by one second, running the delayed posts and
        // animations due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    protected static Activity current(ActivityGroup group) {
        return group.getLocalActivityManager().getCurrentActivity();
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        assertTrue(a.findViewById(id).performClick());
        settle();
    }

    protected LoginActivity loginScreen() {
        return (LoginActivity) current(mHost);
    }

    /** Types the account on the login screen and presses login; returns once the login ended. */
    protected void submitLogin(String account, String password, String regcode) throws Exception {
        final LoginActivity login = loginScreen();
        type(login, R.id.editAccount, account);
        type(login, R.id.editPassword, password);
        type(login, R.id.editRegCode, regcode);
        click(login, R.id.buttonLogin);
        // Waits while the login screen is still on top with an alert dialog showing, as during the
        // login request. A different screen, or no showing dialog, ends the wait.
        waitFor(() -> !(current(mHost) == login && ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().isShowing()));
        settle();
    }

    protected MainActivity login(String account, String password, String regcode) throws Exception {
        launch();
        submitLogin(account, password, regcode);
        waitFor(() -> current(mHost) instanceof MainActivity);
        // The main screen can appear before quotes arrive, so the wait also covers the order map
        // filling.
        waitFor(() -> !AppSession.getInstance().getOrderMap().isEmpty());
        settle();
        return (MainActivity) current(mHost);
    }

    /** Shows a tab and returns the screen on top of it. */
    protected Activity tab(String tag) {
        final MainActivity main = (MainActivity) current(mHost);
        main.getTabHost().setCurrentTabByTag(tag);
        settle();
        final Activity tabActivity = main.getLocalActivityManager().getActivity(tag);
        // A tab hosted by a NavActivity keeps a stack of screens, so the screen on top is
        // returned. Any other tab returns its own activity.
        return tabActivity instanceof NavActivity ? current((NavActivity) tabActivity) : tabActivity;
    }

    /** The screen on top of a tab, after a screen has been pushed or popped. */
    protected Activity top(String tag) {
        settle();
        final MainActivity main = (MainActivity) current(mHost);
        // Casts the tab to NavActivity, so only tabs that hold a screen stack can be used here.
        return current((NavActivity) main.getLocalActivityManager().getActivity(tag));
    }

    protected static ListView list(Activity a, int id) {
        final ListView list = (ListView) a.findViewById(id);
        // A ListView made in a test has no size until it is measured and laid out. A fixed 480 ×
        // 800 frame gives it on-screen children to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    protected static void tapRow(ListView list, int position) {
        // The clicked view comes fresh from the adapter rather than from the list's children, and
        // the position is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static View row(ListView list, int position) {
        // Asks the adapter for a new view with no recycled one, so the row reflects the adapter's
        // current data rather than what was last drawn.
        return list.getAdapter().getView(position, null, list);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static void press(View parent, int id) {
        assertTrue(parent.findViewById(id).performClick());
        settle();
    }

    /** Taps the first row of the quotes list and waits until its menu is open. */
    protected static void openRowMenu(ListView list) throws Exception {
        tapRow(list, 0);
        // The menu counts as open once rowPart's height is twice itemPart's, the height of an
        // expanded row.
        waitFor(() -> row(list, 0).findViewById(R.id.rowPart).getLayoutParams().height
                == 2 * row(list, 0).findViewById(R.id.itemPart).getLayoutParams().height);
    }

    /** Logs off on the user tab and waits for the login screen. */
    protected void logOff() throws Exception {
        click(tab("user"), R.id.buttonLogoff);
        waitFor(() -> current(mHost) instanceof LoginActivity);
    }

    protected static String message(AlertDialog dialog) {
        // Returns null when no alert has been shown; otherwise returns the alert's message as
        // text.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
