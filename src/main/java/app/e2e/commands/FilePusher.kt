package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.io.File
import java.nio.file.Files

/**
 * Resolves a [PushFile] into an on-disk [File] and hands it to [block]:
 *   - [PushFile.localPath] is used as-is (made absolute); if no file exists there an
 *     [E2eExecutionException] is thrown.
 *   - Otherwise [PushFile.content] (empty if absent) is written into a fresh temporary directory
 *     under [PushFile.name].
 *
 * The temporary directory is always deleted after [block] returns or throws.
 */
object FilePusher {

    fun <T> pushFile(push: PushFile, block: (File) -> T): T {
        val sourcePath = push.localPath
        return if (sourcePath != null) {
            val source = File(sourcePath).absoluteFile
            if (!source.isFile) throw E2eExecutionException("pushFile: no file at ${source.path}")
            // A caller-supplied file is passed as-is and never deleted.
            block(source)
        } else {
            val tmpDir = Files.createTempDirectory("devtool-push-file").toFile()
            try {
                // Canonical paths make the prefix check below compare like with like, even when
                // the temp root is a symlink.
                val base = tmpDir.canonicalFile
                val temp = File(base, push.name).canonicalFile
                // Rejects names that resolve to the directory itself or outside it, such as "." or
                // "../x".
                if (temp == base || !temp.toPath().startsWith(base.toPath())) {
                    throw E2eExecutionException("pushFile: invalid file name ${push.name}")
                }
                temp.writeText(push.content.orEmpty())
                block(temp)
            } finally {
                tmpDir.deleteRecursively()
            }
        }
    }
}
