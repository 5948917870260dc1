/*
 * Launcher entry point. A static block configures log4j from conf/log4j.properties when that file
 * exists and otherwise keeps log4j's defaults. main builds a PluginLoader over lanj.jar, with the
 * context class loader as its parent, and makes it the thread's context loader. It then loads
 * MainMvConf through that loader and calls MainMvConf's static method u reflectively with the
 * arguments and the loader's first and second objects.
 */
package com.telvavex.mv.gui;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Lanj {
    private static final Logger log;

    static {
        File f2 = new File("conf/log4j.properties");
        try {
            if (f2.isFile()) {
                System.out.println("Reading log4j configuration file " + f2.getAbsolutePath());
                // The path is relative, so it resolves against the process working directory.
                PropertyConfigurator.configure("conf/log4j.properties");
            } else {
                System.out.println("No log4j configuration file " + f2.getAbsolutePath() + ", using defaults");
            }
        } catch (Exception e) {
            System.out.println("Error reading log4j configuration file " + f2.getAbsolutePath() + ", using defaults");
        }
        log = Logger.getLogger(Lanj.class);
    }

    public static void main(String[] args) {
        Object overlay;
        Class[] argc;
        Method createDual;
        Object[] argv;
        ClassLoader sysloader;
        URL[] urls;
        PluginLoader loader;

        if (log.isInfoEnabled()) {
            log.info("Starting Lanj: " + Arrays.toString(args));
        }
        overlay = null;
        argc = new Class[3];
        argv = new Object[3];
        argv[0] = args;
        sysloader = Thread.currentThread().getContextClassLoader();
        try {
            urls = new URL[]{new URL("file:lanj.jar")};
            argc[0] = args.getClass();
            // start the kernel through its own class loader and call its static entry point reflectively
            loader = new PluginLoader(urls, sysloader, argc[0].getProtectionDomain());
            Thread.currentThread().setContextClassLoader(loader);
            Class context = loader.loadClass("com.telvavex.mv.kernel.MainMvConf");
            // Parameter types are the runtime classes of first and second, so getMethod finds u
            // only if its declared parameter types are exactly those classes.
            argc[1] = loader.first.getClass();
            argv[1] = loader.first;
            argc[2] = loader.second.getClass();
            argv[2] = loader.second;
            (createDual = context.getMethod("u", argc)).setAccessible(true);
            // overlay is null, which Method.invoke accepts for a static method; any failure,
            // including an exception thrown inside u and wrapped in InvocationTargetException, is
            // logged as fatal and main returns.
            createDual.invoke(overlay, argv);
        } catch (Exception e) {
            log.fatal("Unrecoverable error", e);
        }
    }
}
