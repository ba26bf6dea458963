/*
 * Static helpers shared across the app. They cover string transforms (thumbnail file names,
 * full-width to half-width, MD5 hex, emoticon markup), toasts and dialogs, grade-based medal and
 * frame drawables, intents for dialing, sharing, mail and SMS, network and running-task checks,
 * and distance, time and size formatting. Most methods stand alone and take a Context only for
 * resources or system services, often switching to the application context. The loading dialog
 * lives in a static field, so showLoading and hideLoading must be paired across callers. Many
 * methods catch exceptions and return a default value rather than throw.
 */
package com.belvenor.lbs.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.SmsManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvenor.lbs.Config;
import com.belvenor.lbs.R;
import com.belvenor.lbs.control.MyAlertDialog;
import com.belvenor.lbs.entity.Msg;
import com.belvenor.lbs.notifier.NotifyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utils 
{
	private static final String ERRMSG="{\"code\":-1,\"msg\":\"客户端发生未知异常\"}";
	/**
	 * progress holds the one loading dialog shared by showLoading and hideLoading; mPop is the
	 * dialog that hideDialog hides.
	 */
	private static Dialog progress,mPop;
	
	public Utils()
	{

	}
	/**
	 * Inserts "_thumb" before the last extension, so "a/b.jpg" becomes "a/b_thumb.jpg". A name
	 * already containing "_thumb." comes back unchanged. A name without a dot makes
	 * substring(0,-1) throw, which is caught, so the original is returned; null is returned as
	 * null the same way.
	 */
	public static String getThumbLogo(String logo)
	{
		String r=logo;
		String s="_thumb.";
		
		try 
		{
			if(logo.indexOf(s)==-1)
				r=logo.substring(0,logo.lastIndexOf("."))+s+logo.substring(logo.lastIndexOf(".")+1);
		} catch(Exception e) {log(4,e.toString());}
		
		return r;
	}
	
	/**
	 * Turns a thumbnail name back into the full image name, e.g. "b_thumb.jpg" becomes "b.jpg".
	 * Names without "_thumb." pass through, and a null input is caught and returned as null.
	 */
	public static String getOriginalLogo(String logo)
	{
		String r=logo;
		String s="_thumb.";
		
		try 
		{
			if(logo.indexOf(s)!=-1)
				r=logo.replaceAll(s, ".");
		} catch(Exception e) {log(4,e.toString());}
		
		return r;	
	}
	
	/**
	 * Reads a per-user flag stored under the key "k" plus k. A missing key, a non-boolean value or
	 * an unset Config.user_config all yield false.
	 */
	public static boolean getUserConfig(String k)
	{
		boolean r=false;
		
		try {r=Config.user_config.getBoolean("k"+k);}
		catch(Exception e)	{}
		
		return r;
	}
	
	/**
	 * Writes under the same "k"-prefixed key that getUserConfig reads; failures are silently
	 * dropped.
	 */
	public static void setUserConfig(String k,boolean v)
	{
		try {Config.user_config.put("k"+k,v);}
		catch(Exception e)	{}
	}
	
	/**
	 * Grades 997 and 998 get the two honour medals, 999 and 1000 the admin medal, each with
	 * padding converted from dp by Dip2Px. Every other grade gets the transparent drawable, zero
	 * padding and a false result, so the return value tells callers whether to treat the view as
	 * decorated.
	 */
	public static boolean getMedal(int grade,ImageView iv,int padding)
	{
		boolean hasMedal=false;
		int r,i=Utils.Dip2Px(padding);
		
		switch(grade)
		{
		case 997:
			r=R.drawable.medal_honour_1;
			iv.setPadding(i,i,i,i);
			iv.setImageResource(r);
			hasMedal=true;
			break;
		case 998:
			r=R.drawable.medal_honour_2;
			iv.setPadding(i,i,i,i);
			iv.setImageResource(r);
			hasMedal=true;
			break;
		case 999:
			r=R.drawable.medal_admin;
			iv.setPadding(i,i,i,i);
			iv.setImageResource(r);
			hasMedal=true;
			break;
		case 1000:
			r=R.drawable.medal_admin;
			iv.setPadding(i,i,i,i);
			iv.setImageResource(r);
			hasMedal=true;
			break;
		default:
			r=R.drawable.transparent;
			iv.setPadding(0,0,0,0);
			iv.setImageResource(r);
			break;
		}
		
		return hasMedal;
	}
	
	/**
	 * Uses the same grade split as getMedal but sets the layout background: 997 and 998 get the
	 * honour frame, 999 and 1000 the admin frame. Other grades clear the background to transparent
	 * and remove the image padding.
	 */
	public static void geRahmen(int grade,LinearLayout ll,ImageView iv,int padding)
	{
		int r,i=Utils.Dip2Px(padding);
		
		switch(grade)
		{
		case 997:
			r=R.drawable.rahmen_honour;
			iv.setPadding(i,i,i,i);
			ll.setBackgroundResource(r);
			break;
		case 998:
			r=R.drawable.rahmen_honour;
			iv.setPadding(i,i,i,i);
			ll.setBackgroundResource(r);
			break;
		case 999:
			r=R.drawable.rahmen_admin;
			iv.setPadding(i,i,i,i);
			ll.setBackgroundResource(r);
			break;
		case 1000:
			r=R.drawable.rahmen_admin;
			iv.setPadding(i,i,i,i);
			ll.setBackgroundResource(r);
			break;
		default:
			r=R.drawable.transparent;
			iv.setPadding(0,0,0,0);
			ll.setBackgroundResource(r);
			break;
		}
	}
	
	/**
	 * 全角转换成半角
	 */
	public static String ToDBC(String input)
	{
		// Subtracts 65248 (0xFEE0) from code points strictly between U+FF00 and U+FF5F, mapping
		// full-width ASCII to plain ASCII; for example 'Ａ' U+FF21 becomes 'A' U+0041. The
		// ideographic space U+3000 becomes a normal space.
		char[] c=input.toCharArray();
		for(int i=0;i<c.length;i++)
		{
			if(c[i]=='\u3000')
				c[i]=' ';
			else if(c[i]>'\uff00'&&c[i]<'\uff5f')
				c[i]=(char)(c[i]-65248);
		}
		
		return new String(c);
	}
	
	/**
	 * 计算MD5
	 */
	public static String str2md5(String str)
	{
		// Hashes the UTF-8 bytes of str and renders the 16-byte digest as 32 lowercase hex
		// characters.
		MessageDigest messageDigest = null;
        try 
        {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) 
        {
            System.out.println("NoSuchAlgorithmException caught!");
            System.exit(-1);
        } catch (UnsupportedEncodingException e) 
        {
			e.printStackTrace();
		}

        byte[] byteArray = messageDigest.digest();

        StringBuffer md5StrBuff = new StringBuffer();

        for (int i = 0; i < byteArray.length; i++) 
        {           
            // Masking with 0xFF turns a signed byte such as -1 into 255, giving "ff" rather than a
            // sign-extended value. Single-digit values such as 0x0a get a leading zero so every
            // byte takes exactly two characters.
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }
       return md5StrBuff.toString();
	}
	
	
	/**
	 * 渲染表情
	 */
	public static String renderFace(String str)
	{
		StringBuffer sb=new StringBuffer();
		// Matches a bracketed token with no brackets or whitespace inside, e.g. "[smile]" with
		// group 1 "smile"; the lazy quantifier keeps each match to one pair of brackets.
		Pattern p=Pattern.compile("\\[([^\\[\\]\\s]+?)\\]");
		Matcher matcher=p.matcher(str);
		
		while(matcher.find())
		{
			MatchResult mr=matcher.toMatchResult();
			try 
			{
				// Looks the token name up in Config.FACES_JSON_OBJECT and replaces the match with
				// an img tag pointing at that value. An unknown name throws, and the catch
				// re-appends the original text through quoteReplacement, so any '$' or '\' in it
				// stays literal.
				matcher.appendReplacement(sb,"<img src='"+Config.FACES_JSON_OBJECT.getString(mr.group(1))+"'/>");
			} catch (Exception e) 
			{
				matcher.appendReplacement(sb,Matcher.quoteReplacement(mr.group(0)));
			}
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
	
	
	/**
	 * 显示系统信息轻提示
	 * 
	 * @param context 上下文
	 * @param str 提示字符
	 */
	public static void showToast(Context context,String str)
	{
		// Defaults to the short toast duration.
		showToast(context, str,false);
	}
	
    /**
     * 显示系统信息轻提示
     * 
     * @param context 上下文
     * @param str 提示字符
     * @param isLong 是否长时间显示
     */
    public static void showToast(Context context,String str,boolean isLong)
    {
		showToast(context, str, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }
    
	/**
	 * 显示系统信息轻提示
	 * 
	 * @param context 上下文
	 * @param str 提示字符
	 */
	public static void showToast(Context context,String str,int time)
	{
	    // Inflates the custom toast layout, sets the text in its R.id.text view and shows it
	    // centred at the bottom, 60 pixels up. Any failure is only logged, so callers never see an
	    // exception.
	    try 
	    {
			// Uses the application context so the toast does not hold on to the caller's activity.
			context=context.getApplicationContext();
		    LayoutInflater inflater=LayoutInflater.from(context);
			View view=inflater.inflate(R.drawable.toast,null);
			Toast mToast=Toast.makeText(context,str,time);
			TextView tv=(TextView)view.findViewById(R.id.text);
			tv.setText(str);
			mToast.setView(view);
			mToast.setGravity(Gravity.BOTTOM,0,60);
			mToast.show();
		} catch(Exception e) {log(4,e.toString());}
	}
	
	/**
	 * 检测是否取得SD卡使用权限
	 * 
	 * @return true,拥有权限;false,未拥有权限
	 */
	public static boolean checkSDCard()
	{
		// True only in the MEDIA_MOUNTED state; read-only, removed or unmounted storage all give
		// false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	
	/**
	 * Shows a custom alert with one OK button whose listener just dismisses the dialog.
	 */
	public static void showDialog(Context context,String title,String body)
	{
		MyAlertDialog.Builder customBuilder=new MyAlertDialog.Builder(context);
		customBuilder.setTitle(title).setMessage(body).setPositiveButton(context.getString(R.string.main_ok),new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int which)
			{
				dialog.dismiss();
			}
		});
		MyAlertDialog dialog=customBuilder.create();
		dialog.show();
	}
	
	
	/**
	 * 隐藏提示框
	 */
	public static void hideDialog()
	{
		// hide() keeps the dialog object so it can be shown again, whereas dismiss() would release
		// it; a null or hidden dialog is skipped.
		try
		{
			if(mPop!=null&&mPop.isShowing())
				mPop.hide();
		} catch(Exception e) {}
	}
	
	/**
	 * 显示登入状态提示框
	 */
	public static void showLoading(Context context)
	{
		// Fills in the default title and body text from string resources.
		showLoading(context,context.getString(R.string.http_tip_3),context.getString(R.string.http_tip_4));
	}
	
	/**
	 * 显示登入状态提示框
	 * 
	 * @param title 标题
	 * @param body 主体
	 */
	public static void showLoading(Context context,String title,String body)
	{
		try 
		{
			// Each call builds a fresh dialog and overwrites the static reference, so call
			// hideLoading before showing another; otherwise the earlier dialog can no longer be
			// reached to close it.
			progress=new Dialog(context,R.style.Dialog_loading_TANCStyle);
			progress.setContentView(R.layout.loading_dialog);
			
			TextView tv=(TextView)progress.findViewById(R.id.body);
			tv.setText(title);
			
			final ImageView loadingImageView=(ImageView)progress.findViewById(R.id.loading);
			// Starting the frame animation is posted to the view so it runs after the dialog's
			// view is attached.
			loadingImageView.post(new Runnable()
			{
				public void run() 
				{
					AnimationDrawable frameAnimation=(AnimationDrawable)loadingImageView.getDrawable();
					frameAnimation.start();
				}
			});
			
			// The user can cancel the loading dialog with the back key.
			progress.setCancelable(true);
			progress.show();
		} catch(Exception e) {}
	}
	
	/**
	 * 隐藏登入状态提示框
	 */
	public static void hideLoading()
	{
		// Dismisses the dialog and clears the static field, so a repeated call does nothing and
		// the next showLoading starts fresh.
		try
		{
			if(progress!=null)
				progress.dismiss();
			
			progress=null;
		} catch(Exception e) {}
	}
	
	/**
	 * 显示通知状态栏
	 * @param context
	 */
	public static void showNotifyLoading(Context context)
	{
		// Shows the notification-bar loading indicator through NotifyManager; hideNotifyLoading
		// cancels it.
		context=context.getApplicationContext();
		NotifyManager.showLoading(context,context.getString(R.string.http_tip_notify_title),context.getString(R.string.http_tip_notify_body));
	}
	
	/**
	 * 隐藏通知状态栏
	 * @param context
	 */
	public static void hideNotifyLoading(Context context)
	{
		NotifyManager.cancelLoading(context);
	}
	
	/**
	 * 打电话
	 * @param tel 电话号码
	 */
	public static void call(Context context,String tel)
	{
		// ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
		// An empty number does nothing.
		if(!tel.equals(null)&&tel.length()>0)
		{
			context=context.getApplicationContext();
			Intent it=new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+tel));
			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
			// application context rather than an activity.
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);
		}
	}
	
	/**
	 * 执行第三方分享操作
	 * @return
	 */
	public static Intent sendShare(String email,String body,String files)
	{
		// Returns null for an empty body, so callers must check before starting the intent.
		Intent it=null;
		
		if(body.equals(""))
			return it;
		
		// Only the first name in the comma-separated files list is used, looked up under WRU/cache
		// on external storage. For "a.jpg,b.jpg" only a.jpg is attached, and only if it exists
		// while the card is mounted.
		String mAppFolder=Environment.getExternalStorageDirectory().toString()+"/"+"WRU"+"/";
		File file=null;
		String stuff="";
		
		if(!TextUtils.isEmpty(files))
			stuff=files.split(",")[0];
		
		if(checkSDCard())
		{
			if(!TextUtils.isEmpty(stuff))
			{
				file=new File(mAppFolder+"cache/"+stuff);
					
				if(!file.exists())
					file=null;
			}
		}
			
		it=new Intent(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_EMAIL,new String[]{email});
		it.putExtra(Intent.EXTRA_TEXT,body);
			
		if(file!=null)
		{
			it.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(file));
		    
			// The MIME type follows the attachment's extension: .gz is gzip, .txt is text, and
			// anything else is treated as an image. With no attachment the share is plain text.
			if(file.getName().endsWith(".gz"))
		        it.setType("application/x-gzip");
		      else if(file.getName().endsWith(".txt"))
		        it.setType("text/plain");
		      else
		        it.setType("image/*");
		}
		else
			it.setType("text/plain");
		
		return it;
	}
	
	
	/**
	 * 执行邮件操作
	 * @return
	 */
	public static Intent sendMail(String email,String body)
	{
		// Returns null when the body is empty. The NEW_TASK flag lets the intent be started from a
		// non-activity context.
		Intent it=null;
		
		if("".equals(body))
			return it;
		
		it=new Intent(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_EMAIL,new String[]{email});
		it.putExtra(Intent.EXTRA_TEXT,body);
		it.setType("text/plain");
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		return it;
	}
	
	/**
	 * 执行短信发送操作
	 * @param context 上下文
	 * @param mobile 发送对象
	 * @param body 发送内容
	 */
	public static void sendSMS(Context context,String mobile,String body)
	{
		// Opens the messaging app with an "smsto:" URI and the body prefilled; nothing is sent
		// automatically. An empty body does nothing, and a failed start (for example, no app
		// handles the intent) shows an error toast instead.
		if(!"".equals(body))
		{
			try
			{
				context=context.getApplicationContext();
				Uri uri = Uri.parse("smsto:"+mobile);
			    Intent it = new Intent(Intent.ACTION_SENDTO,uri);
			    it.putExtra("sms_body",body);
			    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    context.startActivity(it);
			} catch (Exception e) 
			{
				Utils.showToast(context,context.getString(R.string.acconcern_sendsms_error));
			}
		}
	}
	
	/**
	 * Sends the SMS directly through SmsManager with no UI. A true result only means the send
	 * calls raised no exception, not that the message was delivered.
	 */
	public static boolean sendSMSBackground(Context context,String mobile,String body)
	{
		boolean r=false;
		
		try {
			context=context.getApplicationContext();
			SmsManager smsManager = SmsManager.getDefault();
			PendingIntent sentIntent=PendingIntent.getBroadcast(context,0,new Intent(),0);
			
			// 70 characters is the single-message limit for UCS-2 text such as Chinese. Longer
			// bodies are split by divideMessage, and each part is sent as its own message to the
			// same number.
			if(body.length()>70)
	        {
	            List<String> msgs = smsManager.divideMessage(body);
	            
	            for(String msg:msgs)
		        	smsManager.sendTextMessage(mobile,null,msg,sentIntent,null);
	        }
	        else
	        	smsManager.sendTextMessage(mobile,null,body,sentIntent,null);
			
			r=true;
		} catch(Exception e) 
		{
			Utils.log(4,"sendSMSBackground:"+e.toString());
		}
	        
		return r;
	}
	
	/**
	 * 判断网络链接是否可用
	 */
	public static boolean isNetworkAvailable(Context c)
	{
		// True as soon as any network reported by getAllNetworkInfo is connected. A missing
		// connectivity service or a null list gives false.
		boolean result=false;
		ConnectivityManager connectivity=(ConnectivityManager)c.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if(connectivity==null)
			result=false;
		else
		{
			NetworkInfo[] infos=connectivity.getAllNetworkInfo();
			
			if(infos!=null)
			{
				for(NetworkInfo info:infos)
					if(info.isConnected())
						result=true;
			}
		}
		
		return result;
	}
	
	/**
	 * 判断字符是否是中文
	 * @param c 字符
	 * @return 是否是中文
	 */
	public boolean isChinese(char c)
	{
		// Counts not only CJK ideographs but also general punctuation, CJK symbols and full-width
		// forms, so '，' or '—' also return true. This is an instance method, so it needs a Utils
		// object.
		Character.UnicodeBlock ub=Character.UnicodeBlock.of(c);
		
		return (ub==Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
		||ub==Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
		||ub==Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
		||ub==Character.UnicodeBlock.GENERAL_PUNCTUATION
		||ub==Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
		||ub==Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS);
	}
	
	/**
	 * 获取Ext函数
	 */
	public static String getExt(String s)
	{
		// Returns the text after the last dot, lowercased: "IMG.JPG" gives "jpg". With no dot,
		// lastIndexOf is -1 and the whole string is returned lowercased.
		return s.substring((s.lastIndexOf(".")+1),(s.length())).toLowerCase();
	}
	
	
	/**
	 * 获取file的大小 默认为KB
	 */
	public static double getFileSize(File file) throws Exception 
	{
		// Returns the size in KB rounded half-up to two decimals; 1536 bytes gives 1.5. A missing
		// file gives 0, and opening or reading failures propagate to the caller.
		double r=0;
		
		if(file.exists()) 
		{
			FileInputStream fis = new FileInputStream(file);
			double filesize = (fis.available()) / 1024.0;
			fis.close();
			filesize = Double.parseDouble(filesize + "");
			// 保留两位小数
			double y1 = new BigDecimal(filesize).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
			
			DecimalFormat df = new DecimalFormat("#.00");
			r = Double.parseDouble(df.format(y1));
		}
		
		return r;
	}
	
	/**
	 * 获取地址
	 */
	public static String getAddress(double latitude,double longitude)
	{
		// Reverse-geocodes a coordinate with a blocking HTTP GET, so it must not run on the main
		// thread. Any failure is logged, and whatever text was built so far (often empty) is
		// returned.
		String r="";

    	HttpClient client=new DefaultHttpClient();
    	HttpGet httpGet=new HttpGet("http://ditu.google.cn/maps/api/geocode/json?latlng="+latitude+","+longitude+"&sensor=true&region=cn");
    	StringBuilder sb=new StringBuilder();
		
    	try
    	{
        	HttpResponse response=client.execute(httpGet);
       		HttpEntity entity=response.getEntity();
       		InputStream stream=entity.getContent();
       		int b;
       		
       		// Each byte is appended as one char in the range 0–255, so the text is not yet
       		// decoded.
       		while((b=stream.read())!=-1){sb.append((char)b);}
       		
       		// getBytes("ISO8859-1") recovers those raw bytes exactly, which are then decoded as
       		// UTF-8. Only the first result's address_components are used.
       		JSONArray arr=new JSONObject(new String(sb.toString().getBytes("ISO8859-1"),"UTF-8")).getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
    		JSONObject jObject;

    	    // Walks the components from last to first, so broader areas come before narrower ones
    	    // in the joined string.
    	    for(int i=arr.length()-1;i>=0;i--)
    	    {
    	    	jObject=arr.getJSONObject(i);
    	    	
    	    	// Skips the country code, a component whose types array is exactly ["postal_code"]
    	    	// (join("") keeps the JSON quotes), and any short name found inside the literal
    	    	// city list. indexOf also matches substrings, and an empty short name, since
    	    	// indexOf("") is 0.
    	    	if(jObject.getString("short_name").equals("CN")||jObject.getJSONArray("types").join("").equals("\"postal_code\"")||("北京上海天津重庆".indexOf(jObject.getString("short_name"))!=-1))
    	    		continue;
        	    
    	    	r+=jObject.getString("long_name");
    	   	 }
    	 }
    	 catch(Exception e) 
    	 {
    		 Log.e("devlog.example","Utils.getAddress:"+e.toString());
    	 }
    	
    	return r;
	}
	
	/**
	 * 求两个经纬度之间的距离
	 * @param lat1 起点纬度
	 * @param lon1 起点经度
	 * @param lat2 终点纬度
	 * @param lon2 终点经度
	 * @return
	 */
	public static int getDistance(double lat1,double lon1,double lat2,double lon2)
	{
		// distanceBetween writes the distance in metres into results[0], and the cast drops the
		// fraction.
		float[] results=new float[1];
		Location.distanceBetween(lat1,lon1,lat2,lon2,results);

		return (int)results[0];//返回的是多少米
	}
	
	/**
	 * 时间戳转换为本地时间格式
	 * @param unix 时间戳
	 * @return
	 */
	public static String toLocalTime(String unix)
	{
		// Input is Unix seconds, multiplied by 1000 for Date and formatted in the device's default
		// time zone. A non-numeric string throws NumberFormatException to the caller.
		Long timestamp=Long.parseLong(unix)*1000; 
		String date=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp));
		
		return date;
	}
	
	/**
	 * 本地时间格式转换为时间戳
	 * @param local 本地时间字符串
	 * @return
	 */
	public static long toUnixTime(String local)
	{
		// Parses the same pattern toLocalTime produces but returns milliseconds, not seconds. A
		// parse failure returns 0.
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long unix=0;
		
		try {
			unix=df.parse(local).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
        return unix;
	}
	
	/**
	 * 格式化时间
	 * @param unix
	 * @return
	 */
	public static String formatTime(String unix)
	{
		// Round-trips through toLocalTime and parse to get a Date, then builds "month-day
		// hour:minute" without zero padding; month 3, day 5 at 09:07 gives "3-5 9:7".
		String r="";
		try
		{
			Date _d=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(Utils.toLocalTime(unix));
			r=(_d.getMonth()+1)+"-"+_d.getDate()+" "+_d.getHours()+":"+_d.getMinutes();
		}
		catch(ParseException e)
		{
			Log.e("devlog.example",e.toString());
		}
		
		return r;
	}
	
	/**
	 * 获得格式化后的距离字符
	 * @param d 距离（米）
	 * @return
	 */
	public static String getDistanceStr(Context context,int d)
	{
		// Below 1000 the value is shown in metres; otherwise it is divided by 1000 with integer
		// division, so 1999 shows as 1 kilometre.
		context=context.getApplicationContext();
		String distance="";
		
		if(d<1000)
			distance=d+context.getString(R.string.user_meter);
		else if(d>=1000)
			distance=(d/1000)+context.getString(R.string.user_kilometer);
		
		return distance;
	}
	
	/**
	 * 手机屏幕分辨率与密度的转换
	 */
	public static int Dip2Px(float dip)
	{
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5 +
		// 0.5, giving 5. Config.DENSITY must be set before these conversions are used.
		return (int)(Config.DENSITY*dip+0.5f);
	}
	
	public static int Px2Dip(float px)
	{
		return (int)(px/Config.DENSITY+0.5f);
	}
	
	/**
	 * 使用正则表达式判断字符串是否是整数和小数
	 * isPrice(str)
	 * @return 输入的字符串如果是小数或者整数就返回true
	 */
	public static boolean isPrice(String str)
	{
		// Accepts digits with an optional single dot and optional trailing digits: "12", "12." and
		// "12.50" match; ".5", "-1" and "" do not.
		Pattern pattern=Pattern.compile("^[0-9]+\\.?[0-9]*$");
	 	
		return pattern.matcher(str).matches();
	}
	
	/**
	 * 将文件大小转换位MB OR KB
	 * @return 带单位的文件大小字符串
	 */
	public static String getSizeByInt(int file)
	{	
		// Sizes strictly above 1 MiB are shown in MB, otherwise in KB; 1536 gives "1.50KB", and
		// exactly 1048576 stays "1024.00KB". The "#.00" pattern drops a zero integer part, so 512
		// bytes gives ".50KB".
		double size=0;
		String str="";
		
	    if(file>1024*1024)
	    	size=(double)file/1024/1024;
	    else 
	    	size=(double)file/1024;
	    
	    
	    size=Double.parseDouble(size+"");
		 
		//保留两位小数
		double y1=new BigDecimal(size).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
		
		DecimalFormat df=new DecimalFormat("#.00");
		if(file>1024*1024)
			str=df.format(y1)+"MB";
		else 
			str=df.format(y1)+"KB";
		
		return str;
	}
	
	/**
	 * 根据创建时间显示时间
	 * @return String 返回相应的时间
	 */
	public static String getDateByCreateTime(Context con,String createTime)
	{
		// createTime is in Unix seconds. The age picks the largest unit reached: 365-day years,
		// 30-day months, 7-day weeks, whole days from 2 days, "yesterday" with the time of day
		// from 1 day, then hours, minutes, and finally a seconds string. For example, 90000
		// seconds (25 hours) takes the yesterday branch. A future time gives a negative difference
		// and falls through to the seconds string.
		Long currentTime=System.currentTimeMillis()/1000;//获取当前时间
		con=con.getApplicationContext();
		
		int year=60*60*24*365,month=60*60*24*30,week=60*60*24*7,day=60*60*24,hour=3600,minute=60;
		Long ctime=Long.parseLong(createTime);
		String strTime;
		
		if(currentTime-ctime>=year)
		{	
			int i=(int)(currentTime-ctime)/year;
			strTime=con.getString(R.string.year_ago,""+i);
		}
		else if(currentTime-ctime>=month)
		{
			int i=(int)(currentTime-ctime)/month;
			strTime=con.getString(R.string.month_ago,""+i);	
		}
		else if(currentTime-ctime>=week)
		{
			int i=(int)(currentTime-ctime)/week;
			strTime=con.getString(R.string.week_ago,""+i);		
		}
		else if(currentTime-ctime>=2*86400)
		{
			int i=(int)(currentTime-ctime)/day;
			strTime=con.getString(R.string.day_ago,""+i);
		}
		else if(currentTime-ctime>=day)
		{
			strTime=DateFormat.getTimeFormat(con).format(ctime*1000);
			strTime=con.getString(R.string.yesterday,strTime);
		}
		else if(currentTime-ctime>=hour)
		{
		    int i=(int)(currentTime-ctime)/hour;
		    strTime=con.getString(R.string.hour,""+i);
		}
		else if(currentTime-ctime>=minute)		
		{
			int i=(int)(currentTime-ctime)/minute;
			strTime=con.getString(R.string.minute,""+i);
		}
		else 
			strTime=con.getString(R.string.second);
		
		return strTime;
	}
	
	/**
	 * 根据消息状态显示标题
	 * @return String 返回相应的标题
	 */
	public static String getTitleByState(Context con,int state)
	{
		// Returns an HTML font snippet coloured by message state; any state not listed gives an
		// empty string.
		String strState="";
		
		if(state==Msg.MSG_STATE_READED)
			strState="<font color='#999999'>[已读]</font>";
		else if(state==Msg.MSG_STATE_UNREAD)
			strState="<font color='#008000'>[未读]</font>";
		else if(state==Msg.MSG_STATE_SENDED)
			strState="<font color='#FFA500'>[送达]</font>";
		else if(state==Msg.MSG_STATE_UNSEND)
			strState="<font color='#99A566'>[已发]</font>";
		
		return strState;
	}
	
    /**
     * 仅在调试模式下输出日志
     * 
     * @param logType 0:verbose 1:debug 2:info 3:warn 4:error
     * @param msg
     */
	public static void log(int logType,String msg)
	{
		// Writes nothing unless Config.DBG is set. Types outside 0–4 are ignored, and all output
		// uses the same tag.
		if(Config.DBG)
		{
			switch(logType)
			{
			case 0:
				Log.v("devlog.example",msg);
				break;
			case 1:
				Log.d("devlog.example",msg);
				break;
			case 2:
				Log.i("devlog.example",msg);
				break;
			case 3:
				Log.w("devlog.example",msg);
				break;
			case 4:
				Log.e("devlog.example",msg);
				break;
			}
		}
	}
	
	/**
	 * 高亮字符串
	 * @param str
	 * @param start
	 * @param end
	 * @param color
	 * @return
	 */
	public static SpannableStringBuilder highlight(Context context,String str,int start,int end,int color)
	{
		// Colours characters from start up to but not including end, using a colour resource id.
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge uncoloured.
		Resources res=context.getApplicationContext().getResources();
		SpannableStringBuilder spannable=new SpannableStringBuilder(str);
		ForegroundColorSpan span=new ForegroundColorSpan(res.getColor(color));  
		spannable.setSpan(span,start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return spannable;
	}
	
	public static String list2str(List<String> mImagesPath)
	{
		// Joins with commas and no trailing comma, e.g. ["a","b"] gives "a,b" and an empty list
		// gives "". This is the form that sendShare splits on ",".
		StringBuilder _sb=new StringBuilder();
		int _len=mImagesPath.size();
		
		for(int _i=0;_i<_len;_i++)
		{
			_sb.append(mImagesPath.get(_i));
			
			if(_i<_len-1)
				 _sb.append(",");
		}

		return _sb.toString();
	}
	
    /**
     * Deletes the file if it exists; the result of delete() is ignored and exceptions are only
     * logged.
     */
    public static void delFile(String strFileName)
    {
        try
        {
            File myFile = new File(strFileName);
            
            if (myFile.exists())
                myFile.delete();
        }
        catch (Exception e)
        {
			log(4,e.toString());
			e.printStackTrace();
        }
    }
    
    //判断是否在前台
    public static boolean wruInForeground(Context context)
    {
    	// Always false while the lock screen restricts input. Only the first running task can make
    	// the result true, when its base activity class name contains the app's package; the loop
    	// stops once it passes index 1.
    	boolean r=false;
    	KeyguardManager keyguardManager=(KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        
    	if(keyguardManager.inKeyguardRestrictedInputMode())
    		return r;
    	    	
    	ActivityManager mActivityManager=(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    	List<RunningTaskInfo> mTaskList=mActivityManager.getRunningTasks(999);
    	
    	if(mTaskList!=null)
    	{
    		for(int i=0;i<mTaskList.size();i++)
    		{
    			RunningTaskInfo taskInfo=mTaskList.get(i);
    			
    			if(taskInfo.baseActivity.getClassName().contains("com.belvenor.lbs")&&i==0)
    			{
    				r=true;
    				break;
    			}
    			else if(i>1)
    				break;
    		}
    	}
    	
    	return r;
    }
    
    //判断是否在后台
    public static boolean wruInBackground(Context context)
    {
    	// True when any task other than the first has a base activity from the app's package. A
    	// match only at index 0 means the app is in front, so it returns false.
    	boolean r=false;
    	ActivityManager mActivityManager=(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    	List<RunningTaskInfo> mTaskList=mActivityManager.getRunningTasks(999);
    	
    	if(mTaskList!=null)
    	{
    		for(int i=0;i<mTaskList.size();i++)
    		{
    			RunningTaskInfo taskInfo=mTaskList.get(i);
    			
    			if(taskInfo.baseActivity.getClassName().contains("com.belvenor.lbs")&&i>0)
    				return true;
    		}
    	}
    	
    	return r;
    }
}
