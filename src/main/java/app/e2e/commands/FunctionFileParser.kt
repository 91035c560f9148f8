/*
 * Turns the text of a functions file into a list of DsFunction records, one per declaration, in
 * file order. The source is tokenized once at construction with NEWLINE tokens dropped, and a
 * single cursor then moves forward through the tokens via peek, advance and expectToken. parseFile
 * reads the optional scope header, then calls parseFunction until EOF. Each function's header is
 * read token by token, while its body is skipped by counting braces, kept as a raw slice of the
 * source, and re-parsed by DslParser only to reject nested declarations. Every error becomes a
 * DsFunctionException whose message starts with the file name and the line and column.
 */
package app.e2e.commands

import ge.devtool.app.e2e.engine.ds.DsFunctionException
import ge.devtool.app.e2e.engine.ds.DsSyntaxException

/**
 * Parses a functions file: an optional `scope(Name)` header followed by
 * function declarations. Names, parameter types, defaults, duplicates,
 * clashes with built-in words and nested functions are all checked here,
 * while the file is loaded.
 */
class FunctionFileParser(private val source: String, private val fileName: String) {

    /**
     * Tokenizing in the initializer means a lexical error is thrown by the constructor, before
     * parseFile runs; tokens keep their source offsets, so body slicing still works after NEWLINE
     * tokens are removed.
     */
    private val tokens: List<DsToken> = try {
        DsTokenizer(source).tokenize().filterNot { it.kind == TokenType.NEWLINE }
    } catch (e: DsSyntaxException) {
        // Rewraps the syntax error so that every failure from this parser has one exception type
        // and the same "file line L:C" prefix.
        throw DsFunctionException(
            "$fileName line ${e.line}:${e.column} ${e.detail}", e.line, e.column)
    }
    /**
     * Index of the next unread token; advance never moves it past the EOF token, which the code
     * relies on being last.
     */
    private var pos = 0

    fun parseFile(): List<DsFunction> {
        // Even with zero functions, a malformed `scope(...)` should fail now.
        val scope = parseScopeName()
        val functions = mutableListOf<DsFunction>()
        // Each pass consumes at least one token or throws, because peek is not EOF here and
        // advance therefore moves forward.
        while (peek().kind != TokenType.EOF) {
            functions += parseFunction(scope)
        }
        return functions
    }

    // -- scope(Name) header -------------------------------------------

    private fun parseScopeName(): String? {
        // Only `scope` immediately followed by `(` counts as a header; a bare `scope` falls
        // through to parseFunction, which reports it.
        if (!peek().isIdent("scope")) return null
        val open = tokens.getOrNull(pos + 1)
        if (open?.kind != TokenType.LPAREN) return null
        pos += 2
        val name = expectToken(TokenType.IDENT, "a scope name")
        expectToken(TokenType.RPAREN, "')'")
        // Checked after the parentheses are consumed, so the error points at the name token
        // itself.
        checkNotKeyword(name, "scope")
        return name.text
    }

    // -- fun ----------------------------------------------------------

    private fun parseFunction(scope: String?): DsFunction {
        val funTok = advance()
        if (!funTok.isIdent("fun")) {
            val message = if (funTok.isIdent("scope")) {
                "scope(…) must be the first statement"
            } else {
                "only fun declarations go in a functions file"
            }
            fail(funTok, message)
        }
        val name = expectToken(TokenType.IDENT, "a function name")
        checkNotKeyword(name, "function")
        expectToken(TokenType.LPAREN, "'('")
        val params = parseParams()
        val open = expectToken(TokenType.LBRACE, "'{' on the line of fun ${name.text}(…)")
        val close = skipBody()
        // For `fun f() { a }`, open.end is just past `{` and close.start is at `}`, so the body is
        // " a " with its spaces kept.
        val bodySource = source.substring(open.end, close.start)
        // Passing the line of `{` lets line numbers inside the body, which count from 1, be mapped
        // back to lines of the file.
        checkNoNestedFun(bodySource, open.line)
        return DsFunction(
            scope = scope,
            name = name.text,
            params = params,
            body = bodySource,
            file = fileName,
            line = funTok.line,
            bodyLine = open.line,
            bodyOffset = open.end
        )
    }

