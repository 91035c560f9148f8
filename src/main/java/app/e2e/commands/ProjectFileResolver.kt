package app.e2e.commands

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path

/**
 * Turns a script's path into a file the run can read. Relative paths resolve
 * against the folder of the file the command was written in.
 *
 * A resolved path may not leave the project folder: anything that escapes it — by
 * a relative `..` hop, an absolute path outside, or a symlink pointing out — is
 * reported as an error.
 */
class ProjectFileResolver(projectDir: File) : FilePathResolver {

private companion object {
    /** Resolves symlinks and "..", or null when the path can't be read. */
    fun canonicalize(path: Path): Path? = try {
        path.toRealPath()
    } catch (e: IOException) {
        null
    }
}

/** The project folder; paths that leave it are refused. */
private val root: Path = canonicalize(projectDir.toPath()) ?: projectDir.toPath().toAbsolutePath().normalize()

/**
 * Resolves [path] against the folder of [sourcePath] — the file the running command
 * was written in. [command] prefixes the error messages.
 */
override fun resolve(command: String, path: String, sourcePath: String?): String {
    if (path.isBlank()) throw E2eExecutionException("$command: the path is empty")
    val requested = File(path)
    val candidate = if (requested.isAbsolute) requested.toPath()
    else baseDirOf(sourcePath).resolve(path)
    // Checked on the normalized path first, so a `..` escape is refused even when the target
    // doesn't exist rather than reported as not found.
    if (!candidate.toAbsolutePath().normalize().startsWith(root)) throw outsideProject(command, path)
    val real = try {
        candidate.toRealPath()
    } catch (e: NoSuchFileException) {
        throw E2eExecutionException("$command: file not found: '$path'")
    } catch (e: IOException) {
        throw E2eExecutionException("$command: can't read '$path'")
    }
    // A symlink inside the project may still point out of it.
    if (!real.startsWith(root)) throw outsideProject(command, path)
    // Directories and other non-regular entries are refused even inside the project.
    if (!Files.isRegularFile(real)) throw E2eExecutionException("$command: '$path' is not a file")
    return real.toString()
}

private fun outsideProject(command: String, path: String): E2eExecutionException = E2eExecutionException(
    "$command: '$path' is outside the project folder ($root). Put the file inside it and use a relative path."
)

/** The folder of [sourcePath], or the project folder when there is none or it lies outside the project. */
private fun baseDirOf(sourcePath: String?): Path {
    if (sourcePath.isNullOrBlank()) return root
    // A path with no parent folder resolves against the project folder.
    val directory = File(sourcePath).absoluteFile.parentFile?.toPath()
        ?: return root
    val resolved = canonicalize(directory) ?: return root
    // A base folder outside the project falls back to the project folder, so relative paths then
    // start from it.
    return resolved.takeIf { resolved.startsWith(root) } ?: root
}
}
