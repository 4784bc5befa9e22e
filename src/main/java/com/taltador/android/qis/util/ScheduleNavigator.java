/*
 * Static shortcuts that build an Intent through each target activity's createIntent factory and
 * launch it via App, either as a plain start or for a result. Methods taking a requestCode, along
 * with the helper's resultCode parameter, pass that value to App.startActivityForResult. The
 * calling screen must therefore check that same code when the result comes back. The class keeps
 * no state, and the arguments go straight to the factory.
 */
package com.taltador.android.qis.util;

import android.app.Activity;
import android.content.Intent;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.schedule.ConfirmPaymentEditActivity;
import com.taltador.android.qis.schedule.NewCreditCardActivity;
import com.taltador.android.qis.schedule.ScheduleCheckOutActivity;
import com.taltador.android.qis.schedule.SchedulePlaceOrderActivity;
import com.taltador.android.qis.schedule.SelectApptTimeActivity;
import com.taltador.android.qis.schedule.SelectServiceActivity;
import com.taltador.android.qis.schedule.SelectStylistActivity;
import com.taltador.android.qis.schedule.StylistDetailActivity;
import com.taltador.android.qis.ui.appts.MyApptsActivity;
import com.taltador.android.qis.ui.appts.MyApptsDetailActivity;
import com.taltador.android.qis.ui.deals.DealsDetailsActivity;
import com.taltador.android.qis.ui.deals.DealsPayNowActivity;
import com.taltador.android.qis.ui.deals.MyDealsActivity;
import com.taltador.android.qis.ui.deals.MyDealsDetailActivity;
import com.taltador.android.qis.ui.deals.ParticipatingStoresDealsActivity;
import com.taltador.android.qis.ui.deals.ParticipatingStoresForSpecifiedDealActivity;
import com.taltador.android.qis.vo.ApptDetailVO;
import com.taltador.android.qis.vo.DealsCheckoutVO;
import com.taltador.android.qis.vo.DealsDetailsVO;
import com.taltador.android.qis.vo.PlaceOrderVO;
import com.taltador.android.qis.vo.ProfilesVO;
import com.taltador.android.qis.vo.SubmitVO;

/**
 * 导航帮助工具类 </br>
 * 用于页面管理或跳转相关
 */
public class ScheduleNavigator {

    private static Activity currentActivity() {
        return App.getCurrentActivity();
    }

    public static void startActivity(Intent intent) {
        App.startActivity(intent);
    }

    /**
     * resultCode is used as the request code of startActivityForResult, not as a result code.
     */
    public static void startResutlActivity(Intent intent, int resultCode) {
        App.startActivityForResult(intent, resultCode);
    }

    public static void gotoSelectServiceActivity(String storeId, String storeName, String storeAddress) {
        startActivity(SelectServiceActivity.createIntent(storeId, storeName, storeAddress));
    }

    public static void gotoSelectStylistActivity(String storeId, String storeServiceId) {
        startActivity(SelectStylistActivity.createIntent(storeId, storeServiceId));
    }

    public static void gotoStylistDetailActivity(String stylistsId, String storeServiceId) {
        startActivity(StylistDetailActivity.createIntent(stylistsId, storeServiceId));
    }

    /**
     * Started for a result, so the caller receives the outcome of the detail screen under
     * requestCode.
     */
    public static void gotoMyApptsDetailActivity(String orderId,int requestCode) {
        startResutlActivity(MyApptsDetailActivity.createIntent(orderId),requestCode);
    }

    /**
     * This overload starts the time picker for a result. The overload below starts it plainly, so
     * no result reaches the caller.
     */
    public static void gotoSelectApptTimeActivity(String storeServiceId, String stylistsId,
                                                  int bookType, ApptDetailVO apptDetailVO, int requestCode) {
        startResutlActivity(SelectApptTimeActivity.createIntent(storeServiceId, stylistsId,
                bookType, apptDetailVO), requestCode);
    }

    public static void gotoSelectApptTimeActivity(String storeServiceId, String stylistsId,
                                                  int bookType, ApptDetailVO apptDetailVO) {
        startActivity(SelectApptTimeActivity.createIntent(storeServiceId, stylistsId,
                bookType, apptDetailVO));
    }

    /**
     * resultCode is again forwarded as the request code that the caller must match.
     */
    public static void gotoSchedulePlaceOrderActivity(PlaceOrderVO placeOrderVO, int resultCode) {
        startResutlActivity(SchedulePlaceOrderActivity.createIntent(placeOrderVO),resultCode);
    }

    public static void gotoDealsPayNowActivity(DealsCheckoutVO dealsCheckoutVO,
                                               String packageId,int quantity) {
        startActivity(DealsPayNowActivity.createIntent(dealsCheckoutVO,packageId,quantity));
    }

    public static void gotoMyApptsActivity() {
        startActivity(MyApptsActivity.createIntent());
    }

    /**
     * Calls App.startActivityForResult directly, which is the same call startResutlActivity makes.
     */
    public static void goToNewCreditCardActivity(ProfilesVO profilesVO, int requestCode){
        App.startActivityForResult(NewCreditCardActivity.createIntent(profilesVO), requestCode);
    }

    public static void goToConfirmPaymentEditActivity(ProfilesVO entry, int requestCode){
        App.startActivityForResult(ConfirmPaymentEditActivity.createIntent(entry), requestCode);
    }

    /**
     * storeId and favoriteId are passed alongside submitVO; requestCode identifies the checkout
     * result when it returns.
     */
    public static void gotoScheduleCheckOutActivity(SubmitVO submitVO,String storeId,String favoriteId,int requestCode){
        App.startActivityForResult(ScheduleCheckOutActivity.createIntent(submitVO,storeId,favoriteId),requestCode);
    }

    public static void gotoDealsDetailsActivity(String packageId) {
        startActivity(DealsDetailsActivity.createIntent(packageId));
    }

    public static void gotoMyDealsActivity(){
        startActivity(MyDealsActivity.createIntent());
    }

    public static void gotoMyDealsDetailActivity(String orderId){
        startActivity(MyDealsDetailActivity.createIntent(orderId));
    }

    public static void goToSelectStoreActivity(String latlng, String zipcode){
        // The request code is fixed at 3001, so the caller must match results on 3001 rather than
        // on a value it chooses.
        App.startActivityForResult(ParticipatingStoresDealsActivity.createIntent(latlng, zipcode), 3001);
    }

    public static void gotoParticipatingStoresForSpecifiedDealActivity(DealsDetailsVO dealsDetailsVO) {
        startActivity(ParticipatingStoresForSpecifiedDealActivity.createIntent(dealsDetailsVO));
    }
}
