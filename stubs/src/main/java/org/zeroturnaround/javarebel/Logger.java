/*
 * Stand-in for the host agent's API (see README, "The stand-in host"): the logger the plug-in
 * writes through. Messages use "{}" placeholders; the echo methods always print to the console.
 */
package org.zeroturnaround.javarebel;

/**
 * Only declares the logging calls: per level with "{}" arguments or a throwable, level checks,
 * echo methods, a stop watch and prefixed loggers; this stub holds no behavior.
 */
public interface Logger {

  void error(String message);

  void error(String format, Object arg);

  void error(String format, Object arg1, Object arg2);

  void error(String format, Object... args);

  void error(String message, Throwable e);

  void error(Throwable e);

  void warn(String message);

  void warn(String format, Object arg);

  void warn(String format, Object arg1, Object arg2);

  void warn(String format, Object... args);

  void warn(String message, Throwable e);

  void info(String message);

  void info(String format, Object arg);

  void info(String format, Object arg1, Object arg2);

  void info(String format, Object... args);

  void info(String message, Throwable e);

  void debug(String message);

  void debug(String format, Object arg);

  void debug(String format, Object arg1, Object arg2);

  void debug(String format, Object... args);

  void debug(String message, Throwable e);

  void trace(String message);

  void trace(String format, Object arg);

  void trace(String format, Object arg1, Object arg2);

  void trace(String format, Object... args);

  void trace(String message, Throwable e);

  boolean isErrorEnabled();

  boolean isWarnEnabled();

  boolean isInfoEnabled();

  boolean isDebugEnabled();

  boolean isTraceEnabled();

  boolean isEnabled();

  void errorEcho(String message);

  void errorEcho(String message, Object... args);

  void errorEcho(String message, Throwable e);

  void errorEcho(Throwable e);

  void warnEcho(String message);

  void warnEcho(String message, Object... args);

  void warnEcho(String message, Throwable e);

  void infoEcho(String message);

  void infoEcho(String message, Object... args);

  void infoEcho(String message, Throwable e);

  void echo();

  void echo(String message);

  void echoPrefix(String message);

  void log(String message);

  StopWatch createStopWatch(String category);

  Logger prefix(String prefix);

  Logger productPrefix(String prefix);
}
