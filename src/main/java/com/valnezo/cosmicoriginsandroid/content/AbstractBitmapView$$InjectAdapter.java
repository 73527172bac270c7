/*
 * Injects the ThreadUtils field of AbstractBitmapView; it cannot construct instances, as its
 * provide key is null and it is not a singleton. attach looks up the ThreadUtils binding from the
 * linker, getDependencies reports it as a members-injection dependency, and injectMembers copies
 * the binding's value into the field, so attach must run before injectMembers.
 */
package com.valnezo.cosmicoriginsandroid.content;

import com.valnezo.cosmicoriginsandroid.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractBitmapView$$InjectAdapter extends Binding<AbstractBitmapView> implements MembersInjector<AbstractBitmapView>
{
    private Binding<ThreadUtils> _threadUtils;

    public AbstractBitmapView$$InjectAdapter()
    {
        super(null, "members/com.valnezo.cosmicoriginsandroid.content.AbstractBitmapView", false, AbstractBitmapView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.concurrent.ThreadUtils", AbstractBitmapView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(AbstractBitmapView object)
    {
        object._threadUtils = _threadUtils.get();
    }
}
