/*
 * Wraps a child subscription that a subclass supplies when the parent is constructed, and forwards
 * the parent's bind, unbind, subscribe and unsubscribe hooks for activities and fragments to it,
 * so the child follows the parent's lifecycle. The child is fixed for the parent's lifetime.
 */
package com.lannelor.shared.activity.base;

import android.app.Activity;

import com.lannelor.activity.base.IBaseFragment;

public abstract class ParentSubscription extends StatefullSubscription {
	public ParentSubscription(Activity app) {
		super(app);
		// Runs while this class is being constructed, so subclass field initializers have not run
		// yet when the override executes.
		m_childSubscription = createChildSubscription();
	}

	public ParentSubscription(SubscriptionKey key) {
		super(key);
		m_childSubscription = createChildSubscription(key);
	}

	public abstract ChildSubscription createChildSubscription();

	/**
	 * Ignores the key by default; overriding lets a restored parent rebuild its child from the
	 * same key.
	 */
	public ChildSubscription createChildSubscription(SubscriptionKey key) {
		return createChildSubscription();
	}

	@Override
	public void preBind(Activity app) {
		// The child may be null if the factory method returned null, so every forwarded hook is
		// guarded.
		if (m_childSubscription != null) {
			m_childSubscription.bind(app);
		}
	}

	@Override
	public void postUnbind(Activity app) {
		if (m_childSubscription != null) {
			m_childSubscription.unbind(app);
		}
	}

	@Override
	public void preBind(IBaseFragment frag) {
		if (m_childSubscription != null) {
			m_childSubscription.bind(frag);
		}
	}

	@Override
	public void postUnbind(IBaseFragment frag) {
		if (m_childSubscription != null) {
			m_childSubscription.unbind(frag);
		}
	}
	@Override
	public void onUnsubscribe() {
		if (m_childSubscription != null) {
			m_childSubscription.onParentUnsubscribe();
		}
	}

	@Override
	public void onSubscribe() {
		if (m_childSubscription != null) {
			m_childSubscription.onParentSubscribe();
		}
	}

	public ChildSubscription childSubscription() {
		return m_childSubscription;
	}

	public final ChildSubscription m_childSubscription;
}
