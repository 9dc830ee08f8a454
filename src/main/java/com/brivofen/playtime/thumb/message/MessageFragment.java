/*
 * Shows mApp.mAllSms in a ListView through an ArrayAdapter built on that same list. Messages that
 * BaseActivity.updateAllSmsData inserts appear once the adapter is notified, which onResume does.
 */
package com.brivofen.playtime.thumb.message;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivofen.playtime.thumb.BaseActivity;
import com.brivofen.playtime.thumb.R;
import com.brivofen.playtime.thumb.bean.SmsModel;
import com.brivofen.playtime.thumb.utils.BaseUtil;

/**
 * 信息页：列出收到的短信，onResume时刷新
 */
public class MessageFragment extends Fragment {
	private ArrayAdapter<SmsModel> mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = (ListView) inflater.inflate(R.layout.fragment_message, container, false);
		BaseActivity act = (BaseActivity) getActivity();
		// ArrayAdapter uses the given list as is rather than copying it, so the adapter and
		// updateAllSmsData share one list.
		mAdapter = new ArrayAdapter<SmsModel>(act, R.layout.message_list_item, act.mApp.mAllSms) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when one is given, and inflates a new one only when
				// convertView is null.
				View item = convertView != null ? convertView
						: LayoutInflater.from(getContext()).inflate(R.layout.message_list_item, parent, false);
				SmsModel sms = getItem(position);
				((TextView) item.findViewById(R.id.message_list_name)).setText(sms.getName());
				((TextView) item.findViewById(R.id.message_list_body)).setText(sms.getBody());
				((TextView) item.findViewById(R.id.message_list_date)).setText(BaseUtil.getStrTime(sms.getDate() + ""));
				return item;
			}
		};
		list.setAdapter(mAdapter);
		return list;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Because the adapter holds no copy, this re-reads the shared list and shows any SMS added
		// while the page was paused.
		mAdapter.notifyDataSetChanged();
	}
}
