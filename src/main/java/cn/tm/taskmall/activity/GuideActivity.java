/*
 * Shows a swipeable onboarding sequence of six full-screen images, then leaves for the main
 * screen. onCreate wires the start button, builds the image views and indicator dots in initViews,
 * and attaches GuideAdapter and PageChangeListener to the pager. The pager listener keeps a red
 * dot in step with the scroll and shows the start button only on the last page. Pressing start
 * records that the guide was seen and logs in with saved credentials when both exist. It opens
 * MainActivity whether or not that login succeeds.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.tm.R;
import cn.tm.taskmall.util.DensityUtil;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.PreferencesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class GuideActivity extends BaseActivity {
    /**
     * The order of this array fixes the page order, and its length sets the page count, the dot
     * count and the last-page index.
     */
    private static final int[] guideImageIds = { R.drawable.guide_1,
            R.drawable.guide_2, R.drawable.guide_3, R.drawable.guide_4, R.drawable.guide_5, R.drawable.guide_6 };

    private ViewPager pager;
    private LinearLayout pointGroup;
    private View redPoint;
    private ArrayList<ImageView> guideViews;
    /**
     * Horizontal distance in pixels between two neighbouring dots. It stays 0 until the first
     * layout pass measures it, so the red dot does not move before then.
     */
    private int pointSpacing;
    private Button startButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide);

        pager = (ViewPager) findViewById(R.id.vp_guide);
        pointGroup = (LinearLayout) findViewById(R.id.ll_point_group);
        redPoint = findViewById(R.id.view_red_point);
        startButton = (Button) findViewById(R.id.btn_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so that repeated taps cannot start a second login or open
                // MainActivity twice while the first attempt is still running.
                startButton.setClickable(false);
                PreferencesUtils.putBoolean(GuideActivity.this,
                        "is_user_guide_showed", true);

                String username = PreferencesUtils.getString(GuideActivity.this, "username", null);
                String pwd = PreferencesUtils.getString(GuideActivity.this, "pwd", null);

                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(pwd)) {

                    // The callback opens MainActivity on every result code. Only an HTTP 200
                    // stores the returned token, so a failed login still leaves the guide.
                    LoginHelper.login(GuideActivity.this, false, null, null, new LoginHelper.LoginListener() {
                        @Override
                        public void onLoginListener(String token, int code) {
                            if(code == HttpURLConnection.HTTP_OK){
                                setToken(token);
                            }
                            startActivity(new Intent(GuideActivity.this, MainActivity.class));
                            finish(GuideActivity.this);
                        }
                    });
                } else {
                    startActivity(new Intent(GuideActivity.this, MainActivity.class));
                    finish(GuideActivity.this);
                }
            }
        });

        initViews();

        pager.setAdapter(new GuideAdapter());
        pager.setOnPageChangeListener(new PageChangeListener());

    }

    /**
     * Decodes every page bitmap up front and keeps the ImageViews in guideViews. The adapter
     * reuses those same instances rather than creating views per page.
     */
    private void initViews() {
        guideViews = new ArrayList<ImageView>();

        for (int i = 0; i < guideImageIds.length; i++) {
            ImageView iv = new ImageView(this);
            final BitmapFactory.Options op = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, which halves the memory
            // of the six full-screen images.
            op.inPreferredConfig = Bitmap.Config.RGB_565;
            op.inPurgeable = true;
            op.inInputShareable = true;
            final InputStream is = getResources().openRawResource(guideImageIds[i]);
            final Bitmap bm = BitmapFactory.decodeStream(is, null, op);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            iv.setBackgroundDrawable(new BitmapDrawable(getResources(), bm));

            guideViews.add(iv);
        }

        // 添加指示点
        for (int i = 0; i < guideImageIds.length; i++) {
            View pointView = new View(this);
            pointView.setBackgroundResource(R.drawable.shape_point_gray);

            // Each dot is an x10 square. Every dot after the first gets a 10dp left margin, so the
            // spacing is the dot width plus that margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) getResources().getDimension(R.dimen.x10), (int) getResources().getDimension(R.dimen.x10));
            if (i > 0) {
                params.leftMargin = DensityUtil.dip2px(this, 10.0f);
            }
            pointView.setLayoutParams(params);

            pointGroup.addView(pointView);
        }

        pointGroup.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed on the first callback so the spacing is measured once, after the
                        // dots have real positions. Reading getLeft earlier returns 0.
                        pointGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // Requires at least two dots. The six entries in guideImageIds guarantee
                        // this.
                        pointSpacing = pointGroup.getChildAt(1).getLeft() - pointGroup.getChildAt(0).getLeft();
                    }
                });
    }

    class GuideAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return guideImageIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same prebuilt view is added each time its page is shown. destroyItem must remove
            // it first, because a view cannot be attached to two parents.
            container.addView(guideViews.get(position));
            return guideViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float percent, int positionOffsetPixels) {
            // 小红点移动的距离
            int redPointLeftMargin = (int) (pointSpacing * percent) + pointSpacing * position;
            // The cast assumes the red dot sits inside a RelativeLayout in activity_guide.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) redPoint.getLayoutParams();
            params.leftMargin = redPointLeftMargin;
            redPoint.setLayoutParams(params);
        }

        @Override
        public void onPageSelected(int index) {
            // Index 5 is the last of the six pages. Any earlier page hides the button again when
            // the user swipes back.
            if (index == guideImageIds.length - 1) {
                startButton.setVisibility(View.VISIBLE);
            } else {
                startButton.setVisibility(View.INVISIBLE);
            }
        }
    }
}
