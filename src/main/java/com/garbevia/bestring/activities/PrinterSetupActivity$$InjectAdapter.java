package com.garbevia.bestring.activities;

import com.garbevia.bestring.datamodel.ClientProducts;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that injects dependencies into Activity subclasses annotated with
 * {@link javax.inject.Inject}.
 */
public final class PrinterSetupActivity$$InjectAdapter extends Binding<PrinterSetupActivity>
    implements Provider<PrinterSetupActivity>, MembersInjector<PrinterSetupActivity> {
  private Binding<ClientProducts> mClientProducts;
  private Binding<BestRingActivity> supertype;

  public PrinterSetupActivity$$InjectAdapter() {
    // This is the Dagger members-injection key for PrinterSetupActivity. The false argument means
    // the binding is not a singleton.
    super("com.garbevia.bestring.activities.PrinterSetupActivity", "members/com.garbevia.bestring.activities.PrinterSetupActivity", false, PrinterSetupActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    mClientProducts = (Binding<ClientProducts>) linker.requestBinding("com.garbevia.bestring.datamodel.ClientProducts", PrinterSetupActivity.class, getClass().getClassLoader());
    // The BestRingActivity members binding may have no @Inject fields of its own. Its injection
    // still runs through injectMembers below.
    supertype = (Binding<BestRingActivity>) linker.requestBinding("members/com.garbevia.bestring.activities.BestRingActivity", PrinterSetupActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally retrieve bindings from a linked binding.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mClientProducts);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully injected instance of this binding's key by retrieving
   * dependent objects and using these to satisfy {@code @Inject} annotations
   * on the requested type.  This instance's members are also injected.
   */
  @Override public PrinterSetupActivity get() {
    // Android creates activities itself, so onCreate calls inject(this) rather than using get().
    PrinterSetupActivity result = new PrinterSetupActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying their dependencies.
   */
  @Override public void injectMembers(PrinterSetupActivity object) {
    // mClientProducts must be set before onCreate reads isRFIDEnabled. Superclass members are
    // injected afterwards.
    object.mClientProducts = mClientProducts.get();
    supertype.injectMembers(object);
  }

}
