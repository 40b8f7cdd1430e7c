package com.garbevia.bestring.services;

import com.garbevia.bestring.api.BestRingApi;
import com.garbevia.bestring.datamodel.ClientProducts;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a type that can be injected or provided.
 *
 */
public final class CCDataUpdateService$$InjectAdapter extends Binding<CCDataUpdateService> implements Provider<CCDataUpdateService>, MembersInjector<CCDataUpdateService>{
  /**
   * Holds the binding for the field of the same name; it is resolved in attach.
   */
  private Binding<BestRingApi> mApi;

private Binding<ClientProducts> mClientProducts;

  public CCDataUpdateService$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so get() builds a new instance each
    // time.
    super("com.garbevia.bestring.services.CCDataUpdateService", "members/com.garbevia.bestring.services.CCDataUpdateService", false, CCDataUpdateService.class);  }

  /**
   * Used internally by dagger to inject fields from the dependencies.
   */
    @Override public void attach(Linker linker) {
    // Bindings are looked up by their fully qualified key strings, so renaming a class breaks the
    // lookup.
    mApi = (Binding<BestRingApi>)linker.requestBinding("com.garbevia.bestring.api.BestRingApi", CCDataUpdateService.class, getClass().getClassLoader());
mClientProducts = (Binding<ClientProducts>)linker.requestBinding("com.garbevia.bestring.datamodel.ClientProducts", CCDataUpdateService.class, getClass().getClassLoader());
  }
  
  /**
   * Used internally by dagger to inject fields from the dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are listed only as member-injection dependencies, since the constructor takes
    // no arguments.
    injectMembersBindings.add(mApi);
    injectMembersBindings.add(mClientProducts);
  }
  
  /**
   * Returns a fully-provisioned instance of {@code com.garbevia.bestring.services.CCDataUpdateService}.
   */
  @Override public CCDataUpdateService get() {
    // The no-argument constructor is used and then fields are filled, the same as for an existing
    // instance.
    CCDataUpdateService result = new CCDataUpdateService();
    injectMembers(result);
    return result;
  }
  
  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override public void injectMembers(CCDataUpdateService object) {
    // Each field receives whatever its binding supplies at injection time.
    object.mApi = mApi.get();
    object.mClientProducts = mClientProducts.get();
  }

}
