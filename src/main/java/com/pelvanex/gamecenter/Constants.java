package com.pelvanex.gamecenter;

public final class Constants {
	protected static final String HTTP = "http://";
	
	protected static final String HTTPS = "https://";
	
	protected static final String TEST_DOMAIN = "tgamecenter.afreeca.com/";
	
	protected static final String BASE_DOMAIN = "gamecenter.afreeca.com/";
	
	protected static final String INDEX_PHP = "index.php?";
	
	protected static final String BASE_OAUTH_CONTROLLER = "ctrl=oauth_api_controller";

	protected static final String CUSTOM_SCHEME_REQUEST_SET_CLAN = "gamecenter://setclan";
	
	protected static final String CUSTOM_SCHEME_REQUEST_CANCEL = "gamecenter://requestcancel";
	
	protected static final String CUSTOM_SCHEME_CHANGE_PW_SUCCES = "gamecenter://changepwsuccess";
	
	protected static final String CUSTOM_SCHEME_ERROR_OCCURED = "gamecenter://erroroccured";
	
	public static final String SDK_VERSION = "0.3.1";
	
	public static final int ERROR_UNEXPECTED = 10001;
	
	public static final int ERROR_WEBVIEW_CANCELED = 10002;
	
	public static final String RESULT_CODE = "RESULT_CODE";
	
	public static final String ERROR_MESSAGE = "ERROR_MESSAGE";
	
	public static final String ACCESS_TOKEN = "ACCESS_TOKEN";
	
	private Constants() {
		
	}
	
	public static final class ResponseCode {
		public static final int OK = 200;
		public static final int ERROR_REQUEST= 102;
	}
	
	public static final class Message {
		public static final String ERROR_REQUEST_MESSAGE = "서버와의 통신중 오류가 발생하였습니다.";
		public static final String ON_LOADING = "로딩중입니다...";
	}
	
	public static final class BOM {
		// UTF-8
		public static final String UTF_8 = "\uFEFF";

		// UTF-16 (Big Endian)
		public static final String UTF_16_BIG_ENDIAN = "\uFEFF";

		// UTF-16 (Little Endian)
		public static final String UTF_16_LITTLE_ENDIAN = "\uFFFE";

		// UTF-32 (Big Endian)
		public static final String UTF_32_BIG_ENDIAN= "\u0000FEFF";

		// UTF-32 (Little Endian)
		public static final String UTF_32_LITTLE_ENDIAN= "\uFFFE0000";
	}
}
