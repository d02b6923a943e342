/*
 * Full-width translucent dialog that shows an optional line of text above a looping frame
 * animation, used as a loading indicator. Both constructors set isModel to false and build the
 * content through initUi. show, isShowing and dismiss wrap the Dialog calls in try blocks, so
 * exceptions there are swallowed, and dismiss stops the animation before closing.
 */
package cn.selsafen.zhuanqian.comsg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selsafen.zhuanqian.R;

/**
 * 加载等待对话框
 */
public class XnwProgressDialog extends Dialog {

	private Context context;
	private boolean isModel;
	private AnimationDrawable animation;
	private TextView        textView1;

	public XnwProgressDialog(Context context, int msgId) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
		this.isModel = false;
		initUi(context.getString(msgId));
	}

	public XnwProgressDialog(Context context, String strTip) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
		this.isModel = false;
		initUi(strTip);
	}

	/**
	 * 设置加载等待对话框弹出文本
	 * 
	 * @param strTip
	 */
	public void setDialogText(String strTip) {
		try {
			textView1.setText(strTip);
		} catch (NullPointerException e) {
		}
	}

	/**
	 * 加载参数
	 */
	public void initUi(String strTip) {

		super.setContentView(R.layout.xnw_progress_dialog_layout);

		// isModel is false from both constructors, so this sizing always runs: full display width
		// and a height from async_image_height. For example, a 1080x1920 display with a 300 px
		// height gives x 0 and y 810 under the top-left gravity.
		if (!isModel) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

			@SuppressWarnings("deprecation")
			Display d = wm.getDefaultDisplay();
			int width = d.getWidth();
			int height = d.getHeight();

			Window win = this.getWindow();
			win.setGravity(Gravity.LEFT | Gravity.TOP);
			WindowManager.LayoutParams lp = win.getAttributes();
			lp.width = width;
			lp.height = context.getResources().getDimensionPixelOffset(R.dimen.async_image_height);
			lp.x = (width - lp.width) / 2;
			lp.y = (height - lp.height) / 2;
			win.setAttributes(lp);

			this.setCanceledOnTouchOutside(true);
		}
		textView1 = (TextView) findViewById(R.id.textView1);
		// A null or empty tip hides the text view entirely, as happens with the empty string
		// passed by SplashActivity.
		if (strTip == null || "".equals(strTip)) {
			textView1.setVisibility(View.GONE);
		} else {
			textView1.setText(strTip);
		}

		ImageView imageView = (ImageView) findViewById(R.id.imageView1);
		try {
			animation = (AnimationDrawable) context.getResources().getDrawable(R.drawable.xnw_progress_dialog);
			imageView.setImageDrawable(animation);
			animation.setCallback(imageView);
			animation.setVisible(true, true);
			// Starting is posted to the image view's message queue, so the animation begins once
			// the view has been attached to a window.
			imageView.post(new Starter());
			setCancelable(true);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean isShowing() {
		boolean bResult = false;
		try {
			bResult = super.isShowing();
		} catch (Exception e) {
		}
		return bResult;
	}

	@Override
	public void show() {
		try {
			super.show();
		} catch (Exception e) {
		}
	}

	@Override
	public void dismiss() {
		try {
			// If loading the drawable failed in initUi, animation is still null here; the
			// exception is caught and printed below, and then super.dismiss is skipped.
			if (animation.isRunning()) {
				animation.stop();
			}
			super.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 方便AnimationDrawable播放的内部运行的Runnable */
	private class Starter implements Runnable {
		public void run() {
			animation.start();
		}
	}

}
