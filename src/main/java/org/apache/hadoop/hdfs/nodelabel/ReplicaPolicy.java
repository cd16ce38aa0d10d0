/*
 * Holds one sub-expression of a label policy: a label expression, optionally followed by bracketed
 * properties such as a && b [replica=2]. The constructor parses it once and keeps three things:
 * the postfix element list from the shared parser, the expression text without whitespace, and any
 * replica count or fallback policy. Unset values are kept as sentinels (Integer.MAX_VALUE and
 * UNKNOWN). toString can then echo only what was given, while the getters fill in defaults of 1
 * replica and NEXT.
 */
package org.apache.hadoop.hdfs.nodelabel;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicaPolicy {
  private static final Logger LOG = LoggerFactory.getLogger(
      ReplicaPolicy.class);

  /**
   * parse keeps its working state in local variables, so this one instance serves every policy.
   */
  private static ReplicaPolicyParser rpParser = new ReplicaPolicyParser();

  private String expression;
  private int numOfReplica = Integer.MAX_VALUE;
  private NodeLabelFallBack fallbackPolicy = NodeLabelFallBack.UNKNOWN;

  private boolean resolved = false;
  private List<LabelExpressionElem> opElemList;

  public ReplicaPolicy(String subExpression) throws
      InvalidLabelExpressionException {
    // A null sub-expression leaves the expression and element list unset and sets the fallback to
    // NONE, not the UNKNOWN sentinel.
    if (subExpression != null) {
      resolve(subExpression);
    } else {
      fallbackPolicy = NodeLabelFallBack.NONE;
    }
  }

  private void resolve(String subExpression) throws
      InvalidLabelExpressionException {
    if (!resolved) {
      // Properties are split off only when '[' comes after at least one character. The label part
      // is parsed before whitespace is removed, and the stored expression then has no whitespace
      // anywhere, even inside labels.
      int splitPoint = subExpression.indexOf("[");
      if (splitPoint > 0) {
        String rpExpression = subExpression.substring(0, splitPoint);
        opElemList = rpParser.parse(rpExpression);
        expression = rpExpression.replaceAll("\\s+", "");
        resolveProps(subExpression.substring(splitPoint));
      } else {
        opElemList = rpParser.parse(subExpression);
        expression = subExpression.replaceAll("\\s+", "");
      }
      resolved = true;
    }
  }

  private void resolveProps(String props) throws
      InvalidLabelExpressionException {
    // leading '['
    // trailing ']'
    props = props.substring(1, props.length() - 1);
    // The first and last characters are dropped as brackets before splitting, so [replica=2,
    // fallback=x] yields the pieces replica=2 and fallback=x; keys and values are trimmed.
    for (String prop: props.split(",")) {
      String[] strs = prop.split("=");
      NodeLabelProp pkey = NodeLabelProp.toNodelabelProp(strs[0].trim());
      // A key without '=' gets a null value; for replica, parseInt then throws, and the entry is
      // reported as an invalid replica.
      String value = strs.length > 1 ? strs[1].trim() : null;
      switch (pkey) {
      case REPLICA:
        int num = 0;
        try {
          num = Integer.parseInt(value);
        } catch (NumberFormatException e) {
          throw new InvalidLabelExpressionException("Invalid replica: "
            + value, e);
        }
        // Zero and negative counts are rejected, so a stored count is at least 1.
        if (num <= 0) {
          throw new InvalidLabelExpressionException("Invalid replica: "
            + value);
        }
        numOfReplica = num;
        break;
      case FALLBACK:
        NodeLabelFallBack fb = NodeLabelFallBack.toNodeLabelFallBack(value);
        if (fb == NodeLabelFallBack.UNKNOWN) {
          throw new InvalidLabelExpressionException((value != null?value : "") +
            " is not a supported fallback policy.");
        }
        fallbackPolicy = fb;
        break;
      default:
        LOG.warn("{} is not a supported property, ignored.", strs[0]);
        break;
      }
    }
  }

  public List<LabelExpressionElem> getOpElemList() {
    return opElemList;
  }

  @Override
  public String toString() {
    // With neither property set, the plain expression is returned. Otherwise each set property is
    // appended with a comma and the final comma is removed, giving for example a&&b[replica=2].
    if (numOfReplica == Integer.MAX_VALUE &&
        fallbackPolicy == NodeLabelFallBack.UNKNOWN) {
      return this.expression;
    }

    StringBuilder str = new StringBuilder();
    if (expression != null) {
      str.append(expression);
    }
    str.append("[");
    if (numOfReplica != Integer.MAX_VALUE) {
      str.append("replica=").append(numOfReplica).append(",");
    }
    if (fallbackPolicy != NodeLabelFallBack.UNKNOWN) {
      str.append("fallback=").append(fallbackPolicy).append(",");
    }
    str.deleteCharAt(str.length() - 1);
    str.append("]");
    return str.toString();
  }

  public String getSubExpression() {
    return expression;
  }

  public int getNumOfReplica() {
    if (numOfReplica == Integer.MAX_VALUE) {
      // no replica count given
      return 1;
    } else {
      return numOfReplica;
    }
  }

  public NodeLabelFallBack getFallbackPolicy() {
    if (fallbackPolicy == NodeLabelFallBack.UNKNOWN) {
      // no fallback given, default to NEXT
      return NodeLabelFallBack.NEXT;
    } else {
      return fallbackPolicy;
    }
  }
}
