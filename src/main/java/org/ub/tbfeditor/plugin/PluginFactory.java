package org.ub.tbfeditor.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Utility class which does the following:
 *  - is able to obtain an runtime instance of a plugin (even the ones from external jars) 
 *  - is able to retrieve the list of available plugins extending a given
 *   	class  (searches on classpath)
 * 
 *
 */
public class PluginFactory {


	String name = "Generic plugin";

	/**
	 * Get the list of plugins defined on this program
	 * @return the list of known plugins classes
	 */
	public static Class[] getPlugins () {
		// Only classes in this package whose superclass chain reaches Plugin are returned. An
		// IPlugin that does not extend Plugin is not found.
		return getClasses(Plugin.class.getPackage().getName(),Plugin.class).toArray(new Class[0]);
	}
	/**
	 * Get the list of decorators in this program
	 * @return the list of decorators defined on this program
	 */
	public static Class[] getDecorators () {
		// Same package scan, keeping subclasses at any depth, so the abstract XPathDecorator is
		// listed too.
		return getClasses(Plugin.class.getPackage().getName(),TreeColumnDecorator.class).toArray(new Class[0]);
	}
	
	/**
	 * Get the implementation of a decorator from 
	 * class definition
	 * @param c class of decorator
	 * @return a non configured instance of the specified decorator from its class 
	 * definition (null if there was an error instantiating the decorator)  
	 */
	public static TreeColumnDecorator getDecorator(Class c) { 
		// Needs a public no-argument constructor. Any reflection failure, including an abstract
		// class, yields null.
		try {
			return (TreeColumnDecorator)c.getConstructor().newInstance();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Get the implementation of a plugin from its
	 * class definition 
	 * @param c class of plugin
	 * @return a non configured instance of the specified plugin from its class 
	 * definition (null if there was an error instantiating the plugin)  
	 */
	public static IPlugin getPlugin (Class c) {
		// Same rule as getDecorator: a public no-argument constructor is needed, otherwise the
		// result is null.
		try {
			return (IPlugin)c.getConstructor().newInstance();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Get a list of classes residing in the given package
	 * @param packageName the target package
	 * @param expectedsuper if not null, classes included in result must be
	 * a subclass of this
	 * @return the found classes in specified package
	 */
	@SuppressWarnings({ "resource", "unchecked" })
	public static List<Class> getClasses(String packageName,Class expectedsuper)
    {
        String packagePath = packageName.replace('.', '/');
        // The entries of java.class.path are scanned: since Java 9 the system class loader is
        // no URLClassLoader.
        String[] classpath = System.getProperty("java.class.path").split(File.pathSeparator);
        List<Class> result = new ArrayList<Class>();
        for(String path : classpath) {
            try {
                // Any entry that fails to convert, open or list goes to the catch below and is
                // skipped.
                File file = new File(path);
                URL url = file.toURI().toURL();
                if (file.getPath().endsWith(".jar")) {
                    JarFile jarFile = new JarFile(file);
                    for(Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();){
                        JarEntry entry = entries.nextElement();
                        String name = entry.getName();
                        // Matches only classes directly in the package. \w excludes $, so nested
                        // classes in jars are skipped.
                        if(name.matches(packagePath + "/\\w*\\.class")){
                            URLClassLoader classLoader = new URLClassLoader(new URL[]{url});
                            // "org/ub/x/Foo.class" becomes "org.ub.x.Foo".
                            String className = name.replace('/', '.').substring(0, name.lastIndexOf('.'));
                            Class aClass = classLoader.loadClass(className);
                            result.add(aClass);
                        }
                    }
                } else {
                    // listFiles returns null when the package directory is absent, and the
                    // resulting exception skips this entry.
                    File packageDirectory = new File(file.getPath() + "/" + packagePath);;
                    for(File f : packageDirectory.listFiles()) {
                        // Unlike the jar branch, nested class files are loaded here too, and the
                        // superclass filter below decides whether they stay.
                        if(f.getPath().endsWith(".class")){
                            String className = packageName + "." + f.getName().substring(0, f.getName().lastIndexOf('.'));
                            URLClassLoader classLoader = new URLClassLoader(new URL[]{url});
                            Class aClass = classLoader.loadClass(className);
                            result.add(aClass);
                        }
                    }
                }
            } catch (Exception all) {
            	// classpath entries which cannot be read are skipped
            }
        }
        // Iterates over a copy so that removing from result does not break the loop.
        Class[] classArray = result.toArray(new Class[0]);
        for (Class c:classArray) {
        	if (c.isInterface()) {
        		result.remove(c);
        	} else if (expectedsuper != null) {
        		Class spclass = c;
        		boolean found = false;
        		// Walks superclasses only, starting above c, so expectedsuper itself and classes
        		// that only implement an interface are dropped.
        		while ((spclass = spclass.getSuperclass()) != null) {
        			if (spclass == expectedsuper) {
        				found = true;
        				break;
        			}
        		}
        		if (!found) {
        			result.remove(c);
        		}
        	}
        } 
        return result;
    }

	/**
	 * Prints the names of all plugins and decorators found.
	 */
	public static void main(String[] args) {
		for (Class c: PluginFactory.getPlugins()) {
			IPlugin plugin = PluginFactory.getPlugin(c);
			System.out.println(plugin.getName());
		}
		for (Class c:PluginFactory.getDecorators()) {
			TreeColumnDecorator decorator = PluginFactory.getDecorator(c);
			// Classes that cannot be built, as the abstract XPathDecorator, are skipped.
			if (decorator != null)
				System.out.println(decorator.getDescription());
		}
	}
}
