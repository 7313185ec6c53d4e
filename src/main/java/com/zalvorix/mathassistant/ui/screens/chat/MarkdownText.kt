/*
 * Renders a chat message string as a Compose column with one element per input line. MarkdownText
 * picks a block style from each line's prefix and tracks whether it is inside a fenced code block.
 * It passes each line body to parseInlineMarkdown. That function first runs formatMathSymbols,
 * which strips dollar signs, swaps ASCII operators, expands backslash commands through
 * processLatexCommands and readBracedContent, then rewrites sqrt( calls, subscripts, superscripts
 * and fractions. Afterwards it scans the result for bold, italic, code and strikethrough markers.
 * Lines inside a code fence skip all inline and math processing.
 */
package com.zalvorix.mathassistant.ui.screens.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Simple Markdown renderer for chat messages.
 * Supports: # headings, **bold**, *italic*, `inline code`, ```code blocks```,
 *           - bullet lists, 1. numbered lists, > blockquotes, ~~strikethrough~~
 * Also converts inline LaTeX ($...$) to readable Unicode.
 */
@Composable
fun MarkdownText(
    markdown: String,
    color: Color = MaterialTheme.colorScheme.onSurface,
    fontSize: TextUnit = 15.sp,
    lineHeight: TextUnit = 22.sp
) {
    // Splitting only on "\n" means empty input still yields one empty line, which renders as a
    // single 4dp spacer.
    val lines = markdown.split("\n")
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A plain local rather than remembered state, recomputed top to bottom on every
        // composition, so whether a line counts as code depends only on how many fence lines
        // precede it; an unclosed fence turns every later line into code.
        var inCodeBlock = false
        
        lines.forEach { line ->
            val trimmedLine = line.trim()

            // Code block toggle
            if (trimmedLine.startsWith("```")) {
                // The fence line itself is never drawn, so any text after the backticks, such as a
                // language tag, is dropped.
                inCodeBlock = !inCodeBlock
                // The same 4dp gap marks both the opening and the closing fence.
                Spacer(Modifier.height(4.dp))
                return@forEach
            }

            // Code lines use the untrimmed line to keep indentation and get no inline or math
            // conversion; a blank line here becomes an empty Text, not a spacer.
            if (inCodeBlock) {
                Text(
                    text = line,
                    modifier = Modifier.padding(start = 12.dp),
                    color = color,
                    fontSize = fontSize,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = lineHeight
                )
            } else {
                // Outside code, blank lines collapse to a fixed 4dp gap instead of a full text
                // line.
                if (trimmedLine.isEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    return@forEach
                }

                // Heading
                if (trimmedLine.startsWith("### ")) {
                    // Heading levels add 1, 3 and 5 sp to the base size, so with the 15 sp default
                    // they render at 16, 18 and 20 sp while lineHeight stays at 22 sp; a marker
                    // without the trailing space, like "#Title", falls through to a paragraph.
                    Text(
                        text = parseInlineMarkdown(
                            trimmedLine.removePrefix("### "),
                            baseColor = color
                        ),
                        color = color,
                        fontSize = (fontSize.value + 1).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = lineHeight
                    )
                    return@forEach
                }
                if (trimmedLine.startsWith("## ")) {
                    Text(
                        text = parseInlineMarkdown(
                            trimmedLine.removePrefix("## "),
                            baseColor = color
                        ),
                        color = color,
                        fontSize = (fontSize.value + 3).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = lineHeight
                    )
                    return@forEach
                }
                if (trimmedLine.startsWith("# ")) {
                    Text(
                        text = parseInlineMarkdown(
                            trimmedLine.removePrefix("# "),
                            baseColor = color
                        ),
                        color = color,
                        fontSize = (fontSize.value + 5).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = lineHeight
                    )
                    return@forEach
                }

                // Bullet list
                if (trimmedLine.startsWith("- ") || trimmedLine.startsWith("• ")) {
                    // The marker and the item are separate Texts in a Row, so wrapped item lines
                    // stay aligned under the item text. The chained removePrefix calls turn "- •
                    // x" into just "x". A "* " bullet is not matched here and reaches the
                    // paragraph path, where the asterisk is read as an italic opener.
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text(
                            text = "• ",
                            color = color,
                            fontSize = fontSize,
                            lineHeight = lineHeight
                        )
                        Text(
                            text = parseInlineMarkdown(
                                trimmedLine.removePrefix("- ").removePrefix("• "),
                                baseColor = color
                            ),
                            color = color,
                            fontSize = fontSize,
                            lineHeight = lineHeight
                        )
                    }
                    return@forEach
                }

                // Numbered list
                if (trimmedLine.matches(Regex("^\\d+\\. .*"))) {
                    // The regex requires digits, a dot and a space, so the first dot is the one
                    // after the number; for "12. Solve 3.5x", number is "12" and text is "Solve
                    // 3.5x". The number is shown as written, never renumbered.
                    val number = trimmedLine.substringBefore(".")
                    val text = trimmedLine.substringAfter(". ")
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text(
                            text = "$number. ",
                            color = color,
                            fontSize = fontSize,
                            lineHeight = lineHeight
                        )
                        Text(
                            text = parseInlineMarkdown(text, baseColor = color),
                            color = color,
                            fontSize = fontSize,
                            lineHeight = lineHeight
                        )
                    }
                    return@forEach
                }

                // Blockquote
                if (trimmedLine.startsWith("> ")) {
                    // Only a single "> " prefix is stripped, so "> > x" shows "> x"; quotes are
                    // indented, italic and drawn at 70% alpha.
                    Text(
                        text = parseInlineMarkdown(trimmedLine.removePrefix("> "), baseColor = color),
                        modifier = Modifier.padding(start = 12.dp),
                        color = color.copy(alpha = 0.7f),
                        fontSize = fontSize,
                        fontStyle = FontStyle.Italic,
                        lineHeight = lineHeight
                    )
                    return@forEach
                }

                // Regular paragraph
                Text(
                    text = parseInlineMarkdown(trimmedLine, baseColor = color),
                    color = color,
                    fontSize = fontSize,
                    lineHeight = lineHeight
                )
            }
        }
    }
}

