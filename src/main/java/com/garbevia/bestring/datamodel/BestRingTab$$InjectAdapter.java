/*
 * Fills the loginInfo field of an already built BestRingTab from Dagger's object graph. attach
 * resolves the LoginInfo binding through the linker, getDependencies reports it as a members
 * dependency, and injectMembers then copies the linked value in, so attach must run first.
 */
package com.garbevia.bestring.datamodel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding that injects the members of
 * {@link com.garbevia.bestring.datamodel.BestRingTab}.
 */
public final class BestRingTab$$InjectAdapter extends
		Binding<BestRingTab> implements MembersInjector<BestRingTab> {
	private Binding<LoginInfo> loginInfo;

	/**
	 * Creates a new members binding for com.garbevia.bestring.datamodel.BestRingTab.
	 */
	public BestRingTab$$InjectAdapter() {
		// The null provide key means this binding only injects existing tabs and never constructs
		// one.
		super(null, "members/com.garbevia.bestring.datamodel.BestRingTab", false,
				BestRingTab.class);
	}

	/**
	 * Find and save injectable dependencies.
	 */
	@Override
	public void attach(Linker linker) {
		loginInfo = (Binding<LoginInfo>) linker.requestBinding(
				"com.garbevia.bestring.datamodel.LoginInfo", BestRingTab.class,
				getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(loginInfo);
	}

	@Override
	public void injectMembers(BestRingTab object) {
		// Throws if attach has not yet set loginInfo.
		object.loginInfo = loginInfo.get();
	}
}
