/*
 * Lists tutorial posts page by page and opens TeachingActivity for a tapped post. initGetData sets
 * up the list and adapter and loads page 1. Pull-down refresh reloads page 1, and pull-up loads
 * the next page while the last reply says more pages exist. queryBbsList checks the network,
 * fetches a page, stops both refresh animations and keeps mLvAll as the list behind the adapter,
 * which item clicks index into. mTeachingPage holds the paging state of the latest successful
 * reply.
 */
package com.bravolor.fat.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.header.progresslayout.ProgressLayout;
import com.bravolor.fat.R;
import com.bravolor.fat.adapt.TeachingAdapter;
import com.bravolor.fat.entity.TeachingPage;
import com.bravolor.fat.utils.NetUtil;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.Bbs;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.manager.BravolorCloudManager;

import java.util.ArrayList;
import java.util.List;

public class TeachingListActivity extends BaseActivity implements  View.OnClickListener, TeachingAdapter.OnItemSelectListener, AdapterView.OnItemClickListener {

	private ListView mListView;
	private TwinklingRefreshLayout refreshLayout;
	private TextView emptyTv;
	private TeachingAdapter adapter;

	/**
	 * Posts currently shown, in adapter order; onItemClick reads a post id from here by list
	 * position, so it has to match the adapter's data.
	 */
	private List<Bbs> mLvAll = new ArrayList<Bbs>();
	/**
	 * Paging state from the latest successful reply; its current and total page decide whether
	 * load-more fetches another page. It stays null until the first such reply.
	 */
	private TeachingPage mTeachingPage;

	private ImageView mIvBack;
	private TextView mTvTitle;

	@Override
	protected int getContentViewId() {
		return R.layout.activity_teach_list;
	}

	@Override
	protected void initGetData() {
		mTvTitle = findViewById(R.id.title);
		mTvTitle.setText(getString(R.string.app_teaching_title));
		mIvBack = findViewById(R.id.back_icon);
		mIvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		mListView = findViewById(R.id.teach_list);
		emptyTv = findViewById(R.id.empty);
		refreshLayout = findViewById(R.id.refresh);
		// The adapter starts without data; queryBbsList hands it mLvAll once a non-empty page
		// arrives.
		adapter = new TeachingAdapter(TeachingListActivity.this, null);
		mListView.setAdapter(adapter);
		adapter.setOnItemSelectListener(this);
		mListView.setOnItemClickListener(this);
		queryBbsList(1);
		initView();
	}

	private void initView() {
		ProgressLayout header = new ProgressLayout(this);
		header.setColorSchemeResources(R.color.Blue, R.color.Orange, R.color.Yellow, R.color.Green);
		refreshLayout.setHeaderView(header);
		refreshLayout.setFloatRefresh(true);
		refreshLayout.setEnableRefresh(true);
		refreshLayout.setEnableLoadmore(true);
		refreshLayout.setEnableOverScroll(true);
		refreshLayout.setOverScrollTopShow(false);
		refreshLayout.setOverScrollBottomShow(false);
		refreshLayout.setOverScrollRefreshShow(false);
		refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
			@Override
			public void onPullingDown(TwinklingRefreshLayout refreshLayout, float fraction) {
				super.onPullingDown(refreshLayout, fraction);
			}

			@Override
			public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
				super.onRefresh(refreshLayout);
				queryBbsList(1);
			}

			@Override
			public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
				super.onLoadMore(refreshLayout);
				// For example, page 2 of 3 requests page 3. At 3 of 3, or before any page has
				// arrived, the animations are simply stopped.
				if(mTeachingPage != null && mTeachingPage.getCurrentPage() < mTeachingPage.getTotalPage()) {
					queryBbsList(mTeachingPage.getCurrentPage() + 1);
				}else {
					refreshLayout.finishRefreshing();
					refreshLayout.finishLoadmore();
				}
			}
		});
	}

	private void queryBbsList(int page) {
		// Without a network the request is skipped. A toast and the empty text show the error, and
		// both animations stop so the layout does not stay in its refreshing state.
		if (!NetUtil.isNetworks(TeachingListActivity.this)) {
			Toast.makeText(TeachingListActivity.this, getString(R.string.app_login_error_4), Toast.LENGTH_SHORT).show();
			emptyTv.setVisibility(View.VISIBLE);
			emptyTv.setText(R.string.app_login_error_4);
			refreshLayout.finishRefreshing();
			refreshLayout.finishLoadmore();
			return;
		} else {
			// Puts back the normal empty message, replacing an earlier network error text.
			emptyTv.setText(R.string.no_content);
		}
		BravolorCloudManager.getInstance().queryBbsList(null, null, page,new RequestResultInterface() {
			@Override
			public void onSuccess(RespMsg data) {
				// Both finish calls run on every reply, so whichever gesture started the request
				// ends.
				refreshLayout.finishRefreshing();
				refreshLayout.finishLoadmore();
				if (data.getErrorcode() == 0) {
					TeachingPage teachingPage = JSONObject.parseObject(data.getData(), TeachingPage.class);
					mTeachingPage = teachingPage;
					// An empty page leaves the adapter's previous items in place and only shows
					// the empty text. A later page is added to the posts already shown.
					if(teachingPage.getList().size() > 0) {
						emptyTv.setVisibility(View.GONE);
						if (page > 1) {
							mLvAll.addAll(teachingPage.getList());
						} else {
							// Page 1 replaces the list reference with the new page's list,
							// dropping any pages added earlier.
							mLvAll = teachingPage.getList();
						}
						adapter.setDatas(mLvAll);
					}else {
						emptyTv.setVisibility(View.VISIBLE);
					}
				}else{
					// A nonzero error code shows the empty text but keeps the items already shown.
					emptyTv.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFailure(String msg) {
				refreshLayout.finishRefreshing();
				refreshLayout.finishLoadmore();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onItemSelect(int position) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(TeachingListActivity.this, TeachingActivity.class);
		// The position indexes mLvAll, and the post id is passed as the extra that
		// TeachingActivity reads.
		intent.putExtra(TeachingActivity.ACTION_WEB_ID, mLvAll.get(position).getId());
		startActivity(intent);
	}
}
