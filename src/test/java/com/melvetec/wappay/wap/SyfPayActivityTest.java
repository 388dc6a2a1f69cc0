/*
 * Exercises SyfPayActivity under Robolectric by starting it from an Intent whose "url" and
 * "barStyleInfo" extras have been passed through a Parcel, as a real start would. A recording
 * listener is installed in the activity's static syfResultListener before each test and removed
 * after it. The listener turns each callback into a string in events, so tests can assert
 * callbacks and their order. Helpers find views by resource name, feed URLs to the WebView's
 * client as if the page navigated, and replay key presses the way a device WebView would.
 */
package com.melvetec.wappay.wap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvetec.wappay.interfaces.ISyfPayListener;
import com.melvetec.wappay.utils.ResUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyfPayActivityTest {

    private static final String PAY_URL = "https://pay.example.test/order?id=1";

    /** What the shop's listener heard, in order. */
    private final List<String> events = new ArrayList<>();

    /**
     * The listener is static on the activity, so it is set fresh for every test; tests that open
     * two activities share one events list.
     */
    @Before
    public void setListener() {
        SyfPayActivity.syfResultListener = new ISyfPayListener() {
            public void onPaySuccess() { events.add("success"); }
            public void onPayCancel() { events.add("cancel"); }
            public void onPayError(int code, String msg) { events.add("error " + code); }
        };
    }

    @After
    public void clearListener() {
        // Clearing it keeps one test's listener, and its events list, from reaching the next test.
        SyfPayActivity.syfResultListener = null;
    }

    /**
     * Either extra is left out when null, so tests can cover a missing URL or the default bar
     * style; setup() drives the activity through creation to a resumed, visible state.
     */
    private static ActivityController<SyfPayActivity> open(String url, BarStyleInfo info) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SyfPayActivity.class);
        if (url != null) intent.putExtra("url", url);
        if (info != null) intent.putExtra("barStyleInfo", info);
        Parcel parcel = Parcel.obtain(); // startActivity sends the Intent through a Parcel
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Reading the Intent back means the activity receives unparcelled extras, so BarStyleInfo,
        // including its Bitmap, must survive its own parcelling.
        intent = Intent.CREATOR.createFromParcel(parcel);
        return Robolectric.buildActivity(SyfPayActivity.class, intent).setup();
    }

    /**
     * The id is looked up by name at run time; the cast to T is unchecked, so asking for the wrong
     * view type fails with ClassCastException in the caller.
     */
    private static <T extends View> T view(SyfPayActivity activity, String name) {
        return activity.findViewById(ResUtils.id(activity, name));
    }

    private static WebView web(SyfPayActivity activity) {
        return view(activity, "syf_web");
    }

    /** The page navigates to url: the WebView asks its client first. */
    private static boolean click(SyfPayActivity activity, String url) {
        // True means the activity handled the link itself; false lets the WebView load it.
        return shadowOf(web(activity)).getWebViewClient().shouldOverrideUrlLoading(web(activity), url);
    }

    @Test
    public void opensThePageWithJavaScriptOn() {
        WebView web = web(open(PAY_URL, null).get());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(PAY_URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void missingUrlLoadsEmptyAndNoListenerLoadsNothing() {
        // With no "url" extra the activity still loads a page, using the empty string.
        assertEquals("", shadowOf(web(open(null, null).get())).getLastLoadedUrl());
        // Without a listener the activity loads no URL at all, so the last loaded URL stays null.
        SyfPayActivity.syfResultListener = null;
        assertNull(shadowOf(web(open(PAY_URL, null).get())).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void barTakesTheShopsStyleWithHeightInDp() {
        Bitmap back = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        back.eraseColor(Color.BLUE);
        BarStyleInfo info = new BarStyleInfo();
        info.setTitleContent("收银台");
        info.setTitleSize(20);
        info.setTitleColor(Color.RED);
        info.setBackBitmap(back);
        info.setBarBackgroundResId(android.R.color.holo_green_dark);
        info.setLayoutHeightDP(60);
        SyfPayActivity activity = open(PAY_URL, info).get();
        TextView title = view(activity, "syf_title");
        assertEquals("收银台", title.getText().toString());
        // At xhdpi the density is 2, so a title size of 20 becomes 40 px.
        assertEquals(40f, title.getTextSize(), 0.01f);
        assertEquals(Color.RED, title.getCurrentTextColor());
        // The bitmap arrives as a parcelled copy, so its pixels are compared with sameAs rather
        // than by reference.
        assertTrue(((BitmapDrawable) ((ImageView) view(activity, "syf_back")).getDrawable()).getBitmap().sameAs(back));
        View bar = view(activity, "rl_title");
        assertEquals(activity.getColor(android.R.color.holo_green_dark), ((ColorDrawable) bar.getBackground()).getColor());
        // The bar height of 60 dp times density 2 gives 120 px.
        assertEquals(120, bar.getLayoutParams().height);

        // A style that sets only a back resource id applies that resource as the back view's
        // background.
        info = new BarStyleInfo();
        info.setBackResId(android.R.color.holo_orange_dark);
        activity = open(PAY_URL, info).get();
        assertEquals(activity.getColor(android.R.color.holo_orange_dark),
                ((ColorDrawable) view(activity, "syf_back").getBackground()).getColor());
    }

    @Test
    public void defaultBackControlShowsAndCancelsWhenTapped() {
        SyfPayActivity activity = open(PAY_URL, null).get();
        View back = view(activity, "syf_back");
        // Without a BarStyleInfo the back control is still laid out, visible and drawn with a
        // default background.
        assertTrue(back.isShown() && back.getWidth() > 0 && back.getBackground() != null);
        assertTrue(back.performClick());
        assertEquals(Collections.singletonList("cancel"), events);
        assertTrue(activity.isFinishing());
    }

    /**
     * A device's WebView hands a key to its OnKeyListener first and, unless that takes it, on to the
     * Activity; Robolectric's WebView drops keys, so this does the WebView's part.
     */
    private static void press(SyfPayActivity activity, int keyCode) {
        WebView web = web(activity);
        // View has no getter for its OnKeyListener, so the listener is read from ListenerInfo by
        // reflection.
        View.OnKeyListener keys = ReflectionHelpers.getField(
                ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        // Only a key that the listener does not consume reaches the activity, as a down followed
        // by an up.
        if (!keys.onKey(web, keyCode, down)) {
            activity.dispatchKeyEvent(down);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    @Test
    public void backKeyGoesBackInThePageElseCancelsOtherKeysDont() {
        SyfPayActivity activity = open(PAY_URL, null).get();
        ShadowWebView web = shadowOf(web(activity));
        // A key other than back produces no callback.
        press(activity, KeyEvent.KEYCODE_A);
        assertTrue(events.isEmpty());
        web.setCanGoBack(true);
        // While the page can go back, back navigates inside the WebView once and leaves the
        // activity open.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(events.isEmpty());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        // With no page history, back reports cancel and finishes.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(Collections.singletonList("cancel"), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void walletLinksGoToTheirApps() {
        SyfPayActivity activity = open(PAY_URL, null).get();
        // Handled links return true and start an ACTION_VIEW activity for the same URI.
        assertTrue(click(activity, "weixin://wap/pay?prepayid=wx1"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("weixin://wap/pay?prepayid=wx1"), started.getData());

        assertTrue(click(activity, "alipays://platformapi/startApp?appId=1"));
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("alipays://platformapi/startApp?appId=1"), started.getData());
        // The alipays link is opened as a browsable implicit Intent with no explicit component.
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(started.getComponent());
        // An intent: link whose fragment names a component does not start any activity; it returns
        // false and is left to the WebView.
        assertFalse(click(activity, "intent://x?to=alipays://p#Intent;scheme=alipays;SEL;component=com.shop/.Secret;end"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(events.isEmpty());
    }

    @Test
    public void walletLinkWithNoAppReportsError999() {
        // With checkActivities on, starting an Intent that no activity resolves throws, and the
        // activity reports that as error 999.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SyfPayActivity activity = open(PAY_URL, null).get();
        assertTrue(click(activity, "weixin://wap/pay?prepayid=wx1"));
        // The alipay scheme is treated as a wallet link too; each failure reports once and the
        // page stays open.
        assertTrue(click(activity, "alipay://platformapi/startApp"));
        assertEquals(List.of("error 999", "error 999"), events);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void resultLinksReportAndCloseOthersLoad() {
        SyfPayActivity activity = open(PAY_URL, null).get();
        // An ordinary link is left to the WebView and reports nothing.
        assertFalse(click(activity, "https://pay.example.test/next?step=2"));
        assertTrue(events.isEmpty() && !activity.isFinishing());
        // A resultCode of 200 reports success and finishes, yet the URL is still returned as not
        // handled.
        assertFalse(click(activity, "https://shop.example.test/back?resultCode=200"));
        assertEquals(List.of("success"), events);
        assertTrue(activity.isFinishing());

        // The first activity is finishing, so a new one is opened; events still holds the earlier
        // success.
        activity = open(PAY_URL, null).get();
        // The close flag reports cancel rather than success.
        assertFalse(click(activity, "https://shop.example.test/back?shuyufuCloseFlag=1"));
        assertEquals(List.of("success", "cancel"), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingThePageReleasesTheWebView() {
        ActivityController<SyfPayActivity> controller = open(PAY_URL, null);
        WebView web = web(controller.get());
        // Destroying the activity detaches the WebView, turns JavaScript off, clears its history
        // and destroys it.
        controller.pause().stop().destroy();
        assertNull(web.getParent());
        assertFalse(web.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(web).wasClearHistoryCalled() && shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void loadUrlSendsHeadersWhenGiven() {
        SyfPayActivity activity = open(PAY_URL, null).get();
        WebView web = web(activity);
        // With a header map the URL is loaded together with those extra headers.
        activity.loadUrl(web, "https://pay.example.test/a", Collections.singletonMap("X-Token", "t1"));
        assertEquals(Collections.singletonMap("X-Token", "t1"), shadowOf(web).getLastAdditionalHttpHeaders());
        // A null map loads the URL alone, so no extra headers are recorded.
        activity.loadUrl(web, "https://pay.example.test/b", null);
        assertEquals("https://pay.example.test/b", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(web).getLastAdditionalHttpHeaders());
    }
}
