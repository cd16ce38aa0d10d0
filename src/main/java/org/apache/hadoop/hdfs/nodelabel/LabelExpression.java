/*
 * Validates and parses label expressions kept as an HDFS extended attribute in the user namespace.
 * The constructor checks the text against a composite regex, then splits it at commas outside
 * [...] into ReplicaPolicy objects. getIgnoreException parses from a string or the attribute's
 * UTF-8 bytes through a shared cache keyed by the exact text, returning null for blank or invalid
 * input. toString joins the policies again with commas.
 */
package org.apache.hadoop.hdfs.nodelabel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.hdfs.XAttrHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spark_project.guava.cache.Cache;
import org.spark_project.guava.cache.CacheBuilder;

@InterfaceAudience.Private
@InterfaceStability.Evolving
public class LabelExpression {

  public static final int LABEL_EXPRESSION_MAX_LENGTH = 1024;

  public static final XAttr.NameSpace LABEL_EXPRESSION_XATTR_NS = XAttr.NameSpace.USER;

  public static final String LABEL_EXPRESSION_XATTR_SHORT_NAME = "inode.label.expression";
  public static final String LABEL_EXPRESSION_XATTR_NAME = XAttrHelper.getPrefixedName(LABEL_EXPRESSION_XATTR_NS, LABEL_EXPRESSION_XATTR_SHORT_NAME);

  final static String LABEL_R = "[a-zA-Z][a-zA-Z0-9]*(?:[-_][a-zA-Z0-9]+)*";
  /**
   * One label, optionally preceded by '(' and '!' and followed by ')'; the regex does not check
   * that parentheses balance.
   */
  final static String MIN_PART_R = "([\\(]*!?\\s*[\\(]*)*[a-zA-Z][a-zA-Z0-9]*(?:[-_][a-zA-Z0-9]+)*[\\)]*";
  final static String PROP_KEY_R = "[a-zA-Z][a-zA-Z0-9]*(?:\\.[a-zA-Z0-9]+)*";
  final static String PROP_VAL_R = "[a-zA-Z0-9-_!;<>?@/\\\\#&*]*";
  final static String PROP_R = PROP_KEY_R + "\\s*=\\s*" + PROP_VAL_R;
  /**
   * A bracketed key=value list such as [rp1=1,fb=0].
   */
  final static String PROPS_R = "\\[\\s*" + PROP_R +"(?:\\s*,\\s*" + PROP_R + "\\s*)*\\s*\\]";
  final static String LOGIC_OP = "(?:\\|\\||&&)";
  /**
   * Labels joined by || or && with an optional trailing property block; LABEL_EXP_R then allows
   * several of these separated by commas.
   */
  final static String SUB_EXP_R = MIN_PART_R + "(?:\\s*" + LOGIC_OP + "\\s*" + MIN_PART_R + ")*(?:\\s*" + PROPS_R + "\\s*)?";
  final static String LABEL_EXP_R = "^\\s*" + SUB_EXP_R + "(?:\\s*,\\s*" + SUB_EXP_R + ")*\\s*$";
  private static final Logger LOG = LoggerFactory.getLogger(LabelExpression.class);
  private static final Pattern LABEL_EXP_PATTERN = Pattern.compile(LABEL_EXP_R);

  private static final int LABEL_EXPRESSION_CACHE_EXPIRE_TIME = 30;
  /**
   * Shared across callers; an entry is dropped 30 minutes after its last read or write.
   */
  private static final Cache<String, LabelExpression> LABEL_EXPRESSION_CACHE =
          CacheBuilder.newBuilder()
                  .expireAfterAccess(LABEL_EXPRESSION_CACHE_EXPIRE_TIME, TimeUnit.MINUTES)
                  .build();
  
  private final String expression;
  private List<ReplicaPolicy> replicaPolicies;
  private boolean resolved = false;

  /**
   * Validation runs first so ReplicaPolicy only sees text that matches the full pattern; either
   * step may throw.
   */
  public LabelExpression(String labelExpression) throws InvalidLabelExpressionException {
    validate(labelExpression);
    this.expression = labelExpression;
    this.replicaPolicies = null;
    resolve();
  }

  public static LabelExpression getIgnoreException(XAttr xAttr) {
    if (xAttr == null) {
      return null;
    }
    String labelExpression = new String(xAttr.getValue(), StandardCharsets.UTF_8);
    return getIgnoreException(labelExpression);
  }

