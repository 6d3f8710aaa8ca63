/*
 * Chain step that accepts an activation only when its agenda group name equals the given name,
 * ignoring case. The activation must be an AgendaItem for the cast to succeed.
 */
package com.quaroria.rms.promotion.filter;

import org.drools.common.AgendaItem;
import org.drools.runtime.rule.Activation;

public class AgendaGroupFilter extends ChainFilter {
    private String name;

    public AgendaGroupFilter(String name) {
        this.name = name;
    }

    @Override
    public boolean doAccept(Activation activation) {
        if (name.equalsIgnoreCase(((AgendaItem)activation).getAgendaGroup().getName())) {

            return true;
        }

        return false;
    }
}
