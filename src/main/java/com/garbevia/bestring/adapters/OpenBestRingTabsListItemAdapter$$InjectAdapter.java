/*
 * Dagger binding that fills the loginInfo field of OpenBestRingTabsListItemAdapter. attach asks
 * the linker for the LoginInfo binding, getDependencies reports it, and injectMembers copies its
 * value into the field. attach must run before injectMembers, since loginInfo stays null until
 * then.
 */
package com.garbevia.bestring.adapters;

import com.garbevia.bestring.datamodel.LoginInfo;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OpenBestRingTabsListItemAdapter$$InjectAdapter extends Binding<OpenBestRingTabsListItemAdapter>
        implements MembersInjector<OpenBestRingTabsListItemAdapter> {
    private Binding<LoginInfo> loginInfo;

    public OpenBestRingTabsListItemAdapter$$InjectAdapter() {
        // No provide key is passed, so this binding only injects members and is not a singleton.
        super(null, "members/com.garbevia.bestring.adapters.OpenBestRingTabsListItemAdapter", false, OpenBestRingTabsListItemAdapter.class);
    }

    @Override
    public void attach(Linker linker) {
        loginInfo = (Binding<LoginInfo>) linker.requestBinding("com.garbevia.bestring.datamodel.LoginInfo", OpenBestRingTabsListItemAdapter.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(loginInfo);
    }

    @Override
    public void injectMembers(OpenBestRingTabsListItemAdapter object) {
        object.loginInfo = loginInfo.get();
    }
}
