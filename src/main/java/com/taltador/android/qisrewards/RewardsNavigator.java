/*
 * Static helpers that build each target screen's intent through its createIntent factory and start
 * it via App; neither waits for a result.
 */
package com.taltador.android.qisrewards;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.qisGetPointsAct;
import com.taltador.android.qis.qisRewardDetailAct;

/**
 * Opens the screens of the rewards catalogue.
 */
public class RewardsNavigator {

	public static void goToRewardDetailAct(String rewardId) {
		App.startActivity(qisRewardDetailAct.createIntent(rewardId));
	}

	public static void gotoGetPointsAct() {
		App.startActivity(qisGetPointsAct.createIntent());
	}
}
