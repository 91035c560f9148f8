package app.e2e.commands

import app.e2e.commands.Expr.*
import app.e2e.commands.Statement.*
import ge.devtool.app.e2e.engine.ds.DsSyntaxException

/**
 * Recursive-descent parser producing the statements and expressions of the DSL.
 * A statement ends at a newline; in collect mode every syntax error that can be
 * recovered from is recorded instead of aborting the parse.
 */
class DslParser(
    private val source: String,
    presets: Map<String, String> = emptyMap(),
    /** null = fail fast on the first error; non-null = collect every error. */
    private val errors: MutableList<DsSyntaxException>? = null,
) {
    private val lexer = DsTokenizer(source, presets, errors)
    val tokens: List<DsToken> = lexer.tokenize()
    private val lines = source.lines()
    private var pos = 0
    // > 0 means inside a call's or list's parentheses, where newlines are free.
    private var depth = 0

    /** Ranges reported by the lexer. */
    val commentRanges: List<IntRange> get() = lexer.comments

    fun parse(): List<Statement> {
        val statements = mutableListOf<Statement>()
        skipNewlines()
        while (peek().kind != TokenType.EOF) {
            if (errors == null) {
                if (peek().kind == TokenType.RBRACE) {
                    throw syntaxError(peek(), "'}' without a matching '{'")
                }
                val startToken = peek()
                val statement = parseStatement()
                // The last token consumed ends the statement, so it gives the end line and span
                // end.
                val endToken = tokens[pos - 1]
                statements += withSpan(
                    statement,
                    endToken.line,
                    startToken.start until endToken.end,
                )
                endStatement()
                continue
            }
            // Collect mode: record the error, skip to the next statement, keep scanning.
            val before = pos
            try {
                if (peek().kind == TokenType.RBRACE) {
                    throw syntaxError(peek(), "'}' without a matching '{'")
                }
                val startToken = peek()
                val statement = parseStatement()
                val endToken = tokens[pos - 1]
                statements += withSpan(
                    statement,
                    endToken.line,
                    startToken.start until endToken.end,
                )
                endStatement()
            } catch (e: DsSyntaxException) {
                errors.add(e)
                // Rewinds to the statement's first token so the scan below counts every bracket
                // the failed statement opened.
                pos = before
                skipToStatement(inBlock = false)
            }
        }
        return statements
    }

    /**
     * Panic-mode recovery: skips to the start of the next statement. At the top
     * level (`inBlock` = false) that's the next NEWLINE at brace depth 0 where the
     * statement can end. Inside a block (`inBlock` = true) it's that NEWLINE or
     * the block's own closing RBRACE, whichever comes first, so recovery never
     * eats the rest of the block.
     */
    private fun skipToStatement(inBlock: Boolean) {
        // A throw can leave depth above zero from an unclosed '(' or '['. Resetting it keeps peek
        // and advance from skipping newlines during recovery.
        depth = 0
        // Column of the failed statement's first token, the left edge used by lineEndsStatement.
        val statementStartColumn = tokens[pos].column
        var braceDepth = 0
        var parenDepth = 0 // > 0: inside ( or [ opened since the statement start
        while (true) {
            when (tokens[pos].kind) {
                TokenType.EOF -> return
                TokenType.LBRACE -> braceDepth++
                TokenType.RBRACE -> if (braceDepth > 0) {
                    braceDepth--
                } else if (inBlock) {
                    return
                }
                TokenType.LPAREN, TokenType.LBRACKET -> parenDepth++
                TokenType.RPAREN, TokenType.RBRACKET -> parenDepth = maxOf(0, parenDepth - 1)
                // Newlines inside nested braces never end the statement. A following line that
                // starts with '.' continues it.
                TokenType.NEWLINE -> if (braceDepth == 0 && statementEndsHere(parenDepth, statementStartColumn)) {
                    skipNewlines()
                    return
                }
                else -> {}
            }
            pos++
        }
    }

    // A balanced line ends a statement. Inside parentheses, a line whose next
    // token starts at or left of the statement-start column (see
    // [lineEndsStatement]) ends it too, so a forgotten ')' on one line does not
    // swallow every statement that follows.
    private fun statementEndsHere(parenDepth: Int, statementStartColumn: Int): Boolean =
        (parenDepth == 0 || lineEndsStatement(pos + 1, statementStartColumn)) &&
            !nextLineStartsWithDot()

    // True when the first token after the newlines from [from] starts at or left
    // of [column] and is neither a closer nor a '.', or when no token follows.
    private fun lineEndsStatement(from: Int, column: Int): Boolean {
        var i = from
        while (i < tokens.size && tokens[i].kind == TokenType.NEWLINE) {
            i++
        }
        // Running out of tokens counts as the end of the statement.
        val next = tokens.getOrNull(i) ?: return true
        // A line opening with ')', ']', '}' or '.' still belongs to the open statement.
        return next.column <= column && next.kind !in closers && next.kind != TokenType.DOT
    }

    // Column of the first token on a line.
    private fun firstColumnOfLine(line: Int): Int =
        tokens.first { it.line == line && it.kind != TokenType.NEWLINE }.column

    /**
     * The [Statement] returned by [parseStatement] starts with its default
     * position fields; this stamps the [endLine] and source [span] onto each
     * variant the parser can produce.
     */
    private fun withSpan(statement: Statement, endLine: Int, span: IntRange): Statement =
        when (statement) {
            is Command -> statement.copy(endLine = endLine, span = span)
            is Assign -> statement.copy(endLine = endLine, span = span)
            is IfStatement -> statement.copy(endLine = endLine, span = span)
        }

    private fun parseStatement(): Statement {
        val token = peek()
        // Lines are 1-based. The text is empty when the line is out of range.
        val text = lines.getOrNull(token.line - 1)?.trim().orEmpty()
        if (token.kind == TokenType.IDENT && token.text == "if") {
            return parseIf(text)
        }
        // Checked before the reassignment form, so `val = 1` fails asking for a name.
        if (token.kind == TokenType.IDENT && token.text == "val") {
            advance()
            val name = expect(TokenType.IDENT, "a variable name after 'val'").text
            expect(TokenType.ASSIGN, "'=' after 'val $name'")
            return Assign(name, parseExpr(), declares = true, line = token.line, raw = text)
        }
        if (token.kind == TokenType.IDENT && peek(1).kind == TokenType.ASSIGN) {
            advance()
            advance()
            return Assign(token.text, parseExpr(), declares = false, line = token.line, raw = text)
        }
        val expr = parseExpr()
        // Only a call or a bare name can stand as a command. `1 + 2` alone is rejected.
        if (expr !is CallExpr && expr !is NameRef) {
            throw syntaxError(token, "expected a command, e.g. tap(\"Login\")")
        }
        val body = if (peek().kind == TokenType.LBRACE) parseBlock() else null
        return Command(expr, body, line = token.line, raw = text)
    }

    private fun parseIf(text: String): IfStatement {
        val token = advance()
        expect(TokenType.LPAREN, "'(' after 'if'")
        // Newlines may fall inside the condition. If a throw skips the decrement, recovery resets
        // depth.
        depth++
        if (peek().kind == TokenType.RPAREN) {
            throw syntaxError(peek(), "if needs a condition, e.g. if (visible(\"Allow\"))")
        }
        val condition = parseExpr()
        expect(TokenType.RPAREN, "')' to close the condition")
        depth--
        val body = parseBlock()
        // hasElse only looks ahead. Newlines are consumed only when an 'else' follows, otherwise
        // endStatement needs them.
        val elseBody = if (hasElse()) {
            skipNewlines()
            // Consumes 'else'. depth is 0 here, so the newlines had to be skipped first.
            advance()
            if (peek().kind == TokenType.IDENT && peek().text == "if") {
                val elseText = lines.getOrNull(peek().line - 1)?.trim().orEmpty()
                // `else if` becomes a one-item else block holding the nested if. Its text is the
                // source line of the inner 'if'.
                listOf(parseIf(elseText))
            } else {
                parseBlock()
            }
        } else {
            null
        }
        return IfStatement(condition, body, elseBody, line = token.line, raw = text)
    }

    // 'else' may appear on the line after the if block's closing brace.
    private fun hasElse(): Boolean {
        var i = pos
        while (tokens[i].kind == TokenType.NEWLINE) {
            i++
        }
        return tokens[i].kind == TokenType.IDENT && tokens[i].text == "else"
    }

    private fun parseBlock(): List<Statement> {
        val open = expect(TokenType.LBRACE, "'{'")
        val items = mutableListOf<Statement>()
        skipNewlines()
        while (peek().kind != TokenType.RBRACE) {
            if (peek().kind == TokenType.EOF) {
                // Reported at the '{' because the input ended before its '}'.
                throw syntaxError(open, "'{' is not closed")
            }
            if (errors == null) {
                items += parseStatement()
                // Lets the last statement sit directly before '}', as in `{ tap("a") }`.
                if (peek().kind != TokenType.RBRACE) {
                    endStatement()
                }
                continue
            }
            // Collect mode: recover so a bad command or a bad nested block inside
            // the block does not abort it, and the real outer '}' is still found.
            val before = pos
            try {
                items += parseStatement()
                if (peek().kind != TokenType.RBRACE) {
                    endStatement()
                }
            } catch (e: DsSyntaxException) {
                errors.add(e)
                pos = before
                skipToStatement(inBlock = true)
            }
        }
        // Consumes the block's '}'.
        advance()
        return items
    }

    // A statement ends with a newline or the end of input.
    private fun endStatement() {
        val token = peek()
        if (token.kind != TokenType.NEWLINE && token.kind != TokenType.EOF) {
            throw syntaxError(token, "unexpected '${token.text}': one command per line")
        }
        skipNewlines()
    }

    fun parseExpr(): Expr = parseBinary(0)

    // One level per Operators.precedenceLevels entry, each left-associative.
    private fun parseBinary(level: Int): Expr {
        if (level == Operators.precedenceLevels.size) {
            return parseUnary()
        }
        // Level 0 binds most loosely. Each loop makes `a op b op c` parse as `(a op b) op c`.
        var left = parseBinary(level + 1)
        while (peek().kind == TokenType.OPERATOR &&
            peek().text in Operators.precedenceLevels[level]
        ) {
            val operator = advance()
            left = BinaryOp(operator.text, left, parseBinary(level + 1), operator.line)
        }
        return left
    }

    private fun parseUnary(): Expr {
        val token = peek()
        if (token.kind == TokenType.OPERATOR && (token.text == "!" || token.text == "-")) {
            advance()
            // Recursion allows stacked prefixes such as `!!x`. Prefixes bind looser than postfix,
            // so `-a.b` is `-(a.b)`.
            return UnaryOp(token.text, parseUnary(), token.line)
        }
        return parsePostfix(parsePrimary())
    }

    // Applies calls and member accesses, including chains continued on the next line.
    private fun parsePostfix(initial: Expr): Expr {
        var expr = initial
        while (true) {
            expr = when {
                // Only a bare name is called here. A name after '.' followed by '(' becomes a call
                // with a receiver in the branch below.
                peek().kind == TokenType.LPAREN && expr is NameRef -> parseCall(
                    expr.name,
                    receiver = null,
                    line = expr.line,
                )
                peek().kind == TokenType.DOT || nextLineStartsWithDot() -> {
                    // Step over newlines: a continuation dot that starts the
                    // next line is not the current token yet.
                    while (tokens[pos].kind == TokenType.NEWLINE) {
                        pos++
                    }
                    advance()
                    val name = expect(TokenType.IDENT, "a name after '.'")
                    if (peek().kind == TokenType.LPAREN) {
                        parseCall(name.text, receiver = expr, line = name.line)
                    } else {
                        MemberAccess(expr, name.text, name.line)
                    }
                }
                else -> return expr
            }
        }
    }

    // A method chain written across lines, e.g. ".tt(n)\n  .started()".
    private fun nextLineStartsWithDot(): Boolean {
        var i = pos
        while (tokens[i].kind == TokenType.NEWLINE) {
            i++
        }
        // Requires at least one newline before the '.', so a '.' on the same line is left to the
        // DOT check.
        return i > pos && tokens[i].kind == TokenType.DOT && tokens[i].line > tokens[pos].line
    }

    private fun parseCall(name: String, receiver: Expr?, line: Int): CallExpr {
        val open = expect(TokenType.LPAREN, "'('")
        depth++
        val positional = mutableListOf<Expr>()
        val named = mutableListOf<Pair<String, Expr>>()
        // For a call with a receiver, a '.' on a later line at or left of the
        // call line's indentation continues the chain, not the arguments.
        while (peek().kind != TokenType.RPAREN && (receiver == null || !dotContinues(open))) {
            parseArgument(positional, named)
            if (peek().kind != TokenType.COMMA) {
                break
            }
            // A comma followed directly by ')' is allowed, so `f(a,)` parses.
            advance()
        }
        // A missing ')' is reported at the '(' when the input ends, a '}' comes,
        // or the next token sits on a later line at or left of the call line's
        // indentation. Anything else is for expect below to report.
        val end = peek()
        val statementEnded = end.kind == TokenType.EOF || end.kind == TokenType.RBRACE ||
            (end.line > open.line && end.column <= firstColumnOfLine(open.line))
        if (end.kind != TokenType.RPAREN && statementEnded) {
            throw syntaxError(open, "$name( is not closed")
        }
        expect(TokenType.RPAREN, "')' to close $name(")
        depth--
        return CallExpr(name, positional, named, line = line, receiver = receiver)
    }

    private fun parseArgument(positional: MutableList<Expr>, named: MutableList<Pair<String, Expr>>) {
        val token = peek()
        // A quoted string may name an argument too, as in `"x-y" = 1`.
        if ((token.kind == TokenType.IDENT || token.kind == TokenType.STRING) &&
            peek(1).kind == TokenType.ASSIGN
        ) {
            advance()
            advance()
            // Duplicate names are rejected. Positional arguments may not follow named ones.
            if (named.any { it.first == token.text }) {
                throw syntaxError(token, "'${token.text}' is given twice")
            }
            named += token.text to parseExpr()
        } else if (named.isEmpty()) {
            positional += parseExpr()
        } else {
            throw syntaxError(token, "unnamed arguments go before named ones")
        }
    }

    // True when the next token is a '.' on a later line than [open], at or left
    // of that line's indentation.
    private fun dotContinues(open: DsToken): Boolean {
        val token = peek()
        return token.kind == TokenType.DOT && token.line > open.line &&
            token.column <= firstColumnOfLine(open.line)
    }

    private fun parsePrimary(): Expr {
        val token = advance()
        return when (token.kind) {
            TokenType.LPAREN -> {
                depth++
                val expr = parseExpr()
                expect(TokenType.RPAREN, "')'")
                depth--
                expr
            }
            TokenType.LBRACKET -> parseList(token)
            TokenType.STRING -> StringLit(token.text, token.line)
            TokenType.NUMBER -> NumberLit(token.text, token.line)
            // The lexer must give duration text as a plain integer, or toLong throws
            // NumberFormatException.
            TokenType.DURATION -> Duration(token.text.toLong(), token.line)
            TokenType.PERCENT -> Percent(token.text, token.line)
            TokenType.PARAM -> ParamRef(
                token.text,
                token.line,
                DsSourceScanner.validateReference(source, token.start, token.end),
            )
            TokenType.IDENT -> NameRef(token.text, token.line)
            else -> throw syntaxError(
                token,
                if (token.kind == TokenType.NEWLINE) "the line ends too early" else "unexpected '${token.text}'",
            )
        }
    }

    private fun parseList(open: DsToken): ListLit {
        depth++
        val items = mutableListOf<Expr>()
        while (peek().kind != TokenType.RBRACKET) {
            items += parseExpr()
            if (peek().kind != TokenType.COMMA) {
                break
            }
            // As in calls, a trailing comma before ']' is allowed, and `[]` yields an empty list.
            advance()
        }
        expect(TokenType.RBRACKET, "']' to close the list")
        depth--
        return ListLit(items, line = open.line)
    }

    private fun peek(offset: Int = 0): DsToken {
        var i = pos
        var remaining = offset
        while (true) {
            // Newlines are re-skipped at each step. Inside brackets the offset counts only
            // non-newline tokens.
            if (depth > 0) { // inside ( [: newlines are free
                while (tokens[i].kind == TokenType.NEWLINE) {
                    i++
                }
            }
            // Stops at EOF, so a look past the end always returns EOF.
            if (remaining == 0 || tokens[i].kind == TokenType.EOF) {
                return tokens[i]
            }
            i++
            remaining--
        }
    }

    private fun advance(): DsToken {
        if (depth > 0) {
            while (tokens[pos].kind == TokenType.NEWLINE) {
                pos++
            }
        }
        val token = tokens[pos]
        // Never moves past EOF, so repeated calls at the end keep returning EOF.
        if (token.kind != TokenType.EOF) {
            pos++
        }
        return token
    }

    private fun expect(kind: TokenType, what: String): DsToken {
        val token = peek()
        if (token.kind != kind) {
            throw syntaxError(token, "expected $what")
        }
        return advance()
    }

    private fun skipNewlines() {
        // Ignores depth. Callers use it only where newlines separate statements.
        while (tokens[pos].kind == TokenType.NEWLINE) {
            pos++
        }
    }

    private fun syntaxError(token: DsToken, message: String) =
        DsSyntaxException(token.line, token.column, message)

    private companion object {
        private val closers = setOf(TokenType.RPAREN, TokenType.RBRACKET, TokenType.RBRACE)
    }
}
