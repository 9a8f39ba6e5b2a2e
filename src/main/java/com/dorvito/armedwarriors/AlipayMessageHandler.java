/*
 * Dispatches numeric message codes, each arriving with a string array and the calling activity, to
 * platform actions: most codes post a Runnable to MainActivity.main's UI thread that calls one of
 * its methods. Payment and sharing codes first copy parameters from the array into the static
 * fields proder and prodes, and the posted runnables read those fields when they run, not when
 * they are posted. The pay code starts a worker thread with its own Looper that calls alipay,
 * which shows a progress dialog and hands the order to MobileSecurePayer together with mHandler.
 * The pay result comes back to mHandler as message what 1, which closes the dialog and checks the
 * result's signature.
 */
package com.dorvito.armedwarriors;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.dorvito.armedwarriors.alipay.BaseHelper;
import com.dorvito.armedwarriors.alipay.MobileSecurePayHelper;
import com.dorvito.armedwarriors.alipay.MobileSecurePayer;
import com.dorvito.armedwarriors.alipay.ResultChecker;
import com.nordanix.armedheroes.MainActivity;
import com.nordanix.armedheroes.R;

public class AlipayMessageHandler extends NativeMessageHandler {
	

	/**
	 * Last order or text string built from a message; shared with the payment thread and with the
	 * UI runnables, and overwritten by every later message that sets it.
	 */
	public static String proder;
	public static String prodes;
	/**
	 * Delegate of the most recent handleMessage call, used by the payment thread and by mHandler's
	 * fallback dialog.
	 */
	private static BaseActivity main;
	public static int profee;
	public static String proname;
	public static String prourl;
	/**
	 * These codes have to match the values the sender uses; codes with no case below (for example
	 * MESSAGE_GLU15) get only the base class handling.
	 */
	final static int MESSAGE_ALIPAY_PAY = 0xDC;
	final static int MESSAGE_MO_PAY = 0xDD;
	final static int MESSAGE_XINANG_WEIBOTEXT=876;
	final static int MESSAGE_XINANG_WEIBOPIC=877;
	final static int MESSAGE_GLU_PAY=580;
	final static int MESSAGE_TAPJOY_PPEID=903;
	final static int MESSAGE_MISSION2=905;
	final static int MESSAGE_NEWKINGCITY=906;
	final static int MESSAGE_COMPLE_TAPJOY=581;
	final static int MESSAGE_GLU15=569;
	final static int MESSAGE_GLU30=570;
	final static int MESSAGE_GLU60=571;
	final static int MESSAGE_COMPLETE_TAPJOY=567;
	final static int MESSAGE_FOR_REGISTER=568;
	final static int MESSAGE_QUICK_LOGIN=907;
	final static int MESSAGE_GOOGLE_LOGIN=582;
	final static int MESSAGE_MARKET_SHOWLEADER=996;
	final static int MESSAGE_MARKET_SHOWACHIEVEMENT=997;
	final static int MESSAGE_MARKET_STAR=998;
	final static int MESSAGE_LEVEL_UP=0x1771;
	final static int MESSAGE_TENCENT_WEIBO=976;
	
