/*
 * Parses label expressions in two passes. splitTokens cuts the text at every operator and
 * parenthesis symbol and treats the trimmed text between symbols as labels. parse walks those
 * tokens with a two-state check that labels and operators alternate, and emits Label and Operator
 * elements in postfix order. Binary operators are applied left to right, so a && b || c gives a,
 * b, AND, c, OR. Any syntax error raises InvalidLabelExpressionException naming the whole
 * expression.
 */
package org.apache.hadoop.hdfs.nodelabel;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a label expression into postfix order: a label is followed by its pending operator, and
 * an operator waiting on the stack follows its right operand once that is complete.
 */
public class ReplicaPolicyParser {

  /**
   * An alternation of the quoted symbol of each Operator plus both parentheses, so the tokenizer
   * follows whatever symbols Operator defines.
   */
  private final Pattern tokenizerPattern;

  /**
   * EXPECT_TOKEN holds at the start and after an operator or '('; EXPECT_OP holds after a label or
   * ')'.
   */
  enum ParseState {
    EXPECT_TOKEN, EXPECT_OP
  }

  enum TokenType {
    OPERATOR, LABEL, OPEN_PARENTHESIS, CLOSE_PARENTHESIS, INVALID
  }

  public ReplicaPolicyParser() {
    StringBuilder tokenizerPatternStr = new StringBuilder();
    tokenizerPatternStr.append("(");
    for (Operator operator: Operator.values()) {
      tokenizerPatternStr.append("\\Q")
                        .append(operator.getOpStr())
                        .append("\\E")
                        .append("|");
    }
    tokenizerPatternStr.append("\\Q")
                      .append("(")
                      .append("\\E")
                      .append("|")
                      .append("\\Q")
                      .append(")")
                      .append("\\E")
                      .append(")");

    tokenizerPattern = Pattern.compile(tokenizerPatternStr.toString());
  }

  /**
   * Whitespace-only pieces are dropped, so spaces around symbols never produce empty tokens.
   */
  private void addToTokens(List<String> tokens, String token) {
    String newToken = token.trim();
    if (!newToken.isEmpty()) {
      tokens.add(newToken);
    }
  }

