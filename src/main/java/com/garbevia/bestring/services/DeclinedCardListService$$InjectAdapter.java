package com.garbevia.bestring.services;

import com.garbevia.bestring.api.BestRingApi;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DeclinedCardList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a type that can be injected or provided.
 *
 */
public final class DeclinedCardListService$$InjectAdapter extends Binding<DeclinedCardListService> implements Provider<DeclinedCardListService>, MembersInjector<DeclinedCardListService>{
  /**
   * Holds the binding for the field of the same name; it is resolved in attach.
   */
  private Binding<BestRingApi> mApi;

private Binding<DeclinedCardList> mDeclinedCardList;

private Binding<ClientProducts> mClientProducts;

  public DeclinedCardListService$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so each get() builds a new service.
    super("com.garbevia.bestring.services.DeclinedCardListService", "members/com.garbevia.bestring.services.DeclinedCardListService", false, DeclinedCardListService.class);  }

  /**
   * Used internally by dagger to inject fields from the dependencies.
   */
    @Override public void attach(Linker linker) {
    // Bindings are requested by fully qualified key, with the service class recorded as the
    // requester.
    mApi = (Binding<BestRingApi>)linker.requestBinding("com.garbevia.bestring.api.BestRingApi", DeclinedCardListService.class, getClass().getClassLoader());
mDeclinedCardList = (Binding<DeclinedCardList>)linker.requestBinding("com.garbevia.bestring.datamodel.DeclinedCardList", DeclinedCardListService.class, getClass().getClassLoader());
mClientProducts = (Binding<ClientProducts>)linker.requestBinding("com.garbevia.bestring.datamodel.ClientProducts", DeclinedCardListService.class, getClass().getClassLoader());
  }
  
  /**
   * Used internally by dagger to inject fields from the dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings are member-injection dependencies, because construction needs none.
    injectMembersBindings.add(mApi);
    injectMembersBindings.add(mDeclinedCardList);
    injectMembersBindings.add(mClientProducts);
  }
  
  /**
   * Returns a fully-provisioned instance of {@code com.garbevia.bestring.services.DeclinedCardListService}.
   */
  @Override public DeclinedCardListService get() {
    // The service is built with its no-argument constructor and then injected.
    DeclinedCardListService result = new DeclinedCardListService();
    injectMembers(result);
    return result;
  }
  
  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override public void injectMembers(DeclinedCardListService object) {
    // Assignment order does not matter because the fields are independent.
    object.mApi = mApi.get();
    object.mDeclinedCardList = mDeclinedCardList.get();
    object.mClientProducts = mClientProducts.get();
  }

}
