// Stand-in for the parts of a device that Robolectric fakes: these shadows let the app's real
// ActivityGroup, TabActivity and LocalActivityManager code run; robolectric.properties names them.
package stubs.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

public class HostShadows {

    /** No intent of this app is an SDK sandbox activity; the real check fails on the host. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class SandboxAuthority {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /** An embedded activity's parent is the real one that LocalActivityManager set. */
    @Implements(Activity.class)
    public static class NestedActivity extends ShadowActivity {
        @RealObject
        private Activity mRealActivity;

        @Implementation
        protected Activity getParent() {
            return ReflectionHelpers.getField(mRealActivity, "mParent");
        }

        /** An embedded activity finishes through its parent, as the real finish() does. */
        @Implementation
        protected void finish() {
            final Activity parent = getParent();
            if (parent != null) {
                parent.finishFromChild(mRealActivity);
            } else {
                super.finish();
            }
        }
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends NestedActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends NestedActivity {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
