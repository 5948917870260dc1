package com.telvavex.mv.kernel;

// flags for selective update of variables between the program and the GUI
enum VarAction {
    /**
     * Each constant selects one direction or kind of update.
     */
    COPY_FROM_CONTROLS_TO_setVars,
    COPY_FROM_CONTROLS_TO_var,
    COPY_FROM_VARS_TO_setVars,
    SET_VAR_VALUE_TO_0,
}
