/*
 * A full-screen, focusable popup built around one static instance. getInstance reuses it for the
 * same activity and layout and re-inflates and rebuilds it when either changes. Callers set the
 * title, message and buttons, which are looked up in the shared content view, then call show to
 * center it over the activity. Each button handler runs the caller's listener and then dismisses
 * the popup.
 */
package com.zbar.lib;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

public class PopupDialog extends PopupWindow {

	/**
	 * Static state, so the setters and show always act on the view and activity of the latest
	 * getInstance call.
	 */
	private static PopupDialog mInstance;
	private static View mContentView;
	private static Activity mActivity;
	private static int mResourceId;
	
	public static PopupDialog getInstance(Activity activity,int resource){
		// Reusing the popup also keeps its previous texts and button listeners until they are set
		// again.
		if(mInstance == null || mActivity != activity || resource != mResourceId)
		{
			mActivity = activity;
			mResourceId = resource;
			mContentView = LayoutInflater.from(activity).inflate(resource, null);
			mInstance = new PopupDialog(activity,mContentView);
		}
		return mInstance;
	}
	
	
	
	private PopupDialog(Activity activity,View contentView){
		super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		// A non-null background is needed for the outside touches enabled on the next line to
		// dismiss the window.
		setBackgroundDrawable(new BitmapDrawable());
		setOutsideTouchable(true);
		setFocusable(true);
	}
	
	/**
	 * Makes the title visible and sets the message at 16 sp instead of the default 18.
	 */
	public void setDetail(String title, String msg){
		TextView tv;
		tv = (TextView) mContentView.findViewById(R.id.popupprompt_title);
		tv.setText(title);
		tv.setVisibility(View.VISIBLE);
		
		setMessage(msg,16f);
	}
	
	public void setMessage(String msg){
		setMessage(msg,R.id.popupprompt_text);
	}
	
	public void setMessage(String msg,float textSize){
		setMessage(msg,R.id.popupprompt_text,textSize);
	}
	public void setMessage(String msg,int messageXmlId){
		// The default message size is 18 sp.
		setMessage(msg,messageXmlId,18);
	}
	public void setMessage(String msg,int messageXmlId,float textSize){
		TextView tv;
		tv = (TextView) mContentView.findViewById(messageXmlId);
		tv.setText(msg);
		tv.setTextSize(textSize);
	}
	
	public void setPositiveButton(final View.OnClickListener listener){
		setPositiveButton(listener,R.id.popupprompt_delete,"");
	}
	public void setPositiveButton(final View.OnClickListener listener,String btnText){
		setPositiveButton(listener,R.id.popupprompt_delete,btnText);
	}
	
	public void setPositiveButton(final View.OnClickListener listener,int buttonXmlId){
		setPositiveButton(listener,buttonXmlId,"");
	}
	/**
	 * An empty btnText falls back to the ok string resource; btnText must not be null.
	 */
	public void setPositiveButton(final View.OnClickListener listener,int buttonXmlId,String btnText){
		Button btn;
		btn = (Button) mContentView.findViewById(buttonXmlId);
		if(btnText.isEmpty())
			btn.setText(R.string.ok);
		else
			btn.setText(btnText);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				dismiss();
			}
		});
	}
	public void setNegativeButton(final View.OnClickListener listener){
		setNegativeButton(listener,R.id.popupprompt_cancel,"");
	}
	public void setNegativeButton(final View.OnClickListener listener,int buttonXmlId){
		setNegativeButton(listener,buttonXmlId,"");
	}
	public void setNegativeButton(final View.OnClickListener listener,String btnText){
		setNegativeButton(listener,R.id.popupprompt_cancel,btnText);
	}
	/**
	 * Works like the positive button, but falls back to the cancle string resource.
	 */
	public void setNegativeButton(final View.OnClickListener listener,int buttonXmlId,String btnText){
		Button btn;
		btn = (Button) mContentView.findViewById(buttonXmlId);
		if(btnText.isEmpty())
			btn.setText(R.string.cancle);
		else
			btn.setText(btnText);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				dismiss();
			}
		});
	}
	
	public void show(){			
		// Anchors on the first child of the activity's content frame and centers the popup there
		// with no offset.
		View view=((ViewGroup)mActivity.findViewById(android.R.id.content)).getChildAt(0);
		showAtLocation(view, Gravity.CENTER, 0, 0);
	}
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		// popupprompt is made visible on every show, whether it comes through show or a direct
		// showAtLocation call.
		mContentView.findViewById(R.id.popupprompt).setVisibility(View.VISIBLE);
		super.showAtLocation(parent, gravity, x, y);
	}
}
