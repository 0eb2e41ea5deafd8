/*
 * Launches a fixed web address as a Trusted Web Activity when a Custom Tabs provider binds and
 * hands back a session; otherwise it opens the address with a plain VIEW intent, then finishes
 * itself. onCreate binds and arms a 1.5-second fallback. Whichever of connection, disconnection or
 * timeout calls open first wins, because open sets launched and later calls return early.
 * onDestroy clears the timer and unbinds.
 */
package com.altador.shortsstudio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

public final class MainActivity extends Activity {
    private static final Uri STUDIO = Uri.parse("https://studio.example/");
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Opens a plain browser view if the Custom Tabs service doesn't connect in time.
    private final Runnable fallback = () -> open(null);
    private boolean bound;
    /**
     * Set on the first open call, so the launch happens at most once per activity.
     */
    private boolean launched;

    private final CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            open(client.newSession(null));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            open(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String provider = CustomTabsClient.getPackageName(this, null);
        if (provider != null) {
            // A false return means nothing is bound, so the launch goes straight to the browser
            // intent below.
            bound = CustomTabsClient.bindCustomTabsService(this, provider, connection);
        }
        if (bound) {
            // Gives the service 1500 ms to connect before the fallback fires.
            handler.postDelayed(fallback, 1500);
        } else {
            open(null);
        }
    }

    private void open(CustomTabsSession session) {
        if (launched || isFinishing()) return;
        launched = true;
        handler.removeCallbacks(fallback);
        try {
            if (session != null) {
                new TrustedWebActivityIntentBuilder(STUDIO).build(session).launchTrustedWebActivity(this);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, STUDIO));
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "请安装支持网页的浏览器", Toast.LENGTH_LONG).show();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(fallback);
        // Unbinding only applies when the bind succeeded; bound stays false when no provider was
        // found.
        if (bound) unbindService(connection);
        super.onDestroy();
    }
}
