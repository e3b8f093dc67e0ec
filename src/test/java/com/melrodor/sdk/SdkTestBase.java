/*
 * Shared Robolectric base for the SDK tests. Before each test it nulls the static instance field
 * of every listed SDK class through reflection, starts an AdServer from stubs/ads.json, and writes
 * the server's base URL into the application's manifest metadata so SDK requests reach it. Tests
 * then drive the SDK and poll with await, which idles the main looper between checks. Outcome
 * records callback results, deliver runs manifest receivers directly, and find searches a view
 * tree. The server is stopped after every test.
 */
package com.melrodor.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.melrodor.sdk.offerwall.NccOfferWallListener;
import com.melrodor.sdk.other.Request;
import com.melrodor.sdk.other.SdkConfig;
import com.melrodor.stub.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Starts the stand-in server for each test, points the SDK at it and clears the SDK's singletons,
 * which would otherwise outlive a test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * Names are relative to com.melrodor.sdk, and each class must declare a static field named
     * instance, or startServer throws when it reaches that name.
     */
    private static final String[] SINGLETONS = {"offerwall.manager.OfferWallManager", "offerwall.manager.EventQueue",
        "offerwall.manager.InstallRecordStore", "offerwall.manager.InstalledAppManager",
        "offerwall.manager.OfferWallDownloadManager", "offerwall.manager.PlatformRequestCallback",
        "offerwall.manager.SessionRequestManager", "offerwall.manager.NetworkMonitor", "other.SdkConfig",
        "other.SdkContext", "other.EventReporter", "other.InstalledAdManager", "other.PopupAdManager",
        "other.PopupController", "other.AppNoticeManager", "other.ConfigFetchTask", "other.ConnectivityMonitor",
        "other.DownloadEngine", "other.CacheManager", "other.ImageLoader"};

    protected AdServer server;

    protected Application app;

    @Before
    public void startServer() throws Exception {
        // The reset runs first, so nothing later in this method touches an instance kept from an
        // earlier test.
        for (String name : SINGLETONS) {
            Field field = Class.forName("com.melrodor.sdk." + name).getDeclaredField("instance");
            field.setAccessible(true);
            // A null receiver is how reflection writes a static field, and setAccessible allows it
            // to write a private one.
            field.set(null, null);
        }
        server = new AdServer(0, new File("stubs/ads.json")).start();
        app = RuntimeEnvironment.getApplication();
        // metaData is null when the manifest declares none, so a Bundle is created before the
        // server URL is stored.
        if (app.getApplicationInfo().metaData == null) {
            app.getApplicationInfo().metaData = new Bundle();
        }
        app.getApplicationInfo().metaData.putString(Request.SERVER_URL_KEY, server.baseUrl());
        // Tests that need another platform id set it through NccOfferWallAPI.setPlatformId
        // afterwards, which overrides this default.
        SdkConfig.getInstance().setPlatformId("p-test");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, failing after 15 s. */
    protected void await(String what, Callable<Boolean> condition) throws Exception {
        // The deadline uses the wall clock. The condition is checked before the deadline, so it is
        // always tried at least once, and each round idles the looper first so posted callbacks
        // can change what it sees.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which is what ends the loop on timeout.
                fail("timed out waiting for " + what);
            }
            // The short sleep gives background threads, such as the server and SDK workers, time
            // to make progress between checks.
            Thread.sleep(20);
        }
    }

    /** Keeps what a listener heard: ok is null until it hears anything. */
    public static class Outcome implements NccOfferWallListener<Void> {
        /**
         * It is a Boolean, so null can mean no callback yet, and volatile, so a callback on
         * another thread is seen by the polling test thread.
         */
        public volatile Boolean ok;
        /**
         * Only onError sets this, so it stays 0 after a success.
         */
        public int code;

        @Override
        public void onSucceed(Void data) {
            ok = true;
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            // code is written before the volatile ok, so a poller that sees ok as false also sees
            // the matching code.
            code = errorCode;
            ok = false;
        }
    }

    /** Hands the intent to each manifest receiver that Android would pick for it. */
    protected void deliver(Intent intent) throws Exception {
        // Each call builds a new receiver through its public no-argument constructor and runs
        // onReceive synchronously on the test thread, without the looper.
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, intent);
        }
    }

    /** The first view of this class under root, or null. */
    protected static <T extends View> T find(View root, Class<T> type) {
        // The search is depth-first in pre-order, and root itself counts as a match.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
