/*
 * Operating-system families; detect() picks one by substring tests on the os.name system property,
 * checking Windows first and then Linux.
 */
package com.telvavex.mv.kernel;

public enum OsType {                                                     
    Windows, Unix, Linux,Sunos;
    public static OsType detect() {
        String OS = System.getProperty("os.name");
        if (OS.indexOf("Windows")==-1)
        {
            if(OS.indexOf("Linux")!=-1)
                return Linux;
            else
                if(OS.indexOf("")!=-1)
                    return Sunos;
                else
                    return Unix;
        }
        else
            return Windows;
    }
    /**
     * Returns a separate copy of the constant array for callers to use.
     */
    public static OsType[] values2() {
        return values().clone();
    }
}
