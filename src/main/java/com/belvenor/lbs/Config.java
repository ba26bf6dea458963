/*
 * Holds mutable static state shared across the app: server endpoints derived at class load, device
 * facts, face and channel data, the signed-in user's profile and location, and fixed code lists.
 * The endpoint strings are built once from server, so changing server later leaves them unchanged.
 */
package com.belvenor.lbs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App-wide settings and the logged-in user's state.
 * The servers are found from one setting, the system property "lbs.server"
 * ("host:port" of the web, file and push server; this machine when unset).
 */
public class Config {

	/**
	 * Debug switch; off by default and not final, so it can be changed at run time.
	 */
	public static boolean DBG = false;

	public static String server = System.getProperty("lbs.server", "127.0.0.1:8080");
	/**
	 * Plain HTTP base from which every endpoint below is built by appending a path.
	 */
	public static String domain = "http://" + server;
	public static String api_web_server = domain + "/api";
	public static String api_file_server_upload = domain + "/upload";
	/**
	 * Ends with a slash so a stored file name can be appended directly.
	 */
	public static String api_file_server_download = domain + "/files/";
	public static String api_push_server_r = domain + "/push/register";
	public static String api_push_server_u = domain + "/push/updateUser";
	public static String api_push_server_s = domain + "/push/chat1v1";
	public static String api_push_server_m = domain + "/push/chat1vN";
	public static String api_push_server_f = domain + "/push/feedBack";
	// XMPP server that delivers the push messages
	public static String xmpp_host = server.substring(0, server.lastIndexOf(':'));
	/**
	 * Read from its own system property, independent of the web port in server.
	 */
	public static int xmpp_port = Integer.parseInt(System.getProperty("lbs.xmpp.port", "15222"));
	public static String xmpp_domain = "localhost";

	public static final String SETTING_is_first_time = "is_first_time";
	/**
	 * Preference key for the first-run flag, carrying a version suffix.
	 */
	public static String SETTING_is_first_time_version = "is_first_time_0";

	public static int ADMIN_user_id = 1;
	public static double LAT_BEIJING = 39.904;
	public static double LNG_BEIJING = 116.407;

	public static String IMEI = "";
	public static String OS = "Android";
	public static float DENSITY = 1.0f;
	public static int SCREEN_WIDTH = 480;
	public static int SCREEN_HEIGHT = 800;
	public static boolean IS_GPS_OPENED = false;
	public static String APP_versionName = "";
	public static int APP_versionCode = 0;

	public static JSONArray FACES_JSON_ARRAY = new JSONArray();
	public static JSONObject FACES_JSON_OBJECT = new JSONObject();
	public static JSONArray GAIN_MONEY = new JSONArray();
	public static JSONArray CHANNEL_JSON_ARRAY = null;
	public static int SPACE_MAX_PHOTOS = 8;

	/**
	 * These user fields start empty and are overwritten with the signed-in user's data.
	 */
	public static int user_id = 0;
	public static String user_nick = "";
	public static String user_mobile = "";
	public static String user_sim_mobile = "";
	public static boolean user_sex = true;
	public static String user_logo = "";
	public static int user_grade = 0;
	public static int user_lover_id = 0;
	public static String user_lover_nick = "";
	public static int user_fans_total = 0;
	public static int user_shuoshuo_total = 0;
	public static int user_comment_total = 0;
	public static JSONObject user_config = new JSONObject();
	public static double user_lat = 0;
	public static double user_lng = 0;
	public static String user_address = "";

	// "code:label,code:label,...": the first pair is the group, the rest its items
	public static String[] SECTION_LIST = {
		"11:北京,1101:东城区,1102:西城区,1105:朝阳区,1108:海淀区",
		"31:上海,3101:黄浦区,3104:徐汇区,3105:长宁区,3115:浦东新区",
		"44:广东,4401:广州,4403:深圳,4404:珠海,4406:佛山",
		"33:浙江,3301:杭州,3302:宁波,3303:温州,3304:嘉兴",
		"51:四川,5101:成都,5103:自贡,5107:绵阳,5113:南充" };
	/**
	 * Same "code:label" format as SECTION_LIST, with each group code prefixing its item codes: 101
	 * to 105 belong to 1.
	 */
	public static String[] CHARACTER_LIST = {
		"1:性格,101:开朗,102:内向,103:幽默,104:温柔,105:独立",
		"2:爱好,201:运动,202:音乐,203:电影,204:旅行,205:美食" };
}
