/*
 * Declares fourteen static handlers that share one signature, a frame and an argument array, in
 * two parallel sets of seven. The trs_ set and the trs_new_ set both cover signal, voltage,
 * current, temp1000, temp3000, mpd and bias. Every body is empty, so a call returns at once and
 * leaves the frame and arguments untouched.
 */
package com.telvavex.mv.extensions;

import javax.swing.JFrame;

public class TerescopExtension
{
public static void trs_signal(JFrame frame, Object[] args) {}

public static void trs_voltage(JFrame frame, Object[] args) {}

public static void trs_current(JFrame frame, Object[] args) {}

public static void trs_temp1000(JFrame frame, Object[] args) {}

public static void trs_temp3000(JFrame frame, Object[] args) {}

public static void trs_mpd(JFrame frame, Object[] args) {}

public static void trs_bias(JFrame frame, Object[] args) {}

public static void trs_new_signal(JFrame frame, Object[] args) {}

public static void trs_new_voltage(JFrame frame, Object[] args){}

public static void trs_new_current(JFrame frame, Object[] args){}

public static void trs_new_temp1000(JFrame frame, Object[] args){}

public static void trs_new_temp3000(JFrame frame, Object[] args){}

public static void trs_new_mpd(JFrame frame, Object[] args){}

public static void trs_new_bias(JFrame frame, Object[] args){}


}