    private fun parseParams(): List<FunctionParam> {
        val params = mutableListOf<FunctionParam>()
        while (true) {
            // An empty list `()` ends here at once, and a trailing comma such as `(a: T,)` is
            // accepted as well, because the loop checks for `)` again after each comma.
            if (peek().kind == TokenType.RPAREN) break
            val name = expectToken(TokenType.IDENT, "a parameter name")
            // Parameter names are checked against getCommandNameSet, whereas function and scope
            // names are checked against getCompletionNames.
            if (name.text in DsVocabulary.getCommandNameSet()) {
                fail(name, "'${name.text}' is a command or word of the syntax; pick another parameter name")
            }
            if (params.any { it.name == name.text }) {
                fail(name, "parameter ${name.text} is declared twice")
            }
            expectToken(TokenType.COLON, "':' and a type after ${name.text}")
            val typeTok = expectToken(TokenType.IDENT, "a type")
            // fail returns Nothing, so the elvis branch leaves kind as a non-null ValueKind.
            val kind = ValueKind.fromLabel(typeTok.text) ?: fail(
                typeTok,
                "unknown type '${typeTok.text}'; use ${ValueKind.entries.joinToString { it.label }}"
            )
            var default: String? = null
            if (peek().kind == TokenType.ASSIGN) {
                advance()
                default = parseDefault(name.text, kind)
            }
            params += FunctionParam(name.text, kind, default)
            when (peek().kind) {
                TokenType.COMMA -> advance()
                TokenType.RPAREN -> Unit
                else -> fail(peek(), "expected ',' or ')'")
            }
        }
        // Consumes the `)` that ended the loop, so the caller continues at the body's `{`.
        advance()
        return params
    }

    /**
     * Checks `= literal` against the declared type and returns its source
     * text.
     */
    private fun parseDefault(paramName: String, kind: ValueKind): String {
        val first = advance()
        // A minus followed by a number, as in `= -5`, is joined into one literal; any other minus
        // is checked alone by checkArg.
        val literal = if (isMinus(first) && peek().kind == TokenType.NUMBER) {
            DsArgChecks.negate(first, advance())
        } else {
            first
        }
        // checkArg returns null when the literal fits the type, and an error message otherwise.
        DsArgChecks.checkArg(literal, kind)?.let { fail(literal, "default of $paramName: $it") }
        // The literal's source text, quotes and escapes as written.
        return source.substring(literal.start, literal.end)
    }

    // -- body ---------------------------------------------------------

    /**
     * Called just after the body's `{`; returns the matching `}` with
     * braces nested inside the body balanced.
     */
    private fun skipBody(): DsToken {
        // Starts at 1 because the caller has already consumed the opening brace.
        var depth = 1
        while (true) {
            val t = advance()
            when (t.kind) {
                TokenType.LBRACE -> depth++
                TokenType.RBRACE -> if (--depth == 0) return t
                // Needed because advance stays on EOF, so without this check an unclosed body
                // would loop forever.
                TokenType.EOF -> fail(t, "'{' is not closed")
                else -> Unit
            }
        }
    }

    private fun checkNoNestedFun(bodySource: String, bodyLine: Int) {
        val statements = try {
            DslParser(bodySource).parse()
        } catch (e: DsSyntaxException) {
            val line = bodyLine + e.line - 1
            throw DsFunctionException(
                "$fileName line $line:${e.column} ${e.detail}", line, e.column)
        }
        for (statement in statements) {
            if ((statement as? Statement.Command)?.call.matchesDecl("fun")) {
                val line = bodyLine + statement.line - 1
                // Only the statement's line is known, so the column is reported as 1.
                throw DsFunctionException(
                    "$fileName line $line: a function can't declare another function",
                    line, 1)
            }
        }
    }

    // -- helpers ------------------------------------------------------

    private fun Expr?.matchesDecl(name: String): Boolean =
        (this as? Expr.CallExpr)?.name == name || (this as? Expr.NameRef)?.name == name

    private fun checkNotKeyword(token: DsToken, what: String) {
        if (token.text in DsVocabulary.getCompletionNames()) {
            fail(token, "'${token.text}' is a command or word of the syntax; pick another $what name")
        }
    }

    private fun peek(): DsToken = tokens[pos]

    /**
     * At EOF the cursor stays put, so repeated calls keep returning EOF and callers must check for
     * it.
     */
    private fun advance(): DsToken = tokens[pos].also {
        if (it.kind != TokenType.EOF) pos++
    }

    private fun expectToken(kind: TokenType, what: String): DsToken {
        val token = advance()
        if (token.kind != kind) fail(token, "expected $what")
        return token
    }

    /**
     * Returning Nothing lets callers use fail inside expressions such as elvis and if branches.
     */
    private fun fail(token: DsToken, message: String): Nothing {
        throw DsFunctionException(
            "$fileName line ${token.line}:${token.column} $message", token.line, token.column)
    }
}
