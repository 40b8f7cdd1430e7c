/*
 * Runs the point-of-sale menu screen. onCreate injects dependencies, loads the client's product
 * catalogue from an XML file named after the client, and starts background services. onResume
 * builds the category and product grid adapters once and sends product taps either to the shared
 * ShoppingCart or to a custom-item dialog. The activity follows cart changes to update the pay
 * button, follows bus events for the batched-transaction count only while resumed, and reads the
 * tab count from local tabs or from an asynchronous cloud API call. Exiting through the confirm
 * dialog runs voidMenu, which wipes the catalogue, cart and open tabs and cancels service alarms.
 */
package com.garbevia.bestring.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.CategoryAdapter;
import com.garbevia.bestring.adapters.ProductAdapter;
import com.garbevia.bestring.api.BestRingApi;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.CloudTabActionResponse;
import com.garbevia.bestring.datamodel.CloudTabCommandAndData;
import com.garbevia.bestring.datamodel.DeviceNFCReader;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
import com.garbevia.bestring.datamodel.OpenTabs;
import com.garbevia.bestring.datamodel.ProductCategory;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.holdr.Holdr_ActivityMenu;
import com.garbevia.bestring.holdr.Holdr_GridItemProductButton;
import com.garbevia.bestring.holdr.Holdr_ViewCategoryButton;
import com.garbevia.bestring.interfaces.ConnectionListener;
import com.garbevia.bestring.interfaces.CustomProductDetailsDialogListener;
import com.garbevia.bestring.interfaces.ShoppingCartListener;
import com.garbevia.bestring.services.CCDataUpdateService;
import com.garbevia.bestring.services.DeclinedCardListService;
import com.garbevia.bestring.services.RFIDTagListService;
import com.garbevia.bestring.transaction.QueueSizeEvent;
import com.garbevia.bestring.transaction.TransactionManager;
import com.garbevia.bestring.userinterface.CustomProductDetailsDialog;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.bestring.utilities.RFIDUtilities;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;

import javax.inject.Inject;

