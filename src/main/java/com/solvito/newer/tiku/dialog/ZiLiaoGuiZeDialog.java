package com.solvito.newer.tiku.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.solvito.wantiku.R;

/**
 * The rules of the study material, naming the month count that the material stays valid.
 */
public class ZiLiaoGuiZeDialog extends Dialog {

	public ZiLiaoGuiZeDialog(Context context, int expireMonth) {
		super(context, R.style.upgrade_dialog);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_ziliao_guize);
		this.setCanceledOnTouchOutside(true);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		((TextView) findViewById(R.id.tv_guize)).setText(context.getString(R.string.ziliao_guize, expireMonth));
	}
}
