/*
 * Hosts the Unity player and bridges it to native Android features. Static helpers such as
 * YDHelper get a reference to this activity in onCreate and post Message objects through
 * SendMessage. The Handler built in onCreate then maps each msg.what code from HandlerCode to a
 * banner screen, a web or store page, or a tracking call. Results from screens started for a
 * result come back through onActivityResult, which passes them on and maps exit codes to
 * UnitySendMessage calls. onCreate must run before SendMessage or the clipboard methods are used,
 * because mHandler, clipboard and mobileAppTracker are only assigned there.
 */
package com.elnera.ec.en.androidgp;

import static com.elnera.ec.en.androidgp.HandlerCode.*;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.webkit.CookieSyncManager;

import com.facebook.AppEventsConstants;
import com.facebook.AppEventsLogger;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.igaworks.adbrixtracersdk.interfaces.ADBrixManager;
import com.mobileapptracker.MobileAppTracker;
import com.nextapps.nasrun.NASRun;
import com.tnkfactory.ad.TnkSession;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import it.partytrack.sdk.Track;

import java.io.IOException;

import kr.co.ixmenex.api.IxmenexCpeReward;

import org.YD.AD.ydadview.CSCenter;
import org.YD.AD.ydadview.CloseBannerLauncher;
import org.YD.AD.ydadview.UpdateBanner;
import org.YD.AD.ydadview.WebviewLauncher;
import org.json.JSONObject;

public class ETM_Activity extends UnityPlayerActivity
{
	/**
	 * Created and started in StartUpCPI during onCreate; RunActionCPI calls action() on it, so it
	 * stays null until then.
	 */
	IxmenexCpeReward ixmenexCpeReward;

	//< Dialog
	private WebViewCustom mDlg = null;

	//< Code
	private static boolean isFirstResume = true;

	//< Log
	private static final String TAG = "ETM";
	private static final boolean IS_TEST_MODE = false;

	//< MobileAppTracker
	public MobileAppTracker mobileAppTracker = null;

	//< GCM
    private final String LOG_TAG = "UNITY_GCM_TEST";
    private final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	private final String FBM_ID = "YOUR_FACEBOOK_APP_ID";

	//< Clip Board
	ClipboardManager clipboard = null;

	/**
	 * Filled by createGcm from the registration id GCMRegistrar has stored; null or empty means
	 * none was stored yet.
	 */
	private String strRegId = "";

	/**
	 * Needs clipboard from onCreate and returns "" when the clipboard holds no text, so callers
	 * never get null.
	 */
	public String GetStringfromClipboard() {
		if (clipboard.hasText()) {
			return clipboard.getText().toString();
		}
	    return "";
	}

	/**
	 * Replaces the clipboard text through the older android.text.ClipboardManager API; it also
	 * needs onCreate to have run.
	 */
	public void SetStringFromClipboard(String s) {
		clipboard.setText(s);
	}

