/*
 * Runs a four-step calorie questionnaire inside one activity by swapping the texts, pickers and
 * button handlers of a single layout for each step. Step 1 sets the user's current weight, step 2
 * a weekly change rate, step 3 a target weight and step 4 an activity factor. Choosing the first
 * rate option on step 2 skips step 3 and keeps the target equal to the current weight. The answers
 * live in fields the steps share, so going back and forth keeps earlier choices. Completing step 4
 * stores the answers locally, then sends the updated profile to the server and leaves the screen
 * only when the server accepts it.
 */
package com.alberia.hs.ui.calorise;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.CommonDataUtil;
import com.alberia.hs.utils.FoodUtils;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.utils.UserUtil;
import com.alberia.hs.view.PickerView;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class CaloriesQuestionAct extends BaseAct {

    private final String TAG = "CaloriesQuestionAct";

    private TextView tvQuestion;
    private TextView tvChooseTitie;
    private TextView tvAnswer;
    private TextView tvLabel;
    private View oneLayer;
    private PickerView pvOne;
    private View doubleLayer;
    private PickerView pvLeft;
    private PickerView pvRight;
    private TextView tvShang;
    private TextView tvXia;

    private UserInfoEntity user;
    /**
     * Set when step 2's first option skips step 3, so the back button on step 4 returns to step 2
     * instead of step 3.
     */
    private boolean isJump3 = false;
    /**
     * Only the presence of the "from" extra is checked, not its value; it decides where the screen
     * goes after a successful save.
     */
    private boolean isFromIndex;    // 是不是从首页过来

    //活动系数
    private float AF = 1.2f;
    //目标值
    private float weekChange = 0.3f;
    /**
     * Shown as the preset on step 3 until the user picks a value. Step 2's first option overwrites
     * it with the current weight. The weekChange default of 0.3f matches question_page2_label4, so
     * step 2 preselects that option the first time it opens.
     */
    private float targetWeight = 60.5f;

    /**
     * The order matters: the views must be bound and the user loaded before showPage1 reads
     * user.weight. The loading dialog must also exist before doRequestNewOrEdit can run.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_calories_question);
        initView();

        Intent intent = getIntent();
        if (intent.hasExtra("from")) {
            isFromIndex = true;
        }

        loadDialogUtils = new LoadDialogUtils(this);
        user = UserUtil.getUser();
        showPage1();
    }

    /**
     * Binds the views shared by all four steps; it must run after setContentView or every lookup
     * would return null.
     */
    private void initView() {
        topbarView = findViewById(R.id.topbar);

        tvShang = findViewById(R.id.tv_shang);
        tvXia = findViewById(R.id.tv_xia);

        tvQuestion = findViewById(R.id.tv_question);
        tvAnswer = findViewById(R.id.tv_answer);
        tvLabel = findViewById(R.id.tv_label);
        tvChooseTitie = findViewById(R.id.tv_choose_title);
        oneLayer = findViewById(R.id.one_layer);
        pvOne = findViewById(R.id.pv_one);

        doubleLayer = findViewById(R.id.double_layer);
        pvLeft = findViewById(R.id.pv_left);
        pvRight = findViewById(R.id.pv_right);
    }


    /**
     * The back button is hidden here because there is no earlier step. The pickers are reset from
     * user.weight each time, so returning from step 2 shows the weight saved by this step's Next.
     */
    private void showPage1() {
        String page = String.format(getString(R.string.question_title), String.valueOf(1));
        topbarView.setTitle(page);
        tvQuestion.setText(getString(R.string.question_weight_label1));
        tvChooseTitie.setText(getString(R.string.question_weight_label2));
        tvAnswer.setText(String.format(getString(R.string.me_weight_unit), String.valueOf(user.weight)));
        tvLabel.setVisibility(View.GONE);
        oneLayer.setVisibility(View.GONE);
        doubleLayer.setVisibility(View.VISIBLE);
        tvShang.setVisibility(View.GONE);

        int leftSelect = 0;
        int rightSelect = 0;
        int leftValue = 60;
        int rightValue = 5;
        try {
            // The weight's text form is split at the dot, e.g. 72.4 gives "72" and "4", so
            // leftValue 72 and rightValue 4. If splitting or parsing fails, the defaults 60 and 5
            // are kept.
            String[] split = String.valueOf(user.weight).split("\\.");
            leftValue = Integer.parseInt(split[0]);
            rightValue = Integer.parseInt(split[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<String> leftDatas = new ArrayList<>();
        int temp = 0;
        // The list index of a value is value minus 30, e.g. 72 sits at index 42. A whole part
        // outside 30..200 leaves the left picker at index 0.
        for (int i = 30; i <= 200; i++) {
            leftDatas.add("" + i);
            if (leftValue == i) {
                leftSelect = temp;
            }
            temp++;
        }
        pvLeft.setData(leftDatas);
        pvLeft.setSelected(leftSelect);


        List<String> rightDatas = new ArrayList<>();
        // The index here equals the digit itself. A decimal part outside 0..9, e.g. from "72.45",
        // leaves the right picker at 0.
        for (int i = 0; i <= 9; i++) {
            rightDatas.add("" + i);
            if (rightValue == i) {
                rightSelect = i;
            }
        }
        pvRight.setData(rightDatas);
        pvRight.setSelected(rightSelect);

        tvXia.setText(getString(R.string.next));
        // Both pickers rebuild the answer text from the two current selections, so moving either
        // one updates the displayed weight.
        pvLeft.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int pos) {
                String answer = pvLeft.getCurrentSelected() + "." + pvRight.getCurrentSelected();
                String format = String.format(getString(R.string.me_weight_unit), answer);
                tvAnswer.setText(format);
            }
        });

        pvRight.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int pos) {
                String answer = pvLeft.getCurrentSelected() + "." + pvRight.getCurrentSelected();
                String format = String.format(getString(R.string.me_weight_unit), answer);
                tvAnswer.setText(format);
            }
        });


        // Joins the two selections into a decimal, e.g. "72" + "." + "4" gives 72.4f. This changes
        // only the in-memory user; it is written back after a successful server save on step 4.
        tvXia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String answer = pvLeft.getCurrentSelected() + "." + pvRight.getCurrentSelected();
                user.weight = Float.parseFloat(answer);
                showPage2();
            }
        });
    }


    /**
     * Picks the answer text that matches the stored weekChange. Exact float comparison works
     * because weekChange is only ever assigned these same literals. 0.0f, set by the first option,
     * falls through to question_page2_label3.
     */
    private void showPage2() {
        String page = String.format(getString(R.string.question_title), String.valueOf(2));
        topbarView.setTitle(page);
        tvQuestion.setText(getString(R.string.question_page2_label1));
        tvChooseTitie.setText(getString(R.string.question_page2_label2));
        if (weekChange == 0.3f) {
            tvAnswer.setText(getString(R.string.question_page2_label4));
        } else if (weekChange == 0.5f) {
            tvAnswer.setText(getString(R.string.question_page2_label5));
        } else if (weekChange == 0.7f) {
            tvAnswer.setText(getString(R.string.question_page2_label6));
        } else if (weekChange == 0.9f) {
            tvAnswer.setText(getString(R.string.question_page2_label7));
        } else {
            tvAnswer.setText(getString(R.string.question_page2_label3));
        }

        tvLabel.setVisibility(View.GONE);
        oneLayer.setVisibility(View.VISIBLE);
        doubleLayer.setVisibility(View.GONE);
        tvShang.setVisibility(View.VISIBLE);

        tvShang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage1();
            }
        });

        List<String> datas = new ArrayList<>();
        datas.add(getString(R.string.question_page2_label3));
        datas.add(getString(R.string.question_page2_label4));
        datas.add(getString(R.string.question_page2_label5));
        datas.add(getString(R.string.question_page2_label6));
        datas.add(getString(R.string.question_page2_label7));
        pvOne.setData(datas);
        // Preselects the picker by finding the displayed answer in the option list. This relies on
        // tvAnswer holding one of these five strings, which the branches above guarantee.
        pvOne.setSelected(datas.indexOf(tvAnswer.getText().toString()));
        pvOne.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int pos) {
                String s = datas.get(pos);
                tvAnswer.setText(s);
            }
        });
        tvXia.setText(getString(R.string.next));
        // The first option means no weekly change: the target becomes the current weight, the rate
        // becomes 0 and step 3 is skipped. The other four options map in order to rates of 0.3,
        // 0.5, 0.7 and 0.9.
        tvXia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String answer = pvOne.getCurrentSelected();
                tvAnswer.setText(answer);
                if (TextUtils.equals(answer, getString(R.string.question_page2_label3))) {
                    isJump3 = true;
                    targetWeight = user.weight;
                    weekChange = 0.0f;
                    showPage4();
                } else {
                    isJump3 = false;
                    if (TextUtils.equals(answer, getString(R.string.question_page2_label4))) {
                        weekChange = 0.3f;
                    } else if (TextUtils.equals(answer, getString(R.string.question_page2_label5))) {
                        weekChange = 0.5f;
                    } else if (TextUtils.equals(answer, getString(R.string.question_page2_label6))) {
                        weekChange = 0.7f;
                    } else if (TextUtils.equals(answer, getString(R.string.question_page2_label7))) {
                        weekChange = 0.9f;
                    }
                    showPage3();
                }
            }
        });
    }


    /**
     * Back always returns to step 2, since step 3 is reached only from there.
     */
    private void showPage3() {
        String page = String.format(getString(R.string.question_title), String.valueOf(3));
        topbarView.setTitle(page);
        tvQuestion.setText(getString(R.string.question_page3_label1));
        tvChooseTitie.setText(getString(R.string.question_page3_label2));
        tvAnswer.setText(String.format(getString(R.string.me_weight_unit), String.valueOf(targetWeight)));
        tvLabel.setVisibility(View.GONE);
        oneLayer.setVisibility(View.GONE);
        doubleLayer.setVisibility(View.VISIBLE);
        tvShang.setVisibility(View.VISIBLE);

        tvShang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage2();
            }
        });

        // Preselects the pickers at the stored targetWeight, which is the value shown above.
        int leftSelect = 0;
        // The cast truncates, e.g. 65.7 gives 65. Because temp is incremented before the
        // comparison, leftSelect ends up as value minus 30, here 35.
        int leftValue = (int) targetWeight;
        List<String> leftDatas = new ArrayList<>();
        int temp = 0;
        for (int i = 30; i <= 200; i++) {
            temp++;
            if (leftValue == i) {
                leftSelect = temp - 1;
            }
            leftDatas.add("" + i);
        }
        pvLeft.setData(leftDatas);
        pvLeft.setSelected(leftSelect);


        List<String> rightDatas = new ArrayList<>();
        for (int i = 0; i <= 9; i++) {
            rightDatas.add("" + i);
        }
        pvRight.setData(rightDatas);
        // Takes the first decimal digit, e.g. 65.7 * 10 = 657 rounds to 657, and 657 % 10 = 7.
        pvRight.setSelected(Math.round(targetWeight * 10) % 10);

        pvLeft.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int pos) {
                String answer = pvLeft.getCurrentSelected() + "." + pvRight.getCurrentSelected();
                String format = String.format(getString(R.string.me_weight_unit), answer);
                tvAnswer.setText(format);
            }
        });

        pvRight.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int pos) {
                String answer = pvLeft.getCurrentSelected() + "." + pvRight.getCurrentSelected();
                String format = String.format(getString(R.string.me_weight_unit), answer);
                tvAnswer.setText(format);
            }
        });

        tvXia.setText(getString(R.string.next));
        tvXia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target must be strictly lower than the current weight; otherwise a toast
                // shows the current weight and the user stays on this step. After step 2's first
                // option was chosen once, targetWeight equals the current weight, so its preset
                // must be lowered before Next goes on.
                String answer = pvLeft.getCurrentSelected() + "." + pvRight.getCurrentSelected();
                targetWeight = CommonDataUtil.parseFloatValue(answer);
                if (targetWeight >= user.weight) {
                    String format = String.format(getString(R.string.question_page3_label21), String.valueOf(user.weight));
                    AppToastUtil.showShortToast(CaloriesQuestionAct.this, format);
                } else {
                    showPage4();
                }
            }
        });
    }

    /**
     * The picker always starts at the first activity option with its description, but AF is not
     * reset here. The Complete handler reads AF again from the current selection, so the value
     * saved is the one on screen.
     */
    private void showPage4() {
        String page = String.format(getString(R.string.question_title), String.valueOf(4));
        topbarView.setTitle(page);
        tvQuestion.setText(getString(R.string.question_page4_label1));
        tvChooseTitie.setText(getString(R.string.question_page4_label2));
        tvAnswer.setText(getString(R.string.question_page4_label3));
        tvLabel.setText(getString(R.string.question_page4_label8));
        tvLabel.setVisibility(View.VISIBLE);
        oneLayer.setVisibility(View.VISIBLE);
        doubleLayer.setVisibility(View.GONE);
        tvShang.setVisibility(View.VISIBLE);

        // Returns to whichever step led here: step 2 when step 3 was skipped, otherwise step 3.
        tvShang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isJump3) {
                    showPage2();
                } else {
                    showPage3();
                }
            }
        });

        List<String> datas = new ArrayList<>();
        datas.add(getString(R.string.question_page4_label3));
        datas.add(getString(R.string.question_page4_label4));
        datas.add(getString(R.string.question_page4_label5));
        datas.add(getString(R.string.question_page4_label6));
        datas.add(getString(R.string.question_page4_label7));
        pvOne.setData(datas);
        pvOne.setSelected(0);
        // Each selection updates the description and the activity factor. The factors rise from
        // 1.2 for the first option to 1.9 for the fifth.
        pvOne.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int pos) {
                String answer = datas.get(pos);
                tvAnswer.setText(answer);
                if (TextUtils.equals(answer, getString(R.string.question_page4_label3))) {
                    tvLabel.setText(getString(R.string.question_page4_label8));
                    AF = 1.2f;
                } else if (TextUtils.equals(answer, getString(R.string.question_page4_label4))) {
                    tvLabel.setText(getString(R.string.question_page4_label9));
                    AF = 1.375f;
                } else if (TextUtils.equals(answer, getString(R.string.question_page4_label5))) {
                    tvLabel.setText(getString(R.string.question_page4_label10));
                    AF = 1.5f;
                } else if (TextUtils.equals(answer, getString(R.string.question_page4_label6))) {
                    tvLabel.setText(getString(R.string.question_page4_label11));
                    AF = 1.725f;
                } else if (TextUtils.equals(answer, getString(R.string.question_page4_label7))) {
                    tvLabel.setText(getString(R.string.question_page4_label12));
                    AF = 1.9f;
                }

            }
        });
        tvXia.setText(getString(R.string.complete));
        // Repeats the mapping from option to factor on the current selection, so AF is right even
        // if no selection event fired after the picker was preset to the first option.
        tvXia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String answer = pvOne.getCurrentSelected();
                tvAnswer.setText(answer);
                //活动强度
                if (TextUtils.equals(answer, getString(R.string.question_page4_label3))) {
                    tvLabel.setText(getString(R.string.question_page4_label8));
                    AF = 1.2f;
                } else if (TextUtils.equals(answer, getString(R.string.question_page4_label4))) {
                    tvLabel.setText(getString(R.string.question_page4_label9));
                    AF = 1.375f;
                } else if (TextUtils.equals(answer, getString(R.string.question_page4_label5))) {
                    tvLabel.setText(getString(R.string.question_page4_label10));
                    AF = 1.5f;
                } else if (TextUtils.equals(answer, getString(R.string.question_page4_label6))) {
                    tvLabel.setText(getString(R.string.question_page4_label11));
                    AF = 1.725f;
                } else if (TextUtils.equals(answer, getString(R.string.question_page4_label7))) {
                    tvLabel.setText(getString(R.string.question_page4_label12));
                    AF = 1.9f;
                }

                //保存后本地edit
                FoodUtils.saveQuestionEntity(AF, user.weight, targetWeight, weekChange);

                //保存后服务端edit
                doRequestNewOrEdit();
            }
        });
    }

    /**
     * Sends the profile fields with the weight from step 1 through an asynchronous PUT. The target
     * weight, rate and activity factor are not part of this request; they were stored locally just
     * before. The loading dialog opened here is closed in both callbacks.
     */
    private void doRequestNewOrEdit() {
        String general_birthday = UserUtil.formatBirthday(user.birthday);
        Map<String, Object> params = new HashMap<>();
        params.put("nickname", user.nickname);
        params.put("gender", user.gender);
        params.put("weight", user.weight);
        params.put("height", user.height);
        params.put("birthday", general_birthday);
        params.put("headportrait", user.headportrait);
        params.put( "isGravida", user.isGravida);       //是否怀孕
        params.put("dmType", user.dmType);              //糖尿病类型
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().putByAsyn(HttpConstants.USER_EDIT_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                try {
                    LogUtil.d(TAG, result);
                    loadDialogUtils.closeDialog();
                    JSONObject jsonObject = new JSONObject(result);
                    int ret = jsonObject.optInt("ret");
                    String errDesc = jsonObject.optString("errDesc");
                    // A ret of 200 means success; only then is the edited user saved locally. A
                    // caller that opened the screen without the "from" extra gets result code 1,
                    // while one with it is sent on to CaloriesTargetAct. The screen finishes in
                    // both cases.
                    if (ret == 200) {
                        UserUtil.saveUser(user);
                        if (isFromIndex) {
                            Intent intent = new Intent(CaloriesQuestionAct.this, CaloriesTargetAct.class);
                            startActivity(intent);
                        } else {
                            setResult(1, new Intent());
                        }
                        finish();
                    } else {
                        // On a server error the screen stays on step 4 with the answers kept, so
                        // Complete can be pressed again.
                        AppToastUtil.showShortToast(CaloriesQuestionAct.this, errDesc);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppToastUtil.showShortToast(CaloriesQuestionAct.this, getString(R.string.network_error));
                }
            }

            @Override
            public void onFailure(IOException e) {
                // A transport failure also keeps the user on step 4; the local save made before
                // the request is not undone.
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "doRequestNewOrEdit onFailure:" + e.toString());
                AppToastUtil.showShortToast(CaloriesQuestionAct.this, getString(R.string.network_error));
            }
        });
    }


}
