/*
 * Shows a payment web page in a WebView under a configurable title bar and turns what the page
 * does into callbacks on the static syfResultListener. onCreate finds the views, styles the bar
 * from the BarStyleInfo extra, loads the "url" extra only when a listener is already set, and then
 * wires the Back controls. Every navigation passes through shouldOverrideUrlLoadingPay: weixin and
 * alipay scheme links are handed to other apps, and URLs carrying the success or close marker
 * report the outcome and finish the activity. The listener must therefore be assigned before the
 * activity starts.
 */
package com.melvetec.wappay.wap;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetec.wappay.interfaces.ISyfPayListener;
import com.melvetec.wappay.utils.ResUtils;
import com.melvetec.wappay.utils.StringUtils;

import java.util.Map;

/**
 * 描述：支付WAP 容器 Activity
 */
public class SyfPayActivity extends Activity {

    /**
     * Static, so it is shared by every instance and must be set before launch. Every use is
     * null-checked, so with no listener the callbacks are silently skipped.
     */
    public static ISyfPayListener syfResultListener;
    private WebView mWebView;
    private ImageView mBackIv;
    private TextView mTitleTv;
    private RelativeLayout mRelativeLayout;
    private WebSettings mWebSettings;

    private final String WEIXIN = "weixin://";
    private final String ZHIFUBAO = "alipay://";
    private final String ZHIFUBAO_S = "alipays://";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before the content view is set, so this runs ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initView();
        // initData needs the views found in initView, because initBarStyle and loadUrl use them.
        initData();
        initClickListener();
    }

    /**
     * 获取布局
     */
    protected int getLayoutId() {
        return ResUtils.layout(this, "wappay_layout");
    }


    /**
     * 初始化控件
     */
    protected void initView() {
        mRelativeLayout = (RelativeLayout) findViewById(ResUtils.id(this, "rl_title"));
        mBackIv = (ImageView) findViewById(ResUtils.id(this, "syf_back"));
        mTitleTv = (TextView) findViewById(ResUtils.id(this, "syf_title"));
        mWebView = (WebView) findViewById(ResUtils.id(this, "syf_web"));
        // Both clients are installed before any loadUrl, so even the first navigation goes through
        // CustomViewClient.
        mWebView.setWebViewClient(new CustomViewClient());
        mWebView.setWebChromeClient(new CustomChromeClient());
        mWebSettings = mWebView.getSettings();
        //开启JavaScript支持
        mWebSettings.setJavaScriptEnabled(true);
        //自动打开
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setLoadsImagesAutomatically(true);
        mWebSettings.setBlockNetworkImage(false);
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    }


    /**
     * 加载数据
     */
    protected void initData() {
        // Null when the caller passed no style, in which case initBarStyle leaves the layout's
        // defaults.
        BarStyleInfo info = (BarStyleInfo) getIntent().getSerializableExtra("barStyleInfo");
        initBarStyle(info);

        String urlStr = getIntent().getStringExtra("url");
        urlStr = StringUtils.toString(urlStr);
        // With no listener set, the WebView is never loaded and the page stays empty.
        if (null != syfResultListener) loadUrl(mWebView, urlStr, null);
    }

    /**
     * 初始化控件监听事件
     */
    protected void initClickListener() {
        mBackIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title-bar back button always reports cancel and ends the activity, unlike
                // hardware Back, which first steps through WebView history.
                if (null != syfResultListener) syfResultListener.onPayCancel();
                finish();
            }
        });
        goBackListener();
    }

    /**
     * 初始化顶部导航样式
     */
    private void initBarStyle(BarStyleInfo info) {
        if (null == info) return;
        mTitleTv.setText(StringUtils.toString(info.getTitleContent()));
        mTitleTv.setTextSize(info.getTitleSize());
        mTitleTv.setTextColor(info.getTitleColor());
        // A bitmap wins over the resource id. The resource id is set as the view's background
        // rather than its image.
        if (null != info.getBackBitmap()) {
            mBackIv.setImageBitmap(info.getBackBitmap());
        } else if (info.getBackResId() > 0) {
            mBackIv.setBackgroundResource(info.getBackResId());
        }
        if (info.getBarBackgroundResId() > 0)
            mRelativeLayout.setBackgroundResource(info.getBarBackgroundResId());
        if (info.getLayoutHeightDP() > 0)
            mRelativeLayout.getLayoutParams().height = (int) (info.getLayoutHeightDP() * getResources().getDisplayMetrics().density + 0.5f);
    }


    /**
     * loadUrl
     *
     * @param wb
     * @param url
     * @param header 需要添加的header，没有则填null
     */
    public void loadUrl(WebView wb, String url, Map<String, String> header) {
        wb.setVisibility(View.VISIBLE);
        if (null != header) {
            wb.loadUrl(url, header);
        } else {
            wb.loadUrl(url);
        }
    }


    private void goBackListener() {
        mWebView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so a single press is not acted on twice, once for
                // down and once for up.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // While WebView history exists, Back steps one page back and the event is
                        // consumed.
                        if (isGoBack()) {
                            // 表示按返回键时的操作
                            return true;
                        }
                        // With no history left, cancel is reported and false is returned, so the
                        // key event is not consumed and continues to default handling.
                        if (null != syfResultListener) {
                            syfResultListener.onPayCancel();
                        }
                    }
                }
                return false;
            }
        });
    }

    private boolean isGoBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    public class CustomViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            // Asks for a new layout after each resource loads, so the view follows changes in
            // content size.
            view.requestLayout();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links the payment hook handles are never loaded by the WebView itself.
            if (shouldOverrideUrlLoadingPay(view, url)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }


    public class CustomChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }


    /**
     * Returns true only for app-scheme links. Other URLs return false so the WebView loads them,
     * even when they also finish the activity.
     */
    public boolean shouldOverrideUrlLoadingPay(WebView view, String url) {
        System.out.println("url======>" + url);
        if (url != null && url.startsWith(WEIXIN)) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                // A launch failure, such as no installed app handling the scheme, is reported as
                // code 999 with the exception message. True is still returned, so the WebView does
                // not try to load the scheme.
                if (null != syfResultListener) syfResultListener.onPayError(999, e.getMessage());
                e.printStackTrace();
            }
            return true;
        } else if (url != null && (url.startsWith(ZHIFUBAO) || url.startsWith(ZHIFUBAO_S))) {
            try {
                // The intent is parsed with URI_INTENT_SCHEME and marked BROWSABLE, and its
                // component and selector are cleared, so it resolves only as an ordinary browsable
                // link and never targets a named component.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                startActivity(intent);
            } catch (Exception e) {
                if (null != syfResultListener) syfResultListener.onPayError(999, e.getMessage());
                e.printStackTrace();
            }
            return true;
        } else {
            //支付成功
            if (url != null && url.contains("resultCode=200")) {
                if (null != syfResultListener) syfResultListener.onPaySuccess();
                finish();
                //支付取消
            } else if (url != null && url.contains("shuyufuCloseFlag=1")) {
                if (null != syfResultListener) syfResultListener.onPayCancel();
                finish();
            }
            return false;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is torn down after the framework's onDestroy has run.
        destroy();
    }

    public void destroy() {
        if (mWebView != null) {
            final ViewParent parent = mWebView.getParent();
            // The WebView is detached from its parent before destroy, which must not run on a view
            // still attached to a hierarchy.
            if (parent != null) {
                ((ViewGroup) parent).removeView(mWebView);
            }
            mWebView.stopLoading();
            mWebView.getSettings().setJavaScriptEnabled(false);
            mWebView.clearHistory();
            mWebView.clearView();
            mWebView.removeAllViews();
            // Any Throwable from destroy is swallowed, so teardown can never crash onDestroy.
            try {
                mWebView.destroy();
            } catch (Throwable ex) {
            }
        }
    }

}
