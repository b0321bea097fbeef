/*
 * Splash screen that runs the startup sequence and then leaves for the real first page. onCreate
 * builds the presenter, shows or hides the splash image, installs any pending upgrade package, and
 * then runs one of the SD card, remote or default setups, as MccProjectConfig selects. After a
 * delay, a posted runnable either opens the native launch activity or starts Weex with the
 * presenter's start page, and then finishes this screen.
 */
package com.aldemex.weex.shell.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.orhanobut.logger.Logger;
import com.aldemex.plugin.update.util.SharedPreferencesHelper;
import com.aldemex.weex.WeexCoreManager;
import com.aldemex.weex.shell.MccProjectConfig;
import com.aldemex.weex.shell.MccProjectManager;
import com.aldemex.weex.shell.R;

public class MccStartActivity extends Activity implements IMccStartView {

    private IMccStartPresenter presenter;

    /**
     * Created with the activity on the UI thread, so the delayed jump runs on the main looper.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wx_pro_base_activity_main);
        // The presenter keeps this view weakly and takes the application context now.
        presenter = new MccStartPresenterImpl(this);
        initView();
        presenter.checkUninstallPackage();
        if (MccProjectConfig.isDevDebugSDCardModel()) {
            // Without storage permission the setup has already shown a toast; returning here posts
            // no jump, so the screen stays until the user restarts the app.
            if (!presenter.startDevSDCardModel()) {
                return;
            }
        } else if (MccProjectConfig.isDevDebugRemoteModel()) {
            presenter.startDevRemoteModel();
        } else {
            presenter.startDevDefaultModel();
        }
        // The splash shows for 2000 ms. Otherwise a 50 ms post still runs the jump after onCreate
        // returns. onDestroy removes it, so leaving the screen before then starts nothing.
        handler.postDelayed(runnable, MccProjectConfig.isDisplaySplash() ? 2000 : 50);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    private void initView(){
        if(MccProjectConfig.isDisplaySplash()){
            initSplashImage();
        }else {
            findViewById(R.id.wx_pro_base_splash).setVisibility(View.GONE);
        }
    }

    private void initSplashImage() {
        try {
            ImageView imageView = findViewById(R.id.wx_pro_base_splash);
            imageView.setVisibility(View.VISIBLE);
            // URL saved under this preferences key; if the load fails, the error drawable set
            // below is shown instead.
            String URL = SharedPreferencesHelper.getInstance(this).getString("mcc_splash_img_url");
            // An app may supply its own bg_splash mipmap; getIdentifier returns 0 when none
            // exists, so the built-in image is used.
            int resId = getResources().getIdentifier("bg_splash", "mipmap", this.getPackageName());
            if (resId == 0) resId = R.mipmap.wx_pro_base_bg_splash;
            RequestOptions options = new RequestOptions()
                    .placeholder(resId)
                    .error(resId)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .priority(Priority.HIGH);
            Glide.with(this)
                    .applyDefaultRequestOptions(options)
                    .load(URL)
                    .into(imageView);
        } catch (Exception e) {
            // A failure here only loses the image; onCreate still posts the jump.
            e.printStackTrace();
        }
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            toNextActivity();
        }
    };

    private void toNextActivity() {//跳转下一页
        try {
            // Each branch finishes after starting its target, so Back does not return to the
            // splash.
            if (MccProjectManager.getInstance().isNative()) {
                Intent intent = new Intent(this, MccProjectManager.getInstance().getLaunchActivity());
                startActivity(intent);
                finish();
            } else {
                WeexCoreManager.startWeex(this, presenter.getWeexStartPage(), false);
                finish();
            }
        } catch (Exception e) {
            // If starting the target throws, finish is skipped and the splash stays open.
            e.printStackTrace();
            Logger.e("启动weex 时候activity的包名称不正确");
        }
    }

    @Override
    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
