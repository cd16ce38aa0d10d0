/*
 * Holds one node label, validated on construction: trimmed, non-blank, at most 64 characters,
 * starting with a letter, with alphanumeric runs joined by single '-' or '_'. getValidLabel
 * instead repairs arbitrary text into such a label, falling back to a fixed default when repair
 * fails. Equality and hash code use only the label text.
 */
package org.apache.hadoop.hdfs.nodelabel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Label implements LabelExpressionElem {
  // max 64 chars
  public static final int LABEL_MAX_LENGTH = 64;
  /**
   * Characters matched here are deleted by getValidLabel.
   */
  public static final String LABEL_INVALID_CHARS = "[^-_a-zA-Z0-9]";
  /**
   * 全局标签
   */
  public static final String GLOBAL_NODE_LABEL = "global_label_for_all_datanodes";
  /**
   * 数据节点标签的默认前缀.
   */
  public static final String DEFAULT_NODE_LABEL_PREFIX = "DnID_";

  private static final Logger LOG = LoggerFactory.getLogger(Label.class);
  private static final String DEFAULT_LABEL_VALUE = "default_label_for_datanode";
  private static final Pattern VALIDATOR = Pattern.compile(LabelExpression.LABEL_R);
  private static final String UNDERSCORE = "_";
  private static final String HYPHEN = "-";
  private String label;

  /**
   * Input is trimmed first, so " ab " is stored as "ab"; blank input becomes null and fails
   * validation.
   */
  public Label(String label) throws InvalidLabelExpressionException {
    label = StringUtils.trimToNull(label);
    this.label = label;
    isValid(label);
  }

  /**
   * Throws rather than returning a result; matches() requires the whole string to fit
   * LabelExpression.LABEL_R.
   */
  public static void isValid(String s) throws InvalidLabelExpressionException {
    if (StringUtils.isBlank(s)) {
      throw new InvalidLabelExpressionException("Label can't be blank.");
    }

    if (s.length() > LABEL_MAX_LENGTH) {
      throw new InvalidLabelExpressionException(
              "Label length is more than " + LABEL_MAX_LENGTH +
                      ": " + s);
    }

    Matcher m = VALIDATOR.matcher(s);

    if (!m.matches()) {
      throw new InvalidLabelExpressionException(
              "Label format incorrect: " + s + ". " +
                      "The label only support english alphabet, numbers and -. " +
                      "And the first charater should be english alphabet");
    }
  }

  /**
   * Example: "a--b_" passes the character filter but fails isValid, the loop turns "--" into "-",
   * the tail loop drops "_", and "a-b" is returned.
   */
  public static String getValidLabel(String label) {
    String newLabel = StringUtils.deleteWhitespace(label);
    newLabel = StringUtils.trimToNull(newLabel);
    if (newLabel == null) {
      return DEFAULT_LABEL_VALUE;
    }

    // Drops every character other than letters, digits, '-' and '_'.
    newLabel = newLabel.replaceAll(LABEL_INVALID_CHARS, "");
    try{
      isValid(newLabel);
      return newLabel;
    }catch (InvalidLabelExpressionException e) {
      LOG.debug("Invalid label: {}, {}.", newLabel, e.getMessage());
    }

    String oldLabel;
    // Repeats until nothing changes; in a mixed pair the first separator survives, e.g. "_-"
    // becomes "_".
    do{
      oldLabel = newLabel;
      newLabel = StringUtils.replace(newLabel, "-_", "-");
      newLabel = StringUtils.replace(newLabel, "_-", "_");
      newLabel = StringUtils.replace(newLabel, "--", "-");
      newLabel = StringUtils.replace(newLabel, "__", "_");
    }while (!StringUtils.equals(newLabel, oldLabel));

    // Truncation comes before the tail cleanup so cutting at 64 cannot leave a trailing separator.
    newLabel = StringUtils.left(newLabel, LABEL_MAX_LENGTH);

    do{
      oldLabel = newLabel;
      newLabel = StringUtils.removeEnd(newLabel, UNDERSCORE);
      newLabel = StringUtils.removeEnd(newLabel, HYPHEN);
    }while (!StringUtils.equals(newLabel, oldLabel));

    // Input can still fail here, e.g. a leading digit or separator as in "9abc", and then the
    // default label is returned.
    try{
      isValid(newLabel);
      return newLabel;
    }catch (InvalidLabelExpressionException e){
      if (LOG.isDebugEnabled()) {
        LOG.debug("Failed to fix the label: from {} to {}", label, newLabel);
      }
      return DEFAULT_LABEL_VALUE;
    }

  }

  @Override
  public String toString() {
    return label;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Label) {
      return label.equals(((Label)obj).label);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return label.hashCode();
  }

  public String getLabel() {
    return label;
  }
}
