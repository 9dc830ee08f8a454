/*
 * Shows a non-cancelable dialog from the dialog_ble layout, with an optional title, a message, and
 * cancel and confirm buttons. showDialog sets the title first, because setMyContent sizes the
 * message by whether the title is visible. It then wires the buttons and shows the dialog. Only
 * the theme constructor calls initDialog, so the views exist only in dialogs built that way.
 */
package com.brivofen.playtime.thumb.discover;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brivofen.playtime.thumb.R;
import com.brivofen.playtime.thumb.utils.DisplayUtil;

public class DiscDialog extends Dialog implements View.OnClickListener {

	Context mContext;
	View mView;
	TextView mTitleTV, mContentTV;

	public DiscDialog(Context context, int theme) {

		super(context, theme);
		mContext = context;
		initDialog();

	}

	public DiscDialog(Context context) {
		super(context);
	}

	public DiscDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);

	}

	public void initDialog() {
		mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_ble, null);
		setContentView(mView);
		mTitleTV = (TextView) mView.findViewById(R.id.dialog_bigtitle);
		mContentTV = (TextView) mView.findViewById(R.id.dialog_title);
		// The back key and touches outside do not close it; only a button handler or dismiss does.
		setCancelable(false);
		// 设置dialog的宽度
		DisplayUtil.setDialogwidth(mContext, this, 0.8f);
	}

	/**
	 * 设置dialog的标题
	 */
	public void setMyTitle(String title) {
		// A null title hides the title view, which in turn makes setMyContent use the taller,
		// larger-text message layout.
		if (title != null) { // 有标题的就显示
			mTitleTV.setVisibility(View.VISIBLE);
			mTitleTV.setText(title);
		} else {
			mTitleTV.setVisibility(View.GONE);
			mTitleTV.setText("");
		}

	}

	/**
	 * 设置dialog的内容
	 */
	public void setMyContent(String content) {
		// 没有标题的时候，设置内容的高度，文字大小
		if (mTitleTV.getVisibility() == View.GONE) {
			// Without a title, the message gets 65 dp of height and 16 sp text; with one, 50 dp
			// and 14 sp.
			mContentTV.setHeight(DisplayUtil.dip2px(mContext, 65));
			mContentTV.setTextSize(16);
		} else if (mTitleTV.getVisibility() == View.VISIBLE) {
			mContentTV.setHeight(DisplayUtil.dip2px(mContext, 50));
			mContentTV.setTextSize(14);
		}
		mContentTV.setText(content);
	}

	/**
	 * 设置dialog的两个按钮的点击事件
	 */
	public void setClickListener(View.OnClickListener noClick,
			View.OnClickListener yesClick) {
		// A null listener falls back to this dialog's own onClick, which only dismisses it.
		if (noClick != null)
			mView.findViewById(R.id.tv_dialogble_cancel).setOnClickListener(
					noClick);// 取消按钮点击事件
		else
			mView.findViewById(R.id.tv_dialogble_cancel).setOnClickListener(
					this);

		if (yesClick != null)
			mView.findViewById(R.id.tv_dialogble_confirm).setOnClickListener(
					yesClick);// 确定按钮点击事件
		else
			mView.findViewById(R.id.tv_dialogble_confirm).setOnClickListener(
					this);

	}

	/**
	 * 使用这个方法来使用自定义dialog
	 */
	public void showDialog(String title, String content,
			View.OnClickListener noClick,
			View.OnClickListener yesClick) {
		setMyTitle(title);
		setMyContent(content);
		setClickListener(noClick, yesClick);
		show();
	}

	@Override
	public void onClick(View v) {
		// Any click routed here, from either button, dismisses the dialog.
		switch (v.getId()) {
		default:
			dismiss();
		}
	}
}
