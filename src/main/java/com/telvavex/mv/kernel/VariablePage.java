/*
 * Keeps a control window's variable tables as numbered pages, creating page 0 on construction.
 * Page numbers above 1000 reach into the enclosing context's window, one level for each 1000. A
 * table with a positive flag counts as linked: setPage copies new contents into it instead of
 * replacing it, and dispose lowers its flag instead of disposing it.
 */
package com.telvavex.mv.kernel;

import java.util.Vector;

@SuppressWarnings("serial")
public final class VariablePage extends Vector
{
  private CtrlWindow owner = null;
  private boolean disposed = false;

  @Override
  protected final void finalize() throws Throwable
  {
    dispose();
    super.finalize();
  }

  public final void dispose()
  {
    VariablePage page = this;
    if (page.disposed)
      return;
    page.disposed = true;
    MainMvConf.variablePageCount--;

    for (int i = 0; i < page.size(); i++)
    {
      VariableTable variableTable = page.getPage(i);
      if (variableTable != null)
      {
        // Removing shifts later pages down, so i steps back to visit the same index again. Null
        // slots are skipped and stay in place.
        page.remove(i);
        i--;
        if (variableTable.flag > 0)
        {
          variableTable.flag--;
        }
        else
          variableTable.dispose();
      }
    }
    page.owner = null;
    page.disposed = true;
  }

  public VariablePage(CtrlWindow win)
  {
    super(12, 10);
    owner = win;
    MainMvConf.variablePageCount++;
    setPage(new VariableTable(), 0);
  }

  public final VariableTable getPage(int pageNbr)
  {
    VariablePage variableTable = this;
    // Page numbers above 1000 refer to the pages of the enclosing context
    while (pageNbr > 1000)
    {
      if (variableTable.owner.context == null)
        return null;
      variableTable = variableTable.owner.context.window.variableTable;
      // Each hop subtracts 1000: 1001 becomes page 1 of the enclosing window, and 2003 becomes
      // page 3 two levels up. A missing context at any hop gives null.
      pageNbr = pageNbr - 1000;
    }
    if ((pageNbr < 0) || (pageNbr >= variableTable.size()))
      return null;
    Object obj = variableTable.elementAt(pageNbr);
    if (obj == null)
      return null;
    return (VariableTable)obj;
  }

  public final Variable getVariable(int pageNbr, int pos)
  {
    VariablePage variableTable = this;
    while (pageNbr > 1000)
    {
      if (variableTable.owner.context == null)
        return null;
      variableTable = variableTable.owner.context.window.variableTable;
      pageNbr = pageNbr - 1000;
    }
    if ((pageNbr < 0) || (pageNbr >= variableTable.size()))
      return null;
    Object obj = variableTable.elementAt(pageNbr);
    if (obj == null)
      return null;
    VariableTable table = (VariableTable)obj;
    return table.getVariable(pos);
  }

  public final VariableTable setPage(VariableTable variableTable, int pageNbr)
  {
    // check if there is an object of the same type which is linked to "this" that
    // would forbid "this" to be deleted
    VariableTable dest;
    // When the current page is linked, the new table's variables are copied into it by index and
    // the new table is disposed, so holders of the linked table keep a valid reference.
    if ((dest = getPage(pageNbr)) != null)
    {
      if (dest.flag > 0)
      {
        if (variableTable != null)
        {
          dest.copyFrom(variableTable);
          variableTable.dispose();
          return dest;
        }
      }
    }

    // Variables marked as linked take the value of the variable that
    // follows them.
    if (variableTable.size() > 1)
      for (int i = 0; i < variableTable.size(); i++)
      {
        Variable var;
        if ((var = variableTable.getVariable(i)) != null)
          if (var.status == 2)
          {
            Variable varLinked;
            if ((varLinked = variableTable.getVariable(i + 1)) != null)
            {
              var.status = 1;
              var.data.copyFrom(varLinked.data);
            }
          }
      }
    // Growing fills skipped slots with null; for example, size 1 and pageNbr 4 give size 5 with
    // pages 1 to 3 empty.
    if (pageNbr >= size())
      setSize(pageNbr + 1);
    else
    {
      VariableTable oldPage = (VariableTable)elementAt(pageNbr);
      if (oldPage != null)
        oldPage.dispose();
    }
    setElementAt(variableTable, pageNbr);
    return variableTable;
  }

  /**
   * Normally returns element 0 of a fresh page. If the page was linked, the empty table is merged
   * in and the variable is appended to the existing table instead. In both cases the variable has
   * status 1 and value 0.
   */
  public final Variable createVariable(int pageNbr)
  {
    VariableTable table;
    table = setPage(new VariableTable(), pageNbr);
    return table.addNewVariable(0);
  }

  // The names under which the script handlers look up a variable of a page.
  public final Variable lookup(int pageNbr, int pos) { return getVariable(pageNbr, pos); }
  public final Variable get(int pageNbr, int pos) { return getVariable(pageNbr, pos); }
  public final Variable setFieldValue(int pageNbr, int pos) { return getVariable(pageNbr, pos); }
  public final VariableTable getTable(int pageNbr) { return getPage(pageNbr); }
}
