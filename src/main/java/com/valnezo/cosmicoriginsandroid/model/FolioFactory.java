/*
 * Builds new model objects from descriptors or a receipt and readies each one the same way:
 * construct it, inject its fields from the application ObjectGraph, run postConstruct, then mark
 * it unsaved. The order is required because ContentImpl.postConstruct uses the injected
 * SignalFactory to create the change signal. postConstruct also marks the object as stored, which
 * the next line undoes.
 */
package com.valnezo.cosmicoriginsandroid.model;

import com.valnezo.cosmicoriginsandroid.model.vo.ArticleDescriptor;
import com.valnezo.cosmicoriginsandroid.model.vo.FolioDescriptor;
import com.valnezo.cosmicoriginsandroid.model.vo.SectionDescriptor;
import com.valnezo.cosmicoriginsandroid.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This factory provides instances of Content implementers upon request.  These instances are memberjected
 * with injected fields.
 *
 */
@Singleton
public class FolioFactory {

  @Inject ObjectGraph applicationGraph;

  @Inject
  public FolioFactory() {
  }

  public Folio createFolio(FolioDescriptor descriptor) {
    Folio folio = new Folio(descriptor, this);
    applicationGraph.inject(folio);
    folio.postConstruct();
    // This resets the flag that postConstruct set to true, so the first persist writes the new
    // folio; each create method below repeats this step.
    folio._persisted = false;
    return folio;
  }

  public Article createArticle(ArticleDescriptor descriptor, Folio parent) {
    Article article = new Article(descriptor, parent);
    applicationGraph.inject(article);
    article.postConstruct();
    article._persisted = false;
    return article;
  }

  public OtherFolioPart createOtherFolioPart(ArticleDescriptor descriptor, Folio parent) {
    OtherFolioPart otherFolioPart = new OtherFolioPart(descriptor, parent);
    applicationGraph.inject(otherFolioPart);
    otherFolioPart.postConstruct();
    otherFolioPart._persisted = false;
    return otherFolioPart;
  }

  public Section createSection(SectionDescriptor descriptor, Folio parent) {
    Section section = new Section(descriptor, parent);
    applicationGraph.inject(section);
    section.postConstruct();
    section._persisted = false;
    return section;
  }

  public Subscription createSubscription(Receipt receipt) {
    Subscription subscription = new Subscription(receipt);
    applicationGraph.inject(subscription);
    subscription.postConstruct();
    subscription._persisted = false;
    return subscription;
  }
}
