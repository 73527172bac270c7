package com.valnezo.cosmicoriginsandroid.utils.factories;

import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.operation.ArticleParse;
import com.valnezo.cosmicoriginsandroid.model.operation.FolioParse;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory used to create Operation.  Guarantees that an object is
 * returned injected and post-constructed.
 *
 */
@Singleton
public class OperationFactory {
    @Inject
    ObjectGraph _applicationGraph;
    @Inject
    SignalFactory _signalFactory;


    /**
     * Construct an instance of the OperationFactory.
     * No special construction needs.
     */
    @Inject
    public OperationFactory(){}


    public FolioParse createFolioParseOperation(Folio folio, int firstArticleIndex){
        FolioParse op = new FolioParse(folio, firstArticleIndex);
        // Injection must come before postConstruct, which can use injected members. Only after
        // both steps is the operation handed out.
        _applicationGraph.inject(op);
        op.postConstruct();
        return op;
    }


    public ArticleParse createArticleParseOperation(Article article){
        ArticleParse op = new ArticleParse(article);
        // Same order as above: inject first, then postConstruct.
        _applicationGraph.inject(op);
        op.postConstruct();

        return op;
    }
}
