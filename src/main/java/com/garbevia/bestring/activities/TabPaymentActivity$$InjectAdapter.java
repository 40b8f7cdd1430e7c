/*
 * Fills the five @Inject fields of TabPaymentActivity for Dagger. attach asks the Linker for one
 * Binding per field, keyed by the field type's class name, and also for the members binding of
 * BestRingActivity. getDependencies reports all six as members-injection dependencies, and
 * injectMembers copies each binding's value into the activity before the supertype binding fills
 * the base class. attach has to run before get or injectMembers, because the Binding fields stay
 * null until then.
 */
package com.garbevia.bestring.activities;

import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DeclinedCardList;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
import com.garbevia.bestring.transaction.TransactionManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TabPaymentActivity$$InjectAdapter extends Binding<TabPaymentActivity> implements Provider<TabPaymentActivity>, MembersInjector<TabPaymentActivity> {
  private Binding<TransactionManager> mTransactionManager;
  private Binding<DeclinedCardList> mDeclinedCardList;
  private Binding<ClientProducts> mClientProducts;
  private Binding<OpenBestRingTabs> openTabs;
  private Binding<LoginInfo> loginInfo;
  private Binding<BestRingActivity> supertype;

  public TabPaymentActivity$$InjectAdapter() {
    // The plain class name is the key for building an instance through get, and the "members/" key
    // is for filling an existing one. false marks the binding as not a singleton, so each get call
    // builds a fresh activity.
    super("com.garbevia.bestring.activities.TabPaymentActivity", "members/com.garbevia.bestring.activities.TabPaymentActivity", false, TabPaymentActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mTransactionManager = (Binding<TransactionManager>) linker.requestBinding("com.garbevia.bestring.transaction.TransactionManager", TabPaymentActivity.class, getClass().getClassLoader());
    mDeclinedCardList = (Binding<DeclinedCardList>) linker.requestBinding("com.garbevia.bestring.datamodel.DeclinedCardList", TabPaymentActivity.class, getClass().getClassLoader());
    mClientProducts = (Binding<ClientProducts>) linker.requestBinding("com.garbevia.bestring.datamodel.ClientProducts", TabPaymentActivity.class, getClass().getClassLoader());
    openTabs = (Binding<OpenBestRingTabs>) linker.requestBinding("com.garbevia.bestring.datamodel.OpenBestRingTabs", TabPaymentActivity.class, getClass().getClassLoader());
    loginInfo = (Binding<LoginInfo>) linker.requestBinding("com.garbevia.bestring.datamodel.LoginInfo", TabPaymentActivity.class, getClass().getClassLoader());
    // The two extra flags request the base class's members binding without requiring it to have
    // injectable members, and mark the request as a library binding.
    supertype = (Binding<BestRingActivity>) linker.requestBinding("members/com.garbevia.bestring.activities.BestRingActivity", TabPaymentActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mTransactionManager);
    injectMembersBindings.add(mDeclinedCardList);
    injectMembersBindings.add(mClientProducts);
    injectMembersBindings.add(openTabs);
    injectMembersBindings.add(loginInfo);
    injectMembersBindings.add(supertype);
  }

  @Override
  public TabPaymentActivity get() {
    TabPaymentActivity result = new TabPaymentActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TabPaymentActivity object) {
    // The activity's fields are package-private, so this adapter in the same package can assign
    // them directly.
    object.mTransactionManager = mTransactionManager.get();
    object.mDeclinedCardList = mDeclinedCardList.get();
    object.mClientProducts = mClientProducts.get();
    object.openTabs = openTabs.get();
    object.loginInfo = loginInfo.get();
    supertype.injectMembers(object);
  }

}
