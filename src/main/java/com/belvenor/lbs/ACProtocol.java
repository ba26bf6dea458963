/*
 * Opens a screen from a view intent's URI. The host chooses the target, "ui" for user info and
 * "ss" for a single post, and the query parameters listed for that host are copied as string
 * extras before the activity finishes.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ACProtocol extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if(uri != null){
        	try {
				// Maps each host to the query names to copy: a URI with host ss and query
				// shuoshuoId=42 gives the extra shuoshuoId "42".
				paramsCfg = new JSONObject("{'ui':['userId'],'ss':['shuoshuoId'],'ga':['gameId']}");
				String page=uri.getHost();
	        	jumpto(page,uri);
			} catch (JSONException e) {
				e.printStackTrace();
				finish();
			}
        	
        }
        
    }
    private void jumpto(String page,Uri uri) throws JSONException{
    	
    	if(TextUtils.isEmpty(page))return;
    	// "ga" has no screen in this app to open: its intent names no class, and the link only closes.
    	Intent _intent = makeIntent(page,uri);
    	if(_intent.getComponent() != null) startActivity(_intent);
    	finish();
    	
    }
    private JSONObject paramsCfg;
    private Intent makeIntent(String page,Uri uri) throws JSONException{
    	Intent _intent = new Intent();
    	if(page.equals("ui")){
    		_intent.setClass(ACProtocol.this, ACUserInfo.class);
    	}else if(page.equals("ss")){
    		_intent.setClass(ACProtocol.this, ACSingleShuoshuo.class);
    	}
    	Bundle _bundle = new Bundle();
    	// A host missing from paramsCfg makes this throw JSONException, which onCreate catches
    	// before finishing.
    	JSONArray arr = paramsCfg.getJSONArray(page);
    	for(int i=0;i<arr.length();i++){
    		// A query parameter absent from the URI is stored as a null extra.
    		_bundle.putString(arr.getString(i), uri.getQueryParameter(arr.getString(i)));
    	}
    	_intent.putExtras(_bundle);
    	return _intent;
    }
    public enum Page{
    	个人空间(0), 说说详细(1), 游戏(2);
    	private final int indexOfPage;
    	private Page(int indexOfPage){
    		this.indexOfPage = indexOfPage;
    	}
    	public int indexOfPage(){
    		return indexOfPage;
    	}
    }
}
