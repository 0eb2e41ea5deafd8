/*
 * Robolectric tests that launch MainActivity through the app's launcher intent and check where it
 * sends the user. With nothing bound it opens a plain browser view intent, when activity checking
 * makes that start fail it shows a toast, and once a fake browser service connects it starts a
 * Trusted Web Activity intent. Each test runs the activity through launchFinishes and then reads
 * the shadow application's recorded activity starts, toasts and unbound service connections.
 */
package com.altador.shortsstudio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.Binder;
import android.support.customtabs.ICustomTabsService;
import androidx.browser.customtabs.TrustedWebUtils;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadow = shadowOf(app);
    private final Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

    /**
     * Runs the activity through setup and destroy, then reports whether it marked itself
     * finishing, which each launch path is expected to do.
     */
    private boolean launchFinishes() {
        return Robolectric.buildActivity(MainActivity.class, launchIntent).setup().destroy().get().isFinishing();
    }

    @Test
    public void launcherEntry() {
        assertEquals(MainActivity.class.getName(), launchIntent.getComponent().getClassName());
        assertEquals(R.drawable.shorts_icon, app.getApplicationInfo().icon);
    }

    @Test
    public void browserFallback() {
        assertTrue(launchFinishes());
        assertTrue(new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example/"))
                .filterEquals(shadow.getNextStartedActivity()));
        assertTrue(shadow.getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void noBrowserToast() {
        // With activity checking on, starting an intent that no registered activity resolves
        // throws, which drives the activity into its no-browser branch.
        shadow.checkActivities(true);
        launchFinishes();
        assertEquals("请安装支持网页的浏览器", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trustedWebActivity() {
        ResolveInfo browser = ShadowResolveInfo.newResolveInfo("Browser", "org.browser");
        browser.serviceInfo = new ServiceInfo();
        // The fake browser is registered both as an http view handler and as a Custom Tabs service
        // provider in the same package, so it can be picked as the host.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.support.customtabs.action.CustomTabsService").setPackage("org.browser"), browser);
        Binder service = new Binder();
        // The proxy answers every ICustomTabsService call with true.
        service.attachInterface((ICustomTabsService) Proxy.newProxyInstance(app.getClassLoader(),
                new Class<?>[] {ICustomTabsService.class}, (p, m, a) -> true), ICustomTabsService.DESCRIPTOR);
        shadow.setComponentNameAndServiceForBindService(new ComponentName("org.browser", "Service"), service);
        launchFinishes();
        // Draining the main looper delivers posted service-connection callbacks before the started
        // intent is read.
        ShadowLooper.idleMainLooper();
        Intent twa = shadow.getNextStartedActivity();
        assertEquals("org.browser", twa.getPackage());
        assertTrue(twa.hasExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY));
        // Only one activity start is expected, and the single unbound connection shows the service
        // was released on destroy.
        assertNull(shadow.getNextStartedActivity());
        assertEquals(1, shadow.getUnboundServiceConnections().size());
    }
}
