/*
 * Chain step accepting an activation when its rule name contains the given text anywhere, compared
 * case-sensitively.
 */
package com.quaroria.rms.promotion.filter;

import org.drools.runtime.rule.Activation;

public class RuleNameFilter extends ChainFilter {

    private String name;

    public RuleNameFilter(String name) {
        this.name = name;
    }

    @Override
    protected boolean doAccept(Activation activation) {
        if (activation.getRule().getName().indexOf(name) != -1) {
            return true;
        }

        return false;
    }
}
