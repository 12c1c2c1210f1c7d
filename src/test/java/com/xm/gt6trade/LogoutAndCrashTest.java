/*
 * Covers the ways a session ends and the crash-report flow. A dropped connection and a second
 * login with the same account must each show their own logout dialog and return to the login
 * screen. A crash report saved in the "com.xm.gt6trade.BT" preferences is offered at the next
 * launch. Declining it uploads nothing, and accepting it places a file in the stub FTP folder.
 * Every path ends with the saved report cleared and the login screen showing.
 */
package com.xm.gt6trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.xm.gt6trade.core.AppSession;
import com.xm.gt6trade.core.LoginOp;
import com.xm.gt6trade.core.QueryServerConfigOp;
import com.xm.gt6trade.pojo.ServerInfo;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LogoutAndCrashTest extends UiTestBase {

    @Test
    public void droppedConnectionShowsADialogThenTheLoginScreen() throws Exception {
        login("mn002", "222222", "2002");
        // The stub match server closes this user's connection, which is the only thing that
        // triggers the disconnect dialog in this test.
        sStubs.trade("match").dropConnection("mn002");
        expectLogoutDialog(R.string.logout_reason_disconnect);
    }

    @Test
    public void loginElsewhereShowsADialogThenTheLoginScreen() throws Exception {
        login("mn001", "111111", "1001");
        // Uses the same configuration query as a real login, so the second LoginOp gets a username
        // and the first listed server from the stub configuration server.
        final QueryServerConfigOp config = new QueryServerConfigOp("http://" + sStubs.configServer() + "/app/code.plist", "mn001", "1001", 5000);
        config.execute();
        final Constructor<LoginOp> make = LoginOp.class.getDeclaredConstructor(String.class, String.class, ServerInfo.class, int.class);
        // The test needs this constructor directly. setAccessible lets it call the constructor
        // whatever its access modifier is.
        make.setAccessible(true);
        final LoginOp other = make.newInstance(config.getUsername(), "111111", config.getServerList().get(0), 5000);
        // A second login under mn001 while the app is already logged in is what should produce the
        // "logged in elsewhere" reason.
        other.execute();
        try {
            expectLogoutDialog(R.string.logout_reason_other_in);
        } finally {
            // Both sockets of the second login are closed even if the dialog check fails.
            // Otherwise that login would stay connected into later tests.
            other.getLoginSocket().close();
            other.getPriceSocket().close();
        }
    }

    @Test
    public void savedReportShowsAtStartAndCanBeDeclined() throws Exception {
        // Seeds a report as the crash handler would leave it. "bt" holds the text, and "dt" is the
        // number that upload() later looks for in the file name.
        reports().edit().putString("bt", "report text").putLong("dt", 12345L).commit();
        launch();
        final ErrorReportActivity report = reportScreen();
        assertEquals("report text", text(report.getWindow().getDecorView(), R.id.stackTraceView));
        click(report, R.id.rejectButton);
        assertTrue(report.isFinishing());
        closeReport(report);
        // Null means no uploaded file name contains "_12345_". In other words, declining sent
        // nothing.
        assertNull(upload(12345L));
    }

    @Test
    public void uncaughtErrorIsSavedAndSentByFtpAtTheNextStart() throws Exception {
        launch();
        // Calls the installed default handler directly, as a crash on the current thread would,
        // without actually throwing.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(reports().getString("bt", "").contains("boom"));
        final long dt = reports().getLong("dt", 0);
        // The first launch is torn down fully so the next launch() is a fresh start that checks
        // for the saved report.
        mController.pause().stop().destroy();
        launch();
        final ErrorReportActivity report = reportScreen();
        click(report, R.id.acceptButton);
        // Accepting starts the upload. The screen finishes only after that, so the wait comes
        // before the file check.
        waitFor(report::isFinishing);
        assertTrue(upload(dt).contains("boom"));
        closeReport(report);
    }

    private void expectLogoutDialog(int textId) throws Exception {
        final String prompt = mHost.getString(textId);
        // The dialog is matched on its message text, which tells the two logout reasons apart.
        waitFor(() -> prompt.equals(message(alert())));
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(current(mHost) instanceof LoginActivity);
        // Both logout paths must also leave the session disconnected, not just show the login
        // screen.
        assertFalse(AppSession.getInstance().isConnected());
    }

    private static SharedPreferences reports() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.xm.gt6trade.BT", Context.MODE_PRIVATE);
    }

    private ErrorReportActivity reportScreen() {
        final Intent intent = shadowOf((Activity) mHost).getNextStartedActivity();
        // The report screen must be the next activity the host started, and the host must not
        // already have moved on to the login screen.
        assertEquals(ErrorReportActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(current(mHost) instanceof LoginActivity);
        return Robolectric.buildActivity(ErrorReportActivity.class, intent).setup().get();
    }

    /** Hands the finished report screen's result to the host: the report is cleared and the login screen shows. */
    private void closeReport(ErrorReportActivity report) {
        shadowOf((Activity) mHost).receiveResult(report.getIntent(), Activity.RESULT_CANCELED, null);
        settle();
        assertTrue(current(mHost) instanceof LoginActivity);
        // Checked after closing because the report is cleared whether it was accepted or declined.
        assertNull(reports().getString("bt", null));
    }

    private static String upload(long dt) throws Exception {
        try (Stream<Path> files = Files.walk(sStubs.ftpFolder().toPath())) {
            // Underscores on both sides stop a partial match. For example, "_12345_" does not
            // match a file name containing "_123456_".
            final Optional<Path> file = files.filter(f -> f.getFileName().toString().contains("_" + dt + "_")).findFirst();
            // The file is read as UTF-8. The method returns null when no file matches, which tells
            // callers nothing was uploaded.
            return file.isPresent() ? new String(Files.readAllBytes(file.get()), StandardCharsets.UTF_8) : null;
        }
    }
}
