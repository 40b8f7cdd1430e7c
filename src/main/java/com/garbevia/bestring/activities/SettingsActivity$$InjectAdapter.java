/*
 * Dagger 1 binding for SettingsActivity that mirrors the lookup adapter. attach asks the Linker
 * for the ClientProducts binding and for BestRingActivity's members binding. getDependencies lists
 * both as members-injection dependencies. get creates an activity, and injectMembers assigns
 * mClientProducts and then lets the supertype binding fill the inherited fields. Both bindings
 * stay null until attach runs, so get and injectMembers must come after it.
 */
package com.garbevia.bestring.activities;

import com.garbevia.bestring.datamodel.ClientProducts;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for members of {@link com.garbevia.bestring.activities.SettingsActivity}.
 */
public final class SettingsActivity$$InjectAdapter extends Binding<SettingsActivity>
    implements Provider<SettingsActivity>, MembersInjector<SettingsActivity> {

  /**
   * Set in attach; injectMembers reads its current value into the activity.
   */
  private Binding<ClientProducts> mClientProducts;
  private Binding<BestRingActivity> supertype;

  public SettingsActivity$$InjectAdapter() {
    super("com.garbevia.bestring.activities.SettingsActivity",
        "members/com.garbevia.bestring.activities.SettingsActivity",
        false,
        SettingsActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mClientProducts = (Binding<ClientProducts>)
        linker.requestBinding(
            "com.garbevia.bestring.datamodel.ClientProducts",
            SettingsActivity.class,
            getClass().getClassLoader());

    // The members key injects fields declared in BestRingActivity into this subclass instance; it
    // does not construct anything.
    supertype = (Binding<BestRingActivity>)
        linker.requestBinding(
            "members/com.garbevia.bestring.activities.BestRingActivity",
            SettingsActivity.class,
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
  public SettingsActivity get() {
    SettingsActivity result = new SettingsActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SettingsActivity object) {
    object.mClientProducts = mClientProducts.get();
    // The superclass fields are injected after the subclass field, within a single injectMembers
    // call.
    supertype.injectMembers(object);
  }

}
