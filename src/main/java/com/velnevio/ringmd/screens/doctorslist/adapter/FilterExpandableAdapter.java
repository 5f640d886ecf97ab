/*
 * Adapts four fixed groups of string choices for an ExpandableListView where exactly one child per
 * group is marked as selected. The constructor builds one boolean array per group with the
 * starting selection set. setSelection moves that mark, and setSecondGroup swaps group 1's
 * choices. getChildView and getGroupView read these arrays and the four selected indexes to draw
 * check marks and to show each header's current choice. None of the setters call
 * notifyDataSetChanged, so the caller must refresh the list after changing state.
 */
package com.velnevio.ringmd.screens.doctorslist.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.velnevio.ringmd.customview.RingCheckedTextView;
import com.velnevio.ringmd.evideodoc.R;

import java.util.ArrayList;
import java.util.List;

public class FilterExpandableAdapter extends BaseExpandableListAdapter {
	
	
	/**
	 * One int per group, each passed to the header's setText. Its length is the group count.
	 */
	private int [] groupTitles;
	/**
	 * Child labels per group. The constructor reads entries 0 to 3, so this list needs at least
	 * four arrays.
	 */
	private List<String []> childItems;
	/**
	 * Whether each group is expanded, all false at first. Only setGroupExpanded changes it, and
	 * getGroupView shows it as the header's checked state.
	 */
	private boolean [] groupExpanded;
	/**
	 * Checked flags that run parallel to childItems. After construction each array has one true
	 * entry at that group's selected index, and setSelection moves it by clearing the old entry
	 * and setting the new one.
	 */
	private List<boolean []> checkedStates;
	private Context context;
	
	/**
	 * Selected child index for groups 0 to 3 in turn. The constructor overwrites these zeros.
	 */
	private int selectedIndex0 = 0;
	private int selectedIndex1 = 0;
	private int selectedIndex2 = 0;
	private int selectedIndex3 = 0;
	
	/**
	 * Only stored and handed back by getDefaultIndex; nothing in this adapter reads it for
	 * display.
	 */
	private int defaultIndex;	
	
	/**
	 * Note the argument order: the group 2 index comes before the group 0 index. Each index must
	 * be below its group's child count, or marking it in the new array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public FilterExpandableAdapter( Context context,int[] groupTitles,List<String []> childItems,int defaultIndex, int 
			selectedIndex2,int selectedIndex0,int selectedIndex1, int selectedIndex3) {      
        this.context = context;
        this.groupTitles=groupTitles; 
        this.childItems=childItems;
        groupExpanded =new boolean[groupTitles.length];
        checkedStates=new ArrayList<boolean[]>();
        
        this.defaultIndex=defaultIndex; 
        this.selectedIndex2=selectedIndex2;
        this.selectedIndex0=selectedIndex0;
        this.selectedIndex1=selectedIndex1;
        this.selectedIndex3=selectedIndex3;
        
        // One checked-state array per group, with the selected child marked
        boolean [] tempArray0;
        tempArray0 =new boolean[childItems.get(0).length];
        tempArray0[selectedIndex0]=true;
        checkedStates.add(tempArray0);
        
        boolean [] tempArray1;
        tempArray1 =new boolean[childItems.get(1).length];
        tempArray1[selectedIndex1]=true;
        checkedStates.add(tempArray1);
        
        boolean [] tempArray2;
        tempArray2 =new boolean[childItems.get(2).length];
        tempArray2[selectedIndex2]=true;
        checkedStates.add(tempArray2);
        
        boolean [] tempArray3;
        tempArray3 =new boolean[childItems.get(3).length];
        tempArray3[selectedIndex3]=true;
        checkedStates.add(tempArray3);
        
      
	}
	
	/**
	 * Replaces group 1's choices and sets its selection to firstIndex. A fresh flag array sized to
	 * location is built, so the old group's length does not matter, but firstIndex must be inside
	 * location.
	 */
	public void setSecondGroup(String [] location, int firstIndex)
	{
		childItems.set(1, location);
    	selectedIndex1=firstIndex;
    	boolean [] tempArray1;
        tempArray1 =new boolean[location.length];
    	tempArray1[firstIndex]=true;
    	checkedStates.set(1, tempArray1);
	}
	
	public int getSelectedIndex2()
	{
		return selectedIndex2;
	}
	public int getSelectedIndex3()
	{
		return selectedIndex3;
	}	
	public int getSelectedIndex0()
	{
		return selectedIndex0;
	}
	public int getSelectedIndex1()
	{
		return selectedIndex1;
	}
	    
    private static class GroupViewHolder {    	
    	RingCheckedTextView crossSearch;
    }
    
    private static class ChildViewHolder {
    	RingCheckedTextView newItem;
    }

