package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eExecutionException

/**
 * Supplies the path of a file that a flow refers to, given the command asking, the path as written
 * and the file the command was written in.
 */
fun interface FilePathResolver {
    /**
     * @param requester the command asking, for the error message.
     * @param path the file exactly as written in the flow.
     * @param sourcePath the file the requester was written in.
     * @return that file's path.
     */
    fun resolve(requester: String, path: String, sourcePath: String?): String

    /**
     * The shared resolver never returns a path: it ignores the source file and throws on every call, so a
     * flow that reads any file fails at that step instead of getting empty content.
     */
    companion object {

        /**
         * The answer for a flow with no project beside it: it has nothing to resolve against, so
         * every call throws and names what it was asked for.
         */
        val resolver: FilePathResolver = FilePathResolver { requester, path, _ ->
            throw E2eExecutionException(
                "$requester: can't read '$path' from this computer: the run has no project folder.",
            )
        }
    }
}
