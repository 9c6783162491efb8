/*
 * Edits one field of the user's profile, chosen by the sign extra: 1 name, 2 age, 3 sex, 4
 * address, 5 the cqday setting and 6 the cqzq setting. display shows only the row for that sign
 * and fills it from value or from SettingShareData, and title_right dispatches on the same sign.
 * Modes 1 to 4 write into the shared user record and send it with changeInfo, closing on success.
 * Modes 5 and 6 save each picker choice at once, so the button only closes the screen.
 */
package com.renmenia.android.mode.activity;

import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.content.JsonBody;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.renmenia.android.MyApplication;
import com.renmenia.android.MyConstants;
import com.renmenia.android.R;
import com.renmenia.android.mode.base.BaseActivity;
import com.renmenia.android.mode.data.UserInfo;
import com.renmenia.android.mode.interfaces.WellCallBack;
import com.renmenia.android.mode.net.response.CommonResponse;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.utils.SettingShareData;
import com.renmenia.android.view.ClearEditText;
import com.renmenia.android.view.OnceSelect;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * 修改个人资料页面
 *
 */
@EActivity(R.layout.activity_modify_perinfo)
public class ModifyPersonInfoActivity extends BaseActivity {

	@Extra
	String title;
	@Extra
	String value;
	@Extra
	int sign;
	@ViewById
	LinearLayout llModifyPersonInfo, llModifySex;
	@ViewById
	TextView tvTitle, title_right, tvAgeValues, tvcqValues, tvzqValues;
	@ViewById
	ClearEditText etModifyName, etModifyAddress;
	@ViewById
	RelativeLayout rlModifyName, rlModifyAge, rlModifyAddress, rlCqDays, rlYczQ;
	@ViewById
	ImageView ivSexMale, ivSexFemale;

	LayoutInflater inflater;

	int userAge;

	/**
	 * Holds the server code for the chosen sex. It stays "1" when value is neither of the two
	 * labels, because display then selects nothing.
	 */
	String userSex = "1";//用户性别  1：女  2：男

	/**
	 * Refers to the same object as mApp.userInfo, so the modify methods change the shared record
	 * before the request is sent, whatever its outcome.
	 */
	UserInfo userInfo;

	@AfterViews
	void initAfterViews() {
		userInfo = mApp.userInfo;
		ArrayList<Integer> idList = new ArrayList<Integer>();
		idList.add(tvTitle.getId());
		mApp.setTextFace(llModifyPersonInfo, idList);
		tvTitle.setText(title);
		title_right.setVisibility(View.VISIBLE);
		title_right.setText(getResources().getString(R.string.complete));
		display();
		inflater = LayoutInflater.from(this);
	}

	private void display() {
		switch (sign) {
			case 1:
				rlModifyName.setVisibility(View.VISIBLE);
				etModifyName.setText(value);
				break;
			case 2:
				rlModifyAge.setVisibility(View.VISIBLE);
				tvAgeValues.setText(value);
				if (!TextUtils.isEmpty(value)) {
					try {
						// Drops the last character (the unit) and subtracts 12, so "30岁" gives 18.
						// The same offset is used in rlModifyAge's callback. Empty or unparsable
						// values fall back to 0.
						userAge = Integer.parseInt(value.substring(0, value.length() - 1)) - 12;
					} catch (Exception e) {
						e.printStackTrace();
						userAge = 0;
					}
				} else {
					userAge = 0;
				}
				break;
			case 3:
				llModifySex.setVisibility(View.VISIBLE);
				if ("女".equals(value)) {
					selectFemale();
				} else if ("男".equals(value)) {
					selectMale();
				}
				break;
			case 4:
				rlModifyAddress.setVisibility(View.VISIBLE);
				etModifyAddress.setText(value);
				break;
			case 5://天数设置（cqday）
				rlCqDays.setVisibility(View.VISIBLE);
				tvcqValues.setText(SettingShareData.getInstance(mApp).getKeyValueString("cqday", "6天"));
				break;

			case 6://周期设置（cqzq）
				tvzqValues.setText(SettingShareData.getInstance(mApp).getKeyValueString("cqzq", "28天"));
				rlYczQ.setVisibility(View.VISIBLE);
				break;

			default:
				break;
		}
	}

	@Click
	void title_left() {
		hideKeyboard();    // 隐藏键盘
		finish();
	}

	@Click
	void rlModifyAge() {
		Kit.setWindowAlpha(this, 0.4f);
		OnceSelect onSelect = new OnceSelect(this,new WellCallBack() {
			@Override
			public void contentBack(String content) {
				tvAgeValues.setText(content);
				// Same conversion as display, so userAge is the value handed to OnceSelect the
				// next time the row is tapped.
				userAge = Integer.parseInt(content.substring(0, content.length() - 1)) - 12;
			}
		}, 87, "岁", userAge);
		onSelect.showAtLocation(inflater.inflate(R.layout.activity_modify_perinfo, null), Gravity.BOTTOM, 0, 0);
	}

	@Click
	void rlMale() {
		selectMale();
	}

	private void selectMale() {
		// Shows the male tick and hides the female one. The checks skip a call when a view already
		// has the wanted visibility.
		if (ivSexMale.getVisibility() != View.VISIBLE) {
			ivSexMale.setVisibility(View.VISIBLE);
		}
		if (ivSexFemale.getVisibility() == View.VISIBLE) {
			ivSexFemale.setVisibility(View.INVISIBLE);
		}
		userSex = "2";
	}

