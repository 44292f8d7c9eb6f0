/*
 * Shows five face images for a rating and, when one of the two worst faces is picked, a two-page
 * pager of body-part labels that can be toggled on and off. A face click goes through onClick to
 * setSelect, which repaints all five faces, shows or hides the part layer and, for the two bad
 * faces, replays a JSON list of part codes through showFaceReason. A part click goes through
 * badClick to badViewClick, which keeps each label's Boolean tag, its top drawable and selectBad
 * in step. getSelectFace and getSelectReason expose the result, and setSelect does not clear parts
 * already chosen.
 */
package com.alberia.hs.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alberia.hs.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FaceChooseView extends LinearLayout implements View.OnClickListener {
    private ImageView ivVeryBad;
    private ImageView ivBad;
    private ImageView ivNormal;
    private ImageView ivGood;
    private ImageView ivVeryGood;
    /**
     * The pager holds the two prebuilt part pages, and point1 and point2 are its page dots,
     * recoloured by the page listener set in initView.
     */
    private DynamicHeightViewPager vpBad;
    private View point1;
    private View point2;
    /**
     * Visible only for FACE_VERY_BAD and FACE_BAD, and hidden for the other three faces.
     */
    private View badLayer;

    /**
     * Each part label's tag holds a Boolean that is true while the part is chosen; badClick casts
     * it directly, so initView sets every tag to false before attaching the listener.
     */
    private TextView tvBreath;
    private TextView tvHeart;
    private TextView tvKnee;
    private TextView tvAdbomen;
    private TextView tvFeet;
    private TextView tvThigh;

    private TextView tvXiaotui;


    /**
     * 当前选择的是哪张脸的标示
     */
    private int selectFace = FACE_NORMAL;

    /**
     * 选择的不舒服的部位
     */
    private List<String> selectBad = new ArrayList<>();

    /**
     * The two inflated part pages; the adapter serves these same instances rather than creating
     * new ones.
     */
    private List<View> badViews = new ArrayList<>();
    private ImagePagerAdapter adapter;

    /**
     * 心脏
     */
    public static final String BAD_TYPE_HEART = "2";
    /**
     * 呼吸
     */
    public static final String BAD_TYPE_BREATH = "1";
    /**
     * 膝关节
     */
    public static final String BAD_TYPE_KNEE = "3";
    /**
     * 腹部
     */
    public static final String BAD_TYPE_ADBOMEN = "4";
    /**
     * 脚部
     */
    public static final String BAD_TYPE_FEET = "5";
    /**
     * 大腿
     */
    public static final String BAD_TYPE_THIGH = "6";
    /**
     * 小腿
     */
    public static final String BAD_TYPE_XIAOTUI = "7";


    /**
     * 非常糟糕
     */
    public static final int FACE_VERY_BAD = 0;
    /**
     * 糟糕
     */
    public static final int FACE_BAD = 1;
    /**
     * 一般
     */
    public static final int FACE_NORMAL = 2;
    /**
     * 很好
     */
    public static final int FACE_GOOD = 3;
    /**
     * 非常好
     */
    public static final int FACE_VERY_GOOD = 4;

    private LinearLayout mainLayer;

    /**
     * 部位选择的点击事件
     */
    private View.OnClickListener badClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the part's current state and is passed on so badViewClick flips it; for
            // example, tvBreath with tag false becomes chosen and "1" is added to selectBad.
            boolean select = (boolean) v.getTag();
            // A view whose id is not listed here is ignored.
            switch (v.getId()) {
                case R.id.tv_breath:
                    badViewClick(tvBreath, R.drawable.huxi, R.drawable.huxi2, BAD_TYPE_BREATH, select);
                    break;
                case R.id.tv_heart:
                    badViewClick(tvHeart, R.drawable.xinzang, R.drawable.xinzang2, BAD_TYPE_HEART, select);
                    break;
                case R.id.tv_knee:
                    badViewClick(tvKnee, R.drawable.xigai, R.drawable.xigai2, BAD_TYPE_KNEE, select);
                    break;
                case R.id.tv_adbomen:
                    badViewClick(tvAdbomen, R.drawable.fubu, R.drawable.fubu2, BAD_TYPE_ADBOMEN, select);
                    break;
                case R.id.tv_feet:
                    badViewClick(tvFeet, R.drawable.jiaobu, R.drawable.jiaobu2, BAD_TYPE_FEET, select);
                    break;
                case R.id.tv_thigh:
                    badViewClick(tvThigh, R.drawable.datui, R.drawable.datui2, BAD_TYPE_THIGH, select);
                    break;
                case R.id.tv_xiaotui:
                    badViewClick(tvXiaotui, R.drawable.xiaotui, R.drawable.xiaotui2, BAD_TYPE_XIAOTUI, select);
                    break;
            }
        }
    };

    public FaceChooseView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public FaceChooseView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FaceChooseView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with this as the root attaches the layout as children of this view, so the
        // lookups below search inside it.
        View v = LayoutInflater.from(context).inflate(R.layout.v_run_record_face, this);
        mainLayer = ((LinearLayout) v.findViewById(R.id.main_layer));
        ivVeryBad = (ImageView) v.findViewById(R.id.iv_very_bad);
        ivVeryBad.setOnClickListener(this);
        ivBad = (ImageView) v.findViewById(R.id.iv_bad);
        ivBad.setOnClickListener(this);
        ivNormal = (ImageView) v.findViewById(R.id.iv_normal);
        ivNormal.setOnClickListener(this);
        ivGood = (ImageView) v.findViewById(R.id.iv_good);
        ivGood.setOnClickListener(this);
        ivVeryGood = (ImageView) v.findViewById(R.id.iv_very_good);
        ivVeryGood.setOnClickListener(this);
        badLayer = v.findViewById(R.id.bad_layer);
        vpBad = (DynamicHeightViewPager) v.findViewById(R.id.vp_pager);
        point1 = v.findViewById(R.id.point1);
        point2 = v.findViewById(R.id.point2);

        // Page views are inflated with no parent and stay detached until the adapter adds them to
        // the pager.
        View vpView1 = LayoutInflater.from(context).inflate(R.layout.v_bad_page_1, null);
        tvBreath = (TextView) vpView1.findViewById(R.id.tv_breath);
        tvBreath.setTag(false);
        tvBreath.setOnClickListener(badClick);
        tvHeart = (TextView) vpView1.findViewById(R.id.tv_heart);
        tvHeart.setTag(false);
        tvHeart.setOnClickListener(badClick);
        tvKnee = (TextView) vpView1.findViewById(R.id.tv_knee);
        tvKnee.setTag(false);
        tvKnee.setOnClickListener(badClick);
        tvAdbomen = (TextView) vpView1.findViewById(R.id.tv_adbomen);
        tvAdbomen.setTag(false);
        tvAdbomen.setOnClickListener(badClick);
        tvFeet = (TextView) vpView1.findViewById(R.id.tv_feet);
        tvFeet.setTag(false);
        tvFeet.setOnClickListener(badClick);
        tvThigh = (TextView) vpView1.findViewById(R.id.tv_thigh);
        tvThigh.setTag(false);
        tvThigh.setOnClickListener(badClick);
        badViews.add(vpView1);

        View vpView2 = LayoutInflater.from(context).inflate(R.layout.v_bad_page_2, null);
        tvXiaotui = (TextView) vpView2.findViewById(R.id.tv_xiaotui);
        tvXiaotui.setTag(false);
        tvXiaotui.setOnClickListener(badClick);
        badViews.add(vpView2);

        adapter = new ImagePagerAdapter(badViews);
        vpBad.setAdapter(adapter);

        vpBad.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Any position other than 0 lights point2; with two pages, that means page 1.
                if (position == 0) {
                    point1.setBackgroundResource(R.drawable.round_green);
                    point2.setBackgroundResource(R.drawable.round_gray);
                } else {
                    point1.setBackgroundResource(R.drawable.round_gray);
                    point2.setBackgroundResource(R.drawable.round_green);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Runs last because setSelect touches the face images and badLayer, which must already be
        // found; the empty reason means no parts are replayed.
        setSelect(FACE_NORMAL, "");
    }

    /**
     * 设置当前哪张脸被选择
     */
    public void setSelect(int select, String reason) {
        selectFace = select;
        // Each branch shows the chosen face with its plain drawable and the other four with their
        // "2" variants.
        switch (select) {
            case FACE_VERY_BAD:
                badLayer.setVisibility(VISIBLE);
                ivVeryBad.setImageResource(R.drawable.hencha);
                ivBad.setImageResource(R.drawable.buhao2);
                ivNormal.setImageResource(R.drawable.yiban2);
                ivGood.setImageResource(R.drawable.henhao2);
                ivVeryGood.setImageResource(R.drawable.great2);
                // Only the two bad faces replay the given reason, since only they show the part
                // layer.
                showFaceReason(reason);
                break;
            case FACE_BAD:
                badLayer.setVisibility(VISIBLE);
                ivVeryBad.setImageResource(R.drawable.hencha2);
                ivBad.setImageResource(R.drawable.buhao);
                ivNormal.setImageResource(R.drawable.yiban2);
                ivGood.setImageResource(R.drawable.henhao2);
                ivVeryGood.setImageResource(R.drawable.great2);
                showFaceReason(reason);
                break;
            case FACE_NORMAL:
                // Hiding the layer leaves selectBad and the label tags untouched, so
                // getSelectReason still returns parts chosen under an earlier bad face.
                badLayer.setVisibility(GONE);
                ivVeryBad.setImageResource(R.drawable.hencha2);
                ivBad.setImageResource(R.drawable.buhao2);
                ivNormal.setImageResource(R.drawable.yiban);
                ivGood.setImageResource(R.drawable.henhao2);
                ivVeryGood.setImageResource(R.drawable.great2);
                break;
            case FACE_GOOD:
                badLayer.setVisibility(GONE);
                ivVeryBad.setImageResource(R.drawable.hencha2);
                ivBad.setImageResource(R.drawable.buhao2);
                ivNormal.setImageResource(R.drawable.yiban2);
                ivGood.setImageResource(R.drawable.henhao);
                ivVeryGood.setImageResource(R.drawable.great2);
                break;
            case FACE_VERY_GOOD:
                badLayer.setVisibility(GONE);
                ivVeryBad.setImageResource(R.drawable.hencha2);
                ivBad.setImageResource(R.drawable.buhao2);
                ivNormal.setImageResource(R.drawable.yiban2);
                ivGood.setImageResource(R.drawable.henhao2);
                ivVeryGood.setImageResource(R.drawable.great);
                break;
        }
    }

    /**
     * 通过原因回显之前选择的部位
     */
    private void showFaceReason(String reason) {
        if (!TextUtils.isEmpty(reason)) {
            // The reason is parsed as a JSON array of code strings; for example, ["1","5"]
            // switches on the breath and feet labels.
            List<String> list = this.getListFromSP(reason, new TypeToken<List<String>>() {
            }.getType());
            for (String type : list) {
                if (TextUtils.equals(type, BAD_TYPE_BREATH)) {
                    // Passing false always switches a part on; a code already in selectBad is not
                    // appended again, so replaying the same list twice leaves no duplicates.
                    badViewClick(tvBreath, R.drawable.huxi, R.drawable.huxi2, BAD_TYPE_BREATH, false);
                }
                if (TextUtils.equals(type, BAD_TYPE_HEART)) {
                    badViewClick(tvHeart, R.drawable.xinzang, R.drawable.xinzang2, BAD_TYPE_HEART, false);
                }
                if (TextUtils.equals(type, BAD_TYPE_ADBOMEN)) {
                    badViewClick(tvAdbomen, R.drawable.fubu, R.drawable.fubu2, BAD_TYPE_ADBOMEN, false);
                }
                if (TextUtils.equals(type, BAD_TYPE_FEET)) {
                    badViewClick(tvFeet, R.drawable.jiaobu, R.drawable.jiaobu2, BAD_TYPE_FEET, false);
                }
                if (TextUtils.equals(type, BAD_TYPE_KNEE)) {
                    badViewClick(tvKnee, R.drawable.xigai, R.drawable.xigai2, BAD_TYPE_KNEE, false);
                }
                if (TextUtils.equals(type, BAD_TYPE_THIGH)) {
                    badViewClick(tvThigh, R.drawable.datui, R.drawable.datui2, BAD_TYPE_THIGH, false);
                }
                if (TextUtils.equals(type, BAD_TYPE_XIAOTUI)) {
                    badViewClick(tvXiaotui, R.drawable.xiaotui, R.drawable.xiaotui2, BAD_TYPE_XIAOTUI, false);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every face click passes an empty reason, so nothing is replayed and earlier part choices
        // remain as they are.
        switch (v.getId()) {
            case R.id.iv_very_bad:
                setSelect(FACE_VERY_BAD, "");
                break;
            case R.id.iv_bad:
                setSelect(FACE_BAD, "");
                break;
            case R.id.iv_normal:
                setSelect(FACE_NORMAL, "");
                break;
            case R.id.iv_good:
                setSelect(FACE_GOOD, "");
                break;
            case R.id.iv_very_good:
                setSelect(FACE_VERY_GOOD, "");
                break;
        }
    }

    /**
     * 过滤部位的点击事件
     */
    private void badViewClick(TextView view, int geyDrawable, int liangDrawable, String type, boolean select) {
        // select is the part's current state. true switches it off: liangDrawable is shown, the
        // tag becomes false and the code is dropped. false switches it on: geyDrawable is shown,
        // the tag becomes true and the code is appended unless it is already present.
        if (select) {//不舒服
            setBadViewDrawable(view, liangDrawable);
            view.setTag(false);
            if (selectBad.contains(type)) {
                selectBad.remove(type);
            }
        } else {
            setBadViewDrawable(view, geyDrawable);
            view.setTag(true);
            if (!selectBad.contains(type)) {
                selectBad.add(type);
            }
        }
    }

    /**
     * 设置图片
     */
    private void setBadViewDrawable(TextView view, int res) {
        // The drawable is looked up by resource id through this view's context.
        Drawable drawable = getContext().getResources().getDrawable(res);
        if(drawable != null && view != null){
            // setCompoundDrawables draws at the drawable's current bounds, so they are set to its
            // minimum size first; without this the image would have zero size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            // Puts the image above the text and sets the left, right and bottom drawables to none.
            view.setCompoundDrawables(null, drawable, null, null);
        }
    }

    /**
     * Serves a fixed list of prebuilt views, so the page count is the list size (two here) and
     * pages are never recreated.
     */
    class ImagePagerAdapter extends PagerAdapter {
        private List<View> views;

        public ImagePagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key.
            return view == object;
        }
    }

    /**
     * Returns null for an empty string; otherwise returns whatever Gson builds for the given type.
     */
    private <T> List<T> getListFromSP(String jsonStr, Type type) {
        Gson gson = new Gson();
        List<T> list = null;
        if (!TextUtils.isEmpty(jsonStr)) {
            list = gson.fromJson(jsonStr, type);
        }
        return list;
    }

    public int getSelectFace() {
        return selectFace;
    }

    /**
     * Returns the field itself, so later part clicks also change the list the caller holds.
     */
    public List<String> getSelectReason() {
        return selectBad;
    }
}