import retrofit.client.Response;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ProductMenuActivity extends BestRingActivity implements ShoppingCartListener, ConnectionListener,
                                                                     Holdr_ViewCategoryButton.Listener, Holdr_ActivityMenu.Listener
{
   /**
    * These are filled by ProductMenuActivity$$InjectAdapter when BestRingApp.inject runs in
    * onCreate, and are null before that call.
    */
   @Inject Bus              mBus;
   @Inject TransactionManager mTransactionManager;
   @Inject BestRingApi        mApi;
   @Inject ClientProducts     mClientProducts;
   @Inject OpenBestRingTabs   openBestRingTabs;
   @Inject LoginInfo          loginInfo;

   /**
    * View holder over the activity_menu layout; its button callbacks (settings, client list,
    * clear, tab home, pay) arrive in this activity.
    */
   Holdr_ActivityMenu mHoldr;

   private CategoryAdapter mCategoryAdapter;
   private ProductAdapter mProductAdapter;
   /**
    * Set to the first category once the catalogue loads, and to whichever category row is tapped.
    */
   private ProductCategory mSelectedCategory;

   /**
    * Holds the cart singleton taken in onCreate. The same cart is passed to ProductAdapter, and
    * voidMenu and the clear button empty it.
    */
   private ShoppingCart shoppingCart = null;
   private CloudTabCommandAndData ctcad=null;
   /**
    * Holds only the most recent cloud tab count request.
    */
   private Subscription mCloudTabsCountSubscription;

   public ProductMenuActivity(){
   }

   @Override public void onCreate(Bundle savedInstanceState)
   {
      // Injection must finish before buildMenu, because buildMenu and the service checks below
      // read loginInfo and mClientProducts.
      super.onCreate(savedInstanceState);
      ((BestRingApp) getApplication()).inject(this);

      // initialize UI
      setContentView(R.layout.activity_menu);

      mHoldr = new Holdr_ActivityMenu(findViewById(android.R.id.content));
      mHoldr.setListener(this);

      // Registering as a listener makes cartModified keep the pay button text and enabled state in
      // step with the cart.
      shoppingCart = shoppingCart.getInstance();
      shoppingCart.addListener(this);

      Logger.debug(loginInfo.getClientName());
      Logger.debug(loginInfo.getClerkID());

      // Creates the transactions directory in app-private storage. mkdir just returns false when
      // the directory already exists.
      File transFilesDir = this.getFileStreamPath("transactions");
      transFilesDir.mkdir();

      // buildMenu returns false only after it has finished the activity on a parse error, so the
      // services start only when the catalogue loaded.
      if (buildMenu())
      {
         // This takes the first category, so an empty category list would throw
         // IndexOutOfBoundsException here.
         mSelectedCategory = mClientProducts.getCategories().get(0);

         if (mClientProducts.isRFIDEnabled()) startService(new Intent(this, RFIDTagListService.class));

         //yes, i know..we always do this regardless of mode
         startService(new Intent(this, DeclinedCardListService.class));
         startService(new Intent(this, CCDataUpdateService.class));
      }
   }

   @Override public void onResume()
   {
      super.onResume();
      // The bus is registered only between onResume and onPause, so onQueueSizeChanged never
      // updates a paused screen.
      mBus.register(this);

      if (mProductAdapter == null) // adapters are only built once; later resumes just refresh
      {
         mCategoryAdapter = new CategoryAdapter(this, R.layout.view_category_button, mClientProducts.getCategories(), this);
         // The grid always starts on page 0 of the first category, whatever mSelectedCategory
         // holds.
         mProductAdapter = new ProductAdapter(this,
              R.layout.view_product_button,
              pageItems(mClientProducts.getCategories().get(0), 0),
              shoppingCart);

         mHoldr.categoryList.setAdapter(mCategoryAdapter);
         mHoldr.productList.setAdapter(mProductAdapter);

         mHoldr.categoryList.setOnItemClickListener(
              new AdapterView.OnItemClickListener()
              {
                 @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                 {
                    // A tapped category shows its page 0, not the page its own pager last moved
                    // to.
                    mSelectedCategory = mClientProducts.getCategories().get(position);

                    mProductAdapter.clear();
                    mProductAdapter.addAll(pageItems(mSelectedCategory, 0));
                 }
              });

         mHoldr.productList.setOnItemClickListener(
              new AdapterView.OnItemClickListener()
              {
                 @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                 {
                    final ProductItem product = mProductAdapter.getItem(position);
                    // Wrapping the tapped cell gives direct access to its button, so the quantity
                    // badge updates without reloading the adapter.
                    Holdr_GridItemProductButton holdr = new Holdr_GridItemProductButton(view);

                    // SKUs up to 99910000 are custom items that need their details entered first
                    if ( product.getSKU()<=99910000 ) {
                       // The dialog gets the type, tax rate and SKU. Its listener adds the
                       // finished item to the cart on confirm. For example, SKU 99910000 opens the
                       // dialog, while 99910001 goes straight into the cart.
                       CustomProductDetailsDialog cpdd = new CustomProductDetailsDialog(
                            ProductMenuActivity.this,
                            product.getType(),
                            product.getTaxRate(),product.getSKU());
                       cpdd.setListener(getCustomProductDetailsDialogListener(cpdd));
                       cpdd.show();
                    }
                   else {
                       shoppingCart.addToCart(product, true);
                       holdr.productButton.increaseQuantity();
                    }
                 }
              });
      }
      else
      {
         // Later resumes only redraw, so quantities changed while another screen was in front are
         // shown.
         mProductAdapter.notifyDataSetChanged();
      }

      // Without cloud tabs, local tabs are reloaded and counted at once. With cloud tabs, the
      // count arrives later from getCloudTabCount.
      if(mClientProducts.areTabsAllowed()) {
         if (mClientProducts.cloudTabsAllowed() == false) {
            openBestRingTabs.getTabs(true, ProductMenuActivity.this);
            String tabText = "# TABS :" + openBestRingTabs.getOpenTabCount();
            mHoldr.tabHomeButton.setText(tabText);
         } else {
            getCloudTabCount();
         }
      }

      // This seeds the batched count from the queue; later changes arrive through
      // onQueueSizeChanged.
      mHoldr.batchedTextView.setText( getString(R.string.batched_transactions,mTransactionManager.getQueueSize()) );
   }

   @Override protected void onPause()
   {
      super.onPause();
      mBus.unregister(this);
      // NFC foreground dispatch is stopped only when RFID is enabled for the client and the
      // internal reader is in use.
      if (mClientProducts.isRFIDEnabled() && RFIDUtilities.isInternalRFIDEnabled())
      {
         DeviceNFCReader.stopForegroundDispatch(this, NfcAdapter.getDefaultAdapter(this));
      }
   }

   @Override public void onBackPressed() {
      // Back asks for confirmation first. Only "yes" wipes the session through voidMenu and
      // finishes; "no" leaves everything as it was.
      new AlertDialog.Builder(this)
           .setTitle("Really Exit ?")
           .setMessage("Are you sure you want to exit ?")
           .setNegativeButton(android.R.string.no, null)
           .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

              public void onClick(DialogInterface dialog, int which) {
                 voidMenu();
                 ProductMenuActivity.this.finish();
              }
           }).create().show();
   }

   @Override public void onDestroy() {
      super.onDestroy();
      // Unsubscribing drops a cloud tab count reply that arrives after the activity is destroyed.
      // Only the latest subscription is kept; getCloudTabCount unsubscribes the one before it.
      if (mCloudTabsCountSubscription != null) {
         mCloudTabsCountSubscription.unsubscribe();
      }
   }

   @Subscribe public void onQueueSizeChanged(QueueSizeEvent event) {
      // Otto calls this for each QueueSizeEvent posted while the activity is registered between
      // onResume and onPause.
      mHoldr.batchedTextView.setText("# Batched Trans: " + event.size);
   }

   //Holdr_ActivityMenuListener
   @Override
   public void onSettingsButtonClick(Button settingsButton) {
      // Open the Settings View
      Intent i = new Intent(this, SettingsActivity.class);
      startActivity(i);
   }

   @Override
   public void onClientListButtonClick(Button clientListButton) {
      // Kill the activity
      new AlertDialog.Builder(this)
           .setTitle("Really Exit ?")
           .setMessage("Are you sure you want to exit ?")
           .setNegativeButton(android.R.string.no, null)
           .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                 // Same exit path as the back button: wipe the session, then finish.
                 voidMenu();
                 ProductMenuActivity.this.finish();
              }
           }).create().show();
   }

   @Override
   public void onClearButtonClick(Button clearButton) {
      // empty the shopping cart and refresh the product list
      shoppingCart.emptyCart();
      // Redrawing resets the per-product quantity badges after the cart is emptied.
      mProductAdapter.notifyDataSetChanged();
   }

   @Override
   public void onTabHomeButtonClick(Button tabHomeButton) {
      // Open the TabHome Panel
      Intent i = new Intent(this, TabHomeActivity.class);
      startActivity(i);
   }

   @Override
   public void onPayButtonClick(Button payButton) {
      // Open the PaymentActivity View
      Intent i = new Intent(this, PaymentActivity.class);
      startActivity(i);
   }

   /** A copy of a page's items; a category with no pages and a page with no items give none. */
   private ArrayList<ProductItem> pageItems(ProductCategory category, int page) {
      // Copying the list means the adapter's clear and addAll never change the category's own item
      // list. A page index past the end of the page list throws.
      if (category.getPages() == null || category.getPages().get(page).getItems() == null) {
         return new ArrayList<>();
      }
      return new ArrayList<>(category.getPages().get(page).getItems());
   }

   // ViewCategoryButtonListener
   @Override public void onCategoryPageBackClick(FrameLayout categoryPageBack)
   {
      ProductCategory category = (ProductCategory) categoryPageBack.getTag(); // retrieve the category from the View's Tag
      // previousPage and nextPage move the category's own current page; the grid then shows that
      // page's items.
      category.previousPage();

      mProductAdapter.clear();
      mProductAdapter.addAll(pageItems(category, category.getCurrentPage()));

      // needed so the adapter knows to update
      mCategoryAdapter.notifyDataSetChanged();
   }

   @Override public void onCategoryPageNextClick(FrameLayout categoryPageNext)
   {
      ProductCategory category = (ProductCategory) categoryPageNext.getTag(); // retrieve the category from the View's Tag
      category.nextPage();

      mProductAdapter.clear();
      mProductAdapter.addAll(pageItems(category, category.getCurrentPage()));

      // needed so the adapter knows to update
      mCategoryAdapter.notifyDataSetChanged();
   }

   //ShoppingCartListener
   @Override public void cartModified()
   {//this updates the amount with the current total
      // An empty cart disables the pay button. A non-empty cart enables it and moves focus to it.
      mHoldr.payButton.setText(shoppingCart.getPayButtonSummary(this));

      if (shoppingCart.isEmpty()) mHoldr.payButton.setEnabled(false);
      else
      {
         mHoldr.payButton.setEnabled(true);
         mHoldr.payButton.requestFocus();
      }
   }


   //ConnectionListener
   @Override public void connectionStatus(int status)
   {
      //noinspection StatementWithEmptyBody
      if (status == 3) { }
      else if ((status & 1)==1) {
         // Reached for any odd status except 3, such as 1 or 5. Status 0 gives the wifi alert
         // below, and other even values such as 2 show nothing.
         GeneralUtilities.showOKAlert(this,
              "INTERNET CONNECTION DOWN",
              "NETWORK ERROR");
      }
      else if ( status == 0)
      {
         GeneralUtilities.showOKAlert(this, "WIFI CONNECTION DOWN", "NETWORK ERROR");
      }
   }

   //----------- Private Methods

   private boolean buildMenu()
   {
      boolean result = false;
      // For example, a client named "Main Bar" reads the file "main_bar.xml" from app-private
      // storage.
      String ctFileName = loginInfo.getClientName().toLowerCase().replaceAll(" ", "_") + ".xml";

      File localFile = this.getFileStreamPath(ctFileName);
      localFile.exists();
      try
      {
         // parse the client product file if it is not loaded yet
         if(mClientProducts.getTableName()==null) {
            // The catalogue is parsed only while it has no table name, so a loaded catalogue is
            // not parsed again.
            mClientProducts.parseFromXMLFile(this, ctFileName);
         }
      }
      catch (Exception e)
      {
         // On any parse failure, the exception class name goes back to the caller as the
         // "exception" extra with RESULT_CANCELED. The session is then wiped and the activity
         // finishes.
         Logger.errorNotify(e);

         Intent i = new Intent().putExtra("exception", e.getClass().toString());
         setResult(Activity.RESULT_CANCELED, i);

         voidMenu();
         this.finish();

         return (result);
      }

      if (mClientProducts.areTabsAllowed() == false) {
         mHoldr.tabHomeButton.setVisibility(View.GONE);
      }

      String realTimeValue;
      // The client name is replaced by the catalogue's own name, so the header below shows that
      // name.
      loginInfo.setClientName(mClientProducts.getName());
      String realTimeStatus = mClientProducts.getRealTimeMode().name();

      // ON maps to "Real Time", OFF to "Batch", and any other mode to "Auto".
      if (realTimeStatus.equals("ON")) {
         realTimeValue = "Real Time";
      } else if (realTimeStatus.equals("OFF")) {
         realTimeValue = "Batch";
      } else {
         realTimeValue = "Auto";
      }

      // update UI text info
      mHoldr.realTimeIndicator.setText(realTimeValue);

      String name = loginInfo.getClientName() + " - " + loginInfo.getClerkID();

      mHoldr.clientText.setText(name);

      // now resize the text for width & height challenged locations
      float tSize =GeneralUtilities.getFittingTextSize(this, name, 690f, 10f, 30f);
      mHoldr.clientText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tSize);

      // Setup the Pay Button properly
      cartModified();

      result = true;

      return (result);
   }

   private void voidMenu()
   {
      // The null checks let voidMenu run even when injection or cart setup never happened.
      if (mClientProducts != null) mClientProducts.wipeout();
      if (shoppingCart != null) shoppingCart.emptyCart();
      OpenTabs.getInstance().removeAll();

      //destroy alarms
      AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
      // PendingIntent matching ignores extras, so each cancel clears that service's alarm
      // registered with request code 0 and an equal intent.
      am.cancel(PendingIntent.getService(this, 0, new Intent(this, DeclinedCardListService.class), 0));
      am.cancel(PendingIntent.getService(this, 0, new Intent(this, RFIDTagListService.class), 0));
      am.cancel(PendingIntent.getService(this, 0, new Intent(this, CCDataUpdateService.class), 0));
   }

   /**
    * Builds a "getcount" command from the login info and posts it as XML. The request runs on the
    * AsyncTask thread pool and its result is handled on the main thread.
    */
   private void getCloudTabCount(){
      ctcad = new CloudTabCommandAndData();
      ctcad.setCommand("getcount");
      ctcad.setClientTable(loginInfo.getClientName());
      ctcad.setClerkCode(loginInfo.getClerkID());
      ctcad.setClientCode(loginInfo.getClientCode());

      // Dropping the earlier request means a slower, older reply cannot overwrite a newer count.
      if (mCloudTabsCountSubscription != null) mCloudTabsCountSubscription.unsubscribe();
      mCloudTabsCountSubscription = mApi.postCloudTabAction(ctcad.toXMLString())
            .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<Response>() {
                          @Override
                          public void call(retrofit.client.Response response) {
                             // The body is read as a TypedByteArray and decoded with the platform
                             // default charset before being parsed into the count.
                             CloudTabActionResponse tabResponse = new CloudTabActionResponse(new String(((retrofit.mime.TypedByteArray) response.getBody()).getBytes()));
                             mHoldr.tabHomeButton.setText(getString(R.string.num_tabs, tabResponse.getResponse() ));
                          }
                       },new Action1<Throwable> (){
                          @Override
                          public void call(Throwable throwable) {
                             // On failure only a toast is shown, and the tab button keeps its
                             // previous text.
                             Toast.makeText(ProductMenuActivity.this, "Problem fetching cloud tabs count",Toast.LENGTH_SHORT).show();
                          }
                       });
   }

   //Custom Product dialog
   private CustomProductDetailsDialogListener getCustomProductDetailsDialogListener(final CustomProductDetailsDialog cpdd) {
      return new CustomProductDetailsDialogListener() {

         // The custom item gets the entered price as both its regular and sale price, and the SKU
         // the dialog passes back.
         public void cpddPositiveButtonClicked(String productItemName, double productItemPrice, String itemType, double tax, long sku) {
            ProductItem customPI = new ProductItem();
            customPI.setDescription(productItemName);
            customPI.setRegularPrice(productItemPrice);
            customPI.setSalePrice(productItemPrice);
            customPI.setType(itemType);
            customPI.setTaxRate(tax);
            customPI.setSKU(sku);

            // add the new custom item to the cart
            shoppingCart.addToCart(customPI, true);
            // The dialog is dismissed only after the item is in the cart.
            cpdd.dismiss();
         }

         public void cpddNegativeButtonClicked() {
         }

      };
   }
}
