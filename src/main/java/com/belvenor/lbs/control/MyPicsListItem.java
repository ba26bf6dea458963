/*
 * Builds one column of picture tiles: each added Pics entry inflates a tile holding a
 * MyPicsImageItem sized to a column width shared by every instance, and clicking a tile opens
 * ACSingleShuoshuo for that picture. The column keeps a running sum of its image heights and
 * passes scroll checks and recycling down to every tile's image. resetLayoutWidth should run
 * before addPicToList, since each tile takes the width current when it is added.
 */
package com.belvenor.lbs.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvenor.lbs.ACSingleShuoshuo;
import com.belvenor.lbs.Config;
import com.belvenor.lbs.R;
import com.belvenor.lbs.entity.Pics;
import com.belvenor.lbs.util.Utils;

public class MyPicsListItem extends LinearLayout {
	/**
	 * Message code whose obj is an image item to remove from this layout.
	 */
	private static final int REMOVE_CHILD = 10;
	
	private Context mContext;
	/**
	 * Static, so one column width holds for all instances; it is 100 until resetLayoutWidth runs.
	 */
	private static int mListLayoutWidth = 100;
	/**
	 * Sum of image heights added through addPicToList, not counting tile padding, until
	 * syncImageHeight replaces it with the laid-out height.
	 */
	private int imageHeight = 0;
	private Handler mHandler;
	
	public MyPicsListItem(Context ctx){
		super(ctx);
		initListItem(ctx);
	}
	
	public MyPicsListItem(Context ctx, AttributeSet attrs){
		super(ctx, attrs);
		initListItem(ctx);
	}
	
	private void initListItem(Context ctx){
		mContext = ctx;
		imageHeight = 0;
		mHandler = new Handler() {
	    	@Override
	        public void handleMessage(Message msg) {
	    		switch(msg.what) {
	    			case REMOVE_CHILD:
	    				MyPicsImageItem imageItem = (MyPicsImageItem)msg.obj;
	    				
	    				if(imageItem != null){
	    					Utils.log(1,"liyao ------ MyPicsListItem handleMessage REMOVE_CHILD removeView");
	    					MyPicsListItem.this.removeView(imageItem);
	    				}
	    				break;
	    		}
	        }
	    };
	}
	
	public int resetLayoutWidth(int cols){
		// Takes out 5 pixels per gap plus 12 of margin: a 1080-wide screen with 3 columns gives
		// (1080 - 22) / 3 = 352.
		mListLayoutWidth = (Config.SCREEN_WIDTH - ((cols -1) * 5 + 12) ) / cols;
		return mListLayoutWidth;
	}
	
	public int getImageHeight(){
		return imageHeight;
	}
	
	public void syncImageHeight(){
		// Reads the laid-out height, which is 0 before the first layout pass.
		imageHeight = this.getHeight();
	}
	
	public void addPicToList(Pics picItem, boolean bShowImage){
		LinearLayout itemLayout = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.pics_list_image_item, null);
		itemLayout.setPadding(0, 0, 0, 5);
    	itemLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
            	MyPicsImageItem image = (MyPicsImageItem)view.findViewById(R.id.pic_item);
            	// Reads the Pics stored on the image's tag when the tile was built.
            	Pics picItem = (Pics)image.getTag();
            	
            	Intent intent = new Intent(mContext, ACSingleShuoshuo.class);
                Bundle bundle = new Bundle();
                int shuoshuoId = picItem.getPicId();
                // The picture id is passed as a string under the key the activity reads.
                bundle.putString("shuoshuoId", (shuoshuoId+""));
                intent.putExtras(bundle);
                mContext.startActivity(intent); 
            }
        }
        );   
    	
    	itemLayout.setOnLongClickListener(new View.OnLongClickListener(){
    		@Override
    		public boolean onLongClick(View view) {
    			Utils.log(1,"MyPicsListItem LinearLayout setOnLongClickListener onLongClick");
    			// Returning true consumes the long press so no click follows it.
    			return true;
    		}
    		
    	});
    	
    	MyPicsImageItem imageView = (MyPicsImageItem)itemLayout.findViewById(R.id.pic_item);
    	
    	imageView.setTag(picItem);
    	imageView.setPadding(0, 0, 0, 0);
    	imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    	
    	// With a max height of 0 and measuring on, the height comes only from the file's aspect
    	// ratio, or equals the width if it cannot be read.
    	imageView.initImageFromFile(picItem.getUrl(), mListLayoutWidth, 0, true);
    	
    	int height = imageView.getMeasureHeight();
    	
    	imageView.setMinimumWidth(mListLayoutWidth);
        imageView.setMaxWidth(mListLayoutWidth);
    	imageView.setMinimumHeight(height);
        imageView.setMaxHeight(height);
        
        imageHeight += height;
        // Loading starts only after sizing, since the decode options depend on the width and the
        // measured dimensions.
        imageView.show(bShowImage);
        
        TextView photosNumTV = (TextView) itemLayout.findViewById(R.id.photosNum);
        int photosNumInt = picItem.getNum();
        if(photosNumInt > 1){
        	photosNumTV.setVisibility(View.VISIBLE);
        	photosNumTV.setText(photosNumInt+"");
        }else{
        	photosNumTV.setVisibility(View.GONE);
        }
        
    	addView(itemLayout);
    	
    	invalidate();
	}
	
	public void resetListItemByScroll(final int maxVisableHeight){
		// Assumes each child is a tile from addPicToList that contains a pic_item image.
		for(int index=0; index<getChildCount(); ++index){
			LinearLayout itemLayout = (LinearLayout)getChildAt(index);
			MyPicsImageItem imageView = (MyPicsImageItem)itemLayout.findViewById(R.id.pic_item);
			imageView.resetImageItemByScroll(maxVisableHeight);
		}
	}
	
	public void recycleListItem(){
		// Releases every tile's bitmap and cache entry while keeping the tiles in place.
		for(int index=0; index<getChildCount(); ++index){
			LinearLayout itemLayout = (LinearLayout)getChildAt(index);
			MyPicsImageItem imageView = (MyPicsImageItem)itemLayout.findViewById(R.id.pic_item);
			imageView.recycleImageItem();
		}
	}
}
