/*
 * Shows an untitled, full-width dialog with three tappable text views: the two side buttons report
 * the choice to the caller's Listener and close the dialog, while the underlined bottom text opens
 * a ZiLiaoGuiZeDialog with the expiry month given at construction.
 */
package com.solvito.newer.tiku.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.solvito.wantiku.R;

public class JiHuoBuZhou2Dialog  extends Dialog implements OnClickListener{
	private TextView btn_left;
	private TextView btn_right;
	private TextView bottom_btn;
	private Listener mListener;
	private Context mContext;
	/**
	 * Passed unchanged to ZiLiaoGuiZeDialog when the bottom text is tapped.
	 */
	private int mExpireMonth;


	
	public interface Listener
	{
		void jihuo();
		void fenxiang();
	}

	public JiHuoBuZhou2Dialog(Context context, int expireMonth, Listener listener) {
		super(context,R.style.upgrade_dialog);
		mContext=context;
		mListener=listener;
		mExpireMonth=expireMonth;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_jihuo_buzhou2);
		this.setCanceledOnTouchOutside(true);
		// Makes the window span the screen width, with height fitted to the content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	
		// Must follow setContentView, since findViewById searches the inflated layout.
		initView();
		
	}

	
	private void 	initView()
	{
		btn_left=findViewById(R.id.btn_left);
		btn_right=findViewById(R.id.btn_right);
		bottom_btn=findViewById(R.id.bottom_btn);
		// Underline the bottom link text
		bottom_btn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		bottom_btn.getPaint().setAntiAlias(true);
		btn_left.setOnClickListener(this);
		btn_right.setOnClickListener(this);
		bottom_btn.setOnClickListener(this);

	}


	@Override
	public void onClick(View v) {
     switch(v.getId())
     {
     case R.id.btn_left:
    	 // The listener may be null; the dialog still dismisses.
    	 if(mListener != null){
    		 mListener.jihuo();
   		 }
    	 this.dismiss();
    	 break;
    	 
     case R.id.btn_right:
    	 if(mListener !=null){
    		 mListener.fenxiang();
    	 }  
    	 this.dismiss();
    	 break;
    	 
    case R.id.bottom_btn:
    	// This dialog is not dismissed here, unlike the other two buttons.
    	new ZiLiaoGuiZeDialog(mContext,mExpireMonth).show();
    	break;
     }
		
	}





	
	
	
	}
