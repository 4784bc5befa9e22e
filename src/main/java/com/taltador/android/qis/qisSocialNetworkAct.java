/*
 * Lists social network entries fetched once from MoreService in onCreate, each row showing a logo
 * and name and opening the entry's URL through BaseNavigator when tapped. The response callback
 * replaces socialNetworkList and notifies MyAdapter, which reads that field directly by position.
 * The screen finishes when the server reports failure or returns no entries.
 */
package com.taltador.android.qis;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.service.MoreService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.SocialNetworkVO;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 社交网络列表页面，点击打开对应链接
 * </p>
 *
 */
public class qisSocialNetworkAct extends AppActivity {
	
	private MoreService moreService = RESTfulClient.getInstance().getClientProxy(MoreService.class);
	/**
	 * Starts empty so the adapter reports zero rows until the response arrives, then is replaced
	 * as a whole.
	 */
	private List<SocialNetworkVO> socialNetworkList = new ArrayList<SocialNetworkVO>();
	private ListView lvSocialNetwork;
	private MyAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_social_network);
		
		initActionBar();
		// initView must run first so mAdapter exists when the loadData callback calls
		// notifyDataSetChanged.
		initView();
		
		loadData();
	}
	
	private void initActionBar() {
		setBarBackOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
	}
	
	private void loadData() {
		showWaitingProgress();
		
		addOperation(
				moreService.getSocialNetwork(
					new AsyncCallback() {
						
						@Override
						public void success(Object result, Object id) {
							closeProgress();

							// other login when sessionId expires
							if(SsoCheckUtil.isLoginOtherPhone(result))
								return;
							
							Response resp = Response.parse(result);
							if (resp.isSuccess()) {
								socialNetworkList = SocialNetworkVO.parseList(resp);
								// A null or empty list shows the server message and closes the
								// screen.
								if (null == socialNetworkList || socialNetworkList.size() <= 0) {
									toast(resp.getRespDesc());
									finish();
								}
								mAdapter.notifyDataSetChanged();
							} else {
								toast(resp.getRespDesc());
								finish();
							}
						}
						
						@Override
						public void error(Exception ex, Object id) {
							closeProgress();
							// network not avaliable
							App.toastNetworkNotAvailable();
						}
					}
				)
		);
	}
	
	private void initView() {
		lvSocialNetwork = (ListView) findViewById(R.id.lvSocialNetwork);
		mAdapter = new MyAdapter();
		lvSocialNetwork.setAdapter(mAdapter);
	}
	
	@Override
	protected void backKeyCallBack() {
		finish();
	}
	
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Guards against parseList having set the list to null.
			return null != socialNetworkList ? socialNetworkList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the SocialNetworkVO at that position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			if (null == convertView) {
				convertView = App.getLayoutInflater().inflate(R.layout.adapter_social_network, null);
			}
			
			ImageView ivLogo = (ImageView) convertView.findViewById(R.id.ivLogo);
			TextView tvName = (TextView)convertView.findViewById(R.id.tvName);
			
			// A missing logo URL clears the image, so a recycled row does not keep the previous
			// entry's logo.
			if (!StringUtil.isEmpty(socialNetworkList.get(position).getLogoUrl())) {
				loadImage(ivLogo, socialNetworkList.get(position).getLogoUrl());
			} else {
				ivLogo.setImageDrawable(null);
			}
			
			tvName.setText(socialNetworkList.get(position).getName());
			
			// The listener is set again on every bind so it uses this row's position. Entries with
			// an empty URL do nothing when tapped.
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!StringUtil.isEmpty(socialNetworkList.get(position).getUrl())) {
						BaseNavigator.goToUrlActivity(socialNetworkList.get(position).getName(),
								socialNetworkList.get(position).getUrl());
					}
				}
			});
			
			return convertView;
		}
		
	}

}
