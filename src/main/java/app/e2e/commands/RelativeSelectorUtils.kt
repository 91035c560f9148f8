/*
 * Extension helpers on E2eElementSelector that list its relative-position links and gather every
 * nested selector. relationsOf pairs each non-null relation with its position in a fixed order;
 * flattenSelectors recurses through childOf first, then those relations, giving a depth-first list
 * without the receiver itself.
 */
package app.e2e.commands

fun E2eElementSelector.relationsOf(): List<Pair<RelativePosition, E2eElementSelector>> {
    val result = mutableListOf<Pair<RelativePosition, E2eElementSelector>>()
    below?. let { result += RelativePosition.BELOW to it }
    above?. let { result += RelativePosition.ABOVE to it }
    leftOf?. let { result += RelativePosition.LEFT_OF to it }
    rightOf?. let { result += RelativePosition.RIGHT_OF to it }
    containsChild?. let { result += RelativePosition.CONTAINS_CHILD to it }
    siblingOf?. let { result += RelativePosition.SIBLING_OF to it }
    return result
}

// True if any relative-position selector is set (childOf is not counted).
fun E2eElementSelector.hasRelation(): Boolean {
    return below != null || above != null || leftOf != null || rightOf != null || containsChild != null ||
        siblingOf != null
}

fun E2eElementSelector.hasParentOrRelation(): Boolean {
    return childOf != null || hasRelation()
}

fun E2eElementSelector.flattenSelectors(): List<E2eElementSelector> {
    val result = mutableListOf<E2eElementSelector>()
    // Parents come before their descendants: if the receiver's childOf is A and A's childOf is B,
    // the list starts [A, B].
    childOf?.let { result += listOf(it) + it.flattenSelectors() }
    relationsOf().forEach { (_, selector) ->
        result += listOf(selector) + selector.flattenSelectors()
    }
    return result
}
