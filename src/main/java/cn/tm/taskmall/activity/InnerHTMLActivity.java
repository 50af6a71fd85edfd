/*
 * Shows a web page whose title and URL come from the launching Intent, inside an in-app WebView
 * with a title bar. The title also picks extra controls. When it matches the publisher-answers tip
 * string, a mail button that opens NotificationActivity is shown. When it is the agreement title
 * and the caller sets isShowBtn, an accept checkbox and a close button appear, and checking the
 * box returns result code 10.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;

/**
 * 内部链接展示页面
 */
public class InnerHTMLActivity extends BaseActivity {
    private TextView titleView;
    private TextView searchView;
    private WebView webView;
    private Button cancelButton;
    /**
     * Pre-checked from the caller's "accept" extra. Its state is only read when the cancel button
     * is pressed.
     */
    private CheckBox acceptCheckBox;
    private ProgressBar progressBar;
    private RelativeLayout menuButton, rightButton;
    private ImageView rightIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inner_html);

        titleView = (TextView) findViewById(R.id.tv_title);
        searchView = (TextView) findViewById(R.id.tv_search);

        menuButton = (RelativeLayout) findViewById(R.id.btn_menu);
        rightButton = (RelativeLayout) findViewById(R.id.btn_right);
        rightIcon = (ImageView) findViewById(R.id.iv_right);
        webView = (WebView) findViewById(R.id.web);
        progressBar = (ProgressBar) findViewById(R.id.pb);
        acceptCheckBox = (CheckBox) findViewById(R.id.cb_accept);
        cancelButton = (Button) findViewById(R.id.btn_cancel);

        setupContent();

    }

    /**
     * Reads the extras, adjusts the visible controls to match the title, configures and loads the
     * WebView, and attaches the button listeners. The title checks must run before setText,
     * because they use the raw extra value.
     */
    private void setupContent() {
        final Intent intent = getIntent();
        String displayTitle = intent.getStringExtra("title");
        String url = intent.getStringExtra("url");

        // The resource string is the receiver of equals, so a missing title extra simply skips
        // this branch.
        if (getResources().getString(R.string.publisher_answers_instructions_tip).equals(displayTitle)) {
            rightButton.setVisibility(View.VISIBLE);
            rightIcon.setImageResource(R.drawable.mail_icon);
            rightIcon.setVisibility(View.VISIBLE);
            searchView.setVisibility(View.GONE);
        }

        // Both optional controls stay hidden unless the title is exactly this literal and
        // isShowBtn is true. A matching title alone is not enough.
        if ("用户协议".equals(displayTitle)){
            boolean accept = intent.getBooleanExtra("accept", false);
            boolean isShowBtn = intent.getBooleanExtra("isShowBtn", false);

            if(isShowBtn){
                acceptCheckBox.setChecked(accept);
                acceptCheckBox.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(acceptCheckBox.isChecked()){
                            // Code 10 is only set when the box is checked. Otherwise the caller
                            // receives the default result, so it can tell whether the user
                            // accepted.
                            setResult(10);
                        }

                        finish(InnerHTMLActivity.this);
                    }
                });
            }
        }

        titleView.setText(displayTitle);
        WebSettings ws = webView.getSettings();
        // 启用Javascript
        ws.setJavaScriptEnabled(true);
        // 支持自动适配屏幕显示不全
        ws.setBuiltInZoomControls(true);
        // Together with overview mode, the wide viewport scales pages laid out for desktop widths
        // down to fit the screen.
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);

        webView.loadUrl(url);

        // The progress bar follows each page load, appearing on start and hiding when the page
        // finishes.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in this same view and returning true keeps link navigation
                // inside the activity instead of handing it to an external browser.
                view.loadUrl(url);
                return true;
            }
        });

        // The left title-bar button acts as back and closes this screen without setting a result.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(InnerHTMLActivity.this);
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InnerHTMLActivity.this, NotificationActivity.class);
                startActivity(intent);
            }
        });
    }
}