/**
 * Parse inline Markdown and math symbols into AnnotatedString.
 */
private fun parseInlineMarkdown(
    text: String,
    baseColor: Color
): AnnotatedString {
    // Math conversion runs on the whole line before markers are found, so text inside backticks is
    // converted too; "`x^2`" shows as monospace "x²".
    val processed = formatMathSymbols(text)
    return buildAnnotatedString {
        var i = 0
        // Every branch advances i by at least one, so the loop ends; an opener with no closer is
        // emitted as a literal character, so "**a" stays "**a".
        while (i < processed.length) {
            when {
                // Bold: **text**
                processed.startsWith("**", i) -> {
                    // The span content is appended as raw text, so markers do not nest; in "**a
                    // *b* c**" the asterisks around b appear literally in bold.
                    val end = processed.indexOf("**", i + 2)
                    if (end != -1) {
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                            append(processed.substring(i + 2, end))
                        }
                        i = end + 2
                    } else {
                        append(processed[i]); i++
                    }
                }
                // Italic: *text*
                processed.startsWith("*", i) && !processed.startsWith("**", i) -> {
                    // Pairs each single asterisk with the next one, so "2*3*4" renders as "234"
                    // with the 3 in italics.
                    val end = processed.indexOf("*", i + 1)
                    if (end != -1) {
                        withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                            append(processed.substring(i + 1, end))
                        }
                        i = end + 1
                    } else {
                        append(processed[i]); i++
                    }
                }
                // Inline code
                processed.startsWith("`", i) -> {
                    val end = processed.indexOf("`", i + 1)
                    if (end != -1) {
                        // The code background is the base text colour at 10% alpha, so it follows
                        // whatever colour the caller passes.
                        withStyle(SpanStyle(
                            fontFamily = FontFamily.Monospace,
                            background = baseColor.copy(alpha = 0.1f)
                        )) {
                            append(processed.substring(i + 1, end))
                        }
                        i = end + 1
                    } else {
                        append(processed[i]); i++
                    }
                }
                // Strikethrough
                processed.startsWith("~~", i) -> {
                    // A single tilde is not a marker here, and "~=" has already become "≈" in
                    // formatMathSymbols.
                    val end = processed.indexOf("~~", i + 2)
                    if (end != -1) {
                        withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) {
                            append(processed.substring(i + 2, end))
                        }
                        i = end + 2
                    } else {
                        append(processed[i]); i++
                    }
                }
                else -> {
                    append(processed[i])
                    i++
                }
            }
        }
    }
}

/**
 * Convert inline LaTeX to readable Unicode text.
 */
