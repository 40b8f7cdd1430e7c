/*
 * A dialog that lists only the tabs flagged true in the caller's selection and lets the user pick
 * one as the merge destination. displayedTabs maps each list position back to its original tab
 * index, so the listener receives a tab index and not a row position. For example, flags [false,
 * true, true] give displayedTabs [1, 2], and tapping row 0 reports tab 1. OK becomes enabled only
 * when the adapter reports a selected item.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.OpenBestRingTabsListItemAdapter;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
import com.garbevia.bestring.interfaces.TabMergeDestinationDialogListener;

import java.util.ArrayList;

public class TabMergeDestinationDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener 
{
	/**
	 * Stays -1 until a row is tapped, and OK is disabled until then.
	 */
	private int selectedTabIndex = -1; 
	private int selectedItemIndex = -1; 
	private Button okButton = null; 
	private Button cancelButton = null; 
	private ListView mergingTabList = null; 
	private OpenBestRingTabsListItemAdapter otliAdapter = null; 
	
	private ArrayList<Integer> displayedTabs = null;
	private ArrayList<Boolean> selectedTabs = null;
	
	private TabMergeDestinationDialogListener listener = null; 
	
	public TabMergeDestinationDialog(Context context, ArrayList<Boolean> selectedTabItems, OpenBestRingTabs openTabs) 
	{
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.tab_merge_destination);
	    setCanceledOnTouchOutside(false);
	    
	    // Set up the action buttons
	    okButton = (Button)findViewById(R.id.tabDestOKButton);
	    okButton.setOnClickListener(this);
	    okButton.setEnabled(false);
	    
	    cancelButton = (Button)findViewById(R.id.tabDestCancelButton);
	    cancelButton.setOnClickListener(this);	    
	    
	    // List View
	    mergingTabList = (ListView)findViewById(R.id.tabDestList);
	    mergingTabList.setOnItemClickListener(this);

	    // selectedTabs will identify which tabs are to be merged into open tabs
	    selectedTabs = selectedTabItems;
	    
	    // Generate a list to display based on what was selected
	    int tabCount = selectedTabItems.size();
	    
	    // Holds original indices in ascending order, one per true flag, so list position n shows
	    // the nth selected tab.
	    displayedTabs = new ArrayList<Integer>();
	    
	    for(int i=0;i<tabCount; i++)
	    {
	    	if(selectedTabs.get(i))
	    	{
	    		displayedTabs.add(i);
	    	}
	    }
	    
	    // Adapter handles the data
	    otliAdapter = new OpenBestRingTabsListItemAdapter(context, R.layout.opentabs_gridlistitem, displayedTabs, openTabs);
	    
	    mergingTabList.setAdapter(otliAdapter);
	    	    
	}


	@Override
	public void onClick(View buttonView)
	{
		
		int id = buttonView.getId();
		
		// Buttons are told apart by view id; with no listener set, both buttons do nothing and the
		// dialog stays open.
		if(id == R.id.tabDestOKButton)
		{
			if(listener != null)
			{
				listener.tmddPositiveButtonClicked(selectedTabIndex);
			}
		}
		else if(id == R.id.tabDestCancelButton)
		{
			if(listener != null)
			{
				listener.tmddNegativeButtonClicked();
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		if(parent.getId() == R.id.tabDestList)
		{
			// The tab index is updated before the adapter's answer is checked, so it can change
			// even when OK ends up disabled.
			selectedTabIndex = displayedTabs.get(position);
			// The adapter decides the selection; a negative result means nothing is selected and
			// disables OK.
			selectedItemIndex = otliAdapter.selectItem(position);
 		
			if(selectedItemIndex > -1)
			{
				okButton.setEnabled(true);
			}
			else
			{
				okButton.setEnabled(false);
			}
			
			// Marks the tapped row as checked in the ListView.
			mergingTabList.setItemChecked(position, true);
			

		}
		
	}
	
	public void setListener(TabMergeDestinationDialogListener tmddListener)
	{
		listener = tmddListener;
	}	
	
}
