/*
 * Dagger members-injection binding for BarTab. attach looks up the LoginInfo binding from the
 * linker, getDependencies reports it, and injectMembers copies its value into BarTab's
 * package-private loginInfo field. attach must run before injectMembers, or the binding is null.
 */
package com.garbevia.bestring.datamodel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/***************************************************************************************************
 *
 *
 * Member Injector
 *
 *
 */

public final class BarTab$$InjectAdapter extends Binding<BarTab>
    implements MembersInjector<BarTab>
{
    private Binding<LoginInfo> loginInfo;

    public BarTab$$InjectAdapter()
    {
        // No provide key is given, only the members key, and false marks the binding as not a
        // singleton.
        super(null, "members/com.garbevia.bestring.datamodel.BarTab", false, BarTab.class);
    }

    @Override
    public void attach(Linker linker)
    {
        loginInfo = (Binding<LoginInfo>) linker.requestBinding("com.garbevia.bestring.datamodel.LoginInfo", BarTab.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(loginInfo);
    }

    @Override
    public void injectMembers(BarTab object)
    {
        // This runs when a caller injects the object, as both of BarTab's constructors do.
        object.loginInfo = loginInfo.get();
    }
}
