/*
 * Integer codes shared by ETM_Activity and its helpers. REQUEST_CODE and 1004–1007 are activity
 * request and result codes checked in onActivityResult; the others are Message.what values
 * switched on by the activity's handler. Codes within each group must stay distinct, because they
 * are compared by number alone.
 */
package com.elnera.ec.en.androidgp;

public class HandlerCode {
//< Code
	public static final int REQUEST_CODE			= 1000;
	public static final int EXIT_CODE 			= 1004;
	public static final int EXIT_CANCEL_CODE 	= 1005;
	public static final int EXIT_CODE_BY_UPDATE 	= 1006;
	public static final int GO_MARKET_BY_UPDATE 	= 1007;
	
	//< Handler CallBack
	public static final int START_BANNER_TYPE1 	= 200;
	public static final int START_BANNER_TYPE2 	= 201;
	public static final int START_BANNER_EXIT 	= 202;
	
	public static final int CLOSE_DIALOG 		= 300;
	public static final int UPDATE_BANNER 		= 400;
	/**
	 * Has the same value as REQUEST_CODE.
	 */
	public static final int OPENMARKET 			= 1000;
	public static final int OPENWEB 				= 1001;


	/**
	 * CPI_FIRST_TIME_EXP, CPI_RETENTION and CPI_BUY expect an "action" string in the Message data
	 * Bundle; the session codes carry nothing.
	 */
	public static final int CPI_FIRST_TIME_EXP = 2000;
	public static final int CPI_RETENTION = 2001;
	public static final int CPI_BUY = 2002;
	public static final int CPI_START_SESSION = 2003;
	public static final int CPI_END_SESSION = 2004;

	public static final int MAT_COMPLTE_TUTO = 3000;
	public static final int MAT_COMPLTE_FEILD = 3001;
	public static final int MAT_INVATE_FB_FRIEND = 3002;
	public static final int MAT_IAP = 3010;

	/**
	 * AFREECA_INIT reads gameId and key from the data Bundle, and the two ranking codes pass their
	 * numbers in arg1 and arg2.
	 */
	public static final int AFREECA_INIT			= 10000;
	public static final int AFREECA_ISAUTH			= 10001;
	public static final int AFREECA_AUTH			= 10002;
	public static final int AFREECA_LOGOUT			= 10003;
	public static final int AFREECA_SENDPAYMENTINFO	= 10004;
	public static final int AFREECA_SETCLAN			= 10005;
	public static final int AFREECA_GETCLANRANKING	= 10006;
	public static final int AFREECA_GETTOPRANKING	= 10007;
	public static final int AFREECA_GROUP_MESSAGE	= 10008;
}
