/*
 * Collects and submits a user's real name, ID or passport number, address, sex, birthday and
 * menstrual-cycle details. Picker popups and an ID-number text watcher fill in the read-only text
 * views, and the watcher derives birthday and sex from an 18-digit ID number. Period length and
 * cycle length are kept in SettingShareData under "cqday" and "cqzq" and are reloaded in onResume.
 * Confirming reads every view back, copies the values into the shared mApp.userInfo (or a new
 * UserInfo) and sends it as a JSON PUT; the screen closes only when the server reports success.
 */
package com.renmenia.android.mode.activity;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.content.JsonBody;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.renmenia.android.MyConstants;
import com.renmenia.android.R;
import com.renmenia.android.mode.base.BaseActivity;
import com.renmenia.android.mode.data.UserInfo;
import com.renmenia.android.mode.interfaces.ILeftButton;
import com.renmenia.android.mode.interfaces.WellCallBack;
import com.renmenia.android.mode.net.response.CommonResponse;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.utils.SettingShareData;
import com.renmenia.android.utils.ToastUtils;
import com.renmenia.android.view.ClearEditText;
import com.renmenia.android.view.DateSelectView;
import com.renmenia.android.view.OnceSelect;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * *完善资料
 *
 */
@EActivity(R.layout.activity_perfect_info)
public class PerfectInfoActivity extends BaseActivity implements
        ILeftButton {

    @ViewById
    TextView title_left, tvTitle;
    @ViewById
    RelativeLayout rlPerfect, rlPeriodDay, rlCycle,rlLastPeriod;
    @ViewById
    ClearEditText etNameValue, etIdCardValue, etAddressValue;
    @ViewById
    TextView tvIdCard, tvSexValue, tvBirthDayValue, tvAgeValue,
            tvLastPeriodValue, tvPeriodDayValue, tvCycleValue;
    /**
     * Passed in by the launching screen; nothing else in this class reads it.
     */
    @Extra
    String cellphone;

    /**
     * Passed to the ID-type picker together with idType.
     */
    String idTypeString = "idcard";
    /**
     * Starting selection handed to the sex picker; the picker's callback sets 2 for "女" and 1
     * otherwise.
     */
    int sex = 2;

    int userAge;
    String userBirthday;
    /**
     * 1 means a national ID number and 2 means a passport; only when it is 1 are the format check
     * and the birthday and sex derivation applied.
     */
    int idType = 1;

    LayoutInflater inflater = null;

    /**
     * Kept as fields so a second tap while a list is already showing can be ignored.
     */
    OnceSelect onSelectCQDay, onSelectCQhz;

    String ageNum, sexNum, ageNumYear, ageNumMonth, ageNumDay;
    /* 生日选择 */
    DateSelectView dateSelector,dateSelectorYC;
    /**
     * Shared by birthday parsing on confirm and by the default last-period date in onResume, so
     * both use yyyy-MM-dd.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    SettingShareData settingShareData=null;

    /**
     * Runs once the injected views are bound; the title view's id is passed to setTextFace, and
     * the pickers and ID watcher are prepared.
     */
    @AfterViews
    void initAfterViews() {
        ArrayList<Integer> idList = new ArrayList<Integer>();
        idList.add(tvTitle.getId());
        mApp.setTextFace(rlPerfect, idList);

        tvTitle.setText(getResources().getString(R.string.perfect_info));
        inflater = LayoutInflater.from(this);
        initWindow();
    }

    public void initWindow(){
        /* 上次月经时间选择 */
        dateSelectorYC = new DateSelectView(this, new WellCallBack() {

            @Override
            public void contentBack(String content) {
                tvLastPeriodValue.setText(content);
            }
        }, "取消", DateSelectView.Mode.Menses);

        /* 生日选择 */
        dateSelector = new DateSelectView(this, new WellCallBack() {

            @Override
            public void contentBack(String content) {
                tvBirthDayValue.setText(content);
                userBirthday = content;
            }
        }, "取消", DateSelectView.Mode.Birthday);

        // After this, every edit of the ID field runs the watcher below.
        etIdCardValue.addTextChangedListener(watcher);
    }

    @Click
    void title_left() {
        hideKeyboard();
        finish();
    }

    /**
     * Requires name, ID number and address to be non-blank after trimming; otherwise a "not
     * complete" toast is shown and nothing is sent.
     */
    @Click
    void btnConfirm() {
        if (!etNameValue.getText().toString().trim().equals("")
                && !etIdCardValue.getText().toString().trim().equals("")
                && !etAddressValue.getText().toString().trim().equals("")) {

            // For national IDs a bad format stops the submit and clears the field, so the user
            // retypes it.
            if (idType == 1) {
                if (!Kit.isIdCard(etIdCardValue.getText().toString().trim())) {
                    Log.e("error", "身份证格式有误");
                    ToastUtils.show(context, R.string.notice_idcard_form_error);
                    etIdCardValue.setText("");
                    return;
                }
            }

            String userName = etNameValue.getText().toString().trim();
            String tempId = tvIdCard.getText().toString().trim();
            int idCardCategory ;
            // The category comes from the label text, not from idType: "身份证号" gives 0 and any
            // other label gives 1.
            if ("身份证号".equals(tempId)) {
                idCardCategory = 0;
            } else {
                idCardCategory = 1;
            }

            String tempIdString = etIdCardValue.getText().toString()
                    .trim();
            String tempSex = tvSexValue.getText().toString().trim();
            String address = etAddressValue.getText().toString().trim();
            String tempbirthday = tvBirthDayValue.getText().toString()
                    .trim();
            // Stays null if the shown birthday text doesn't parse as yyyy-MM-dd; the stack trace
            // is printed and the null is sent.
            Long  formatBirthday = null;
            try {
                formatBirthday = dateFormat.parse(tempbirthday).getTime();
                Log.e("long",formatBirthday+" "+tempbirthday);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Removing the dashes turns the yyyy-MM-dd text into an eight-digit yyyyMMdd number,
            // which is stored as a long rather than as epoch milliseconds.
            Long tempLastPeriod = (long)Integer.parseInt(tvLastPeriodValue
                    .getText().toString().trim().replaceAll("-", ""));
            // Strips the "天" suffix, so "6天" becomes 6; the cycle length on the next line is read
            // the same way.
            int tempMensesDuration = Integer.parseInt(tvPeriodDayValue
                    .getText().toString().trim().replaceAll("天", ""));
            int tempMensesPeriod = Integer.parseInt(tvCycleValue
                    .getText().toString().trim().replaceAll("天", ""));
            // Here "女" maps to "1" and anything else to "2".
            String userSex;
            if ("女".equals(tempSex)) {
                userSex ="1";
            } else {
                userSex ="2";
            }


            // Reusing mApp.userInfo means the edits are applied to the app-wide object before the
            // server has answered.
            UserInfo userInfo;
            if(mApp.userInfo==null){
                userInfo =new UserInfo();
            }else {
                userInfo=mApp.userInfo;
            }
            userInfo.userRealname=userName;
            userInfo.idCardCategory=idCardCategory;
            userInfo.idCard=tempIdString;
            userInfo.userSex=userSex;
            userInfo.birthday=formatBirthday;
            userInfo.address=address;

            userInfo.lastMensesDate=tempLastPeriod;
            userInfo.mensesDuration=tempMensesDuration;
            userInfo.mensesPeriod=tempMensesPeriod;

            // The username and encrypted password come from the existing user info and are placed
            // in the query string; lang is taken from MyConstants.
            String url=MyConstants.BASE_URL+String.format("/users/%s?lang=%s&pwd=%s",userInfo.username,MyConstants.Lang,userInfo.encryptedPassword);
            Request request=new Request(url);
            request.setHttpBody(new JsonBody(userInfo));
            request.setMethod(HttpMethod.Put);

            Kit.logRequest(url);

            // Results come back through the handler: a failure shows a no-network toast, and a
            // success with isSuccess false shows the server's user-facing message.
            mApp.httpHelper.execute(request, new HttpModelHandler<CommonResponse>() {
                @Override
                protected void onFailure(HttpException e, Response rsp) {
                    Log.e("【Login】", "exception: " + e);
                    ToastUtils.show(context, R.string.error_no_network);
                }

                @Override
                protected void onSuccess(CommonResponse response, Response rsp) {
                    Kit.logResponse(rsp.getString());
                    if(response.isSuccess()){
                        Log.e("【Login】", "isSuccess");
                        finish();
                    }else{
                        ToastUtils.show(context, response.errorMsgForUser);
                    }
                }

            });
        }else{
            ToastUtils.show(context,
                    R.string.notice_info_not_complete);
        }


    }

    /**
     * The right-hand button gets a click listener whose body is empty, so tapping it does nothing.
     */
    @Override
    public void inVokeLeft(final TextView left, final TextView right) {
        right.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });
    }

    /**
     * Dims the window, then shows a sex picker whose choice also shows or hides the three
     * menstrual rows.
     */
    @Click
    void rlUserSex() {
        Kit.setWindowAlpha(this, 0.4f);
        OnceSelect onSelect = new OnceSelect(this, new WellCallBack() {

            @Override
            public void contentBack(String content) {
                if ("女".equals(content)) {
                    sex = 2;
                    rlLastPeriod.setVisibility(View.VISIBLE);
                    rlPeriodDay.setVisibility(View.VISIBLE);
                    rlCycle.setVisibility(View.VISIBLE);
                } else {
                    sex = 1;
                    rlLastPeriod.setVisibility(View.GONE);
                    rlPeriodDay.setVisibility(View.GONE);
                    rlCycle.setVisibility(View.GONE);

                }
                tvSexValue.setText(content);

            }
        },sex);


        onSelect.showAtLocation(inflater.inflate(
                R.layout.activity_modify_perinfo, null), Gravity.BOTTOM, 0, 0);
    }

    /**
     * A type change always clears the number field and swaps its hint, so a passport number can't
     * slip past the ID-card checks and the reverse.
     */
    @Click
    void rlIdCardValue() {
        Kit.setWindowAlpha(this, 0.4f);
        OnceSelect onSelect;
        onSelect = new OnceSelect(this, new WellCallBack() {
            @Override
            public void contentBack(String content) {
                String hintStr;
                if ("身份证号".equals(content)) {
                    idType = 1;
                    hintStr = "输入身份证号码";
                } else {
                    idType = 2;
                    hintStr = "输入护照号码";
                }
                tvIdCard.setText(content);
                etIdCardValue.setText("");
                etIdCardValue.setHint(hintStr);
            }
        },idType,idTypeString);
        onSelect.showAtLocation(inflater.inflate(
                R.layout.activity_modify_perinfo, null), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Only opens the birthday picker if it isn't already showing, after hiding the keyboard.
     */
    @Click
    void rlUserBirthDay() {
        if (!dateSelector.isShowing()) {
            hideSoftInput();
            dateSelector.showAtLocation(getWindow()
                    .getDecorView().getRootView(), Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Hides the keyboard, then opens the last-period picker unless it is already showing.
     */
    @Click
    void rlLastPeriod() {
        hideSoftInput();
        if (!dateSelectorYC.isShowing()) {
            dateSelectorYC.showAtLocation(getWindow()
                    .getDecorView().getRootView(), Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Offers 1 to 15 days; the stored choice, default "6天", has its last character dropped and is
     * parsed to pick the starting entry.
     */
    @Click
    void rlPeriodDay() {
        hideSoftInput();
        if (onSelectCQDay != null && onSelectCQDay.isShowing()) {
            return;
        }
        String saved = SettingShareData.getInstance(mApp).getKeyValueString("cqday", "6天");
        // Assumes the saved value ends with a single suffix character, as values written by this
        // picker do.
        int index=Integer.valueOf(saved.substring(0,saved.length() - 1));
        String[] days = new String[15];
        for (int i = 0; i < days.length; i++) {
            days[i] = (i + 1) + "天";
        }
        Kit.setWindowAlpha(this, 0.4f);
        onSelectCQDay = new OnceSelect(this, new WellCallBack() {
            @Override
            public void contentBack(String content) {
                tvPeriodDayValue.setText(content);
                // Each choice is saved at once, so onResume and later visits show it.
                SettingShareData.getInstance(mApp).setKeyValue("cqday", content);
            }
        }, days,index);
        onSelectCQDay.showAtLocation(inflater.inflate(
                R.layout.activity_modify_perinfo, null), Gravity.BOTTOM, 0, 0);
    }

    @Click
    void rlCycle() {
        hideSoftInput();
        if (onSelectCQhz != null&&onSelectCQhz.isShowing()) {
            return;
        }
        // 76 entries labelled 15 to 90 days, since entry i shows i + 15.
        String[] days = new String[76];
        String saved = SettingShareData.getInstance(mApp).getKeyValueString("cqzq", "28天");
        // The default "28天" parses to 28, and 14 is subtracted before it is passed as the index,
        // offsetting a list that starts at 15 rather than at 1.
        int index=Integer.valueOf(saved.substring(0,saved.length()-1));
        for (int i = 0; i < days.length; i++) {
            days[i] = (i + 15) + "天";
        }
        Kit.setWindowAlpha(this, 0.4f);
        onSelectCQhz = new OnceSelect(this, new WellCallBack() {
            @Override
            public void contentBack(String content) {
                tvCycleValue.setText(content);
                SettingShareData.getInstance(mApp).setKeyValue("cqzq", content);
            }
        }, days,index-14);
        onSelectCQhz.showAtLocation(inflater.inflate(
                R.layout.activity_modify_perinfo, null), Gravity.BOTTOM, 0,0);
    }

    /**
     * Refreshes the three cycle fields from stored settings each time the screen returns,
     * overwriting unconfirmed on-screen choices.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        settingShareData=SettingShareData.getInstance(this);
        tvPeriodDayValue.setText(settingShareData.getKeyValueString("cqday", "6天"));
        tvCycleValue.setText(settingShareData.getKeyValueString("cqzq", "28天"));
        // When "ycsdate" is absent, today's date in yyyy-MM-dd is shown.
        tvLastPeriodValue.setText(settingShareData.getKeyValueString("ycsdate", dateFormat.format(new Date()))
                );
    }

    /**
     * For national IDs it acts only once the field holds exactly 18 characters; shorter input just
     * logs a warning.
     */
    private TextWatcher watcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (idType == 1) {
                String hintStr;
                if (etIdCardValue.getText().length() == 18) {
                    if (Kit.isIdCard(etIdCardValue.getText().toString()
                            .trim())) {
                        // Reads the birth date from characters 6 to 13 of the 18-character number:
                        // year from 6 to 9, month 10 to 11 and day 12 to 13, joined with dashes.
                        tvBirthDayValue.setText(etIdCardValue.getText().toString()
                                .trim().substring(6, 10)
                                + "-"
                                + etIdCardValue.getText().toString().trim()
                                .substring(10, 12)
                                + "-"
                                + etIdCardValue.getText().toString().trim()
                                .substring(12, 14));

                        // Sets the sex label and row visibility the same way the sex picker does,
                        // but leaves the sex field unchanged.
                        if (Kit.isFemale(etIdCardValue.getText().toString().trim())) {
                            hintStr = "女";
                            tvSexValue.setText(hintStr);
                            rlLastPeriod.setVisibility(View.VISIBLE);
                            rlPeriodDay.setVisibility(View.VISIBLE);
                            rlCycle.setVisibility(View.VISIBLE);

                        } else {
                            hintStr = "男";
                            tvSexValue.setText(hintStr);
                            rlLastPeriod.setVisibility(View.GONE);
                            rlPeriodDay.setVisibility(View.GONE);
                            rlCycle.setVisibility(View.GONE);

                        }

                    } else {
                        Log.e("error", "身份证格式有误");
                        ToastUtils.show(context, R.string.notice_idcard_form_error);

                        // Clearing the field fires the watcher again; with zero characters it goes
                        // down the warning branch. The birthday text is then reset to the 1970
                        // default.
                        etIdCardValue.setText("");

                        tvBirthDayValue.setText("1970-01-01");
                    }
                } else {
                    Log.w("warn", "身份证尚未填写完整");

                }
            }

        }

    };

    /**
     * Uses the name field's window token to hide the soft keyboard for the whole window.
     */
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etNameValue.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
