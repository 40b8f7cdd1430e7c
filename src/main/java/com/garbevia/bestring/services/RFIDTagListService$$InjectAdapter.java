/*
 * Registers RFIDTagListService with Dagger's object graph and fills its two injected fields, the
 * API client and the client products. attach looks up both bindings by key. getDependencies
 * reports them as member-injection dependencies. get builds a new service and fills it through
 * injectMembers. attach must run before get or injectMembers, since both read the bindings it
 * stores.
 */
package com.garbevia.bestring.services;

import com.garbevia.bestring.api.BestRingApi;
import com.garbevia.bestring.datamodel.ClientProducts;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class RFIDTagListService$$InjectAdapter extends Binding<RFIDTagListService> implements Provider<RFIDTagListService>, MembersInjector<RFIDTagListService> {
  private Binding<BestRingApi> mApi;
  private Binding<ClientProducts> mClientProducts;

  public RFIDTagListService$$InjectAdapter() {
    // Arguments are the provider key, the members key, false for a binding that is not a
    // singleton, and the class that requires it.
    super("com.garbevia.bestring.services.RFIDTagListService", "members/com.garbevia.bestring.services.RFIDTagListService", false, RFIDTagListService.class);
  }

  @Override
  public void attach(Linker linker) {
    mApi = (Binding<BestRingApi>) linker.requestBinding("com.garbevia.bestring.api.BestRingApi", RFIDTagListService.class, getClass().getClassLoader());
    mClientProducts = (Binding<ClientProducts>) linker.requestBinding("com.garbevia.bestring.datamodel.ClientProducts", RFIDTagListService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mApi);
    injectMembersBindings.add(mClientProducts);
  }

  @Override
  public RFIDTagListService get() {
    RFIDTagListService result = new RFIDTagListService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RFIDTagListService object) {
    // Each get returns whatever the linked binding provides. The values are written straight into
    // the service's package-visible fields.
    object.mApi = mApi.get();
    object.mClientProducts = mClientProducts.get();
  }
}
