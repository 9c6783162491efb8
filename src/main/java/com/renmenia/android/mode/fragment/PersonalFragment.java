/*
 * Maps each clicked row of the personal layout to one screen started from this fragment, none of
 * them for a result. AndroidAnnotations binds each handler to the view whose id equals the method
 * name, so renaming either a method or an id breaks the binding.
 */
package com.renmenia.android.mode.fragment;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

import com.renmenia.android.R;
import com.renmenia.android.mode.activity.AboutUsActivity_;
import com.renmenia.android.mode.activity.InstructionsActivity_;
import com.renmenia.android.mode.activity.MessageClassActivity_;
import com.renmenia.android.mode.activity.ModifyPasswordActivity_;
import com.renmenia.android.mode.activity.PersonInfoActivity_;
import com.renmenia.android.mode.activity.SettingActivity_;
import com.renmenia.android.mode.base.BaseFragment;

/**
 * The personal tab: each row opens its screen.
 */
@EFragment(R.layout.fragment_personal)
public class PersonalFragment extends BaseFragment {

	@Click
	void rlPersonnalInfo() {
		PersonInfoActivity_.intent(this).start();
	}

	@Click
	void rlMyMessageInfo() {
		MessageClassActivity_.intent(this).start();
	}

	@Click
	void rlModifyPassInfo() {
		ModifyPasswordActivity_.intent(this).start();
	}

	@Click
	void rlQa() {
		InstructionsActivity_.intent(this).start();
	}

	@Click
	void rlAbout() {
		AboutUsActivity_.intent(this).start();
	}

	@Click
	void rlSettingInfo() {
		SettingActivity_.intent(this).start();
	}
}