    /**
     * Reuses a recycled row through the holder stored under the checkedTextView1 tag key. The
     * row's text comes from childItems and its check from checkedStates.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View itemconvertView,ViewGroup parent) {
    	ChildViewHolder childViewHolder;
        if(itemconvertView == null){
            childViewHolder = new ChildViewHolder();
            LayoutInflater itemInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemconvertView = itemInflater.inflate(R.layout.expandable_listview_child, parent, false);
            // The inflated layout root must itself be the RingCheckedTextView for this cast to
            // work.
            childViewHolder.newItem = (RingCheckedTextView) itemconvertView;
            itemconvertView.setTag(R.id.checkedTextView1, childViewHolder);            
        }else {
            childViewHolder = (ChildViewHolder) itemconvertView.getTag(R.id.checkedTextView1);
        }        
       String currentChild = getChild(groupPosition, childPosition);
       childViewHolder.newItem.setText(currentChild);        
       childViewHolder.newItem.setChecked(checkedStates.get(groupPosition)[childPosition]);
       
        return itemconvertView;
    }

	@Override
	public int getChildrenCount(int groupPosition) {		
		return childItems.get(groupPosition).length;
	}

	@Override
	public int getGroupCount() {		
		return groupTitles.length;
	}
	
	

	 @Override
	 public View getGroupView(int groupPosition, boolean isExpandable,  View groupconvertView, ViewGroup parent) {
		 GroupViewHolder groupViewHolder;
		 	
		 
	        if(groupconvertView == null){
	        	groupViewHolder = new GroupViewHolder();
	            LayoutInflater groupInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            groupconvertView = groupInflater.inflate(R.layout.expandable_listview_header, null);
	            groupViewHolder.crossSearch= (RingCheckedTextView) groupconvertView;		         
	            groupconvertView.setTag(R.id.dropdown_textview, groupViewHolder);
	        }else {
	        	groupViewHolder = (GroupViewHolder) groupconvertView.getTag(R.id.dropdown_textview);
	        }        
	       int currentGroup= getGroup(groupPosition);	      
	       // getGroup returns an Integer that is unboxed here, so the int overload of setText is
	       // used.
	       groupViewHolder.crossSearch.setText(currentGroup);
	       groupViewHolder.crossSearch.setChecked(groupExpanded[groupPosition]);	   
	       
	       // The header shows the currently selected child of the group
	       String childText="";
	       // Picks the selected index for this group. Any position past 3 leaves the label empty.
	       switch(groupPosition) 
	       {	  
		       case 0: 
		       {
		    		childText=getChild(groupPosition,selectedIndex0);
		    		break;
		       }
		       case 1: 
		       {
			       	childText=getChild(groupPosition,selectedIndex1);
			    	break;
			   }
		       
		       case 2: 
		       {
		    		childText=getChild(groupPosition,selectedIndex2);
		    		break;
		       }
		       case 3: 
		       {
		    		childText=getChild(groupPosition,selectedIndex3);	    		
		    		break;
		       }
		       default:  
		    	   childText="";
		       
	       };
	       	
	       groupViewHolder.crossSearch.setTextDrawableRight(childText, R.color.text_span_clickable);	       
	       
		
	        return groupconvertView;
	 }

	@Override
	public String getChild(int groupPosition, int childPosition) {		
		return childItems.get(groupPosition)[childPosition];
	}

	@Override
	public Integer getGroup(int groupPosition) {	
		return groupTitles[groupPosition];
	}
		

	/**
	 * Only records the flag; the header picks it up on the next redraw.
	 */
	public void setGroupExpanded(int groupPosition, boolean expand) {
		groupExpanded[groupPosition]=expand;	
	}
	
	/**
	 * Example: group 2 currently selects child 1, and setSelection(2, 3) sets selectedIndex2 to 3,
	 * clears flag 1 and sets flag 3. childId must be inside that group's array.
	 */
	public void setSelection(int groupId, int childId)
	{
		int previousId=0;
		switch(groupId)
		{	        
			case 0: 
			{
			   previousId=selectedIndex0;			
			   selectedIndex0=childId;
			   break; 
			}
			case 1:
		    {
			   previousId=selectedIndex1;			
			   selectedIndex1=childId;
			   break; 
		    }
			case 2:
			{
			   previousId=selectedIndex2;			
			   selectedIndex2=childId;	
			   break; 
		    }

			case 3:
			{			
			   previousId=selectedIndex3;			
			   selectedIndex3=childId;		
			   break; 
		    }
			default:
		}
	
		// When the same child is chosen again the flags are left alone.
		if(childId!=previousId)
		{
			checkedStates.get(groupId)[previousId]=false;
			checkedStates.get(groupId)[childId]=true;
		}
	}
	
	public int getDefaultIndex()
	{
		return defaultIndex;
	}
	    
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Derived from both positions, for example group 2, child 3 gives 3 * 3 = 9. hasStableIds
        // returns false for these ids.
        return childPosition * (groupPosition+1);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }	


}
