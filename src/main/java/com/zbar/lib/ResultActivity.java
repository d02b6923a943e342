/*
 * Shows the address being fetched, copies it to the local path on a worker thread, and then closes
 * with RESULT_OK. The "localfile" extra carries the path on success and an empty string on any
 * failure. Callers must therefore check that string, not the result code.
 */
package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads the "url" extra into the "localfile" extra and returns "localfile" to the caller.
 */
public class ResultActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String url = getIntent().getStringExtra("url");
		final String localfile = getIntent().getStringExtra("localfile");
		TextView tv_result = new TextView(this);
		// The label reads "Downloading:" followed by the address.
		tv_result.setText("下载中：" + url);
		setContentView(tv_result);

		// Network I/O runs off the main thread; setResult and finish are posted back to the UI
		// thread once the copy ends.
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean done = false;
				try (InputStream in = new URL(url).openStream()) {
					// REPLACE_EXISTING overwrites a file already at that path instead of failing.
					Files.copy(in, new File(localfile).toPath(), StandardCopyOption.REPLACE_EXISTING);
					done = true;
				} catch (Exception e) {
					Log.e("ResultActivity", url, e);
				}
				final Intent data = new Intent();
				// done is set only after the copy completes, so a partial download still reports
				// an empty path.
				data.putExtra("localfile", done ? localfile : "");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setResult(RESULT_OK, data);
						finish();
					}
				});
			}
		}).start();
	}
}
