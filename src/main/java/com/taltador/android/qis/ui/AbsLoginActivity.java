package com.taltador.android.qis.ui;

import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.UserVO;

/**
 * Base of the screens that sign a user in or change who the user is (sign in, sign up, birthday
 * club).
 */
public abstract class AbsLoginActivity extends AppActivity {

	/**
	 * Keeps the user of a user reply: its id and e-mail in the Profile, the whole user (with its
	 * token) in the session. The user counts as checked today.
	 */
	protected void handlerCache(UserVO user) {
		Profile profile = Profile.getInstance(this);
		profile.setUserId(user.getId());
		if (!StringUtil.isEmpty(user.getEmail())) {
			profile.setEmail(user.getEmail());
		}
		if (!StringUtil.isEmpty(user.getZipCode())) {
			profile.setZipcode(user.getZipCode());
		}
		profile.save();
		SessionManager.getInstance(this).init(user, this);
		saveTodayUpdateUser();
	}
}
