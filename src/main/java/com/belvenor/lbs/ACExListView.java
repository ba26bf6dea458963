/*
 * Lets the user pick items from code:label lists, chosen by the integer "page" extra, and returns
 * the pick to the caller through setResult with "name" and "value" string extras. onCreate parses
 * the chosen source into fatherList (groups) and, for grouped pages, childList (each group's
 * children). It then shows either the flat ListView or the ExpandableListView. Education and
 * single-section pages return on the first tap. Character and section pages collect several
 * children in mRtnList, which the expandable adapter reads to draw checkboxes, and the publish
 * button joins those picks into the result.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvenor.lbs.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * Activity
 * @Description:征友要求；学历；职业等的选择页面
 */
public class ACExListView extends Activity implements View.OnClickListener{
	private ListAdapter mListAdapter;
	private ListView mList;
	private TextView mTopTitle;

	private ExpandableListView mExList;
	private ExAdapter mExAdapter;
	private Context mContext;
	private Button mFabu;
	/**
	 * Group entries as code/label pairs; position i here matches position i in childList, which
	 * both adapters and the child click handler rely on when indexing.
	 */
	private List<BasicNameValuePair> fatherList = new ArrayList<BasicNameValuePair>();
	private List<List<BasicNameValuePair>> childList = new ArrayList<List<BasicNameValuePair>>();
	/**
	 * Stays 0 when the intent carries no "page" extra; then no branch below matches, nothing is
	 * parsed and neither list is given an adapter.
	 */
	private int mCurrentPage = 0;
	public static final int PAGE_SECTION = 1000;
	public static final int PAGE_CHARACTER = 1001;
	public static final int PAGE_EDUCATION = 1002;
	public static final int PAGE_SINGLE_SECTION = 1003;
	/**
	 * Selected children keyed by trimmed code with the trimmed label as value; a code being
	 * present is what marks a child row as checked, so children with equal codes in different
	 * groups share one checked state.
	 */
	private HashMap<String, String> mRtnList = new HashMap<String, String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_exlistview);
		mContext = this;
		mRtnList.clear();
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		if(b!=null&&b.get("page")!=null){
			mCurrentPage = b.getInt("page");
		}
		mTopTitle = (TextView) findViewById(R.id.top_title);
		mFabu = (Button) findViewById(R.id.btnFabu);
		mFabu.setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		
		if(mCurrentPage==PAGE_CHARACTER){
			mTopTitle.setText(getString(R.string.ac_fr_elv_character));
			String[] characterList = Config.CHARACTER_LIST;
			for(String character:characterList){
				// Each entry is one group of comma-separated code:label pairs, the first pair
				// being the group and every later pair a child; for example "1:A,11:B,12:C" gives
				// group 1/A with children 11/B and 12/C. A pair with no colon makes the [1] index
				// throw.
				String[] sList = character.split(",");
				//主列表
				String[] s1 = sList[0].split(":");
				fatherList.add(new BasicNameValuePair(s1[0], s1[1]));
				//子列表
				List<BasicNameValuePair> childBnvpList = new ArrayList<BasicNameValuePair>();
				for(int j=1;j<sList.length;j++){
					String[] s2 = sList[j].split(":");
					childBnvpList.add(new BasicNameValuePair(s2[0], s2[1]));
				}
				childList.add(childBnvpList);
			}
		}else if(mCurrentPage == PAGE_EDUCATION){
			mTopTitle.setText(getString(R.string.ac_fr_elv_education));
			// Flat list of eight code:label pairs; no childList entries are built here, so only
			// the plain ListView can display it.
			String[] educationList = "1:初中及以下,2:高中或相当学历,3:大专,4:本科,5:双学士,6:研究生,7:博士,8:博士后".split(",");
			for(int i =0;i<educationList.length;i++){
				String[] s1 = educationList[i].split(":");
				fatherList.add(new BasicNameValuePair(s1[0], s1[1]));
			}
		}else if(mCurrentPage == PAGE_SECTION || mCurrentPage == PAGE_SINGLE_SECTION){
			mTopTitle.setText(getString(R.string.ac_fr_elv_section));
			String[] sectionList = Config.SECTION_LIST;
			for(String section:sectionList){
				// Same group-then-children format as the character list; the single-section page
				// shares this data and differs only in how clicks are handled.
				String[] sList = section.split(",");
				//主列表
				String[] s1 = sList[0].split(":");
				fatherList.add(new BasicNameValuePair(s1[0], s1[1]));
				//子列表
				List<BasicNameValuePair> childBnvpList = new ArrayList<BasicNameValuePair>();
				for(int j=1;j<sList.length;j++){
					String[] s2 = sList[j].split(":");
					childBnvpList.add(new BasicNameValuePair(s2[0], s2[1]));
				}
				childList.add(childBnvpList);
			}
		}
		mList = (ListView) findViewById(R.id.normal_list);
		mListAdapter = new ListAdapter(this);
		mExList = (ExpandableListView) findViewById(R.id.exList);
		mExAdapter = new ExAdapter();
		
		if (mCurrentPage == PAGE_CHARACTER) {
			initExListView();
			mList.setVisibility(View.GONE);
			mExList.setVisibility(View.VISIBLE);
		} else if (mCurrentPage == PAGE_EDUCATION) {// 学历选择
			// Education and single-section picks return on the first tap, so the publish button
			// has no use on those pages and is hidden.
			mFabu.setVisibility(View.GONE);
			initListView();
			mList.setVisibility(View.VISIBLE);
			mExList.setVisibility(View.GONE);
		} else if (mCurrentPage == PAGE_SECTION) {
			initExListView();
			mList.setVisibility(View.GONE);
			mExList.setVisibility(View.VISIBLE);
		} else if (mCurrentPage == PAGE_SINGLE_SECTION) {// 个人信息中，修改职业
			mFabu.setVisibility(View.GONE);
			initExListView();
			mList.setVisibility(View.GONE);
			mExList.setVisibility(View.VISIBLE);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	/**
	 * @Description:Expandlistview适配器
	 */
	protected class ExAdapter extends BaseExpandableListAdapter{
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childList.get(groupPosition).get(childPosition).getValue();
		}
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Reuses the recycled row when one is given; the checkbox image is set again on every
			// bind from mRtnList, so a reused row does not keep another child's checked state.
			View view = convertView;  
			if (view == null) {
		        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        view = inflater.inflate(R.layout.ac_exlistview_child, null);
		    }
		    TextView t = (TextView)view.findViewById(R.id.child);
		    t.setText(childList.get(groupPosition).get(childPosition).getValue());
			ImageView tubiao = (ImageView) view.findViewById(R.id.tubiao);
			String name = childList.get(groupPosition).get(childPosition).getName().trim();
			if(mRtnList.containsKey(name)){
				tubiao.setBackgroundResource(R.drawable.checkbox_checked);
			}else{
				tubiao.setBackgroundResource(R.drawable.checkbox_normal);
			}
			// In single-choice mode a tap returns at once, so the checkbox is hidden.
			if(mCurrentPage == PAGE_SINGLE_SECTION){
				tubiao.setVisibility(View.GONE);
			}
		    return view;
		}
		@Override
		public int getChildrenCount(int groupPosition) {
			return childList.get(groupPosition).size();
		}
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		@Override
		public int getGroupCount() {
			return fatherList.size();
		}
		@Override
		public Object getGroup(int groupPosition) {
			return fatherList.get(groupPosition).getValue();
		}
		@Override
		public boolean hasStableIds() {
			// The ids are plain positions, which stay stable because fatherList and childList are
			// filled once in onCreate and not changed afterwards.
			return true;
		}
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View view = convertView;  
			if (view == null) {
		        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        view = inflater.inflate(R.layout.ac_exlistview_group, null);
		    }
		    TextView t  = (TextView)view.findViewById(R.id.group);
		    t.setText(fatherList.get(groupPosition).getValue());
		    ImageView gImg = (ImageView) view.findViewById(R.id.tubiao);
		    // The arrow image is the only expansion cue, since initExListView turns off the
		    // built-in group indicator.
		    if(isExpanded){
		    	gImg.setBackgroundResource(R.drawable.ac_exlistview_b);
		    }else{
		    	gImg.setBackgroundResource(R.drawable.ac_exlistview_r);
		    }
		    return view;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	

	
	/**
	 * @Description:普通Listview适配器
	 */
	protected class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return fatherList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// Inflates a fresh row on every call rather than reusing the passed view; it borrows
			// the child layout and hides its checkbox because this list is single-choice.
			view = mInflater.inflate(R.layout.ac_exlistview_child, null);
			TextView title = (TextView) view.findViewById(R.id.child);
			title.setText(fatherList.get(position).getValue());
			ImageView tubiao = (ImageView) view.findViewById(R.id.tubiao);
			tubiao.setVisibility(View.GONE);
			return view;
		}
	}
	
	private void initListView(){
		mList.setAdapter(mListAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only the education page installs this listener, so this check holds here; the
				// tapped code and label go back as "name" and "value".
				if(mCurrentPage == PAGE_EDUCATION){
					String value = fatherList.get(position).getValue();
					String name = fatherList.get(position).getName();
					Intent _intent = new Intent();
					Bundle b = new Bundle();
					b.putString("name", name);
					b.putString("value", value);
					_intent.putExtras(b);
					//将list返回
					setResult(RESULT_OK, _intent);
					ACExListView.this.finish();
				}
				
			}
		});
	}
	
	private void initExListView(){
		mExList.setAdapter(mExAdapter);
		// Opens the first group on start, which expects at least one group to have been parsed.
		mExList.expandGroup(0);
		//隐藏group前面的三角形
		mExList.setGroupIndicator(null);
		//隐藏group之间画的那条细线
		mExList.setDivider(null);
		mExList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Multi-select pages toggle the tapped child: the clicked row's icon is changed
				// directly and mRtnList is changed to match, which getChildView reads when rows
				// are redrawn later.
				if (mCurrentPage == PAGE_CHARACTER || mCurrentPage == PAGE_SECTION) {// 征友要求
					String name = childList.get(groupPosition).get(childPosition).getName().trim();
					String value =childList.get(groupPosition).get(childPosition).getValue().trim();
					ImageView t =(ImageView)v.findViewById(R.id.tubiao);
					synchronized (mRtnList) {
						if (mRtnList.containsKey(name)) {
							t.setBackgroundResource(R.drawable.checkbox_normal);
							mRtnList.remove(name);
						} else {
							if (mCurrentPage == PAGE_SECTION) {// 选择5个职业
								// Section allows at most five picks: with five selected, a sixth
								// tap only shows a toast. Deselecting stays possible because
								// removal is handled in the branch above.
								if (mRtnList.size() >= 5) {
									Utils.showToast(ACExListView.this,getString(R.string.acexlistview_more_error));
								} else {
									t.setBackgroundResource(R.drawable.checkbox_checked);
									mRtnList.put(name, value);
								}
							} else {
								t.setBackgroundResource(R.drawable.checkbox_checked);
								mRtnList.put(name, value);
							}
						}
					}
				} else if (mCurrentPage == PAGE_SINGLE_SECTION) {// 修改职业
					String value = childList.get(groupPosition).get(childPosition).getValue().trim();
					String name = childList.get(groupPosition).get(childPosition).getName().trim();
					
					Intent i = new Intent();
					Bundle b = new Bundle();
					b.putString("name", name);
					b.putString("value", value);
					i.putExtras(b);
					//将list返回
					setResult(RESULT_OK, i);
					ACExListView.this.finish();
				}
				// Returning false leaves the click unconsumed by this listener.
				return false;
			}
		});
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			this.finish();
			break;
		case R.id.btnFabu:// 发布
			if(mCurrentPage == PAGE_CHARACTER || mCurrentPage == PAGE_SECTION){
				// Publishing with nothing selected only shows a toast and keeps the screen open.
				if(mRtnList.size()<=0){
					Utils.showToast(this, getString(R.string.acexlistview_list_item_zero));
					break;
				}
				String value ="";
				String name ="";
				// Builds two comma-joined strings in one pass over the map, so the nth code in
				// name matches the nth label in value. For example, picks 11/B and 12/C give
				// "11,12" and "B,C", or "12,11" and "C,B", since HashMap iteration order is
				// unspecified.
				for(Map.Entry<String,String> entry:mRtnList.entrySet()){
					if(TextUtils.isEmpty(name)){
						name = name+entry.getKey();
					}else{
						name = name+","+entry.getKey();
					}
					if(TextUtils.isEmpty(value)){
						value = value+entry.getValue();
					}else{
						value = value+","+entry.getValue();
					}
				}
				Intent i = new Intent();
				Bundle b = new Bundle();
				b.putString("name", name);
				b.putString("value", value);
				i.putExtras(b);
				//将list返回
				setResult(RESULT_OK, i);
				ACExListView.this.finish();
			}
			break;
		default:
			break;
		}
	}

}
