/*
 * Dagger 1 binding that creates RFIDLookupActivity instances and fills their injected fields. The
 * Linker calls attach, which looks up two bindings by key: the provider for ClientProducts and the
 * members binding of the superclass BestRingActivity. getDependencies reports both as
 * members-injection dependencies so the graph can link and check them. get builds a new activity
 * and passes it to injectMembers, which relies on attach having run already.
 */
package com.garbevia.bestring.activities;

import com.garbevia.bestring.datamodel.ClientProducts;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for members of {@link com.garbevia.bestring.activities.RFIDLookupActivity}.
 */
public final class RFIDLookupActivity$$InjectAdapter extends Binding<RFIDLookupActivity>
    implements Provider<RFIDLookupActivity>, MembersInjector<RFIDLookupActivity> {

  /**
   * Remains null until attach runs; supplies the value for the activity's mClientProducts field.
   */
  private Binding<ClientProducts> mClientProducts;
  private Binding<BestRingActivity> supertype;

  /**
   * The arguments are the provider key, the members-injection key, the singleton flag (false, so
   * each get() builds a new instance) and the class that requires the binding.
   */
  public RFIDLookupActivity$$InjectAdapter() {
    super("com.garbevia.bestring.activities.RFIDLookupActivity",
        "members/com.garbevia.bestring.activities.RFIDLookupActivity",
        false,
        RFIDLookupActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mClientProducts = (Binding<ClientProducts>)
        linker.requestBinding(
            "com.garbevia.bestring.datamodel.ClientProducts",
            RFIDLookupActivity.class,
            getClass().getClassLoader());

    // The "members/" prefix selects the binding that injects BestRingActivity's own fields, not
    // one that constructs a BestRingActivity.
    supertype = (Binding<BestRingActivity>)
        linker.requestBinding(
            "members/com.garbevia.bestring.activities.BestRingActivity",
            RFIDLookupActivity.class,
            getClass().getClassLoader(),
            false,
            true);
  }

  @Override
  public void getDependencies(
      Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mClientProducts);
    injectMembersBindings.add(supertype);
  }

  @Override
  public RFIDLookupActivity get() {
    RFIDLookupActivity result = new RFIDLookupActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RFIDLookupActivity object) {
    // The subclass field is assigned first, then the supertype binding fills the fields declared
    // in BestRingActivity.
    object.mClientProducts = mClientProducts.get();
    supertype.injectMembers(object);
  }

}
