/*
 * Hands out the loggers used for bean factory messages. When the plugin's bean-factory-prefix
 * setting is on, each bean factory gets its own PrefixLogger, which wraps the shared "Spring"
 * logger and puts ClassName@hexIdentityHash in front of each message. Wrappers are cached in a
 * WeakHashMap keyed by the factory, so repeated calls return the same wrapper, and an entry can
 * disappear once its factory is garbage collected. When the setting is off, every caller shares
 * the plain logger.
 */
package org.springframework.beans;

import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;

/**
 * If enabled, creates separate Logger for each BeanFactory so that
 * lines are prefixed with ClassName@HexHash.
 */
public class BeanFactoryLogger {
    /**
     * Shared base logger. Every PrefixLogger forwards to it, and it is returned unchanged whenever
     * prefixing does not apply.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("Spring");
    /**
     * Weak keys let a collected bean factory drop its wrapper. The value holds only the prefix
     * string and the base logger, not the factory, so it does not keep its own key alive.
     * WeakHashMap is not thread-safe, so this map is only touched inside the synchronized
     * getLogger.
     */
    private static Map<Object, Logger> loggers = new WeakHashMap<Object, Logger>();

    /**
     * Synchronized on the class so the cache check and the insert happen as one step, and two
     * threads cannot build separate wrappers for one factory. Lookup goes through the factory's
     * equals and hashCode, as WeakHashMap does.
     */
    public synchronized static Logger getLogger(Object beanFactory) {
        // A null factory has no identity to name, so it gets the unprefixed logger, as does every
        // factory when the setting is off.
        if (!SpringPluginConfiguration.LOG_BEAN_FACTORY_PREFIX || beanFactory==null) {
            return LOGGER;
        }
        Logger logger = loggers.get(beanFactory);
        if (logger != null) {
            return logger;
        }
        // Example: a DefaultListableBeanFactory whose identity hash is 0x1b6d3586 gets the prefix
        // "DefaultListableBeanFactory@1b6d3586". identityHashCode is used so an overridden
        // hashCode cannot change the label.
        String prefix = beanFactory.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(beanFactory));
        logger = new PrefixLogger(LOGGER, prefix);
        loggers.put(beanFactory, logger);
        return logger;

    }

    /**
     * Decorator that forwards each Logger call to the wrapped logger, putting the prefix in front
     * of the message or format string. Arguments, throwables and level checks pass through
     * unchanged.
     */
    static class PrefixLogger implements Logger {

        private final Logger logger;
        private final String prefix;

        public PrefixLogger(Logger logger, String prefix) {
            this.logger = logger;
            this.prefix = prefix;
        }

        /**
         * Produces "prefix: msg", e.g. "DefaultListableBeanFactory@1b6d3586: Reloading bean".
         * Placeholders in a format string stay intact because text is only added in front.
         */
        private String prefixString(String msg) {
            return prefix + ": " + msg;
        }

        /**
         * The level methods below follow one pattern: prefix the message or format, then call the
         * same overload on the wrapped logger, which still does all argument handling.
         */
        @Override
        public void error(String message) {
            logger.error(prefixString(message));
        }

        @Override
        public void error(String format, Object arg) {
            logger.error(prefixString(format), arg);
        }

        @Override
        public void error(String format, Object arg1, Object arg2) {
            logger.error(prefixString(format), arg1, arg2);
        }

        @Override
        public void error(String format, Object... args) {
            // The varargs array is handed on as the array itself, so the wrapped logger sees the
            // same argument list rather than one nested array.
            logger.error(prefixString(format), args);
        }

        @Override
        public void error(String message, Throwable e) {
            logger.error(prefixString(message), e);
        }

        @Override
        public void warn(String message) {
            logger.warn(prefixString(message));
        }

        @Override
        public void warn(String format, Object arg) {
            logger.warn(prefixString(format), arg);
        }

        @Override
        public void warn(String format, Object arg1, Object arg2) {
            logger.warn(prefixString(format), arg1, arg2);
        }

        @Override
        public void warn(String format, Object... args) {
            logger.warn(prefixString(format), args);
        }

        @Override
        public void warn(String message, Throwable e) {
            logger.warn(prefixString(message), e);
        }

        @Override
        public void info(String message) {
            logger.info(prefixString(message));
        }

        @Override
        public void info(String format, Object arg) {
            logger.info(prefixString(format), arg);
        }

        @Override
        public void info(String format, Object arg1, Object arg2) {
            logger.info(prefixString(format), arg1, arg2);
        }

        @Override
        public void info(String format, Object... args) {
            logger.info(prefixString(format), args);
        }

        @Override
        public void info(String message, Throwable e) {
            logger.info(prefixString(message), e);
        }

        @Override
        public void debug(String message) {
            logger.debug(prefixString(message));
        }

        @Override
        public void debug(String format, Object arg) {
            logger.debug(prefixString(format), arg);
        }

        @Override
        public void debug(String format, Object arg1, Object arg2) {
            logger.debug(prefixString(format), arg1, arg2);
        }

        @Override
        public void debug(String format, Object... args) {
            logger.debug(prefixString(format), args);
        }

        @Override
        public void debug(String message, Throwable e) {
            logger.debug(prefixString(message), e);
        }

        @Override
        public void trace(String message) {
            logger.trace(prefixString(message));
        }

        @Override
        public void trace(String format, Object arg) {
            logger.trace(prefixString(format), arg);
        }

        @Override
        public void trace(String format, Object arg1, Object arg2) {
            logger.trace(prefixString(format), arg1, arg2);
        }

        @Override
        public void trace(String format, Object... args) {
            logger.trace(prefixString(format), args);
        }

        @Override
        public void trace(String message, Throwable e) {
            logger.trace(prefixString(message), e);
        }

        /**
         * Level checks defer to the wrapped logger, since prefixing does not change which levels
         * are enabled.
         */
        @Override
        public boolean isErrorEnabled() {
            return logger.isErrorEnabled();
        }

        @Override
        public boolean isWarnEnabled() {
            return logger.isWarnEnabled();
        }

        @Override
        public boolean isInfoEnabled() {
            return logger.isInfoEnabled();
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isDebugEnabled();
        }

        @Override
        public boolean isTraceEnabled() {
            return logger.isTraceEnabled();
        }

        @Override
        public void errorEcho(String message) {
            logger.errorEcho(prefixString(message));
        }

        @Override
        public void errorEcho(String message, Object... args) {
            logger.errorEcho(prefixString(message), args);
        }

        @Override
        public void errorEcho(String message, Throwable e) {
            logger.errorEcho(prefixString(message), e);
        }

        @Override
        public void warnEcho(String message) {
            logger.warnEcho(prefixString(message));
        }

        @Override
        public void warnEcho(String message, Object... args) {
            logger.warnEcho(prefixString(message), args);
        }

        @Override
        public void warnEcho(String message, Throwable e) {
            logger.warnEcho(prefixString(message), e);
        }

        @Override
        public void infoEcho(String message) {
            logger.infoEcho(prefixString(message));
        }

        @Override
        public void infoEcho(String message, Object... args) {
            logger.infoEcho(prefixString(message), args);
        }

        @Override
        public void infoEcho(String message, Throwable e) {
            logger.infoEcho(prefixString(message), e);
        }

        /**
         * Stop watches come straight from the wrapped logger and carry no bean factory prefix.
         */
        @Override
        public StopWatch createStopWatch(String category) {
            return logger.createStopWatch(category);
        }

        /**
         * The returned logger comes from the wrapped one, so messages sent through it do not get
         * this wrapper's bean factory prefix.
         */
        @Override
        public Logger prefix(String prefix) {
            return logger.prefix(prefix);
        }

        @Override
        public Logger productPrefix(String prefix) {
            return logger.productPrefix(prefix);
        }

        /**
         * There is no message text here, so nothing is prefixed.
         */
        @Override
        public void echo() {
            logger.echo();
        }

        @Override
        public void echo(String message) {
            logger.echo(prefixString(message));
        }

        @Override
        public void echoPrefix(String message) {
            logger.echoPrefix(prefixString(message));
        }

        /**
         * Overloads that take only a Throwable have no message text, so they are forwarded without
         * a prefix.
         */
        @Override
        public void errorEcho(Throwable e) {
            logger.errorEcho(e);
        }

        @Override
        public void error(Throwable e) {
            logger.error(e);
        }

        @Override
        public void log(String message) {
            logger.log(prefixString(message));
        }

        @Override
        public boolean isEnabled() {
            return logger.isEnabled();
        }

    }

}
