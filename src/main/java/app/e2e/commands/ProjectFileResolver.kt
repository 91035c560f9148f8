package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eExecutionException

/**
 * Supplies the text of a file that a flow refers to, given the file asking, the path as written
 * and the folder of the file asking.
 */
fun interface FilePathResolver {
    /**
     * @param requester the file asking, for the error message.
     * @param path the file exactly as written in the YAML.
     * @param folder the folder the requester lives in.
     * @return that file's text.
     */
    fun resolve(requester: String, path: String, folder: String?): String

    /**
     * The shared resolver never returns text: it ignores the folder and throws on every call, so a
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
