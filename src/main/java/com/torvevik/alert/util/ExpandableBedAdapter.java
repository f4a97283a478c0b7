/*
 * Feeds an expandable list of bed groups, each holding a list of beds, and inflates a fresh row
 * view on every group and child call. Bed rows toggle each bed's isPrimarySelected flag and report
 * the change through a BedInterface. Group rows toggle per-group flags for a pending
 * secondary-nurse assignment or unassignment and report those too. The flags are written straight
 * into the shared BedInfo and BedGroupInfo objects, so selections survive a row being rebuilt. The
 * group list lives in a static field, so every instance reads whichever list the most recently
 * constructed adapter stored.
 */
package com.torvevik.alert.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.activities.BedAssignmentSecondaryActivityNew;
import com.torvevik.alert.entity.BedGroupInfo;
import com.torvevik.alert.entity.BedInfo;
import com.torvevik.alert.interfaces.BedInterface;

import java.util.ArrayList;

public class ExpandableBedAdapter extends BaseExpandableListAdapter
{
	/**
	 * Static, so constructing a new adapter replaces the list seen by all instances; getChild and
	 * getChildrenCount return null or 0 when it is null.
	 */
	public static ArrayList<BedGroupInfo> _groupList=null;
	/**
	 * Receives every bed and group selection change; it is built in the constructor as a new
	 * BedAssignmentSecondaryActivityNew, not taken from the caller.
	 */
	private BedInterface _bedInterface=null;
	
	public Dialog messageDialog=null;
	
	public Context _context=null;

	public ExpandableBedAdapter(Context context,ArrayList<BedGroupInfo> bedGroupList) 
	{
		_context=context;
		_groupList=new ArrayList<BedGroupInfo>();
		// Keeps the caller's list object itself, so later changes the caller makes to it appear
		// here on the next redraw.
		_groupList=bedGroupList;
		_bedInterface=new BedAssignmentSecondaryActivityNew();
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) 
	{
		// Returns null instead of throwing when the list, the group or its bed list is null, or
		// when the bed list is empty.
		if(_groupList==null || _groupList.get(groupPosition)==null || 
				_groupList.get(groupPosition).bedList==null || _groupList.get(groupPosition).bedList.size()<=0)
		{
			return null;
		}
		
		return _groupList.get(groupPosition).bedList.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) 
	{
		// Child ids are just positions within the group, which fits hasStableIds returning false.
		return childPosition;
	}

