package org.zeroturnaround.javarebel.integration.spring.beans;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * A Spring context over files in a temporary folder, which a test changes while the context runs.
 * The JVM runs with the stand-in agent and the plug-in (see plugin/pom.xml).
 */
public abstract class ReloadTestSupport {

  /**
   * Each test gets a new empty folder, which is deleted after the test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  protected FileSystemXmlApplicationContext context;

  private URLClassLoader compiled;

  @After
  public void close() {
    // The context stays null in tests that never call start. Once start has assigned it, it is
    // closed even if its refresh failed.
    if (context != null) {
      context.close();
    }
  }

  /**
   * Writes a file; a file written before gets a later time stamp, so the change is seen.
   */
  protected File write(String name, String content) throws Exception {
    File file = new File(tmp.getRoot(), name);
    long before = file.lastModified();
    FileOutputStream out = new FileOutputStream(file);
    out.write(content.getBytes("UTF-8"));
    out.close();
    // A new file has lastModified 0 and keeps the time stamp it was written with. A rewritten file
    // gets a stamp 2000 ms past the old one, for example 10000 becomes 12000. This keeps the stamp
    // later even where the file system records whole seconds and the rewrite falls in the same
    // second.
    if (before != 0) {
      file.setLastModified(before + 2000);
    }
    return file;
  }

  protected static String beans(String body) {
    return "<beans xmlns='http://www.springframework.org/schema/beans' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
        + " xmlns:context='http://www.springframework.org/schema/context' xsi:schemaLocation='"
        + "http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd "
        + "http://www.springframework.org/schema/context http://www.springframework.org/schema/context/spring-context.xsd'>"
        + "<context:annotation-config/>" + body + "</beans>";
  }

  /**
   * Starts a context over the XML file of that name, with beans.xml as its content.
   */
  protected FileSystemXmlApplicationContext start(String beansXml) throws Exception {
    write("beans.xml", beansXml);
    // false defers the refresh, so the class loader of compiled classes is in place before any
    // bean class loads.
    context = new FileSystemXmlApplicationContext(new String[] {"file:" + new File(tmp.getRoot(), "beans.xml")}, false, null);
    if (compiled != null) {
      context.setClassLoader(compiled);
    }
    context.refresh();
    return context;
  }

  protected JrDefaultListableBeanFactory factory() {
    return (JrDefaultListableBeanFactory) context.getBeanFactory();
  }

  /**
   * Looks a bean up once the check interval has passed, so the lookup checks for changes.
   */
  protected Object lookup(String name) throws Exception {
    // This must outlast the check interval the test JVM runs with, or the getBean below may not
    // look at the files at all.
    Thread.sleep(120);
    return context.getBean(name);
  }

  /**
   * Compiles a class into a class directory of the folder; the contexts started afterwards load
   * their beans through it. Compiling the class again changes it for a running context.
   */
  protected Class<?> compile(final String className, final String source) throws Exception {
    File classes = new File(tmp.getRoot(), "classes");
    classes.mkdirs();
    File classFile = new File(classes, className.replace('.', '/') + ".class");
    // This follows the same time-stamp rule as write, so a recompiled class is seen as changed.
    long before = classFile.lastModified();
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    JavaFileObject file = new SimpleJavaFileObject(java.net.URI.create("string:///" + className.replace('.', '/') + ".java"), JavaFileObject.Kind.SOURCE) {
      public CharSequence getCharContent(boolean ignoreEncodingErrors) {
        return source;
      }
    };
    // The class directory is on the class path, so one compiled class can refer to another
    // compiled earlier. With a null writer, compiler messages go to standard error.
    if (!javac.getTask(null, null, null, java.util.Arrays.asList("-d", classes.getPath(), "-cp", classes.getPath() + File.pathSeparator + System.getProperty("java.class.path")), null,
        Collections.singletonList(file)).call()) {
      throw new IllegalStateException("Compiling " + className + " failed");
    }
    if (before != 0) {
      classFile.setLastModified(before + 2000);
    }
    // One loader serves every compile. It caches what it defines, so a recompiled class reaches a
    // running context only by being reloaded, not through this loader.
    if (compiled == null) {
      compiled = new URLClassLoader(new URL[] {classes.toURI().toURL()}, getClass().getClassLoader());
    }
    return compiled.loadClass(className);
  }

  /**
   * What the code prints to standard output while it runs.
   */
  protected static String printed(Step step) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Autoflush is on so nothing stays buffered. The finally block restores the real output even
    // when the step throws.
    System.setOut(new PrintStream(buffer, true));
    try {
      step.run();
    } finally {
      System.setOut(out);
    }
    // The bytes are decoded with the platform's default charset.
    return buffer.toString();
  }

  protected interface Step {
    void run() throws Exception;
  }
}
