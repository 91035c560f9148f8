/*
 * Maps the two callback keywords, onComplete and onError, to their flow-prefixed names; built once
 * and read through a raw-typed getter.
 */
package app.e2e.commands;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class CallbackAliases {

    public static final Map<String, String> callbackAliases;

    public static final Map getCallbackAliases() {
        return callbackAliases;
    }

    static {
        callbackAliases = MapsKt.mapOf(TuplesKt.to("onComplete", "onFlowComplete"), TuplesKt.to("onError", "onFlowError"));
    }
}
