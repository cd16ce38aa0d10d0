package com.huawei.hadoop.commands;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;

/**
 * Operator:
 *   Read non-path arguments and
 *   do the operation.
 */
public abstract class Operator {

  /**
   * Operators found through ServiceLoader, keyed by getName(); a later operator with the same name
   * replaces an earlier one.
   */
  private static final Map<String, Operator> SERVICE_OPERATORS = new HashMap<>();
  private static volatile boolean isLoaded = false;

  private static void loadOperators() {
    // Double-checked locking; isLoaded is volatile so the map is seen fully filled once the flag
    // reads true.
    if (isLoaded) {
      return;
    }
    synchronized (Operator.class) {
      if (isLoaded) {
        return;
      }
      ServiceLoader<Operator> serviceLoader = ServiceLoader.load(Operator.class);
      Iterator<Operator> it = serviceLoader.iterator();
      while (it.hasNext()) {
        Operator operator = it.next();
        SERVICE_OPERATORS.put(operator.getName(), operator);
      }
      isLoaded = true;
    }
  }

  public static Operator getOperator(String name) {
    loadOperators();

    // Returns null for an unknown name.
    return SERVICE_OPERATORS.get(name);
  }

  public static Collection<Operator> getAllOperators() {
    loadOperators();

    return SERVICE_OPERATORS.values();
  }

  public Operator() {

  }

  public abstract String getDescription();

  /**
   * Get non-paths argument's length,
   * You should follow conventions:
   *  the non-paths arguments should be at the beginning of the arguments list, for example
   *  <literal>
   *    &ltcmd&gt &ltarg1&gt &ltarg2&gt &ltpath1&gt &ltpath2&gt &ltpath3&gt
   *  </literal>
   *  It means that <arg1> <arg2> are non-path arguments,
   *  and <path1> <path2> <path3> are paths.
   *
   * @param args
   * @return Non-paths arguments's length
   */
  public abstract int getNonPathArgumentsLength(String[] args);

  /**
   * Do something with arguments from command line.
   *
   * @param args The arguments which be used to  change operation object state.
   */
  public abstract void parseNonPathArguments(String[] args);

  /**
   * Do command line operation.
   * @param fs
   * @param status
   * @throws IOException
   */
  public abstract void work(FileSystem fs, FileStatus status) throws IOException;


  /**
   * Check arguments
   * @param args arguments from command line.
   * @param minLength min arguments's length.
   */
  private void checkArgs(String[] args, int minLength) {
    if (args == null) {
      throw new IllegalArgumentException("No arguments.");
    }
    if (args.length < minLength) {
      throw new IllegalArgumentException("Argument is missing. "
          + "Min arguments's length is " + minLength + ", but actual arguments: "
          + Arrays.asList(args));
    }
  }

  /**
   * Extract paths and non-paths argument from command line arguments.
   *
   * @param args arguments from command line.
   * @return Path list from arguments.
   */
  public String[] getPaths(String[] args) {
    int nonPathArgLen = getNonPathArgumentsLength(args);
    // At least one path must follow the non-path arguments, e.g. "-setrep 3" alone fails with a
    // minimum length of 2.
    checkArgs(args, nonPathArgLen + 1);
    parseNonPathArguments(args);
    // Everything after the non-path arguments is a path.
    return Arrays.copyOfRange(args, nonPathArgLen, args.length);
  }

  /**
   * Get operator name in Command line
   * For example:
   *  the class name is Chmod, and the name which from cmd line will be -chmod.
   *
   * @return operator name for command line
   */
  public String getName() {
    // For example, class SetFacl gives "-setfacl".
    return "-" + getClass().getSimpleName().toLowerCase(Locale.US);
  }
}
