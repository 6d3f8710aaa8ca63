/*
 * Keeps one process-wide Drools knowledge base, filled at class load from stored rules, and offers
 * helpers to compile DRL from strings or streams, add or remove packages and rules, and run facts
 * through stateful or stateless sessions. Every compile helper builds with a fresh
 * KnowledgeBuilder and hands it to addPackageRules, which rejects builds with errors and then
 * either replaces or refuses packages that already hold rules. The session helpers each open a new
 * session on the shared base for every call.
 */
package com.quaroria.rms.promotion.util;

import com.quaroria.rms.exception.RtException;
import com.quaroria.rms.promotion.api.Knowledge;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.drools.KnowledgeBase;
import org.drools.KnowledgeBaseFactory;
import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderError;
import org.drools.builder.KnowledgeBuilderErrors;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.command.Command;
import org.drools.command.CommandFactory;
import org.drools.definition.KnowledgePackage;
import org.drools.io.ResourceFactory;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.StatelessKnowledgeSession;
import org.drools.runtime.rule.AgendaFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DroolsUtil {

    private static Logger LOG = LoggerFactory.getLogger(DroolsUtil.class);

    /**
     * Created by the field initializer, which runs before the static block below, so the base
     * already exists when stored rules are loaded into it; every add and remove helper mutates
     * this one instance.
     */
    private static final KnowledgeBase KNOWLEDGE_BASE = KnowledgeBaseFactory.newKnowledgeBase();

    private DroolsUtil() {
        // Throws so that even reflective instantiation fails; the class is used only through its
        // static members.
        throw new RtException("constructor is not permitted.");
    }

    static {
        // The date format property is set before any rules are compiled, so date literals in DRL
        // loaded from here on are read with this pattern.
        System.setProperty("drools.dateformat", "yyyy-MM-dd HH:mm:ss");
        try {
            Knowledge knowledge = new Knowledge();
            // Calls removeInvalidRule and then addAllPackage on a fresh Knowledge instance.
            knowledge.removeInvalidRule().addAllPackage();
        } catch(Exception e) {
            // Only the message is logged and class loading still succeeds, so the base may be left
            // empty or partly filled.
            LOG.error(e.getMessage());
        }
    }

    public static KnowledgeBase getKnowledgeBase() {
        return KNOWLEDGE_BASE;
    }

    public static void removePackage(String packageName) {
        KNOWLEDGE_BASE.removeKnowledgePackage(packageName);
    }

    public static void removeAllPackage() {
        Collection<KnowledgePackage> coll = KNOWLEDGE_BASE.getKnowledgePackages();
        for(KnowledgePackage knowledgePackage : coll) {
            // Removes each package by name, so the base ends with no packages.
            KNOWLEDGE_BASE.removeKnowledgePackage(knowledgePackage.getName());
        }
    }

    public static void removeRule(String packageName, String ruleName) {
        KNOWLEDGE_BASE.removeRule(packageName, ruleName);
    }

    public static final void addStringPackageRules(String content, boolean delExistsPackage) throws RuntimeException {
        // A single DRL string is compiled by its own builder; a parse error throws RtException and
        // leaves the base unchanged.
        KnowledgeBuilder kbuilder = KnowledgeBuilderFactory.newKnowledgeBuilder();
        kbuilder.add(ResourceFactory.newReaderResource(new StringReader(content)), ResourceType.DRL);
        addPackageRules(kbuilder, delExistsPackage);
    }

    public static final void addStringPackageRules(List<String> contentList, boolean delExistsPackage) throws RuntimeException {
        // All strings go into one builder, so they are compiled and added as one batch; an error
        // in any of them stops the whole batch.
        KnowledgeBuilder kbuilder = KnowledgeBuilderFactory.newKnowledgeBuilder();
        for(String content : contentList) {
            kbuilder.add(ResourceFactory.newReaderResource(new StringReader(content)), ResourceType.DRL);
        }
        addPackageRules(kbuilder, delExistsPackage);
    }

    private static final void addPackageRules(KnowledgeBuilder kbuilder, boolean delExistsPackage) throws RuntimeException {
        Collection<KnowledgePackage> packageColl = KNOWLEDGE_BASE.getKnowledgePackages();
        // Only packages that already hold at least one rule are recorded, so an existing package
        // without rules never counts as a conflict.
        Set<String> existsPackageNameColl = new HashSet<String>(packageColl.size());
        for(KnowledgePackage knowledgePackage : packageColl) {
            if(!knowledgePackage.getRules().isEmpty()) {
                existsPackageNameColl.add(knowledgePackage.getName());
            }
        }
        KnowledgeBuilderErrors errors = kbuilder.getErrors();
        if(errors.size() > 0) {
            // The throw leaves the loop on its first pass, so only the first error is logged and
            // reported; with three errors, only the first appears.
            for(Iterator iterator = errors.iterator(); iterator.hasNext(); ) {
                KnowledgeBuilderError error = (KnowledgeBuilderError) iterator.next();
                LOG.error(error.getMessage());
                throw new RtException("drools无法解析该规则!" + error.getMessage());
            }
        }
        Collection<KnowledgePackage> coll = kbuilder.getKnowledgePackages();
        // With delExistsPackage false the first conflict throws before anything is removed, so the
        // base is unchanged; with true, every conflicting package is removed before the new ones
        // are added.
        for (KnowledgePackage knowledgePackage : coll) {
            if(existsPackageNameColl.contains(knowledgePackage.getName())) {
                if(delExistsPackage) {
                    removePackage(knowledgePackage.getName());
                } else {
                    throw new RtException("规则包[" + knowledgePackage.getName() + "]已存在!");
                }
            }
        }
        if (LOG.isDebugEnabled()) {
            // print rule package names
            for (KnowledgePackage knowledgePackage : coll) {
                if (!knowledgePackage.getRules().isEmpty()) {
                    LOG.debug("rule package name: " + knowledgePackage.getName());
                }
            }
        }
        // All compiled packages are added in one call after the conflict check has passed.
        KNOWLEDGE_BASE.addKnowledgePackages(coll);
    }

    public static final void addInputStreamPackageRules(InputStream inputStream, boolean delExistsPackage) throws RuntimeException {
        KnowledgeBuilder kbuilder = KnowledgeBuilderFactory.newKnowledgeBuilder();
        // The stream is read through a Drools resource; this method makes no close call of its
        // own.
        kbuilder.add(ResourceFactory.newInputStreamResource(inputStream), ResourceType.DRL);
        addPackageRules(kbuilder, delExistsPackage);
    }

    public static final void addInputStreamPackageRules(List<InputStream> inputStreamList, boolean delExistsPackage) throws RuntimeException {
        // All streams are compiled together by one builder and pass the conflict check as one
        // batch.
        KnowledgeBuilder kbuilder = KnowledgeBuilderFactory.newKnowledgeBuilder();
        for(InputStream inputStream : inputStreamList) {
            kbuilder.add(ResourceFactory.newInputStreamResource(inputStream), ResourceType.DRL);
        }
        addPackageRules(kbuilder, delExistsPackage);
    }

    public static StatefulKnowledgeSession getStatefulKnowledgeSession() {
        // Each call returns a new session on the shared base; the caller must dispose it.
        return KNOWLEDGE_BASE.newStatefulKnowledgeSession();
    }

    /**
     *
     * @param agendaFilter
     * @param fact
     * @param globalVarMap global variable
     * @throws RuntimeException
     */
    public static void statefulKnowledgeSessionFireAll(AgendaFilter agendaFilter, Object[] fact, Map<String, Object> globalVarMap) throws RuntimeException {
        // Opens a new session on each call and disposes it once done, also when the fact check or
        // the firing throws.
        StatefulKnowledgeSession statefulKnowledgeSession = getStatefulKnowledgeSession();
        try {
            // Globals are set before any fact is inserted, so rules that read globals can use them
            // during matching.
            if(null != globalVarMap && !globalVarMap.isEmpty()) {
                Set<Map.Entry<String, Object>> entrySet = globalVarMap.entrySet();
                for(Map.Entry<String, Object> entry : entrySet) {
                    statefulKnowledgeSession.setGlobal(entry.getKey(), entry.getValue());
                }
            }
            // Globals are set even when no fact is given; the exception below is still followed by
            // dispose in the finally block.
            if(null != fact && fact.length > 0) {
                for(Object obj : fact) {
                    statefulKnowledgeSession.insert(obj);
                }
                // A null filter fires every activated rule; otherwise only the activations the
                // filter accepts fire.
                if(null != agendaFilter) {
                    statefulKnowledgeSession.fireAllRules(agendaFilter);
                } else {
                    statefulKnowledgeSession.fireAllRules();
                }
            } else {
                throw new RtException("请至少指定一个fact!");
            }
        } finally {
            statefulKnowledgeSession.dispose();
        }
    }

    public static void statefulKnowledgeSessionFireAll(AgendaFilter agendaFilter, Object... fact) throws RuntimeException {
        // The varargs become the fact array; calling with no facts gives an empty array and so an
        // RtException.
        statefulKnowledgeSessionFireAll(agendaFilter, fact, null);
    }

    public static void statefulKnowledgeSessionFireAll(AgendaFilter agendaFilter, Map<String, Object> globalVarMap, Object... fact) throws RuntimeException {
        // Takes the globals before the varargs so both can be passed, and forwards them in the
        // array-first order.
        statefulKnowledgeSessionFireAll(agendaFilter, fact, globalVarMap);
    }

    public static StatelessKnowledgeSession getStatelessKnowledgeSession() throws RuntimeException {
        // A new stateless session is made per call and needs no dispose.
        return KNOWLEDGE_BASE.newStatelessKnowledgeSession();
    }

    /**
     *
     * @param globalVarMap global variable
     * @param fact
     * @throws RuntimeException
     */
    public static void statelessKnowledgeSessionExecute(Map<String, Object> globalVarMap, Object... fact) throws RuntimeException {
        StatelessKnowledgeSession statelessKnowledgeSession = getStatelessKnowledgeSession();

        // len sizes the command list as globals plus facts; with 2 globals and 3 facts it is 5.
        int len = 0;
        if(null != globalVarMap && !globalVarMap.isEmpty()) {
            len = globalVarMap.size();
        }
        if(null != fact && fact.length > 0) {
            len += fact.length;
            List<Command<?>> commandList = new ArrayList<Command<?>>(len);
            // Set-global commands are queued before the inserts inside one batch, so rules can
            // read the globals while matching.
            if(null != globalVarMap) {
                // Only null is checked here; an empty map adds no commands.
                Set<Map.Entry<String, Object>> entrySet = globalVarMap.entrySet();
                for(Map.Entry<String, Object> entry : entrySet) {
                    commandList.add(CommandFactory.newSetGlobal(entry.getKey(), entry.getValue()));
                }
            }
            if(null != fact && fact.length > 0) {
                for(Object obj : fact) {
                    commandList.add(CommandFactory.newInsert(obj));
                }
            }
            // With no globals and one fact the list holds one command and runs on its own; two or
            // more commands run as one batch execution.
            if(commandList.size() == 1) {
                statelessKnowledgeSession.execute(commandList.get(0));
            } else {
                statelessKnowledgeSession.execute(CommandFactory.newBatchExecution(commandList));
            }
        } else {
            // Globals alone do not run the session; at least one fact is required.
            throw new RtException("请至少指定一个fact!");
        }
    }
}
