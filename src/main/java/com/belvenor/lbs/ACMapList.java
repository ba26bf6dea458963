/*
 * Shows a paged list of nearby users fetched from the server, with pull-down refresh and load-more
 * when scrolled to the bottom. getData builds a searchUserNearby request from Config's position,
 * the page index and a sex filter read from shared preferences, then fills mDataList from the
 * reply and notifies AdapterMap. Four paths start a request: onRefresh (at create, on header
 * release, on an action_map_list_filter broadcast), a delayed BOTTOM_APPEND_LIST handler message
 * from the scroll listener, and onResume when the stored menu index changed. mPostState lets only
 * one request run at a time, and mRefreshState drives the header's touch state machine.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvenor.lbs.entity.User;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.util.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ACMapList extends Activity  implements
        View.OnClickListener {

    /**
     * 下拉刷新状态
     */
    private enum RefreshState {
        IDLE,//无状态
        PULL,//下拉
        RELEASE,//释放
        REFRESHING//正在刷新
    }

    /**
     * Guards getData: set to BUSY when a request starts and back to IDLE only in the reply
     * callback's finally block, so scroll, touch and broadcast triggers are ignored in between.
     */
    private enum PostState {
        IDLE,//无状态（可请求）
        BUSY//正在请求
    }

    /**
     * Message code for load-more; posted by the scroll listener and consumed by mHandler.
     */
    private static final int BOTTOM_APPEND_LIST = 13;

    private Context mContext;
    private Handler mHandler;
    private ListView mListPage;
    
    /**
     * Rows shown by the list; handed to AdapterMap at creation, filled by getData, then the
     * adapter is notified. Also indexed by OPEN_USERINFO messages.
     */
    private ArrayList<User> mDataList = new ArrayList<User>();
    private AdapterMap mListAdapter;
    private Http mHttp;
    /**
     * Page numbers are 1-based; a refresh resets mPageIndex to 1 and load-more increments it
     * before the request.
     */
    private int mPageSize = 15;
    private int mPageIndex = 1;
    /**
     * Total row count reported by the server; load-more stops once mDataList reaches it.
     */
    private int mAllCount = 0;
    /**
     * Distance text of the last item processed in a reply, broadcast as the top title.
     */
    private String mDistance = "";
    private PostState mPostState = PostState.IDLE;

    private RefreshState mRefreshState = RefreshState.IDLE;
    private RelativeLayout mRefreshView;
    /**
     * Header top padding before any drag, restored by resetHeaderPadding.
     */
    private int mRefreshOriginalTopPadding;
    /**
     * Y where the current pull began; drag distance is measured from here.
     */
    private int mLastMotionY;
    private TextView mRefreshViewText;
    private ImageView mRefreshViewImage;
    private ProgressBar mRefreshViewProgress;
    private TextView mRefreshViewLastUpdated;
    private RotateAnimation mFlipAnimation;
    /**
     * Sex filter used by the last request, so onResume can tell whether the stored choice changed.
     */
    private int mCurrentMenuIndex = 0;
    private LinearLayout mEmptyList;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.ac_map_list);
        this.mContext = this;
        this.mHttp = new Http(this);
        mPostState = PostState.IDLE;
        this.mEmptyList = (LinearLayout) findViewById(R.id.empty_list_page);
        this.mListPage = (ListView) findViewById(R.id.list_page);
		this.mListAdapter = new AdapterMap(this, this.mDataList);
		
		// Load-more trigger. The header view counts in totalItemCount, so it fires when the last
		// row is visible.
		mListPage.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
                // An empty adapter would satisfy the bottom test at once, so it is skipped.
                if(totalItemCount == 0) return;
                if (firstVisibleItem + visibleItemCount >= totalItemCount && mDataList != null) {
                    // E.g. firstVisibleItem 10 plus visibleItemCount 6 reaching totalItemCount 16,
                    // with 15 of 40 rows loaded, schedules the next page.
                    if(mPostState == PostState.IDLE && mDataList.size() < mAllCount) {
                        // onScroll fires many times while at the bottom; dropping the pending
                        // message and reposting with a 200 ms delay turns a burst into one load.
                        if (mHandler.hasMessages(BOTTOM_APPEND_LIST)) {
                            mHandler.removeMessages(BOTTOM_APPEND_LIST);
                        }
                        Message m = new Message();
                        m.what = BOTTOM_APPEND_LIST;
                        mHandler.sendMessageDelayed(m, 200);
                    }
                }
            }        
        });
		
		initPullRefresh();
		
		this.mListPage.setAdapter(this.mListAdapter);
		
		this.mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case BOTTOM_APPEND_LIST:
                        // Conditions are checked again because a request may have started or
                        // finished during the 200 ms delay.
                        if (mPostState == PostState.IDLE && mDataList != null && mDataList.size() < mAllCount) {
                            //底部加载分页
                            mPageIndex++;
                            getData(false);
                        }
                        break;
                    case AdapterMap.OPEN_USERINFO:
                        try {
                            // arg1 is the row position sent by AdapterMap; a bad index throws from
                            // get and is only logged.
                            int i = msg.arg1;
                            User g = mDataList.get(i);
                            Intent _intent = new Intent(mContext, ACUserInfo.class);
                            Bundle _bundle = new Bundle();
                            _bundle.putString("userId", g.getUserId()+"");
                            _intent.putExtras(_bundle);
                            startActivity(_intent);
                        }
                        catch (Exception e) {
                            Utils.log(1, e.toString());
                        }
                        break;
                }
            }
        };
		
        // The adapter posts OPEN_USERINFO messages through this handler.
        mListAdapter.setListHandler(this.mHandler);
        
        // First load of page 1 as soon as the activity is built.
        onRefresh();
    }
    
    private void initPullRefresh(){
        // Header and touch listener are built once; without the pull-to-refresh container in the
        // layout none of them are set up.
        if(mRefreshView == null){
            LinearLayout pullToRefresh = (LinearLayout)findViewById(R.id.listview_pull_to_refresh);
            if(pullToRefresh!=null){
                // Turns the arrow 180 degrees about its centre in 250 ms; fill-after keeps it
                // flipped until clearAnimation.
                mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF,
                        0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                mFlipAnimation.setInterpolator(new LinearInterpolator());
                mFlipAnimation.setDuration(250);
                mFlipAnimation.setFillAfter(true);
                
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mRefreshView = (RelativeLayout) inflater.inflate(R.layout.pull_to_refresh_header, mListPage, false);
                mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);
                mRefreshViewImage = (ImageView) mRefreshView.findViewById(R.id.pull_to_refresh_image);
                mRefreshViewProgress = (ProgressBar) mRefreshView.findViewById(R.id.pull_to_refresh_progress);
                mRefreshViewLastUpdated = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_updated_at);
                
                mRefreshViewImage.setMinimumHeight(50);
                mRefreshOriginalTopPadding = mRefreshView.getPaddingTop();
                
                mRefreshState = RefreshState.IDLE;
                
                mRefreshViewText.setVisibility(View.GONE);
                
                // Added as a list header, so it scrolls in above row 0.
                mListPage.addHeaderView(mRefreshView);
                
                // Header state machine: IDLE to PULL on a move at the top, PULL to REFRESHING on
                // release, and back to IDLE when getData finishes. Returning false leaves normal
                // list scrolling to the ListView.
                mListPage.setOnTouchListener(new View.OnTouchListener() {
                    
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction())
                        {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Undoes the scrollbar hiding done by applyHeaderPadding during a
                            // drag.
                            if(!mListPage.isVerticalScrollBarEnabled()){
                                mListPage.setVerticalScrollBarEnabled(true);
                            }
                            // Only a drag still in PULL starts a refresh; the header is collapsed
                            // and the spinner shown until onRefreshComplete.
                            if(mRefreshState == RefreshState.PULL){
                                mRefreshState = RefreshState.REFRESHING;
                                resetHeaderPadding();
                                mRefreshViewProgress.setVisibility(View.VISIBLE);
                                onRefresh();
                            }
                            break;
                        case MotionEvent.ACTION_DOWN:
    
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Continues a pull already begun even if the first visible row has
                            // changed.
                            if(mListPage.getFirstVisiblePosition() == 0 || mRefreshState == RefreshState.PULL){
                                //第一个view出现
                                if(mRefreshState == RefreshState.IDLE){
                                    // The first move at the top only records the start point.
                                    mLastMotionY = (int)event.getY();
                                    mRefreshState = RefreshState.PULL;
                                }else if(mRefreshState == RefreshState.PULL){
                                    final int topPadding = (int)event.getY();
                                    if(topPadding > mLastMotionY){
                                        // The first downward move shows label, timestamp and arrow
                                        // and starts the flip once; later moves only grow the
                                        // padding.
                                        if(!(mRefreshViewText.isShown() || mRefreshViewImage.isShown())){
                                            mRefreshViewText.setText(R.string.pull_to_refresh_release_label);
                                            mRefreshViewText.setVisibility(View.VISIBLE);
                                            mRefreshViewLastUpdated.setVisibility(View.VISIBLE);
                                            mRefreshViewImage.setVisibility(View.VISIBLE);
                                            mRefreshViewImage.clearAnimation();
                                            mRefreshViewImage.startAnimation(mFlipAnimation);
                                        }
                                        applyHeaderPadding(event);
                                    }else{
                                        // Moving up past the start keeps PULL while label and
                                        // timestamp are shown; otherwise the pull is dropped and
                                        // the header collapsed.
                                        if(mRefreshViewLastUpdated.isShown() && mRefreshViewText.isShown()){
                                            //滚轮仍然在顶部
                                        }else{
                                            mRefreshState = RefreshState.IDLE;
                                            resetHeaderPadding();
                                            onRefreshComplete();
                                        }
                                            
                                    }
                                }
                            }else{
                                // Scrolling away from the top cancels a pull but leaves a running
                                // refresh alone.
                                if(mRefreshState != RefreshState.REFRESHING){
                                    mRefreshState = RefreshState.IDLE;
                                    onRefreshComplete();
                                }
                            }
                            break;
                        default:
                            Utils.log(1, "unknown action: "+ event.getAction());
                            
                        }
                        return false;
                    }
                });
            }
        }
    }
    
    /**
     * Collapses the header to its original top padding, shows the refreshing label and hides the
     * arrow.
     */
    private void resetHeaderPadding() {
        mRefreshView.setPadding(
            mRefreshView.getPaddingLeft(),
            mRefreshOriginalTopPadding,
            mRefreshView.getPaddingRight(),
            mRefreshView.getPaddingBottom());
        mRefreshViewText.setText(R.string.pull_to_refresh_refreshing_label);
        mRefreshViewImage.setImageResource(R.drawable.ic_pulltorefresh_arrow);
        mRefreshViewImage.clearAnimation();
        mRefreshViewImage.setVisibility(View.GONE);
    }

    /**
     * Stretches the header by the drag distance so it follows the finger.
     */
    private void applyHeaderPadding(MotionEvent event) {
        if(mRefreshState == RefreshState.PULL){
            // The scrollbar is hidden during the drag only when the list has a vertical fading
            // edge.
            if(mListPage.isVerticalFadingEdgeEnabled()){
                mListPage.setVerticalScrollBarEnabled(false);
            }
            
            final int historicalY = (int) event.getY();
    
            // 调整高度比
            final double ratio = 1.7;
            // Padding grows slower than the finger: a drag of 170 px gives 170 / 1.7 = 100 px.
            final int newHeight = (int) ((historicalY - mLastMotionY) / ratio);
    
            mRefreshView.setPadding(
                mRefreshView.getPaddingLeft(),
                newHeight,
                mRefreshView.getPaddingRight(),
                mRefreshView.getPaddingBottom());
        }
    }
    
    private void setLastUpdated(CharSequence lastUpdated) {
        if (lastUpdated != null) {
            mRefreshViewLastUpdated.setText(lastUpdated);
        }
    }
    /**
     * Hides every header part, leaving only its padding.
     */
    private void onRefreshComplete() {
        mRefreshViewText.setVisibility(View.GONE);
        mRefreshViewLastUpdated.setVisibility(View.GONE);
        mRefreshViewProgress.setVisibility(View.GONE);
        mRefreshViewImage.setVisibility(View.GONE);
    }

    /**
     * Restarts at page 1; getData(true) clears old rows only once the reply succeeds.
     */
    private void onRefresh(){
        if(mDataList!=null && mPostState == PostState.IDLE){
            mPageIndex = 1;
            getData(true);
        }
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        // Registered here and removed in onPause, so broadcasts refresh the list only while it is
        // in front.
        if(myBroadcastReceiver == null){
            myBroadcastReceiver = new MyBroadcastReceiver();
            IntentFilter filter0 = new IntentFilter("action_map_list_filter");
            ACMapList.this.registerReceiver(myBroadcastReceiver, filter0);
        }
        // Re-sends the last distance so the title matches this list on return.
        changeTopTitle(mDistance);
        if(mPostState == PostState.IDLE){
            // A different map_menu_index than the last request used means the sex filter changed,
            // so page 1 is reloaded.
            int index = mContext.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).getInt("map_menu_index", 0);
            if(index != mCurrentMenuIndex){
                mPageIndex = 1;
                getData(true);
            }
        }
    }
    
    /**
     * Sends the distance text as a change_toptitle broadcast for whichever receiver shows the
     * title.
     */
    private void changeTopTitle(String distance){
        Intent i = new Intent();  
        i.setAction("change_toptitle");  
        i.putExtra("str_distance", distance);  
        sendBroadcast(i);
    }
    
    @Override
    protected void onPause(){
        super.onPause();
        if(myBroadcastReceiver != null){
            ACMapList.this.unregisterReceiver(myBroadcastReceiver);
            // Cleared so the next onResume registers a fresh receiver.
            myBroadcastReceiver = null;
        }
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        
        // Drops the adapter's reference to the handler and the list's adapter before releasing the
        // HTTP helper.
        this.mListAdapter.setListHandler(null);
        this.mListPage.setAdapter(null);
        
        this.mListAdapter = null;
        
        this.mHttp.onDestroy();
        System.gc();
    }
    @Override
    public void onClick(View v) {
        v.getId();
    }

    
    private MyBroadcastReceiver myBroadcastReceiver;

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_map_list_filter")) {
                //刷新
                onRefresh();
            }
        }
    }
    

    /**
     * Posts one page request for mPageIndex; isRefresh replaces the rows, otherwise the reply is
     * appended.
     */
    private void getData(Boolean isRefresh) {
    	// While a request is in flight, further calls are dropped rather than queued.
    	if (mPostState == PostState.IDLE) {
	        mPostState = PostState.BUSY;
	        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("method", "searchUserNearby"));
	        params.add(new BasicNameValuePair("hostId", Config.user_id+""));
	        params.add(new BasicNameValuePair("lat", Config.user_lat+""));
            params.add(new BasicNameValuePair("lng", Config.user_lng+""));
	        params.add(new BasicNameValuePair("pageSize", this.mPageSize+""));
	        params.add(new BasicNameValuePair("pageIndex", this.mPageIndex+""));
	        mCurrentMenuIndex = mContext.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).getInt("map_menu_index", 0);
	        // Menu index 1 sends sex=true, 2 sends sex=false, any other value sends no sex filter.
	        if(mCurrentMenuIndex == 1){
	            params.add(new BasicNameValuePair("sex", "true"));
	        }else if(mCurrentMenuIndex == 2){
                params.add(new BasicNameValuePair("sex", "false"));
            }
	        Utils.showNotifyLoading(this);
	        // The empty page shows only while the first load of an empty list runs; the finally
	        // block always hides it.
	        if(mDataList.size() == 0){
	            mEmptyList.setVisibility(View.VISIBLE);
	        }
	        mHttp.post(params, new Http.HttpCallback(){
	
	            @Override
	            public void onLoaded(JSONObject _r) {
	                boolean loaded = false;
	                try {
	                    // A null reply still runs the finally block, which frees the request state
	                    // and steps the page back.
	                    if (_r == null) {
	                        return;
	                    }
	                    // Only code 1 is treated as success; any other code leaves loaded false.
	                    switch (_r.getInt("code")) {
	                        default:
	                            
	                            break;
	
	                        case 1:
	                            //获取数据
	                            JSONObject data = _r.getJSONObject("result");
	                            // count is the server total, used by the scroll listener to decide
	                            // whether more pages exist.
	                            mAllCount = data.getInt("count");
	                            JSONArray _list = data.getJSONArray("list");
	                            int _len = _list.length();
	                            // On a refresh the old rows are cleared, so an empty reply leaves
	                            // an empty list.
	                            if(isRefresh){
	                                mDataList.clear();
	                            }
	                            for (int i = 0; i < _len; i++) {
	                                JSONObject _item = _list.getJSONObject(i);
	                                User g = new User();
	                                g.setConcernId(_item.getInt("id"));
	                                g.setUserId(_item.getInt("ui"));
	                                g.setNick(_item.getString("ni"));
	                                g.setHideAddress(_item.getBoolean("ih"));
	                                g.setFansNum(_item.getInt("fa"));
	                                g.setAddress(_item.getString("ad"));
	                                g.setSex(_item.getBoolean("se"));
	                                g.setLogo(_item.getString("lo"));
	                                // In org.json a JSON null is JSONObject.NULL, whose
	                                // equals(null) is true, so missing coordinates fall back to
	                                // the Config.LAT_BEIJING and Config.LNG_BEIJING constants.
	                                g.setLat(_item.get("lat").equals(null)?Config.LAT_BEIJING:_item.getDouble("lat"));
	                                g.setLon(_item.get("lng").equals(null)?Config.LNG_BEIJING:_item.getDouble("lng"));
	                                // With no own position (both 0) distance cannot be computed,
	                                // so a placeholder text is shown and the title distance is
	                                // blanked.
	                                if(Config.user_lat == 0 && Config.user_lng == 0){
	                                    g.setDistance(getString(R.string.acconcern_unkown_position));
	                                    mDistance = "";
	                                }else{
	                                    g.setDistance(Utils.getDistanceStr(ACMapList.this,
	                                            Utils.getDistance(Config.user_lat, Config.user_lng, g.getLat(), g.getLon())));
	                                    mDistance = g.getDistance();
	                                }
	                                // Online means the la timestamp, in epoch seconds, is under an
	                                // hour old: now 10000 and la 7000 gives 3000 < 3600, so
	                                // online.
	                                g.setOnline(((new Date().getTime()/1000)-Long.parseLong(_item.getString("la")))<3600);
	                                g.setRelation(_item.getInt("re"));
	                                // The user's own record is skipped, so a page may add fewer
	                                // rows than pageSize.
	                                if(g.getUserId()!= Config.user_id)
	                                    mDataList.add(g);
	                            }
	                            ACMapList.this.mListAdapter.notifyDataSetChanged();
	                            loaded = true;
	                            break;
	                            
	                    }
	                } catch (Exception e) {
	                    Utils.log(4, "ACMap.getData:"+e.toString());
	                    // Rows parsed before the exception stay in mDataList and are shown.
	                    ACMapList.this.mListAdapter.notifyDataSetChanged();
	                }finally{
	                    // Runs on every outcome, so mPostState can never stay BUSY after a reply
	                    // arrives.
	                    mPostState = PostState.IDLE;
	                    // A failed load-more steps back one page: page 3 failing returns the index
	                    // to 2, so the next scroll asks for page 3 again.
	                    if(!loaded && !isRefresh && mPageIndex > 1){
	                        mPageIndex--;
	                    }
	                    Utils.hideNotifyLoading(ACMapList.this);
	                    mEmptyList.setVisibility(View.GONE);
	                    if(isRefresh){
	                        // Only refreshes update the last-updated text in the header.
	                        setLastUpdated(new StringBuilder().append(new Date().toLocaleString()) 
	                                .append(mContext.getString(R.string.acconcern_refresh)).toString());
	                    }
	                    onRefreshComplete();
	                    // Ends any pull or refresh in the header, whatever started the request.
	                    mRefreshState = RefreshState.IDLE;
	                    changeTopTitle(mDistance);
	                }
            }
        });
    	}
    }

}
