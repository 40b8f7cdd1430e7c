package com.garbevia.bestring.activities;

import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.transaction.TransactionManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} that injects the dependencies needed for a {@link LastTransactionActivity}.
 */
public final class LastTransactionActivity$$InjectAdapter extends Binding<LastTransactionActivity>
    implements Provider<LastTransactionActivity>, MembersInjector<LastTransactionActivity> {
  /**
   * These bindings are set in attach and read in injectMembers, so attach must run first.
   */
  private Binding<TransactionManager> mTransactionManager;
  private Binding<ClientProducts> mClientProducts;
  private Binding<BestRingActivity> supertype;

  public LastTransactionActivity$$InjectAdapter() {
    // The false argument marks this binding as not a singleton, so each get() builds a new
    // instance.
    super("com.garbevia.bestring.activities.LastTransactionActivity", "members/com.garbevia.bestring.activities.LastTransactionActivity", false, LastTransactionActivity.class);
  }

  /**
   * Links the bindings for this {@code Binding} instance.
   */
  @Override public void attach(Linker linker) {
    // The keys are fully qualified class names and must match the keys the providers are
    // registered under, or linking fails.
    mTransactionManager = (Binding<TransactionManager>) linker.requestBinding("com.garbevia.bestring.transaction.TransactionManager", LastTransactionActivity.class, getClass().getClassLoader());
    mClientProducts = (Binding<ClientProducts>) linker.requestBinding("com.garbevia.bestring.datamodel.ClientProducts", LastTransactionActivity.class, getClass().getClassLoader());
    // mustHaveInjections is false, so BestRingActivity may declare no injected fields of its own.
    supertype = (Binding<BestRingActivity>) linker.requestBinding("members/com.garbevia.bestring.activities.BestRingActivity", LastTransactionActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Registers the Bindings for members of this class that will be used as dependencies of the
   * members of other classes.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mTransactionManager);
    injectMembersBindings.add(mClientProducts);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects and constructs an instance of {@link LastTransactionActivity}.
   * This method injects its members and returns the instance being constructed.
   */
  @Override
  public LastTransactionActivity get() {
    // Android creates activities itself, so onCreate injects the existing instance through the
    // application instead.
    LastTransactionActivity result = new LastTransactionActivity();
    injectMembers(result);
    return result;
  }
  
  /**
   * Injects the members of a {@link LastTransactionActivity} instance.
   */
  @Override
  public void injectMembers(LastTransactionActivity object) {
    // This class's own fields are set before the superclass members are injected.
    object.mTransactionManager = mTransactionManager.get();
    object.mClientProducts = mClientProducts.get();
    supertype.injectMembers(object);
  }

}