	@Click
	void rlFemale() {
		selectFemale();
	}

	private void selectFemale() {
		if (ivSexFemale.getVisibility() != View.VISIBLE) {
			ivSexFemale.setVisibility(View.VISIBLE);
		}
		if (ivSexMale.getVisibility() == View.VISIBLE) {
			ivSexMale.setVisibility(View.INVISIBLE);
		}
		userSex = "1";
	}

	@Click
	void title_right() {
		switch (sign) {
			case 1:
				modifyUserName();
				break;

			case 2:
				modifyUserAge();
				break;
			case 3:
				modifyUserSex();
				break;
			case 4:
				modifyUserAddress();
				break;
			case 5:
				finish();
				break;
			case 6:
				finish();
				break;
			default:
				break;
		}
	}

	@Click
	public void rlCqDays() {
		String saved = SettingShareData.getInstance(mApp).getKeyValueString("cqday", "6天");
		// Parses the saved number without its trailing unit, so "6天" gives 6.
		int index = Integer.valueOf(saved.substring(0, saved.length() - 1));
		// Offers 1天 to 15天. Value n sits at position n-1, so the index passed is the position plus
		// one, the same convention rlYczQ uses.
		String[] days = new String[15];
		for (int i = 0; i < days.length; i++) {
			days[i] = (i + 1) + "天";
		}

		Kit.setWindowAlpha(this, 0.4f);
		OnceSelect onSelect = new OnceSelect(this,new WellCallBack() {
			@Override
			public void contentBack(String content) {
				tvcqValues.setText(content);
				// Saved as soon as it is picked, which is why the complete button only finishes in
				// this mode.
				SettingShareData.getInstance(mApp).setKeyValue("cqday", content);
			}
		}, days, index);
		onSelect.showAtLocation(inflater.inflate(R.layout.activity_modify_perinfo, null), Gravity.BOTTOM, 0, 0);
	}

	@Click
	public void rlYczQ() {
		String saved = SettingShareData.getInstance(mApp).getKeyValueString("cqzq", "28天");
		int index = Integer.valueOf(saved.substring(0, saved.length() - 1));

		// Offers 15天 to 90天. Value n sits at position n-15, so passing n-14 gives the position
		// plus one, as in rlCqDays: "28天" is at position 13 and 14 is passed.
		String[] days = new String[76];
		for (int i = 0; i < days.length; i++) {
			days[i] = (i + 15) + "天";
		}

		Kit.setWindowAlpha(this, 0.4f);
		OnceSelect onSelect = new OnceSelect(this,new WellCallBack() {
			@Override
			public void contentBack(String content) {
				tvzqValues.setText(content);
				SettingShareData.getInstance(mApp).setKeyValue("cqzq", content);
			}
		}, days, index - 14);
		onSelect.showAtLocation(inflater.inflate(R.layout.activity_modify_perinfo, null), Gravity.BOTTOM, 0, 0);
	}

	private void modifyUserName() {
		String realName = etModifyName.getText().toString().trim();
		if (TextUtils.isEmpty(realName)) {
			showToast("请输入您的真实姓名");
		} else {
			userInfo.userRealname = realName;
			changeInfo();
		}
	}

	private void modifyUserAge() {
		// Removes spaces and the unit so only the number is sent, so "30岁" becomes "30".
		String userAge = tvAgeValues.getText().toString().replaceAll(" ", "").replaceAll("岁", "");
		if (TextUtils.isEmpty(userAge)) {
			showToast("请选择您的真实年龄");
		} else {
			userInfo.userAge = userAge;
			changeInfo();
		}
	}

	/**
	 * Sends the code set by rlMale or rlFemale, or the initial "1" if neither was tapped and
	 * display matched nothing.
	 */
	private void modifyUserSex() {
		userInfo.userSex = userSex;
		changeInfo();
	}

	private void modifyUserAddress() {
		String realAddress = etModifyAddress.getText().toString().trim();
		if (TextUtils.isEmpty(realAddress)) {
			showToast("请输入您的真实地址");
		} else {
			userInfo.address = realAddress;
			changeInfo();
		}
	}

	/**
	 * PUTs the whole user record to the user's endpoint, with the already packed password from the
	 * record itself in the query. On success the screen closes; otherwise the server's message is
	 * shown.
	 */
	public void changeInfo() {
		String url = MyConstants.BASE_URL
				+ String.format("/users/%s?lang=%s&pwd=%s", MyApplication
				.getInstance().userInfo.username, MyConstants.Lang, userInfo.encryptedPassword);
		Request req = new Request(url);
		req.setHttpBody(new JsonBody(userInfo));
		req.setMethod(HttpMethod.Put);
		Kit.logRequest(url);
		mApp.httpHelper.execute(req, new HttpModelHandler<CommonResponse>() {
			@Override
			protected void onFailure(HttpException e, Response rsp) {
				Log.e("【Login】", "exception: " + e);
				showToast(R.string.error_no_network);
			}

			@Override
			protected void onSuccess(CommonResponse response, Response rsp) {
				Kit.logResponse(rsp.getString());
				if (response.isSuccess()) {
					Log.e("【Login】", "isSuccess");
					finish();
				} else {
					showToast(response.errorMsgForUser);
				}
			}
		});
	}

}