	//< Handler
	private Handler mHandler;
    @Override 
    protected void onCreate(Bundle savedInstanceState) { 
		System.out.println("DiCE >> onCreate");

        // super.onCreate comes first so the Unity player exists before GCM registration sends its
        // UnitySendMessage callback.
        super.onCreate(savedInstanceState);

        // GCM Initialze
        createGcm();
	
		// CookieSyncManager.createInstance has to run before any later
		// CookieSyncManager.getInstance call.
		CookieSyncManager.createInstance(this);

		// Publishes this instance to the static helpers; their methods dereference etm and throw
		// NullPointerException if called before this point.
		YDHelper.etm = this;
		AfreecaHelper.etm = this;
		CPIHelper.etm = this;

        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		StartUpCPI();

		// Init must come before getInstance on the next line returns the configured tracker, and
		// before onResume calls measureSession on it.
		MobileAppTracker.init(getApplicationContext(), "YOUR_MAT_ADVERTISER_ID", "YOUR_MAT_CONVERSION_KEY");

		mobileAppTracker = MobileAppTracker.getInstance();
		mobileAppTracker.setReferralSources(this);

        //< Handler 설정
		mHandler = new Handler() {

				//< 메시지 처리
				@Override
				public void handleMessage(Message msg)
				{
					// Each case reads its input from a different part of the Message: OPENWEB and
					// MAT_IAP take a String from msg.obj, the CPI and Afreeca calls take named
					// values from the data Bundle, and the two ranking calls use msg.arg1 and
					// msg.arg2. Codes not listed here are ignored.
					switch(msg.what) {
						case START_BANNER_TYPE1:
							StartBanner_Type1();
							break;

						case START_BANNER_TYPE2:
							StartBanner_Type2();
							break;
						
						case START_BANNER_EXIT:
							StartBanner_Exit();
							break;

						case CLOSE_DIALOG:
							// Clearing the reference stops onActivityResult from forwarding later
							// results to the dialog; the Unity NativeManager object is then told
							// the dialog closed.
							mDlg = null;
							UnityPlayer.UnitySendMessage("NativeManager", "CloseDialog", "");
							break;
						case UPDATE_BANNER:
							ShowUpdateBanner();
							break;
						case OPENMARKET:
							OpenMarket();
							break;
						case OPENWEB:
							String url = (String)msg.obj;
							openWeb(url);
							break;
						case CPI_FIRST_TIME_EXP:
							CPIHelper.firstTimeExperience(msg.getData().getString("action"));
							break;
						case CPI_RETENTION:
							CPIHelper.retention(msg.getData().getString("action"));
							break;
						case CPI_BUY:
							CPIHelper.buy(msg.getData().getString("action"));
							break;
						case CPI_START_SESSION:
							CPIHelper.startSession();
							break;
						case CPI_END_SESSION:
							CPIHelper.endSession();
							break;
						case MAT_COMPLTE_TUTO:
							MAT_CompleteTuto();
							break;
						case MAT_COMPLTE_FEILD:
							MAT_CompleteFeild();
							break;
						case MAT_INVATE_FB_FRIEND:
							MAT_InvateFBFriend();
							break;
						case MAT_IAP:
							String iapData = (String)msg.obj;
							MAT_Iap(iapData);
							break;
						case AFREECA_INIT:
							AfreecaHelper.Initialize(msg.getData().getString("gameId"), msg.getData().getString("key"));
							break;
						case AFREECA_ISAUTH:
							AfreecaHelper.IsAuthorized();
							break;
						case AFREECA_AUTH:
							AfreecaHelper.Authorize();
							break;
						case AFREECA_LOGOUT:
							AfreecaHelper.Logout();
							break;
						case AFREECA_SENDPAYMENTINFO:
							AfreecaHelper.SendPaymentInfo(msg.getData().getString("marketType"), msg.getData().getFloat("price"), msg.getData().getString("currency"));
							break;
						case AFREECA_SETCLAN:
							AfreecaHelper.SetClan();
							break;
						case AFREECA_GETCLANRANKING:
							AfreecaHelper.GetClanRanking(msg.arg1, msg.arg2);
							break;
						case AFREECA_GETTOPRANKING:
							AfreecaHelper.GetTopRanking(msg.arg1, msg.arg2);
							break;
						case AFREECA_GROUP_MESSAGE:
							AfreecaHelper.SendGroupMessage(msg.getData().getString("message"), msg.getData().getString("type"));
							break;
						default:
							break;
					}
				}

			};

		// getAdvertisingIdInfo blocks, so it runs on a separate thread and onCreate does not wait
		// for it. If Play services are missing or the lookup fails, the exception is swallowed and
		// the tracker simply gets no advertising id.
		new Thread(new Runnable(){
				public void run() {
					AdvertisingIdClient.Info adInfo = null;
					try {
						adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());

						mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());


					} catch (IOException e) {

					} catch (GooglePlayServicesNotAvailableException e) {

					} catch (GooglePlayServicesRepairableException e) {

					}
				}
		}).start();

		System.out.println("DiCE >> onCreate end");
	}

	/**
	 * 마켓을 오픈 한다.
	 */
	private void OpenMarket()
	{
		// Builds a store details URI from this app's own package name, so the store opens the
		// app's own listing.
		String URI = "market://details?id=" + getPackageName();
		Intent marketLaunch = new Intent(Intent.ACTION_VIEW);		
		marketLaunch.setData(Uri.parse(URI));
		startActivity(marketLaunch);
	}

	/**
	 * Posts msg to mHandler, which was created on the activity's thread in onCreate, so the work
	 * runs there whichever thread the helper called from.
	 */
	public void SendMessage(Message msg)
	{
		mHandler.sendMessage(msg);
	}
    
    @Override 
    protected void onDestroy() 
	{
        super.onDestroy(); 
    } 
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		System.out.println("onActivityResult > requestCode:" + requestCode + " resultCode:" + resultCode);

		// Billing gets every result first, then the dialog if one is held, and only then is
		// resultCode matched. requestCode is not checked, so any started activity that returns
		// EXIT_CODE, EXIT_CANCEL_CODE, EXIT_CODE_BY_UPDATE or GO_MARKET_BY_UPDATE triggers its
		// Unity callback or OpenMarket. Other codes, such as RESULT_OK, do nothing here.
		super.onActivityResult(requestCode, resultCode, data);

		//< 결제 처리
		if(BillingManager.getInstance() != null)
			BillingManager.getInstance().handleActivityResult(requestCode, resultCode, data);

		//< 스마트 메시지 처리
		if(mDlg != null)
			mDlg.onActivityResult(requestCode, resultCode, data);

		//< 종료
        if(resultCode == EXIT_CODE)
        {
			UnityPlayer.UnitySendMessage("villiage", "OnExit", "");
        }
        else if( resultCode == EXIT_CANCEL_CODE)
        {
			UnityPlayer.UnitySendMessage("villiage", "ClosedExitPopup", "");
		}
        else if( resultCode == EXIT_CODE_BY_UPDATE)
		{
			UnityPlayer.UnitySendMessage("introManager", "OnExitByUpdateBanner", "");
		}
		else if ( resultCode == GO_MARKET_BY_UPDATE )
		{
			OpenMarket();
		}
	}
    
    @Override
    protected void onResume() 
    {
		System.out.println("DiCE >> onResume");

        super.onResume();

		// Paired with ADBrixManager.endSession in onPause, so each foreground period counts as one
		// session.
		ADBrixManager.startSession(this);

		// MAT
		{
			mobileAppTracker.measureSession();
		}


		//< CPI
		if(isFirstResume) 
		{
			// isFirstResume is static, so it outlives a recreated activity; the startApp event
			// fires once per process, not once per activity instance.
			isFirstResume = false;
			//< CPI tracking
			ADBrixManager.firstTimeExperience("startApp");
		}

	 // Facebook Logger
        AppEventsLogger.activateApp(this, FBM_ID);

		System.out.println("DiCE >> onResume end");
    }
	
	@Override
	protected void onPause( )
	{
		super.onPause();

		ADBrixManager.endSession();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//< Responders
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 *	CPI 회사를 초기화 시켜줌
	 */
	private void StartUpCPI() {
		// Called once from onCreate. It also creates ixmenexCpeReward, which RunActionCPI relies
		// on later.
		Track.start(this, 2106, "YOUR_PARTYTRACK_APP_KEY");
		ixmenexCpeReward = new IxmenexCpeReward(this);
		ixmenexCpeReward.start();

		TnkSession.applicationStarted(this);
	}

	/**
	 * ixmenexCpeReward exists only after onCreate. A null action throws at equals. Every action
	 * triggers the Ixmenex and NAS calls, but only heroLv5 and tutorialComplete map to a Tnk
	 * event.
	 */
	public void RunActionCPI(String action) {
		ixmenexCpeReward.action();

		// NAS
		NASRun.run(this, "YOUR_NAS_APP_KEY");
		
		if ( action.equals("heroLv5") ) {
			TnkSession.actionCompleted(this, "leve4_compelte");	
		} else if ( action.equals("tutorialComplete") ) {
			TnkSession.actionCompleted(this, "tutorial_compelte");
		}
	}

	/**
	 *	AppIndicatorBanner를 실행함.
	 */
	private void StartBanner_Type1()
	{
		// The banner launches differ only in target class and extras. type1 sends gameid and type,
		// and type2 adds market=GP. The exit and update screens send gameid and market and are
		// started for a result.
		Intent ie = new Intent(this, WebviewLauncher.class);		// 광고 띄우는 부분(WebviewLauncher실행).
		ie.putExtra("gameid", "etm");	// 겜 이름.
		ie.putExtra("type", "type1");	// 배너 타입.
		startActivity(ie);
		
	}

	private void StartBanner_Type2()
	{
		Intent ie = new Intent(this, WebviewLauncher.class);
		ie.putExtra("gameid", "etm");
		ie.putExtra("type", "type2"); 
		ie.putExtra("market", "GP");
		startActivity(ie);
	}
	private void StartBanner_Exit() {
		Intent ie = new Intent(this, CloseBannerLauncher.class);
		ie.putExtra("gameid", "etm");
		ie.putExtra("market", "GP");
		// The result is routed by resultCode in onActivityResult.
		startActivityForResult(ie, REQUEST_CODE);
	}

	/**
	 * Started with REQUEST_CODE like the exit banner, so a returned EXIT_CODE_BY_UPDATE or
	 * GO_MARKET_BY_UPDATE is handled in onActivityResult.
	 */
	private void ShowUpdateBanner() {
		Intent ie = new Intent(this, UpdateBanner.class);
		ie.putExtra("gameid", "etm");
		ie.putExtra("market", "GP");
		startActivityForResult(ie, REQUEST_CODE);
	}

    /**
     * GCM 셋팅
     */
    private void createGcm()
    {
        // checkDevice and checkManifest throw when the device or manifest cannot use GCM, which
        // would end onCreate here.
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);

        strRegId = GCMRegistrar.getRegistrationId(this);
        // register only starts registration; GCMIntentService.onRegistered later sends the same
        // onGCMRegistered callback with the assigned id. The call in this branch passes strRegId
        // as it was read above.
        if(strRegId == null || strRegId.equals(""))
        {            
            GCMRegistrar.register(this, GCM_SENDER_ID);   
			UnityPlayer.UnitySendMessage( "GameInfo", "onGCMRegistered", strRegId);
        }
        else
        {
			UnityPlayer.UnitySendMessage( "GameInfo", "onGCMAlreadyRegist", strRegId );
         }
    }

    /**
     * CSCenter 화면으로 URL 열기
     */
    private void openWeb(String str)
    {
		// CSCenter receives the address under the extra key "url".
		Intent ie = new Intent(this, CSCenter.class);
		ie.putExtra("url", str);
		startActivity(ie);
    }

	private void MAT_CompleteTuto()
	{
		// Tutorial and field completion go to both the MAT tracker and the Facebook event logger;
		// friend invites go to MAT only.
		mobileAppTracker.measureAction("Tutorial Complete");
		AppEventsLogger fl = AppEventsLogger.newLogger(this);
		fl.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL);
	}
	private void MAT_CompleteFeild() 
	{
		mobileAppTracker.measureAction("Ghost Field Complete");
		AppEventsLogger fl = AppEventsLogger.newLogger(this);
		fl.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL);
	}
	private void MAT_InvateFBFriend() 
	{
		mobileAppTracker.measureAction("Facebook invite friend");
	}
	/**
	 * Expects JSON with string fields ProductID, Price, Title, Description and Type. For example,
	 * {"ProductID":"gem100","Price":"0.99",...} logs a 0.99 USD Purchase for gem100. getString
	 * also accepts a numeric Price by converting it. A missing field, a non-numeric Price or null
	 * input is caught below and printed, and then nothing is logged.
	 */
	private void MAT_Iap(String iapResultJson)
    {
		try {
			System.out.println("DiCE MAT_Iap(String iapResultJson) >>"+iapResultJson);
	  		JSONObject jsonObj = new JSONObject(iapResultJson);
	  		String proudctID = jsonObj.getString("ProductID");
			String price = jsonObj.getString("Price");
			String title = jsonObj.getString("Title");
			String desc = jsonObj.getString("Description");
			String type = jsonObj.getString("Type");

		   mobileAppTracker.measureAction("Purchase", Double.parseDouble(price), "USD", proudctID);
		   //< FaceBook purchase log
			   AppEventsLogger fl = AppEventsLogger.newLogger(this);
			   fl.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED);

		} catch (Throwable t) {
			System.out.println("MAT_IAP >>"+t.toString());
		}

	}

}
