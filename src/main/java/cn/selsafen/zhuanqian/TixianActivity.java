/*
 * Shows the withdrawal screen: it reads the amount and name passed in the starting intent, routes
 * the back arrow and the three buttons to one click handler, and closes either with no result or
 * with the withdrawal result code for the caller.
 */
package cn.selsafen.zhuanqian;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selsafen.zhuanqian.comsg.prBaseActivity;
import cn.selsafen.zhuanqian.network.CommonUtils;

public class TixianActivity extends prBaseActivity implements View.OnClickListener{
	float mwithdraw;
	String name;
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tixian);
		
		ImageView iv_arrow = (ImageView) findViewById(R.id.iv_arrow);
		iv_arrow.setOnClickListener(this);

		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("提  现");
		
		Button bt_withdraw = (Button) findViewById(R.id.bt_withdraw);
		bt_withdraw.setOnClickListener(this);
		
		Button bt_return = (Button) findViewById(R.id.bt_return);
		bt_return.setOnClickListener(this);	
		
		Button bt_finish = (Button) findViewById(R.id.bt_finish);
		bt_finish.setOnClickListener(this);	
		
		Intent intent = getIntent();
		// Missing extras give 0.0f for the amount and null for the name.
		mwithdraw = intent.getFloatExtra("mwithdraw", 0.0f);
		name = intent.getStringExtra("name");
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back arrow and finish button close the screen without setting a result, so the
		// caller receives the default canceled result.
		case R.id.iv_arrow:
		case R.id.bt_finish:
			finish();
			break;
		case R.id.bt_withdraw:
			// The withdraw button only checks that the trimmed name is non-empty and shows a
			// prompt when it is empty.
			String username = ((EditText)findViewById(R.id.edt_name)).getText().toString().trim();
			if(username.length() == 0) {
				Toast.makeText(this, "请输入您的真实姓名！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.bt_return:
			returnSuccess();
			break;
		default:
			break;
		}

	}
	/**
	 * Sends CommonUtils.result__TIXIAN back to the caller with an empty intent before closing.
	 */
	private void returnSuccess() {
		Intent returnData = new Intent();   
		setResult(CommonUtils.result__TIXIAN, returnData);  
		finish();
	}
	
}
