/*
 * Shows one post and its comments, looked up by the "shuoshuoId" intent extra. onCreate wires the
 * views and calls getData, which asks the server for that id. Element 0 of the server's result
 * array becomes mItem, and every later element is appended to mCommentsDataList; render then fills
 * the header, the body, the swipeable image pager and the comment list. Clicks are routed by view
 * id in onClick. They start voting, commenting, admin delete or move, chat and navigation
 * requests, and each of these rebuilds the shared params list before posting it. A posted comment
 * is added to the list locally and then announced through MessageManager.sendSingleMsg.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.cache.ImageManager.ImageCallback;
import com.belvenor.lbs.control.MyAlertDialog;
import com.belvenor.lbs.control.MyRelativeLayout;
import com.belvenor.lbs.control.MyScrollView;
import com.belvenor.lbs.entity.Comment;
import com.belvenor.lbs.entity.Msg;
import com.belvenor.lbs.entity.Shuoshuo;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.message.MessageManager;
import com.belvenor.lbs.provider.WPManager;
import com.belvenor.lbs.util.Utils;
import com.umeng.xp.controller.ExchangeDataService;
import com.umeng.xp.view.ExchangeViewManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the click listener for most buttons registered in onCreate, so onClick
 * tells them apart only by view id.
 */
public class ACSingleShuoshuo extends Activity implements OnClickListener {

	/**
	 * Cleared at the start of every getData call and set to true only when a code-1 response
	 * arrives; onFling refuses to flip pages while it is false.
	 */
	private boolean mIsDataReady = false;
	private InputMethodManager mImm;
	
	private TextView mNickTime;
	private TextView mShuoshuoDetail;
	
	/**
	 * Read once in onCreate and sent as-is with the load, vote, admin and addComment requests.
	 */
	private String mShuoshuoId;
	/**
	 * Holds the text that the context menu's Copy and Share items act on. onCreateContextMenu sets
	 * it just before the menu appears, and it starts empty.
	 */
	private String mMenuCpString = "";
	private LinearLayout mCommentsListView;
	private AdapterComments mCommentsAdapter;
	/**
	 * Holds comments in server order (result elements 1..n), followed by comments posted from this
	 * screen. Positions in this list serve as view tags for the reply-bubble click and the context
	 * menu.
	 */
	private ArrayList<Comment> mCommentsDataList = new ArrayList<Comment>();
	/**
	 * One request list shared by every request method; each of them clears and refills it before
	 * posting, so it holds only the most recently built request.
	 */
	private ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	private ImageView mLogo;
	private Button mShuoshuoLike;
	private Button mShuoshuoHate;
	private EditText mEditComment;
	
	private MyScrollView mRootView;
	private ImageView mFace;
	private ViewGroup mFaceList;
	private AdapterFace mFaceAdapter0;
	
	private ViewFlipper mFlipper;
	private RadioGroup mRadioGroup;
	private GestureDetector mFlipperDetector;
	private GestureDetector mDoubleTapDetector;
	private MyRelativeLayout mImageShuoshuo;
	private View mShuoshuoParent;
	private LinearLayout mRootLinearLayout;
	private Drawable shuoshuoBodyBg;
    
	 private Context mContext;
	 private Resources mRes;
	 /**
	  * Set in render to the parent width minus 10dp. It is both the side of the square placeholder
	  * and the base width for the aspect-scaled height in _fillHeigthArr.
	  */
	 private int mPicWidth;
	 private Http mHttp;

	 /**
	  * Built by splitting the post's comma-separated pic field. An entry's index is also its
	  * flipper child index, its radio button index and its image_position tag.
	  */
	 private String[] mImageUrls;
	 /**
	  * One displayed height per image, written by _fillHeigthArr as each bitmap arrives.
	  */
	 private int[] mHeightArr;
	 private Button mBtnback;
	 /**
	  * Null until a code-1 load has been parsed; the chat, logo, more-posts and comment paths
	  * return early while it is null.
	  */
	 private Shuoshuo mItem;
	 
	 
	 /**
	  * Installed on the root scroll view only when render finds at least one image URL.
	  */
	 private GestureDetector.OnGestureListener mOnGestureListener = 
		 new GestureDetector.OnGestureListener() {  
		 private Context context = ACSingleShuoshuo.this;
		 
		 // 横向滑动距离超过120时切换图片
	     public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,  
	                            float velocityY) { 
	    	 
	    	// No radio buttons exist for a single image, so this guard also stops a one-image post
	    	// from flipping, as well as blocking before load and on missing events.
	    	if(mFlipper == null || !mIsDataReady || mRadioGroup.getChildCount() == 0 || 
	    			e1 == null || e2 == null){
	    		return false;
	    	}
	    	
	        // Example: a fling from x=400 to x=250 gives 150 > 120 and shows the next page; x=250
	        // to x=400 gives -150 and shows the previous one. The radio group has one button per
	        // flipper child, so getDisplayedChild picks the matching dot.
	        if(e1.getX() - e2.getX() > 120){  
	        	mFlipper.setInAnimation(AnimationUtils.loadAnimation(context,R.anim.push_left_in));  
	        	mFlipper.setOutAnimation(AnimationUtils.loadAnimation(context,R.anim.push_left_out));
	                      
	        	mFlipper.showNext();
	        	((RadioButton)mRadioGroup.getChildAt(mFlipper.getDisplayedChild())).setChecked(true);
	        }else if(e1.getX() - e2.getX() < -120){  
	            
	        	mFlipper.setInAnimation(AnimationUtils.loadAnimation(context,R.anim.push_right_in));  
	        	mFlipper.setOutAnimation(AnimationUtils.loadAnimation(context,R.anim.push_right_out));
	            
	        	mFlipper.showPrevious();
	        	((RadioButton)mRadioGroup.getChildAt(mFlipper.getDisplayedChild())).setChecked(true);
	        }
	        // Returns false in every branch, so the fling is reported as unconsumed.
	        return false;  
	     }

