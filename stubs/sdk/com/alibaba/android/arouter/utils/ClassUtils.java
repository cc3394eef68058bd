// Stand-in for ARouter's ClassUtils: written for this project, not the vendor's code. The real one
// reads the class names out of the APK's dex files, which a JVM host has not got; this one reads
// them from the class path, where the compiler's route tables are.
package com.alibaba.android.arouter.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;

/**
 * Lists the classes of a package, for ARouter's LogisticsCenter to load the route tables by name.
 */
public class ClassUtils {

    /** The names of the classes directly in the package, from class folders and jars alike. */
    public static Set<String> getFileNameByPackageName(Context context, String packageName) throws IOException {
        Set<String> classNames = new HashSet<>();
        String path = packageName.replace('.', '/');
        Enumeration<URL> places = context.getClassLoader().getResources(path);
        while (places.hasMoreElements()) {
            URL place = places.nextElement();
            if ("file".equals(place.getProtocol())) {
                String[] files = new File(URLDecoder.decode(place.getPath(), "UTF-8")).list();
                for (int i = 0; files != null && i < files.length; i++) {
                    if (files[i].endsWith(".class")) {
                        classNames.add(packageName + "." + files[i].substring(0, files[i].length() - 6));
                    }
                }
            } else if ("jar".equals(place.getProtocol())) {
                Enumeration<JarEntry> entries = ((JarURLConnection) place.openConnection()).getJarFile().entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (name.startsWith(path + "/") && name.endsWith(".class") && name.indexOf('/', path.length() + 1) < 0) {
                        classNames.add(name.substring(0, name.length() - 6).replace('/', '.'));
                    }
                }
            }
        }
        return classNames;
    }
}
