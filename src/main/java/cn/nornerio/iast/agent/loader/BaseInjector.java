/*
 * Defines a set of helper classes in the java.lang package of the running JVM, reading them from
 * the jar whose path AgentConfig holds under "_vul.loaded.jar.local.path". The private constructor
 * gets a java.lang lookup with private access through MethodHandles.privateLookupIn, along with
 * its defineClass method. loadClasses reads every java/lang class entry from the jar, wraps each
 * one in a ClassDefiner and runs them, some at once and the rest in a fixed order after the jar is
 * closed. getInstance hands out the single instance, and the loaded flag stops a second
 * loadClasses call from defining anything again.
 */
package cn.nornerio.iast.agent.loader;

import cn.nornerio.iast.agent.support.AgentConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class BaseInjector
{
    public static BaseInjector getInstance() {
        // Any reflective failure in the constructor, such as privateLookupIn not existing before
        // Java 9, surfaces here as an IllegalStateException.
        if (instance == null) {
            try {
                instance = new BaseInjector();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        return instance;
    }

    public final void loadClasses()
    {
        // the java.lang classes can be defined only once in a jvm, so a later start reuses them
        if (loaded)
        {
            return;
        }
        Runnable engineBaseLocatorDefiner = null, engineBaseDefiner = null, engineBaseInterfaceDefiner = null;
        List<Runnable> interfaceDefiners = new LinkedList<Runnable>();
        List<Runnable> locatorDefiners = new LinkedList<Runnable>();
        List<Runnable> singletonDefiners = new LinkedList<Runnable>();
        ZipInputStream zip = null;
        try
        {
            // The setting must name a jar on the local file system; it is turned into a file URL
            // and read as a zip stream.
            URL baseInjectionJar = new File(AgentConfig.get("_vul.loaded.jar.local.path")).toURI().toURL();
            // models, preconditions, shares and hooks are defined right away; the other classes are collected
            // here and defined in a fixed order after the jar has been read
            zip = new ZipInputStream(baseInjectionJar.openStream());
            ZipEntry entry;
            String classSuffix = ".class";
            while ((entry = zip.getNextEntry()) != null)
            {
                String entryName = entry.getName();
                // Entries outside java/lang, and entries that are not classes such as the
                // manifest, are skipped.
                if (entryName.startsWith("java/lang") && entryName.endsWith(classSuffix))
                {
                    // "java/lang/FooModel.class" gives className "java/lang/FooModel", the
                    // internal form that the names and patterns below are matched against.
                    String className = entryName.substring(0, entryName.length() - classSuffix.length());
                    // getSize is -1 when the entry header does not record the size, which sends
                    // the read to readAll; a known size lets readFully allocate the exact array.
                    int entrySize = (int) entry.getSize();
                    byte[] bytes;
                    if (entrySize == 0)
                    {
                        bytes = EMPTY_BYTE_ARRAY;
                    }
                    else
                    {
                        if (entrySize > 0)
                        {
                            bytes = readFully(zip, entrySize);
                        }
                        else
                        {
                            bytes = readAll(zip);
                        }
                    }
                    ClassDefiner classDefiner = new ClassDefiner(bytes);
                    
                    if ("java/lang/ContrastPreconditions".equals(className) || "java/lang/ContrastObjectShare".equals(className) || "java/lang/IASTEngineHook".equals(className) || modelPattern.matcher(className).matches())
                    {
                        classDefiner.run();
                        continue;
                    }
                    if ("java/lang/IASTEngineBase".equals(className))
                    {
                        engineBaseDefiner = classDefiner;
                        continue;
                    }
                    if ("java/lang/IASTEngineBaseInterface".equals(className))
                    {
                        engineBaseInterfaceDefiner = classDefiner;
                        continue;
                    }
                    if ("java/lang/IASTEngineBaseLocator".equals(className))
                    {
                        engineBaseLocatorDefiner = classDefiner;
                        continue;
                    }
                    // The order of tests matters: the three base names are checked by equality
                    // before the Interface and Locator patterns that would also match them. A name
                    // ending in Locator$Singleton fails locatorPattern, because that pattern must
                    // end at Locator.
                    if (interfacePattern.matcher(className).matches())
                    {
                        interfaceDefiners.add(classDefiner);
                        continue;
                    }
                    if (locatorPattern.matcher(className).matches())
                    {
                        locatorDefiners.add(classDefiner);
                        continue;
                    }
                    if (singletonPattern.matcher(className).matches())
                    {
                        singletonDefiners.add(classDefiner);
                        continue;
                    }
                    // Any other java/lang class name aborts loading. This exception is not an
                    // IOException, so it passes through the catch below after the finally closes
                    // the jar.
                    throw new IllegalArgumentException("Contrast java-agent-base-injections jar contains type with unexpected name " + className);
                }
            }
        }
        catch (IOException e)
        {
            // Wrapped as unchecked, so callers need not declare IOException.
            throw new IllegalStateException("Unexpected exception reading classes from java-agent-base-injections jar", e);
        }
        finally
        {
            if (zip != null)
            {
                try
                {
                    zip.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }

        // define the base types first, then interfaces, locators and singletons
        engineBaseInterfaceDefiner.run();
        // All three base classes must be in the jar, since each definer is run here without a null
        // check.
        engineBaseLocatorDefiner.run();
        engineBaseDefiner.run();

        // Each group is defined only after the groups before it, because defining a class loads
        // its superclass and interfaces at that moment.
        for (Runnable r : interfaceDefiners)
        {
            r.run();
        }
        for (Runnable r : locatorDefiners)
        {
            r.run();
        }
        for (Runnable r : singletonDefiners)
        {
            r.run();
        }
        // Set only after every definer has run, so a failure partway leaves it false.
        loaded = true;
    }

    private BaseInjector() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        // a private lookup in java.lang is used to define the injected classes in that package
        Class<?> methodHandles = Class.forName("java.lang.invoke.MethodHandles");
        Object lookup = methodHandles.getMethod("lookup").invoke(null);
        Method privateLookupIn = methodHandles.getMethod("privateLookupIn", Class.class, Class.forName("java.lang.invoke.MethodHandles$Lookup"));
        privateLookupIn.setAccessible(true);
        // privateLookupIn(Object.class, lookup) yields a lookup on java.lang.Object, so
        // defineClass places each new class in java.lang with Object's class loader.
        this.lookup = privateLookupIn.invoke(null, Object.class, lookup);
        // Lookup.defineClass(byte[]) exists from Java 9 onward.
        this.defineClassMethod = this.lookup.getClass().getMethod("defineClass", byte[].class);
        this.defineClassMethod.setAccessible(true);
    }

    private static byte[] readFully(ZipInputStream inputStream, int size) throws IOException
    {
    	int len;
        byte[] b = new byte[size];
        byte[] buffer = new byte[8192];
        int offset = 0;
        // ZipInputStream.read returns -1 at the end of the current entry, so this loop and readAll
        // stop at the entry's end, not the jar's. If the entry holds fewer bytes than its recorded
        // size, the tail of the array stays zero.
        while ((len = inputStream.read(buffer)) > 0)
        {
            //if available bytes are more than array is asking, don't over read
            len = Math.min(len, b.length - offset);
            System.arraycopy(buffer, 0, b, offset, len);
            offset += len;
        }
        return b;
    }

    private static byte[] readAll(ZipInputStream inputStream) throws IOException
    {
        // The buffer grows as needed, so the starting capacity only affects how often it is
        // copied.
        ByteArrayOutputStream all = new ByteArrayOutputStream(8000);
        byte[] buffer = new byte[8192];
        int len;
        while ((len = inputStream.read(buffer)) > 0)
        {
            all.write(buffer, 0, len);
        }
        return all.toByteArray();
    }

    private static final Pattern interfacePattern = Pattern.compile("^java/lang/(.+)Interface$");
    private static final Pattern modelPattern = Pattern.compile("^java/lang/(.+)Model$");
    private static final Pattern locatorPattern = Pattern.compile("^java/lang/(.+)Locator$");
    private static final Pattern singletonPattern = Pattern.compile("^java/lang/(.+)Locator\\$Singleton$");
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private Object lookup;
    private Method defineClassMethod;
    private boolean loaded;

    private static BaseInjector instance;

    /**
     * An inner class that uses the enclosing instance's lookup and defineClassMethod, so each
     * definer holds its bytes and defines the class only when run is called.
     */
    final class ClassDefiner implements Runnable
    {
    	
        final byte[] classBytes;

        ClassDefiner(byte[] classBytes)
        {
            this.classBytes = classBytes;
        }
        public final void run()
        {
            try
            {
                defineClassMethod.invoke(lookup, classBytes);
            }
            catch (Exception e)
            {
                // A failed definition, such as a class already defined in java.lang or bytes that
                // are not a valid class, surfaces as an unchecked exception that aborts
                // loadClasses.
                throw new IllegalStateException(e);
            }
        }
    }
}
