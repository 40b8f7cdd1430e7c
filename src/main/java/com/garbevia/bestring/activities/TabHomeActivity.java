/*
 * Lets a clerk list, search, select and act on open tabs, either locally, where tabs are reloaded
 * and changed on the device, or in cloud mode, where each action is posted to a server and the
 * reply drives the next step. Tapping rows sets one selection flag per tab, and the number of
 * flags set decides which action buttons are enabled. Most buttons open an entry dialog whose
 * callback applies the action to the tab at selectedTabIndex. A card swipe, arriving from the card
 * reader listener or as hardware key presses ended by Enter, is checked and then either puts the
 * shopping cart on that card's tab or opens a new tab. The screen finishes with RESULT_OK once a
 * cart has gone onto a tab, or when the payment screen it starts returns RESULT_OK.
 */
package com.garbevia.bestring.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrolor.tools.devices.BounceDeviceManager;
import com.dorrolor.tools.devices.BouncePeripheral;
import com.dorrolor.tools.model.CCData;
import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.OpenBestRingTabsListItemAdapter;
import com.garbevia.bestring.api.BestRingApi;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.CloudTabActionResponse;
import com.garbevia.bestring.datamodel.CloudTabCommandAndData;
import com.garbevia.bestring.datamodel.CloudTabInfo;
import com.garbevia.bestring.datamodel.CloudTabMergeRequest;
import com.garbevia.bestring.datamodel.DeclinedCardList;
import com.garbevia.bestring.datamodel.DeviceInfo;
import com.garbevia.bestring.datamodel.DeviceNFCReader;
import com.garbevia.bestring.datamodel.EncryptedPaymentData;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.interfaces.DuelFieldEntryDialogListener;
import com.garbevia.bestring.interfaces.ProgressIndicatorDialogListener;
import com.garbevia.bestring.interfaces.SingleFieldEntryDialogListener;
import com.garbevia.bestring.interfaces.TabMergeDestinationDialogListener;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionManager;
import com.garbevia.bestring.userinterface.DuelFieldEntryDialog;
import com.garbevia.bestring.userinterface.ProgressIndicatorDialog;
import com.garbevia.bestring.userinterface.SingleFieldEntryDialog;
import com.garbevia.bestring.userinterface.TabMergeDestinationDialog;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.bestring.utilities.RFIDUtilities;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.inject.Inject;

import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Acts as its own listener for row clicks, button clicks, hardware keys and every dialog it opens,
 * so each callback tells its source apart by comparing the view or dialog reference with the
 * fields below.
 */
