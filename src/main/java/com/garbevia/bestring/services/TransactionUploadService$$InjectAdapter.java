/*
 * Registers TransactionUploadService with Dagger's object graph so its queue field can be filled.
 * attach looks up the binding for a task queue of TransactionUploadTask. getDependencies reports
 * that binding as a member-injection dependency. get creates the service and runs injectMembers on
 * it. attach must run first, because get and injectMembers read the stored binding.
 */
package com.garbevia.bestring.services;

import com.garbevia.bestring.transaction.TransactionUploadTask;
import com.squareup.tape.TaskQueue;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TransactionUploadService$$InjectAdapter extends Binding<TransactionUploadService> implements Provider<TransactionUploadService>, MembersInjector<TransactionUploadService> {
  private Binding<TaskQueue<com.garbevia.bestring.transaction.TransactionUploadTask>> mQueue;

  public TransactionUploadService$$InjectAdapter() {
    super("com.garbevia.bestring.services.TransactionUploadService", "members/com.garbevia.bestring.services.TransactionUploadService", false, TransactionUploadService.class);
  }

  @Override
  public void attach(Linker linker) {
    // The key includes the type argument, so it matches a binding for a queue of upload tasks and
    // not a queue of any other type.
    mQueue = (Binding<TaskQueue<com.garbevia.bestring.transaction.TransactionUploadTask>>) linker.requestBinding("com.squareup.tape.TaskQueue<com.garbevia.bestring.transaction.TransactionUploadTask>", TransactionUploadService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mQueue);
  }

  @Override
  public TransactionUploadService get() {
    TransactionUploadService result = new TransactionUploadService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TransactionUploadService object) {
    object.mQueue = mQueue.get();
  }
}
