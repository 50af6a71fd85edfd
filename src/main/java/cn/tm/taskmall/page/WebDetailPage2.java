/*
 * Displays a fixed help web page inside a WebView and shows a progress bar while any page loads.
 * createView runs during the BasePage constructor and keeps references to the WebView and
 * ProgressBar, which setup then needs. setup sets the WebView settings, starts the load and
 * installs a client. The client toggles the bar and keeps followed links in the same WebView.
 */
package cn.tm.taskmall.page;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.tm.R;
import cn.tm.taskmall.base.BasePage;

public class WebDetailPage2 extends BasePage {
	private WebView webView;
	private ProgressBar progressBar;

	public WebDetailPage2(Activity context) {
		super(context);
	}

	@Override
	public View createView() {
		View view = View.inflate(activity, R.layout.web_detail, null);
		webView = (WebView) view.findViewById(R.id.web);
		progressBar = (ProgressBar) view.findViewById(R.id.pb);
		return view;
	}

	@Override
	public void setup() {
		super.setup();

		// JavaScript and zoom controls are on. A wide viewport with overview mode scales the page
		// to fit the screen width.
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);// 自适应屏幕
		settings.setUseWideViewPort(true);

		webView.loadUrl("https://wap.example/#/app_user_help");

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// 网页加载开始
				super.onPageStarted(view, url, favicon);

				// Shown for the start page and for each followed link.
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// 网页加载结束
				super.onPageFinished(view, url);

				progressBar.setVisibility(View.GONE);

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation in this WebView, not
				// in an external browser.
				view.loadUrl(url);// 使用当前WebView处理跳转
				return true;// true表示处理跳转
			}
		});
	}
}