  public static LabelExpression getIgnoreException(String labelExpression) {
    if (StringUtils.isBlank(labelExpression)) {
      return null;
    }
    try{
      // Lookup and insert are separate calls, so concurrent misses may each build an instance and
      // the later put replaces the earlier.
      LabelExpression expression = LABEL_EXPRESSION_CACHE.getIfPresent(labelExpression);
      if (expression != null) {
        return expression;
      }

      expression = new LabelExpression(labelExpression);
      LABEL_EXPRESSION_CACHE.put(labelExpression, expression);
      return expression;
    }
    catch (InvalidLabelExpressionException e) {
      return null;
    }
  }

  private enum SplitState {
    NORMAL, IN_PROP
  }

  public static void validate(String labelExpression) throws InvalidLabelExpressionException {
    if (StringUtils.isBlank(labelExpression)) {
      throw new InvalidLabelExpressionException("expression is null or blank.");
    }

    if (labelExpression.length() > LABEL_EXPRESSION_MAX_LENGTH) {
      throw new InvalidLabelExpressionException("label expression length must <= " + LABEL_EXPRESSION_MAX_LENGTH + ": " + labelExpression);
    }

    Matcher m = LABEL_EXP_PATTERN.matcher(labelExpression);
    if (m.matches() == false) {
      throw new InvalidLabelExpressionException("label expression format incorrect: " + labelExpression);
    }
  }

  public static XAttr buildXAttr(LabelExpression labelExpression) {
    return buildXAttr(labelExpression.expression);
  }

  /**
   * Encodes the text as UTF-8 under the prefixed attribute name; getIgnoreException(XAttr) decodes
   * the same way.
   */
  public static XAttr buildXAttr(String labelExpression) {
    return XAttrHelper.buildXAttr(LABEL_EXPRESSION_XATTR_NAME,
            labelExpression.getBytes(StandardCharsets.UTF_8));
  }
  
  /**
   * Runs once; resolved keeps later calls from rebuilding the list.
   */
  private void resolve() throws InvalidLabelExpressionException {
    if (resolved == false) {
      String[] replicaPoliciesStrs = splitSubExpressions(expression);
      this.replicaPolicies = new ArrayList<>(replicaPoliciesStrs.length);
      for (String s: replicaPoliciesStrs) {
        this.replicaPolicies.add(new ReplicaPolicy(s));
      }
      this.resolved = true;
    }
  }

  public String getExpression() {
    return expression;
  }

  public byte[] toBytes() {
    return toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * split sub expressions by comma not in []
   * before
   * policy[rp1=1,rp2=1,fb=0],GP_LABEL_AAA,GP_LABEL_BBB
   *
   * will convert to
   * policy[rp1=1,rp2=1,fb=0]
   * GP_LABEL_AAA
   * GP_LABEL_BBB
   */
  private String[] splitSubExpressions(String exp) {
    int beginIndex = 0;
    int endIndex = -1;
    SplitState st = SplitState.NORMAL;
    ArrayList<String> subExps = new ArrayList<>();

    for (int i = 0; i < exp.length(); i++) {
      if (st == SplitState.NORMAL) {
        // Commas seen after '[' and before the next ']' are not split points, so property lists
        // stay inside their sub-expression.
        switch (exp.charAt(i)) {
          case '[':
            st = SplitState.IN_PROP;
            break;
          case ',':
            endIndex = i;
            subExps.add(exp.substring(beginIndex, endIndex).trim());
            beginIndex = i + 1;
            endIndex = -1;
            break;
          default:
            break;
        }
      } else {
        // IN_PROP
        if (exp.charAt(i) == ']') {
          st = SplitState.NORMAL;
        }
      }
    }

    // endIndex is reset after each comma, so this adds the piece after the last comma when the
    // scan ends outside brackets.
    if (endIndex == -1 && st == SplitState.NORMAL) {
      subExps.add(exp.substring(beginIndex).trim());
    }

    return subExps.toArray(new String[0]);
  }

  public List<ReplicaPolicy> getReplicaPolicies() {
    return replicaPolicies;
  }

  @Override
  public String toString() {
    StringBuilder str = new StringBuilder();

    for (ReplicaPolicy replicaPolicy: this.replicaPolicies) {
      str.append(replicaPolicy.toString()).append(",");
    }
    // Removes the trailing comma; this needs at least one policy, which resolve gives when the
    // scan ends outside brackets.
    str.deleteCharAt(str.length() - 1);
    return str.toString();
  }
}
