/*
 * A singleton holding one fixed set whose only entry is 'literal-translation', returned by its
 * getter.
 */
package app.e2e.commands;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class TranslationFlags {

    private static final Set<String> literalTranslation = SetsKt.setOf("literal-translation");

    private TranslationFlags() {
    }

    public static final TranslationFlags INSTANCE = new TranslationFlags();

    public final Set<String> getLiteralTranslation() {
        return literalTranslation;
    }

}
