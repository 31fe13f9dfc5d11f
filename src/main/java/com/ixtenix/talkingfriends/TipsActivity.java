/*
 * Shows a fixed-width dialog-style screen whose title, body and buttons come from a Bundle passed
 * as the "bundle" intent extra, and turns button presses into calls on the LimitUtils singleton.
 * The bundle's showSingleButton value picks either one labelled button or the cancel/confirm row.
 * Confirming starts verification in one of two ways, chosen by the "isChannelVerfy" flag in
 * LimitUtils' shared preferences: the channel callback registered on LimitUtils, or LimitUtils'
 * own ID-card view. Back and home keys are consumed, so the screen closes only through its
 * buttons. Results for request code 1000 are forwarded to the verify callback held by LimitUtils.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.talkingfriends.billing.impl.R;

public class TipsActivity extends Activity implements OnClickListener {
	static public String TAG = "LIBADS_LimitUtils_Tips";
	/**
	 * Static, so it holds the title of the most recent screen that was opened with a bundle and is
	 * shared by every instance.
	 */
	static public String mTitle = "";
	private Button single;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.child_tips);
		// Converts 300 dp to pixels for the current density, for example 600 px at density 2.0.
		// The height wraps the content.
		getWindow().setLayout(toPixels(300), LayoutParams.WRAP_CONTENT);
		getWindow().setGravity(Gravity.CENTER);
		
		Bundle bundle = getIntent().getBundleExtra("bundle");
		TextView title = findViewById(R.id.title);
		TextView content = findViewById(R.id.content);
		LinearLayout ll_button = findViewById(R.id.ll_button);
		Button cancel = findViewById(R.id.cancel);
		Button confirm = findViewById(R.id.confirm);
		single = findViewById(R.id.single);
		cancel.setOnClickListener(this);
		confirm.setOnClickListener(this);
		single.setOnClickListener(this);
		
		// Without the extra there is no text to show, so the screen closes at once. The listeners
		// were attached just before.
		if (bundle == null) {
			finish();
		} else {
			
			TipsActivity.mTitle = bundle.getString("titleText");
			String contentText = bundle.getString("contentText");
			// A missing key yields true, so the cancel/confirm row appears only when false is
			// passed explicitly.
			boolean showSingleButton = bundle.getBoolean("showSingleButton",true);
			String  singleText= bundle.getString("singleText");
			
			Log.d(TAG, TipsActivity.mTitle+" " + contentText +" "+ showSingleButton +" "+ singleText);
			title.setText(TipsActivity.mTitle);
			content.setText(contentText);
			
			// Only one of the two button groups is made visible here; the other keeps whatever
			// visibility the layout gives it.
			if (showSingleButton) {
				single.setVisibility(View.VISIBLE);
				single.setText(singleText);
			}else {
				ll_button.setVisibility(View.VISIBLE);
			}
			
		}
		

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			finish();
		} else if (v.getId() == R.id.confirm) {
			// Both branches close the screen after the hand-off. This holds even when no callback
			// is registered and only an error is logged.
			if(isGotoChannelVerify()){
				LimitUtils.ChannelVerifyInterface channelVerfiyInterface = LimitUtils.getInstance().getChannelVerifyInterface();
				if(channelVerfiyInterface!=null){
					channelVerfiyInterface.channelVerify(TipsActivity.this);
				}else{
					Log.e(TAG, "请设置回调 setChannelVerifyInterface,在回调里实现渠道实名接口调用");
				}
				finish();
			}else{
				LimitUtils.getInstance().showJinkeIDCardView();
				finish();
			}
		} else if (v.getId() == R.id.single) {
			
			// The label compared is the singleText passed in the bundle, so this branch depends on
			// that exact string. The first label starts verification like confirm, but on the
			// channel path this screen is not finished. The second label finishes this screen and
			// the activity held by LimitUtils, then kills the process. Any other label only closes
			// the screen.
			if (single.getText().equals("实名认证")) {
				if(isGotoChannelVerify()){
					LimitUtils.ChannelVerifyInterface channelVerfiyInterface = LimitUtils.getInstance().getChannelVerifyInterface();
					if(channelVerfiyInterface!=null){
						channelVerfiyInterface.channelVerify(TipsActivity.this);
					}else{
						Log.e(TAG, "请设置回调 setChannelVerifyInterface,在回调里实现渠道实名接口调用");
					}
					
				}else{
					LimitUtils.getInstance().showJinkeIDCardView();
					finish();
				}
				
			} else if (single.getText().equals("明天见")) {
				finish();
				LimitUtils.getInstance().getActivity().finish();
				Process.killProcess(Process.myPid());
			} else {
				finish();
			}
		}
	}
	
	private boolean isGotoChannelVerify(){
    	// An absent key reads as false, so the ID-card view is the default path.
    	boolean flag = LimitUtils.getInstance().getSP().getBoolean("isChannelVerfy", false);
    	Log.d(TAG, "是否走渠道实名 "+flag);
    	return flag;
    }
	
	
	private int toPixels(int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dip, getResources().getDisplayMetrics());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back and home keys keeps the dialog from being dismissed by keys.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG,"huawei tipsActivity  "+requestCode);
		//华为实名回调
		if(requestCode == 1000){
			LimitUtils.HuaweiVerifyInterface  verifyInterface = LimitUtils.getInstance().getHuaweiVerifyInterface();
			if(verifyInterface!=null){
				verifyInterface.huaweiVerify();
			}else{
				Log.e(TAG," 请正确设置华为实名认证结果查询回调 ");
			}
		}
		
	}
	
}