	     public boolean onDown(MotionEvent e) {  
	         return false;  
	     }  
	     public void onLongPress(MotionEvent e) {}  
	     public boolean onScroll(MotionEvent e1, MotionEvent e2,  
	             float distanceX, float distanceY) {   
	         return false;  
	     }  
	     public void onShowPress(MotionEvent e) {}  
	     public boolean onSingleTapUp(MotionEvent e) {  
	         return false;  
	     } 
	 };
	 
	 /**
	  * Every callback returns false. A GestureDetector must be built with an OnGestureListener, so
	  * this one exists only to create mDoubleTapDetector, which gets its double-tap listener
	  * separately.
	  */
	 private GestureDetector.OnGestureListener mOnDoubleTapGestureListener = 
		 new GestureDetector.OnGestureListener() {  
		 
	     public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,  
	                            float velocityY) {   
	         return false;  
	     }  

	     public boolean onDown(MotionEvent e) {  
	         return false;  
	     }  
	     public void onLongPress(MotionEvent e) {}  
	     public boolean onScroll(MotionEvent e1, MotionEvent e2,  
	             float distanceX, float distanceY) {   
	         return false;  
	     }  
	     public void onShowPress(MotionEvent e) {}  
	     public boolean onSingleTapUp(MotionEvent e) {  
	         return false;  
	     } 
	 };
	 
	 /**
	  * All three callbacks return false, so taps and double taps on the image area trigger nothing
	  * here.
	  */
	 private GestureDetector.OnDoubleTapListener mOnDoubleTapListener = 
		 new GestureDetector.OnDoubleTapListener() {

		 public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		 }

		 public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		 }

		 public boolean onDoubleTap(MotionEvent e) {
			return false;
		 }
	 };
	 
	 /**
	  * Resolves each img source in the rendered HTML as a drawable resource name in this package.
	  * An unknown name makes getIdentifier return 0, and the null result leaves that image out. A
	  * found drawable is bounded to a 16dp square so it sits inline with the text.
	  */
	 Html.ImageGetter mImageGetter = new Html.ImageGetter() { 
		public Drawable getDrawable(String source) { 
			int id = mRes.getIdentifier(source, "drawable", getPackageName());
			if(id == 0){
				return null;
			}
			Drawable d = mRes.getDrawable(id);
			d.setBounds(0, 0, Utils.Dip2Px(16), Utils.Dip2Px(16));
			return d; 
		} 
	 };
	
    /**
     * The launch intent must carry extras with "shuoshuoId": getExtras() is dereferenced directly
     * before the load starts.
     */
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_single_shuoshuo);
        mContext = this;
        mRes = getResources();
        mHttp = new Http(this);
        
        mNickTime = (TextView)findViewById(R.id.nick_time);
    	mShuoshuoDetail = (TextView)findViewById(R.id.shuoshuo_detail);
    	// LinkMovementMethod makes links in the rendered body clickable. The context-menu
    	// registration gives a long press Copy and Share, and because no tag is set on this view,
    	// the menu treats it as the main body.
    	mShuoshuoDetail.setMovementMethod(LinkMovementMethod.getInstance());
    	registerForContextMenu(mShuoshuoDetail);
        mFlipperDetector = new GestureDetector(mOnGestureListener); 
        mDoubleTapDetector = new GestureDetector(mOnDoubleTapGestureListener);
        mDoubleTapDetector.setOnDoubleTapListener(mOnDoubleTapListener);
        mFlipper = (ViewFlipper)findViewById(R.id.ViewFlipper01);
        mRadioGroup = (RadioGroup)findViewById(R.id.radioGroup1);
        mRootView = (MyScrollView)findViewById(R.id.rootScrollView);
        // A touch anywhere on the page hides the keyboard and the face panel, restores the
        // emoticon icon and drops focus from the comment box. It returns false so the scroll view
        // still scrolls.
        mRootView.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				
				// mImm is only assigned further down in onCreate, which is fine because no touch
				// can arrive before onCreate returns.
				mImm.hideSoftInputFromWindow(mEditComment.getWindowToken(), 0);
				mFaceList.setVisibility(LinearLayout.GONE);
				mFace.setImageResource(R.drawable.chat_emotion);
				mEditComment.clearFocus();
				
				return false;
			}});
        mRootLinearLayout = (LinearLayout)findViewById(R.id.rootLinearLayout);
        mImageShuoshuo = (MyRelativeLayout)findViewById(R.id.imageShuoshuo);
        
        mLogo = (ImageView)findViewById(R.id.logo);
        mLogo.setOnClickListener(this);
        
        mShuoshuoLike = (Button)findViewById(R.id.btnShuoshuoUp);
        mShuoshuoLike.setOnClickListener(this);
        mShuoshuoHate = (Button)findViewById(R.id.btnShuoshuoDown);
        mShuoshuoHate.setOnClickListener(this);
        
        mBtnback = (Button)findViewById(R.id.btnBack);
        mBtnback.setOnClickListener(this);
        mEditComment = (EditText)findViewById(R.id.comment);
        // The comment box is sized to the screen width less 70dp.
        mEditComment.setWidth(Config.SCREEN_WIDTH - Utils.Dip2Px(70));
        Button bt;
        bt = (Button)findViewById(R.id.btnChat);
        bt.setOnClickListener(this);
        bt = (Button)findViewById(R.id.more_shuoshuolist);
        bt.setOnClickListener(this);
        
        bt = (Button)findViewById(R.id.btnCommentCommit);
        bt.setOnClickListener(this);
        bt = (Button)findViewById(R.id.btnDel);
        bt.setOnClickListener(this);
        bt = (Button)findViewById(R.id.btnShift);
        bt.setOnClickListener(this);
        mCommentsListView = (LinearLayout)findViewById(R.id.lvComments);
        mShuoshuoParent = findViewById(R.id.shuoshuoParent);
        shuoshuoBodyBg = mShuoshuoParent.getBackground();  
		
		
		mFace = (ImageView)findViewById(R.id.btnFace);
		mFace.setOnClickListener(this);
		mFaceList = (ViewGroup)findViewById(R.id.faceList);
		
        mImm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // Read last, after every view the callbacks touch has been looked up, because getData's
        // callback renders into those views.
        mShuoshuoId = getIntent().getExtras().getString("shuoshuoId");
        getData(mShuoshuoId);
    }  
    
    @Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * Posts method getSingleShuoshuo for the given id with a notify-style loading indicator shown.
	 * The callback parses the reply into mItem and mCommentsDataList and then calls render.
	 */
	private void getData(String shuoshuoId) {
        mIsDataReady = false;
		params.clear();
        params.add(new BasicNameValuePair("method", "getSingleShuoshuo"));
        params.add(new BasicNameValuePair("shuoshuoId", shuoshuoId));
        Utils.showNotifyLoading(mContext);
        
        mHttp.post(params, new Http.HttpCallback(){

			@Override
			public void onLoaded(JSONObject response) {
		        try{
	        	if(response != null){
					// Code 0 means the post was not found: a toast is shown and the screen closes.
					// Any other code except 1 is ignored. A missing "code" key throws and is
					// logged below.
					switch(response.getInt("code")){
						case 0: Utils.showToast(ACSingleShuoshuo.this, 
								getString(R.string.acuserinfo_no_info));
								toFinish();
							break;
						case 1:
							// success
							mIsDataReady = true;
							
							// Keys are short field names; main body and comments share us, id, ni,
							// lo, bo, cr, ln, hn and gr, while only the main body carries pi and
							// se.
							JSONArray _list = response.getJSONArray("result");
					        int _len = _list.length();
					        for(int i=0; i < _len; i++){
					        	JSONObject data = _list.getJSONObject(i);
					        	// Example: a three-element result gives mItem from element 0 and
					        	// two comments from elements 1 and 2.
					        	if(i != 0){
					        		Comment com1 = new Comment();
					        		com1.setUserId(data.getInt("us"));
									com1.setCommentId(data.getInt("id"));
					        		com1.setNick(data.getString("ni"));
					        		com1.setLogo(data.getString("lo"));
					        		com1.setBody(data.getString("bo"));
					        		com1.setCreateTime(Utils.getDateByCreateTime(ACSingleShuoshuo.this, 
					        									data.getString("cr")));
					        		com1.setLikeNum(data.getInt("ln"));
					        		com1.setHateNum(data.getInt("hn"));
					        		com1.setGrade(data.getInt("gr"));
					        		
					        		
					        		// Comments are appended, not replacing earlier ones; the list
					        		// is emptied only by _reset.
					        		mCommentsDataList.add(com1);
					        	}else{
					        		// main body
					        		mItem = new Shuoshuo();
					        		
					        		mItem.setHostId(data.getInt("us"));
					        		mItem.setId(data.getLong("id"));
					        		mItem.setPic(data.getString("pi"));
					        		mItem.setNick(data.getString("ni"));
					        		mItem.setSex(data.getBoolean("se"));
					        		mItem.setLogo(data.getString("lo"));
					        		mItem.setBody(data.getString("bo"));
					        		mItem.setCreateTime(Utils.getDateByCreateTime(ACSingleShuoshuo.this, 
					        									data.getString("cr")));
					        		mItem.setLikeNum(data.getInt("ln"));
					        		mItem.setHateNum(data.getInt("hn"));
					        		mItem.setGrade(data.getInt("gr"));
					        	}
					        }
					        
					        // Runs only after the whole array parsed. A missing key throws before
					        // this line, so nothing is rendered and only the log entry records it.
					        render(mCommentsDataList);
							break;
							default: break;
							}
		        }
		        }catch(Exception e){
		        	Log.e("app.example", "ACSingleShuoshuo.getData:" + e.toString());
		        }finally{
		        	// Runs for every response, including a null one or one that failed to parse,
		        	// so the loading indicator always comes down.
		        	Utils.hideNotifyLoading(mContext);
		        }
			}
        	
        });
	}

    /**
     * Needs mItem; it returns without touching the views when no main post was parsed.
     */
    private void render(final ArrayList<Comment> dataList) {
    	if(mItem == null){
    		return;
    	}
    	
    	// The delete and move buttons show only for users whose Config.user_grade is at least 999.
    	if(Config.user_grade >= 999){
    		findViewById(R.id.btnDel).setVisibility(View.VISIBLE);
    		findViewById(R.id.btnShift).setVisibility(View.VISIBLE);
    	}else{
    		findViewById(R.id.btnDel).setVisibility(View.GONE);
    		findViewById(R.id.btnShift).setVisibility(View.GONE);
    	}
    	
    	String str;
    	// An empty nick shows only the placeholder string and no time. Otherwise the nick goes on
    	// the first line and the creation time on a grey second line.
    	if(TextUtils.isEmpty(mItem.getNick())){
    		str =  getString(R.string.user_nick_unkown);
    	}else{
    		str =  mItem.getNick() + "<br/><font color=\"#B9B8B8\">" +
    				mItem.getCreateTime() + "</font>";
    	}
		mNickTime.setText(Html.fromHtml(str));
		
		// A zero count shows as blank text; likeOrHate reads blank as 0 when it increments.
		mShuoshuoLike.setText(mItem.getLikeNum() == 0 ? "" : "" + mItem.getLikeNum());
		mShuoshuoHate.setText(mItem.getHateNum() == 0 ? "" : "" + mItem.getHateNum());
		
		if(TextUtils.isEmpty(mItem.getBody())){
			str = getString(R.string.user_shuoshuo_unkown);
		}else{
			str = mItem.getBody();
		}
		// The body goes through Utils.renderFace and then Html.fromHtml with mImageGetter, so
		// emoticon tags come out as 16dp drawables.
		mShuoshuoDetail.setText(Html.fromHtml(Utils.renderFace(str), mImageGetter, null));
		
		try{
		
		// Loads the poster's avatar. On a real bitmap it first draws the grade-based frame around
		// the logo and then sets the image; a null result keeps the current logo.
		ImageManager.setOnLoadDrawable(mItem.getLogo(), 
				true, true, null, 
				new ImageCallback(){

			public void onLoadState(int state, int size) {
			}

			public void onProgress(int allSize, int currentSize) {
			}
			public void onLoaded(BitmapDrawable image, String url) {
				if(image == null || image.getBitmap() == null){
					return;
				}
				Utils.geRahmen(mItem.getGrade(), 
						(LinearLayout)findViewById(R.id.logoBg), 
						mLogo, 
						8);
				mLogo.setImageDrawable(image);

			}});
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Example: "a.jpg,b.jpg" gives two pages and two dots, while "a.jpg" gives one page and no
		// dots. A string made only of commas splits into zero entries, so no image area is shown.
		if(!TextUtils.isEmpty(mItem.getPic())){
			mImageUrls = mItem.getPic().split(",");

			if(mImageUrls.length > 0){
				mHeightArr = new int[mImageUrls.length];

				findViewById(R.id.imageShuoshuo).setVisibility(View.VISIBLE);
	    		
	    		// Both gesture detectors are attached only when there is at least one image.
	    		mRootView.setGestureDetector(mFlipperDetector);
	    		mImageShuoshuo.setGestureDetector(mDoubleTapDetector);
			}

			for(int i=0; i < mImageUrls.length; i++){
				final RelativeLayout picLayout = (RelativeLayout)LayoutInflater.from(mContext)
							.inflate(R.layout.image_progress, null);
				// The layout tag is "" until loadImage succeeds and sets it to "loaded"; the click
				// handler below uses it to choose between opening the gallery and retrying.
				picLayout.setTag("");
				
				final ImageView picView = (ImageView)picLayout.findViewById(R.id.pic);
				picView.setImageResource(R.drawable.imgLoadingBgColor);
				// Stored under the image_position key. It later gives the gallery's start index,
				// the URL for a retry and the slot in mHeightArr.
				picView.setTag(R.id.image_position, i);
				registerForContextMenu(picView);
				
				final TextView picTip = (TextView)picLayout.findViewById(R.id.picTip);
				picTip.setVisibility(View.GONE);
				final ProgressBar picProgress = (ProgressBar)picLayout.findViewById(R.id.picProgress);
				picProgress.setVisibility(View.GONE);

				// A loaded image opens ACTouchGallery at its position with all URLs. Otherwise a
				// visible tip (size prompt or error) means a click reloads that URL with force set
				// to true.
				picView.setOnClickListener(new OnClickListener(){
						public void onClick(View v) {
							if("loaded".equals((String)picLayout.getTag())){
								// open picture gallery
								Intent intent = new Intent(ACSingleShuoshuo.this, ACTouchGallery.class);

								Bundle _bundle = new Bundle();

								_bundle.putInt("position", (Integer)v.getTag(R.id.image_position));

								_bundle.putStringArray("photos", mImageUrls);

								intent.putExtras(_bundle);
								
								startActivity(intent);
							}else{
								if(picTip.isShown()){
									loadImage(picLayout, picView, picTip, picProgress, 
											mImageUrls[(Integer)v.getTag(R.id.image_position)], 
											true);
								}
							}
						}});
				// The placeholder is a square of the parent width less 10dp; for example, a 480px
				// parent at 1.5 density gives 480 - 15 = 465px per side.
				mPicWidth = mShuoshuoParent.getWidth() - Utils.Dip2Px(10);
				ViewGroup.LayoutParams lp = picView.getLayoutParams();
				lp.width = mPicWidth;
				lp.height = mPicWidth;
				picView.setLayoutParams(lp);
				
				// Pads by a sixth of the width on each side, for example 465 / 3 / 2 = 77px with
				// integer division, so the bar spans about the middle two thirds.
				picProgress.setPadding(mPicWidth / 3 / 2, 0, mPicWidth / 3 / 2, 0);
					
				mFlipper.addView(picLayout); 
				// Dots are added only for two or more images. They are disabled so users can't tap
				// them; they only mirror the flipper position, with the first one checked.
				if(mImageUrls.length > 1){
					RadioButton rb = new RadioButton(this);
					rb.setEnabled(false);
					rb.setWidth(24);
					rb.setBackgroundColor(Color.TRANSPARENT);
					rb.setButtonDrawable(R.drawable.radio_button_for_img_list);
					mRadioGroup.addView(rb);
					if(i == 0){
						rb.setChecked(true);
					}
				}

				// The first load passes force as false; only the retry click passes true.
				loadImage(picLayout, picView, picTip, picProgress, mImageUrls[i], false);
			}
		}
		
    	// Built only after the images are set up, with the post owner's id and the shared comment
    	// list the adapter draws into mCommentsListView.
    	mCommentsAdapter = new AdapterComments(
    			getApplicationContext(), mCommentsDataList, mCommentsListView, mItem.getHostId()
    			);
    	// The clicked bubble's tag is an index into mCommentsDataList. A leading "@name:" in the
    	// comment box is replaced, or one is inserted if absent. Example: "@Tom:hi" becomes
    	// "@Ann:hi" after tapping Ann's comment. Any exception is swallowed.
    	mCommentsAdapter.setPopoOnclick(new OnClickListener(){
			public void onClick(View v) {
				try{
				Comment com1 = mCommentsDataList.get(Integer.parseInt(v.getTag().toString()));
				String oStr = mEditComment.getText().toString();
				Matcher m1 = Pattern.compile("^@\\S+:").matcher(oStr);
				
				Editable edit = mEditComment.getEditableText();
				if(!m1.find()){
					edit.insert(0, "@" + com1.getNick() + ":");
				}else{
					edit.clear();
					// quoteReplacement keeps any $ or backslash in the nick literal when it is
					// used as a regex replacement.
					edit.insert(0, m1.replaceFirst(Matcher.quoteReplacement("@" + com1.getNick() + ":")));
				}
				// The replied-to user id is kept as the comment box tag; commitComment sends it as
				// comment2userId, and _postComment uses it as the push target.
				mEditComment.setTag(com1.getUserId());
				}catch(Exception e){}
			}});
    	mCommentsAdapter.notifyDataSetChanged();
    }
    
    private void events(){
    }
    
    /**
     * Connects one image slot's tip, progress bar and image view to ImageManager's load states. An
     * error or size state leaves the tip visible, which is what lets a click retry.
     */
    private void loadImage(final RelativeLayout picLayout, 
    					final ImageView picView, 
    					final TextView picTip, 
    					final ProgressBar picProgress, 
    					final String picUri, 
    					boolean force){
    	try{
    		ImageManager.setOnLoadDrawable(
			picUri, false, force, null, new ImageCallback(){

			public void onLoadState(int state, int size) {
				if(state == ImageManager.IMAGE_STATE_SIZE){
					picTip.setText(
							mContext.getString(R.string.list_item_news_pic_tip, 
									Utils.getSizeByInt(size)))
							;
					picTip.setVisibility(View.VISIBLE);
				}else if(state == ImageManager.IMAGE_STATE_PREPARE){
					picTip.setVisibility(View.GONE);
					picProgress.setVisibility(View.VISIBLE);
				}else if(state == ImageManager.IMAGE_STATE_FINISH){
					
					picProgress.setVisibility(View.GONE);
				}else if(state == ImageManager.IMAGE_STATE_ERROR){
					
					picProgress.setVisibility(View.GONE);
					picTip.setText(mContext.getString(R.string.list_item_news_pic_error));
					picTip.setVisibility(View.VISIBLE);
				}
			}

			// The bar's maximum is reset to the total size on each progress callback.
			public void onProgress(int allSize, int currentSize) {
				picProgress.setMax(allSize);
				picProgress.setProgress(currentSize);
			}

			
			// A null bitmap restores the placeholder and leaves the layout tag at "", so a click
			// cannot open the gallery. On success the view is resized to the bitmap's aspect ratio
			// and marked loaded.
			public void onLoaded(BitmapDrawable image, String url) {
				if(image == null || image.getBitmap() == null){
					picView.setImageResource(R.drawable.imgLoadingBgColor);
					return;
				}
				picTip.setVisibility(View.GONE);
				picView.setImageDrawable(image);
				
				_fillHeigthArr(picView, image, (Integer)picView.getTag(R.id.image_position));
				picLayout.setTag("loaded");
		
			}});
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Clears the header and body texts, strips and removes the child views of the flipper, dots
     * and comment list, and empties the comment data.
     */
    private void _reset(){
    	mNickTime.setText("");
    	mShuoshuoDetail.setText("...");
    	unbindDrawables(mFlipper);
    	unbindDrawables(mRadioGroup);
    	unbindDrawables(mCommentsListView);
    	mCommentsDataList.clear();
    }
    
    /**
     * Walks the tree depth-first and detaches each background's and image's drawable callback.
     * Children are visited before removeAllViews, because after removal getChildAt would find
     * nothing.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
        	view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).getDrawable().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            int _len = ((ViewGroup) view).getChildCount();
			for (int i = 0; i < _len; i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
    
    /**
     * Keeps the width and scales the height by the bitmap's ratio. Example: mPicWidth 465 with an
     * 800x600 bitmap gives 465 * 600 / 800 = 348. Multiplying before dividing keeps integer
     * precision.
     */
    private void _fillHeigthArr(ImageView iv, BitmapDrawable imageDrawable, int curIndex){
    	
    	Bitmap _tmpBitmap = imageDrawable.getBitmap();

		ViewGroup.LayoutParams lp = iv.getLayoutParams();

		lp.width = mPicWidth;
		lp.height = mPicWidth * _tmpBitmap.getHeight() / _tmpBitmap.getWidth();
		mHeightArr[curIndex] = lp.height;
		iv.setLayoutParams(lp);
    }
    /**
     * Stops any automatic flipping before closing the screen.
     */
    private void toFinish(){
    	mFlipper.stopFlipping();
        finish();
    }
	@Override  
	protected void onDestroy() {  
		super.onDestroy();
		// mHttp is the instance getData used; the other requests each create their own Http.
		mHttp.onDestroy();
	} 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			toFinish();
			break;
		case R.id.btnFace:
			_openFaceList();
			break;
		case R.id.btnCommentCommit:
			commitComment(mEditComment.getText().toString());
			break;
		// Refuses to open a chat with oneself; otherwise it passes the poster's nick, id as a
		// string and logo to ACSingleMessage.
		case R.id.btnChat:
			if(mItem == null){
				return;
			}
			if(Config.user_id == mItem.getHostId()){
				Utils.showToast(ACSingleShuoshuo.this, getString(R.string.user_talk_self));
				return;
			}
			Intent _intent = new Intent(this, ACSingleMessage.class);
        	Bundle _bundle = new Bundle();
        	_bundle.putString("userNick", mItem.getNick());
        	_bundle.putString("userMessageId", "" + mItem.getHostId());
        	_bundle.putString("userLogo", mItem.getLogo());
        	_intent.putExtras(_bundle);
        	startActivity(_intent);
			break;
		case R.id.logo:
			if(mItem == null){
				return;
			}
			Intent _intent3 = new Intent(this, ACUserInfo.class);
        	Bundle _bundle3 = new Bundle();
        	_bundle3.putString("userId", "" + mItem.getHostId());
        	_intent3.putExtras(_bundle3);
        	startActivity(_intent3);
			break;
		case R.id.more_shuoshuolist:
			if(mItem == null){
				return;
			}
			Intent list = new Intent(this, ACShuoshuoList.class);
			list.putExtra("userId", "" + mItem.getHostId());
			startActivity(list);
			break;
		// Asks for a reason and a punish flag, and calls _del only when OK is pressed.
		case R.id.btnDel:
			MyAlertDialog.Builder b = new MyAlertDialog.Builder(this);
			LinearLayout body = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.del_single_shuoshuo, null);
			final EditText adminLog = (EditText)body.findViewById(R.id.adminLog);
			final CheckBox delMn = (CheckBox)body.findViewById(R.id.chkbox);
			b.setIcon(R.drawable.del)
			.setTitle(getString(R.string.admin_del_title));
			
			b.setBodyView(body);
			
			b.setPositiveButton(getString(R.string.main_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					_del(adminLog.getText().toString(), delMn.isChecked());
				}
			});
	
			b.setNegativeButton(getString(R.string.main_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked Cancel */
					dialog.cancel();
				}
			});
	
			b.create().show();
			break;
		case R.id.btnShift:
			MyAlertDialog.Builder b2 = new MyAlertDialog.Builder(this);
			LinearLayout view = new LinearLayout(this);
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			view.setLayoutParams(lparams);
			view.setOrientation(LinearLayout.VERTICAL);
			final EditText adminLog2 = new EditText(this);
			adminLog2.setTextSize(14);
			adminLog2.setHint(R.string.admin_shift);
			
			
			
			view.addView(adminLog2);
			
			final Spinner sp = new Spinner(this);
			final ArrayList<String> _spList1 = new ArrayList<String>();
			final ArrayList<String> _spList2 = new ArrayList<String>();
			// Each channel entry is read as an array whose element 1 is shown in the spinner and
			// element 0 is kept in the parallel id list. Entries that fail to read are logged.
			for(int i=0; i < Config.CHANNEL_JSON_ARRAY.length(); i++){
	    		try {
					JSONArray ja = Config.CHANNEL_JSON_ARRAY.getJSONArray(i);
					_spList1.add(ja.getString(1));
					_spList2.add(ja.getString(0));
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
					android.R.layout.simple_spinner_item, _spList1);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp.setAdapter(adapter); 
			
			sp.setOnItemSelectedListener(new OnItemSelectedListener(){
		    	public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
	                // The chosen channel id is kept as the spinner tag; the OK handler reads it
	                // from there, so it relies on a selection callback having run.
	                sp.setTag(_spList2.get(index));
		        }

		        public void onNothingSelected(AdapterView<?> parent) {}
		        });
			// Inserted at index 0 so the spinner sits above the reason field.
			view.addView(sp, 0);
			
			final CheckBox cb = new CheckBox(this);
			cb.setText(mContext.getString(R.string.ac_single_shuoshuo_del_mn));
			// Checked by default, so a move punishes unless the admin unticks it.
			cb.setChecked(true);
			view.addView(cb);
			
			b2.setIcon(R.drawable.edit_icon_on)
			.setTitle(getString(R.string.admin_shift_title));
			
			b2.setBodyView(view);
			
			b2.setPositiveButton(getString(R.string.main_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					_shift(adminLog2.getText().toString(), sp.getTag().toString(), cb.isChecked());
				}
			});
	
			b2.setNegativeButton(getString(R.string.main_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked Cancel */
					dialog.cancel();
				}
			});
	
			b2.create().show();
			break;
		// Passes the tapped button so a successful vote can bump its count in place.
		case R.id.btnShuoshuoUp:
			likeOrHate(true, mShuoshuoId, Config.user_id, v);
			break;
		case R.id.btnShuoshuoDown:
			likeOrHate(false, mShuoshuoId, Config.user_id, v);
			break;
		}
	}
	
	/**
	 * Shows a compose dialog. Send hides the keyboard before calling sendPrivateMsg; cancel hides
	 * it and closes the dialog.
	 */
	private void editPrivateMsg(){
		MyAlertDialog.Builder _builder = new MyAlertDialog.Builder(this);
		_builder.setTitle(getString(R.string.acuserinfo_pmsg_title));
		final EditText body = (EditText)LayoutInflater.from(this).inflate(R.layout.edit_msg, null);
		_builder.setBodyView(body);
		_builder.setBlockKeyBack(true);
		_builder.setPositiveButton(getString(R.string.acuserinfo_pmsg_send), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Utils.log(1, "onClick editPrivateMsg : " + body.getText());
				mImm.hideSoftInputFromWindow(body.getWindowToken(), 0);
				sendPrivateMsg(body.getText().toString());
			}
		});
		_builder.setNegativeButton(getString(R.string.acuserinfo_pmsg_cancel), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Utils.log(1, "onClick editPrivateMsg cancel.");
				mImm.hideSoftInputFromWindow(body.getWindowToken(), 0);
				dialog.cancel();
				}
			});
		_builder.create().show();
	}
	
	private void sendPrivateMsg(String msg){
		// Blank text, or a message to the post's own author, sends nothing.
		if(TextUtils.isEmpty(msg) || Config.user_id == mItem.getHostId()){
			return;
		}
		
		Msg m = MessageManager.getNormalMsgBody(msg);
		m.setOwnerId(""+Config.user_id);
	    m.setMsgId("" + mItem.getHostId());
	    m.setName(mItem.getNick());
	    m.setLogo(mItem.getLogo());
	    m.setMsgGroup(Msg.MSG_GROUP_NORMAL);
	    m.setDirection(Msg.MSG_DIRECTION_SEND);
	    m.setState(Msg.MSG_STATE_UNSEND);
	    
	    // The local record is inserted while the name and logo are still the recipient's. They are
	    // switched to the sender's before the body is serialized for the push.
	    WPManager.insertMsg(mContext, m);
	    
	    
	    m.setName(Config.user_nick);
	    m.setLogo(Config.user_logo);
		// showToast is true here, so a code-1 reply marks this message as sent in local storage.
		sendToPushServer(m, true, "" + mItem.getHostId());
	}
	/**
	 * Sends adminShuoshuo type 1 with the current user as hostId. Code 1 shows success and closes
	 * the screen, code 0 reports a server error and code 2 reports no permission. A null response
	 * is ignored.
	 */
	private void _del(String adminLog, boolean punish){
        params.clear();
    	params.add(new BasicNameValuePair("method", "adminShuoshuo"));
    	params.add(new BasicNameValuePair("type", "1")); // del shuoshuo
    	params.add(new BasicNameValuePair("hostId", "" + Config.user_id));
    	params.add(new BasicNameValuePair("shuoshuoId", "" + mShuoshuoId));
    	params.add(new BasicNameValuePair("adminLog", adminLog));
    	
		params.add(new BasicNameValuePair("isPunish", punish ? "true" : "false"));
        
        Utils.showLoading(mContext);
        
        Http _h = new Http(this);
        _h.post(params, new Http.HttpCallback(){
        	
			public void onLoaded(JSONObject response) {
				if(response != null){
		        	try{
		        	
		                switch(response.getInt("code")){
		                	case 0: Utils.showToast(ACSingleShuoshuo.this, 
		                			getString(R.string.admin_fail_server_error), true);
		                		
		                		break;
		                	case 1:
		                		Utils.showToast(ACSingleShuoshuo.this, 
		                				getString(R.string.admin_success), true);
		                		ACSingleShuoshuo.this.finish();
		                		break;
		                	case 2: Utils.showToast(ACSingleShuoshuo.this, 
		                			getString(R.string.admin_fail_no_permission), true);
		                		break;
		                	default: break;
		                } 
		                }catch(Exception e){
		                	Log.e("app.example", "likeOrHate: " + e.toString());
		                }
				}
			}
		}); 
		
	}
	
	/**
	 * Same flow as _del, but with type 2 and the target channel id.
	 */
	private void _shift(String adminLog, String channelId, boolean punish){
        params.clear();
    	params.add(new BasicNameValuePair("method", "adminShuoshuo"));
    	params.add(new BasicNameValuePair("type", "2")); // shift shuoshuo
    	params.add(new BasicNameValuePair("hostId", "" + Config.user_id));
    	params.add(new BasicNameValuePair("shuoshuoId", "" + mShuoshuoId));
    	params.add(new BasicNameValuePair("channelId", channelId));
    	params.add(new BasicNameValuePair("adminLog", adminLog));
    	
		params.add(new BasicNameValuePair("isPunish", punish ? "true" : "false"));
        
        Utils.showLoading(mContext);
        
        Http _h = new Http(this);
        _h.post(params, new Http.HttpCallback(){
        	
			public void onLoaded(JSONObject response) {
				if(response != null){
		        	try{
		        	
		                switch(response.getInt("code")){
		                	case 0: Utils.showToast(ACSingleShuoshuo.this, 
		                			getString(R.string.admin_fail_server_error), true);
		                		
		                		break;
		                	case 1:
		                		Utils.showToast(ACSingleShuoshuo.this, 
		                				getString(R.string.admin_success), true);
		                		ACSingleShuoshuo.this.finish();
		                		break;
		                	case 2: Utils.showToast(ACSingleShuoshuo.this, 
		                			getString(R.string.admin_fail_no_permission), true);
		                		break;
		                	default: break;
		                } 
		                }catch(Exception e){
		                	Log.e("app.example", "likeOrHate: " + e.toString());
		                }
				}
			}
		}); 
		
	}
	
	/**
	 * Posts the vote. On code 1 the button text is read, blank as 0, and incremented, so "4"
	 * becomes "5" and blank becomes "1". The toast names the vote kind and the coin gain from
	 * element 10 of Config.GAIN_MONEY.
	 */
	private void likeOrHate(final boolean isLike, String shuoshuoId, int userId, final View v){
        params.clear();
        params.add(new BasicNameValuePair("method", "likeOrHateShuoshuo"));
        params.add(new BasicNameValuePair("isLike", "" + isLike));
        params.add(new BasicNameValuePair("shuoshuoId", shuoshuoId));
        params.add(new BasicNameValuePair("userId", "" + userId));

        Utils.showLoading(mContext);
        
        Http _h = new Http(this);
        _h.post(params, new Http.HttpCallback(){
			public void onLoaded(JSONObject response) {
				if(response != null){
		        	try{
					    switch(response.getInt("code")){
		                	case 1:
		                	Button btn = (Button)v;
		                	String s = btn.getText().toString();
		                	if(TextUtils.isEmpty(s)){
		                		s = "0";
		                	}
		                	int num = Integer.parseInt(s);
		                	
		                	btn.setText("" + ++num);
		                	
		                	Utils.showToast(ACSingleShuoshuo.this, getString(R.string.comment_vote_success,
		                			isLike ? "“喜欢”" : "“较差”")+"Ta获得"+Config.GAIN_MONEY.getDouble(10)+"金币", true);
		                	
		                	break;
		                	case 2: 
		                		Utils.showToast(ACSingleShuoshuo.this, 
		                				getString(R.string.comment_vote_cheat_fail), true);
		                		break;
		                	// Any code other than 1 or 2 gives the generic failure toast.
		                	default: Utils.showToast(ACSingleShuoshuo.this, 
		                			getString(R.string.comment_vote_fail), true);
		                		break;
		                } 
					 }catch(Exception e){
		                	Log.e("app.example", "likeOrHate: " + e.toString());
		                }
				}
			}
		}); 
	}
	
	/**
	 * Does nothing for blank text or before the post has loaded.
	 */
	private void commitComment(String str) {
		if(TextUtils.isEmpty(str) || mItem == null){
			return;
		}
		params.clear();
        params.add(new BasicNameValuePair("method", "addComment"));
        params.add(new BasicNameValuePair("userInfoHostId", "" + mItem.getHostId()));
        params.add(new BasicNameValuePair("visitorId", "" + Config.user_id));
        params.add(new BasicNameValuePair("content", str));
        params.add(new BasicNameValuePair("shuoshuoId", "" + mShuoshuoId));
        params.add(new BasicNameValuePair("comment2userId", 
        		mEditComment.getTag() == null ? "" : mEditComment.getTag().toString()));

    	// Index 5 is comment2userId, the sixth parameter added above, so reordering the adds would
    	// break this check. The post's owner commenting without replying to anyone must confirm
    	// before posting.
    	if(mItem.getHostId() == Config.user_id && TextUtils.isEmpty(params.get(5).getValue())){
    		MyAlertDialog.Builder b = new MyAlertDialog.Builder(this)
			.setIcon(R.drawable.edit_icon)
			.setTitle(getString(R.string.ac_shuoshuo_nobody2reply_title))
			.setMessage(getString(R.string.ac_shuoshuo_nobody2reply));
    		
    		b.setPositiveButton(getString(R.string.main_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					_postComment(params);
				}
			}).setNegativeButton(getString(R.string.main_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked Cancel */
					dialog.cancel();
				}
			}).create().show();
    	}else{
    		_postComment(params);
    	}
	}
	
	/**
	 * Posts the prepared parameters. On code 1 it shows the new comment locally, resets the input
	 * state and pushes a notification. Code 0 gives a failure toast and code 2 an expired-post
	 * toast.
	 */
	private void _postComment(ArrayList<NameValuePair> params){
        Utils.showLoading(mContext);
        
        Http _h = new Http(this);
        _h.post(params, new Http.HttpCallback(){
        	
			public void onLoaded(JSONObject response) {
				try{
				if(response != null){
	            	switch(response.getInt("code")){
	                	case 1:
	                		Utils.showToast(ACSingleShuoshuo.this, 
	                				getString(R.string.comment_commit_success));
	                		// The push goes to the post owner by default, or to the replied-to
	                		// user when the comment box tag holds a non-empty id.
	                		String toPushUser = "" + mItem.getHostId();
	                		if(mEditComment.getTag() != null){// 被@的人
	                			String id = mEditComment.getTag().toString();
	                			if(!TextUtils.isEmpty(id)){
	                				toPushUser = id;
	                			}
	                		}
	                		
	                		Comment com1 = new Comment();
	                		com1.setUserId(Config.user_id);
	                		int commentId = 0;
	                		// The loop counts the existing comments, so the new comment's id
	                		// equals its index; with 3 comments already listed it is 3, which
	                		// addSingleView receives below.
	                		for(int i=0; i < mCommentsDataList.size() ; i++){
								commentId ++;
							}
	                		com1.setCommentId(commentId);
	                		com1.setNick(Config.user_nick);
	                		com1.setLogo(Config.user_logo);
	                		// Read before the box is cleared a few lines down, so the comment
	                		// keeps its text.
	                		com1.setBody(mEditComment.getText().toString());
	                		com1.setCreateTime(Utils.getDateByCreateTime(ACSingleShuoshuo.this, 
		        									"" + (System.currentTimeMillis() / 1000)));
	                		com1.setParentId(0);
	                		com1.setLikeNum(0);
	                		com1.setHateNum(0);
	                		
	    	        		mCommentsDataList.add(com1);
	    	        		
	    	        		mCommentsAdapter.addSingleView(commentId);
	                		mEditComment.setText("");
	                		mEditComment.setTag(null);
	                		
	                		// Posted to the view's queue so the scroll to the bottom happens after
	                		// the new comment is laid out.
	                		mRootView.post(new Runnable() {
						        public void run() {
						        	mRootView.fullScroll(ScrollView.FOCUS_DOWN);
						        }
						    });
	                		mImm.hideSoftInputFromWindow(mEditComment.getWindowToken(), 0);
	                		mFaceList.setVisibility(LinearLayout.GONE);
	                		mFace.setImageResource(R.drawable.chat_emotion);
	                		mEditComment.clearFocus();
	                		String message = mContext.getString(R.string.ac_single_shuoshuo_somebody);
	                		
	                		Msg m = MessageManager.getNormalMsgBody(message);
		                    // Owner and message id are both the post id, and the group marks the
		                    // message as a post notification rather than a private chat.
		                    m.setOwnerId("" + mItem.getId());
		                    m.setMsgId("" + mItem.getId());
		                    m.setMsgGroup(Msg.MSG_GROUP_SHUOSHUO);
		                    m.setDirection(Msg.MSG_DIRECTION_SEND);
		                    m.setState(Msg.MSG_STATE_UNSEND);
		                    m.setName(Config.user_nick);
		                    m.setLogo(Config.user_logo);
		                    
		                    // showToast is false, so the reply codes for this push produce no
		                    // toast and no state update.
		                    sendToPushServer(m, false, toPushUser);
		                    
	                		break;
	                	case 0: 
	                		Utils.showToast(ACSingleShuoshuo.this, 
	                				getString(R.string.comment_commit_fail));
	                		break;
	                	case 2: 
	                		Utils.showToast(ACSingleShuoshuo.this, 
	                				getString(R.string.ac_shuoshuo_commit_expire_error));
	                		break;
	                	default: break;
	                } 
				}
				}catch(Exception e){
	                	Log.e("app.example", "addComment: " + e.toString());
	                }
			}
		}); 
	}
	
	/**
	 * A target equal to the current user is redirected to the post owner. If that is still the
	 * current user, nothing is sent. Example: user 7 commenting on their own post with no reply
	 * target gives "7", then the owner "7", so no push is made.
	 */
	private void sendToPushServer(final Msg m, final boolean showToast, String toUser){
		String username = "" + Config.user_id;
    	String toPushUser = toUser;
    	if(username.equals(toPushUser)){
    		toPushUser = "" + mItem.getHostId();
    	}
		if(!username.equals(toPushUser)){
			if(TextUtils.isEmpty(username)){
				return;
			}
			MessageManager.sendSingleMsg(
					mContext, 
					username,
					toPushUser, 
					m.toMsgBodyString(), new Http.HttpCallback(){

						@Override
						public void onLoaded(JSONObject response) {
								if(response != null){
									try {
										// Every reply code in the listed cases acts only when
										// showToast is true; only code 1 also records the message
										// as sent in local storage.
										switch(response.getInt("code")){
										case -3: if(showToast){
												Utils.showToast(ACSingleShuoshuo.this,
														getString(R.string.acuserinfo_send_too_more));
											}
											break;
										case -2: break;
										case -1: if(showToast){
												Utils.showToast(ACSingleShuoshuo.this,
														getString(R.string.acuserinfo_no_user), true);
											}
											break;
										case 0: if(showToast){
												Utils.showToast(ACSingleShuoshuo.this,
														getString(R.string.acuserinfo_server_error));
											}
											break;
										case 1: if(showToast){
												m.setState(Msg.MSG_STATE_SENDED);
												WPManager.updateMsgState(mContext, m);
												Utils.showToast(ACSingleShuoshuo.this,
														getString(R.string.acuserinfo_pmsg_success,
																mItem.getNick()));
											}
											break;
										default: Utils.log(1, "sendToPushServer error: " + 
												response.getInt("code"));
										}

									} catch (JSONException e) {
										Utils.log(4, e.toString());
									}
								}
						}});
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with a non-empty draft asks before closing; back with an empty draft closes at
		// once. The method returns false for every key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(!TextUtils.isEmpty(mEditComment.getText().toString())){
				MyAlertDialog.Builder b = new MyAlertDialog.Builder(this)
				.setIcon(R.drawable.edit_icon)
				.setTitle(getString(R.string.ac_shuoshuo_unsave_title))
				.setMessage(getString(R.string.ac_shuoshuo_unsave));
				b.setPositiveButton(getString(R.string.main_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
		                ACSingleShuoshuo.this.finish();
					}
				}).setNegativeButton(getString(R.string.main_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked Cancel */
						dialog.cancel();
					}
				}).create().show();
			}else{
				finish();
			}
		}
		return false;
	}
	
	/**
	 * Toggles between the emoticon panel and the keyboard. The face grid is inflated on first
	 * open, when a focus listener is also added so that focusing the comment box hides the panel
	 * again.
	 */
	private void _openFaceList(){
		if(mFaceList.getVisibility() == LinearLayout.GONE){
			mFaceList.setVisibility(LinearLayout.VISIBLE);
			mFace.setImageResource(R.drawable.chat_keypad);
			mImm.hideSoftInputFromWindow(mEditComment.getWindowToken(), 0);
			
			if(mFaceAdapter0 == null){
				View layout = LayoutInflater.from(this).inflate(R.layout.face, null);
				// Face
		    	GridView gvFace0 = (GridView)layout.findViewById(R.id.gvFace0);
		    	mFaceList.addView(layout);
		    	mFaceAdapter0 = new AdapterFace(this, Config.FACES_JSON_ARRAY, 
		    			gvFace0, mEditComment);
		    	gvFace0.setAdapter(mFaceAdapter0);
		    	mEditComment.setOnFocusChangeListener(new OnFocusChangeListener() {
		            public void onFocusChange(View v, boolean hasFocus) {
		                if(hasFocus){
		                	mFaceList.setVisibility(LinearLayout.GONE);
		        			mFace.setImageResource(R.drawable.chat_emotion);
		                }
		            }
		        });
			}
			
			// Focus is dropped so the new focus listener doesn't hide the panel straight away. The
			// scroll is posted so it runs after the panel is laid out.
			mEditComment.clearFocus();
			mRootView.post(new Runnable() {
		        public void run() {
		        	mRootView.fullScroll(ScrollView.FOCUS_DOWN);
		        }
		    });
			
		}else{
			mFaceList.setVisibility(LinearLayout.GONE);
			mFace.setImageResource(R.drawable.chat_emotion);
			mEditComment.requestFocus();
			// Closing the panel returns focus to the box and forces the keyboard open.
			mImm.showSoftInput(mEditComment, InputMethodManager.SHOW_FORCED);
		}
		
	}
	
	/**
	 * A view with a plain tag is a comment at that list index and offers only Copy. An untagged
	 * view, meaning the body or a picture, since their position is stored under a keyed tag,
	 * copies the main body and also offers Share.
	 */
	@Override  
    public void onCreateContextMenu(ContextMenu menu, View v,  
                                    ContextMenuInfo menuInfo) {
		menu.clear();
		menu.setHeaderTitle(
				mContext.getString(R.string.ac_singless_menu_title));
		menu.add(0, 0, 0, mContext.getString(R.string.ac_singless_menu_copy));
		if(v.getTag() != null){
			int position = Integer.parseInt(v.getTag().toString());
			mMenuCpString = mCommentsDataList.get(position).getBody();
		}else if(mItem != null){ // main shuoshuo body
			mMenuCpString = mItem.getBody();
			menu.add(0, 1, 0, mContext.getString(R.string.ac_singless_menu_share));
		}
	}  
	
	//重写Context菜单事件处理方法 
    @SuppressWarnings("deprecation")
	public boolean onContextItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {
        case 0: // Copy
        	// Uses the text-only ClipboardManager, hence the deprecation suppression.
        	ClipboardManager clip = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        	clip.setText(mMenuCpString);
        	Utils.showToast(mContext, mContext.getString(R.string.ac_singless_menu_copyed));
          break;
        case 1: // Share
			try{
				// Shares the prefixed text with the post's picture field. A null intent does
				// nothing, and any exception shows an error toast.
				Intent it = Utils.sendShare("", 
						mContext.getString(R.string.ac_singless_share_from) + mMenuCpString,
						mItem.getPic());
				if(it != null){
					startActivity(Intent.createChooser(it, 
						getString(R.string.acconcern_choose_share_client)));
				}
				
			}catch(Exception e){
				Utils.showToast(mContext, mContext.getString(R.string.acconcern_sendemail_error));
			}
			break;
        default:
          break;
        }
        
        // Returns true for every item, including ids this menu never adds.
        return true;
    }
    
    /**
     * Fills the banner container through an ExchangeViewManager backed by a new
     * ExchangeDataService.
     */
    private void ad(){
    	ViewGroup parent =(ViewGroup) findViewById(R.id.banner);
    	ExchangeDataService service = new ExchangeDataService();
		ExchangeViewManager viewMgr = new ExchangeViewManager(this, 
				service);
		
		viewMgr.addView(parent, 6
				 ,new String[]{});
    }
}