	public void handleMessage(int what, String[] message, BaseActivity delegate)
    {
    	// Base handling runs for every code before the switch, and main is refreshed before any
    	// case that might need it.
    	super.handleMessage(what, message, delegate);
    	main = delegate;
    	switch ( what )
    	{
    	case MESSAGE_ALIPAY_PAY:
			// The order is taken from index 1, so the array needs at least two elements or this
			// throws ArrayIndexOutOfBoundsException.
			proder = message[1];
					new Thread(new Runnable() {
						public void run() {
							try {
								// Looper.prepare gives the worker thread a message queue for the
								// dialog and payment calls; Looper.loop then blocks this thread
								// dispatching that queue until the looper is quit.
								Looper.prepare();
								alipay(proder, main);
								Looper.loop();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}).start();

			break;
		case MESSAGE_MO_PAY: {
			// Joins elements 1..n-1 with "@", e.g. ["x","a","b","c"] becomes "a@b@c"; an array of
			// length one gives "".
			int size = message.length;
			proder = "";
			for (int i = 1; i < size; i++) {
				proder += message[i];
				if (i != size - 1)
					proder += "@";
			}
			MainActivity.main.runOnUiThread(new Runnable() {
					
				public void run() {

					MainActivity.main.startSDKPayFlow(proder);
				}
			});
			

			break;

		}
		case MESSAGE_GLU_PAY:
			// Index 2 goes to googleIap as the first argument and index 1 as the second, so this
			// case needs three elements.
			proder = message[2];
			prodes=message[1];
			MainActivity.main.runOnUiThread(new Runnable() {
				
				public void run() {
					

					MainActivity.googleIap(proder,prodes);
				}
			});
			break;
		case MESSAGE_GOOGLE_LOGIN:
			MainActivity.main.runOnUiThread(new Runnable() {
				
				public void run() {					
					MainActivity.GooglePlayLogin();
				}
			});
			break;
		// Builds the same "@"-joined string as MESSAGE_MO_PAY but posts nothing; only proder
		// changes.
		case MESSAGE_XINANG_WEIBOTEXT: {
			int size = message.length;
			proder = "";
			for (int i = 1; i < size; i++) {
				proder += message[i];
				if (i != size - 1)
					proder += "@";
			}
			break;

		}
		case MESSAGE_XINANG_WEIBOPIC:
			prodes = message[1];
			MainActivity.main.runOnUiThread(new Runnable() {
				
				public void run() {
					
				}
			});
			break; 
		case MESSAGE_TENCENT_WEIBO:
			prodes = message[1];
			MainActivity.main.runOnUiThread(new Runnable() {
				
				public void run() {
					
				}
			});
			break; 
		case MESSAGE_TAPJOY_PPEID:
			MainActivity.main.runOnUiThread(new Runnable() {
				
				public void run() {
					MainActivity.main.tapjoyppeid();
				}
			});
			break; 
		case MESSAGE_MISSION2:
			MainActivity.main.runOnUiThread(new Runnable() {
				
				public void run() {
					MainActivity.main.mission2();
				}
			});
			break; 
		case MESSAGE_NEWKINGCITY:
			MainActivity.main.runOnUiThread(new Runnable() {
				
				public void run() {
					MainActivity.main.kingcity();
				}
			});
			break; 
		case MESSAGE_MARKET_STAR:
			MainActivity.main.runOnUiThread(new Runnable() {
				
				public void run() {
					MainActivity.main.starRating();
			
				}
			});
			break;
		case MESSAGE_QUICK_LOGIN:
			MainActivity.main.runOnUiThread(new Runnable() {
				
				public void run() {
					MainActivity.main.quicklogin();
					
				}
			});
			break; 
		case MESSAGE_MARKET_SHOWLEADER:
			MainActivity.main.runOnUiThread(new Runnable() {
				
				public void run() {
					MainActivity.main.loadLeaderboard();
				}
			});
			break; 
		case MESSAGE_MARKET_SHOWACHIEVEMENT:
			MainActivity.main.runOnUiThread(new Runnable() {
				
				public void run() {
					MainActivity.main.loadAchievement();
				}
			});
			break; 
		case MESSAGE_LEVEL_UP:
			// The number is parsed inside the runnable, so non-numeric text throws
			// NumberFormatException on the UI thread rather than in this method.
			prodes = message[1];
			MainActivity.main.runOnUiThread(new Runnable() {
				
				
				public void run() {
					MainActivity.main.levelup(Integer.parseInt(prodes));
					
				}
			});
			break; 
		
    	}
    }
	/**
	 * At most one progress dialog is tracked; closeProgress dismisses it and resets this to null.
	 */
	private static ProgressDialog mProgress = null;
	/**
	 * Receives the pay service's reply with the raw result string in msg.obj; only what 1 is acted
	 * on, and other values reach only super.handleMessage.
	 */
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				String strRet = (String) msg.obj;
				switch (msg.what) {
 
				case 1: {
					closeProgress();
					// verify the signature of payment result
					try {
						String tradeStatus = "resultStatus=";
						// If ";memo=" is absent, indexOf returns -1 and substring throws, sending
						// control to the catch below.
						int imemoStart = strRet.indexOf(tradeStatus);
						imemoStart += tradeStatus.length();
						int imemoEnd = strRet.indexOf(";memo=");
						strRet.substring(imemoStart, imemoEnd);

						// Any exception from parsing or from the signature check shows the raw
						// result string in a dialog over main.
						ResultChecker resultChecker = new ResultChecker(strRet);
						resultChecker.checkSign();

					} catch (Exception e) {
						e.printStackTrace();
						BaseHelper.showDialog(main, "提示", strRet,
								R.drawable.infoicon);
					}

				}
					break;
				}

				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * send the alipay request and deal with the pay result.
	 * 
	 */
	public static void alipay(final String order, final BaseActivity main) {
		try {
			// detect the safety payment service, and then invoke the service
			MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(main);
			// When the secure pay service is not detected the method returns before any dialog is
			// shown.
			boolean isMobile_spExist = mspHelper.detectMobile_sp();
			if (!isMobile_spExist)
				return;

			// show the progress bar to indicate that pay request is
			// processing, before the pay service can answer.
			closeProgress();
			mProgress = BaseHelper.showProgress(main, null,
					"正在支付", false, true);
			// start Alipay
			MobileSecurePayer msp = new MobileSecurePayer();
			boolean bRet = msp.pay(order, mHandler,
					1, main);
			// A false return means the request was not started, so the dialog is closed at once;
			// otherwise it stays until mHandler receives what 1.
			if (!bRet) {
				closeProgress();
			}
		} catch (Exception ex) {
			closeProgress();
			Toast.makeText(main, R.string.remote_call_failed,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * close the progress bar
	 * 
	 */
	static void closeProgress() {
		// Does nothing when no dialog is showing, and dismiss failures are only printed.
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