public class TabHomeActivity extends BestRingActivity 
																	implements AdapterView.OnItemClickListener,View.OnClickListener,
																	View.OnKeyListener,DialogInterface.OnDismissListener,SingleFieldEntryDialogListener,
																	DuelFieldEntryDialogListener,TabMergeDestinationDialogListener, ProgressIndicatorDialogListener{
	
	//Acceptable states of .selectedTabIndex or .selectedItemIndex is -1, or defined as something >=0. They are both represented as
	//Integer values as they are connected with each other.Now that we support multiple selection, .selectedItemIndex is useless,
	//it is only indicative of which item is the last one selected;we are now solely relying on .selectedTabIndex.
	private int	selectedTabIndex=-1,selectedItemIndex=-1;
	private double authAmount=30.00;//default to 30 dollar auth.
	private  Button checkoutButton=null,searchButton=null,seeAllButton=null,
							 createTabButton=null,closeTabButton=null,addToTabButton=null,
							 mergeTabButton=null,compTabButton=null,spillTabButton=null,discountTabButton=null,
							 deleteTabButton=null,refreshTabsButton=null,walkedTabButton=null;
	/**
	 * clickedButton records the last button pressed, so dfedPositiveButtonClicked can tell which
	 * button opened the two-field dialog.
	 */
	private Button voidTabButton=null,clickedButton=null;
	
	private EditText lastName=null,cardType=null;
	private ListView listView=null;
	private BestRingTab selectedBRTab=null;
	private StringBuilder cardDataBuilder=null;
	private ShoppingCart shoppingCart=null;
	private SingleFieldEntryDialog newTabDialog=null;
	private SingleFieldEntryDialog compTabDialog=null;
	private SingleFieldEntryDialog spillTabDialog=null;
	private SingleFieldEntryDialog deleteTabDialog=null;
	private SingleFieldEntryDialog walkedTabDialog=null;
	private SingleFieldEntryDialog voidTabDialog=null;
	private DuelFieldEntryDialog dfed=null;
	private TabMergeDestinationDialog tmdd=null;
	/**
	 * The command being built for the next post; every request site assigns a new object here just
	 * before calling postCloudTabAction, which serializes this field.
	 */
	private CloudTabCommandAndData ctcad=null;
	/**
	 * Progress dialog shown while a cloud create is pending; every cloud reply dismisses it and
	 * clears this field, and its cancel button unsubscribes the pending request.
	 */
	private ProgressIndicatorDialog createTabDialog=null;
	private OpenBestRingTabsListItemAdapter otliAdapter=null;
	/**
	 * Maps each list row position to an index in the full tab list; while a search shows only tabs
	 * 1 and 4 it holds [1, 4], and a click on row 1 selects tab 4. updateTabList and the show-all
	 * button reset it to 0..n-1.
	 */
	private ArrayList<Integer> displayedTabs=null;
	/**
	 * One flag per tab index in the full tab list, giving the multi-selection; rebuilt all false by
	 * updateTabList.
	 */
	private ArrayList<Boolean> selectedTabs=null;

	
	ArrayList<BestRingTab> brList=null;
	private Intent serviceIntent3 = null;
	
	/**
	 * These are filled by the inject call in onCreate, so nothing may read them before that call
	 * runs.
	 */
	@Inject TransactionManager mTransactionManager;
	@Inject BestRingApi mApi;
	@Inject ClientProducts mClientProducts;
	@Inject DeclinedCardList mDeclinedCardList;
	@Inject OpenBestRingTabs openTabs;
	@Inject LoginInfo loginInfo;

	/**
	 * Holds only the most recent cloud request; a new post replaces the reference, and every
	 * request is also kept in mCloudTabsSubscriptions until the activity is destroyed.
	 */
	private Subscription mCloudTabsActionSubscription;
	private final CompositeSubscription mCloudTabsSubscriptions=new CompositeSubscription();

	/**
	 * Receives swipes from the reader hardware run by mDeviceManager and hands them to the same
	 * processCardData path that keyboard-style input reaches through onKey.
	 */
	BouncePeripheral.PayloadListener mCardListener = new BouncePeripheral.PayloadListener()
	{
		@Override
		public void onPayloadRead(String payload)
		{
			//join the non-empty card tracks and treat them as EncryptedCardData
			CCData ccData = new CCData(payload);
			// Tracks are joined in the order getTracks returns them, with no separator; tracks
			// "A", empty and "B" yield "AB".
			String data = "";
			for (String track : ccData.getTracks())
			{
				if (!TextUtils.isEmpty(track))
				{
					data += track;
				}
			}

			processCardData(data);
		}
	};

    /**
     * Created in onCreate; its reader runs only between onResume and onPause.
     */
    private BounceDeviceManager mDeviceManager;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Injection and layout inflation follow this call and must come before everything else
		// here, because the button lookups need the layout and setHeader reads the injected
		// loginInfo.
		super.onCreate(savedInstanceState);

		((BestRingApp) getApplication()).inject(this);

		//----------------------inflate the layout-------------
		setContentView(R.layout.activity_tabhome2);
		
		//----------------------------------------------------------------------
		if(mClientProducts.isRFIDEnabled()&&RFIDUtilities.isExternalRFIDEnabled()){
			//prevent the screen from going to sleep
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		
		//---------------------create shopping cart, just in case -------------------
		shoppingCart=ShoppingCart.getInstance();
		//---------------------initialize the button references---------------------
		checkoutButton=(Button)findViewById(R.id.BestRingTabMenuButton);
		// The menu button leaves this screen from onClick without setting a result.
		checkoutButton.setOnClickListener(this);
		//use the refresh button only for clouds tabs
		refreshTabsButton=(Button)findViewById(R.id.BestRingTabRefreshButton);
		refreshTabsButton.setOnClickListener(this);
		// The refresh button stays hidden and disabled until onResume finds that cloud tabs are
		// allowed.
		refreshTabsButton.setVisibility(View.INVISIBLE);
		refreshTabsButton.setEnabled(false);
		createTabButton=(Button)findViewById(R.id.BestRingTabCreateButton);
		createTabButton.setOnClickListener(this);
		closeTabButton=(Button)findViewById(R.id.BestRingTabPaymentButton);
		closeTabButton.setOnClickListener(this);
		// Every per-tab action starts disabled; onItemClick enables them according to how many
		// tabs are selected.
		closeTabButton.setEnabled(false);
		addToTabButton=(Button)findViewById(R.id.BestRingTabAddButton);
		addToTabButton.setOnClickListener(this);
		addToTabButton.setEnabled(false);
		mergeTabButton=(Button)findViewById(R.id.BestRingTabMergeButton);
		mergeTabButton.setOnClickListener(this);
		mergeTabButton.setEnabled(false);
		compTabButton=(Button)findViewById(R.id.BestRingTabCompButton);
		compTabButton.setOnClickListener(this);
		compTabButton.setEnabled(false);
		spillTabButton=(Button)findViewById(R.id.BestRingTabSpillButton);
		spillTabButton.setOnClickListener(this);
		spillTabButton.setEnabled(false);
		voidTabButton=(Button)findViewById(R.id.BestRingTabVoidButton);
		voidTabButton.setOnClickListener(this);
		voidTabButton.setEnabled(false);
		discountTabButton=(Button)findViewById(R.id.BestRingTabDiscountButton);
		discountTabButton.setOnClickListener(this);
		discountTabButton.setEnabled(false);
		deleteTabButton=(Button)findViewById(R.id.BestRingTabDeleteButton);
		deleteTabButton.setOnClickListener(this);
		deleteTabButton.setEnabled(false);
		walkedTabButton=(Button)findViewById(R.id.BestRingTabCloseButton);
		walkedTabButton.setOnClickListener(this);
		walkedTabButton.setEnabled(false);
		searchButton=(Button)findViewById(R.id.BestRingTabSearchButton);
		searchButton.setOnClickListener(this);
		seeAllButton=(Button)findViewById(R.id.BestRingTabShowAllButton);
		seeAllButton.setOnClickListener(this);
		
		
		//---------------------Set the header text---------------------
		setHeader();
		
		//---------------------initialize the edittext references---------------------
		lastName=(EditText)findViewById(R.id.BestRingTabNameEntry);
		// Hardware key presses typed into the name field are gathered by onKey as card data; the
		// card type field gets no key listener.
		lastName.setOnKeyListener(this);
		cardType=(EditText)findViewById(R.id.BestRingTabCardTypeEntry);
		
		//---------------------initialize the Listview-------------------------------
		listView= (ListView) findViewById(R.id.BestRingTabList); // list view  
		// Both lists start empty and are filled by updateTabList, once tabs are loaded in onResume
		// in local mode or after the gettabs reply in cloud mode.
		displayedTabs=new ArrayList<Integer>();
		selectedTabs=new ArrayList<Boolean>();
		listView.setItemsCanFocus(true);
		listView.setEnabled(true);
		listView.setOnItemClickListener(this);
	
		//---------------------initialize the card read-------------------------------
		cardDataBuilder=new StringBuilder();

        // Passing mCardListener routes reader payloads to processCardData; the reader itself is
        // started in onResume and stopped in onPause.
        mDeviceManager = new BounceDeviceManager(this, mCardListener, null);
	}
	
	

	// NFC tags delivered through foreground dispatch are ignored here.
    @Override
    protected void onNewIntent(Intent intent) {
    }
	
	@Override
	public void onResume(){
		super.onResume();
		// Foreground NFC dispatch is set up only for the internal RFID reader and torn down in
		// onPause under the same condition; the intents it delivers reach onNewIntent, which
		// ignores them.
		if(RFIDUtilities.isInternalRFIDEnabled()) DeviceNFCReader.setupForegroundDispatch(this, NfcAdapter.getDefaultAdapter(this));
		if(!mClientProducts.cloudTabsAllowed()){
			// Local mode reloads the tabs with the true flag, as each local reload after a tab
			// change does, then rebuilds the list and clears all selections.
			brList=openTabs.getTabs(Boolean.valueOf(true), this);
			updateTabList();
		}
		else{
			refreshTabsButton.setVisibility(View.VISIBLE);
			refreshTabsButton.setEnabled(true);
			// Cloud mode asks the server for the tab list; the gettabs branch of the reply handler
			// rebuilds the list, so the view keeps its old rows until the reply arrives.
			ctcad=new CloudTabCommandAndData();
			ctcad.setCommand("gettabs");
			ctcad.setClientTable(loginInfo.getClientName());
			ctcad.setClerkCode(loginInfo.getClerkID());
			ctcad.setClientCode(loginInfo.getClientCode());
			postCloudTabAction(ctcad);
		}

        // Started on every resume, so swipes are processed only while this screen is in front.
        mDeviceManager.startCardReader();
		
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		if(RFIDUtilities.isInternalRFIDEnabled())DeviceNFCReader.stopForegroundDispatch(this, NfcAdapter.getDefaultAdapter(this));

        mDeviceManager.stopCardReader();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		// Stops every pending cloud callback from touching views after the activity is gone.
		mCloudTabsSubscriptions.unsubscribe();
		
	}
	
	 @Override
	    protected void onStart() {
	        super.onStart();
	       
	    }

	    @Override
	    protected void onStop() {
	        super.onStop();
	       
	       }
	
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		char keyChar;
		
		// Hardware keys are consumed, so the focused field does not also receive the card
		// characters; software keyboard keys pass through to normal text entry.
		boolean consumed=true;
		
		if (event.getDeviceId() == KeyCharacterMap.VIRTUAL_KEYBOARD) {
			consumed=false; //ignore software key presses
		} else { //hardware keyboard key presses
			// Only key-down events add characters, so each key counts once, while key-up events
			// are still consumed.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					
					// Enter ends one swipe: the gathered characters are processed and the builder
					// is replaced, so the keys A, B, Enter produce processCardData("AB").
					processCardData(cardDataBuilder.toString());
					cardDataBuilder=new StringBuilder();
				}
				else if(keyCode==KeyEvent.KEYCODE_SHIFT_LEFT||keyCode==KeyEvent.KEYCODE_SHIFT_RIGHT){}// don't increment the stringbuilder
				else{
					// getUnicodeChar applies the event's meta state, so the shift key itself adds
					// nothing but shifted characters already arrive capitalized.
					keyChar = Character.toChars(event.getUnicodeChar())[0];
					cardDataBuilder.append(keyChar);
				}
			}
		}            
		return consumed;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only clicks coming from the tab list are handled.
		if(parent.getId()==R.id.BestRingTabList){
			//this will act as menu button presses
			selectedTabIndex=displayedTabs.get(position);
			// A return value equal to the clicked position is treated as a selection, and any
			// other value as a deselection.
			selectedItemIndex=otliAdapter.selectItem(position);
			selectedBRTab=openTabs.getTabs(Boolean.valueOf(false), this).get(selectedTabIndex);
			if(selectedItemIndex==position){
				
				// A locked tab can be selected only by the clerk who holds the lock; for anyone
				// else its flag is left as it was.
				if(!selectedBRTab.isLocked()){
					selectedTabs.set(selectedTabIndex, true);
				}
				else if(selectedBRTab.isLocked()&&selectedBRTab.getLockingClerkCode().compareTo(loginInfo.getClerkID())==0){
					selectedTabs.set(selectedTabIndex, true);
				}
			}
			else{
				selectedTabs.set(selectedTabIndex, false);
			}
			listView.setItemChecked(position, true);
			// indexOfSelectedTab scans the flags after this click; if tabs 2 and 5 were selected
			// and tab 5 is clicked off, it returns 2.
			int tabIndex=indexOfSelectedTab();
			// selectedBRTab is re-read as the highest-index selected tab, or tab 0 when none is
			// selected, and the button states below depend on it.
			selectedBRTab=openTabs.getTabs(Boolean.valueOf(false),this).get(tabIndex);
			Logger.debug(selectedBRTab.getTabID());
			int selectedCount=numberOfSelectedTabs();
			 if(selectedCount==0){
				 createTabButton.setEnabled(true);
				 closeTabButton.setEnabled(false);
				 mergeTabButton.setEnabled(false);
				 mergeTabButton.setTextColor(getResources().getColor(R.color.FFF));
				 compTabButton.setEnabled(false);
				 spillTabButton.setEnabled(false);
				 voidTabButton.setEnabled(false);
				 walkedTabButton.setEnabled(false);
				 addToTabButton.setEnabled(false);
				 addToTabButton.setTextColor(getResources().getColor(R.color.FFF));
				 discountTabButton.setEnabled(false);
				 deleteTabButton.setEnabled(false);
				 deleteTabButton.setTextColor(getResources().getColor(R.color.FFF));
			 }
			 else if(selectedCount==1){
				 // With one tab selected, creating is blocked; close, comp, spill and void need a
				 // cloud tab or a local tab with items, and discount also needs a status other
				 // than DISCOUNTED.
				 createTabButton.setEnabled(false);
				 // A cloud tab holds no items here (the server keeps them), so it counts as having items
				 if(selectedBRTab.getItems()!=null||!selectedBRTab.isLocal()){
					 if(!selectedBRTab.isLocal()||!selectedBRTab.getItems().isEmpty()){
					 closeTabButton.setEnabled(true);
					 compTabButton.setEnabled(true);
					 spillTabButton.setEnabled(true);
					 voidTabButton.setEnabled(true);
					 if(!selectedBRTab.getStatusString().equals("DISCOUNTED")){
						 discountTabButton.setEnabled(true);
					 }
					 }
					 // A local tab may be walked only if it has no card data, or its real-time card
					 // was declined.
					 if(selectedBRTab.isLocal()&&(selectedBRTab.getEpd()==null||selectedBRTab.isRealTimeTabDeclined())){
						 walkedTabButton.setEnabled(true);
					 }
					 else{
						 walkedTabButton.setEnabled(false);
					 }
				 }
				 
				 // Adding to a tab needs something in the shopping cart.
				 if(shoppingCart.isEmpty()){
					 addToTabButton.setEnabled(false);
					 addToTabButton.setTextColor(getResources().getColor(R.color.FFF));
				 }
				 else {
					 addToTabButton.setEnabled(true);
					 addToTabButton.setTextColor(getResources().getColor(R.color.Black));
				 }
				 // disable and hide the merge button
				 mergeTabButton.setEnabled(false);
				 mergeTabButton.setTextColor(getResources().getColor(R.color.FFF));
				 
				 deleteTabButton.setEnabled(true);
				 deleteTabButton.setTextColor(getResources().getColor(R.color.Black));
				 
				 // indexOfSelectedTab gives the tab index used by the action handlers.
				 selectedTabIndex=indexOfSelectedTab();
			 }
			 else{
				 // Merging is offered when the last selected tab is a cloud tab or has an item
				 // list; the other selected tabs' contents are not checked here.
				 if(selectedBRTab.getItems()!=null||!selectedBRTab.isLocal()){
					 mergeTabButton.setEnabled(true);
					 mergeTabButton.setTextColor(getResources().getColor(R.color.Black));
				 }
				 
				 createTabButton.setEnabled(false);
				 createTabButton.setTextColor(getResources().getColor(R.color.FFF));
				 closeTabButton.setEnabled(false);
				 closeTabButton.setTextColor(getResources().getColor(R.color.FFF));
				 compTabButton.setEnabled(false);
				 compTabButton.setTextColor(getResources().getColor(R.color.FFF));
				 spillTabButton.setEnabled(false);
				 spillTabButton.setTextColor(getResources().getColor(R.color.FFF));
				 voidTabButton.setEnabled(false);
				 voidTabButton.setTextColor(getResources().getColor(R.color.FFF));
				 discountTabButton.setEnabled(false);
				 discountTabButton.setTextColor(getResources().getColor(R.color.FFF));
				 addToTabButton.setEnabled(false);
				 addToTabButton.setTextColor(getResources().getColor(R.color.FFF));
				 deleteTabButton.setEnabled(false);
				 deleteTabButton.setTextColor(getResources().getColor(R.color.FFF));
				 walkedTabButton.setEnabled(false);
				 walkedTabButton.setTextColor(getResources().getColor(R.color.FFF));
			 }
			 
		}
	}

	@Override
	public void onClick(View v) {
		// Every view that registers this listener is a Button, so the cast holds; the button is
		// kept for the two-field dialog callback.
		Button b=(Button)v;
		clickedButton=b;
		if(b==checkoutButton){
			finish();
		}
		else if(b==refreshTabsButton){
			// check to see if we are in cloud mode, if so get the tabs from cloud if not, refresh the original tablist
			if(mClientProducts.cloudTabsAllowed()){
				ctcad=new CloudTabCommandAndData();
				ctcad.setCommand("gettabs");
				ctcad.setClientTable(loginInfo.getClientName());
				ctcad.setClerkCode(loginInfo.getClerkID());
				ctcad.setClientCode(loginInfo.getClientCode());
				postCloudTabAction(ctcad);
			}
			else{
				lastName.setText("");
				cardType.setText("");
				brList=openTabs.getTabs(Boolean.valueOf(true), this);
				updateTabList();
			}
		}
		else if(b==createTabButton){
			// The entered name comes back through sfedPositiveButtonClicked, which recognizes this
			// dialog by reference.
			newTabDialog=new SingleFieldEntryDialog(TabHomeActivity.this,"NEW TAB","PLEASE ENTER TAB NAME",mClientProducts);
			newTabDialog.setAdminCodeField(false, false);
			newTabDialog.setListener(TabHomeActivity.this);
			newTabDialog.show();
		}
		else if(b==closeTabButton){
			// selectedTabIndex has to point at the single selected tab; onItemClick recomputes it
			// from the flags whenever exactly one tab is selected.
			BestRingTab brTab=openTabs.getTabs(Boolean.valueOf(false),this).get(selectedTabIndex);
			// cloud tabs are checked for a lock before going to payment
			if(!brTab.isLocal()){
				Logger.debug("+++++++++ CLOUD TAB ISLOCKED +++++++++");
				ctcad=new CloudTabCommandAndData();
				ctcad.setTabID(brTab.getTabID());
				ctcad.setCommand("islocked");
				ctcad.setClientTable(brTab.getClientTable());
				ctcad.setClerkCode(brTab.getClerkCode());
				ctcad.setClientCode(brTab.getClientCode());
				// The clerk's ID goes as command data; the reply starts the chain in the reply
				// handler that checks the lock, fetches the tab content and then opens payment.
				ctcad.setCommandData(loginInfo.getClerkID());
				ctcad.setItemList(shoppingCart.getItemSummaries());
				postCloudTabAction(ctcad);
			}else{
				// Local tabs go straight to payment with their index, and request code 1 returns
				// through onActivityResult.
				Intent i=new Intent(TabHomeActivity.this,TabPaymentActivity.class);
				i.putExtra("tabindex", selectedTabIndex);
				TabHomeActivity.this.startActivityForResult(i, 1);	
			}
		}
		else if(b==addToTabButton){
			BestRingTab brTab=openTabs.getTabs(Boolean.valueOf(false),this).get(selectedTabIndex);
			if(brTab!=null){
				if(brTab.isLocal()){
					// A local tab takes the cart, the cart is emptied and the screen closes
					// without setting a result, unlike exitTabHome, which sets RESULT_OK.
					brTab.addCart(TabHomeActivity.this);
					shoppingCart.emptyCart();
					finish();
				}else{
					Logger.debug("+++++++++ CLOUD TAB ADD +++++++++");
					// Cloud tabs send the cart's item summaries, and the add reply calls
					// exitTabHome.
					ctcad=new CloudTabCommandAndData();
					ctcad.setTabID(brTab.getTabID());
					ctcad.setCommand("add");
					ctcad.setClientTable(brTab.getClientTable());
					ctcad.setClerkCode(brTab.getClerkCode());
					ctcad.setClientCode(brTab.getClientCode());
					ctcad.setItemList(shoppingCart.getItemSummaries());
					postCloudTabAction(ctcad);
					
				}
				
				
			}
		}
		else if(b==mergeTabButton){
			 // The dialog gets the live selection flags and hands the chosen destination's tab
			 // index to tmddPositiveButtonClicked.
			 tmdd=new TabMergeDestinationDialog(TabHomeActivity.this,selectedTabs,openTabs); // get the destination dialog
			 tmdd.setListener(TabHomeActivity.this);
			 tmdd.show();
		}
		else if(b==compTabButton){
			// Comp, spill, void and delete each ask for an admin code through a single-field
			// dialog, and the dialog reference tells sfedPositiveButtonClicked which action to
			// run.
			compTabDialog=new SingleFieldEntryDialog(TabHomeActivity.this,"COMP ENTIRE TAB","PLEASE ENTER ADMIN CODE",mClientProducts);
			compTabDialog.setAdminCodeField(true, false);
			compTabDialog.setListener(TabHomeActivity.this);
			compTabDialog.show();
		}
		else if(b==spillTabButton){
			spillTabDialog=new SingleFieldEntryDialog(TabHomeActivity.this,"SPILL ENTIRE TAB","PLEASE ENTER ADMIN CODE",mClientProducts);
			spillTabDialog.setAdminCodeField(true, false);
			spillTabDialog.setListener(TabHomeActivity.this);
			spillTabDialog.show();
		}
		else if(b==voidTabButton){
			voidTabDialog=new SingleFieldEntryDialog(TabHomeActivity.this,"VOID ENTIRE TAB","PLEASE ENTER ADMIN CODE",mClientProducts);
			voidTabDialog.setAdminCodeField(true, false);
			voidTabDialog.setListener(TabHomeActivity.this);
			voidTabDialog.show();
		}
		else if(b==discountTabButton){
			// The second field carries the discount percentage that dfedPositiveButtonClicked
			// reads.
			dfed=new DuelFieldEntryDialog(TabHomeActivity.this,"DISCOUNT ENTIRE TAB","ADMIN CODE","DISCOUNT %",mClientProducts);
			dfed.setAdminCodeField(1,false);
			dfed.setListener(TabHomeActivity.this);
			dfed.show();
		}
		else if(b==deleteTabButton){
			deleteTabDialog=new SingleFieldEntryDialog(TabHomeActivity.this,"DELETE TAB","PLEASE ENTER ADMIN CODE",mClientProducts);
			deleteTabDialog.setAdminCodeField(true,true);
			deleteTabDialog.setListener(TabHomeActivity.this);
			deleteTabDialog.show();
		}else if(b==walkedTabButton){
			// A walked tab needs two confirmations: this warning first, then an admin code dialog
			// opened from its OK button.
			AlertDialog.Builder confirmCashOutDialog=new AlertDialog.Builder(this);
			confirmCashOutDialog.setTitle("CONFIRM WALKED TAB");
			confirmCashOutDialog.setMessage("A walked tab will show up as lost revenue. Do you want to continue?");
			confirmCashOutDialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){
				dialog.dismiss();
				walkedTabDialog=new SingleFieldEntryDialog(TabHomeActivity.this,"WALKED TAB","PLEASE ENTER ADMIN CODE",mClientProducts);
				walkedTabDialog.setAdminCodeField(true,false);
				walkedTabDialog.setListener(TabHomeActivity.this);
				walkedTabDialog.show();
			}});
			confirmCashOutDialog.setNegativeButton("CANCEL",new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}});
			confirmCashOutDialog.show();
		}
		else if(b==seeAllButton){
			//clear the edittext
			lastName.setText("");
			// Showing every tab again maps row positions one-to-one onto tab indices; the
			// selection flags stay as they were.
			cardType.setText("");
			//repopulate the displayed tab list
			if(openTabs.getTabs(Boolean.valueOf(false), this)!=null){
				//stuff the displayedTabs array of integers with tab indices
				
				displayedTabs.clear();
				for(int i=0;i<openTabs.getTabs(Boolean.valueOf(false), this).size();i++){
					displayedTabs.add(i);
				}
				listView.removeAllViewsInLayout();
				// create new view
				
				otliAdapter=new OpenBestRingTabsListItemAdapter(TabHomeActivity.this,R.layout.opentabs_gridlistitem,displayedTabs,
						openTabs);
				listView.setAdapter(otliAdapter);
			}
		}
		else if(b==searchButton){
			//close the keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard's visibility, so it hides the keyboard only when
            // it is showing.
            imm.toggleSoftInput(0, 0);
			
			searchTabs();
			
		}
	}
	
	@Override
       protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      //   check if we want to finish 
         if(resultCode==RESULT_OK){
        	 // A child activity that returns RESULT_OK, such as the payment screen on request code
        	 // 1, closes this screen too and passes RESULT_OK up; other results leave it open.
        	 setResult(RESULT_OK);
   		  	finish();
         }
   	 }

	
	@Override
	public void onDismiss(DialogInterface dialog) {
		
	}

	@Override
	public void sfedPositiveButtonClicked(String fieldContents,SingleFieldEntryDialog dialog) {
		// Dialogs are told apart by reference: the new-tab dialog creates a tab, and every other
		// dialog acts on the tab at selectedTabIndex.
		if(dialog==newTabDialog){
			
			if(!mClientProducts.cloudTabsAllowed()){
				// The name lookup runs before the length check; a 31-character name is rejected
				// with an alert, while a 30-character one goes on to the duplicate check.
				BestRingTab brTab=openTabs.getTab(fieldContents);
				
				if(fieldContents.length()>30){ GeneralUtilities.showOKAlert(this, "Tab Name Can Only Be 30 Characters Long", "INVALID TAB NAME");}
				else{
					
					//----check to see if a tab with this name already exists
					if(brTab==null){
						// A new local tab is added to the list and given the current cart, then
						// exitTabHome empties the cart and closes with RESULT_OK.
						BestRingTab brTab1=new BestRingTab(TabHomeActivity.this,fieldContents,Boolean.valueOf(true),true,mClientProducts);
						openTabs.addToTabs(brTab1);
						if(brTab1!=null){ // there is a shopping cart already and we want to add the items to the tab.
							brTab1.addCart(TabHomeActivity.this);
						}
						newTabDialog.dismiss();
						//close the keyboard
			            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			            imm.toggleSoftInput(0, 0);
						exitTabHome(); 
					}
					else{//popup a dialog saying the tab name is already used
						tabAlreadyExistsPopup();
					}		
				}
			}
			else{ // CLOUD MODE
				
				// put up a progress indicator while the tab is created
				createTabDialog=new ProgressIndicatorDialog(TabHomeActivity.this);
				// The progress dialog stays up until the create reply arrives; cancelling it
				// unsubscribes the request.
				TextView title=(TextView)createTabDialog.findViewById(R.id.progressIndicatorDescript);
				title.setText("Creating Tab");
				createTabDialog.setProgressIndicatorDialogListener(TabHomeActivity.this);
				createTabDialog.show();
				// The cloud tab is built with false flags, given the cart and the login codes, and
				// added to openTabs before the server answers; a DUPLICATE reply removes the last
				// tab in the list again.
				BestRingTab brTab=new BestRingTab(TabHomeActivity.this,fieldContents,Boolean.valueOf(false),false,mClientProducts);
				if(brTab!=null){ // there is a shopping cart already and we want to add the items to the tab.
					brTab.addCart(TabHomeActivity.this);
				}
				
				brTab.setClientCode(loginInfo.getClientCode());
				brTab.setClerkCode(loginInfo.getClerkID());
				brTab.setClientTable(loginInfo.getClientName());
				openTabs.addToTabs(brTab);
				ctcad=new CloudTabCommandAndData();
				ctcad.setTabID(brTab.getTabID());
				ctcad.setCommand("create");
				ctcad.setClientTable(brTab.getClientTable());
				ctcad.setClerkCode(brTab.getClerkCode());
				ctcad.setClientCode(brTab.getClientCode());
				// The whole tab, items included, travels as XML command data.
				ctcad.setCommandData(brTab.toXMLString());
				postCloudTabAction(ctcad);
			
			}
		}
		else{// all of the remaining actions pretty much deal with something on the selected tab in some shape or form
			//close the keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, 0);
            // This is read before the dialog is identified, so selectedTabIndex must be valid for
            // every admin-code action.
            BestRingTab brTab=openTabs.getTabs(Boolean.valueOf(false), this).get(selectedTabIndex);
			if(dialog==compTabDialog){
				compTabDialog.dismiss();				
				if(brTab!=null){
					
					if(brTab.isLocal()){
						// The action runs before logZeroTransaction because the logged transaction
						// copies the tab's status string when it is converted.
						brTab.compTab(TabHomeActivity.this);
						logZeroTransaction(brTab);
						// logZeroTransaction has already removed the tab from the list and wiped
						// it; deleteTab is then called on the same object.
						brTab.deleteTab(TabHomeActivity.this); // delete the actual file
						//repopulate the displayed tab list
						brList=openTabs.getTabs(Boolean.valueOf(true), this);
						updateTabList();
					}
					else{ // cloud tab
						// A cloud comp goes to the server, whose reply carries the finished tab;
						// the handler turns it into a transaction and posts a process command.
						ctcad=new CloudTabCommandAndData();
						ctcad.setTabID(brTab.getTabID());
						ctcad.setCommand("tabcomp");
						ctcad.setClientTable(brTab.getClientTable());
						ctcad.setClerkCode(brTab.getClerkCode());
						ctcad.setClientCode(brTab.getClientCode());
						postCloudTabAction(ctcad);
					}
				}							
			}
			else if(dialog==spillTabDialog){
				spillTabDialog.dismiss();
				if(brTab!=null){
					
					if(brTab.isLocal()){
						brTab.spillTab(TabHomeActivity.this);
						logZeroTransaction(brTab);
						brTab.deleteTab(TabHomeActivity.this); // delete the actual tab
						//repopulate the displayed tab list
						brList=openTabs.getTabs(Boolean.valueOf(true), this);
						updateTabList();
					}
					else{
						ctcad=new CloudTabCommandAndData();
						ctcad.setTabID(brTab.getTabID());
						ctcad.setCommand("tabspill");
						ctcad.setClientTable(brTab.getClientTable());
						ctcad.setClerkCode(brTab.getClerkCode());
						ctcad.setClientCode(brTab.getClientCode());
						postCloudTabAction(ctcad);
					}
				}

			}		
			else if(dialog==voidTabDialog){
				voidTabDialog.dismiss();
				if(brTab!=null){
					if(brTab.isLocal()){	
						brTab.voidTab(TabHomeActivity.this);
						logZeroTransaction(brTab);
						brTab.deleteTab(TabHomeActivity.this); // delete the actual tab
						//repopulate the displayed tab list
						brList=openTabs.getTabs(Boolean.valueOf(true), this);
						updateTabList();
					}
					else{
						ctcad=new CloudTabCommandAndData();
						ctcad.setTabID(brTab.getTabID());
						ctcad.setCommand("tabvoid");
						ctcad.setClientTable(brTab.getClientTable());
						ctcad.setClerkCode(brTab.getClerkCode());
						ctcad.setClientCode(brTab.getClientCode());
						postCloudTabAction(ctcad);
					}
				}		
			}
			else if(dialog==deleteTabDialog){
				deleteTabDialog.dismiss();
				if(brTab!=null){
					// cloud tabs are also deleted on the server
					if(!brTab.isLocal()){
						ctcad=new CloudTabCommandAndData();
						ctcad.setTabID(brTab.getTabID());
						ctcad.setCommand("delete");
						ctcad.setClientTable(brTab.getClientTable());
						ctcad.setClerkCode(brTab.getClerkCode());
						ctcad.setClientCode(brTab.getClientCode());
						postCloudTabAction(ctcad);
					}
					BestRingTransaction brt=convertToBestRingTransaction(brTab); // create the bestringtransaction
					brt.setTabStatus("DELETED"); // this will hose the status from open to deleted
					
					if(!brTab.isManuallyCreated()){
						brt.setCash(false); // have to do this to make the dervied class math work
					}
					
					// Cloud and local tabs alike leave the in-memory list and are deleted right
					// away, without waiting for the server's delete reply; that reply, when it
					// comes, rebuilds the list from the server's XML.
					openTabs.removeFromTabs(brTab);
					brTab.deleteTab(TabHomeActivity.this);
					
					
					//repopulate the displayed tab list
					updateTabList();
				}
			}
			else if(dialog==walkedTabDialog){
				walkedTabDialog.dismiss();
				if(brTab!=null){
					// Only local tabs can be walked, and onItemClick enables the walked button for
					// local tabs alone.
					if(brTab.isLocal()){
						// The walked flag is set before logging, so convertToBestRingTransaction
						// marks the transaction as walked and keeps its tips.
						brTab.setWalked(true);
						brTab.walkedTab(TabHomeActivity.this);
						logZeroTransaction(brTab);
						brTab.deleteTab(TabHomeActivity.this); // delete the actual tab
						//repopulate the displayed tab list
						brList=openTabs.getTabs(Boolean.valueOf(true), this);
						updateTabList();
					}
				}				
			}
		}					
	}

	@Override
	public void sfedNegativeButtonClicked(SingleFieldEntryDialog dialog) {
		dialog.cancel();
	}

	@Override
	public void dfedPositiveButtonClicked(String fieldContents1,String fieldContents2) {
		dfed.dismiss();
		//close the keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, 0);
		BestRingTab brTab=openTabs.getTabs(Boolean.valueOf(false), this).get(selectedTabIndex);
		
		// The discount is applied only when the last button pressed was the discount button.
		if(clickedButton==discountTabButton){
			if(brTab!=null){
				if(brTab.isLocal()){
					// The percentage text has to parse as a number: "15" becomes 15.0, while text
					// such as "15%" makes valueOf throw NumberFormatException.
					brTab.discountTab(Float.valueOf(fieldContents2),TabHomeActivity.this);
					//repopulate the displayed tab list
					brList=openTabs.getTabs(Boolean.valueOf(true), this);
					updateTabList();
				}else{
					ctcad=new CloudTabCommandAndData();
					ctcad.setTabID(brTab.getTabID());
					ctcad.setCommand("tabdiscount");
					ctcad.setClientTable(brTab.getClientTable());
					ctcad.setClerkCode(brTab.getClerkCode());
					ctcad.setClientCode(brTab.getClientCode());
					ctcad.setDiscountPercentage(Double.valueOf(fieldContents2));
					postCloudTabAction(ctcad);
				}
			}				
		}
	}

	@Override
	public void dfedNegativeButtonClicked() {
		dfed.cancel();
	}

	//------------------------MERGE THE SELECTED TABS INTO THE CHOSEN DESTINATION TAB---------------
	@Override
	public void tmddPositiveButtonClicked(int tabIndex) {
		tmdd.dismiss();
		if(!mClientProducts.cloudTabsAllowed()){
			// A local merge gets the selection flags and the destination index; the destination
			// may itself be one of the selected tabs.
			openTabs.mergeTabs(TabHomeActivity.this,selectedTabs,tabIndex); // actually merge the tabs
			//repopulate the displayed tab list
			brList=openTabs.getTabs(Boolean.valueOf(true), this);
			updateTabList();
		}
		else{ 
			ctcad=new CloudTabCommandAndData();
			ctcad.setCommand("merge");
			ctcad.setClientTable(loginInfo.getClientName());
			ctcad.setClerkCode(loginInfo.getClerkID());
			ctcad.setClientCode(loginInfo.getClientCode());
			
			BestRingTab destTab=openTabs.getTabs(Boolean.valueOf(false),this).get(tabIndex);
			// Only identity, client data, card type and lock state are sent for each tab; counts
			// and amounts go as zeros and nulls.
			CloudTabInfo destCTI=new CloudTabInfo(destTab.getTabID(),0,null,0.0d,null,destTab.getClientCode(),destTab.getClientTable(),
					destTab.getAuthorizationCardType(),0.0d,destTab.isLocked().booleanValue(),destTab.getLockingClerkCode());
			ArrayList<CloudTabInfo> ctiList=new ArrayList<CloudTabInfo>();
			BestRingTab tab=null;
			int i=0;
			// The counter runs over the flag list, which holds one flag per tab, so it is the tab
			// index; with flags true, false, true, true and destination tab 2, tabs 0 and 3 become
			// the sources.
			for(Boolean selectedTab:selectedTabs){
				if(selectedTab.booleanValue()){//make sure not to add the destination in the array of CloudTabInfos
					tab=openTabs.getTabs(Boolean.valueOf(false), this).get(i);
					if(tab.getTabID().compareTo(destTab.getTabID())!=0) ctiList.add(new CloudTabInfo(tab.getTabID(),0,null,0.0d,null,tab.getClientCode(),
							tab.getClientTable(),tab.getAuthorizationCardType(),0.0d,tab.isLocked().booleanValue(),tab.getLockingClerkCode()));
				}
				i++;
			}
			//build the merge request xml from the destination and source tabs
			String ctmrXML=new CloudTabMergeRequest(destCTI,ctiList).toXMLString();
			ctcad.setCommandData(ctmrXML);
			postCloudTabAction(ctcad);
		}
	}

	@Override
	public void tmddNegativeButtonClicked() {
		tmdd.cancel();
		return;
	}
 
	@Override
	public void pidCancelButtonClicked(ProgressIndicatorDialog pid) {
		// Only the create progress dialog is cancelled here, but the latest cloud request is
		// unsubscribed in every case, so its reply handler does not run if no reply has arrived
		// yet.
		if(pid==createTabDialog){
			if(pid!=null){
				pid.cancel();
			}  			
		}
		if(mCloudTabsActionSubscription != null) mCloudTabsActionSubscription.unsubscribe();
		
	}
	
	private void processCardData(String cardData){
		// create the encrypted card data object
		EncryptedPaymentData epd=new EncryptedPaymentData(cardData);
		String expMonth="";
		String displayNumber="";
		
		// If the month cannot be decoded it stays an empty string, and the expiry alert then shows
		// only "/" and the year.
		try {
			expMonth=epd.getExpirationMonth();
		} catch (UnsupportedEncodingException ue) {
			Logger.errorNotify(ue);
		}
		
				
		if(!epd.goodCardRead()){
			GeneralUtilities.showOKAlert(this,"BAD SWIPE or BAD MAGNETIC STRIP","CARD ERROR"); 	
		}
		else if(epd.hasCardExpired()){
			GeneralUtilities.showOKAlert(this,"CARD HAS EXPIRED : "+expMonth+"/"+epd.getExpirationYear(),"CARD ERROR");
		}
		else if(mDeclinedCardList.hasCardBeenDeclined(epd)){
			GeneralUtilities.showOKAlert(this,"CARD IS DECLINED \n"+displayNumber+"\n"+expMonth+"/"+epd.getExpirationYear(),"CARD DECLINED");
		}
		else if(epd.canUsePaymentData()&&epd.isBankCard()){
			
			if(epd.unusableCard()){GeneralUtilities.showOKAlert(this,"UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER","CARD ERROR");}
			else{
				if(epd.canUsePaymentData()){ // the client can inspect the card track and the handling on the card.
						BestRingTab brTab;
						if(!mClientProducts.cloudTabsAllowed()){
							// In local mode, swiping a card that already has a tab puts the cart
							// on that tab and leaves; otherwise createNewTab opens a tab only when
							// the cart has items.
							brTab=openTabs.getTab(epd);
							if(brTab==null) brTab=createNewTab(epd);
							else{// there is already a tab for this card and shopping cart contains items for sale
								
								brTab.addCart(TabHomeActivity.this); // sets the shopping cart reference data on the tab											    	
							    exitTabHome();
							    
							}
						}
						else{ // CLOUD MODE
							
							// put up a progress indicator while the tab is created
							createTabDialog=new ProgressIndicatorDialog(TabHomeActivity.this);
							TextView title=(TextView)createTabDialog.findViewById(R.id.progressIndicatorDescript);
							title.setText("Creating Tab");
							createTabDialog.setProgressIndicatorDialogListener(TabHomeActivity.this);
							createTabDialog.show();
							// In cloud mode a tab is built from the card even when the cart is
							// empty, then created on the server the same way as a named tab in
							// sfedPositiveButtonClicked.
							brTab=new BestRingTab(epd,TabHomeActivity.this,Boolean.valueOf(false),mClientProducts);
							if(brTab!=null){ // there is a shopping cart already and we want to add the items to the tab.
								brTab.addCart(TabHomeActivity.this);
							}
							brTab.setClientCode(loginInfo.getClientCode());
							brTab.setClerkCode(loginInfo.getClerkID());
							brTab.setClientTable(loginInfo.getClientName());
							openTabs.addToTabs(brTab);
							ctcad=new CloudTabCommandAndData();
							ctcad.setTabID(brTab.getTabID());
							ctcad.setCommand("create");
							ctcad.setClientTable(brTab.getClientTable());
							ctcad.setClerkCode(brTab.getClerkCode());
							ctcad.setClientCode(brTab.getClientCode());
							ctcad.setCommandData(brTab.toXMLString());
							postCloudTabAction(ctcad);
							
						}
				
				}
			}
		}
		else{
			GeneralUtilities.showOKAlert(this,"UNABLE TO USE THIS CARD","CARD ERROR");
		}	
	}
	
	private void exitTabHome(){
		// Called once the cart's items are on a tab: the cart is cleared, and RESULT_OK goes back
		// to the caller before finishing.
		shoppingCart.emptyCart();
		setResult(RESULT_OK);
		finish();
	}
	
	private void setHeader(){
		TextView tv=(TextView)findViewById(R.id.BestRingTabHeaderText);
		if(tv!=null){
			// The header reads client name, a hyphen and clerk ID, for example "Bar - 7", with the
			// text size fitted to that string.
			String name=loginInfo.getClientName() + " - " + loginInfo.getClerkID();
			tv.setText(name);
			float tSize=GeneralUtilities.getFittingTextSize(this, name, 690, 10, 30);
			tv.setTextSize(tSize);
		}
	}
	
	//Filters the displayed tabs by tab name and card type
	private void searchTabs(){
		
		// With no tabs at all the search does nothing, and the list is left as it was.
		if(((openTabs!=null)&&(openTabs.getTabs(Boolean.valueOf(false), this)!=null))&&(openTabs.getTabs(Boolean.valueOf(false), this).size()>0)){
			displayedTabs.clear();
			String searchName=lastName.getText().toString().toLowerCase();
			String searchType=cardType.getText().toString().toLowerCase();
			Logger.debug("Search Name :"+searchName+", "+"Search Type :"+searchType);
			if(searchName!=null||searchType!=null){
				BestRingTab brTab=null;
				boolean done=false;
				int i=0;
				// A tab is kept when its lowercased ID contains the name text and, if type text
				// was entered, its card data's card type also contains it; with only type text,
				// just the type is matched. Tabs without card data never match a type search.
				// Searching "smi" with no type keeps every tab whose ID contains "smi".
				while(!done){
					brTab=openTabs.getTabs(Boolean.valueOf(false), this).get(i);
					
					if(brTab!=null){
						String tabName=brTab.getTabID().toLowerCase();
						if(searchName.length()>0){
							if(tabName.indexOf(searchName)>-1){
								if(searchType.length()>0){
									if(brTab.getEpd()!=null){
										if(brTab.getEpd().getCardType().toLowerCase().contains(searchType)){
											displayedTabs.add(i);
										}
									}
								}
								else{
									displayedTabs.add(i);
								}
							}
						}
						else if(searchName.length()==0&&searchType.length()>0){
							if(brTab.getEpd()!=null){
								if(brTab.getEpd().getCardType().toLowerCase().contains(searchType)){
									displayedTabs.add(i);
								}
							}
						}
					}
					i++;
					if(i>=openTabs.getTabs(Boolean.valueOf(false), this).size()){done=true;}
				}

				listView.removeAllViewsInLayout(); 				
				// With both fields empty no tab matches, so the list is emptied rather than
				// filled; the show-all button brings every tab back. Selection flags are not reset
				// by a search.
				if(displayedTabs.size()>0){
					otliAdapter=new OpenBestRingTabsListItemAdapter(TabHomeActivity.this,R.layout.opentabs_gridlistitem,displayedTabs,
							openTabs);
					listView.setAdapter(otliAdapter);}
				else{
					listView.setAdapter(null);
				}
			}
		}  
	}
	
	private int numberOfSelectedTabs(){
		int num=0;

		// Null flags are skipped; after updateTabList there is one flag per tab.
		for(Boolean selBool:selectedTabs){
			if(selBool!=null){
				if(selBool.booleanValue()){num++;}
			}
		}
		Logger.debug("Number of Selected Tabs :"+num);
		return num;
	}
	
	/**
	 * Returns the last selected tab index, or 0 when none is selected, so a 0 cannot tell "tab 0"
	 * from "none".
	 */
	private int indexOfSelectedTab(){
		int index=0;

		int i=0;
		for(Boolean selBool:selectedTabs){
			if(selBool!=null){
				if(selBool.booleanValue()){index=i;}
			}
			i++;
		}
		Logger.debug("Index of Selected Tab :"+index);
		return index;
	}
	
	private void updateTabList(){
		// The list view is looked up again and its listener reattached before a new adapter is
		// set.
		listView.removeAllViewsInLayout();
		listView=null;
		listView=(ListView) findViewById(R.id.BestRingTabList); // list view  
		listView.setItemsCanFocus(true);
		listView.setEnabled(true);
		listView.setOnItemClickListener(this);
		selectedBRTab=null;
		
		if(otliAdapter!=null) otliAdapter.clear();
		otliAdapter=null;
	
		// brList is reassigned here from openTabs with the false flag, whatever the caller stored
		// in it just before.
		brList=openTabs.getTabs(Boolean.valueOf(false), this);
		if(brList!=null&&brList.size()>0){
			// With tabs present, displayedTabs becomes 0..n-1 and every selection flag false; with
			// none, both lists keep their old contents and the view gets no adapter.
			displayedTabs.clear();
			selectedTabs.clear();
			int brSize=brList.size();
			for(int i=0;i<brSize;i++){
				displayedTabs.add(i);
				selectedTabs.add(false);
			}
			otliAdapter=new OpenBestRingTabsListItemAdapter(TabHomeActivity.this,R.layout.opentabs_gridlistitem,displayedTabs,
					openTabs);
			// Multi-selection is switched on here so that several rows can be picked for a merge.
			otliAdapter.allowMultipleSelection(true);
			listView.setAdapter(otliAdapter);
		}
		 // The buttons go back to the no-selection state that onItemClick sets when the count is
		 // 0.
		 createTabButton.setEnabled(true);
		 closeTabButton.setEnabled(false);
		 mergeTabButton.setEnabled(false);
		 mergeTabButton.setTextColor(getResources().getColor(R.color.FFF));
		 compTabButton.setEnabled(false);
		 spillTabButton.setEnabled(false);
		 voidTabButton.setEnabled(false);
		 addToTabButton.setEnabled(false);
		 addToTabButton.setTextColor(getResources().getColor(R.color.FFF));
		 discountTabButton.setEnabled(false);
		 deleteTabButton.setEnabled(false);
		 deleteTabButton.setTextColor(getResources().getColor(R.color.FFF));
		 walkedTabButton.setEnabled(false);
	}
	
	/**
	 * Builds the transaction for a cloud tab finished by comp, spill or void; it is non-cash and
	 * carries no transaction type, tab status, tax or event settings, unlike
	 * convertToBestRingTransaction.
	 */
	private BestRingTransaction createTransFromTab(BestRingTab brTab){
		
		  BestRingTransaction brt=new BestRingTransaction();
		  brt.setClientCode(loginInfo.getClientCode());
		  brt.setClientName(loginInfo.getClientName());
		  brt.setClerkID(loginInfo.getClerkID());
		  brt.setEpd(brTab.getEpd()); // set it to the card data object	
		  if(brTab.isManuallyCreated()) brt.setTabName(brTab.getTabName());
		  brt.setCash(false); // have to do this to make the dervied class math work
		  brt.setEmployeeDiscountPercentage(mClientProducts.getEmployeeDiscountPercentage());
		  brt.addSummarizedItems(brTab.getItems()); // add the stocked items as already summarized items
		  brt.setRealTimeMode(brTab.getRealTimeMode()); // toXMLString needs it
		  brt.setTab(true);
		  DeviceInfo devInfo=new DeviceInfo(this); // add device info to the transaction
		  brt.setDeviceInfo(devInfo);
		  // The ID joins client code, device serial number and the creation time in milliseconds
		  // with hyphens, for example "C1-S9-5000".
		  brt.setTransactionID(loginInfo.getClientCode()+"-"+devInfo.getSerialNumber()+"-"+brt.getTransactionOccuranceTimeStamp().getTime());
		  brt.setBatteryLevel(GeneralUtilities.getBatteryLevel(TabHomeActivity.this));
		  return brt;
	}
	
	/**
	 * The processing response is ignored, and removing and wiping the tab does not wait for it.
	 */
	private void logZeroTransaction(BestRingTab brTab){
		
		  BestRingTransaction brt=convertToBestRingTransaction(brTab); // converts to BRT
		  
		  // Log the transaction
		 mTransactionManager.processTransaction(TabHomeActivity.this, brt).subscribe(
					new Action1<TransactionManager.TransactionResponse>() {
						@Override
						public void call(TransactionManager.TransactionResponse response) { }
				    });
		  
		  // get rid of the open tab and its associated resources from both the storage and currently in memory copy
		  openTabs.removeFromTabs(brTab);
		  brTab.wipeout(this); // deletes from the file
	}
	

	private BestRingTransaction convertToBestRingTransaction(BestRingTab brTab){
		
		BestRingTransaction brt=new BestRingTransaction();
		
		brt.setClientCode(loginInfo.getClientCode());
		brt.setClientName(loginInfo.getClientName());
		brt.setClerkID(loginInfo.getClerkID());
		brt.setEpd(brTab.getEpd()); // set it to the card data object
		// Tabs created by name are logged as CASH with their name, card tabs as AUTH_CAPTURE.
		if(brTab.isManuallyCreated()){
			brt.setTabName(brTab.getTabName());
			brt.setTransactionType("CASH");
		}
		else{
			brt.setTransactionType("AUTH_CAPTURE");
		}
		brt.setTabStatus(brTab.getStatusString()); // sets the status
		// Cash is set true here for every tab; the delete path sets it false again for card tabs.
		brt.setCash(true); // have to do this to make the dervied class math work

			
		brt.setEmployeeDiscountPercentage(mClientProducts.getEmployeeDiscountPercentage());
		brt.addSummarizedItems(brTab.getItems()); // add the stocked items as already summarized items
		brt.setRealTimeMode(brTab.getRealTimeMode());
		brt.setEventName(mClientProducts.getEventName());
		brt.setTab(true);
		// Walked tabs keep their tips; all others lose them and have their total recalculated, so
		// a comped tab is logged without tips.
		if(brTab.isWalked()){
			brt.setWalkedTab(true); 
		}
		else{
			brt.removeTips();
			brt.recalculateTotal();
		}
		DeviceInfo devInfo=new DeviceInfo(this); // add device info to the transaction
		brt.setDeviceInfo(devInfo);
		brt.setTaxInclusive(mClientProducts.isTaxPercentageEnabled());
		brt.setInclusiveTaxRate(mClientProducts.getTaxPercentage());
		// A tab whose real-time card was declined keeps the ID stored on the tab, so the log entry
		// carries that ID instead of a new one.
		if(brTab.isRealTimeTabDeclined()){
			brt.setTransactionID(brTab.getBRTId());
			brt.setRealTimeTabDeclined(true);
		}
		else brt.setTransactionID(loginInfo.getClientCode()+"-"+devInfo.getSerialNumber()+"-"+brt.getTransactionOccuranceTimeStamp().getTime());
		brt.setBatteryLevel(GeneralUtilities.getBatteryLevel(TabHomeActivity.this));
		
		return brt;
	}
	
	/**
	 * Shown both for a local name clash and for a DUPLICATE reply to a cloud create; its OK button
	 * only closes it.
	 */
	private void tabAlreadyExistsPopup(){
		new AlertDialog.Builder(this)
		  .setTitle("A Tab With This Name Already Exists")
		  .setMessage("Please Enter Another Name")
		  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int which) { }})
		  .create().show();
	}

	private BestRingTab createNewTab(EncryptedPaymentData epd){
	     BestRingTab brTab=null;
	     
		 // With an empty cart no tab is created and null is returned, so in local mode a swipe
		 // with nothing to sell does nothing.
		 if(!ShoppingCart.getInstance().isEmpty()){ // there is a shopping cart already and we want to add the items to the tab.
		    	brTab=new BestRingTab(epd,TabHomeActivity.this,Boolean.valueOf(true),mClientProducts);
		    	brTab.addCart(TabHomeActivity.this); // sets the shopping cart reference data on the tab
		    	openTabs.addToTabs(brTab);
		    	exitTabHome();							
		 }
		 return brTab;
	}
	
	private void postCloudTabAction(final CloudTabCommandAndData commandAndData) {

		// The request body is the serialized ctcad field, and every caller passes that same field,
		// so it matches commandAndData. The request runs on the AsyncTask thread pool and its
		// result is delivered on the main thread, so the handlers can touch views.
		mCloudTabsActionSubscription = mApi
                .postCloudTabAction(ctcad.toXMLString())
                .subscribeOn(
                        Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {

						// Any reply closes the create progress dialog.
						if (createTabDialog != null) createTabDialog.dismiss();
                    	createTabDialog=null;
                    	
                    	// The body is read as raw bytes and parsed; the command echoed in the
                    	// reply, not the one sent, picks the branch below.
                    	CloudTabActionResponse ctar=new CloudTabActionResponse(new String(((retrofit.mime.TypedByteArray) response.getBody()).getBytes()));
                    	// For create, a DUPLICATE status undoes the local add and a CREATED status
                    	// finishes the screen; any other status leaves the new tab in the list.
                    	if(ctar.getCommand().compareTo("create")==0){ // NEED TO check the status string to see if we did receive a properly created tab
                    		String statusString=ctar.getStatusString();
                    		if(statusString.contains("DUPLICATE")){
                    			// The tab added last for this request is not on the server, so it
                    			// leaves the list again.
                    			ArrayList<BestRingTab> tabs=openTabs.getTabs(Boolean.valueOf(false),TabHomeActivity.this);
                    			openTabs.removeFromTabs(tabs.get(tabs.size()-1));
                    			tabAlreadyExistsPopup();
                    		}
                    		else if(statusString.contains("CREATED")){
                    			if(newTabDialog!=null) newTabDialog.dismiss();
                    			exitTabHome();
                    		}
                    	}
                    	else if(ctar.getCommand().compareTo("add")==0) exitTabHome();
                    	else if(ctar.getCommand().compareTo("delete")==0||ctar.getCommand().compareTo("tabdiscount")==0||
                    			ctar.getCommand().compareTo("merge")==0||ctar.getCommand().compareTo("gettabs")==0){
                        	// These commands return the full tab list as XML, which replaces
                        	// openTabs' contents and clears all selections.
                        	brList=openTabs.getTabs(ctar.getResponse(),TabHomeActivity.this); // rebuild the tabs from the returned xml
                        	updateTabList(); // update the displayed tab list
                    	}
                    	//if it is a completion operation save the tab and create a new route and command it to be processed
                    	else if(ctar.getCommand().compareTo("tabcomp")==0||ctar.getCommand().compareTo("tabspill")==0||ctar.getCommand().compareTo("tabvoid")==0){
                    		// Comp, spill and void go on with a process command that carries a
                    		// transaction built from the finished tab; the process reply then
                    		// triggers close.
                    		String compedTabXML=ctar.getResponse(); // this should be the 'dead' comped tab xml
                    		BestRingTab brTab=new BestRingTab(compedTabXML,TabHomeActivity.this); // convert the tab props
                    		
                    		BestRingTransaction brt=createTransFromTab(brTab);
                    		ctcad=new CloudTabCommandAndData();
                    		ctcad.setTabID(brTab.getTabID());
                    		ctcad.setCommand("process");
                    		ctcad.setClientTable(brTab.getClientTable());
                    		ctcad.setClerkCode(brTab.getClerkCode());
                    		ctcad.setClientCode(brTab.getClientCode());
                        	if(brt!=null) ctcad.setBrTransaction(brt);
                    		// Chained call: it replaces mCloudTabsActionSubscription, so a later
                    		// cancel stops only this request.
                    		postCloudTabAction(ctcad);
                    	}

                    	else if(ctar.getCommand().compareTo("islocked")==0){
                    		// Goes on to payment whatever lock state the server reports, first
                    		// fetching the tab's content (items, coupon and card) that the server keeps.
                    		BestRingTab brTab=openTabs.getTabs(Boolean.valueOf(false),TabHomeActivity.this).get(selectedTabIndex);
                    		ctcad=new CloudTabCommandAndData();
                    		ctcad.setTabID(brTab.getTabID());
                    		ctcad.setCommand("getcontent");
                    		ctcad.setClientTable(brTab.getClientTable());
                    		ctcad.setClerkCode(brTab.getClerkCode());
                    		ctcad.setClientCode(brTab.getClientCode());
                    		postCloudTabAction(ctcad);
                    	}
                    	else if(ctar.getCommand().compareTo("getcontent")==0){
                    		Intent i=new Intent(TabHomeActivity.this,TabPaymentActivity.class);
                			i.putExtra("tabindex", selectedTabIndex);
                			// Besides its index, the payment screen gets the tab's full XML from
                			// the server.
                			i.putExtra("tabxml", ctar.getResponse()); // the whole tab
                			TabHomeActivity.this.startActivityForResult(i, 1);
                    	}
                    	else if(ctar.getCommand().compareTo("process")==0){ // processed tabs get closed on the server and removed locally
                    	
                    		// A process reply closes the tab on the server and drops it locally,
                    		// using selectedBRTab from the original selection; the close reply
                    		// then rebuilds the list.
                    		ctcad=new CloudTabCommandAndData();
                    		ctcad.setTabID(selectedBRTab.getTabID());
                    		ctcad.setCommand("close");
                    		ctcad.setClientTable(selectedBRTab.getClientTable());
                    		ctcad.setClerkCode(selectedBRTab.getClerkCode());
                    		ctcad.setClientCode(selectedBRTab.getClientCode());
                    		postCloudTabAction(ctcad);
                    		// The local copy is removed and wiped right after close is posted,
                    		// without waiting for the close reply.
                    		openTabs.removeFromTabs(selectedBRTab);
                    		selectedBRTab.wipeout(TabHomeActivity.this); // deletes from the file
                    		selectedBRTab=null;
                    	}
                    	else if(ctar.getCommand().compareTo("close")==0){
                        	brList=openTabs.getTabs(ctar.getResponse(),TabHomeActivity.this); // rebuild the tabs from the returned xml
                        	updateTabList(); // update the displayed tab list
                    	}

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        //Error
                        if (throwable instanceof RetrofitError) {
                            RetrofitError error = ((RetrofitError) throwable);
                            if(error.getResponse() != null && error.getResponse().getBody() != null)
                                new AlertDialog.Builder(TabHomeActivity.this)
                                        .setTitle(getString(R.string.cloud_tab_command, commandAndData.getCommand()))
                                        .setMessage(String.format("%d : %s", error.getResponse().getStatus(), new String(((retrofit.mime.TypedByteArray) error.getResponse().getBody()).getBytes())))
                                        .setPositiveButton(android.R.string.ok, null).create().show();
                        }
                        else
                            Logger.errorNotify(throwable);
                    }
                });
		// Kept in the composite so that onDestroy can cancel every request still pending, chained
		// ones included.
		mCloudTabsSubscriptions.add(mCloudTabsActionSubscription);
    }

}
