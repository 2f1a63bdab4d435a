package com.lanvebex.catjsystem.catjsyclassloader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Program used to run JAVA applications with CATClassLoader.
 */
 public final class CATJavaStart
{
  private CATClassLoader2 classLoader;

  
  /** Launch the java application whose class is given by the java property 'MainClass'.
      @param  args the arguments passed to the main class.
  */
  public static void main (String[] args)
  { new CATJavaStart(args); }
  
  
  public CATJavaStart(String[] args)
  {
    // Jars inside the classpath directories are indexed. Classes reachable through the classpath
    // itself are still loaded by the system loader.
    classLoader = new CATClassLoader2(System.getProperty("java.class.path"));
    String className = System.getProperty("MainClass");
    if (className == null) {
      System.out.println("CATJadStart Error: no MainClass specified. Please use the java param: MainClass=[classname]");
      System.exit(-1);
    }
    Class appclass = null;

    try {
      appclass = classLoader.loadClass(className);
    }
    catch(ClassNotFoundException e)  {
      System.out.println("CATJadStart Error: class [" + className + "] not found.");
      e.printStackTrace();
      System.exit(-1);
    }

    try {
      Method [] methods = appclass.getMethods(); 
      for(int i = 0; i < methods.length; i++) {
        // Takes the first public static method named "main" taking a String[], including inherited
        // ones.
        if(Modifier.isStatic(methods[i].getModifiers()) && methods[i].getName().compareTo("main") == 0
           && java.util.Arrays.equals(methods[i].getParameterTypes(), new Class[]{String[].class})) {
          // The array is wrapped so that args is passed as the single argument rather than spread
          // over several parameters.
          methods[i].invoke(null, new Object[]{args});
          return;
        }
      }
      System.out.println("CATJadStart Error: no main() method on [" + className + "].");
      System.exit(-1);
    } catch (IllegalAccessException e) {
      System.out.println("CATJadStart Error: IllegalAccessException on [" + className + ".main()].");
      e.printStackTrace();
      System.exit(-1);
    } catch (InvocationTargetException e) {
      // The target exception is printed, so the trace shows the application's own failure and not
      // the reflection wrapper.
      System.out.println("CATJadStart Error: InvocationTargetException in [" + className + ".main()].");
      (e.getTargetException()).printStackTrace();
      System.exit(-1);
    }    
  }
}
