/*
 * Creates ProductMenuActivity objects and fills their injected fields for Dagger's object graph.
 * attach must run first: it asks the Linker for one binding per injected field, plus a members
 * binding for BestRingActivity. getDependencies reports those same seven bindings as
 * members-injection dependencies. get builds the activity with its no-arg constructor and passes
 * it to injectMembers. injectMembers copies each binding's value into the matching field, then
 * lets the supertype binding fill the fields declared in BestRingActivity.
 */
package com.garbevia.bestring.activities;

import com.garbevia.bestring.api.BestRingApi;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
import com.garbevia.bestring.transaction.TransactionManager;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ProductMenuActivity$$InjectAdapter extends Binding<ProductMenuActivity>
    implements Provider<ProductMenuActivity>, MembersInjector<ProductMenuActivity> {
  private Binding<Bus> mBus;
  private Binding<TransactionManager> mTransactionManager;
  private Binding<BestRingApi> mApi;
  private Binding<ClientProducts> mClientProducts;
  private Binding<OpenBestRingTabs> openBestRingTabs;
  private Binding<LoginInfo> loginInfo;
  private Binding<BestRingActivity> supertype;

  public ProductMenuActivity$$InjectAdapter() {
    // The first key names the provided type and the second the members-injection key. false marks
    // the binding as not a singleton, so each get returns a new activity.
    super("com.garbevia.bestring.activities.ProductMenuActivity", "members/com.garbevia.bestring.activities.ProductMenuActivity", false, ProductMenuActivity.class);
  }

  /**
   * Used internally to link bindings/providers together
   */
  @Override public void attach(Linker linker) {
    mBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", ProductMenuActivity.class, getClass().getClassLoader());
    mTransactionManager = (Binding<TransactionManager>) linker.requestBinding("com.garbevia.bestring.transaction.TransactionManager", ProductMenuActivity.class, getClass().getClassLoader());
    mApi = (Binding<BestRingApi>) linker.requestBinding("com.garbevia.bestring.api.BestRingApi", ProductMenuActivity.class, getClass().getClassLoader());
    mClientProducts = (Binding<ClientProducts>) linker.requestBinding("com.garbevia.bestring.datamodel.ClientProducts", ProductMenuActivity.class, getClass().getClassLoader());
    openBestRingTabs = (Binding<OpenBestRingTabs>) linker.requestBinding("com.garbevia.bestring.datamodel.OpenBestRingTabs", ProductMenuActivity.class, getClass().getClassLoader());
    loginInfo = (Binding<LoginInfo>) linker.requestBinding("com.garbevia.bestring.datamodel.LoginInfo", ProductMenuActivity.class, getClass().getClassLoader());
    // The members/ key asks only for field injection of the superclass, not for a way to construct
    // it.
    supertype = (Binding<BestRingActivity>) linker.requestBinding("members/com.garbevia.bestring.activities.BestRingActivity", ProductMenuActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally gather dependencies
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mBus);
    injectMembersBindings.add(mTransactionManager);
    injectMembersBindings.add(mApi);
    injectMembersBindings.add(mClientProducts);
    injectMembersBindings.add(openBestRingTabs);
    injectMembersBindings.add(loginInfo);
    injectMembersBindings.add(supertype);
  }

  /**
   * Used internally do provision objects
   */
  @Override public ProductMenuActivity get() {
    ProductMenuActivity result = new ProductMenuActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Used internally do inject members
   */
  @Override public void injectMembers(ProductMenuActivity object) {
    // Values are read from the bindings at injection time. The subclass fields are set before
    // supertype.injectMembers runs, so BestRingActivity's own fields are filled last.
    object.mBus = mBus.get();
    object.mTransactionManager = mTransactionManager.get();
    object.mApi = mApi.get();
    object.mClientProducts = mClientProducts.get();
    object.openBestRingTabs = openBestRingTabs.get();
    object.loginInfo = loginInfo.get();
    supertype.injectMembers(object);
  }

}
