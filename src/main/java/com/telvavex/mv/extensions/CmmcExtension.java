/*
 * Each of the three static handlers takes a frame and an argument array and returns without acting
 * on either.
 */
package com.telvavex.mv.extensions;

import javax.swing.JFrame;

public class CmmcExtension
{
  public static void serialComInit(JFrame frame, Object[] args) {}

  public static void serialSetIpDetails(JFrame frame, Object[] args) {}

  public static void serialGetIpDetails(JFrame frame, Object[] args) {}
}
