/*
 * Drools agenda filter built as a linked chain. An activation is accepted only if this node's
 * doAccept and every later node accept it, and evaluation stops at the first rejection.
 */
package com.quaroria.rms.promotion.filter;

import org.drools.runtime.rule.Activation;
import org.drools.runtime.rule.AgendaFilter;

public abstract class ChainFilter implements AgendaFilter{

    protected ChainFilter filter = null;

    protected abstract boolean doAccept(Activation activation);

    /**
     * Appends the new filter at the end of the chain, not directly after this node, and returns
     * this so calls can be chained.
     */
    public ChainFilter setFilter(ChainFilter filter) {
        if (this.filter == null) {
            this.filter = filter;
        } else {
            this.filter.setFilter(filter);
        }

        return this;
    }

    public boolean accept(Activation activation) {
        boolean result = doAccept(activation);

        if (!result){
            return result;
        }

        if (filter != null) {
            result = filter.accept(activation);
        }
        return result;
    }

}
