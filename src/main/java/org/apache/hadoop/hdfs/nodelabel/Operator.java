/*
 * The operators of a label expression, each with its symbol and operand count; toOperator returns
 * null for text matching no symbol, and the parser builds its tokenizer from these symbols.
 */
package org.apache.hadoop.hdfs.nodelabel;

public enum Operator implements LabelExpressionElem {
  AND("&&", 2), OR("||", 2), NEGATIVE("!", 1);

  private final String opStr;
  private final int operandNum;

  Operator(String opStr, int operandNum) {
    this.opStr = opStr;
    this.operandNum = operandNum;
  }

  public static Operator toOperator(String text) {
    for (Operator op : values()) {
      if (op.getOpStr().equals(text)) {
        return op;
      }
    }
    return null;
  }

  public int getOperandNum() {
    return operandNum;
  }

  String getOpStr() {
    return opStr;
  }
}
