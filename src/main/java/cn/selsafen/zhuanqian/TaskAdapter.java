/*
 * Drives a list of reward tasks in which each row moves one task through download, install,
 * open-and-wait and reward-claim stages. getView picks the stage from the item's flags, the shared
 * download progress and whether the package is installed, then SelectButton recolours the row's
 * step markers to match. Only one task is active at a time, held in mCurrentItem; touching a
 * different task while one is active raises a dialog that abandons the old task. A Timer ticks
 * every second and, only while m_timer_valid is set, decrements remain_seconds and posts to the
 * handler, which redraws the list. Download callbacks update the progress fields and, on success,
 * save the APK path to the "userInfo" preferences so that restoreItem, run from onResume, can
 * rebuild the active task.
 */
package cn.selsafen.zhuanqian;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.selsafen.zhuanqian.network.CommonUtils;
import cn.selsafen.zhuanqian.network.DownLoadThread;
import cn.selsafen.zhuanqian.network.IDownloadCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TaskAdapter extends BaseAdapter implements View.OnClickListener, IDownloadCallback, TaskItem.itemevent {
	// 自定义开关，默认保存到内部路径，打开开关后，保存到外部路径
	public static boolean externalpath = false;

	/**
	 * Cached on each row view through setTag, but getView still looks up and reassigns every field
	 * on each call, so the holder only carries references and no state.
	 */
	private class ViewHolder {
		LinearLayout rl_taskdetail;
		RelativeLayout rl_taskoperation;
		TextView tv_money;
		TextView tv_appname;
		ImageView iv_appicon;
		LinearLayout ll_download;
		LinearLayout ll_install;
		LinearLayout ll_open;
		LinearLayout ll_button;
		Button btn_hongbao;
		TextView tv_download;
		TextView tv_install;
		TextView tv_open;
		TextView tv_return;
		View line1;
	}

	Context mContext;
	/**
	 * Row count that getCount reports only when listData is null.
	 */
	final int gcount = 10;
	LayoutInflater inflater = null;
	List<TaskItem> listData = new ArrayList<TaskItem>();
	private DownLoadThread downLoadThread;
	/**
	 * Last URL and percentage reported through onProgress; getView shows the percentage only on
	 * the row whose url matches, and only while the percentage is above zero.
	 */
	private String downing_url;
	private int downing_progress;
	/**
	 * The one task in progress; set by a button click or restoreItem, and cleared by the confirm
	 * dialog, refresh or a failed download.
	 */
	private TaskItem mCurrentItem = null;
	Dialog mDialog = null;

	/**
	 * Seconds left in the open-and-wait stage; written by the timer thread and by startrun and
	 * restoreItem, and read by getView on the UI thread.
	 */
	private int remain_seconds;
	protected Timer m_timer;
	/**
	 * Runs on the Timer's own thread, so it touches no views and hands the new count to the
	 * handler instead; after startrun sets 180, the first tick sends 179.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			if (m_timer_valid) {
				remain_seconds--;
				Message message = new Message();
				message.what = 1;
				message.arg1 = remain_seconds;
				handler.sendMessage(message);
			}
		}
	};

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the adapter, so the
	 * redraw happens there; once the count reaches zero or below the countdown is switched off,
	 * and the redraw changes the button from the countdown text to the claim text.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (remain_seconds <= 0)
					stopTimer();
				notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Gate for the ticking task; the Timer itself keeps firing every second whatever this flag
	 * says.
	 */
	boolean m_timer_valid = false;

	public TaskAdapter(Context context) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		downing_progress = 0;
		mCurrentItem = null;
		m_timer = new Timer();
		// First tick after one second, then every second, but ticks do nothing until startrun or
		// rerun sets the flag.
		m_timer.schedule(task, 1000, 1000);
		m_timer_valid = false;
	}

	public void add(TaskItem item) {
		// New tasks go to the top, which shifts the position of every existing row by one.
		listData.add(0, item);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return listData != null ? listData.size() : gcount;
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_task_new, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final TaskItem item = (TaskItem) getItem(position);
		holder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
		holder.tv_appname = (TextView) convertView.findViewById(R.id.tv_appname);
		holder.iv_appicon = (ImageView) convertView.findViewById(R.id.iv_appicon);
		holder.rl_taskdetail = null;
		holder.rl_taskoperation = null;
		holder.ll_download = (LinearLayout) convertView.findViewById(R.id.ll_download);
		holder.ll_install = (LinearLayout) convertView.findViewById(R.id.ll_install);
		holder.ll_open = (LinearLayout) convertView.findViewById(R.id.ll_open);
		holder.ll_button = (LinearLayout) convertView.findViewById(R.id.ll_button);
		holder.line1 = convertView.findViewById(R.id.line1);
		holder.btn_hongbao = (Button) convertView.findViewById(R.id.btn_hongbao);
		// The button carries its task so onClick can tell which row was pressed, even when a
		// recycled view now shows a different item.
		holder.btn_hongbao.setTag(item);
		holder.tv_download = null;
		holder.tv_install = (TextView) convertView.findViewById(R.id.tv_install);
		holder.tv_open = null;
		holder.tv_return = null;
		holder.btn_hongbao.setOnClickListener(this);
		if (holder.tv_download != null) {
			holder.tv_download.setOnClickListener(this);
			holder.tv_install.setOnClickListener(this);
			holder.tv_open.setOnClickListener(this);
			holder.tv_return.setOnClickListener(this);
		}

		// Shows the task's value with a plus sign and the yuan suffix, for example "+2元" when
		// mValue is 2.
		holder.tv_money.setText("+" + item.mValue + "元");
		holder.tv_appname.setText(item.appname);

		// A loaded bitmap wins; otherwise the bundled resource icon is shown.
		if (item.applogo != null)
			holder.iv_appicon.setImageBitmap(item.applogo);
		else
			holder.iv_appicon.setImageResource(item.mIcon);

		if (item.expanded) {
			holder.ll_download.setVisibility(View.VISIBLE);
			holder.ll_install.setVisibility(View.VISIBLE);
			holder.ll_open.setVisibility(View.VISIBLE);
			holder.ll_button.setVisibility(View.VISIBLE);
			holder.btn_hongbao.setVisibility(View.VISIBLE);
			holder.line1.setVisibility(View.VISIBLE);
		} else {
			holder.ll_download.setVisibility(View.GONE);
			holder.ll_install.setVisibility(View.GONE);
			holder.ll_open.setVisibility(View.GONE);
			holder.ll_button.setVisibility(View.GONE);
			holder.btn_hongbao.setVisibility(View.GONE);
			holder.line1.setVisibility(View.GONE);
		}

		// Stages are checked in order: hidden button, finished, APK on disk, downloading, not
		// started. An item with a saved APK whose package is not installed therefore shows the
		// install text, even if a download is also reported.
		if (item.mHideButton) {
			holder.btn_hongbao.setVisibility(View.GONE);
			SelectButton(convertView, R.id.btn_hongbao);
		} else if (item.mFinished) {
			// Until remain_seconds reaches zero the button shows the countdown and the claim text
			// appears only afterwards, so the shared counter decides this text for whichever row
			// is finished.
			if (remain_seconds > 0) {
				holder.btn_hongbao.setText("  打开体验中，还余" + remain_seconds + "秒  ");
			} else {
				holder.btn_hongbao.setText("  领取奖励  ");
			}
			SelectButton(convertView, R.id.tv_return);
		} else if (item.mApkFilename != null && item.mApkFilename.length() > 0) {
			// The package name is read from the APK file; an empty or null result falls back to
			// the item's stored name before the installed check.
			String mPackageName = apkInfo(item.mApkFilename, mContext);
			if (mPackageName == null || mPackageName.length() == 0)
				mPackageName = item.packagename;
			if (!CommonUtils.isAppInstalled(mContext, mPackageName)) {
				holder.btn_hongbao.setText("  安装  ");
				SelectButton(convertView, R.id.tv_install);
			} else {
				holder.btn_hongbao.setText("  打开并体验 3分钟  ");
				SelectButton(convertView, R.id.tv_open);
			}
		} else if (isItemDownloading(item) && downing_progress > 0) {
			holder.btn_hongbao.setText("  下载中：" + downing_progress + "%  ");
			SelectButton(convertView, R.id.tv_download);
		} else {
			holder.btn_hongbao.setText("  开始任务  ");
			SelectButton(convertView, -1);
		}
		return convertView;
	}

	/**
	 * Sets the row's step indicators for a stage id; -1 is the not-started look, with the money
	 * shown and the open and finish dots gray, and an unknown id changes nothing.
	 */
	void SelectButton(View convertView, int id) {
		if (id == -1) {
			convertView.findViewById(R.id.tv_money).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.tv_process).setVisibility(View.GONE);
			convertView.findViewById(R.id.view_open).setBackgroundResource(R.drawable.shape_corner_dot_gray);
			convertView.findViewById(R.id.view_finish).setBackgroundResource(R.drawable.shape_corner_dot_gray);
		} else if (id == R.id.tv_download) {
			convertView.findViewById(R.id.tv_money).setVisibility(View.GONE);
			convertView.findViewById(R.id.tv_process).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.tv_status).setVisibility(View.GONE);
		} else if (id == R.id.tv_install) {
			convertView.findViewById(R.id.tv_money).setVisibility(View.GONE);
			convertView.findViewById(R.id.tv_process).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.tv_status).setVisibility(View.GONE);
		} else if (id == R.id.tv_open) {
			convertView.findViewById(R.id.view_open).setBackgroundResource(R.drawable.shape_corner_dot_green);
			convertView.findViewById(R.id.tv_money).setVisibility(View.GONE);
			convertView.findViewById(R.id.tv_process).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.tv_status).setVisibility(View.GONE);
		} else if (id == R.id.tv_return) {
			convertView.findViewById(R.id.view_open).setBackgroundResource(R.drawable.shape_corner_dot_green);
			convertView.findViewById(R.id.view_finish).setBackgroundResource(R.drawable.shape_corner_dot_green);
			convertView.findViewById(R.id.tv_money).setVisibility(View.GONE);
			convertView.findViewById(R.id.tv_process).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.tv_status).setVisibility(View.GONE);
		} else if (id == R.id.btn_hongbao) {
			convertView.findViewById(R.id.view_finish).setBackgroundResource(R.drawable.shape_corner_dot_green);
			convertView.findViewById(R.id.tv_money).setVisibility(View.GONE);
			convertView.findViewById(R.id.tv_process).setVisibility(View.GONE);
			convertView.findViewById(R.id.tv_status).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * equalsIgnoreCase returns false while downing_url is null, so no row counts as downloading
	 * before the first progress report; item.url must be non-null.
	 */
	private boolean isItemDownloading(TaskItem item) {
		return item.url.equalsIgnoreCase(downing_url);
	}

	/**
	 * Both dialog buttons are routed to this adapter's onClick, which tells them apart by view id.
	 */
	private void showDialog(Context context) {
		mDialog = new Dialog(context);
		mDialog.setContentView(R.layout.pop_messagebox);
		Button confirm_button = (Button) mDialog.findViewById(R.id.dialog_button_confirm);
		Button cancel_button = (Button) mDialog.findViewById(R.id.dialog_button_cancel);
		TextView dialog_text = (TextView) mDialog.findViewById(R.id.dialog_text);
		dialog_text.setText("旧的任务尚未完成，确定要放弃旧任务，开始新任务？");
		confirm_button.setOnClickListener(this);
		cancel_button.setOnClickListener(this);
		mDialog.show();
	}

	/**
	 * Clicking any task other than the active one, compared by package name ignoring case, opens
	 * the abandon dialog and leaves the rows as they are. Otherwise the clicked row toggles, and
	 * expanding it collapses every other row, so at most one row stays expanded.
	 */
	public void onItemClick(int position) {
		if (position >= 0 && position < listData.size()) {
			TaskItem currentitem = listData.get(position);
			if (mCurrentItem != null && !currentitem.packagename.equalsIgnoreCase(mCurrentItem.packagename)) {
				showDialog(mContext);
				return;
			}

			currentitem.expanded = !currentitem.expanded;
			listData.set(position, currentitem);

			// collapse other items if current is expanded
			if (currentitem.expanded) {
				for (int i = 0; i < listData.size(); ++i) {
					if (i != position) {
						TaskItem tmp_item = listData.get(i);
						tmp_item.expanded = false;
						listData.set(i, tmp_item);
					}
				}
			}
			notifyDataSetChanged();
		}
	}

	protected void stopTimer() {
		m_timer_valid = false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_hongbao:
			// The task's own click handler decides what happens next and may call back into this
			// adapter, for example downloadapk or startrun.
			mCurrentItem = (TaskItem) view.getTag();
			if (!mCurrentItem.onItemClick(view, mContext, this))
				return;
			break;

		// Abandoning the old task stops any running download and resets the task's stage flags and
		// the shared progress, so its row draws as not started again.
		case R.id.dialog_button_confirm:
			mDialog.cancel();
			if (downLoadThread != null)
				downLoadThread.setExit();
			mCurrentItem.itemfinish(false);
			mCurrentItem.expanded = false;
			mCurrentItem.mFinished = false;
			mCurrentItem.mHideButton = false;
			mCurrentItem.mApkFilename = "";
			mCurrentItem = null;
			downing_url = null;
			downing_progress = 0;
			notifyDataSetChanged();
			break;

		case R.id.dialog_button_cancel:
			mDialog.cancel();
			break;
		}
	}
	/**
	 * Resolves the package name the same way getView does, so the app that is launched is the one
	 * whose install state the row showed.
	 */
	protected static void openApp(TaskItem item, Context mContext) {
		String mPackageName = apkInfo(item.mApkFilename, mContext);
		if(mPackageName == null || mPackageName.length() == 0)
			mPackageName = item.packagename;
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mPackageName);
        // an app that is gone or has no launcher is not opened
        if (intent != null)
            mContext.startActivity(intent);		
	}
	/**
	 * Only one download can run; while downLoadThread is set, every call just shows a wait toast.
	 * A task that already has an APK file is installed instead of downloaded again.
	 */
	public void downloadapk(TaskItem item, String adurl) {
		if (downLoadThread == null) {
			if (item.mApkFilename == null || item.mApkFilename.length() == 0) {
				Toast.makeText(mContext, "开始下载", Toast.LENGTH_SHORT).show();
				String filebase = mContext.getFilesDir().getAbsolutePath();
				// On Android 7.0 and later files go to the app's internal files directory unless
				// externalpath is set; on older versions they always go to external storage, under
				// a "selsafen" folder.
				if (externalpath || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					filebase = Environment.getExternalStorageDirectory().toString();
				}
				filebase = filebase + File.separator + "selsafen";
				final File file = new File(filebase);
				if (!file.exists()) {
					file.mkdir();
				}
				final String filename = file + File.separator + generateLocalFileName(4) + ".apk";
				// The cast requires the adapter to have been built with an Activity, or starting a
				// download throws ClassCastException.
				downLoadThread = new DownLoadThread((Activity) mContext, filename, adurl, item.url);
				downLoadThread.setCallback(this).start();
			} else {
				item.report_install();
				DownLoadThread.installApk(mContext, item.mApkFilename);
			}
		} else {
			Toast.makeText(mContext, "正在下载，请稍候……", Toast.LENGTH_SHORT).show();
		}
	}

	public int getremain_seconds() {
		return remain_seconds;
	}

	public void refresh() {
		mCurrentItem = null;
		notifyDataSetChanged();
	}

	/**
	 * Starts the three-minute wait that the open button advertises (180 seconds, or 20 in the test
	 * build) and enables the countdown.
	 */
	public void startrun() {
		remain_seconds = 180;
		if (CommonUtils.TEST_VERSION)
			remain_seconds = 20;
		m_timer_valid = true;
		TaskItem.waitingreward(mContext);
	}
	/**
	 * Resumes counting from the current remain_seconds without resetting it; restoreItem sets the
	 * count first and then calls this.
	 */
	public void rerun() {
		m_timer_valid = true;
	}

	@Override
	public void onThreadFinished(String filename) {
		downLoadThread = null;
		if (mCurrentItem != null) {
			if (filename == null || filename.length() == 0) {
				mCurrentItem = null;
				downing_url = null;
				downing_progress = 0;
				notifyDataSetChanged();
				return;
			}
			mCurrentItem.report_downloadfinish();
			mCurrentItem.report_install();
			mCurrentItem.mApkFilename = filename;
			// A missing name, or one starting with "#", is replaced by the name read from the
			// downloaded APK.
			if(mCurrentItem.packagename == null || mCurrentItem.packagename.length() == 0 || mCurrentItem.packagename.startsWith("#"))
				mCurrentItem.packagename = apkInfo(mCurrentItem.mApkFilename, this.mContext);
			// 保存已下载的apk文件名
			SharedPreferences mSharedPreferences = this.mContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = mSharedPreferences.edit();
			edit.putString("apkfilename", mCurrentItem.mApkFilename);
			// commit writes synchronously, so the path is on disk before the list redraws.
			edit.commit();
		}	
		notifyDataSetChanged();
	}

	@Override
	public void onThreadProgress(int nProgress) {		
	}

	@Override
	public void onDownloadStart(String file_name){
		if(mCurrentItem != null)
			mCurrentItem.report_downloadstart();
	}
	@Override
	public String analysefilename(String file_name) {
		return mCurrentItem != null ? mCurrentItem.analysefilename(file_name) : null;
	}

	/**
	 * Returns null for a null path, an empty string when the file cannot be parsed as an APK, and
	 * the package name otherwise.
	 */
	public static String apkInfo(String absPath, Context context) {
		if(absPath == null)
			return null;
        PackageManager pm = context.getPackageManager();
        PackageInfo pkgInfo = pm.getPackageArchiveInfo(absPath, PackageManager.GET_ACTIVITIES);
        String packageName = "";
        if (pkgInfo != null) {
            ApplicationInfo appInfo = pkgInfo.applicationInfo;
            appInfo.sourceDir = absPath;
            appInfo.publicSourceDir = absPath;
            packageName = appInfo.packageName;
            pm.getApplicationIcon(appInfo);
            appInfo.loadIcon(pm);
        } else {
            return "";
        }
        return packageName;		
	}

	/**
	 * Counter shared by all adapters in the process; generateLocalFileName(4) gives "adimg4000" on
	 * the first call and "adimg4001" on the next.
	 */
	static int fileindex = 0;
	public static String generateLocalFileName(int i){		
		final int number = fileindex + i * 1000;
		fileindex++;
		return "adimg" + number;
	}

	public void onProgress(String url, int nProgress) {
		downing_url = url;
		downing_progress = nProgress;
		notifyDataSetChanged();		
	}

	public void onResume() {
		notifyDataSetChanged();
		restoreItem();
	}
	/**
	 * Finds the first row whose package matches the saved current package and makes it active with
	 * the saved APK path. A non-empty "waitingreward" value marks the task finished and is read as
	 * a millisecond timestamp to resume the countdown.
	 */
	private void restoreItem(){
		SharedPreferences mSharedPreferences = this.mContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		String packname = mSharedPreferences.getString("current_packagename", "");
		if(packname == null || packname.length() <= 0)
			return;
		for(int i = 0; i < listData.size(); i++){
			TaskItem listitem = listData.get(i);
			if(listitem.packagename == null || !listitem.packagename.equalsIgnoreCase(packname))
				continue;
			mCurrentItem = listitem;
			mCurrentItem.mApkFilename = mSharedPreferences.getString("apkfilename", "");
			String mCurrentWaitingTime = mSharedPreferences.getString("waitingreward", "");
			mCurrentItem.mFinished = (mCurrentWaitingTime != null && mCurrentWaitingTime.length() > 0);
			if(mCurrentItem.mFinished){
				try{
					long nLast = Long.valueOf(mCurrentWaitingTime);
					long nNow = new Date().getTime();
	                 // Elapsed time is cut to whole seconds; a start 60,500 ms ago leaves 180 - 60
	                 // = 120, and a result of zero or less is switched off by the first tick's
	                 // handler message.
	                 int seconds = 180 - (int)((nNow - nLast) / 1000);
	                 remain_seconds = seconds;
	                 rerun();
				}catch(Exception e) {
				}
			}
			if(!mCurrentItem.expanded)
				onItemClick(i);
			break;
		}
	}

	/**
	 * Once the Timer is cancelled it cannot be scheduled again, so this adapter can no longer
	 * count down.
	 */
	public void finish() {
		stopTimer();		
		m_timer.cancel();
	}

	/**
	 * Only the row at newPosition is updated, and the coordinates are cut to ints before being
	 * passed to it.
	 */
	public void setxy(int oldPosition, int newPosition, float oldX, float oldY, float newX, float newY) {
		if (newPosition >= 0 && newPosition < listData.size()) {
			TaskItem curritem = listData.get(newPosition);
			if (curritem != null)
				curritem.setxy((int) oldX, (int) oldY, (int) newX, (int) newY);
		}
	}


}
