/*
 * Tests the shared core beneath the popup and offer-wall APIs. It checks when EventQueue and
 * EventReporter send batches to /report and when they keep failed ones, how the client id answer
 * fills SdkConfig and restamps queued events, how config requests reach their listener and which
 * error codes failed requests produce. It also checks that PayloadCodec round-trips each flag and
 * that AdTask survives ListStore, JSON and Parcel.
 */
package com.melrodor.sdk.other;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;

import com.melrodor.sdk.SdkTestBase;
import com.melrodor.sdk.offerwall.manager.EventQueue;
import com.melrodor.sdk.offerwall.manager.PayloadCodec;
import com.melrodor.sdk.offerwall.manager.PlatformRequestCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CoreTest extends SdkTestBase {

    /**
     * batch is the index among received /report bodies, counted from 0.
     */
    private JSONArray sentEvents(int batch) throws Exception {
        return new JSONObject(server.received("/report").get(batch)).getJSONArray("events");
    }

    @Test
    public void immediateEventFlushesTheQueueOthersWait() throws Exception {
        SdkContext.getInstance().init(app);
        EventQueue.getInstance().addEvent(new ReportEvent(EventType.AD_FETCHED.code, "a"));
        // The 300 ms pause would let an AD_FETCHED event go out if it were sent at once; none is
        // expected.
        Thread.sleep(300);
        assertTrue(server.received("/report").isEmpty());

        // APP_INSTALLED sends at once and takes the waiting event with it, in order added, so "b"
        // sits at index 1 of a 2-event batch.
        EventQueue.getInstance().addEvent(new ReportEvent(EventType.APP_INSTALLED.code, "b"));
        await("batch", () -> server.received("/report").size() == 1);

        assertEquals(2, sentEvents(0).length());
        assertEquals("b", sentEvents(0).getJSONObject(1).getString("ad_token"));
        assertEquals("1", server.headers("/report", "X-Codec").get(0));
    }

    @Test
    public void popupEventsGoAtOnceOnWifi() throws Exception {
        SdkContext.getInstance().init(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Popup events added through EventReporter go out at once while the active network is a
        // connected Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        EventReporter.getInstance().addEvent(EventFactory.buildAdScreenOpenEvent());
        await("report", () -> server.received("/report").size() == 1);

        assertEquals(EventType.AD_SCREEN_OPEN.code, sentEvents(0).getJSONObject(0).getInt("type"));
    }

    @Test
    public void batchThatFailsIsStoredAndSentAfterTheNextInit() throws Exception {
        SdkContext.getInstance().init(app);
        List<ReportEvent> sent = new ArrayList<>();
        // The observer only records what onEventsSent reports, so a stored but unsent batch leaves
        // the list empty.
        EventReporter.getInstance().observers.add(new EventListener() {
            @Override
            public void onEventAdded(ReportEvent event) {
            }

            @Override
            public void onEventsSending(List<ReportEvent> events) {
            }

            @Override
            public void onEventsSent(List<ReportEvent> events) {
                sent.addAll(events);
            }
        });
        // With the server down the send fails, and the batch is kept under
        // "com.melrodor.sdk.popup.r" instead of being reported as sent.
        server.setDown(true);
        EventReporter.getInstance().addEvent(new ReportEvent(EventType.APP_INSTALLED.code, "kept"));
        await("stored", () -> new ListStore().load(app, "com.melrodor.sdk.popup.r", ReportEvent.class).size() == 1);
        assertTrue(sent.isEmpty());
        server.setDown(false);

        // PopupController.init resends the kept batch. The observer may hear of it after the
        // request lands, hence the separate await.
        PopupController.getInstance().init(app);
        await("resent", () -> server.received("/report").size() == 1);

        assertEquals("kept", sentEvents(0).getJSONObject(0).getString("ad_token"));
        await("told", () -> sent.size() == 1);
    }

    @Test
    public void clientIdAnswerLandsInSdkConfigAndRestampsPendingEvents() throws Exception {
        SdkContext.getInstance().init(app);
        // The skewed offset stamps the queued event wrongly. After the client id answer the
        // event's time must be within 5 seconds of the current Unix time, which shows it was
        // restamped.
        SdkConfig.getInstance().setTimeOffset(-1000);
        ReportEvent pending = new ReportEvent(EventType.AD_FETCHED.code, "t");
        EventQueue.getInstance().addEvent(pending);

        // start sends the client id request whose answer fills SdkConfig and makes SdkContext
        // ready.
        PlatformRequestCallback.getInstance().start();
        await("client id", () -> SdkConfig.getInstance().getClientId() != null);

        assertTrue(SdkContext.getInstance().isReady());
        assertTrue(Math.abs(pending.time - System.currentTimeMillis() / 1000) < 5);
    }

    @Test
    public void configRequestStoresTheConfigAndTellsTheListener() throws Exception {
        SdkContext.getInstance().init(app);
        // The served popup_type 1 ends up as the popup config's popupType after the request.
        server.setConfig("popup_type", 1);
        Outcome heard = new Outcome();

        SdkContext.getInstance().requestConfig(true, heard);
        await("config", () -> heard.ok != null);

        assertTrue(heard.ok);
        assertEquals(1, SdkConfig.getInstance().getPopupConfig().popupType.intValue());
    }

    @Test
    public void requestFailuresReachTheCallback() throws Exception {
        SdkContext.getInstance().init(app);
        Outcome heard = new Outcome();
        // A down server yields SERVER_ERROR through onError.
        server.setDown(true);
        SdkContext.getInstance().requestConfig(true, heard);
        await("server error", () -> heard.ok != null);
        assertEquals(ErrorCode.SERVER_ERROR.code, heard.code);
        server.setDown(false);

        // the config answer has no "ads": read as an ad answer, it breaks the callback's onResponse
        final ErrorCode[] dropped = new ErrorCode[1];
        // The failure in onResponse reaches onFailure as DATA_ERROR, which is what the test waits
        // for.
        Request noAds = new ConfigRequestTask();
        noAds.setCallback(new RequestCallback<AdResponse>() {
            @Override
            public Object onResponse(AdResponse result, Request request) {
                return result.ads.isEmpty();
            }

            @Override
            public void onFailure(AdResponse result, Request request, ErrorCode error) {
                // The one-slot array lets the anonymous callback hand its result back to the test.
                dropped[0] = error;
            }
        });
        noAds.execute();
        await("data error", () -> dropped[0] != null);
        assertEquals(ErrorCode.DATA_ERROR, dropped[0]);

        Outcome unset = new Outcome();
        // Without the server URL in metadata, requestConfig fails with SERVER_NOT_SET. This runs
        // last because the key is restored only by the next test's setup.
        app.getApplicationInfo().metaData.remove(Request.SERVER_URL_KEY);
        SdkContext.getInstance().requestConfig(true, unset);
        await("no server", () -> unset.ok != null);
        assertEquals(ErrorCode.SERVER_NOT_SET.code, unset.code);
    }

    @Test
    public void payloadCodecRoundTripsEachStage() throws Exception {
        PayloadCodec codec = PayloadCodec.getInstance();
        // The key and iv pair is registered before encoding, and each flag byte must decode back
        // to the same bytes.
        codec.putPair("key", "iv");
        byte[] plain = "{\"a\":1}".getBytes("UTF-8");
        for (int flag : new int[] {0, 1, 0xC0, 0xC1}) {
            byte[] encoded = codec.encode((byte) flag, plain);
            assertArrayEquals(plain, codec.decode((byte) flag, encoded));
        }
        // Flag 0xC0 must change the encoded bytes compared with flag 0.
        assertFalse(new String(codec.encode((byte) 0xC0, plain), "UTF-8")
                .equals(new String(codec.encode((byte) 0, plain), "UTF-8")));
    }

    @Test
    public void storedAdKeepsItsFileAndNestedValues() throws Exception {
        AdTask ad = new AdTask();
        ad.taskId = "t9";
        ad.filePath = "/x/a.apk";
        ad.adBillingMode = 2;
        // ListStore must keep filePath and the boxed adBillingMode, and JSON field
        // effective_show_time maps to effectiveAdDuration.
        new ListStore().save(app, "k", Collections.singletonList(ad));

        List<AdTask> loaded = new ListStore().load(app, "k", AdTask.class);
        AdResponse response = JsonUtil.fromJson("{\"ads\":[{\"task_id\":\"t1\",\"effective_show_time\":5}]}",
                AdResponse.class);

        assertEquals("/x/a.apk", loaded.get(0).filePath);
        assertEquals(2, loaded.get(0).adBillingMode.intValue());
        assertEquals(5, response.ads.get(0).effectiveAdDuration.intValue());

        // An AdTask with only taskId set, and so a null billing mode, must survive a parcel round
        // trip.
        AdTask unbilled = new AdTask();
        unbilled.taskId = "t8";
        Parcel parcel = Parcel.obtain();
        unbilled.writeToParcel(parcel, 0);
        // The parcel is rewound to the start before reading, or createFromParcel would read past
        // the written data.
        parcel.setDataPosition(0);
        assertEquals("t8", AdTask.CREATOR.createFromParcel(parcel).taskId);
    }
}
