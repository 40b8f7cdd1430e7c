/*
 * Dagger binding that builds ClientMenuActivity instances and fills their injected field. attach
 * must run first, because it resolves the LoginInfo binding and the members binding of
 * BestRingActivity from the linker. get and injectMembers then read those two fields, so they
 * depend on attach having run.
 */
package com.garbevia.bestring.activities;

import com.garbevia.bestring.datamodel.LoginInfo;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binds resources that are available to be injected into fields annotated with
 * {@literal @}{@code Inject}.
 */
public final class ClientMenuActivity$$InjectAdapter extends Binding<ClientMenuActivity> implements Provider<ClientMenuActivity>, MembersInjector<ClientMenuActivity> {
  private Binding<LoginInfo> loginInfo;
  private Binding<BestRingActivity> supertype;

  public ClientMenuActivity$$InjectAdapter() {
    // Passes the provide key, the members-injection key, false for not singleton, and the class
    // that requires the binding.
    super("com.garbevia.bestring.activities.ClientMenuActivity", "members/com.garbevia.bestring.activities.ClientMenuActivity", false, ClientMenuActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    loginInfo = (Binding<LoginInfo>) linker.requestBinding("com.garbevia.bestring.datamodel.LoginInfo", ClientMenuActivity.class, getClass().getClassLoader());
    // The false argument lets linking succeed although BestRingActivity declares no injected
    // members of its own.
    supertype = (Binding<BestRingActivity>) linker.requestBinding("members/com.garbevia.bestring.activities.BestRingActivity", ClientMenuActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Returns the binding's transitive dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(loginInfo);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ClientMenuActivity get() {
    // This path constructs the activity directly, whereas Android-created instances are filled by
    // the inject call in ClientMenuActivity.onCreate.
    ClientMenuActivity result = new ClientMenuActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ClientMenuActivity object) {
    object.loginInfo = loginInfo.get();
    // The superclass members are injected after this class's own field.
    supertype.injectMembers(object);
  }

}
