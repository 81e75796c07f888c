/*
 * Stand-in for the host agent's API (see README, "The stand-in host"). Log lines are written to
 * standard output at the level set by the rebel.log.level setting (off, error, warn, info, debug
 * or trace; off by default), read on each call. Echo lines are always printed.
 */
package org.zeroturnaround.javarebel;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class LoggerFactory {

  private static final String[] LEVELS = {"off", "error", "warn", "info", "debug", "trace"};

  public static Logger getLogger(String name) {
    return new ConsoleLogger("[" + name + "] ");
  }

  static int level() {
    String value = System.getProperty("rebel.log.level", "off");
    for (int i = 0; i < LEVELS.length; i++) {
      if (LEVELS[i].equalsIgnoreCase(value)) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Replaces each "{}" with the next argument. A Throwable left over after the placeholders is
   * appended with its stack trace.
   */
  static String format(String format, Object[] args) {
    StringBuilder sb = new StringBuilder();
    int argIndex = 0;
    int from = 0;
    int at;
    String text = String.valueOf(format);
    while ((at = text.indexOf("{}", from)) != -1 && args != null && argIndex < args.length) {
      sb.append(text, from, at).append(args[argIndex++]);
      from = at + 2;
    }
    sb.append(text.substring(from));
    if (args != null && argIndex < args.length && args[args.length - 1] instanceof Throwable) {
      sb.append(System.getProperty("line.separator")).append(stackTrace((Throwable) args[args.length - 1]));
    }
    return sb.toString();
  }

  static String stackTrace(Throwable e) {
    StringWriter sw = new StringWriter();
    e.printStackTrace(new PrintWriter(sw));
    return sw.toString().trim();
  }

  static class ConsoleLogger implements Logger {

    private final String prefix;

    ConsoleLogger(String prefix) {
      this.prefix = prefix;
    }

    private void log(int level, String format, Object... args) {
      if (level() >= level) {
        print(LEVELS[level].toUpperCase() + " " + format(format, args));
      }
    }

    private void print(String line) {
      PrintStream out = System.out;
      out.println(prefix + line);
    }

    public void error(String message) { log(1, message); }
    public void error(String format, Object arg) { log(1, format, arg); }
    public void error(String format, Object arg1, Object arg2) { log(1, format, arg1, arg2); }
    public void error(String format, Object... args) { log(1, format, args); }
    public void error(String message, Throwable e) { log(1, message, e); }
    public void error(Throwable e) { log(1, String.valueOf(e), e); }
    public void warn(String message) { log(2, message); }
    public void warn(String format, Object arg) { log(2, format, arg); }
    public void warn(String format, Object arg1, Object arg2) { log(2, format, arg1, arg2); }
    public void warn(String format, Object... args) { log(2, format, args); }
    public void warn(String message, Throwable e) { log(2, message, e); }
    public void info(String message) { log(3, message); }
    public void info(String format, Object arg) { log(3, format, arg); }
    public void info(String format, Object arg1, Object arg2) { log(3, format, arg1, arg2); }
    public void info(String format, Object... args) { log(3, format, args); }
    public void info(String message, Throwable e) { log(3, message, e); }
    public void debug(String message) { log(4, message); }
    public void debug(String format, Object arg) { log(4, format, arg); }
    public void debug(String format, Object arg1, Object arg2) { log(4, format, arg1, arg2); }
    public void debug(String format, Object... args) { log(4, format, args); }
    public void debug(String message, Throwable e) { log(4, message, e); }
    public void trace(String message) { log(5, message); }
    public void trace(String format, Object arg) { log(5, format, arg); }
    public void trace(String format, Object arg1, Object arg2) { log(5, format, arg1, arg2); }
    public void trace(String format, Object... args) { log(5, format, args); }
    public void trace(String message, Throwable e) { log(5, message, e); }

    public boolean isErrorEnabled() { return level() >= 1; }
    public boolean isWarnEnabled() { return level() >= 2; }
    public boolean isInfoEnabled() { return level() >= 3; }
    public boolean isDebugEnabled() { return level() >= 4; }
    public boolean isTraceEnabled() { return level() >= 5; }
    public boolean isEnabled() { return level() > 0; }

    public void errorEcho(String message) { print("ERROR " + message); }
    public void errorEcho(String message, Object... args) { print("ERROR " + format(message, args)); }
    public void errorEcho(String message, Throwable e) { print("ERROR " + format(message, new Object[] {e})); }
    public void errorEcho(Throwable e) { print("ERROR " + stackTrace(e)); }
    public void warnEcho(String message) { print("WARN " + message); }
    public void warnEcho(String message, Object... args) { print("WARN " + format(message, args)); }
    public void warnEcho(String message, Throwable e) { print("WARN " + format(message, new Object[] {e})); }
    public void infoEcho(String message) { print(message); }
    public void infoEcho(String message, Object... args) { print(format(message, args)); }
    public void infoEcho(String message, Throwable e) { print(format(message, new Object[] {e})); }
    public void echo() { System.out.println(); }
    public void echo(String message) { print(message); }
    public void echoPrefix(String message) { print(message); }
    public void log(String message) { log(3, message); }

    public StopWatch createStopWatch(final String category) {
      final long start = System.nanoTime();
      return new StopWatch() {
        public void stop() {
          log(5, "{} took {} ms", category, (System.nanoTime() - start) / 1000000);
        }
      };
    }

    public Logger prefix(String prefix) {
      return new ConsoleLogger(this.prefix + prefix + " ");
    }

    public Logger productPrefix(String prefix) {
      return new ConsoleLogger("[" + prefix + "] ");
    }
  }
}