  public List<LabelExpressionElem> parse(String expression)
      throws InvalidLabelExpressionException {
    List<String> res = splitTokens(expression);
    List<LabelExpressionElem> elemList = new ArrayList<>();
    // Operation precedence: '!' > '&&' = '||'
    Stack<Operator> opStack = new Stack<>();

    // sizeAtOpen records the element count at the last '(' so that an empty pair of parentheses
    // can be detected.
    int parenthesesLevel = 0;
    int sizeAtOpen = 0;
    // curOp is the operator still waiting for its right operand. It is emitted right after the
    // next label, or pushed onto the stack when another operator or '(' comes first.
    Operator curOp = null;
    ParseState state = ParseState.EXPECT_TOKEN;
    for (String token: res) {
      TokenType type = decideTokenType(token);
      switch (type) {
      case LABEL:
        if (state == ParseState.EXPECT_OP) {
          throw new InvalidLabelExpressionException("Expect an operation, " +
              "but label " + token + " found in " + expression);
        }
        elemList.add(new Label(token));
        if (curOp != null) {
          elemList.add(curOp);
          curOp = null;
        }
        // Popping down to the nearest null marker emits the operators that were waiting on this
        // label. For a && !b, on b the pending ! is emitted, then AND from the stack, giving a, b,
        // NEGATIVE, AND.
        while (!opStack.empty() && opStack.peek() != null) {
          elemList.add(opStack.pop());
        }
        state = ParseState.EXPECT_OP;
        break;
      case OPERATOR:
        Operator op = Operator.toOperator(token);
        // Only '!' may start an operand; a binary operator needs a label or ')' on its left.
        if (op != Operator.NEGATIVE && state == ParseState.EXPECT_TOKEN) {
          throw new InvalidLabelExpressionException("Expect a token, " +
              "but operation " + token + " found in " + expression);
        }
        if (curOp != null && op.getOperandNum() > curOp.getOperandNum()) {
          throw new InvalidLabelExpressionException(curOp +
              " followed by " + op + " in " + expression);
        }

        // The previous pending operator is pushed and emitted once its right operand is complete.
        if (curOp != null) {
          opStack.push(curOp);
        }
        curOp = op;
        state = ParseState.EXPECT_TOKEN;
        break;
      case OPEN_PARENTHESIS:
        parenthesesLevel++;
        sizeAtOpen = elemList.size();
        // An operator before '(' is pushed so that it applies after the content inside the
        // parentheses; a null marks where the content's own operators start.
        if (curOp != null) {
          opStack.push(curOp);
          curOp = null;
        }
        opStack.push(null);
        state = ParseState.EXPECT_TOKEN;
        break;
      case CLOSE_PARENTHESIS:
        parenthesesLevel--;
        if (parenthesesLevel < 0) {
          throw new InvalidLabelExpressionException("more close parentheses " +
            "than open parentheses in " + expression);
        }
        if (elemList.size() == sizeAtOpen) {
          throw new InvalidLabelExpressionException("No content inside " +
              "parentheses in " + expression);
        }
        if (curOp != null) {
          throw new InvalidLabelExpressionException(curOp +
              " followed by \")\" in " + expression);
        }
        // Removes the null marker pushed at the matching '(', then emits operators waiting outside
        // the group; for a && (b || c) this yields a, b, c, OR, AND.
        opStack.pop();
        while (!opStack.empty() && opStack.peek() != null) {
          elemList.add(opStack.pop());
        }
        state = ParseState.EXPECT_OP;
        break;
      case INVALID:
        throw new InvalidLabelExpressionException("Invalid token " +
            token + " in " + expression);
      default:
        break;
      }
    }
    // Unclosed groups and a trailing operator are rejected before the remaining stack is flushed
    // onto the output.
    if (parenthesesLevel > 0) {
      throw new InvalidLabelExpressionException("more open parentheses " +
        "than close parenthese in " + expression);
    }
    if (curOp != null) {
      throw new InvalidLabelExpressionException(curOp + " at the end of " + expression);
    }

    while (!opStack.empty()) {
      elemList.add(opStack.pop());
    }

    return elemList;
  }

  List<String> splitTokens(String expression) {
    List<String> res = new ArrayList<>();
    Matcher m = tokenizerPattern.matcher(expression);
    int pos = 0;
    // Example: a&&(b) splits into a, &&, (, b, ). A lone '&' is not a symbol, so a&b stays one
    // label token, while &b becomes a token that is later classified as invalid.
    while (m.find()) {
      if (pos != m.start()) {
        addToTokens(res, expression.substring(pos, m.start()));
      }
      addToTokens(res, m.group());
      pos = m.end();
    }
    if (pos != expression.length()) {
      addToTokens(res, expression.substring(pos));
    }

    return res;
  }

  /**
   * Classification looks only at the first character. Text starting with '&' or '|' must be
   * exactly that operator's symbol, so &b is INVALID; anything else not starting with a symbol
   * character is a label.
   */
  private TokenType decideTokenType(String token) {
    if (token == null || token.isEmpty()) {
      return TokenType.INVALID;
    }
    char firstChar = token.charAt(0);
    switch(firstChar) {
    case '&':
      return checkOperatorForType(Operator.AND, TokenType.OPERATOR, token);
    case '|':
      return checkOperatorForType(Operator.OR, TokenType.OPERATOR, token);
    case '!':
      return checkLengthForType(TokenType.OPERATOR, token);
    case '(':
      return checkLengthForType(TokenType.OPEN_PARENTHESIS, token);
    case ')':
      return checkLengthForType(TokenType.CLOSE_PARENTHESIS, token);
    default:
      return TokenType.LABEL;
    }
  }

  private TokenType checkOperatorForType(Operator op, TokenType target,
      String token) {
    if (op.getOpStr().equals(token)) {
      return target;
    } else {
      return TokenType.INVALID;
    }
  }

  /**
   * The symbols '!', '(' and ')' are single characters, so any longer token starting with one of
   * them is invalid.
   */
  private TokenType checkLengthForType(TokenType target, String token) {
    if (token.length() == 1) {
      return target;
    } else {
      return TokenType.INVALID;
    }
  }
}