	/**
	 * Builds one bed row. The header shows only on the first child, the bed number and primary
	 * nurse name fill the text cells, and click handlers are attached whose effect depends on the
	 * bed's assignment state. Any exception is logged, and the view returned may then be only
	 * partly filled.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,final boolean isLastChild, View convertView, ViewGroup parent) 
	{
		try
		{
			// Copied into finals so the secondary click listener can capture the positions it
			// passes on.
			final int _groupPosition=groupPosition;
			final int _childPosition=childPosition;
			
			// The listeners close over this same BedInfo object, so the flags they flip persist in
			// the group list.
			final BedInfo bedInfo=_groupList.get(groupPosition).bedList.get(childPosition);
			
			{
				LayoutInflater infalInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A new row is inflated on every call, so no header visibility, color or listener
				// carries over from whatever bed a recycled view last showed.
				convertView = infalInflater.inflate(R.layout.row_beds, null);
	         
				// if it is first row for the group then don't repeat the header
				if(childPosition==0)
				{
					((LinearLayout)convertView.findViewById(R.id.llBedRowHeader)).setVisibility(View.VISIBLE);
				}
				else
				{
					((LinearLayout)convertView.findViewById(R.id.llBedRowHeader)).setVisibility(View.GONE);
				}
				
	            // The data part of the row, whose background marks the bed's assignment state
	            // while the primary cell alone shows selection.
	            LinearLayout bedRow=(LinearLayout)convertView.findViewById(R.id.llBedRowData);
	         	           
	            ((TextView)convertView.findViewById(R.id.txtBedNumber)).setText(""+bedInfo.bedNumber);
	            ((TextView)convertView.findViewById(R.id.txtBedRowPrimary)).setText(""+bedInfo.primaryNurseName);
	           
	            ((TextView)convertView.findViewById(R.id.txtBedRowPrimary)).setOnClickListener(new View.OnClickListener() 
	            {
					// Toggles isPrimarySelected and repaints the cell, with colors chosen by
					// assignment state. Primary assigned uses "#FF9900" when off and red when on,
					// and reports a deassign. Secondary assigned uses "#336699" off and green on;
					// unassigned uses white off and green on; both report an assign. Example:
					// tapping an unassigned, unselected bed paints it green, sets the flag true
					// and calls assignBedToPrimary with true.
					public void onClick(View v)
					{
						// Primary assignment is checked first, so a bed flagged as both primary
						// and secondary assigned follows the deassign branch.
						if (bedInfo.isPrimaryNurseAssigned == true)
						{
							if(bedInfo.isPrimarySelected==true)
							{
								v.setBackgroundColor(Color.parseColor("#FF9900"));
								bedInfo.isPrimarySelected = false;
							}else
							{
								v.setBackgroundColor(Color.RED);
								bedInfo.isPrimarySelected = true;
							}
							// The new flag value is passed, so one method both requests and
							// withdraws a deassignment.
							_bedInterface.deassignBedFromPrimary(_context,bedInfo.bedID, bedInfo.isPrimarySelected);
						}
						else if (bedInfo.isSecondaryNurseAssigned == true) {
							if(bedInfo.isPrimarySelected==true)
							{
								v.setBackgroundColor(Color.parseColor("#336699"));
								bedInfo.isPrimarySelected = false;
							}else
							{
								v.setBackgroundColor(Color.GREEN);
								bedInfo.isPrimarySelected = true;
							}
							_bedInterface.assignBedToPrimary(_context,bedInfo.bedID, bedInfo.isPrimarySelected);	
						}
						else
						{
							if(bedInfo.isPrimarySelected==true)
							{
								v.setBackgroundColor(Color.WHITE);
								bedInfo.isPrimarySelected = false;
							}else
							{
								v.setBackgroundColor(Color.GREEN);
								bedInfo.isPrimarySelected = true;
							}
							_bedInterface.assignBedToPrimary(_context,bedInfo.bedID, bedInfo.isPrimarySelected);
						}						
					}
				});
	            
	            
	         // if this is allowed in the backend
	            if(TorvevikAlertApplication.settings.isSecondaryNurseSupported)
	            {
	            	((TextView)convertView.findViewById(R.id.txtBedRowSecondary)).setOnClickListener(new View.OnClickListener() 
	            	{
						
						// Attached only when settings enable secondary nurses. It refuses with a
						// message if the user already holds the bed as primary or has just
						// selected it as primary. Otherwise it opens the secondary nurse picker
						// with the group and bed positions, which are also logged.
						@Override
						public void onClick(View v) 
						{				
							if(bedInfo.isPrimaryNurseAssigned==true)
							{
								_bedInterface.showMessage(_context,"You are already assigned as primary");
							}
							else
							{
								if(bedInfo.isPrimarySelected==true)
								{
									_bedInterface.showMessage(_context,
										"You have already selected this bed as primary");
								}
								else
								{	
									Log.d("SSN", "GroupIndex="+_groupPosition+" BedIndex="+_childPosition);
									_bedInterface.viewSecondaryNurseSelection(_context,
											bedInfo, _groupPosition,_childPosition,100);
								}
							}
						}
					});
	            }
	            
	            // Repaints from the stored flags on every build, using the same color pairs as the
	            // click handler, so a rebuilt row shows the current selection.
	            if (bedInfo.isPrimaryNurseAssigned == true)
	            {
	            	// if this nurse is also selected then show in red
					if(bedInfo.isPrimarySelected==true)
					{
						((TextView)convertView.findViewById(R.id.txtBedRowPrimary)).setBackgroundColor(Color.RED);
					}
					else
					{
						((TextView)convertView.findViewById(R.id.txtBedRowPrimary)).setBackgroundColor(Color.parseColor("#FF9900"));
					}
					// The whole row takes the unselected color of its state, so selecting changes
					// only the primary cell.
					bedRow.setBackgroundColor(Color.parseColor("#FF9900"));
				}else if (bedInfo.isSecondaryNurseAssigned == true) 
				{
					// if this nurse is also selected then show in green
					if(bedInfo.isPrimarySelected==true)
					{
						((TextView)convertView.findViewById(R.id.txtBedRowPrimary)).setBackgroundColor(Color.GREEN);
					}
					else
					{
						((TextView)convertView.findViewById(R.id.txtBedRowPrimary)).setBackgroundColor(Color.parseColor("#336699"));
					}
					bedRow.setBackgroundColor(Color.parseColor("#336699"));	
				}
				else
				{
					
					// if this nurse is also selected then show in green
					if(bedInfo.isPrimarySelected==true)
					{
						((TextView)convertView.findViewById(R.id.txtBedRowPrimary)).setBackgroundColor(Color.GREEN);
					}
					else
					{
						((TextView)convertView.findViewById(R.id.txtBedRowPrimary)).setBackgroundColor(Color.WHITE);
					}
					bedRow.setBackgroundColor(Color.WHITE);
				}
	            
			}
		
		}
		catch(Exception e)
		{
			// With no logger set, a failure while building the row leaves no trace.
			if(TorvevikAlertApplication.torvevikLogger!=null)
			{
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while displaying beds", 
						"ExpandableBedAdapter", "getChildView()", e);
			}
		}

		// If the failure came before inflation, this is the caller's own convertView, unchanged.
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) 
	{
		// Same guard as getChild, giving 0 for a null list, null group, null bed list or empty bed
		// list.
		if(_groupList==null || _groupList.get(groupPosition)==null || 
				_groupList.get(groupPosition).bedList==null || _groupList.get(groupPosition).bedList.size()<=0)
		{
			return 0;
		}
		
		return _groupList.get(groupPosition).bedList.size();
	}

	@Override
	public Object getGroup(int groupPosition) 
	{
		return _groupList.get(groupPosition);
	}

	@Override
	public int getGroupCount() 
	{
		return _groupList.size();
	}

	@Override
	public long getGroupId(int groupPosition) 
	{
		return 0;
	}

	/**
	 * This is called for the first level or group view displayed
	 */

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent)
	{
		try
		{
			// Final copies so the assign and deassign listeners can reach this group later.
			final int groupPos=groupPosition;
			final BedGroupInfo bedGroup=_groupList.get(groupPosition);
			{
				LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// As with bed rows, a fresh view is inflated each time, so stale colors and
				// listeners are never reused.
				convertView = inflater.inflate(R.layout.row_bed_groups, null);
	        }
		      		        
			// Kept final so the click listeners can recolor this exact row without another lookup.
			final View groupRow=convertView;
			
			((TextView) convertView.findViewById(R.id.txtBedGroupLabel)).setText(""+bedGroup.bedGroupName);
			
			/**
			 *  Show the Assign/deassign feature only if secondary nurses are supported
			 *  and this is not the ungrouped beds group
			 */
			if(TorvevikAlertApplication.settings.isSecondaryNurseSupported && 
					!bedGroup.bedGroupName.equalsIgnoreCase(TorvevikConstants.BedGroup.UNGROUPED_BEDS)) 
			{
				((ImageView) convertView.findViewById(R.id.ivAssign)).setVisibility(View.VISIBLE);
				((ImageView) convertView.findViewById(R.id.ivDeAssign)).setVisibility(View.VISIBLE);	
			}
			else 
			{
				((ImageView) convertView.findViewById(R.id.ivAssign)).setVisibility(View.GONE);
				((ImageView) convertView.findViewById(R.id.ivDeAssign)).setVisibility(View.GONE);	
			}
				
			// when group is expanded
			if(isExpanded)
			{
				// Expanding cancels any pending group selection and hides the assign and deassign
				// icons while the beds are visible.
				Log.d("BedGroup","Expanded "+groupPosition);
		      	groupRow.setBackgroundColor(Color.BLACK);
		      	
		      	/**
		      	 * When a group is expanded any temp selection for secondary assignment
		      	 * has to be undone if user was still in selecting process
		      	 */
		      	
		      	// if this group was selected for assignment, undo the assignment
		      	if(_groupList.get(groupPos).isSelectedForAssignment==true)
		      	{
		      		// Passes false to withdraw a pending group assignment, and must run before the
		      		// flags are cleared below, since after that nothing records what to undo.
		      		_bedInterface.assignSecondaryToGroup(_context,_groupList.get(groupPos).bedGroupId,false);
		      	}
		      	// if this group was selected for unassignment, undo the unassignment
				if(_groupList.get(groupPos).isSelectedForUnassignment==true)
				{
					// Same withdrawal for a pending unassignment, again reported before its flag
					// is reset.
					_bedInterface.deassignSecondaryFromGroup(_context,_groupList.get(groupPos).bedGroupId,false);
				}
		      	
		      	// reset all selection flags
			   _groupList.get(groupPosition).isExpanded = true;
			   // With both flags cleared here, the recolor step after this branch always paints an
			   // expanded group black.
			   _groupList.get(groupPosition).isSelectedForAssignment = false;
			   _groupList.get(groupPosition).isSelectedForUnassignment = false;
			   ((ImageView) convertView.findViewById(R.id.ivGroupIndicator))
			   .setBackgroundResource(R.drawable.ic_collapse_group);	
			   
			   // hide the Assign/deassign feature while the group is expanded
				if(TorvevikAlertApplication.settings.isSecondaryNurseSupported && 
						!bedGroup.bedGroupName.equalsIgnoreCase(TorvevikConstants.BedGroup.UNGROUPED_BEDS)) 
				{
					((ImageView) convertView.findViewById(R.id.ivAssign)).setVisibility(View.GONE);
					((ImageView) convertView.findViewById(R.id.ivDeAssign)).setVisibility(View.GONE);	
				}
					
			}
			// when group is collapsed
			else 
			{
				// Collapsing keeps any pending selection and shows the assign and deassign icons
				// again when secondary nurses are enabled and this is not the ungrouped group.
				Log.d("BedGroup","Collapsed "+groupPosition);
				
				((ImageView) convertView.findViewById(R.id.ivGroupIndicator))
				.setBackgroundResource(R.drawable.ic_expand_group);
				
				// if this is allowed in the business rules allow showing the Assign/deassign feature
				if(TorvevikAlertApplication.settings.isSecondaryNurseSupported && 
						!bedGroup.bedGroupName.equalsIgnoreCase(TorvevikConstants.BedGroup.UNGROUPED_BEDS)) 
				{
					((ImageView) convertView.findViewById(R.id.ivAssign)).setVisibility(View.VISIBLE);
					((ImageView) convertView.findViewById(R.id.ivDeAssign)).setVisibility(View.VISIBLE);	
				}
				
				// A pending assignment shows as "#2BFD2F" and a pending unassignment as "#FC6A6C",
				// otherwise black; assignment wins if both flags are set.
				if(_groupList.get(groupPosition).isSelectedForAssignment==true)
				{
					groupRow.setBackgroundColor(Color.parseColor("#2BFD2F"));
				}
				else if(_groupList.get(groupPosition).isSelectedForUnassignment==true)
				{
					groupRow.setBackgroundColor(Color.parseColor("#FC6A6C"));
				}
				else
				{
					groupRow.setBackgroundColor(Color.BLACK);
				}
			}
			
				
			// Runs for both branches; for an expanded group the flags were just cleared, so this
			// yields black.
			if(_groupList.get(groupPosition).isSelectedForAssignment==true)
			{
				groupRow.setBackgroundColor(Color.parseColor("#2BFD2F"));
			}
			else if(_groupList.get(groupPosition).isSelectedForUnassignment==true)
			{
				groupRow.setBackgroundColor(Color.parseColor("#FC6A6C"));
			}
			else
			{
				groupRow.setBackgroundColor(Color.BLACK);
			}
			
			
			
			// listener for click on assign secondary button
			((ImageView) convertView.findViewById(R.id.ivAssign))
				.setOnClickListener(new View.OnClickListener() 
				{
					
					// Toggles a pending assignment for the whole group. A second tap clears the
					// flag, paints the row black and reports false. A first tap sets the flag,
					// clears any pending unassignment, paints "#2BFD2F" and reports true.
					// Switching from a pending unassignment only clears that flag, without a false
					// deassign call.
					@Override
					public void onClick(View v)
					{
						// if we had already chosen to assign
						if(_groupList.get(groupPos).isSelectedForAssignment==true)
						{
							// unselect the bed group
							_groupList.get(groupPos).isSelectedForAssignment=false;
							// unselect background for first level row
							groupRow.setBackgroundColor(Color.BLACK);
							// undo the assignment
							_bedInterface.assignSecondaryToGroup(_context,_groupList.get(groupPos).bedGroupId,false);
							
						}
						else
						{
							// set this selection as assigning secondary
							_groupList.get(groupPos).isSelectedForAssignment=true;
							// reset any unassignment selection
							_groupList.get(groupPos).isSelectedForUnassignment=false;
							// change color of layout
							groupRow.setBackgroundColor(Color.parseColor("#2BFD2F"));
							// apply the assignment
							_bedInterface.assignSecondaryToGroup(_context,_groupList.get(groupPos).bedGroupId,true);
						}
						
					}
				});
			
			((ImageView) convertView.findViewById(R.id.ivDeAssign)).setOnClickListener(new View.OnClickListener() 
			{
				
				// Mirror of the assign toggle. A second tap clears the unassignment and reports
				// false. A first tap sets it, clears any pending assignment without reporting it,
				// paints "#FC6A6C" and reports true.
				@Override
				public void onClick(View v)
				{
					// if we had already chosen to deassign
					if(_groupList.get(groupPos).isSelectedForUnassignment==true)
					{
						// unselect the bed group
						_groupList.get(groupPos).isSelectedForUnassignment=false;
						// unselect background for first level row
						groupRow.setBackgroundColor(Color.BLACK);
						// undo the unassignment
						_bedInterface.deassignSecondaryFromGroup(_context,_groupList.get(groupPos).bedGroupId,false);
						
					}
					else
					{
						// set this selection as deassigning secondary
						_groupList.get(groupPos).isSelectedForUnassignment=true;
						// reset any assignment selection
						_groupList.get(groupPos).isSelectedForAssignment=false;
						// change color of layout
						groupRow.setBackgroundColor(Color.parseColor("#FC6A6C"));
						// apply the unassignment
						_bedInterface.deassignSecondaryFromGroup(_context,_groupList.get(groupPos).bedGroupId,true);
					}
					
				}
			});
		  
	       
		}
		catch(Exception e)
		{
			// As in getChildView, a missing logger means the failure goes unrecorded.
			if(TorvevikAlertApplication.torvevikLogger!=null)
			{
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while displaying beds groups", 
						"ExpandableBedAdapter", "getGroupView()", e);
			}
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() 
	{
		// Ids are positions, or 0 for groups, so the list must not assume they identify rows
		// across data changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) 
	{
		// Bed rows are never selectable as list items; all interaction goes through the listeners
		// on their cells.
		return false;
	}


	
}