private fun formatMathSymbols(input: String): String {
    // Superscripts cover digits and a sign, while subscripts cover digits only, so "x_i" or "x^n"
    // stay unchanged.
    val superscriptMap = mapOf(
        '0' to '⁰', '1' to '¹', '2' to '²', '3' to '³', '4' to '⁴',
        '5' to '⁵', '6' to '⁶', '7' to '⁷', '8' to '⁸', '9' to '⁹',
        '+' to '⁺', '-' to '⁻'
    )
    val subscriptMap = mapOf(
        '0' to '₀', '1' to '₁', '2' to '₂', '3' to '₃', '4' to '₄',
        '5' to '₅', '6' to '₆', '7' to '₇', '8' to '₈', '9' to '₉'
    )

    // Keys are matched against the whole regex match, so only these exact numerator/denominator
    // pairs are replaced.
    val fractionMap = mapOf(
        "1/2" to "½", "1/3" to "⅓", "2/3" to "⅔", "1/4" to "¼", "3/4" to "¾",
        "1/5" to "⅕", "2/5" to "⅖", "3/5" to "⅗", "4/5" to "⅘",
        "1/6" to "⅙", "5/6" to "⅚", "1/7" to "⅐", "1/8" to "⅛", "3/8" to "⅜", "5/8" to "⅝", "7/8" to "⅞",
        "1/9" to "⅑", "1/10" to "⅒"
    )

    var result = input

    // Remove math delimiters ($$ and $)
    result = result.replace("\\$\\$".toRegex(), "")
    // Every dollar sign is removed, including one not used as a math delimiter, so "$5" shows as
    // "5".
    result = result.replace("\\$".toRegex(), "")

    // Common symbols
    result = result.replace("+-", "±")
    // "+/-" has no "+-" inside it, so the order of these two replacements does not matter; the
    // replacements apply anywhere in the line, not only in formulas.
    result = result.replace("+/-", "±")
    result = result.replace("!=", "≠")
    result = result.replace("~=", "≈")
    result = result.replace(">=", "≥")
    result = result.replace("<=", "≤")

    // LaTeX command processing
    result = processLatexCommands(result)
    // Runs after the backslash commands, whose output "√(" no longer starts with "sqrt(", so
    // nothing is converted twice.
    result = replaceSqrt(result)

    // Subscripts: x_2 or x_{12}
    result = result.replace("([a-zA-Z0-9])_(?:\\{(\\d+)\\}|(\\d+))".toRegex()) { match ->
        val base = match.groupValues[1]
        // An alternative that did not take part in the match yields an empty group value, so
        // ifEmpty picks whichever alternative matched; "x_{12}" becomes "x₁₂" and "a_3" becomes
        // "a₃".
        val subStr = match.groupValues[2].ifEmpty { match.groupValues[3] }
        val formattedSub = subStr.map { subscriptMap[it] ?: it }.joinToString("")
        "$base$formattedSub"
    }

    // Superscripts: x^2 or x^{-1}
    result = result.replace("([a-zA-Z0-9)'])\\^(?:\\{?)([+-]?)(\\d+)(?:\\})?".toRegex()) { match ->
        val base = match.groupValues[1]
        // The base may be a closing parenthesis or a prime, so "(a+b)^2" becomes "(a+b)²" and
        // "x^{-1}" becomes "x⁻¹".
        val sign = match.groupValues[2]
        val digits = match.groupValues[3]
        // The sign group matches at most one character, so single() cannot throw when it is
        // non-empty.
        val formattedSign = if (sign.isEmpty()) "" else superscriptMap[sign.single()]?.toString() ?: sign
        val formattedDigits = digits.map { superscriptMap[it] ?: it }.joinToString("")
        "$base$formattedSign$formattedDigits"
    }

    // Simple fractions like 1/2
    result = result.replace("\\b(\\d+)/(\\d+)\\b".toRegex()) { match ->
        fractionMap[match.value] ?: match.value
    }

    // The fraction step ran last, so "\frac{3}{4}" passes through "3/4" and ends as "¾"; "13/4"
    // matches whole, is not a key and stays unchanged.
    return result
}

/**
 * Rewrites plain "sqrt(...)" as "√(...)" by counting parentheses, so "sqrt(2(x+1))+1" becomes
 * "√(2(x+1))+1". If the parentheses never balance, the characters are copied one by one, leaving
 * the text unchanged.
 */
private fun replaceSqrt(input: String): String {
    val sb = StringBuilder()
    var i = 0
    while (i < input.length) {
        if (input.startsWith("sqrt(", i)) {
            // Five is the length of "sqrt(", so scanning starts just inside the opening
            // parenthesis at depth 1.
            val start = i + 5
            var parenDepth = 1
            var j = start
            while (j < input.length && parenDepth > 0) {
                when (input[j]) {
                    '(' -> parenDepth++
                    ')' -> parenDepth--
                }
                j++
            }
            if (parenDepth == 0) {
                // j stops one past the matching close parenthesis, so j - 1 excludes it from the
                // inner text.
                val inner = input.substring(start, j - 1)
                sb.append("√(").append(inner).append(")")
                i = j
                continue
            }
        }
        sb.append(input[i])
        i++
    }
    return sb.toString()
}

/**
 * Expands backslash commands in a single left-to-right pass. A command name is the longest run of
 * letters, so "\leq" is read whole rather than as "\le" plus "q". frac, sqrt and text take braced
 * arguments that are expanded recursively. Other names come from commandMap, and unknown ones such
 * as "\alpha" are kept as written.
 */
