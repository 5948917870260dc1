/*
 * Forwards any action event to MainMvConf.closeMessage.
 */
package com.telvavex.mv.kernel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExitAction implements ActionListener 
{
public final void actionPerformed(ActionEvent actionevent)
{
    MainMvConf.closeMessage();
}
}
