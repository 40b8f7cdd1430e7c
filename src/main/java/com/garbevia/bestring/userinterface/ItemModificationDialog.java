/*
 * Lets the user change how many of one product item sit in either the shopping cart singleton or a
 * tab, and apply a comp, spill, discount or void modifier once a code is typed. setupDialog wires
 * the views and reads the current count from whichever container is in use: the tab when barTab is
 * set, otherwise the cart. The zoom controls move quantityChange, and onKey turns adminMode on
 * when the typed text matches the modify code. On the modify button, onClick checks any coupon
 * against the container total. performSelectedAction then either swaps items for modified copies
 * or adds or removes copies, writing local tabs to disk after each change.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.Coupon;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.utilities.GeneralUtilities;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ItemModificationDialog extends Dialog implements View.OnClickListener, View.OnKeyListener{
	private ProductItem pItem = null;
	private Button cancelButton = null;
	private Button modifyButton = null;
	private RadioButton compRB = null;
	private RadioButton spillRB = null;
	private RadioButton discountRB = null;
	private RadioButton voidRB = null;
	private RadioGroup modifierGroup = null;
	private ZoomControls quantityControls = null;
	private TextView  itemCount = null;
	private EditText adminCodeEntry = null;
	private ShoppingCart shoppingCart = null;
	private BestRingTab barTab = null;
	private ClientProducts clientProducts = null;
	
	/**
	 * Copied from the item at construction; a tip never gets its modifier buttons unlocked in
	 * onKey.
	 */
	private boolean isTip=false;
	/**
	 * Set only by onKey. While true, quantityChange counts items to modify minus one rather than a
	 * signed change to the count.
	 */
	private boolean adminMode = false;
	/**
	 * Holds -1 until setupDialog reads the real count from the cart or the tab.
	 */
	private int itemQuantity = -1;
	/**
	 * In normal mode this is a signed change from itemQuantity, for example -2 for two removals.
	 * In admin mode 0 means one item, 1 means two, and so on.
	 */
	private int quantityChange = 0;
	
	
	/**
	 * Tab variant: barTab is set, so every change goes to the tab. setupDialog must run last
	 * because it reads pItem, barTab and the cart.
	 */
	public ItemModificationDialog(Context cxt, ProductItem item, BestRingTab brTab, ClientProducts clientProducts) {
		super(cxt);
		pItem = item;
		barTab = brTab;
		this.isTip = pItem.isTip();
		this.shoppingCart = ShoppingCart.getInstance();
		this.clientProducts = clientProducts;
		setupDialog();
	}
	
	/**
	 * Cart variant: barTab stays null, so every branch below uses the ShoppingCart singleton.
	 */
	public ItemModificationDialog(Context cxt, ProductItem item, ClientProducts clientProducts) {
		super(cxt);
		pItem = item;
		this.isTip = pItem.isTip();
		this.shoppingCart = ShoppingCart.getInstance();
		this.clientProducts = clientProducts;
		setupDialog();
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.modCancelButton:	{ hideSoftKeyboard(); cancel(); break; }
		case R.id.modButton: { 
				// An empty string means no code was typed.
				String acString = adminCodeEntry.getText().toString();
				if(acString != null) {	
					//first check to make sure the tabs can afford the modification first
					Coupon coupon = null;
					if(barTab == null) {   // we're on the cart page
						coupon = shoppingCart.getCoupon();
					} else {
						coupon = barTab.getCoupon();
					}
					if(coupon != null) {
						boolean qcOnly = false;
						// No code typed means this click is a plain quantity change.
						if(acString.equals("")) {
							qcOnly = true;
						} else {    // test for the codes and modify the tab as needed
							qcOnly = false;
						}
						double total = 0;
						if(barTab == null) {  // if we're in the shopping cart
							total = shoppingCart.getTotal();
						} else {
							total = barTab.getTotal();
						}
						// Negative changes give their size, e.g. -3 gives 3. Otherwise the change
						// plus one is used, matching the admin count: 0 gives 1 and 2 gives 3.
						int quantity = 0;
						if(quantityChange < 0) {
							quantity = Math.abs(quantityChange);
						} else {
							quantity = Math.abs(quantityChange + 1);
						}
						// Adding items without a code cannot lower the total, so the coupon check
						// is skipped.
						if(qcOnly && quantityChange > 0) {
							performSelectedAction(acString);
						}else {
							// Example: total 10.00, sale price 4.00, quantity 3 gives 12.00, which
							// is more than the total, so the alert is shown and nothing changes.
							double salePrice = 0d;
							if(quantity == 0) {  // removing the item from the list on the pos
								salePrice = pItem.getSalePrice();      // just remove 1
							} else {   // we're modifying not removing taking more off
								salePrice = quantity * pItem.getSalePrice();  // if we take off more than 1 then subtract more from the subtotal
							}
							if(salePrice > total) {  // we're not able to apply the modifier because it would cancel out the coupon
								//show a cant perform action alert
								GeneralUtilities.getCannotPerformActionDialog(getContext()).show();
							}else {
								performSelectedAction(acString);
							}
						}
					} else {
						performSelectedAction(acString);
					}
				}
				// Runs after every modify click, including when the alert was shown, so the dialog
				// always closes.
				hideSoftKeyboard();
				dismiss();
				break;
		}
		}
	}
	
	/**
	 * Either matching code leads to the modifier branch. Any other text, including empty, leads to
	 * the add/remove branch. onKey sets adminMode only for the modify code, so the remove code
	 * reaches the single-item path below.
	 */
	private void performSelectedAction(String acString) {
		if( (acString.compareTo(clientProducts.getModifyCode()) == 0) 
				|| acString.compareTo(clientProducts.getRemoveCode()) == 0){
			// With no radio button checked, the default case leaves the container unchanged.
			int id = modifierGroup.getCheckedRadioButtonId();
			switch(id) {
			// The modifier goes on a copy while pItem itself is passed to the removal, so each
			// pass removes one entry matching pItem and adds one modified entry.
			case R.id.compRB: {
					if(!adminMode) {
						ProductItem pi = pItem.copy();
						pi.Comp();
						if(barTab == null) {
							shoppingCart.removeFromCart(pItem, true);
							shoppingCart.addToCart(pi, true);
						} else {
							barTab.removeItem(pItem, getContext());
							barTab.addItem(pi);
							if(barTab.isLocal()) {
								barTab.writeTabToDisk(getContext());
							}
						}	
					} else {
						// Runs quantityChange + 1 times: 0 modifies one item and 2 modifies three.
						// Each pass removes one and adds one, and a local tab is written after
						// each pass.
						for(int i=0; i<(quantityChange +1); i++) {
							ProductItem pi = pItem.copy();
							pi.Comp();
							if(barTab == null) {
								shoppingCart.removeFromCart(pItem, true);
								shoppingCart.addToCart(pi, true);
							} else {
								barTab.removeItem(pItem, getContext());
								barTab.addItem(pi);
								if(barTab.isLocal()) {
									barTab.writeTabToDisk(getContext());
								}
							}	
						}
					}
					break;
				}
			// Same remove-then-add pattern as the comp case, with Spill applied to the copy.
			case R.id.spillRB: {
					if(!adminMode) {
						ProductItem pi = pItem.copy();
						pi.Spill();
						if(barTab == null) {
							shoppingCart.removeFromCart(pItem, true);
							shoppingCart.addToCart(pi, true);
						} else {
							barTab.removeItem(pItem, getContext());
							barTab.addItem(pi);
							if(barTab.isLocal()) {
								barTab.writeTabToDisk(getContext());
							}
						}	
					} else {
						for(int i=0; i<(quantityChange +1); i++) {
							ProductItem pi = pItem.copy();
							pi.Spill();
							if(barTab == null) {
								shoppingCart.removeFromCart(pItem, true);
								shoppingCart.addToCart(pi, true);
							} else {
								barTab.removeItem(pItem, getContext());
								barTab.addItem(pi);
								if(barTab.isLocal()) {
									barTab.writeTabToDisk(getContext());
								}
							}	
						}
					}
					break;
				}
			// Same pattern again, with Discount applied to the copy.
			case R.id.discountRB: {
					if(!adminMode) {
						ProductItem pi = pItem.copy();
						pi.Discount();
						if(barTab == null) {
							shoppingCart.removeFromCart(pItem, true);
							shoppingCart.addToCart(pi, true);
						} else {
							barTab.removeItem(pItem, getContext());
							barTab.addItem(pi);
							if(barTab.isLocal()) {
								barTab.writeTabToDisk(getContext());
							}
						}	
					} else {
						for(int i=0; i<(quantityChange +1); i++) {
							ProductItem pi = pItem.copy();
							pi.Discount();
							if(barTab == null) {
								shoppingCart.removeFromCart(pItem, true);
								shoppingCart.addToCart(pi, true);
							} else {
								barTab.removeItem(pItem, getContext());
								barTab.addItem(pi);
								if(barTab.isLocal()) {
									barTab.writeTabToDisk(getContext());
								}
							}	
						}
					}
					break;
				}
			// Same pattern again, with Void applied to the copy.
			case R.id.voidRB: {
					if(!adminMode) {
						ProductItem pi = pItem.copy();
						pi.Void();
						if(barTab == null) {
							shoppingCart.removeFromCart(pItem, true);
							shoppingCart.addToCart(pi, true);
						} else {
							barTab.removeItem(pItem, getContext());
							barTab.addItem(pi);
							if(barTab.isLocal()) {
								barTab.writeTabToDisk(getContext());
							}
						}	
					} else {
						for(int i=0; i<(quantityChange +1); i++) {
							ProductItem pi = pItem.copy();
							pi.Void();
							if(barTab == null) {
								shoppingCart.removeFromCart(pItem, true);
								shoppingCart.addToCart(pi, true);
							} else {
								barTab.removeItem(pItem, getContext());
								barTab.addItem(pi);
								if(barTab.isLocal()) {
									barTab.writeTabToDisk(getContext());
								}
							}	
						}
					}
					break;
				}
			default:
				break;
			}
		} else {   // add or remove the item from the shopping cart or POS
			if(quantityChange < 0) {  // removing an item
				// Counts up from the negative change to zero, so -2 gives two removals.
				for(int i=quantityChange; i<0; i++) {
					if(barTab == null) {
						shoppingCart.removeFromCart(pItem, true);
					} else {
						barTab.removeItem(pItem, getContext());
						if(barTab.isLocal()) {
							barTab.writeTabToDisk(getContext());
						}
					}
				}
			} else {   // adding an item
				// Adds pItem itself quantityChange times, not copies; zero adds nothing.
				for(int i=0; i<quantityChange; i++) {
					if(barTab == null) {
						shoppingCart.addToCart(pItem, true);
					} else {
						barTab.addItem(pItem);
						if(barTab.isLocal()) {
							barTab.writeTabToDisk(getContext());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Normal mode shows the resulting count, e.g. 4 + (-1) = 3. Admin mode shows how many items
	 * the modifier will touch. Any tap enables the modify button.
	 */
	private void modifyQty() {
		int ic = itemQuantity + quantityChange;
		if(adminMode) {
			ic = quantityChange+1;
		}
		itemCount.setText(Integer.valueOf(ic).toString());
		modifyButton.setEnabled(true);
	}

	private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Acts only when an input method is active and some view has focus; the window token comes
        // from that focused view.
        if(imm.isActive()  && getCurrentFocus()!= null){
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }      
	}

	/**
	 * Every key event first disables all modifier controls, so any text other than the modify code
	 * leaves them disabled. Returning false lets the EditText still handle the key.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		compRB.setEnabled(false);
		spillRB.setEnabled(false);
		discountRB.setEnabled(false);
		voidRB.setEnabled(false);
		modifyButton.setEnabled(false);
		// Only the modify code enters admin mode. Modifier buttons unlock only for state 5 items
		// that are not tips, and the count resets to 1 (quantityChange 0).
		if(adminCodeEntry.getText().toString().compareTo(clientProducts.getModifyCode()) == 0){   // if this code used here it means modification of a single item quantity
			adminMode = true;
			quantityChange = 0;
			itemCount.setText(Integer.valueOf(1).toString());
			if(pItem.getState() == ProductItem.REGULARPRICE && !isTip) {
				compRB.setEnabled(true);
				spillRB.setEnabled(true);
				discountRB.setEnabled(true);
				voidRB.setEnabled(true);
			}
			modifyButton.setEnabled(true);
		} else {
			adminMode = false;
		}
		
		return false;
	}
	

	private void setupDialog() {
		// requestWindowFeature has to come before setContentView, or Android rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cart_modification);
		setCanceledOnTouchOutside(false);
		// Always shows two decimals with grouping, e.g. 1234.5 becomes "1,234.50".
		NumberFormat formatter = new DecimalFormat("##,##0.00");
		TextView description = (TextView) findViewById(R.id.itemModDescript);
		description.setText(pItem.getDescription() + ", $" + formatter.format(pItem.getRegularPrice()));
		modifierGroup = (RadioGroup) findViewById(R.id.radioMod);
		compRB = (RadioButton) findViewById(R.id.compRB);
		compRB.setEnabled(false);
		spillRB = (RadioButton) findViewById(R.id.spillRB);
		spillRB.setEnabled(false);
		discountRB = (RadioButton) findViewById(R.id.discountRB);
		discountRB.setEnabled(false);
		voidRB = (RadioButton) findViewById(R.id.voidRB);
		voidRB.setEnabled(false);
		cancelButton = (Button) findViewById(R.id.modCancelButton);
		cancelButton.setOnClickListener(this);
		modifyButton = (Button) findViewById(R.id.modButton);
		modifyButton.setOnClickListener(this);
		modifyButton.setEnabled(false);
		quantityControls = (ZoomControls)findViewById(R.id.zoomControls1);
		// In normal mode there is no upper limit. In admin mode the count to modify stops at
		// itemQuantity: with 3 items, quantityChange tops out at 2, shown as 3.
		quantityControls.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!adminMode) {
					quantityChange++;
				} else {
					if(quantityChange < itemQuantity -1) {
						quantityChange++;
					}
				}
				modifyQty();				
			}
		});
		// In normal mode the displayed count cannot go below zero. In admin mode it cannot go
		// below one item (quantityChange 0).
		quantityControls.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!adminMode) {
					if((itemQuantity + quantityChange) > 0) {
						quantityChange--;
					}
				} else {
					if(quantityChange > 0) {
						quantityChange--;
					}
				}
				modifyQty();				
			}
		});
		itemCount = (TextView) findViewById(R.id.amountTV);
		adminCodeEntry = (EditText) findViewById(R.id.adminCodeText);
		adminCodeEntry.setOnKeyListener(this);
		// Items not at regular price lose the modifier group and the code field, leaving only the
		// quantity controls.
		if(pItem.getState() != ProductItem.REGULARPRICE) {
			modifierGroup.setVisibility(View.GONE);
			adminCodeEntry.setVisibility(View.GONE);
		}
		// The starting count comes from the same container that later receives the changes.
		if(barTab == null) {  // we're on the cart page
			itemQuantity = shoppingCart.getItemCount(pItem);
			itemCount.setText(Integer.valueOf(itemQuantity).toString());
		} else {
			itemQuantity = barTab.getItemCount(pItem);
			itemCount.setText(Integer.valueOf(itemQuantity).toString());
		}
	}
	


}
