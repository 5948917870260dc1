/*
 * Starts itself on construction and, off the caller's thread, shows the WebPage held in a
 * ScriptState. With no graph it navigates to the state's primary text. Otherwise it writes the
 * graph HTML to a .php file, renders that into an .htm file when the window has no linked view,
 * and navigates to the result. Afterwards, if the window is tracked by the manager or held, its
 * view jumps to the command's line number plus one.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.MainMvConf;

import java.io.IOException;
import java.io.Writer;

import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.mv.kernel.ScriptState;
import com.telvavex.mv.session.HtmlPageWriter;

final class PageWriterThread extends Thread {
    private ScriptState source;
    
    /**
     * The thread starts inside the constructor, so source must be fully set up before it is passed
     * in.
     */
    public PageWriterThread(ScriptState source) {
        this.source = source;
        this.start();
    }
    
    @Override
    public final void run() {
        // With spareU set, nothing is shown and no line jump happens.
        if(MainMvConf.spareU) {
            return;
        }

        CtrlWindow window = this.source.context;
        Command command = this.source.command;
        WebPage view;
        String url;
        // source.data must be a WebPage, or the cast throws ClassCastException.
        if((view = (WebPage)this.source.data).graph == null) {
         	view.navigate(this.source.primaryText);
        }
        else {
        	Object o = null;
            String filename;
            // The name is dataDir + 's' + graphId + ".php", so graph 7 writes to s7.php under
            // dataDir.
            Writer writer = FileUtil.openWriter(filename = view.graph.dataDir + 's' + view.graph.graphId + ".php", null, "w", true);
            try {
                int srcIndex;
            	// The HTML is written unchanged when there is no linked window, no src="
            	// attribute, nothing after it, or a value that starts with '@'; otherwise dataDir
            	// is inserted after the quote, so src="a.png" becomes src="<dataDir>a.png".
            	if(window.linked == null || (srcIndex = view.graph.html.indexOf("src=\"")) == -1 || srcIndex + 5 >= view.graph.html.length() || view.graph.html.charAt(srcIndex + 5) == '@') {
					com.text.format.Formatter.print(writer, "%s", new Object[] { new String(view.graph.html) });
                }
                else {
                	// prefix the src attribute with the graph directory
                	com.text.format.Formatter.print(writer, "%s", new Object[] { new String(view.graph.html.substring(0, srcIndex + 5) + view.graph.dataDir + view.graph.html.substring(srcIndex + 5)) });
                }
            }
            catch(IOException ignored) {
            }
            FileUtil.closeQuietly(writer);

            if (window.linked == null) {
                int width = view.view.getWidth();
                int height = view.view.getHeight();
                // Integer math renders at 70% of the view's size, so a 1000x600 view gives width
                // 700 and height 420.
                width = 7 * width / 10;
                height = 7 * height / 10;
                String htmlFile = view.graph.dataDir + 'h' + view.graph.graphId + ".htm";
                url = "file:///" + FileUtil.resolvePath(htmlFile);
                String combo = "?width=" + width + "&height=" + height;
                // The query string carries the scaled size to renderPhp, along with the php file
                // and the htm target that url points to.
                HtmlPageWriter.renderPhp("GET", filename, combo, htmlFile);
            }
            else {
                // With a linked window, the .php file itself is navigated to.
                url = filename;
            }
            view.navigate(url);
        }
        if(MainMvConf.manager.isTracked(window) || MainMvConf.holder.contains(window)) {
            window.view.gotoLine(command.lineNo + 1);
        }
    }
}
