/*
 * Feeds an expandable help list in which each group is one UserHelpItem and its only child is that
 * same item. A group row shows the numbered title, and expanding it shows the item's helpContext
 * text. setGroupData fills helpList and childList in parallel and sizes the tags array.
 * getGroupView reads tags to pick the arrow icon, and callers update it through setTags as groups
 * open and close, because the adapter ignores the isExpanded argument. Rows are recycled through
 * holder objects stored as view tags.
 */
package com.renmenia.android.mode.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmenia.android.MyApplication;
import com.renmenia.android.R;
import com.renmenia.android.mode.net.entity.UserHelpItem;

import java.util.ArrayList;

public class UseHelpDataExpandAdapter extends BaseExpandableListAdapter {
	
	private Context context;
	private MyApplication app;
	
	/**
	 * helpList and childList stay index-aligned: entry i of childList holds the children of group
	 * i.
	 */
	private ArrayList<UserHelpItem> helpList = new ArrayList<UserHelpItem>();
	private ArrayList<ArrayList<UserHelpItem>> childList = new ArrayList<ArrayList<UserHelpItem>>();

	// per group: 1 expanded, 0 collapsed
	private int[] tags;

	public UseHelpDataExpandAdapter(Context context) {
		this.context = context;
		app = (MyApplication) context.getApplicationContext();
	}
	
	public int[] getTags() {
		return tags;
	}

	/**
	 * position must lie within the array built by the last setGroupData; true stores 1 (expanded)
	 * and false stores 0 (collapsed).
	 */
	public void setTags(int position, boolean flag) {
		if(flag){
			this.tags[position] = 1;
		}else{
			this.tags[position] = 0;
		}
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which matches hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder cHolder;
		// A new row is inflated only when the list offers no recycled view; otherwise the holder
		// saved in the view's tag supplies the child views without another lookup.
		if(convertView == null){
			cHolder = new ChildHolder();
			convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.use_help_child_item, null);
			cHolder.tvChildContent = (TextView) convertView.findViewById(R.id.tvChildContent);
			cHolder.llUseHelpChild = (LinearLayout) convertView.findViewById(R.id.llUseHelpChild);
			convertView.setTag(cHolder);
		}else{
			cHolder = (ChildHolder) convertView.getTag();
		}
		
		 String useHelpContent = childList.get(groupPosition).get(childPosition).helpContext;     
		 cHolder.tvChildContent.setText(useHelpContent);
		 app.setTextFace(cHolder.llUseHelpChild, null);
		 
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return helpList.get(groupPosition) ;
	}

	@Override
	public int getGroupCount() {
		return helpList == null ? 0 : helpList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder gHolder;
		if(convertView == null){
			gHolder = new GroupHolder();
			convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.use_help_parent_item, null);
			gHolder.ivState = (ImageView) convertView.findViewById(R.id.ivState);
			gHolder.tvGroupTitle = (TextView) convertView.findViewById(R.id.tvGroupTitle);
			gHolder.llUseHelpParent = (LinearLayout) convertView.findViewById(R.id.llUseHelpParent);
			convertView.setTag(gHolder);
		}else{
			gHolder = (GroupHolder) convertView.getTag();
		}
		
		// With helpId 3 and helpTitle "Login" the row reads "3、Login".
		gHolder.tvGroupTitle.setText(helpList.get(groupPosition).helpId+ "、" +helpList.get(groupPosition).helpTitle);
		// A value other than 1 or 0 leaves whatever icon the recycled row already showed.
		if( this.tags[groupPosition] == 1){
			gHolder.ivState.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_select_down));
		}else if(this.tags[groupPosition] == 0){
			gHolder.ivState.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_enter));
		}
		app.setTextFace(gHolder.llUseHelpParent, null);
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Appends rather than replaces, so call clear first to reload. tags is then rebuilt at the new
	 * total size with every group at 0 (collapsed): two items already loaded plus three new ones
	 * give five groups and a fresh five-slot array.
	 */
	public void setGroupData(ArrayList<UserHelpItem> helpList){
		for(int i = 0; i < helpList.size(); i++){
			ArrayList<UserHelpItem> list = new ArrayList<UserHelpItem>();				
			list.add(helpList.get(i));
			childList.add(list);
			this.helpList.add(helpList.get(i));
		}
		this.tags = new int[this.helpList.size()];
	}
	
	/**
	 * tags is left as it is, so its length can differ from the emptied lists until the next
	 * setGroupData.
	 */
	public void clear(){
		 this.helpList.clear();
		 this.childList.clear();
	}
	
	private class GroupHolder{
		private TextView tvGroupTitle;
		private ImageView ivState;
		private LinearLayout llUseHelpParent;
	}
	
	private class ChildHolder{
		private TextView tvChildContent;
		private LinearLayout llUseHelpChild;
	}

}
