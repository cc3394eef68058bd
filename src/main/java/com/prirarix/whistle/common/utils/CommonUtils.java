/*
 * Static helpers kept together in one class: ActivityManager checks for the top activity and for
 * background state, a great-circle distance, input validators, MD5 and salted PBKDF2 hashing,
 * duration formatting, and display names built from a user's title list. sendRequest wraps a JSON
 * body for the upload URL in an HttpResponse2 and runs it through a FileUploadTask. The
 * allowed-character pattern is shared by the input filter and by matchesAllowedChars. The other
 * helpers do not depend on each other.
 */
package com.prirarix.whistle.common.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import com.prirarix.whistle.common.entity.TitleOrgBean;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.FileUploadTask;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.ServerUrls;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class CommonUtils {
	
	private static long lastTime = 0;

	/**
	 * 判断指定的activity是否在手机顶端显示
	 * @param activityName Activity类名
	 */
	public static boolean isTopActivity(Context context,String activityName){
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		
		// Only the most recent task is fetched, and its top activity's full class name must equal
		// activityName exactly; an empty list gives false.
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = 

				am.getRunningTasks(1);

				if (runningTaskInfos.size() > 0) 

				{
					String top = runningTaskInfos.get(0).topActivity.getClassName();
					
					if(activityName.equals(top)){

					return true;
					}

				}
		
		return false;
	}

    /**
     * 计算两个经纬度坐标之间的距离（米）
     */
    public static double distanceMeters(double lng1, double lat1, double lng2, double lat2) {
        // Haversine formula on a sphere of radius 6378137 m, longitude before latitude; two points
        // one degree of latitude apart on one meridian give about 6378137·π/180 ≈ 111,319 m.
        double earthRadius = 6378137;//meters
        double radLat1 = Math.PI * lat1 / 180.0;
        double radLat2 = Math.PI * lat2 / 180.0;
        double sinDLat = Math.sin((radLat1 - radLat2) / 2);
        double sinDLng = Math.sin((lng1 - lng2) * Math.PI / 180.0 / 2);
        double a = Math.cos(radLat1) * Math.cos(radLat2) * sinDLng * sinDLng + sinDLat * sinDLat;
        // a is the haversine of the central angle; 2·asin(√a) turns it back into the angle in
        // radians, which the radius scales to meters.
        double c = 2 * Math.asin(Math.sqrt(a));
        double dist = (double) (earthRadius * c);
        return dist;
    }
	
	public static void sendRequest(String json_request, Activity context,HttpCallback event_sendRequest, 
			CommonUtils.StatusCallback servercallback) {
		// The JSON body and the callback go to ServerUrls.getUploadUrl(); servercallback is handed
		// to the task alongside the response.
		HttpResponse2 response = new HttpResponse2(200000, ServerUrls.getUploadUrl(), 
				json_request, event_sendRequest);

		FileUploadTask task = new FileUploadTask(response,  context, servercallback);
		task.execute();
	}
	
	/**
	 * Handed to FileUploadTask by sendRequest to receive an integer status code.
	 */
	public static interface StatusCallback {
		public void onStatus(int status_code);
	}
	
	public static boolean isPhoneNumber(String number){
		// Matches an 11-digit string that starts with 1; an empty string also passes.
		return number.matches("1\\d{10}") ||TextUtils.isEmpty(number);
	}
	
	public static boolean isEmail(String number){
		// Empty input also passes; the domain is dot-separated labels of 1 to 63 letters, digits
		// or hyphens that do not start or end with a hyphen.
		return number.matches("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$")
				||TextUtils.isEmpty(number);
	}
	
	public static boolean isValidPassword(String password){
		// 6 to 16 characters from letters, digits and ~ @ # _ $ ^; "abc12" (5 chars) fails,
		// "abc123" passes.
		return password.matches("^[a-zA-Z0-9~@#_\\$\\^]{6,16}$");
	}

	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	/**
	 * Perform an md5 calculation on a string and return the value wrapped in a
	 * string.
	 */
	public static String md5(String toCrypt) {
		byte input[];
		try {
			input = MessageDigest.getInstance("MD5").digest(toCrypt.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException("Huh, MD5 should be supported?", ex);
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", ex);
		}
		// Each of the 16 digest bytes becomes two lowercase hex digits; bytes below 0x10 get a
		// leading 0 that toHexString leaves out, so the result is always 32 characters.
		StringBuilder hexString = new StringBuilder(input.length*2);

		for (byte b : input) {
			if ((b & 0xff) < 0x10)
				hexString.append("0");
			hexString.append(Integer.toHexString(b & 0xff));
		}
		return hexString.toString();
	}

	/**
	 * Salted PBKDF2 hash of a password, as "salt:hash". An empty salt draws a new one; a password
	 * is checked by hashing it with the salt part of the stored value.
	 */
	public static String hashPassword(String password, String salt) {
		if (TextUtils.isEmpty(salt)) {
			// 64 random bits in hex; toString drops leading zeros, so a new salt is at most 16
			// characters.
			salt = new BigInteger(64, new SecureRandom()).toString(16);
		}
		try {
			// 10000 iterations and a 256-bit key, with the salt's UTF-8 bytes as PBKDF2 salt.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes("UTF-8"), 10000, 256);
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			// Leading zeros of the hash are dropped too, so its hex part can be shorter than 64
			// characters; compare whole strings made by this method.
			return salt + ":" + new BigInteger(1, hash).toString(16);
		} catch (GeneralSecurityException | UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Anchored at both ends with *, so a string matches only if every character is allowed, and an
	 * empty string matches.
	 */
	private static String ALLOWED_CHARS_PATTERN = "^[-/:;()¥@“”。，、？！.【】{}#%^*+=_—|~《》$&,?!'\\a-zA-Z\\u4E00-\\u9FA5\\\\d]*$";
	private static InputFilter textFilter=new InputFilter(){

		Pattern p = Pattern.compile(ALLOWED_CHARS_PATTERN, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Because the pattern is anchored, find() tests the whole inserted source; returning
			// "" rejects the insertion, and null accepts it unchanged.
			boolean isValid = p.matcher(source).find();
			if(!isValid) 
				return "";
			return null;
		}
		

	};

	public static String getQueryParam(Intent intent, String param) {
		String string = "";
		try {
			// With no data Uri, getData() is null, the exception is caught and "" is returned; a
			// Uri that lacks the parameter gives null.
			string = intent.getData().getQueryParameter(param);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return string;
	}

	public static InputFilter getNameFilter(){
		return textFilter;
	}

	public static boolean matchesAllowedChars(String text){
		return text.matches(ALLOWED_CHARS_PATTERN);
	}



	public static List<String> getTitleNames(UserBean user){
		return getTitleNames(user, false);
	}
	
	/**
	 * 通过UserBean的NewTitle属性获取所有title名称， 例如： 研发中心（研发经理）
	 */
	public static List<String> getTitleNames(UserBean user, boolean isJoinFull){
		
		List<String> titleList = new ArrayList<>();
		
		List<TitleOrgBean> titles = user.getNewTitle();
		if(!ListUtils.isEmpty(titles)){
			// One entry per TitleOrgBean: orgs [A, B] with posts [X, Y] give "B（X、Y）", or
			// "A-B（X、Y）" when isJoinFull is true.
			for (int i =0 ; i<titles.size();i++) {
				String name = "";
				TitleOrgBean bean = titles.get(i);
				List<String> postNames = bean.getPost_name();
				List<String> orgNames = bean.getOrg_name();
				
				String orgName = "";
				if(!isJoinFull){
					if (!ListUtils.isEmpty(orgNames)) 
						orgName = orgNames.get(orgNames.size()-1);
				}
				else{
					orgName = joinWithDash(orgNames);
				}
				
				if (!TextUtils.isEmpty(orgName)) 
					name = name + orgName;

				if (!ListUtils.isEmpty(postNames)) {
					name = name + "（";
					for (int j = 0; j < postNames.size(); j++) {
						name = name + postNames.get(j);
						if (j != postNames.size() - 1)
							name = name + "、";
					}

					name = name + "）";
				}
				
				// A title with neither org nor posts still adds an empty string, so the list has
				// one entry per title.
				titleList.add(name);
			}
		}
		
		return titleList;
	}
	
	public static String formatDuration(String timeStr) {
		String extra1 = "";
		if (!TextUtils.isEmpty(timeStr)) {
			try {
				// The input is seconds. 125 gives "02:05". 3725 gives "01:02:05", with the
				// hour shown first. Non-numeric input yields "".
				int time = Integer.parseInt(timeStr);
				if (time < 3600) {
					int min = time/60;
					int sec = time%60;
					extra1 = String.format("%02d:%02d", min, sec);
				} else {
					int hour = time/3600;
					// Minutes come from what remains after whole hours; hours are not capped, so
					// 90000 gives "25:00:00".
					int min = ((time-hour*3600)/60);
					int sec = time%60;
					extra1 = String.format("%02d:%02d:%02d", hour, min, sec);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return extra1;
	}
	
	private static String joinWithDash(List<String> list){
		
		String joinedString="";
		// An empty list gives "".
		if(!ListUtils.isEmpty(list)){
			for (int i = 0; i < list.size(); i++) {
				joinedString = joinedString + list.get(i);
				if (i != list.size() - 1)
					joinedString = joinedString + "-";
			}
		}
		
		return joinedString;
		
	}
	
	 public static boolean isAppInBackground(Context context){
		 
		  ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		  
		  List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
		  
		  // Only the entry whose process name equals the package name decides; if none matches,
		  // the app is reported as not in the background.
		  for (ActivityManager.RunningAppProcessInfo appProcess : list) {
			  
		   if (appProcess.processName.equals(context.getPackageName())) {
			   
			   AppLogger.info(context.getPackageName(), "此appimportace ="
		        +appProcess.importance
		        +",context.getClass().getName()="+context.getClass().getName());
			   // Any importance other than IMPORTANCE_FOREGROUND, such as visible or service,
			   // counts as background.
			   if (appProcess.importance !=ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
		    
				   AppLogger.info(context.getPackageName(), "处于后台"
		          +appProcess.processName);
		    
				   return true;
			   } else {
				   
				   AppLogger.info(context.getPackageName(), "处于前台"
		          +appProcess.processName);
		    
				   return false;
		     
			      }
			  }
		  
		  }
		  
		  return false;
	  
	 }


}
