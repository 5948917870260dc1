/*
 * A 600×400 window, centred on screen, that shows an HTML help page in a non-editable editor pane.
 * Links are followed through a HelpHyperlinkListener, and button commands come back to
 * actionPerformed: "Contents" reloads the starting URL and "Close" disposes the window.
 */
package com.telvavex.mv.gui.widgets;

import com.telvavex.mv.gui.ResourceModule;
import com.telvavex.mv.kernel.MainMvConf;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public final class HelpViewerFrame extends javax.swing.JFrame implements ActionListener
{
  JEditorPane editorPane;
  /**
   * The starting page. "Contents" always returns here, whatever links have been followed since.
   */
  private URL pageUrl;


  public HelpViewerFrame(String title, URL location) 
  {
    super(title);
    
    this.pageUrl = location;
    
    editorPane = new JEditorPane();
    editorPane.setEditable(false);
    
    // A page that fails to load is only printed, and the window still opens with an empty pane.
    try 
    {
	editorPane.setPage(pageUrl);
    } 
    catch (Exception exception) 
    {
	exception.printStackTrace();
    }

    editorPane.addHyperlinkListener(new HelpHyperlinkListener(this));
    
    getContentPane().add(new JScrollPane(editorPane));
    
    
    HelpViewerFrame frame = this;
    JButton contents_button, close_button;
    JPanel panel;

    contents_button  = new JButton("Contents");
    contents_button.addActionListener(frame);
    close_button =     new JButton("Close");
    close_button.addActionListener(frame);
    panel = new JPanel();
    // Only the Close button is placed in the south panel.
    panel.add(close_button);
    frame.getContentPane().add(panel, "South");
    // Makes the synthesised WINDOW_CLOSING event from "Close" dispose the frame.
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

    
    
    Dimension areaSize;
    areaSize = Toolkit.getDefaultToolkit().getScreenSize();
    this.setSize(new Dimension(600, 400));
    // Centres the window. On a 1920×1080 screen it lands at (660, 340).
    this.setLocation((areaSize.width-600)/2, (areaSize.height-400)/2);
    // The icon is looked up by "BMP_" followed by the product type.
    this.setIconImage(ResourceModule.localModule.getImage2("BMP_" + 
                    MainMvConf.getProductType(),null));
    
    this.setVisible(true);
    
  }



  public final void actionPerformed(ActionEvent e) 
  {
    String arg;
    
    arg = e.getActionCommand();
    try 
    {
      
      // Commands are compared by reference against the literals, which matches the button texts.
      if (arg == "Contents") 
      {
        editorPane.getPage();
	
        editorPane.setPage(pageUrl);
      }
      
      if (arg == "Close")
      {
	  processWindowEvent(new java.awt.event.WindowEvent(
                  this, WindowEvent.WINDOW_CLOSING));
      }
    } 
    catch (IOException exception) 
    {
      exception.printStackTrace();
    }
    
    return;
  }


  
}
