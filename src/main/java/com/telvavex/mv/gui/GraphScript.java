/*
 * Builds the page text for one chart. For type "php" it keeps the caller's page as given and takes
 * a data directory from the data argument. For any other type it writes a PHP script that draws
 * the graph into a numbered PNG, followed by an HTML page that shows that image. Each instance
 * takes its number from a static counter shared by all instances, so graphs created one after
 * another write to different image files.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.FileUtil;

public final class GraphScript {
    String html;
    int graphId;
    /**
     * Cycles through 1 to 99, so images are named g1.png to g99.png and the hundredth graph reuses
     * g1.png.
     */
    private static int nextId = 0;
    String dataDir;

    GraphScript(WebPage chart, String type, String graphs, String data, String colors) {
        nextId++;
        if (nextId >= 100) {
            nextId = 1;
        }
        this.graphId = nextId;
        if (type.equals("php")) {
            this.html = graphs;
            this.dataDir = data;
            // A trailing double quote on data is stripped, so `dir"` becomes `dir`; an empty data
            // string makes charAt(-1) throw StringIndexOutOfBoundsException.
            int i = this.dataDir.length();
            if (this.dataDir.charAt(i - 1) == '\"') {
                this.dataDir = this.dataDir.substring(0, i - 1);
            }
            return;
        }
        this.dataDir = "@data\\scripts\\php\\";
        this.html = "\n";
        this.html += "<?php\n";
        // The script reads width and height from the request query, cast to int, after including
        // the resolved graph library path.
        this.html += new StringBuilder("include \"").append(FileUtil.resolvePath("@agc\\graph.oo.php")).append("\";\n$graph = new graph((int) $_GET['width'],(int) $_GET['height']);\n").toString();
        this.html += new StringBuilder("$graph->setProp(\"type\",\"").append(type).append("\");\n").toString();
        this.html += new StringBuilder().append("$graph->setProp(\"showkey\",").append(true).append(");\n").toString();
        this.html += new StringBuilder().append("$graph->setProp(\"showgrid\",").append(false).append(");\n").toString();
        this.html += "$graph->setProp(\"keywidspc\",-50);\n";
        this.html += "$graph->setProp(\"keyinfo\",2);\n";
        this.html += new StringBuilder().append("$graph->setProp(\"benchmark\",").append(false).append(");\n").toString();
        // graphs, colors and data are spliced in as given, so each must already be valid PHP:
        // element lists for array(...) and the argument list for addBulkPoints.
        this.html += new StringBuilder("$graph->setProp(\"key\",array(").append(graphs).append("));\n").toString();
        // An empty colors string leaves out the colorlist property.
        if (!colors.equals("")) {
            this.html += new StringBuilder("$graph->setProp(\"colorlist\",array(").append(colors).append("));\n").toString();
        }
        this.html += new StringBuilder("$graph->addBulkPoints(").append(data).append(");\n").toString();
        this.html += "$graph->graph();\n";
        // showGraph writes the image under the same g<id>.png name that the img tag below loads,
        // so the two names must stay in step.
        this.html += new StringBuilder("$graph->showGraph('g").append(this.graphId).append(".png');\n").toString();
        this.html += "?>\n";
        this.html += "<body scroll=\"auto\">\n";
        this.html += new StringBuilder("<html><body><img src=\"g").append(this.graphId).append(".png\"/></body></html>\n").toString();
    }
}
