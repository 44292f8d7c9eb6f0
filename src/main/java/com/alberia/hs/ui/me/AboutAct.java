/*
 * Shows the about screen: the app version label and a set of rows that open web pages, the app
 * market, or the logout screen. onCreate routes five rows to onClick and fills the version text.
 * For the three web rows, onClick builds an intent to WebViewAct with "title" and "url" extras and
 * starts it once at the end. The score and logout rows are handled inside their own cases instead.
 */
package com.alberia.hs.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.ui.main.WebViewAct;
import com.alberia.hs.utils.AppMarketUtil;
import com.alberia.hs.utils.CommonUtil;

/**
 * 关于我们
 */
public class AboutAct extends BaseAct implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_about);
        findViewById(R.id.company_item).setOnClickListener(this);
        findViewById(R.id.xieyi_item).setOnClickListener(this);
        findViewById(R.id.private_item).setOnClickListener(this);
        findViewById(R.id.score_item).setOnClickListener(this);
        findViewById(R.id.logout_item).setOnClickListener(this);
        TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        // The label gets a "v" prefix only when a version name comes back; when it is empty, the
        // layout's default text stays.
        String versionName = CommonUtil.getVersionName(this);
        if (!TextUtils.isEmpty(versionName)){
            tvVersion.setText("v" + versionName);
        }
    }


    @Override
    public void onClick(View view) {
        // Stays null for the score and logout rows, so the shared startActivity at the end runs
        // only for the web rows.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.company_item:
                intent = new Intent(this, WebViewAct.class);
                intent.putExtra("title", getString(R.string.about_company));
                intent.putExtra("url", HttpConstants.COMPANY_URL);
                break;
            case R.id.xieyi_item:
                intent = new Intent(this, WebViewAct.class);
                intent.putExtra("title", getString(R.string.me_xieyi_label));
                String userUrl;
                // The same CommonUtil.isFanTi check picks between two URL constants here and again
                // for the disclaimer row, so both pages follow one rule.
                if (CommonUtil.isFanTi(AboutAct.this)) {
                    userUrl = HttpConstants.USER_URL;
                } else {
                    userUrl = HttpConstants.USER_URL_F;
                }
                intent.putExtra("url", userUrl);
                break;
            case R.id.private_item:
                intent = new Intent(this, WebViewAct.class);
                intent.putExtra("title", getString(R.string.me_private_label));
                String disclaimerUrl;
                if (CommonUtil.isFanTi(AboutAct.this)) {
                    disclaimerUrl = HttpConstants.DISCLAIMER_URL;
                } else {
                    disclaimerUrl = HttpConstants.DISCLAIMER_URL_F;
                }
                intent.putExtra("url", disclaimerUrl);
                break;
            case R.id.score_item:
                // The market jump is left to AppMarketUtil, and no intent is built here.
                AppMarketUtil.INSTANCE.gotoMarket(this);
                break;
            case R.id.logout_item:
                //退出登入
                Intent intent1 = new Intent(this, LogoutMainAct2.class);
                startActivity(intent1);
                break;
        }
        // Only the rows that built an intent reach this point with a non-null value.
        if (intent != null) {
            startActivity(intent);
        }
    }
}
