/*
 * Static helpers built around an application Context and main-thread id that init stores, so init
 * must run first, on the main thread, before the preference, context and thread-check methods are
 * used. isMainThread compares the current thread id against the one captured in init, and
 * runOnMainThread and showToastOnMainThread build on that check to either run work inline or post
 * it to a main-looper Handler. A shared Timer field gives a 500 ms window in which repeated
 * scheduleTimerReset calls do nothing. The rest are thin wrappers over resources,
 * SharedPreferences, permissions and overlay window parameters.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.caltavex.pjsip.views.PhoneFloatView;

import java.net.InetAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppHelper {

	/**
	 * Kernel thread id recorded by init; stays 0 until then, and since real thread ids are never 0
	 * every thread counts as non-main before init.
	 */
	private static int mainThreadId;

	/**
	 * -1 until setIconRes is called.
	 */
	private static int iconRes=-1;

	public static Context appContext ;


	private static String broadcast = "";

	/**
	 * Non-null means a 500 ms window started by scheduleTimerReset (or a timer installed by
	 * setTimer) is still active.
	 */
	private static Timer timer;


	/**
	 * Replaces the shared reference and returns the same timer, so while it is non-null
	 * scheduleTimerReset returns without scheduling anything.
	 */
	public static Timer setTimer(Timer timer) {
			AppHelper.timer = timer;
			return timer;
	}
	public static String getBroadcast() {
		return broadcast;
	}

	public static void setBroadcast(String broadcast) {
		AppHelper.broadcast = broadcast;
	}

	/**
	 * Channels are created before the context is stored; the thread id taken here becomes the
	 * reference for isMainThread, so calling init off the main thread makes every later check
	 * wrong.
	 */
	public static void init(Context context){
		AppInitializer.createChannels(context);
		appContext = context;
		mainThreadId = android.os.Process.myTid();
	}
	/**
	 * 获取主线程的handler
	 */
	public static Handler getMainHandler() {
		// Builds a new Handler on each call, all bound to the main looper.
		return new Handler(Looper.getMainLooper());
	}

	/**
	 * 获取主线程的id
	 */
	public static int getMainThreadId() {
		return mainThreadId;
	}

	public static int getIconRes() {
		return iconRes;
	}

	public static boolean isMainThread(){
		return (android.os.Process.myTid()==AppHelper.getMainThreadId());
	}

	public static Context getAppContext() {
			return appContext;
	}

	/**
	 * Runs the task on a new work thread.
	 */
	public static void runOnWorkThread(Runnable runnable){
		// Starts a fresh, unpooled thread per call.
		new Thread(runnable).start();
	}

	/**
	 * The first call starts a timer whose task calls cancelTimer after 500 ms, nulling the field;
	 * calls during those 500 ms see a non-null timer and return, so at most one such timer is
	 * pending.
	 */
	public static void scheduleTimerReset(){
			if(timer==null) {
					timer = new Timer();
					timer.schedule(new TimerTask() {
							@Override
							public void run() {
									//清空timer引用
									cancelTimer();
							}
					}, 500);// 设定指定的时间time,此处为500毫秒
			}
	}


	/**
	 * Also runs on the timer's own thread when the 500 ms task fires; cancelling a Timer from
	 * inside its task is allowed.
	 */
	public static void cancelTimer(){
			if(timer!=null){
					timer.cancel();
					timer = null;
			}
	}
	/**
	 * Runs synchronously when already on the main thread; otherwise it is only queued, so the
	 * caller cannot assume the work is done on return.
	 */
	public static void runOnMainThread(Runnable runnable){
		if(isMainThread()){
			runnable.run();
		}else{
			getMainHandler().post(runnable); // 将Runnable对象transform成Message对象，然后进行发送，最后在handlerMessage()中进行处理
		}
	}
	/**
	 * Toast needs a looper thread, so the call is routed through runOnMainThread.
	 */
	public static void showToastOnMainThread(final Context context, final String content) {
			AppHelper.runOnMainThread(new Runnable() {
					@Override
					public void run() {
							showToast(context, content);
					}
			});

	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * With START|TOP gravity, x and y are offsets from the top-left corner, taken from the
	 * position stored on PhoneFloatView; TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps
	 * permission.
	 */
	public static WindowManager.LayoutParams createFloatLayoutParams(){
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.START | Gravity.TOP;
		params.x = PhoneFloatView.floatX;
		params.y = PhoneFloatView.floatY;
	//若设置了WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE，弹出式控件的事件传递会传给它后面的窗口
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		params.format = PixelFormat.TRANSPARENT;
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		return params;
	}



	public static int getColor(Context context,int color) {
		return context.getResources().getColor(color);

	}

	/**
	 * dp转像素
	 */
	public static int dpToPixels(Context context,int dp) {
		// applyDimension scales by screen density and returns a float that the cast truncates,
		// e.g. 3 dp at density 1.5 gives 4.5, returned as 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * @param dip A value in dp (Density independent Pixels) unit. Which we need
	 *            to convert into pixels
	 * @return An int value to represent px equivalent to dp depending on device
	 * density
	 */
	public static int dipToPx(Context context, int dip) {
		// Same conversion as dpToPixels, including the truncation.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				context.getResources().getDisplayMetrics());
	}


	/**
	 * 获取资源文件的图片
	 *
	 * @return 通过资源Id获取bitmap
	 */
	public static Bitmap loadBitmapResource(Context context, int drawableId) {
		// BitmapFactory returns null when the resource cannot be decoded as a bitmap, such as a
		// vector drawable.
		return BitmapFactory.decodeResource(context.getResources(), drawableId);
	}

	public static int getDimenPixelSize(Context context, int id) {
		return context.getResources().getDimensionPixelSize(id);
	}

	public static List<String> getStringArrayList(Context context, int id) {
		// Arrays.asList gives a fixed-size list backed by the array, so add or remove throw.
		return Arrays.asList(context.getResources().getStringArray(id));
	}


		/**
		 * get the screen width
		 */
		public static int getScreenWidth(Context context) {
				return context.getResources().getDisplayMetrics().widthPixels;
		}

		/**
		 * get the screen height
		 */
		public static int getScreenHeight(Context context) {
				return context.getResources().getDisplayMetrics().heightPixels;
		}

		public static boolean isPublicUrl(String rawUrl) {
				String url = rawUrl;
				if (!rawUrl.startsWith("http://") && !rawUrl.startsWith("https://")) {
						url = "http://" + rawUrl;
				}

				try {

						URI uri = URI.create(url);
						InetAddress inetAddress = InetAddress.getByName(uri.getHost());

						return !inetAddress.isSiteLocalAddress();
				} catch (Exception e) {

						return false;
				}


		}
		/**
		 * 设置int型的shardpreferences
		 */
		public static void putIntPref(String spName, String key, int value) {
				// commit writes synchronously and its boolean result is ignored; getAppContext is
				// null until init runs.
				SharedPreferences pref = getAppContext().
						getSharedPreferences(spName, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt(key, value);
				editor.commit();
		}
		/**
		 * getInt throws ClassCastException if the key was stored with another type.
		 */
		public static int getIntPref(String spName, String key,int defValue) {
				SharedPreferences pref = getAppContext().
						getSharedPreferences(spName, Context.MODE_PRIVATE);
				return pref.getInt(key, defValue);
		}
		/**
		 * 设置long型的shardpreferences
		 */
		public static void putLongPref(String spName, String key, long value) {
				SharedPreferences pref = getAppContext().
						getSharedPreferences(spName, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putLong(key, value);
				editor.commit();
		}
		public static long getLongPref(String spName, String key,long defValue) {
				SharedPreferences pref = getAppContext().
						getSharedPreferences(spName, Context.MODE_PRIVATE);
				return pref.getLong(key, defValue);
		}
		/**
		 * 设置String型的shardpreferences
		 */
		public static void putStringPref(String spName, String key, String value) {
				SharedPreferences pref = getAppContext().
						getSharedPreferences(spName, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(key, value);
				editor.commit();
		}
		public static String getStringPref(String spName, String key,String defValue) {
				SharedPreferences pref = getAppContext().
						getSharedPreferences(spName, Context.MODE_PRIVATE);
				return pref.getString(key, defValue);
		}
		/**
		 * 清除之前存在sharepref中的值
		 */
		public static void clearPrefs(String spName) {
				// Removes every key in the named preference file, not only those set through these
				// helpers.
				SharedPreferences pref = getAppContext().
						getSharedPreferences(spName, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.clear();
				editor.commit();

		}

		public static void setIconRes(int iconRes) {
				AppHelper.iconRes = iconRes;
		}
/**
		 * 检测是否拥有权限

		 */
		public static boolean hasPermission(Context context, String permission){
				// Compares against PERMISSION_GRANTED, so any other result, including denied,
				// yields false.
				int per = ContextCompat.checkSelfPermission(context, permission);
				return per == PackageManager.PERMISSION_GRANTED;
		}




		public static String getPackageName(Context context){
				return context.getPackageName();
		}

}
