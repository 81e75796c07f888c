package example;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.zeroturnaround.javarebel.integration.spring.beans.BeanEventTracker;

/**
 * Starts a context over beans.xml in the directory given as argument (example/conf by default)
 * and prints its beans at start and after each line read from standard input; ends at the end of
 * input. Change a file between two lines to see the plug-in at work.
 */
public class Main {

  public static void main(String[] args) throws Exception {
    File dir = new File(args.length > 0 ? args[0] : "example/conf").getAbsoluteFile();
    // Set before the context is built, so it is already there while beans.xml is read.
    System.setProperty("example.dir", dir.getPath());
    FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext("file:" + dir + "/beans.xml");
    BeanEventTracker tracker = new BeanEventTracker();
    // Looked up once and kept, so the held task always prints this first instance.
    Task task = context.getBean("task", Task.class);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    do {
      // Asks for the prototype again each round; the result is not kept.
      context.getBean("task");
      System.out.println("greeter:   " + context.getBean("greeter"));
      System.out.println("farewell:  " + context.getBean("farewell"));
      System.out.println("registry:  " + context.getBean("registry"));
      System.out.println("engine:    " + context.getBean("engine"));
      System.out.println("helper:    " + context.getBean("helperFactory"));
      System.out.println("legacy:    " + context.getBean("legacy"));
      System.out.println("counters:  " + context.getBeansOfType(Counter.class).keySet());
      System.out.println("held task: " + task);
      // Shows one tracked change per round, or [] when none is waiting.
      System.out.println("changed:   " + (tracker.hasNext() ? tracker.next() : "[]"));
    } while (in.readLine() != null);
    context.close();
  }
}
