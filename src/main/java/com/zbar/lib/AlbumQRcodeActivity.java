/*
 * Lets the user pick a gallery image, decodes a QR code from it with ZXing, and starts
 * ResultActivity with the decoded URL and a target path under the external "xxReader" directory.
 * Each ResultActivity that finishes reports its local file under request code 2001, and these
 * paths collect in lstDownload. Leaving by the back button or the back key returns the collected
 * list to the caller as the "downloadfile" extra with RESULT_OK.
 */
package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.RGBLuminanceSource;

import java.io.File;
import java.util.ArrayList;

public class AlbumQRcodeActivity extends Activity {
	
	private static final int REQUEST_CODE = 100;
	private static final String TAG = AlbumQRcodeActivity.class.getSimpleName();
	/**
	 * Local paths reported back by ResultActivity; returned to the caller when the activity exits.
	 */
	ArrayList<String> lstDownload=new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_qrcode);
		
		findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the on-screen back button through onKeyDown, so both ways out set the same
				// result.
				onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.KEYCODE_BACK, 0));
			}
		});	
		findViewById(R.id.btn_choose_qrcode).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectQrcode();
			}
		});
	}
	
	/**
	 * Wraps an image pick in a chooser; the picked image comes back in onActivityResult under
	 * REQUEST_CODE.
	 */
	private void selectQrcode() {
		Intent innerIntent = new Intent(Intent.ACTION_PICK);
		innerIntent.setType("image/*");
		Intent wrapperIntent = Intent.createChooser(innerIntent, "选择二维码图片");
		this.startActivityForResult(wrapperIntent, REQUEST_CODE);

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
	  switch(requestCode){
	  case REQUEST_CODE:
		if(resultCode == RESULT_OK){
			try {
	         // Any exception in these steps, from a path that can't be resolved to an image with
	         // no QR code, ends in the catch block and shows the invalid_qrcode toast.
	         Uri originalUri = intent.getData();
	         String path = getRealPathFromURI(originalUri);
	         
	         MultiFormatReader multiFormatReader = new MultiFormatReader();

	         // The luminance source is built from the file path, binarized, and decoded by trying
	         // the reader's formats.
	         Result result = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(path))));

	         String textString = result.getText();
	         startDownload(textString);
	         
	        } catch (Exception e) {
	            Toast.makeText(this, R.string.invalid_qrcode, Toast.LENGTH_SHORT).show();
	            Log.e(TAG, e.toString());
	        }
		}
		break;
	  // 2001 is the request code startDownload uses. Every non-empty "localfile" extra is kept,
	  // whatever the result code.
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
	
	/**
	 * Reads the DATA column of the first row for the picked URI and returns null when there are no
	 * rows. The cursor is closed in finally even if reading throws.
	 */
	public String getRealPathFromURI(Uri contentUri) {
	    String res = null;
	    String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
	    try {
	        if (cursor.moveToFirst()) {
	            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	            res = cursor.getString(column_index);
	        }
	    } finally {
	        cursor.close();
	    }
	    return res;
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  boolean result = false;
	  switch(keyCode){
	   case KeyEvent.KEYCODE_BACK:
	    // Only the first press finishes; repeated events from a held key fall through to default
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
