package com.xm.gt6trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xm.gt6trade.core.AppSession;

import org.junit.Test;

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
        waitFor(() -> "Wrong password".equals(toast()));
        assertTrue(current(mHost) instanceof LoginActivity);
    }
}
