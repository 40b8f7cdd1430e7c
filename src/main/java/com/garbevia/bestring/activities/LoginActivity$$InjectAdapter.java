package com.garbevia.bestring.activities;

import com.garbevia.bestring.datamodel.LoginInfo;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that injects dependencies into Activity subclasses annotated with
 * {@link javax.inject.Inject}.
 */
public final class LoginActivity$$InjectAdapter extends Binding<LoginActivity>
    implements Provider<LoginActivity>, MembersInjector<LoginActivity> {
  private Binding<LoginInfo> loginInfo;
  private Binding<BestRingActivity> supertype;

  public LoginActivity$$InjectAdapter() {
    // This is the Dagger members-injection key for LoginActivity. The false argument means the
    // binding is not a singleton.
    super("com.garbevia.bestring.activities.LoginActivity", "members/com.garbevia.bestring.activities.LoginActivity", false, LoginActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    loginInfo = (Binding<LoginInfo>) linker.requestBinding("com.garbevia.bestring.datamodel.LoginInfo", LoginActivity.class, getClass().getClassLoader());
    // The BestRingActivity members binding may have no @Inject fields of its own. Its injection
    // still runs through injectMembers below.
    supertype = (Binding<BestRingActivity>) linker.requestBinding("members/com.garbevia.bestring.activities.BestRingActivity", LoginActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally retrieve bindings from a linked binding.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(loginInfo);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully injected instance of this binding's key by retrieving
   * dependent objects and using these to satisfy {@code @Inject} annotations
   * on the requested type.  This instance's members are also injected.
   */
  @Override public LoginActivity get() {
    // Android normally creates activities itself, so onCreate calls inject(this) instead of using
    // get().
    LoginActivity result = new LoginActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying their dependencies.
   */
  @Override public void injectMembers(LoginActivity object) {
    object.loginInfo = loginInfo.get();
    // The own field is filled first, then the BestRingActivity members.
    supertype.injectMembers(object);
  }

}
