/*
 * Splits a shell command string into separate commands and, for each command whose first token's
 * basename is input, reports its subcommand. Characters go one at a time into CommandTokenizer,
 * which ends a command at ;, | or & and a token at whitespace, keeping quoted text literal.
 * inputSubcommandOf then scans each resulting token list.
 */
package app.e2e.commands

object InputDeviceParser {

    fun inputSubcommands(shellCommand: String): List<String> {
        return tokenize(shellCommand).mapNotNull { cmd ->
            inputSubcommandOf(cmd)
        }
    }

    // For an `input` invocation, returns the first argument that is neither a flag nor a known source name.
    private fun inputSubcommandOf(cmd: List<String>): String? {
        if (cmd.firstOrNull()?.substringAfterLast('/') != "input") return null
        var i = 1
        while (i < cmd.size) {
            val arg = cmd[i]
            when {
                // -d takes a value, so both tokens are skipped. For example, input -d 2
                // touchscreen tap 10 20 skips -d, 2 and touchscreen, then returns tap.
                arg == "-d" -> i += 2
                arg.startsWith("-") -> i++
                arg !in knownDevices -> return arg
                else -> i++
            }
        }
        return null
    }

    private val knownDevices = setOf(
        "touchscreen", "touchpad", "touchnavigation","keyboard", "mouse",
        "dpad", "gamepad", "joystick", "trackball", "stylus", "rotaryencoder"
    )

    private fun tokenize(script: String): List<List<String>> {
        val tokenizer = CommandTokenizer()
        script.forEach { tokenizer.feed(it) }
        // The final endCommand flushes whatever follows the last separator, so text after an
        // unclosed quote becomes the last token.
        tokenizer.endCommand()
        return tokenizer.commands
    }

    private class CommandTokenizer {
        val commands = mutableListOf<List<String>>()
        private var current = mutableListOf<String>()
        private val buffer = StringBuilder()
        private var quoteChar: Char? = null

        fun feed(ch: Char) {
            when {
                quoteChar != null -> {
                    if (ch == quoteChar) quoteChar = null
                    else buffer.append(ch)
                }

                ch == '"' || ch == '\'' -> {
                    quoteChar = ch
                    // The placeholder makes the buffer non-empty, so an empty pair of quotes still
                    // produces an empty token; flushToken strips it out again.
                    buffer.append('\u0000')
                }

                ch == ';' || ch == '|' || ch == '&' -> endCommand()
                ch.isWhitespace() -> flushToken()
                else -> buffer.append(ch)
            }
        }

        fun endCommand() {
            flushToken()
            // Consecutive separators such as && leave current empty, so they add no command.
            if (current.isNotEmpty()) commands.add(current)
            current = mutableListOf()
        }

        private fun flushToken() {
            if (buffer.isEmpty()) return
            current.add(buffer.toString().replace("\u0000", ""))
            buffer.clear()
        }
    }
}
