/*
 * Shows a remote web page inside the app. createView inflates a WebView with a progress bar, and
 * setup enables JavaScript, fits the page to the screen width and loads a fixed address. Its
 * WebViewClient shows the bar while a page loads and hides it when done. It also keeps followed
 * links inside the same WebView.
 */
package cn.tm.taskmall.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.tm.R;
import cn.tm.taskmall.base.BasePage;

/**
 * 关于我们详情界面
 */
public class WebDetailPage extends BasePage{

	private WebView webView;
	private ProgressBar progressBar;

	public WebDetailPage(Activity activity) {
		super(activity);
	}

	@SuppressLint("InflateParams")
	@Override
	public View createView() {
		View detailView = View.inflate(activity, R.layout.web_detail, null);
		webView = (WebView) detailView.findViewById(R.id.web);
		progressBar = (ProgressBar) detailView.findViewById(R.id.pb);

		return detailView;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void setup() {
		super.setup();
		WebSettings mSettings = webView.getSettings();
		mSettings.setJavaScriptEnabled(true);// 支持js
		// 下面两个方法 设置大小缩放
		mSettings.setBuiltInZoomControls(false);// 不使用内置缩放
		// A wide viewport plus overview mode scales the page to the view's width.
		mSettings.setUseWideViewPort(true);
		mSettings.setLoadWithOverviewMode(true);
		mSettings.setUseWideViewPort(true);
		webView.loadUrl("https://wap.appsite.example/#/app_about_us");
		webView.setWebViewClient(new WebViewClient(){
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

			//重写shouldOverrideUrlLoading方法，使点击链接后不使用其他的浏览器打开。
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//如果不需要其他对点击链接事件的处理返回true，否则返回false
				view.loadUrl(url);
				// Returning true after loading the address here means the WebView does not process
				// the same link a second time.
				return true;
			}
		});
	}

}
