/*
 * Keeps a named group and its member accounts, with membership recorded on both sides. Dispose
 * runs once, through finalize, and removes this group by name from each member's group list before
 * emptying its own.
 */
package com.telvavex.mv.kernel;

import java.util.Vector;

public final class UserGroup
{
  /**
   * Group name
   */
  final String name;
  final Vector users = new Vector();
  /**
   * Group state
   */
  public byte state = 1;
  private boolean disposed;

  @Override
  protected final void finalize() throws Throwable
  {
    dispose();
    super.finalize();
  }

  private synchronized void dispose()
  {
    if (disposed)
      return;
    disposed = true;
    UserGroup group = this;
    for (Object obj: group.users)
    {
      UserAccount user = (UserAccount)obj;
      int n = user.indexOfGroup(group.name);
      if (n >= 0)
        user.groups.remove(n);
    }
    group.users.clear();
  }

  public UserGroup(String name)
  {
    this.name = name;
  }

  /**
   * Uses an exact, case-sensitive match and returns the first position, or -1.
   */
  public final int indexOfUser(String userName)
  {
    int n = -1;
    for (int i = 0; i < users.size(); i++)
    {
      if (userName.equals(((UserAccount)users.elementAt(i)).userName))
      {
        n = i;
        break;
      }
    }
    return n;
  }

  public final String getUserNames()
  {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (Object obj: users)
    {
      if (!first)
        sb.append(",");
      UserAccount u = (UserAccount)obj;
      sb.append(u.userName);
      // The check comes after the append, so the name that reaches 450 characters is kept and any
      // later names are dropped, with no trailing comma.
      if (sb.length() >= 450)
        break;
      first = false;
    }
    return sb.toString();
  }
}
