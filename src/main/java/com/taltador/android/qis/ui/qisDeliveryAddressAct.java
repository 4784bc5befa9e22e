/*
 * Lets the user pick a delivery address from a list loaded from the server and hands the choice
 * back to the caller as the activity result. onCreate keeps the address it was given as the
 * reference and a copy as the working selection, then builds the list and starts a load. After
 * each load or delete, refreshSelected maps the working selection back to a row by address id, or
 * once falls back to the default address. Edit mode switches taps from selecting to opening the
 * editor. Done and Back both compare against the incoming address, so a result is set only when
 * something changed.
 */
package com.taltador.android.qis.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.service.AddressService;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.DeliveryAddressVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

public class qisDeliveryAddressAct extends AppActivity {


    /**
     * Intent extra key for both the address passed in and the address returned as the result.
     */
    public static final String EXTRA_DELIVERY_ADDRESS = "deliveryAddressVO";
    /**
     * When true, rows show a delete button and a tap opens the editor instead of selecting; an OK
     * return from another screen resets it.
     */
    private boolean isEdit = false;
    /**
     * Row index of the selection, -1 when none; refreshSelected keeps it in step with
     * curDeliveryAddressVO whenever the list changes.
     */
    private int selectIndex = -1;
    private List<DeliveryAddressVO> deliveryAddressList = new ArrayList<>();
    /**
     * Working selection; refreshSelected replaces it with the matching list element, so its fields
     * follow the latest loaded data.
     */
    private DeliveryAddressVO curDeliveryAddressVO;
    private DeliveryAddressVO lastDeliveryAddressVO;
    private AddressService rewardsService = RESTfulClient.getInstance().getClientProxy(AddressService.class);
    private View linNewDeliveryAddress;
    private PullToRefreshListView lvPtr;
    private SimpleListAdapter<DeliveryAddressVO> adapter;
    /**
     * Stays true until the first load callback finishes, so the automatic jump to the new-address
     * screen can follow only the first load.
     */
    private boolean isFirst = true;
    /**
     * Once set, the default address is no longer auto-selected, so a selection the user cleared is
     * not restored by a later reload.
     */
    private boolean hadSetSelect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_delivery_address);

        // Working on a copy keeps the later isSameAddress checks between two separate objects.
        lastDeliveryAddressVO = (DeliveryAddressVO) getIntent().getSerializableExtra(EXTRA_DELIVERY_ADDRESS);
        if (lastDeliveryAddressVO == null)
            curDeliveryAddressVO = null;
        else
            curDeliveryAddressVO = DeliveryAddressVO.copyAddress(lastDeliveryAddressVO);

        // Order matters: initAdapter needs lvPtr from initView, and the load callback needs the
        // adapter.
        initActionBar();
        initView();
        initAdapter();
        loadData();
    }

    private void initActionBar() {
        // Toggles edit mode, flips the right bar text between Cancel and Edit, and redraws rows so
        // delete buttons appear or hide.
        setBarHomeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isEdit = !isEdit;
                setRightBarText(isEdit ? R.string.btnCancel : R.string.btnEdit);
                adapter.notifyDataSetChanged();
            }
        });
        setBarBackOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backKeyCallBack();
            }
        });

    }

    @Override
    protected void backKeyCallBack() {

        // Without an incoming address Back sets no result. Otherwise the list entry with the same
        // id is looked up. If that entry's fields differ, the fresh entry is returned. Example:
        // the caller passed address A, the user edited A's city and the list reloaded;
        // isSameAddress is false, so the updated A is returned with RESULT_OK. If nothing changed,
        // no result is set.
        if (lastDeliveryAddressVO != null) {

            // find if change the data
            DeliveryAddressVO sameIdVO = null;
            if (deliveryAddressList != null && deliveryAddressList.size() > 0) {
                for (int i = 0; i < deliveryAddressList.size(); i++) {
                    DeliveryAddressVO davo = deliveryAddressList.get(i);
                    if (davo.getAddressId().equals(lastDeliveryAddressVO.getAddressId())) {
                        sameIdVO = davo;

                        break;
                    }
                }
            }
            // a removed address is reported back as null
            if (sameIdVO == null || !DeliveryAddressVO.isSameAddress(sameIdVO, lastDeliveryAddressVO)) {

                Intent intent = new Intent();
                intent.putExtra(EXTRA_DELIVERY_ADDRESS, sameIdVO);
                setResult(Activity.RESULT_OK, intent);

            }
        }

        finish();

    }

    private void initView() {
        lvPtr = (PullToRefreshListView) findViewById(R.id.lvPtr);
        // The footer is added after the adapter rows and scrolls with them. The screen it opens
        // can trigger a reload by returning RESULT_OK to onActivityResult.
        linNewDeliveryAddress = App.getLayoutInflater().inflate(R.layout.item_add_delivery_address, null);
        lvPtr.getRefreshableView().addFooterView(linNewDeliveryAddress);
        linNewDeliveryAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResourceNavigator.gotoNewDeliveryAddressAct();
            }
        });
        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done needs a valid row and a selection. The result is set when no address came
                // in or the selection differs from it; an unchanged selection finishes with no
                // result. Failing the check shows a toast, whose text depends on whether the list
                // is empty.
                if (selectIndex >= 0 && selectIndex < deliveryAddressList.size() && curDeliveryAddressVO != null) {

                    if (lastDeliveryAddressVO == null) {

                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_DELIVERY_ADDRESS, curDeliveryAddressVO);
                        setResult(Activity.RESULT_OK, intent);
                    } else if (DeliveryAddressVO.isSameAddress(lastDeliveryAddressVO, curDeliveryAddressVO)) {

                    } else {

                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_DELIVERY_ADDRESS, curDeliveryAddressVO);
                        setResult(Activity.RESULT_OK, intent);

                    }

                    finish();
                } else {
                    if (deliveryAddressList.size() <= 0){
                        toast("Please create a delivery address!");
                    }
                    else {
                        toast("Please choose one!");
                    }

                }
            }
        });
    }

    private void initAdapter() {
        adapter = new SimpleListAdapter<>(
                deliveryAddressList, new ListViewCreator<DeliveryAddressVO>() {
            @Override
            public View createView(final DeliveryAddressVO entry, View convertView, final int position) {
                // Rows are recycled, so every view state and both listeners are reset on each
                // call; otherwise a reused row would keep another entry's position and listeners.
                if (convertView == null) {
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_delivery_address, null);
                }
                TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
                TextView tvPhone = (TextView) convertView.findViewById(R.id.tvPhone);
                TextView tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
                ImageView ivDefault = (ImageView) convertView.findViewById(R.id.ivDefault);
                ImageView ivSelect = (ImageView) convertView.findViewById(R.id.ivSelect);
                View layout = convertView.findViewById(R.id.layout);
                ImageView btnDelete = (ImageView) convertView.findViewById(R.id.btnDelete);

                tvName.setText(entry.getFirstName());
                tvPhone.setText(entry.getPhone());
                // The format string takes address, city, state and zip in that order.
                tvAddress.setText(getString(R.string.tvStoreAddress, entry.getAddress(), entry.getCity(), entry.getState(), entry.getZipCode()));
                ivDefault.setVisibility(entry.isDefault() ? View.VISIBLE : View.GONE);
                // The else branch restores the normal background and hides the check mark, which a
                // recycled row may still carry.
                if (selectIndex == position) {
                    layout.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.system_listview_line_bg));
                    ivSelect.setVisibility(View.VISIBLE);

                } else {
                    layout.setBackgroundResource(R.drawable.btnd_common_item);
                    ivSelect.setVisibility(View.GONE);

                }
                if (isEdit) {
                    btnDelete.setVisibility(View.VISIBLE);
                } else {
                    btnDelete.setVisibility(View.GONE);
                }
                // Delete asks for confirmation first; the position and id bound here are what
                // delete receives.
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        App.buildSweetDialog()
                                .setTitleText(getString(R.string.titleDeliveryAddress))
                                .setContentText(getString(R.string.alertdeleteitem))
                                .setCancelText(getString(R.string.btnNo))
                                .showCancelButton(true)
                                .setConfirmText(getString(R.string.btnYes))
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        delete(position, entry.getAddressId());
                                    }
                                })
                                .show();

                    }
                });
                // item click: edit in edit mode, otherwise toggle the selection
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isEdit) {
                            ResourceNavigator.gotoModifyDeliveryAddressAct(entry);
                        } else {
                            // Tapping the selected row clears the selection; tapping any other row
                            // selects it. Example: with row 2 selected, tapping row 2 gives -1 and
                            // tapping row 0 gives 0.
                            if (selectIndex >= 0 && selectIndex == position) {
                                if (selectIndex == position) {
                                    selectIndex = -1;
                                    curDeliveryAddressVO = null;
                                    adapter.notifyDataSetChanged();

                                }
                            } else {
                                selectIndex = position;
                                curDeliveryAddressVO = entry;
                                adapter.notifyDataSetChanged();

                            }


                        }
                    }
                });

                return convertView;
            }

        });
        lvPtr.setAdapter(adapter);
        // Both pull directions reload the whole list. refreshCompleted always passes false, so
        // after a load only pull-down stays active.
        lvPtr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData();
            }
        });
    }

    /**
     * A successful delete removes the row locally instead of reloading, then re-finds the
     * selection by id. Example: rows A, B, C with B selected at 1; deleting A leaves B, C, and B
     * is found at index 0. Deleting the selected row itself clears the selection.
     */
    private void delete(final int position, String addressId) {
        showWaitingProgress();
        addOperation(rewardsService.delDeliveryAddress(addressId, new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                // The progress is closed before this check, so the early return does not leave it
                // on screen.
                if (SsoCheckUtil.isLoginOtherPhone(result))
                    return;
                Response res = Response.parse(result);
                if (res.isSuccess()) {


                    deliveryAddressList.remove(position);
                    refreshSelected();
                    adapter.notifyDataSetChanged();


                } else
                    toast(res.getRespDesc());
            }

            @Override
            public void error(Exception ex, Object id) {
                // On network failure the list and selection stay as they were.
                closeProgress();
                App.toastNetworkNotAvailable();
            }
        }));
    }

    /**
     * With a working selection, finds the row with the same address id and adopts that fresh
     * object. With none, only on the first non-empty pass, it selects the first row marked
     * default. Example: list [X, Y(default)], no incoming address, gives selectIndex 1 and Y. An
     * empty list skips all of this and leaves selectIndex -1; Done then refuses whatever
     * curDeliveryAddressVO still holds.
     */
    private void refreshSelected() {
        selectIndex = -1;
        if (deliveryAddressList != null && deliveryAddressList.size() > 0) {

            if (curDeliveryAddressVO != null) {
                hadSetSelect = true;
                for (int i = 0; i < deliveryAddressList.size(); i++) {
                    DeliveryAddressVO davo = deliveryAddressList.get(i);
                    if (curDeliveryAddressVO.getAddressId().equals(davo.getAddressId())) {
                        selectIndex = i;
                        curDeliveryAddressVO = davo;
                        break;
                    }
                }
            } else {
                if (!hadSetSelect) {
                    hadSetSelect = true;
                    for (int i = 0; i < deliveryAddressList.size(); i++) {
                        DeliveryAddressVO davo = deliveryAddressList.get(i);
                        if (davo.isDefault()) {
                            selectIndex = i;
                            curDeliveryAddressVO = davo;
                            break;
                        }
                    }

                }
            }


            // No matching id means the working address is gone, so it is cleared and Done cannot
            // return it.
            if (selectIndex < 0 || selectIndex >= deliveryAddressList.size()) {

                selectIndex = -1;
                curDeliveryAddressVO = null;

            }
        }
    }

    /**
     * The list is replaced in place with clear and addAll because the adapter holds this same list
     * object.
     */
    private void loadData() {
        showProgress("Loading data");
        addOperation(rewardsService.getDeliveryAddressList(new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                if (SsoCheckUtil.isLoginOtherPhone(result))
                    return;
                Response response = Response.parse(result);
                if (response.isSuccess()) {
                    List<DeliveryAddressVO> events = DeliveryAddressVO.parseList(response);
                    deliveryAddressList.clear();
                    deliveryAddressList.addAll(events);
                    refreshSelected();
                    adapter.notifyDataSetChanged();
                    if (events == null || events.size() <= 0) {
                        toast(response.getRespDesc());

                        // After the first load only, an empty list opens the new-address screen
                        // after 1000 ms.
                        if (isFirst) {
                            Handler h = new Handler();
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ResourceNavigator.gotoNewDeliveryAddressAct();

                                }
                            }, 1000);
                        }
                    }
                } else
                    toast(response.getRespDesc());
                // Set on both success and error, so later empty loads just show the toast.
                isFirst = false;
                refreshCompleted(false);
            }

            @Override
            public void error(Exception ex, Object id) {
                closeProgress();
                isFirst = false;
                App.toastNetworkError();
                refreshCompleted(false);
            }
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stops the pull animation. With false, the mode is pull-from-start only, which turns off
     * pull-up.
     */
    private void refreshCompleted(boolean hasMore) {
        if (lvPtr != null) {
            lvPtr.onRefreshComplete();
            lvPtr.setMode(hasMore ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK return, whatever the request code, leaves edit mode and reloads. The reload keeps
        // the selection by id.
        if (resultCode == Activity.RESULT_OK) {
            isEdit = false;
            setRightBarText(R.string.btnEdit);
            loadData();
        }
    }

    /**
     * Builds the launch intent from the activity now on screen; passing null starts with no
     * selection, and Back then sets no result.
     */
    public static Intent creaIntent(DeliveryAddressVO deliveryAddressVO){
        Intent intent = new Intent(App.getCurrentActivity(), qisDeliveryAddressAct.class);
        intent.putExtra(EXTRA_DELIVERY_ADDRESS, deliveryAddressVO);
        return intent;
    }
}
