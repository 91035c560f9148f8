/*
 * Builds two name sets for the scripting language from DsCatalog: one for completion, made of
 * command names, function names, subject alias keys and fixed keywords, and a smaller one of
 * command names plus keywords. Both are computed on first access, so the catalog is read only
 * then, and each result is cached for later calls.
 */
package app.e2e.commands;

import ge.devtool.app.e2e.engine.ds.DsCatalog;
import ge.devtool.app.e2e.engine.ds.DsCommandDoc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public final class DsVocabulary {

    private static final Set<String> keywords;
    private static final Lazy completionNames$delegate;
    private static final Lazy commandNameSet$delegate;

    static {
        // Fixed words added to both sets, so they count as known names even when no catalog entry
        // carries them.
        keywords = SetsKt.setOf("if", "else", "val", "fun", "scope", "onComplete", "onError", "true", "false", "platform", "visible", "notVisible", "item");

        // Kotlin's default lazy is synchronized, so concurrent first calls still compute each set
        // once.
        completionNames$delegate = LazyKt.lazy(DsVocabulary::computeCompletionNames);
        commandNameSet$delegate = LazyKt.lazy(DsVocabulary::computeCommandNameSet);
    }

    public static final Set<String> getCompletionNames() {
        return (Set) completionNames$delegate.getValue();
    }

    public static final Set<String> getCommandNameSet() {
        return (Set) commandNameSet$delegate.getValue();
    }

    private static final Set computeCompletionNames() {
        Iterable commands = DsCatalog.INSTANCE.getCommands();
        // A LinkedHashSet drops duplicate command names and keeps the catalog's order.
        Collection commandNames = new LinkedHashSet();
        for (Object item : commands) {
            DsCommandDoc doc = (DsCommandDoc) item;
            String name = doc.getName();
            commandNames.add(name);
        }
        Set names = (Set) commandNames;
        Iterable functionSpecs = DsCatalog.INSTANCE.getFunctionSpecs();
        // The list is sized to the spec count, or 10 when that count can't be known; duplicate
        // function names are removed by the set union below.
        Collection functionNames = new ArrayList(CollectionsKt.collectionSizeOrDefault(functionSpecs, 10));
        for (Object item : functionSpecs) {
            CatalogItem spec = (CatalogItem) item;
            String name = spec.getName();
            functionNames.add(name);
        }
        // Each plus builds a new set; the result lists commands, then functions, then subject
        // alias keys, then keywords, and a name already present is not added again.
        return SetsKt.plus(SetsKt.plus(SetsKt.plus(names, (Iterable) functionNames), (Iterable) DsCatalog.INSTANCE.getSubjectAliases().keySet()), (Iterable) keywords);
    }

    /**
     * Repeats the command-name pass of computeCompletionNames, so both sets list commands in the
     * same order.
     */
    private static final Set computeCommandNameSet() {
        Iterable commands = DsCatalog.INSTANCE.getCommands();
        Collection commandNames = new LinkedHashSet();
        for (Object item : commands) {
            DsCommandDoc doc = (DsCommandDoc) item;
            String name = doc.getName();
            commandNames.add(name);
        }
        Set names = (Set) commandNames;
        return SetsKt.plus(names, (Iterable) keywords);
    }
}
