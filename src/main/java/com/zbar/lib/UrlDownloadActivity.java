/*
 * Takes a URL typed into a text field and starts ResultActivity with it and a target path under
 * the external "xxReader" directory. Local paths reported back under request code 2001 collect in
 * lstDownload. Leaving by the back button or the back key returns them to the caller as
 * "downloadfile" with RESULT_OK.
 */
package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;

public class UrlDownloadActivity extends Activity {
	
	/**
	 * Local paths from finished ResultActivity runs; returned to the caller on exit.
	 */
	ArrayList<String> lstDownload=new ArrayList<String>();	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_url);
		
		findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.KEYCODE_BACK, 0));
			}
		});	
		findViewById(R.id.btnDownload).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText etUrl=(EditText)findViewById(R.id.et_url);
				String url=etUrl.getText().toString();
				// Empty input is ignored; the text is not otherwise checked before use.
				if(!url.isEmpty()){
					startDownload(url);
				}
			}
		});
	}
	
	
	private void startDownload(String rawResult) {

		/*
		 * 文件名取 URL 的最后一段，去掉 ? 之后的参数，
		 * 保存到外部存储的 xxReader 目录下
		 */
		Intent intent = new Intent(this, ResultActivity.class);
		intent.putExtra("url", rawResult);

		String pathArr[] = rawResult.split("/");
		if (pathArr.length >= 1) {
			String normalizeFileName = pathArr[pathArr.length - 1];
			pathArr = normalizeFileName.split("\\?");
			if (pathArr.length >= 1) {
				normalizeFileName = pathArr[0];
			} else
				return;
			String downloadDir = Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ File.separator + "xxReader";
			File myFile = new File(downloadDir);
			if (!myFile.exists())
				myFile.mkdir();
			String strLocalfile = downloadDir + File.separator
					+ normalizeFileName;
			intent.putExtra("localfile", strLocalfile);
			startActivityForResult(intent, 2001);
		}

	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
	  switch(requestCode){
	  // Keeps every non-empty "localfile" extra, whatever the result code.
	  case 2001:
			if(intent!=null){
				String strLocalfile = intent.getStringExtra("localfile");
				if(strLocalfile!=null&&!strLocalfile.isEmpty())
					lstDownload.add(strLocalfile);
			}
			break;
	  default:
		 break;   
	   }
	 }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  boolean result = false;
	  switch(keyCode){
	   case KeyEvent.KEYCODE_BACK:
	    // Only the first press returns the list and finishes; key repeats fall through to default
	    // handling.
	    if(event.getRepeatCount()==0){
				Intent intent=new Intent();
				intent.putStringArrayListExtra("downloadfile", lstDownload);
				setResult(RESULT_OK,intent);
	    	 finish();
	    	 result = true;
	    	 break;
	    	}
	    	    
	    default: result = super.onKeyDown(keyCode, event);
	   }
	  return result;
	 }
}
