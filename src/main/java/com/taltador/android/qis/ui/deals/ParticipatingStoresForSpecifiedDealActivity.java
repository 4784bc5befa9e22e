/*
 * Lists the stores tied to one deal, taken from a DealsDetailsVO passed in the intent, with no
 * network request. The list is built once in onCreate and does not change while the screen is
 * open. Tapping a row opens a store detail screen by its activity path, passing the store id. Back
 * finishes with RESULT_CANCELED.
 */
package com.taltador.android.qis.ui.deals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.vo.DealsDetailsVO;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.SimpleListAdapter;

/**
 * 参与商店
 */
public class ParticipatingStoresForSpecifiedDealActivity extends AppActivity {

    private ListView lvStores;
    private TextView tvEmpty;

    private SimpleListAdapter<DealsDetailsVO.DealsDetailsStoreVO> adapter;
    private DealsDetailsVO mDealsDetailsVO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_participating_stores_for_special_deal);

        // Read with the same key that createIntent writes. initAdapter dereferences this object,
        // so the screen must be launched with that extra present.
        mDealsDetailsVO = (DealsDetailsVO) getIntent().getSerializableExtra("DealsDetailsVO");

        initActionBar();
        initView();
        initAdapter();
    }

    private void initView() {
        lvStores = (ListView) findViewById(R.id.lvStores);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
    }

    private void initAdapter() {
        // The adapter wraps the VO's own store list directly; nothing reloads it, so the rows stay
        // fixed for the life of the activity.
        adapter = new SimpleListAdapter<DealsDetailsVO.DealsDetailsStoreVO>(mDealsDetailsVO.getDealStoreList(), new ListViewCreator<DealsDetailsVO.DealsDetailsStoreVO>() {
            @Override
            public View createView(final DealsDetailsVO.DealsDetailsStoreVO entry, View convertView, int position) {
                if (convertView == null) {
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_store_item, null);
                }

                TextView tvStoreName = (TextView) convertView.findViewById(R.id.tvStoreName);
                TextView tvDetailAddress = (TextView) convertView.findViewById(R.id.tvDetailAddress);
                TextView tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);

                tvStoreName.setText(entry.getName());
                // Uses the address text as the VO supplies it, unlike the deals store picker,
                // which formats the address from separate fields.
                tvDetailAddress.setText(entry.getDetailAddress());
                tvDistance.setText(entry.getDistance());

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the activity registered under this path string and passes the
                        // store id under "extra_store_id". This screen is not finished here.
                        BaseNavigator.gotoActivityByPath("com.taltador.android.qis.qisStoreDetailAct", "extra_store_id", entry.getStoreId());
                    }
                });

                return convertView;
            }
        });
        lvStores.setAdapter(adapter);
        // The empty view is shown when the deal's store list has no entries.
        lvStores.setEmptyView(tvEmpty);
    }

    private void initActionBar() {
        this.setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backKeyCallBack();
            }
        });
    }

    @Override
    protected void backKeyCallBack() {
        // Always a cancelled result, since no path on this screen sets RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    // 获取VO构建的跳转
    public static Intent createIntent(DealsDetailsVO dealsDetailsVO) {
        Intent i = new Intent(App.getCurrentActivity(), ParticipatingStoresForSpecifiedDealActivity.class);
        // The VO is added as a Serializable extra, matching the getSerializableExtra call in
        // onCreate.
        i.putExtra("DealsDetailsVO", dealsDetailsVO);
        return i;
    }
}
