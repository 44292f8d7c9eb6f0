/*
 * Shows the user's sport history as an expandable list grouped by year and month, loaded from the
 * server one page at a time. doRequestSport fetches a page of maxItemCount records.
 * parseHistoryResult files them into HistoryEntity groups in datas, the list the adapter shares,
 * and then every group is expanded. Scrolling to the bottom loads the next page, and
 * swipe-to-refresh clears everything and restarts at page one. Long-pressing a record offers
 * deletion, followed by a refresh. page, inLoading, isBottom and loadGeneration together make only
 * the most recent request's response count.
 */
package com.alberia.hs.ui.sport;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.R;
import com.alberia.hs.adapter.HistoryAdapter;
import com.alberia.hs.entity.HistoryEntity;
import com.alberia.hs.entity.HistoryRecord;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.LoadDialogUtils;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class RunHistoryAct extends BaseAct implements SwipeRefreshLayout.OnRefreshListener {
	private String TAG = "RunHistoryAct";
	private ExpandableListView mExpandableListView;
	private HistoryAdapter mAdapter;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * The groups shown by the adapter. The same list object is handed to HistoryAdapter, so
	 * changes made here appear after notifyDataSetChanged.
	 */
	private List<HistoryEntity> datas = new ArrayList<>();
	/**
	 * Every record loaded since the last refresh, across all pages; it is only appended to here
	 * and cleared on refresh.
	 */
	private List<HistoryRecord> allRecords = new ArrayList<>();
	/**
	 * Page size sent as "numbers", and also the minimum row count before scrolling can trigger
	 * paging.
	 */
	private int maxItemCount = 20;
	/**
	 * Set once a bottom hit has requested a page, so repeated onScroll calls at the bottom request
	 * nothing more; cleared when the list leaves the bottom.
	 */
	private boolean isBottom = false;
	private boolean inLoading = false;
	/**
	 * Incremented for each request. A callback whose captured value no longer matches belongs to a
	 * superseded request and is ignored.
	 */
	private int loadGeneration = 0;
	/**
	 * One-based number of the most recently requested page; it is decremented again when that
	 * request fails.
	 */
	private int page = 1;

	private int selectGroupIndex=0;
	private int selectChildIndex=0;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_run_history);
		loadDialogUtils=new LoadDialogUtils(this);
		initListView();
		initData();
	}

	private void initListView() {
		mExpandableListView = (ExpandableListView) findViewById(R.id.mExpandableListView);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.mSwipeRefreshLayout);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.main_theme_color);
		mSwipeRefreshLayout.setOnRefreshListener(this);

		// 将用来显示数据的适配器设置给ExpandableListView
		mAdapter = new HistoryAdapter(this, datas);
		mExpandableListView.setAdapter(mAdapter);

		// 设置二级item点击的监听器
		mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
										int groupPosition, long id) {
				// Returning true consumes the group click, so tapping a header never collapses its
				// group.
				return true;
			}
		});
		mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
										int groupPosition, int childPosition, long id) {
				selectGroupIndex=groupPosition;
				// The child index is taken from the id argument, and that record's id is sent to
				// RunReportAct under the "id" extra.
				selectChildIndex= (int)id;
				Intent intent = new Intent(RunHistoryAct.this, RunReportAct.class);
				intent.putExtra("id",String.valueOf(datas.get(selectGroupIndex).getDataList().get(selectChildIndex).getId()));
				startActivityForResult(intent,1);
				return false;
			}
		});
		mExpandableListView.setOnItemLongClickListener(onItemLongClickListener);

		mExpandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last row is visible and the list holds at least maxItemCount
				// rows. For example, firstVisibleItem 15 plus 5 visible equals 20 total.
				// totalItemCount counts group headers as well as records.
				if ((firstVisibleItem + visibleItemCount == totalItemCount)
						&& totalItemCount >= maxItemCount) {
					if (!isBottom && !inLoading) {
						isBottom = true;
						page++;
						initData();
					}
				} else {
					isBottom = false;
				}
			}
		});
	}

	@Override
	public void onRefresh() {
		// The reload runs half a second after the swipe, on a Handler created on this thread.
		// Page, records and groups are reset first, so the list empties before the new page 1
		// arrives.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				page = 1;
				allRecords.clear();
				datas.clear();
				if (null != mAdapter) {
					mAdapter.notifyDataSetChanged();
				}
				initData();
			}
		}, 500);
	}

	private void initData() {
		// The spinner shows for every load, including paging and the refresh after a deletion; the
		// request callbacks hide it.
		mSwipeRefreshLayout.setRefreshing(true);
		doRequestSport();
	}

	private void doRequestDelFood(int id) {
		HashMap<String, Object> params = new HashMap<>();
		// Deletion sends a DELETE to the detail URL with the record id appended, and with empty
		// params.
		String url=HttpConstants.GET_SPORT_DETAIL+id;
		loadDialogUtils.startLoading("");
		OkHttpManager.getInstance().deleteByAsyn(url, params, new OkHttpManager.OkHttpCallback() {
			@Override
			public void onSuccess(Call call, String result) {
				try {
					loadDialogUtils.closeDialog();
					LogUtil.d("", "doRequestDelFood:" + result);
					JSONObject jsonObject = new JSONObject(result);
					String errDesc = jsonObject.optString("errDesc");
					if (jsonObject.optInt("ret") == HttpConstants.serverRequestOK) {
						onRefresh();//删除后刷新列表
					} else {
						AppToastUtil.showShortToast(RunHistoryAct.this, errDesc);
					}
				} catch (Exception e) {
					AppToastUtil.showShortToast(RunHistoryAct.this,
							getString(R.string.network_error));
					LogUtil.e(TAG, "doRequestDelFood fail:" + e.toString());
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(IOException e) {
				loadDialogUtils.closeDialog();
				AppToastUtil.showShortToast(RunHistoryAct.this, getString(R.string.network_error));
				LogUtil.e(TAG, "doRequestDelFood onFailure:" + e.toString());
			}
		});
	}

	private void doRequestSport() {
		inLoading = true;
		// Captured per request so the callbacks can tell whether a newer refresh or page load has
		// started since.
		final int generation = ++loadGeneration;
		Map<String, Object> params = new HashMap<>();
		params.put("page", page);
		params.put("numbers", maxItemCount);
		OkHttpManager.getInstance().getByAsyn(HttpConstants.GET_SPORT_LIST, params, new OkHttpManager.OkHttpCallback() {
			@Override
			public void onSuccess(Call call, String result) {
				if (generation != loadGeneration) {
					return;
				}
				inLoading = false;
				try {
					mSwipeRefreshLayout.setRefreshing(false);
					LogUtil.d(TAG, "doRequestSport:" + result);
					JSONObject jsonObject = new JSONObject(result);
					String errDesc = jsonObject.optString("errDesc");
					if (jsonObject.optInt("ret") == HttpConstants.serverRequestOK) {
						// On success, the record list arrives as a JSON string inside the errDesc
						// field.
						List<HistoryRecord> historyRecords = new Gson().fromJson(errDesc, new TypeToken<List<HistoryRecord>>() {
						}.getType());
						parseHistoryResult(historyRecords);
					} else {
						// Undoing the increment lets the next bottom scroll retry the same page;
						// page 1 is never decremented.
						if (page > 1) {
							page--;
						}
						AppToastUtil.showShortToast(RunHistoryAct.this, errDesc);
					}
				} catch (Exception e) {
					if (page > 1) {
						page--;
					}
					AppToastUtil.showShortToast(RunHistoryAct.this,
							getString(R.string.network_error));
					LogUtil.e(TAG, "doRequestLogin fail:" + e.toString());
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(IOException e) {
				if (generation != loadGeneration) {
					return;
				}
				inLoading = false;
				if (page > 1) {
					page--;
				}
				mSwipeRefreshLayout.setRefreshing(false);
				LogUtil.i(TAG, "onFailure:" + e.toString());
				AppToastUtil.showShortToast(RunHistoryAct.this, getString(R.string.network_error));
			}
		});
	}

	private void parseHistoryResult(List<HistoryRecord> historyRecords) {
		// A null list is treated as empty, so the adapter is still notified and the groups are
		// re-expanded.
		List<HistoryRecord> newRecords = historyRecords != null ? historyRecords : new ArrayList<HistoryRecord>();
		allRecords.addAll(newRecords);
		// 只把新加载的记录归入分组，已有分组中的记录不再重复添加
		for (HistoryRecord record : newRecords) {
			int year = record.getYear();
			int month = record.getMonth();
			// The group title is built from year and month, and the matching group is found by a
			// linear title comparison. Groups therefore keep the order in which their first record
			// arrived: months 5, 5, 4 of one year yield two groups, holding two records and one.
			String groupTitle = String.format(getString(R.string.record_group_title),
					String.valueOf(year), String.valueOf(month));
			HistoryEntity entity = null;
			for (HistoryEntity tempEntity : datas) {
				if (TextUtils.equals(tempEntity.getTitle(), groupTitle)) {
					entity = tempEntity;
					break;
				}
			}
			if (entity != null) {
				List<HistoryRecord> dataList = entity.getDataList();
				// If a group's list is null, the record is not shown in any group but stays in
				// allRecords.
				if (dataList != null) {
					dataList.add(record);
				}
			} else {
				List<HistoryRecord> list = new ArrayList<>();
				list.add(record);
				entity = new HistoryEntity(groupTitle, list);
				datas.add(entity);
			}
		}
		mAdapter.notifyDataSetChanged();
		openList();
	}

	// 展开列表的方法
	private void openList() {
		int groupCount = datas.size();
		for (int i = 0; i < groupCount; i++) {
			// Each group is collapsed and then expanded, so every group ends up expanded,
			// including those this page added.
			mExpandableListView.collapseGroup(i);
			mExpandableListView.expandGroup(i);
		}
	}

	/**
	 * 二级列表item长按事件
	 */
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Converts the flat row position to a packed group/child position. The child part is
			// -1 when the pressed row is a group header, and headers offer no deletion.
			long position2 = mExpandableListView.getExpandableListPosition(position);
			int groupPosition = ExpandableListView.getPackedPositionGroup(position2);
			int childPosition = ExpandableListView.getPackedPositionChild(position2);
			if (childPosition != -1) {
				HistoryEntity groupEntity = datas.get(groupPosition);
				if (groupEntity != null) {
					List<HistoryRecord> dataList = groupEntity.getDataList();
					if (dataList != null && dataList.size() > childPosition) {
						final HistoryRecord childEntity = dataList.get(childPosition);
						if (childEntity != null) {
							// 删除对话框
							DialogHelper.showHintDialog3(RunHistoryAct.this,
									getString(R.string.report_del_title), getString(R.string.report_del_msg),
									getString(R.string.cancel_label), getString(R.string.confirm_label),
									new MaterialDialog.SingleButtonCallback() {
										@Override
										public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
											// Confirming deletes the record on the server; the
											// list reloads only when the server reports success.
											doRequestDelFood(childEntity.getId());
											dialog.dismiss();
										}
									}, null, R.color.main_theme_color);
						}
					}
				}
			}
			// Consumes every long press, whether on a header or a record.
			return true;
		}
	};
}
