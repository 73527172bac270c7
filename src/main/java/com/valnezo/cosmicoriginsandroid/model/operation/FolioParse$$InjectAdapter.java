/*
 * Fills FolioParse's OperationFactory field through Dagger. attach looks up the factory binding
 * and the Operation members binding from the Linker, and getDependencies reports both.
 * injectMembers sets the factory and then lets the Operation binding fill the superclass fields.
 */
package com.valnezo.cosmicoriginsandroid.model.operation;

import com.valnezo.cosmicoriginsandroid.utils.factories.OperationFactory;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<FolioParse>} implementation which satisfies
 * Dependency Injection requirements for FolioParse.
 */
public final class FolioParse$$InjectAdapter
  extends Binding<FolioParse>
  implements MembersInjector<FolioParse>
{
  private Binding<OperationFactory> _operationFactory;
  private Binding<Operation> supertype;

  public FolioParse$$InjectAdapter() {
    // With a null provide key this binding only fills fields of a FolioParse built elsewhere with
    // its folio and index; NOT_SINGLETON means no instance is cached.
    super(null, "members/com.valnezo.cosmicoriginsandroid.model.operation.FolioParse", NOT_SINGLETON, FolioParse.class);
  }

  @Override
  public void attach(Linker linker)
  {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.factories.OperationFactory", FolioParse.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/com.valnezo.cosmicoriginsandroid.utils.operation.Operation", FolioParse.class, NOT_SINGLETON, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FolioParse member)
  {
    // The factory must be set before doWork runs, because parseArticle creates every ArticleParse
    // through it.
    member._operationFactory = _operationFactory.get();
    supertype.injectMembers(member);
  }

}
