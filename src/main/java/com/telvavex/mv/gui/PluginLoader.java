package com.telvavex.mv.gui;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;

/**
 * Class loader Lanj starts the kernel through. It asks its parent first, so MainMvConf and its statics are
 * those of the class path. first and second are the spare arguments handed to MainMvConf.u(String[], int[], int[]).
 */
class PluginLoader extends URLClassLoader {
    final int[] first = new int[1];
    final int[] second = new int[1];

    PluginLoader(URL[] urls, ClassLoader parent, ProtectionDomain domain) {
        super(urls, parent);
    }
}