private fun processLatexCommands(input: String): String {
    val commandMap = mapOf(
        "times" to "×", "cdot" to "·", "div" to "÷",
        "neq" to "≠", "ne" to "≠", "approx" to "≈",
        "le" to "≤", "leq" to "≤", "ge" to "≥", "geq" to "≥",
        "pm" to "±", "mp" to "∓",
        "rightarrow" to "→", "leftarrow" to "←", "Rightarrow" to "⇒", "Leftarrow" to "⇐",
        "to" to "→", "quad" to " ", "qquad" to "  ",
        "infty" to "∞", "infinity" to "∞"
    )

    val sb = StringBuilder()
    var i = 0

    while (i < input.length) {
        if (input[i] == '\\') {
            if (i + 1 < input.length) {
                val next = input[i + 1]
                if (next == '\\') {
                    // A LaTeX line break becomes a real newline inside this one Text, because
                    // MarkdownText has already split the lines and does not classify it again.
                    sb.append('\n')
                    i += 2
                    continue
                }
                if (next.isLetter()) {
                    var j = i + 1
                    while (j < input.length && input[j].isLetter()) j++
                    val cmd = input.substring(i + 1, j)

                    when (cmd) {
                        "frac" -> {
                            // The brace must follow the name directly, so "\frac {1}{2}" or
                            // "\sqrt[3]{x}" returns null here and the command is emitted
                            // literally.
                            val firstArg = readBracedContent(input, j)
                            if (firstArg != null) {
                                val secondArg = readBracedContent(input, firstArg.endIndex)
                                if (secondArg != null) {
                                    val processedNum = processLatexCommands(firstArg.content)
                                    val processedDen = processLatexCommands(secondArg.content)
                                    // "\frac{1}{2}" gives "1/2", while "\frac{x+1}{2}" gives
                                    // "(x+1)/(2)". An empty argument counts as simple, so
                                    // "\frac{}{2}" gives "/2".
                                    if (processedNum.isSimpleNumber() && processedDen.isSimpleNumber()) {
                                        sb.append(processedNum).append("/").append(processedDen)
                                    } else {
                                        sb.append("($processedNum)/($processedDen)")
                                    }
                                    // endIndex is the position just after the second closing
                                    // brace, so scanning resumes right after the whole fraction.
                                    i = secondArg.endIndex
                                    continue
                                }
                            }
                        }
                        "sqrt" -> {
                            val arg = readBracedContent(input, j)
                            if (arg != null) {
                                val processedArg = processLatexCommands(arg.content)
                                sb.append("√(").append(processedArg).append(")")
                                i = arg.endIndex
                                continue
                            }
                        }
                        "text" -> {
                            // The text command only unwraps its argument, so "\text{if }x" becomes
                            // "if x" with inner commands still expanded.
                            val arg = readBracedContent(input, j)
                            if (arg != null) {
                                val processedArg = processLatexCommands(arg.content)
                                sb.append(processedArg)
                                i = arg.endIndex
                                continue
                            }
                        }
                    }

                    val replacement = commandMap[cmd]
                    if (replacement != null) {
                        sb.append(replacement)
                    } else {
                        // Unknown names keep their backslash and are not scanned again, because i
                        // jumps past the name.
                        sb.append('\\').append(cmd)
                    }
                    i = j
                    continue
                }
            }
            // A backslash before a non-letter, or at the end, is copied and only one character is
            // consumed, so "\{" passes through unchanged.
            sb.append('\\')
            i++
        } else {
            sb.append(input[i])
            i++
        }
    }
    return sb.toString()
}

/**
 * all() is true on an empty string, and signs or decimal points fail the test, so "1.5" over "2"
 * gives "(1.5)/(2)".
 */
private fun String.isSimpleNumber() = this.all { it.isDigit() }

/**
 * Reads a {...} group starting at [startIndex], keeping nested braces.
 * Returns null if there is no opening brace there or the group is unclosed.
 */
private fun readBracedContent(input: String, startIndex: Int): BracedContent? {
    var i = startIndex
    if (i >= input.length || input[i] != '{') return null
    // Depth starts at 1 for the opening brace, and every inner brace is copied, so for "{a{b}c}d"
    // the content is "a{b}c" and the end index is 7, the position of d.
    var depth = 1
    val content = StringBuilder()
    i++
    while (i < input.length && depth > 0) {
        when (input[i]) {
            '{' -> { depth++; if (depth > 1) content.append('{') }
            '}' -> { depth--; if (depth > 0) content.append('}') }
            else -> content.append(input[i])
        }
        i++
    }
    // An unclosed group returns null even after consuming input, so the caller falls back to
    // treating the command as plain text.
    if (depth != 0) return null
    return BracedContent(content.toString(), i)
}

/**
 * content excludes the outer braces, and endIndex is the first index after the closing brace,
 * where callers continue scanning.
 */
private data class BracedContent(val content: String, val endIndex: Int)
