/*
 * An IOException whose message gives the command's scope name, kind and depth as a line number,
 * followed by the source text and then the error, each on its own indented line.
 */
package com.telvavex.mv.kernel;

import java.io.IOException;

final class MethodException extends IOException {
    public MethodException(Command def, String err, String getFrom) {
        super(new StringBuilder("method error in : ").append(def.scope.getName()).append(".").append(def.scope.getKind())
                .append(" : line ").append(def.scope.getDepth())
                .append("\n").append("   ").append(getFrom)
                .append("\n").append("   ").append(err)
                .append("\n").toString());
    }
}
